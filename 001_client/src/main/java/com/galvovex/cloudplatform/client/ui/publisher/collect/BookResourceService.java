/*
 * Declares the JAX-RS client contract for a book's file tree, its components and attachments,
 * upload and download completion notices, and download-sign flags, with each method bound to one
 * relative path using GET or POST. Scalar arguments go as query parameters, and a lone unannotated
 * List or DownTypeAndComJson argument becomes the request body. Methods that take an
 * InvocationCallback return void and hand their ClientResponse to that callback; the others return
 * their result to the caller directly. The interface keeps no state, so any order of calls is up
 * to the code that uses it.
 */
package com.galvovex.cloudplatform.client.ui.publisher.collect;

import com.galvovex.mrp.web.jsonEntity.BookComponentJson;
import com.galvovex.mrp.web.jsonEntity.client.BookComponentCheckInfoJson;
import com.galvovex.mrp.web.jsonEntity.client.BookComponentIssueInfoJson;
import com.galvovex.mrp.web.jsonEntity.client.BookFsApiJson;
import com.galvovex.mrp.web.jsonEntity.client.CheckFileNameResult;
import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;
import com.galvovex.mrp.web.jsonEntity.client.DownTypeAndComJson;

import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;
import javax.ws.rs.client.InvocationCallback;

/**
 * 书稿版本资源
 *
 */
public interface BookResourceService {
    /**
     * nodeTypes is sent as one string, so the caller builds whatever combined form the server
     * expects; the entry list arrives wrapped in a ClientResponse through the callback.
     */
    @Path("/api/getBookFsList.action")
    @GET
    void getBookFsList(@QueryParam("bookId") long bookId,
                       @QueryParam("nodeTypes") String nodeTypes,
                       @QueryParam("componentName") String componentName,
                       InvocationCallback<ClientResponse<List<BookFsApiJson>>> callback);

    /**
     * Returns the same result shape as getBookFsList, but narrowed by bookId and distributeId
     * instead of by node types and component name.
     */
    @Path("/api/getPrintShopAttachmentsBookFsList.action")
    @GET
    void getPrintShopAttachmentsBookFsList(@QueryParam("bookId") long bookId,
                                           @QueryParam("distributeId") int distributeId,
                                           InvocationCallback<ClientResponse<List<BookFsApiJson>>> callback);

    /**
     * Posts the entry list as the body and declares no result, so the caller receives no response
     * value from this call.
     */
    @Path("/api/isSign.action")
    @POST
    void isSign(List<BookFsApiJson> getBookFsList);

    /**
     * The method name differs from its endpoint: it posts fileNames as the body to
     * getExistFilenames.action, with bookFsId, comName and distributeId in the query, and returns
     * the CheckFileNameResult directly.
     */
    @Path("api/getExistFilenames.action")
    @POST
    ClientResponse<CheckFileNameResult> getSameNameList(@QueryParam("bookFsId") long bookFsId,
                                                        @QueryParam("comName") String comName,
                                                        @QueryParam("distributeId") int distributeId,
                                                        List<String> fileNames);

    /**
     * Uses the same body and result as getSameNameList but without distributeId, and is sent to
     * getSameFileNames.action.
     */
    @Path("api/getSameFileNames.action")
    @POST
    ClientResponse<CheckFileNameResult> getSameFileNames(@QueryParam("bookFsId") long bookFsId,
                                                         @QueryParam("comName") String comName,
                                                         List<String> fileNames);

    @Path("api/getFileNameValid.action")
    @POST
    ClientResponse<Boolean> getFileNameValid(List<String> fileNames);

    /**
     * Sends a completion notice keyed by book, component name and nodeType; this one sends
     * nodeType as an int, while the notify methods further down send it as a long.
     */
    @Path("api/notifyUploadTypeFileFinish.action")
    @POST
    void notifyUploadTypeFileFinish(@QueryParam("bookId") long bookId,
                                    @QueryParam("componentName") String componentName,
                                    @QueryParam("nodeType") int nodeType,
                                    InvocationCallback<ClientResponse<String>> callback);

    /**
     * The free-text reason travels in the query string, not in a body, alongside the component id.
     */
    @Path("api/sendBack.action")
    @POST
    void sendBack(@QueryParam("compId") int compId, @QueryParam("sendBackReason") String sendBackReason, InvocationCallback<ClientResponse<String>> callback);

    /**
     * Returns the same DownTypeAndComJson type that downloadSign takes as its request body.
     */
    @Path("api/getDownTypeAndCom.action")
    @POST
    ClientResponse<DownTypeAndComJson> getDownTypeAndCom(@QueryParam("permissionId") int permissionId);

    @Path("api/cancelTypesetAttach.action")
    @POST
    void cancelTypesetAttach(@QueryParam("compId") int compId, InvocationCallback<ClientResponse<String>> callback);

    /**
     * Unlike cancelTypesetAttach, this also sends bookFsId and posts the componentIds list as the
     * body.
     */
    @Path("api/cancelPrintShopAttach.action")
    @POST
    void cancelPrintShopAttach(@QueryParam("compId") int compId, @QueryParam("bookFsId") long bookFsId, List<Integer> componentIds, InvocationCallback<ClientResponse<String>> callback);

    /**
     * This call and the two download-finished calls below return void and take no callback, so the
     * caller gets no outcome back.
     */
    @Path("api/downloadComponentFinished.action")
    @GET
    void downloadComponentFinished(@QueryParam("componentId") int componentId);

    @Path("api/downloadPrintShopAttachmentFinished.action")
    @GET
    void downloadPrintShopAttachmentFinished(@QueryParam("componentId") int componentId,
                                             @QueryParam("distributeId") int distributeId,
                                             @QueryParam("bookFsId") long bookFsId);

    @Path("api/downloadTypesettingAttachmentFinished.action")
    @GET
    void downloadTypesettingAttachmentFinished(@QueryParam("componentId") int componentId);

    /**
     * componentIds is a single String query parameter rather than a list, so the caller must join
     * the ids itself; flag is sent as true or false.
     */
    @Path("api/rebackPrintSign.action")
    @POST
    ClientResponse<List<Integer>> rebackPrintSign(@QueryParam("componentIds") String componentIds,
                                        @QueryParam("reason") String reason,
                                        @QueryParam("flag") boolean flag);

    @Path("api/notifyMaterialFinish.action")
    @POST
    void notifyMaterialFinish(@QueryParam("bookId") long bookId,
                              @QueryParam("componentName") String componentName,
                              @QueryParam("nodeType") long nodeType,
                              InvocationCallback<ClientResponse<String>> callback);

    /**
     * Keyed by componentBookFsId and component name rather than by book and node type, and returns
     * nothing.
     */
    @Path("api/notifyMaterialFinishDownload.action")
    @POST
    void notifyMaterialFinishDownload(@QueryParam("componentBookFsId") int componentBookFsId,
                                      @QueryParam("componentName") String componentName);

    @Path("api/notifyPrintAttachFinish.action")
    @POST
    void notifyPrintAttachFinish(@QueryParam("bookId") long bookId,
                                 @QueryParam("componentName") String componentName,
                                 @QueryParam("nodeType") long nodeType,
                                 InvocationCallback<ClientResponse<String>> callback);

    @Path("api/notifyTypeSetAttachFinish.action")
    @POST
    void notifyTypeSetAttachFinish(@QueryParam("bookId") long bookId,
                                   @QueryParam("componentName") String componentName,
                                   @QueryParam("nodeType") long nodeType,
                                   InvocationCallback<ClientResponse<String>> callback);

    /**
     * Same as notifyPrintAttachFinish, plus a distributeId query parameter.
     */
    @Path("api/notifyPrintShopAttachFinish.action")
    @POST
    void notifyPrintShopAttachFinish(@QueryParam("bookId") long bookId,
                                     @QueryParam("componentName") String componentName,
                                     @QueryParam("distributeId") int distributeId,
                                     @QueryParam("nodeType") long nodeType,
                                     InvocationCallback<ClientResponse<String>> callback);

    /**
     * Returns a bare boolean instead of a ClientResponse, and names its third query parameter
     * distributed.
     */
    @Path("/api/withdrawPrintShopAttach.action")
    @POST
    public boolean withdrawPrintShopAttach(@QueryParam("bookId") long bookId,
                                       @QueryParam("componentName") String componentName,
                                       @QueryParam("distributed") int distributed);

    /**
     * Each of the finished-list calls returns a ClientResponse holding a List of strings for one
     * book; the print-shop variants also take distributeId.
     */
    @Path("api/getUploadFinishedComponentNames.action")
    @GET
    ClientResponse<List<String>> getUploadFinishedComponentNames(@QueryParam("bookId") long bookId);

    @Path("api/getAttachUploadFinishedComponentNames.action")
    @GET
    ClientResponse<List<String>> getAttachUploadFinishedComponentNames(@QueryParam("bookId") long bookId);

    @Path("api/getPrintShopAttachUploadFinishedComponentNames.action")
    @GET
    ClientResponse<List<String>> getPrintShopAttachUploadFinishedComponentNames(@QueryParam("bookId") long bookId,
                                                                                @QueryParam("distributeId") int distributeId);

    @Path("api/getComponentInfoById.action")
    @GET
    ClientResponse<BookComponentJson> getComponentInfoById(@QueryParam("compId") int compId);

    @Path("api/getUploadFinishedPrintAttach.action")
    @GET
    ClientResponse<List<String>> getUploadFinishedPrintAttach(@QueryParam("bookId") long bookId);

    @Path("api/getUploadFinishedTypeSetAttach.action")
    @GET
    ClientResponse<List<String>> getUploadFinishedTypeSetAttach(@QueryParam("bookId") long bookId);

    @Path("api/getUploadFinishedPrintShopAttach.action")
    @GET
    ClientResponse<List<String>> getUploadFinishedPrintShopAttach(@QueryParam("bookId") long bookId, @QueryParam("distributeId") int distributeId);

    /**
     * The sign calls from here through getVersionNo return bare booleans rather than a
     * ClientResponse, except getSignDownload and getVersionNo, which wrap a String.
     */
    @Path("api/signFinishDownload.action")
    @GET
    boolean signFinishDownload(@QueryParam("userId") int userId,
                               @QueryParam("bookId") long bookId);

   /**
    * signDownload and cancelSignDownload send the same userId, bookId and signDownLoad triple to
    * different endpoints.
    */
   @Path("api/signDownload.action")
    @GET
    boolean signDownload(@QueryParam("userId")int userId,
                         @QueryParam("bookId")long bookId,
                         @QueryParam("signDownLoad")String signDownLoad);

    @Path("api/isThining.action")
    @GET
    boolean isThining(@QueryParam("permissionId")int permissionId);

    /**
     * Mixes four query parameters with a DownTypeAndComJson request body, which is the type
     * getDownTypeAndCom returns.
     */
    @Path("api/downloadSign.action")
    @POST
    boolean downloadSign(@QueryParam("userId") int userId,
                         @QueryParam("bookId") long bookId,
                         @QueryParam("permissionId") int permissionId,
                         @QueryParam("type") int type,
                         DownTypeAndComJson getDownTypeAndCom);

    @Path("api/cancelSignDownload.action")
    @GET
    boolean cancelSignDownload(@QueryParam("userId")int userId,
                               @QueryParam("bookId")long bookId,
                               @QueryParam("signDownLoad")String signDownLoad);

    @Path("api/signDownloadInsert.action")
    @GET
    boolean signDownloadInsert(@QueryParam("name")String name,
                               @QueryParam("id")long id);

    /**
     * Shares its comName, id and versionNo parameters with getVersionNo, which returns a wrapped
     * String instead of a boolean.
     */
    @Path("api/signDownInsert.action")
    @GET
    boolean signDownInsert(@QueryParam("comName")String comName,
                          @QueryParam("id")long id,
                          @QueryParam("versionNo") String versionNo);

    @Path("api/getSignDownload.action")
    @GET
    ClientResponse<String> getSignDownload(@QueryParam("bookId")long bookId,
                                       @QueryParam("signDownLoad")String signDownLoad);


    @Path("api/getSignFinishDownload.action")
    @GET
    boolean getSignFinishDownload(@QueryParam("bookId")long bookId);

    @Path("api/getVersionNo.action")
    @GET
    ClientResponse<String> getVersionNo(@QueryParam("comName") String comName,
                                        @QueryParam("id")long id,
                                        @QueryParam("versionNo")String versionNo);
    @Path("/api/getComponentIssueInfo.action")
    @GET
    ClientResponse<BookComponentIssueInfoJson> getComponentIssueInfo(@QueryParam("versionId") int versionId);

    /**
     * Returns a wrapped Boolean per book; it takes a long bookId, unlike the int ids used by the
     * neighbouring lookups.
     */
    @Path("/api/needFileCheck.action")
    @GET
    ClientResponse<Boolean> needFileCheck(@QueryParam("bookId") long bookId);

    /**
     * getComponentCheckInfo and getProofVersionCheckInfo return the same
     * BookComponentCheckInfoJson type, looked up by component id and by proof version id
     * respectively.
     */
    @Path("/api/getComponentCheckInfo.action")
    @GET
    ClientResponse<BookComponentCheckInfoJson> getComponentCheckInfo(@QueryParam("componentId") int componentId);

    @Path("/api/getProofVersionCheckInfo.action")
    @GET
    ClientResponse<BookComponentCheckInfoJson> getProofVersionCheckInfo(@QueryParam("proofVersionId") int proofVersionId);

}
