/*
 * Declares a JAX-RS client interface with three GET calls to fixed action paths; each call takes
 * no arguments and returns a ClientResponse wrapping a String.
 */
package com.galvovex.cloudplatform.client.ui.common.systemparameter;

import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;

import javax.ws.rs.GET;
import javax.ws.rs.Path;

public interface SystemParameterService {
    @GET
    @Path("/api/getSystemTimeAlert.action")
    ClientResponse<String> getSystemTimeAlert();

    @GET
    @Path("/api/getInStorgeURL.action")
    ClientResponse<String> getInStorgeURL();

    @GET
    @Path("/api/getFileCheckConfiguration.action")
    ClientResponse<String> getFileCheckConfiguration();
}
