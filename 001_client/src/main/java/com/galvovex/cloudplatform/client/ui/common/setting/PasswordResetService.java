/*
 * JAX-RS client interface for the password change call: a form-encoded POST carrying oldPwd and
 * newPwd, answered with a ClientResponse whose Boolean data reports success.
 */
package com.galvovex.cloudplatform.client.ui.common.setting;

import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;

import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.MediaType;

public interface PasswordResetService {
	@POST
	@Path("/api/updatePwd.action")
 	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	ClientResponse<Boolean> changePassword(@FormParam("oldPwd") String oldPassword, @FormParam("newPwd") String newPassword);
}
