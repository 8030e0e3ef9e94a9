/*
 * Asks the server, via a GET query parameter, for the root URL of the update resources for a given
 * client type.
 */
package com.galvovex.cloudplatform.client.update;

import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;

public interface ClientUpdateService {
    @GET
    @Path("/api/clientUpdateUrlRoot.action")
    ClientResponse<String> getClientUpdateUrlRoot(@QueryParam("clientType") String clientType);
}
