/*
 * JAX-RS client interface that fetches one page's PageInfo by GET, passing the file proof id and
 * the page number as query parameters.
 */
package com.galvovex.cloudplatform.client.ui.common.smartnotation;

import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;
import com.galvovex.mrp.web.jsonEntity.proof.PageInfo;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;

public interface PageInfoService {
	@Path("/api/getPageInfo.action")
	@GET
	ClientResponse<PageInfo> getPageInfo (@QueryParam("fileProofId") int fileProofId, @QueryParam("pageNumber") int pageNumber);
}
