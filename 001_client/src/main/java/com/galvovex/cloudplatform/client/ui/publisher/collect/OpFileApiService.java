/*
 * Declares the client's REST contract for a remote file service as a JAX-RS interface, so a proxy
 * can turn each method call into an HTTP request. The annotated verb and path pick the endpoint,
 * each @QueryParam argument goes into the query string, and the one unannotated argument, where
 * present, becomes the request body. The calls cover creating, renaming and deleting folders and
 * files, creating upload jobs, uploading files piece by piece, finishing, cancelling or redoing a
 * job, and polling processing or upload progress. Every method returns a ClientResponse wrapping a
 * typed payload, and the upload calls are linked by the integer job id they take.
 */
package com.galvovex.cloudplatform.client.ui.publisher.collect;

import com.galvovex.mrp.web.jsonEntity.FileProcessStatusJson;
import com.galvovex.mrp.web.jsonEntity.FileUploadConfig;
import com.galvovex.mrp.web.jsonEntity.RedoUploadJobCheckResult;
import com.galvovex.mrp.web.jsonEntity.UploadFileInfoJson;
import com.galvovex.mrp.web.jsonEntity.UploadShareFileInfoJson;
import com.galvovex.mrp.web.jsonEntity.UploadShareFileJson;
import com.galvovex.mrp.web.jsonEntity.client.BookFsApiJson;
import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

public interface OpFileApiService {
    /**
     * Sends every argument in the query string with no body and returns a single BookFsApiJson.
     */
    @POST
    @Path("/api/createFolder.action")
    ClientResponse<BookFsApiJson> createFolder(@QueryParam("name") String textFolderName, @QueryParam("bookId") long bookId,
                                               @QueryParam("parentId") long parentId, @QueryParam("nodeType") int nodeType, @QueryParam("distributeId") int distributeId);

    /**
     * The names list is the request body, while book, parent and node type are query parameters.
     * The reply is read into a LinkedHashMap, which keeps entries in the order they are decoded
     * from the response.
     */
    @POST
    @Path("api/createFolders.action")
    ClientResponse<LinkedHashMap<String, BookFsApiJson>> createFolders(@QueryParam("bookId") long bookId, @QueryParam("parentId") long parentId,
                                                                       @QueryParam("nodeType") int nodeType, List<String> names);

    /**
     * Takes no arguments and returns only an Integer inside the wrapper.
     */
    @POST
    @Path("api/getFileStatusPollTime.action")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    ClientResponse<Integer> getFileStatusPollTime();

    /**
     * Identifies the node by bookFsId, with componentName and distributeId sent alongside it as
     * query parameters.
     */
    @POST
    @Path("api/deleteFileOrFolder.action")
    ClientResponse<String> deleteFileOrFolder(@QueryParam("bookFsId") long bookFsId,
                                              @QueryParam("componentName") String componentName, @QueryParam("distributeId") int distributeId);

    @POST
    @Path("api/renameFileOrFolder.action")
    ClientResponse<String> renameFileOrFolder(@QueryParam("bookFsId") long bookFsId, @QueryParam("newName") String newName,
                                              @QueryParam("comName") String comName, @QueryParam("distributeId") int distributeId);

    /**
     * The id list is posted as the body and isFont2Path is sent as a query flag. The reply is a
     * list of FileProcessStatusJson.
     */
    @POST
    @Path("api/getFilesProcessStatusAndProgress.action")
    ClientResponse<List<FileProcessStatusJson>> getFilesProcessStatusAndProgress(List<Integer> bookFsIds,
                                                                                 @QueryParam("isFont2Path") boolean isFont2Path);

    /**
     * One of four GET calls here, and it takes no parameters.
     */
    @GET
    @Path("api/getFileUploadConfig.action")
    ClientResponse<FileUploadConfig> getFileUploadConfig();

    /**
     * The UploadFileInfoJson list is the body, and component, proof version and book ids go in the
     * query. The reply is a list of integers.
     */
    @POST
    @Path("api/createUploadJob.action")
    ClientResponse<List<Integer>> createUploadJob(@QueryParam("componentId") int componentId,
                                                  @QueryParam("proofVersionId") int proofVersionId, @QueryParam("bookId") long bookId,
                                                  List<UploadFileInfoJson> fileInfos);

    /**
     * Same shape as createUploadJob, but with UploadShareFileInfoJson items and an extra
     * isAutoSign query flag.
     */
    @POST
    @Path("api/createUploadFileShareJob.action")
    ClientResponse<List<Integer>> createUploadFileShareJob(@QueryParam("bookId") long bookId,
                                                           @QueryParam("componentId") int componentId, @QueryParam("proofVersionId") int proofVersionId,
                                                           @QueryParam("isAutoSign") boolean isAutoSign, List<UploadShareFileInfoJson> fileInfos);

    @POST
    @Path("api/finishShareContactFile.action")
    ClientResponse<List<Integer>> finishShareContactFile(@QueryParam("bookId") long bookId,
                                                         @QueryParam("componentId") int componentId, @QueryParam("bookFsId") long bookFsId,
                                                         @QueryParam("distributeId") int distributeId, List<UploadShareFileInfoJson> fileInfos);

    /**
     * Carries only a body, and the reply maps integer keys to lists of UploadShareFileJson.
     */
    @POST
    @Path("api/finishBatchShareContactFile.action")
    ClientResponse<Map<Integer, List<UploadShareFileJson>>> finishBatchShareContactFile(
            List<UploadShareFileInfoJson> fileInfos);

    /**
     * targetNameMap is posted as the body, and the parent node, job and distribute ids go in the
     * query. Like several other finish and cancel calls, it declares IOException.
     */
    @POST
    @Path("api/finishUploadJob.action")
    ClientResponse<String> finishUploadJob(@QueryParam("parentBookFsId") long parentBookFsId,
                                           @QueryParam("jobId") int jobId, @QueryParam("distributeId") int distributeId, Map<String, String> targetNameMap)
            throws IOException;

    @POST
    @Path("api/finishProofFileUploadJob.action")
    ClientResponse<String> finishProofFileUploadJob(@QueryParam("jobId") int jobId) throws IOException;

    @POST
    @Path("api/finishDecompressUploadJob.action")
    ClientResponse<String> finishDecompressUploadJob(@QueryParam("jobId") int jobId);

    @POST
    @Path("api/finishPageRecombineTempFileUploadJob.action")
    ClientResponse<String> finishPageRecombineTempFileUploadJob(@QueryParam("jobId") int jobId)
            throws IOException;

    /**
     * Takes the job id under the query name uploadJobId, whereas the finish calls use jobId.
     */
    @POST
    @Path("api/cancelFileUploadJob.action")
    ClientResponse<String> cancelFileUploadJob(@QueryParam("uploadJobId") int uploadJobId) throws IOException;

    /**
     * The Object-keyed files map is serialized as the body, and the result is a
     * RedoUploadJobCheckResult.
     */
    @POST
    @Path("api/redoUploadJobCheck.action")
    ClientResponse<RedoUploadJobCheckResult> redoUploadJobCheck(@QueryParam("uploadJobId") int uploadJobId,
                                                                @QueryParam("componentId") int componentId, Map<Object, String> files);

    /**
     * reUploadFiles is a query flag, and pathResMap, keyed by integer, is the body.
     */
    @POST
    @Path("api/redoUploadJob.action")
    ClientResponse<String> redoUploadJob(@QueryParam("uploadJobId") int uploadJobId,
                                         @QueryParam("proofVersionId") int proofVersionId, @QueryParam("reUploadFiles") boolean reUploadFiles,
                                         Map<Integer, UploadFileInfoJson> pathResMap);

    /**
     * Posts one piece as multipart form data, streaming the piece bytes and its md5 as the form
     * fields piece and md5 while its position travels in the query. startOffset is a long, so a
     * piece can start beyond the int range of a large file, while pieceSize and pieceCount are
     * ints. Declares InterruptedException as well as IOException.
     */
    @POST
    @Path("api/uploadFilePiece.action")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    ClientResponse<String> uploadFilePiece(
            @QueryParam("disableMultiPartFileAutoParse") final boolean disableMultiPartFileAutoParse,
            @QueryParam("jobId") int jobId, @QueryParam("jobFileId") int jobFileId,
            @QueryParam("pieceIndex") int pieceIndex, @QueryParam("startOffset") long pieceStartOffset,
            @QueryParam("pieceSize") int pieceSize, @QueryParam("pieceCount") int totalPieceCount,
            @QueryParam("pieceMask") String pieceMask, @FormParam("piece") InputStream pieceFileContent,
            @FormParam("md5") InputStream pieceFileMD5) throws IOException, InterruptedException;

    /**
     * Returns a map from an integer key to a set of integers for the given job.
     */
    @GET
    @Path("api/getUploadJobProgress.action")
    ClientResponse<HashMap<Integer, Set<Integer>>> getUploadJobProgress(@QueryParam("uploadJobId") int uploadJobId);

    /**
     * Returns a map from String to Double, keyed by the import log id.
     */
    @GET
    @Path("api/getShareContactFileProgress.action")
    ClientResponse<Map<String, Double>> getShareContactFileProgress(
            @QueryParam("importFileBookLogId") int importFileBookLogId);

    /**
     * Same result shape as getShareContactFileProgress, but keyed by the batch job id.
     */
    @GET
    @Path("api/getBatchShareContactFileProgress.action")
    ClientResponse<Map<String, Double>> getBatchShareContactFileProgress(
            @QueryParam("batchContactFileJobId") int batchContactFileJobId);

}
