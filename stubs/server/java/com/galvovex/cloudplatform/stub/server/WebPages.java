/*
 * Server stand-in: not the platform's server. The web pages the client embeds, as plain HTML
 * pages made from the stand-in's state.
 */
package com.galvovex.cloudplatform.stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

public class WebPages implements HttpHandler {

    private final State state;
    private final Sessions sessions;

    public WebPages(State state, Sessions sessions) {
        this.state = state;
        this.sessions = sessions;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Dispatcher.reply(exchange, 404, null);
    }
}
