/*
 * Server stand-in: not the platform's server. Opens and finds sessions by their cookie.
 */
package com.galvovex.cloudplatform.stub.server;

import com.sun.net.httpserver.HttpExchange;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class Sessions {

    static final String COOKIE = "JSESSIONID";
    /** The cookie a launch URL's cookie parameter becomes (PersistentCookieStore.addShareCookie). */
    static final String SHARE_COOKIE = "user";

    private final Map<String, Session> sessions = new ConcurrentHashMap<>();

    Session find(HttpExchange exchange) {
        List<String> cookieHeaders = exchange.getRequestHeaders().get("Cookie");
        if (cookieHeaders == null) {
            return null;
        }
        for (String header : cookieHeaders) {
            for (String cookie : header.split(";")) {
                String[] nameValue = cookie.trim().split("=", 2);
                if (nameValue.length == 2 && SHARE_COOKIE.equals(nameValue[0])) {
                    // A client started from the portal carries the portal's session as the value
                    // of its share cookie: user=JSESSIONID=<id>.
                    nameValue = nameValue[1].split("=", 2);
                }
                if (nameValue.length == 2 && COOKIE.equals(nameValue[0])) {
                    Session session = sessions.get(nameValue[1]);
                    if (session != null) {
                        return session;
                    }
                }
            }
        }
        return null;
    }

    /** Opens a session for the user and hands its cookie to the client. */
    Session open(State.User user, String clientId) {
        Session session = new Session(UUID.randomUUID().toString().replace("-", ""), user, clientId);
        sessions.put(session.id, session);
        Session.EXCHANGE.get().getResponseHeaders().add("Set-Cookie", COOKIE + "=" + session.id + "; Path=/; HttpOnly");
        return session;
    }

    /** True when the user is signed in from another client. */
    boolean onlineElsewhere(State.User user, String clientId) {
        return sessions.values().stream().anyMatch(s -> s.user == user && !s.clientId.equals(clientId));
    }

    void closeAll(State.User user) {
        sessions.values().removeIf(s -> s.user == user);
    }

    void close(Session session) {
        sessions.remove(session.id);
    }
}
