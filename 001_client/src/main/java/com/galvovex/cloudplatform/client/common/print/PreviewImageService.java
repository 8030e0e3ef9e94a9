/*
 * Declares JAX-RS endpoints: two GET calls that take a bookFsId query parameter and return a
 * string wrapped in ClientResponse, plus a HEAD request on a path.
 */
package com.galvovex.cloudplatform.client.common.print;

import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;

import javax.ws.rs.GET;
import javax.ws.rs.HEAD;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;

import org.apache.http.client.HttpResponseException;

public interface PreviewImageService {
    //获取用于访问全卷页面jpg的Root路径
    @GET
    @Path("/api/getOrignalUrl.action")
    public ClientResponse<String> getPicRootUrl(@QueryParam("bookFsId") long entity);

    @GET
    @Path("/api/getProofPreviewUrl.action")
    public ClientResponse<String> getProofPreviewUrl(@QueryParam("bookFsId") long entity);

    /**
     * HEAD transfers only headers, so it checks that a file exists without fetching it.
     */
    @HEAD
    @Path("{path}")
    void checkFile(@PathParam("path") String imageName) throws HttpResponseException;

}
