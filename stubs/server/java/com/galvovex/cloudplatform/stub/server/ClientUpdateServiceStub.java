/*
 * Server stand-in: not the platform's server. The update root of each client type, a folder under
 * the stand-in's preview files.
 */
package com.galvovex.cloudplatform.stub.server;

import com.galvovex.cloudplatform.client.update.ClientUpdateService;
import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;

public class ClientUpdateServiceStub implements ClientUpdateService {

    private final State state;

    public ClientUpdateServiceStub(State state) {
        this.state = state;
    }

    @Override
    public ClientResponse<String> getClientUpdateUrlRoot(String clientType) {
        return Replies.ok(state.updateRoots.getOrDefault(clientType, ""));
    }
}
