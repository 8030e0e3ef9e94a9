/*
 * Declares the typesetting-sheet REST endpoints as a JAX-RS client interface. The paged search
 * with filters and sorting returns its result asynchronously through an InvocationCallback. The
 * other calls block until they return: they cancel a production-file upload for a component, mark
 * that cancel as finished, and read or add the check users for a component.
 */
package com.galvovex.cloudplatform.client.ui.typesetting.typesettinglist;

import com.galvovex.mrp.web.jsonEntity.PagedResult;
import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;
import com.galvovex.mrp.web.jsonEntity.client.TypesettingSheetApiJson;

import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;
import javax.ws.rs.client.InvocationCallback;

public interface TypesettingService {
    /**
     * 根据条件分页查询制作稿
     */
    @GET
    @Path("/api/getTypeSetInfoByConditions.action")
    void getTypesettingSheets(
            @QueryParam("pageIndex") int pageIndex, //页面index
            @QueryParam("pageSize") int pageSize, //页面大小
            @QueryParam("componentStatus") String splitStatus, //拆分状态
            @QueryParam("keyWords") String keywords, //关键字
            @QueryParam("publisherId") int publisherId, //归属出版社
            @QueryParam("sortColumn") String sortColumn,
            @QueryParam("sortDir") String sortDir,
            @QueryParam("madeFileState") int madeFileState, //制作文件状态
            @QueryParam("typeSetAttachStatus") int typeSetAttachStatus,
            @QueryParam("reviseBook") int reviseBook,
            @QueryParam("historyBook") int historyBook,
            InvocationCallback<ClientResponse<PagedResult<TypesettingSheetApiJson>>> callback
    );

    /**
     * 取消制作文件上传
     */
    @Path("api/cancelUploadTypesetFile.action")
    @GET
    boolean cancelUploadTypesetFile(@QueryParam("componentId") int componentId);

    /**
     * Takes the same componentId query parameter as cancelUploadTypesetFile and returns the
     * endpoint's boolean result.
     */
    @Path("api/updateCancelUploadTypeAttachFinished.action")
    @GET
    boolean updateCancelUploadTypeAttachFinished(@QueryParam("componentId") int componentId);

    /**
     * Returns the check users of a component as strings, wrapped in a ClientResponse.
     */
    @GET
    @Path("/api/getTypeSetInfoCheckUser.action")
    ClientResponse<List<String>> getTypeSetInfoCheckUser(@QueryParam("compId") Integer compId);

    /**
     * The unannotated userIds list is the POST request body, and compId travels as a query
     * parameter.
     */
    @POST
    @Path("/api/addTypeSetInfoCheckUser.action")
    boolean addTypeSetInfoCheckUser(List<Integer> userIds, @QueryParam("compId") Integer compId);
}
