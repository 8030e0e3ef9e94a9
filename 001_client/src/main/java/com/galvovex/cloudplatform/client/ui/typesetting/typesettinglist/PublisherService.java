package com.galvovex.cloudplatform.client.ui.typesetting.typesettinglist;

import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;

import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;

/**
 * JAX-RS client contract for the publishers the current user's lists can filter by.
 */
public interface PublisherService {
    /**
     * 获取出版社列表
     */
    @GET
    @Path("/api/getPublisherList.action")
    ClientResponse<List<Publisher>> getPublisherList();
}
