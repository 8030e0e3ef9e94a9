/*
 * Signs in against the stub server from StubServerSupport through the LoginLogoutService the
 * ServiceFactory provides, and checks response codes and the session they leave. Each test starts
 * signed out because the shared cookie store is cleared first. The last test shows that a call
 * made with no session fails with HTTP status 420. That call also posts a LogoutEvent carrying the
 * same status on the event bus.
 */
package com.galvovex.cloudplatform.client.ui.common.login;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvovex.cloudplatform.client.StubServerSupport;
import com.galvovex.cloudplatform.client.common.event.EventBus;
import com.galvovex.cloudplatform.client.common.event.EventListenerOwnerDefaultImpl;
import com.galvovex.cloudplatform.client.service.ServiceFactory;
import com.galvovex.mrp.web.jsonEntity.ClientAccountJson;
import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.apache.http.client.HttpResponseException;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SignInTest extends StubServerSupport {

    /**
     * Owner of the listener registered in the logout test.
     */
    private final EventListenerOwnerDefaultImpl listenerOwner = new EventListenerOwnerDefaultImpl();
    private final LoginLogoutService loginService = ServiceFactory.defaultInstance().getServiceImpl(LoginLogoutService.class);

    @BeforeEach
    void signOut() {
        ServiceFactory.defaultInstance().getCookieStore().clear();
    }

    @Test
    void rightPasswordOpensASessionWithTheLicenceExpired() throws Exception {
        ClientResponse<ClientAccountJson> resp = signIn("editor", "editor-pass");
        assertEquals(0, resp.getCode());
        assertTrue(resp.getData().getPermissionsList().contains(16));
        // The account's licence period has ended, yet the sign-in still succeeds with code 0.
        assertFalse(resp.getData().isInValidTime());

        // This second call succeeds only because sign-in left its session cookie in the shared
        // store.
        ClientResponse<ClientAccountJson> current = loginService.clientGetCurrentUser(2);
        assertEquals(0, current.getCode());
        assertEquals("editor", current.getData().getUserName());
    }

    @Test
    void wrongPasswordGivesTheCodeAndMessageTheLoginWindowShows() throws Exception {
        ClientResponse<ClientAccountJson> resp = signIn("editor", "wrong");
        assertEquals(2, resp.getCode());
        assertEquals("密码错误", resp.getMessage());
    }

    @Test
    void aCallWithoutASessionSignsTheClientOut() throws Exception {
        CompletableFuture<Integer> logout = new CompletableFuture<>();
        // Registered before the call, so the event cannot be missed; the future completes with the
        // status the event carries.
        EventBus.getInstance().addEventListener(LogoutEvent.class, e -> logout.complete(e.getStatus()), listenerOwner);

        HttpResponseException e = assertThrows(HttpResponseException.class, () -> loginService.clientGetCurrentUser(2));
        assertEquals(420, e.getStatusCode());
        // The event may be delivered on another thread, so the test waits up to ten seconds for
        // it.
        assertEquals(420, logout.get(10, TimeUnit.SECONDS));
    }
}
