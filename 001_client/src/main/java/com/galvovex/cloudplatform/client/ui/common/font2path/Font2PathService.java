/*
 * Declares the HTTP endpoints of the font-to-path service as JAX-RS annotated Java methods, so a
 * REST client can call each one like an ordinary method. Most methods return a ClientResponse
 * wrapper around their payload. GET endpoints take their ids as query parameters, while the POST
 * endpoints that take a list send it as the request body.
 */
package com.galvovex.cloudplatform.client.ui.common.font2path;

import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;
import com.galvovex.mrp.web.jsonEntity.font2path.Font2PathInfoJson;

import java.io.IOException;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;

public interface Font2PathService {
	/**
	 * The Font2PathInfoJson argument has no annotation, so it is sent as the POST body, and the
	 * job info comes back wrapped in a ClientResponse.
	 */
	@POST
	@Path("/api/createFont2PathJob.action")
    public ClientResponse<Font2PathInfoJson> createFont2PathJob(Font2PathInfoJson  font2PathInfo);
	
	@GET
	@Path("/api/getFont2PathStatusById.action")
	public ClientResponse<Integer> getFont2PathStatusById(@QueryParam("proofVersionId")int proofVersionId);
	@GET
	@Path("/api/getFont2PathTaskId.action")
	public ClientResponse<Integer> getFont2PathTaskId();
	@GET
	@Path("/api/getFont2PathFileStatusById.action")
	public ClientResponse<Boolean> getFont2PathFileStatusById(@QueryParam("bookFsId")Integer BookFsId);
	/**
	 * With no QueryParam annotation, the id list goes in the POST body, and the matching file
	 * entries come back as strings.
	 */
	@POST
	@Path("/api/getFont2PathFileByIds.action")
	public ClientResponse<List<String>> getFont2PathFileByIds(List<Integer> BookFsIds);
	/**
	 * Although this is a POST, taskId travels as a query parameter and no body is sent;
	 * getFileSize below works the same way.
	 */
	@POST
	@Path("api/cancelFileFont2PAthJob.action")
	public ClientResponse<String> cancelFileFont2PAthJob(@QueryParam("taskId")int taskId) throws IOException;

	@POST
	@Path("api/getFileSize.action")
	public ClientResponse<Long> getFileSize(@QueryParam("taskId")int taskId) throws IOException;

	@GET
	@Path("api/saveFont2pathLog.action")
	public ClientResponse<Integer> saveFont2pathLog(@QueryParam("taskId")Integer taskId, @QueryParam("actionName")String actionName, @QueryParam("comId")int comId, @QueryParam("number")int number) throws IOException;

	/**
	 * Returns void, so the caller gets no wrapped result back from this call.
	 */
	@GET
	@Path("api/savebatchFont2pathLog.action")
	public void savebatchFont2pathLog(@QueryParam("taskId")Integer taskId, @QueryParam("logId")int logId, @QueryParam("result")String result) throws IOException;

	@GET
	@Path("api/getFont2pathFile.action")
	public ClientResponse<Boolean> hasFont2PathFileInProofVersion(@QueryParam("version")int version);

	@GET
	@Path("/api/getBookChangeLogId.action")
	public ClientResponse<Integer> getBookChangeLogId();

    /**
     * Unlike most methods here, this returns a bare boolean rather than a ClientResponse wrapper.
     */
    @GET
    @Path("/api/getIsFont2pathFileByBookFsId.action")
    public boolean getIsFont2pathFileByBookFsId(@QueryParam("bookFsId")long bookFsId);
	@POST
	@Path("/api/getFont2pathFileFinishByBookFsId.action")
	public ClientResponse<Boolean> getFont2pathFileFinishByBookFsId(List<Integer> bookFsIds);
}
