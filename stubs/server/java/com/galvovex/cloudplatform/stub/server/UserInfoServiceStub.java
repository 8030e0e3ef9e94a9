/*
 * Server stand-in: not the platform's server. User info, application configs, custom links and
 * the platform licence's end date, which has passed: the stand-in is no licence server.
 */
package com.galvovex.cloudplatform.stub.server;

import com.galvovex.cloudplatform.client.ui.common.main.userinfo.UserInfoService;
import com.galvovex.mrp.web.jsonEntity.ClientUserInfoJson;
import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;

import java.util.LinkedHashMap;

public class UserInfoServiceStub implements UserInfoService {

    static final String LICENCE_END = "2021-06-30";

    private final State state;

    public UserInfoServiceStub(State state) {
        this.state = state;
    }

    @Override
    public ClientResponse<ClientUserInfoJson> getUserInfo() {
        return Replies.ok(Session.current().user().info);
    }

    @Override
    public ClientResponse<String> getUserDisplayNameById(Integer userId) {
        State.User user = userId == null ? null : state.findUser(userId);
        return user == null ? Replies.error(1, "用户不存在") : Replies.ok(user.info.getDisplayName());
    }

    @Override
    public ClientResponse<LinkedHashMap<String, String>> getCustomLinks(int clientType) {
        return Replies.ok(state.customLinks.getOrDefault(clientType, new LinkedHashMap<>()));
    }

    @Override
    public ClientResponse<String> getValidTime() {
        return Replies.ok(LICENCE_END);
    }

    @Override
    public ClientResponse<String> getApplicationConfig(String key) {
        String value = state.appConfigs.get(key);
        return value == null ? Replies.error(1, "没有配置项 " + key) : Replies.ok(value);
    }
}
