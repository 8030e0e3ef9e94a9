package com.galvovex.cloudplatform.client.ui.publisher.bookdetail;

import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;
import com.galvovex.mrp.web.jsonEntity.client.TypesettingSheetApiJson;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;
import javax.ws.rs.client.InvocationCallback;

/**
 * 组件任务相关请求接口
 */
public interface BookDetailService {

    /**
     * 获取组件排版单信息
     */
    @Path("/api/getTypeSetInfoByBookComponentId.action")
    @GET
    void getTypeSetInfoByBookComponentId(@QueryParam("componentId") int actionId,
                                         InvocationCallback<ClientResponse<TypesettingSheetApiJson>> callback);

    /**
     * 获取组件排版单信息
     */
    @Path("/api/getTypeSetInfoByBookComponentId.action")
    @GET
    ClientResponse<TypesettingSheetApiJson> getTypeSetInfoByBookComponentId(@QueryParam("componentId") int actionId);


    /**
     * 服印结果回传
     *
     * @param reason        回传失败原因
     */
    @GET
    @Path("/api/addPodLogInfo.action")
    ClientResponse<String> addPodLogInfo(@QueryParam("mediaId") long mediaId,
                                              @QueryParam("resultStatus") int resultStatus,
                                              @QueryParam("podType") int podType,
                                              @QueryParam("reason") String reason);
}
