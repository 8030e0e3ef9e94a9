/*
 * Declares the HTTP endpoints, as JAX-RS annotated methods, that the client calls for page
 * recombination and file merging, each answer wrapped in a ClientResponse. Work is sent by POST
 * and then followed by GET calls that take a taskUid string, for recombine progress or merge
 * progress. Temp files are listed by upload job id and deleted by posting a list of
 * PageRecombineTempFile entries. Query values go in the URL, while parameters without an
 * annotation go as the request body.
 */
package com.galvovex.cloudplatform.client.ui.common.pagerecombine;

import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;
import com.galvovex.mrp.web.jsonEntity.pageRecombine.FileMergeProgress;
import com.galvovex.mrp.web.jsonEntity.pageRecombine.PageRecombineParams;
import com.galvovex.mrp.web.jsonEntity.pageRecombine.PageRecombineProgress;
import com.galvovex.mrp.web.jsonEntity.pageRecombine.PageRecombineTempFile;
import com.galvovex.mrp.web.jsonEntity.pageRecombine.PageRecombineTempFileProgress;

import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;

public interface PageRecombineService
{
    /**
     * 提交页码重组任务
     */
    @POST
    @Path("/api/submitPageRecombineTask.action")
    ClientResponse<String> submitPageRecombineTask(PageRecombineParams recombineParams);

    /**
     * 获取与某个上传任务相关的页码重组零时文件列表
     * @param uploadJobId 上传任务ID
     * @return 页码重组零时文件列表
     */
    @GET
    @Path("/api/getPageRecombineTempFiles.action")
    ClientResponse<List<PageRecombineTempFileProgress>> getPageRecombineTempFiles(@QueryParam("uploadJobId") int uploadJobId);

    /**
     * 获取页码重组任务的最新状态及进度
     * @param taskUid 任务uid
     * @return 任务状态
     */
    @GET
    @Path("/api/getPageRecombineProgress.action")
    ClientResponse<PageRecombineProgress> getPageRecombineProgress(@QueryParam("taskUid") String taskUid);

    /**
     * 提交文件合并任务
     * @param fileName 文件名
     * @param startPageNos 起始页页码列表
     * @return 任务uid
     */
    @POST
    @Path("/api/submitFileMergeTask.action")
    ClientResponse<String> submitFileMergeTask(@QueryParam("fileName") String fileName, List<Integer> startPageNos);

    /**
     * Looks up merge progress by taskUid, the value submitFileMergeTask is documented to return.
     */
    @GET
    @Path("/api/getMergeFileProgress.action")
    ClientResponse<FileMergeProgress> getMergeFileProgress(@QueryParam("taskUid") String taskUid);

    @POST
    @Path("/api/deletePageRecombineTempFiles.action")
    ClientResponse<String> deletePageRecombineTempFiles(List<PageRecombineTempFile> ptfList);

}
