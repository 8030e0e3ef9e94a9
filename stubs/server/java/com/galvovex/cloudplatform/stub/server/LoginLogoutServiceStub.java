/*
 * Server stand-in: not the platform's server. Sign-in and the signed-in user. The stand-in is no
 * licence server: every account it hands out reports the platform's licence as expired.
 */
package com.galvovex.cloudplatform.stub.server;

import com.galvovex.cloudplatform.client.common.util.Util;
import com.galvovex.cloudplatform.client.ui.common.login.LoginLogoutService;
import com.galvovex.mrp.web.jsonEntity.ClientAccountJson;
import com.galvovex.mrp.web.jsonEntity.UserRelaJson;
import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;

import java.util.Map;

import javax.ws.rs.client.InvocationCallback;

public class LoginLogoutServiceStub implements LoginLogoutService {

    private final State state;
    private final Sessions sessions;

    public LoginLogoutServiceStub(State state, Sessions sessions) {
        this.state = state;
        this.sessions = sessions;
    }

    @Override
    public void clientLogin(String clientId, boolean isForceLogin, String username, String password, boolean keepPassword,
                            boolean autoLogin, int clientType, int protocolVersion,
                            InvocationCallback<ClientResponse<ClientAccountJson>> callback) {
        State.User user = state.findUser(username);
        if (user == null) {
            callback.completed(Replies.error(1, "用户名不存在"));
        } else if (!user.password.equals(password)) {
            callback.completed(Replies.error(2, "密码错误"));
        } else if (!isForceLogin && sessions.onlineElsewhere(user, clientId)) {
            callback.completed(Replies.error(7, "此账户已在线"));
        } else {
            sessions.closeAll(user);
            // "remember" (autoLogin by the interface's names) keeps the session for the next start.
            sessions.open(user, clientId, autoLogin);
            callback.completed(Replies.ok(account(user)));
        }
    }

    @Override
    public ClientResponse<ClientAccountJson> clientGetCurrentUser(int clientProtocolVersion) {
        return Replies.ok(account(Session.current().user()));
    }

    @Override
    public ClientResponse<UserRelaJson> getUserInfo() {
        return Replies.ok(Session.current().user().rela);
    }

    @Override
    public ClientResponse<Map<String, String>> getEditingSystemParams() {
        return Replies.ok(state.editingSystemParams);
    }

    /** The account as the client sees it: no password, and the licence always expired. */
    private static ClientAccountJson account(State.User user) {
        ClientAccountJson account = Util.getObjectMapper().convertValue(user.account, ClientAccountJson.class);
        account.setPwd(null);
        account.setInValidTime(false);
        return account;
    }
}
