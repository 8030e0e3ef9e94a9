/*
 * Server stand-in: not the platform's server. Builds the ClientResponse envelope of its answers.
 */
package com.galvovex.cloudplatform.stub.server;

import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;

final class Replies {

    private Replies() {
    }

    static <T> ClientResponse<T> ok(T data) {
        ClientResponse<T> response = new ClientResponse<>();
        response.setData(data);
        return response;
    }

    static <T> ClientResponse<T> error(int code, String message) {
        ClientResponse<T> response = new ClientResponse<>();
        response.setCode(code);
        response.setMessage(message);
        return response;
    }
}
