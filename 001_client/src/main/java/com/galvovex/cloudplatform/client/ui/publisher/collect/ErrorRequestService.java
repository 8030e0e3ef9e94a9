/*
 * Declares one asynchronous GET to rejectReminder.action that sends bookId as a query parameter
 * and delivers the server's string reply through the callback.
 */
package com.galvovex.cloudplatform.client.ui.publisher.collect;

import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;
import javax.ws.rs.client.InvocationCallback;

public interface ErrorRequestService {
    @Path("/api/rejectReminder.action")
    @GET
    void getErrorMessage(@QueryParam("bookId") long bookId,
                         InvocationCallback<ClientResponse<String>> callback);

}
