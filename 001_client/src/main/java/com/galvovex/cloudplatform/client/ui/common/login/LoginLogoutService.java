/*
 * Declares the client's calls to the server's login and account endpoints, with JAX-RS annotations
 * binding each method to an HTTP verb and path. Login posts a form and reports its result through
 * the callback. The other three calls return a ClientResponse directly to the caller.
 */
package com.galvovex.cloudplatform.client.ui.common.login;

import com.galvovex.mrp.web.jsonEntity.ClientAccountJson;
import com.galvovex.mrp.web.jsonEntity.UserRelaJson;
import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;

import java.io.IOException;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;
import javax.ws.rs.client.InvocationCallback;

public interface LoginLogoutService {
    /**
     * The body is form-encoded, and the booleans and ints are sent as form fields. The method
     * returns void because the result arrives through the callback.
     */
    @POST
    @Path("/api/login.action")
    @Consumes("application/x-www-form-urlencoded")
    void clientLogin(@FormParam("clientId") String clientId,
                 @FormParam("forceLogin") boolean isForceLogin,
                 @FormParam("username") String username,
                 @FormParam("pwd") String password,
                 @FormParam("keep") boolean keepPassword,
                 @FormParam("remember") boolean autoLogin,
                 @FormParam("clientType") int clientType,
                 @FormParam("protocolVersion") int protocolVersion,
                 InvocationCallback<ClientResponse<ClientAccountJson>> callback);

    /**
     * The client's protocol version is sent as a query parameter.
     */
    @GET
    @Path("/api/getCurrentUser.action")
    ClientResponse<ClientAccountJson> clientGetCurrentUser(@QueryParam("protocolVersion") int clientProtocolVersion) throws IOException;

    @POST
    @Path("/api/getUserRelaInfo.action")
    ClientResponse<UserRelaJson> getUserInfo();

    @GET
    @Path("/api/getEditingSystemParams.action")
    ClientResponse<Map<String, String>> getEditingSystemParams();
}
