/*
 * Marker event with no data; only its type carries the logout request.
 */
package com.galvovex.cloudplatform.client.ui.common.login;

// 请求logout
public class LogoutRequestEvent {
    public LogoutRequestEvent(){}
}
