/*
 * Declares the server calls used for page comparison as a JAX-RS-annotated interface whose
 * implementations come from ServiceFactory. The "/api/..." methods create or check comparison
 * jobs, report progress and return result root URLs, and are called on the default service. The
 * methods with a relative path fetch result files and are called on a service bound to a result
 * root URL. ClientResponse wraps a code and data, and callers treat code 0 as success. The
 * download methods declare HttpResponseException so callers can tell a 404 from other failures.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.pagecompare;

import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;
import com.galvovex.mrp.web.jsonEntity.client.MaterialCompareFilePage;
import com.galvovex.mrp.web.jsonEntity.pageCompare.PdfComparePageResult;
import com.galvovex.mrp.web.jsonEntity.pageCompare.PixelCompareRequest;
import com.galvovex.mrp.web.jsonEntity.pageCompare.TextCompareParamsSet;
import com.galvovex.mrp.web.jsonEntity.pageCompare.TextCompareProgressJson;

import java.util.List;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;

import org.apache.http.HttpEntity;
import org.apache.http.client.HttpResponseException;

public interface PageCompareService {
    @Path("/api/findOrCreatePagePixelCompareJob.action")
    @POST
    ClientResponse<Integer> findOrCreatePagePixelCompareJob(@QueryParam("oldFileId") int oldFileId,
                                                            @QueryParam("newFileId") int newFileId);

    /**
     * The unannotated TextCompareParamsSet parameter is sent as the request body, while the
     * file-system ids and compare type go in the query string.
     */
    @Path("/api/createPageTextCompareJob.action")
    @POST
    ClientResponse<Integer> createPageTextCompareJob(@QueryParam("oldBookFsId") long oldBookFsId,
                                                     @QueryParam("newBookFsId") long newBookFsId,
                                                     @QueryParam("compareType") int compareType,
                                                     TextCompareParamsSet textCompareParamsSet);

    @Path("/api/checkPageTextCompareJob.action")
    @POST
    ClientResponse<Boolean> checkPageTextCompareJob(@QueryParam("oldBookFsId") long oldBookFsId,
                                                    @QueryParam("newBookFsId") long newBookFsId,
                                                    @QueryParam("compareType") int compareType,
                                                    TextCompareParamsSet textCompareParamsSet);

    @Path("/api/getTextCompareProgress.action")
    @GET
    ClientResponse<TextCompareProgressJson> getTextCompareProgress(@QueryParam("jobId") int jobId);

    /**
     * Pass the PageCompareType value as compareType; callers send an empty paramHash for pixel
     * results and the text parameter hash otherwise.
     */
    @Path("/api/getPageCompareResultUrl.action")
    @GET
    ClientResponse<String> getPageCompareResultUrl(@QueryParam("oldFileId") int oldFileId,
                                                   @QueryParam("newFileId") int newFileId,
                                                   @QueryParam("compareType") int compareType,
                                                   @QueryParam("paramHash") String paramHash);

    @Path("/api/getMaterialCompareFilePageImageRootUrl.action")
    @GET
    ClientResponse<String> getMaterialCompareFilePageImageRootUrl(@QueryParam("compareRecordId") int compareRecordId);

    /**
     * These three share one path template and differ only in return type, so the caller picks the
     * method by the file it asks for, e.g. "tpl_page_3.json" or a pixel cache file name.
     */
    @Path("{path}")
    @GET
    PdfComparePageResult downloadTextCompareResult(@PathParam("path") String path) throws HttpResponseException;

    @Path("{path}")
    @GET
    DiffTextListResult downloadTextDiffListResult(@PathParam("path") String path) throws HttpResponseException;

    @Path("{path}")
    @GET
    HttpEntity downloadPixelCompareResult(@PathParam("path") String path) throws HttpResponseException;

    /**
     * Fixed file name, resolved against the root URL of the service it is called on.
     */
    @Path("src_pages.json")
    @GET
    List<MaterialCompareFilePage> downloadMaterialFilePageList() throws HttpResponseException;

    // ====== 像素对比任务 ======
    @POST
    @Path("/api/submitPixelCompareTask.action")
    ClientResponse<String> submitPixelCompareTask(@QueryParam("compareRecordId") int compareRecordId,
            PixelCompareRequest pixelCompareRequest);

    @Path("/api/getPixelCompareProgress.action")
    @GET
    ClientResponse<Map<String, String>> getPixelCompareProgress(@QueryParam("taskUid") String taskUid);

    @Path("/api/cancelPixelCompareTask.action")
    @POST
    ClientResponse<String> cancelPixelCompareTask(@QueryParam("taskUid") String taskUid);
}
