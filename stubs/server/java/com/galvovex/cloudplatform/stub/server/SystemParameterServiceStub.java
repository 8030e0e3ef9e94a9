/*
 * Server stand-in: not the platform's server. System parameters from its state.
 */
package com.galvovex.cloudplatform.stub.server;

import com.galvovex.cloudplatform.client.ui.common.systemparameter.SystemParameterService;
import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;

public class SystemParameterServiceStub implements SystemParameterService {

    private final State state;

    public SystemParameterServiceStub(State state) {
        this.state = state;
    }

    @Override
    public ClientResponse<String> getSystemTimeAlert() {
        return Replies.ok(state.systemParameters.get("systemTimeAlert"));
    }

    @Override
    public ClientResponse<String> getInStorgeURL() {
        return Replies.ok(state.systemParameters.get("inStorgeURL"));
    }

    @Override
    public ClientResponse<String> getFileCheckConfiguration() {
        return Replies.ok(state.systemParameters.get("fileCheckConfiguration"));
    }
}
