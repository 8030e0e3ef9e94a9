/*
 * Server stand-in: not the platform's server. Changes the signed-in user's password.
 */
package com.galvovex.cloudplatform.stub.server;

import com.galvovex.cloudplatform.client.ui.common.setting.PasswordResetService;
import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;

public class PasswordResetServiceStub implements PasswordResetService {

    private final State state;

    public PasswordResetServiceStub(State state) {
        this.state = state;
    }

    /** Changes the signed-in user's password when the old one is right; data false when it is not. */
    @Override
    public ClientResponse<Boolean> changePassword( String oldPassword, String newPassword) {
        State.User user = Session.current().user();
        if (newPassword == null || newPassword.isEmpty()) {
            return Replies.error(1, "新密码不能为空");
        }
        synchronized (state) {
            if (!user.password.equals(oldPassword)) {
                return Replies.ok(false);
            }
            user.password = newPassword;
        }
        return Replies.ok(true);
    }

}
