/*
 * Server stand-in: not the platform's server. Opens and finds sessions by their cookie.
 */
package com.galvovex.cloudplatform.stub.server;

import com.sun.net.httpserver.HttpExchange;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class Sessions {

    static final String COOKIE = "JSESSIONID";
    /** The cookie a launch URL's cookie parameter becomes (PersistentCookieStore.addShareCookie). */
    static final String SHARE_COOKIE = "user";
    /** How long a session cookie kept for auto-login lasts on the client. */
    static final int KEPT_COOKIE_DAYS = 7;

    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    /** Sessions ended by their user's forced sign-in elsewhere: their calls are told 423, not 420. */
    private final Map<String, Session> endedElsewhere = new ConcurrentHashMap<>();

    Session find(HttpExchange exchange) {
        return find(exchange, sessions);
    }

    boolean endedElsewhere(HttpExchange exchange) {
        return find(exchange, endedElsewhere) != null;
    }

    private static Session find(HttpExchange exchange, Map<String, Session> sessions) {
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

    /**
     * Opens a session for the user and hands its cookie to the client: a browser-session cookie,
     * or, when the client asks to stay signed in, one with an expiry date that the client keeps
     * across starts (in Netscape's Expires form, which both the client's HttpClient and
     * java.net read).
     */
    Session open(State.User user, String clientId, boolean keep) {
        Session session = new Session(UUID.randomUUID().toString().replace("-", ""), user, clientId);
        sessions.put(session.id, session);
        String cookie = COOKIE + "=" + session.id + "; Path=/";
        if (keep) {
            ZonedDateTime expiry = ZonedDateTime.now(ZoneOffset.UTC).plusDays(KEPT_COOKIE_DAYS);
            cookie += "; Expires=" + DateTimeFormatter.ofPattern("EEE, dd-MMM-yyyy HH:mm:ss 'GMT'", Locale.US).format(expiry);
        }
        Session.EXCHANGE.get().getResponseHeaders().add("Set-Cookie", cookie + "; HttpOnly");
        return session;
    }

    /** True when the user is signed in from another client or the portal (whose session has no client id). */
    boolean onlineElsewhere(State.User user, String clientId) {
        return sessions.values().stream().anyMatch(s -> s.user == user && !Objects.equals(s.clientId, clientId));
    }

    void closeAll(State.User user) {
        sessions.values().stream().filter(s -> s.user == user).forEach(s -> endedElsewhere.put(s.id, s));
        sessions.values().removeIf(s -> s.user == user);
    }

    void close(Session session) {
        sessions.remove(session.id);
    }
}
