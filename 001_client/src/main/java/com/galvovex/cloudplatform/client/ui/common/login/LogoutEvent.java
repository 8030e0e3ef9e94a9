/*
 * Event carrying the status code a client logout returned; it is zero when built without an
 * argument.
 */
package com.galvovex.cloudplatform.client.ui.common.login;

public class LogoutEvent {
    // 客户端logout返回的status
    private int status = 0;

    public LogoutEvent(){}

    public LogoutEvent(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
