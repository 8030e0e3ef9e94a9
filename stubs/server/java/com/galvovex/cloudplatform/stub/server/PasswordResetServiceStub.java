/*
 * Server stand-in: not the platform's server. Implements the client's PasswordResetService.
 */
package com.galvovex.cloudplatform.stub.server;

import com.galvovex.cloudplatform.client.ui.common.setting.PasswordResetService;
import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;

public class PasswordResetServiceStub implements PasswordResetService {

    private final State state;

    public PasswordResetServiceStub(State state) {
        this.state = state;
    }

    @Override
    public ClientResponse<Boolean> changePassword( String oldPassword, String newPassword) {
        throw new UnsupportedOperationException();
    }

}
