package com.galvovex.cloudplatform.client;

import com.galvovex.cloudplatform.client.service.ServiceFactory;
import com.galvovex.cloudplatform.stub.server.StubServer;

import com.galvovex.cloudplatform.client.ui.common.login.LoginLogoutService;
import com.galvovex.mrp.web.jsonEntity.ClientAccountJson;
import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.client.InvocationCallback;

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

    /** Signs in through the client's own login call; the session stays in its cookie store. */
    protected static ClientResponse<ClientAccountJson> signIn(String user, String password) throws Exception {
        CompletableFuture<ClientResponse<ClientAccountJson>> result = new CompletableFuture<>();
        ServiceFactory.defaultInstance().getServiceImpl(LoginLogoutService.class).clientLogin("test-client", false,
                user, password, false, false, 1, 2, new InvocationCallback<ClientResponse<ClientAccountJson>>() {
                    @Override
                    public void completed(ClientResponse<ClientAccountJson> response) {
                        result.complete(response);
                    }

                    @Override
                    public void failed(Throwable throwable) {
                        result.completeExceptionally(throwable);
                    }
                });
        return result.get(10, TimeUnit.SECONDS);
    }

    /** A service target on a port no server listens on: every call to it is refused. */
    protected static URL closedServerUrl() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return new URL("http://127.0.0.1:" + socket.getLocalPort() + "/PodCloud");
        }
    }

    /** Runs the call on the FX thread and gives its result. */
    protected static <T> T fx(Callable<T> action) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(action.call());
            } catch (Exception e) {
                result.completeExceptionally(e);
            }
        });
        return result.get(10, TimeUnit.SECONDS);
    }
}
