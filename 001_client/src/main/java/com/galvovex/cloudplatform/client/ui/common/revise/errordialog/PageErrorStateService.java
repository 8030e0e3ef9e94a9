/*
 * Declares the JAX-RS endpoints for page error records. One is a multipart upload that marks a
 * page as erroneous with files and remarks, and another is an asynchronous update of a record's
 * text sent as UTF-8 plain text. The others are a synchronous attachment download that returns the
 * raw HTTP entity and an asynchronous attachment delete. The asynchronous methods report through
 * an InvocationCallback instead of returning a value.
 */
package com.galvovex.cloudplatform.client.ui.common.revise.errordialog;

import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;
import javax.ws.rs.client.InvocationCallback;

import org.apache.http.HttpEntity;
import org.apache.http.client.HttpResponseException;

public interface PageErrorStateService {
    @POST
    @Path("/api/setPageErrorWithInfo.action")
    @Consumes("multipart/form-data")
    public ClientResponse<String> setPageErrorWithInfo(@FormParam("file") List<File> files, @QueryParam("fileProofId") int fileProofId, @QueryParam("pageNo") int pageNo, @QueryParam("content") String content) throws IOException;

    @POST
    @Path("/api/updatePageProofRecordContent.action")
    @Consumes("text/plain; charset=utf-8")
    public void updateErrorMsg(@QueryParam("pageProofRecordId") int pageProofRecordId, String content, InvocationCallback<ClientResponse<String>> callback);

    @GET
    @Path("/api/downFileProofRecordByOne.action")
    public HttpEntity downloadAppendix(@QueryParam("attachmentId") int attachmentId) throws HttpResponseException;

    @POST
    @Path("/api/deleteFileProofRecordByOne.action")
    public void deleteAppendixToPage(@QueryParam("attachmentId") int attachmentId, InvocationCallback<ClientResponse<String>> callback);
}
