/*
 * Server stand-in: not the platform's server. A signed-in session, held by the JSESSIONID cookie.
 */
package com.galvovex.cloudplatform.stub.server;

import com.sun.net.httpserver.HttpExchange;

public class Session {

    /** The session of the request being answered (null for an open call without one). */
    static final ThreadLocal<Session> CURRENT = new ThreadLocal<>();
    static final ThreadLocal<HttpExchange> EXCHANGE = new ThreadLocal<>();

    final String id;
    final State.User user;
    final String clientId;

    Session(String id, State.User user, String clientId) {
        this.id = id;
        this.user = user;
        this.clientId = clientId;
    }

    public static Session current() {
        return CURRENT.get();
    }

    public State.User user() {
        return user;
    }
}
