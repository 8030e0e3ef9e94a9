/*
 * Carries one client message as an event object; the message is set in the constructor and only
 * read afterwards.
 */
package com.galvovex.cloudplatform.client.ui.common.message;

import com.galvovex.mrp.web.jsonEntity.client.message.ClientMessageJson;

public class ClientMessageEvent {
    private ClientMessageJson msg;

    public ClientMessageEvent(ClientMessageJson msg) {
        this.msg = msg;
    }

    public ClientMessageJson getMsg() {
        return msg;
    }
}
