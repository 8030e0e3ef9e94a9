package com.galvovex.cloudplatform.client.ui.common.filepageview.prooffile;

import com.galvovex.mrp.web.jsonEntity.BookComponentJson;
import com.galvovex.mrp.web.jsonEntity.ClassifyTree;
import com.galvovex.mrp.web.jsonEntity.FileAuthRequestJson;
import com.galvovex.mrp.web.jsonEntity.FileShareRequestJson;
import com.galvovex.mrp.web.jsonEntity.PagedResult;
import com.galvovex.mrp.web.jsonEntity.UserDetailJson;
import com.galvovex.mrp.web.jsonEntity.client.BookFsApiJson;
import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;
import com.galvovex.mrp.web.jsonEntity.contentsearch.BookPageInfo;
import com.galvovex.mrp.web.jsonEntity.contentsearch.SearchResults;
import com.galvovex.mrp.web.jsonEntity.fileAuth.FileAuthRecordJson;
import com.galvovex.mrp.web.jsonEntity.fileShare.FileShareRecordJson;
import com.galvovex.mrp.web.jsonEntity.paneAware.PaneAwareInfoJson;
import com.galvovex.mrp.web.jsonEntity.proof.FileProofRecordJson;
import com.galvovex.mrp.web.jsonEntity.proof.PageProofRecordJson;
import com.galvovex.mrp.web.jsonEntity.proof.ProofVersionJson;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;
import javax.ws.rs.client.InvocationCallback;

/**
 * 档案服务
 */
public interface FileService {
    /**
     * 根据书案id获取组件
     *
     * @param bookId 书案id
     * @return 返回组件/空
     */
    @GET
    @Path("/api/getComponentByBookId.action")
    ClientResponse<List<BookComponentJson>> getComponentByBookId(@QueryParam("bookId") long bookId);

    /**
     * 根据组件id获取档案版本
     *
     * @param compId 组件id
     * @return 返回档案版本/空
     */
    @GET
    @Path("/api/ProofVersionByCompId.action")
    ClientResponse<List<ProofVersionJson>> getProofVersionByComponentId(@QueryParam("compId") long compId);

    /**
     * 根据版本id和分发id获取档案
     *
     * @param versionId      版本id
     * @param distributeId   分发id
     * @return 返回档案/空
     */
    @GET
    @Path("/api/getFilesByVersionIdAndDistributeId.action")
    ClientResponse<List<FileProofRecordJson>> getFilesByVersionIdAndDistributeId(@QueryParam("versionId") long versionId, @QueryParam("distributeId") int distributeId);


    /**
     * 检测书案下面的档案是否有授权记录
     *
     * @param bookFsId  书案主键
     * @param versionId 版本ID
     * @return 是否有授权/取消授权记录
     */
    @GET
    @Path("/api/hasFileAuthRecords.action")
    ClientResponse<Boolean> hasFileAuthRecords(@QueryParam("bookFsId") long bookFsId, @QueryParam("versionId") int versionId);

    /**
     * 根据档案Id和页号获取档案页
     *
     * @param fileProofRecordId 档案id
     * @param pageNo            页号
     * @return 返回档案页/空
     */
    @GET
    @Path("/api/PageProofRecordByFileProofRecordIdAndPageNo.action")
    ClientResponse<PageProofRecordJson> getPageProofRecordByFileProofRecordIdAndPageNo(@QueryParam("fileProofRecordId") int fileProofRecordId, @QueryParam("pageNo") int pageNo);

    /**
     * 根据classifyId获取当前组织机构下所有的人员
     *
     * @param classifyId 门类ID
     * @return 当前组织机构下所有的人员
     */
    @GET
    @Path("/api/getAllChildrenClassifyById.action")
    ClientResponse<Map<Integer, List<UserDetailJson>>> getAllChildrenClassifyById(@QueryParam("classId") int classifyId);

    /**
     * 根据bookFsId获取用户id
     *
     * @param bookFsId 书案ID
     * @return 返回用户ID
     */
    @GET
    @Path("/api/getAuthorizedUserIds.action")
    ClientResponse<List<Integer>> getAuthorizedUserIds(@QueryParam("bookFsId") int bookFsId);

    /**
     * 上传PDF替换文件
     *
     * @param compId          组件
     * @param bookFsId        档案
     * @param originalPageNos 原始档案页码
     * @param replacePageNos  替换档案页码
     * @param bastMD5         文件MD5
     * @param file            替换的文件
     * @throws IOException IO异常
     */
    @POST
    @Consumes("multipart/form-data")
    @Path("/api/uploadPdfReplaceFile.action")
    void uploadPdfReplaceFile(@QueryParam("compId") int compId,
                              @QueryParam("bookFsId") long bookFsId,
                              @QueryParam("originalPageNos") String originalPageNos,
                              @QueryParam("replacePageNos") String replacePageNos,
                              @QueryParam("md5") String bastMD5,
                              @FormParam("file") File file,
                              InvocationCallback<ClientResponse<Integer>> invocationCallback) throws IOException;

    /**
     * 轮询档案处理状态
     *
     * @param bookFsId 档案
     */
    @GET
    @Path("api/pollingReplaceStatus.action")
    ClientResponse<FileProofRecordJson> getFileProcessStatus(@QueryParam("bookFsId") long bookFsId);

    /**
     * 设置档案首页位置
     *
     * @param bookFsId 档案
     * @param isRight  左右
     */
    @GET
    @Path("api/setFileTopPagePosition.action")
    ClientResponse<Boolean> setFileTopPagePosition(@QueryParam("bookFsId") long bookFsId, @QueryParam("isRight") boolean isRight);

    /**
     * 更新档案版本审核信息
     *
     * @param proofVersionId 版本编号
     * @param checkRemark    审核备注
     */
    @POST
    @Path("api/updateProofVersionCheckInfo.action")
    void updateProofVersionCheckInfo(@QueryParam("proofVersionId") int proofVersionId, @QueryParam("checkedRemark") String checkRemark);

    /**
     * 获取门类详情
     */
    @GET
    @Path("api/getClassifies.action")
    ClientResponse<List<ClassifyTree>> getClassifies();

    /**
     * 获取有权限的门类
     */
    @GET
    @Path("api/getClassifiesByBookId.action")
    ClientResponse<List<ClassifyTree>> getClassifiesByBookId(@QueryParam("bookId") Long bookId);

    /**
     * 判断是否已共享/可共享
     *
     * @param userId  用户ID
     * @param bookIds 共享数据
     */
    @POST
    @Path("api/checkFileShare.action")
    ClientResponse<List<Integer>> checkFileShare(@QueryParam("userId") int userId, List<Long> bookIds);

    /**
     * 设置授权
     *
     * @param fileAuthRequestJson 授权请求
     */
    @POST
    @Path("api/setFileAuth.action")
    ClientResponse<String> setFileAuth(FileAuthRequestJson fileAuthRequestJson);

    /**
     * 取消授权
     *
     * @param versionId 版本id
     * @param toUserIds 用户id
     */
    @POST
    @Path("api/cancelFileAuth.action")
    ClientResponse<String> cancelFileAuth(@QueryParam("proofVersionId") int versionId, List<Integer> toUserIds);


    /**
     * 设置共享
     *
     * @param fileShareRequestJson 共享请求
     */
    @POST
    @Path("api/setFileShare.action")
    ClientResponse<String> setFileShare(FileShareRequestJson fileShareRequestJson);

    /**
     * 取消共享
     *
     * @param bookId    书案id
     * @param toUserIds 用户id
     */
    @POST
    @Path("api/cancelFileReceiveShare.action")
    ClientResponse<String> cancelFileReceiveShare(@QueryParam("bookId") long bookId, List<Integer> toUserIds);

    /**
     * 获取书案的共享用户
     *
     * @param bookId      书案ID
     * @param userName    用户名
     * @param startTime   开始日期
     * @param endTime     结束日期
     * @param pageIndex   页索引
     * @param pageSize    页大小
     * @param callback    回调
     */
    @GET
    @Path("api/getBookFileShareReceiverPages.action")
    void getBookFileShareReceiverPages(@QueryParam("bookId") int bookId, @QueryParam("userName") String userName, @QueryParam("startTime") String startTime, @QueryParam("endTime") String endTime, @QueryParam("pageIndex") int pageIndex, @QueryParam("pageSize") int pageSize, @QueryParam("sortColumn") String sortIndex, @QueryParam("sortDir") String sortDir, InvocationCallback<ClientResponse<PagedResult<FileShareRecordJson>>> callback) throws IOException;

    /**
     * 获取档案的授权用户
     *
     * @param bookFsId    档案id
     * @param versionId   版本id
     * @param start       开始时间
     * @param end         结束时间
     * @param pageIndex   开始页列表
     * @param pageSize    每页显示数
     * @param callback    回调
     */
    @GET
    @Path("api/getFileAuthRecordPages.action")
    void getFileAuthRecordPages(@QueryParam("bookFsId") int bookFsId, @QueryParam("versionId") int versionId, @QueryParam("startTime") String start, @QueryParam("endTime") String end, @QueryParam("pageIndex") int pageIndex, @QueryParam("pageSize") int pageSize, @QueryParam("sortColumn") String sortIndex, @QueryParam("sortDir") String sortDir, InvocationCallback<ClientResponse<PagedResult<FileAuthRecordJson>>> callback) throws IOException;

    /**
     * 获取文件详细
     *
     * @param recrodId 档案id
     */
    @GET
    @Path("api/getFileProofRecordJson.action")
    ClientResponse<FileProofRecordJson> getFileProofRecordJson(@QueryParam("fileRecordId") int recrodId);

    /**
     * 获取档案
     *
     * @param bookFsId 档案id
     */
    @GET
    @Path("api/getBookFsApiJson.action")
    ClientResponse<BookFsApiJson> getBookFsApiJson(@QueryParam("bookFsId") long bookFsId);

    /**
     * 获取搜索检索语句
     *
     * @param bookId    书目id
     * @param proofVersionId    档案版本号
     * @param pageNumber        第几页
     * @param keywords  输入的关键字
     * @param ignoreShape   忽略形状
     * @param ignoreSpace   忽略空格
     * @param callback  回调
     */
    @GET
    @Path("/api/searchByConditions.action")
    public ClientResponse<List<SearchResults>> searchByConditions(@QueryParam("bookId") long bookId,
                                                                  @QueryParam("compId") long compId,
                                                                  @QueryParam("fileId") long fileId,
                                                                  @QueryParam("fileType") int fileType,
                                                                  @QueryParam("pageNumber") int pageNumber,
                                                                  @QueryParam("pageCount") int pageCount,
                                                                  @QueryParam("proofVersionId") long proofVersionId,
                                                                  @QueryParam("keywords") String keywords,
                                                                  @QueryParam("isSearchAnnoType") boolean isSearchAnnoType,
                                                                  @QueryParam("isSearchAnnoCont") boolean isSearchAnnoCont,
                                                                  @QueryParam("isSearchAnnoUser") boolean isSearchAnnoUser,
                                                                  @QueryParam("isSearchMarkCont") boolean isSearchMarkCont,
                                                                  @QueryParam("isSearchMarkUser") boolean isSearchMarkUser,
                                                                  @QueryParam("ignoreSpace") boolean ignoreSpace,
                                                                  @QueryParam("ignoreShape") boolean ignoreShape, InvocationCallback<ClientResponse<List<SearchResults>>> callback);
    /**
     * 内容检索-详细
     *
     * @return 返回Response
     */
    @GET
    @Path("/api/getDeatail.action")
    ClientResponse<BookPageInfo> getDeatail(@QueryParam("keywords") String keywords,
                                            @QueryParam("esId") String esId, InvocationCallback<ClientResponse<BookPageInfo>> invocationCallback);

    /**
     * 获取档案的共享历史
     *
     * @param bookId      书案id
     * @param status      共享状态
     * @param timeType    时间类型
     * @param start       开始时间
     * @param end         结束时间
     * @param pageIndex   开始页索引
     * @param pageSize    每页显示数
     * @param sort        排序字段
     * @param sortDir     排序方向（asc/desc）
     * @param callback    回调
     */
    @Path("api/getFileShareHistoryPages.action")
    @GET
    void getFileShareHistoryPages(@QueryParam("bookId") Integer bookId,
                                  @QueryParam("status") int status,
                                  @QueryParam("timeType") int timeType,
                                  @QueryParam("startTime") String start,
                                  @QueryParam("endTime") String end,
                                  @QueryParam("pageIndex") int pageIndex,
                                  @QueryParam("pageSize") int pageSize,
                                  @QueryParam("sortColumn") String sort,
                                  @QueryParam("sortDir") String sortDir,
                                  InvocationCallback<ClientResponse<PagedResult<FileShareRecordJson>>> callback);

    /**
     * 根据档案id，获取最近一次的分左右面板的信息
     *
     * @param fileProofRecordId 档案id
     * @param callback          回调
     */
    @Path("/api/getPaneInfoByRecordId.action")
    @GET
    void getPaneInfoByRecordId(@QueryParam("fileProofRecordId") int fileProofRecordId, InvocationCallback<ClientResponse<PaneAwareInfoJson>> callback);

}
