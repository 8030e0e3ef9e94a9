/*
 * Server stand-in: not the platform's server. Implements the client's ErrorRequestService.
 */
package com.galvovex.cloudplatform.stub.server;

import com.galvovex.cloudplatform.client.ui.publisher.collect.ErrorRequestService;
import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;
import javax.ws.rs.client.InvocationCallback;

/**
 * getErrorMessage throws UnsupportedOperationException, so the callback is never completed.
 */
public class ErrorRequestServiceStub implements ErrorRequestService {

    private final State state;

    public ErrorRequestServiceStub(State state) {
        this.state = state;
    }

    @Override
    public void getErrorMessage( long bookId, InvocationCallback<ClientResponse<String>> callback) {
        throw new UnsupportedOperationException();
    }

}
