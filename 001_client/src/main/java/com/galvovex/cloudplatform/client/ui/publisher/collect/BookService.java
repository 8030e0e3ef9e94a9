/*
 * Declares the JAX-RS client calls for book listings and details: a paged, filtered and sortable
 * book list delivered through a callback, a synchronous single-book lookup by id, and a
 * file-process time log lookup.
 */
package com.galvovex.cloudplatform.client.ui.publisher.collect;

import com.galvovex.mrp.web.jsonEntity.PagedResult;
import com.galvovex.mrp.web.jsonEntity.client.BookApiJson;
import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;

import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;
import javax.ws.rs.client.InvocationCallback;

/**
 * 书本信息
 *
 */
public interface BookService {
    /**
     * Every filter travels as a query parameter; pageIndex and pageSize pick the page,
     * sortColumnName and sortAsc pick the order, and the PagedResult arrives through the callback.
     */
    @GET
    @Path("/api/mediaList.action")
    void getBooks(@QueryParam("mediaType") int mediaType,
                  @QueryParam("pageIndex") int pageIndex,
                  @QueryParam("pageSize") int pageSize,
                  @QueryParam("state") int state,
                  @QueryParam("serialNum") String serialNum,
                  @QueryParam("bookName") String bookName,
                  @QueryParam("isbn") String isbn,
                  @QueryParam("publisherId") int publisherId,
                  @QueryParam("sortColumnName") String sortColumnName,
                  @QueryParam("sortAsc") boolean sortAsc,
                  InvocationCallback<ClientResponse<PagedResult<BookApiJson>>> callback);

    @GET
    @Path("/api/mediaInfo.action")
    ClientResponse<BookApiJson> getMediaInfo(@QueryParam("id") long id);

    @GET
    @Path("/api/getFileProcessTimeLogs.action")
    ClientResponse<List<String>> getFileProcessTimes(@QueryParam("id") int id, InvocationCallback<ClientResponse<List<String>>> callback);
}
