package com.galvovex.cloudplatform.client.ui.printer.orderlist;

import com.galvovex.mrp.web.jsonEntity.AbutmentJson;
import com.galvovex.mrp.web.jsonEntity.FTPAddressJson;
import com.galvovex.mrp.web.jsonEntity.PagedResult;
import com.galvovex.mrp.web.jsonEntity.ResourceLibConfigJson;
import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;
import com.galvovex.mrp.web.jsonEntity.printBill.DistributedPrintingViewJson;

import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;
import javax.ws.rs.client.InvocationCallback;

/**
 * JAX-RS client contract for the print orders (印制单) of the printer client: the order lists, the
 * combined-print detail, progress feedback and the order files. An order is identified by its
 * distribute id, the id of a DistributedPrintingViewJson row.
 */
public interface OrderClientService {

    /**
     * 分页查询印制单
     *
     * @param printOrderType 0：正式印制单，1：预印单
     */
    @GET
    @Path("/api/getPrintOrder.action")
    void getPrintOrder(@QueryParam("publisherId") int publisherId, // 出版社，0：全部
                       @QueryParam("keyWords") String keywords,
                       @QueryParam("printShopAttachStatus") int printShopAttachStatus, // -1：全部
                       @QueryParam("startTime") String startTime, // yyyy-MM-dd
                       @QueryParam("endTime") String endTime,
                       @QueryParam("pageIndex") int pageIndex,
                       @QueryParam("pageSize") int pageSize,
                       @QueryParam("sortColumn") String sortColumn,
                       @QueryParam("sortDir") String sortDir,
                       @QueryParam("printType") int printType, // -1：全部，0：传统印刷，1：数码印刷
                       @QueryParam("printOrderType") int printOrderType,
                       @QueryParam("reviseBook") int reviseBook,
                       @QueryParam("historyBook") int historyBook,
                       InvocationCallback<ClientResponse<PagedResult<DistributedPrintingViewJson>>> callback);

    /**
     * 分页查询拼印任务包含的印制单
     */
    @GET
    @Path("/api/downloadableColPrintDetailList.action")
    void downloadableColPrintDetailList(@QueryParam("printingNo") String printingNo,
                                        @QueryParam("colPrint") Integer colPrint,
                                        @QueryParam("status") int status,
                                        @QueryParam("pageSize") int pageSize,
                                        @QueryParam("pageIndex") int pageIndex,
                                        InvocationCallback<ClientResponse<PagedResult<DistributedPrintingViewJson>>> callback);

    /**
     * 印制单是否存在（未被取消）
     */
    @GET
    @Path("/api/getOrderIsExist.action")
    boolean getOrderIsExist(@QueryParam("id") int id);

    /**
     * 获取印制单的印刷附件，每个内层列表为一个附件：第0项为标题，其余为内容行
     */
    @GET
    @Path("/api/getAttachmentsByBookId.action")
    List<List<String>> getAttachmentsByBookId(@QueryParam("bookId") int bookId, @QueryParam("distributeId") int distributeId);

    /**
     * 更新印制单的进度反馈
     *
     * @param stateFeedBack 1：开始印刷，2：开始送货，3：开始装订，4：开始送蓝纸，5：开始送数码样
     */
    @POST
    @Path("/api/updateDistributePrintingFeedBackState.action")
    boolean updateDistributePrintingFeedBackState(@QueryParam("id") int id,
                                                  @QueryParam("stateFeedBack") int stateFeedBack,
                                                  @QueryParam("remark") String remark);

    /**
     * 获取印制单及其可下载的文件列表
     */
    @GET
    @Path("/api/getProofDownloadFsList.action")
    ClientResponse<DistributedPrintingViewJson> getProofDownloadFsList(@QueryParam("id") int id);

    /**
     * 获取印制单的文件及文件加密是否完成
     */
    @GET
    @Path("/api/getOrderFiles.action")
    ClientResponse<DistributedPrintingViewJson> getOrderFiles(@QueryParam("id") Integer id);

    /**
     * 获取包含该组件文件的印制单列表
     */
    @GET
    @Path("/api/getDistributedPrintingViewJsonList.action")
    ClientResponse<List<DistributedPrintingViewJson>> getDistributedPrintingViewJsonList(@QueryParam("bookFsId") long bookFsId,
                                                                                         @QueryParam("componentName") String componentName);

    /**
     * 获取资源库入库配置（resourceLibType 1：FTP，2：SMB，3：数据交换平台）
     */
    @GET
    @Path("/api/getResourceLibConfig.action")
    ResourceLibConfigJson getResourceLibConfig();

    /**
     * 获取入库所用的FTP地址
     */
    @GET
    @Path("/api/getFTPAddress.action")
    FTPAddressJson getFTPAddress();

    /**
     * 通知资源库入库，url为资源库的入库地址（含data.xml路径）
     */
    @GET
    @Path("/api/inStorge.action")
    AbutmentJson inStorge(@QueryParam("url") String url);

    /**
     * 印厂附件目录是否禁止重命名或删除
     */
    @GET
    @Path("/api/isEditOrDeleteDisabled.action")
    ClientResponse<Boolean> isEditOrDeleteDisabled(@QueryParam("bookFsId") long bookFsId, @QueryParam("distributeId") int distributeId);

    /**
     * 组件的排版附件是否已被下载
     */
    @GET
    @Path("/api/getDownloadTypesettingAttachmentFinishedById.action")
    boolean getDownloadTypesettingAttachmentFinishedById(@QueryParam("componentId") int componentId);

    /**
     * 印制单中组件的印厂附件是否已上传完成
     */
    @GET
    @Path("/api/getPrintShopAttachUploadFinishStatus.action")
    ClientResponse<Boolean> getPrintShopAttachUploadFinishStatus(@QueryParam("componentName") String componentName,
                                                                 @QueryParam("distributeId") int distributeId);

    /**
     * 根据图书ID和组件名称获取组件ID
     */
    @GET
    @Path("/api/getComponentIdByBookIdAndComName.action")
    int getComponentIdByBookIdAndComName(@QueryParam("comName") String comName, @QueryParam("bookId") long bookId);
}
