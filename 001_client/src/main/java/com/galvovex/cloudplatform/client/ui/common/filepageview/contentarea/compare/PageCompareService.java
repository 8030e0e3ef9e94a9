/*
 * Declares a JAX-RS style GET that fetches a file by path from a server root, as resolved through
 * ServiceFactory. A failed response surfaces as HttpResponseException, whose status code drives
 * the 404 fallback in DigestFileManager.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.compare;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;

import org.apache.http.HttpEntity;
import org.apache.http.client.HttpResponseException;

public interface PageCompareService {

    /**
     * 下载文件
     * @param path 文件路径
     */
    @GET
    @Path("{path}")
    HttpEntity downloadFile(@PathParam("path") String path) throws HttpResponseException;
}
