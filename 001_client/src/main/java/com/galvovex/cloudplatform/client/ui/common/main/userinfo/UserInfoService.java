/*
 * Declares user and configuration endpoints as a JAX-RS interface, which ServiceFactory turns into
 * a callable implementation, as UserInfoController does. Each call returns its payload wrapped in
 * ClientResponse, and arguments travel as query parameters.
 */
package com.galvovex.cloudplatform.client.ui.common.main.userinfo;

import com.galvovex.mrp.web.jsonEntity.ClientUserInfoJson;
import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;

import java.util.LinkedHashMap;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;

public interface UserInfoService {
    @Path("/api/getUserInfo.action")
    @POST
    ClientResponse<ClientUserInfoJson> getUserInfo();

    @Path("/api/getUserDisplayNameById.action")
    @POST
    ClientResponse<String> getUserDisplayNameById(@QueryParam("userId") Integer userId);

    /**
     * This is a GET, unlike the POST calls around it. The map type keeps the order in which the
     * server lists the links.
     */
    @Path("/api/getCustomLinks.action")
    @GET
    ClientResponse<LinkedHashMap<String, String>> getCustomLinks(@QueryParam("clientType") int clientType);

    @Path("/api/getValidTime.action")
    @POST
    ClientResponse<String> getValidTime();

    /**
     * key selects which configuration value comes back; the value is returned as a plain string.
     */
    @Path("/api/getApplicationConfig.action")
    @GET
    ClientResponse<String> getApplicationConfig(@QueryParam("key") String key);
}
