package com.galvovex.cloudplatform.client;

import com.galvovex.cloudplatform.client.service.ServiceFactory;
import com.galvovex.cloudplatform.stub.server.StubServer;

import java.net.URL;

import javafx.application.Platform;

import org.junit.jupiter.api.BeforeAll;

/**
 * Starts the server stand-in on a free port and the JavaFX toolkit once for all tests, and points
 * the client's default service factory at the stand-in.
 */
public abstract class StubServerSupport {

    protected static StubServer server;

    @BeforeAll
    static synchronized void startStubServer() throws Exception {
        if (server == null) {
            server = new StubServer(0).start();
            ServiceFactory.defaultInstance().setTarget(new URL(server.getLoginUrl()));
            Platform.setImplicitExit(false);
            Platform.startup(() -> { });
        }
    }
}
