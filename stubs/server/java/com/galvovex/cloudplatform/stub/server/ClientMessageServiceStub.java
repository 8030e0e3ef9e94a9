/*
 * Server stand-in: not the platform's server. The client messages of the signed-in user.
 */
package com.galvovex.cloudplatform.stub.server;

import com.galvovex.cloudplatform.client.ui.common.message.ClientMessageService;
import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;
import com.galvovex.mrp.web.jsonEntity.client.message.ClientMessageJson;

import java.util.List;
import java.util.stream.Collectors;

public class ClientMessageServiceStub implements ClientMessageService {

    private final State state;

    public ClientMessageServiceStub(State state) {
        this.state = state;
    }

    @Override
    public ClientResponse<List<ClientMessageJson>> getClientMessages(int idAfter, boolean receiveBroadcastMessage) {
        int userId = Session.current().user().account.getId();
        synchronized (state) {
            return Replies.ok(state.messages.stream()
                    .filter(m -> m.message.getId() > idAfter)
                    .filter(m -> m.toUserId == userId || (receiveBroadcastMessage && m.broadcast))
                    .map(m -> m.message)
                    .collect(Collectors.toList()));
        }
    }
}
