/*
 * Declares the JAX-RS call that fetches client messages. The starting id and a broadcast flag go
 * out as query parameters on a POST, and the messages come back as a list wrapped in
 * ClientResponse.
 */
package com.galvovex.cloudplatform.client.ui.common.message;

import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;
import com.galvovex.mrp.web.jsonEntity.client.message.ClientMessageJson;

import java.io.IOException;
import java.util.List;

import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;

public interface ClientMessageService {
    @POST
    @Path("/api/getClientMessages.action")
    ClientResponse<List<ClientMessageJson>> getClientMessages(@QueryParam("idAfter") final int idAfter, @QueryParam("receiveBroadcastMessage") final boolean receiveBroadcastMessage) throws IOException;
}
