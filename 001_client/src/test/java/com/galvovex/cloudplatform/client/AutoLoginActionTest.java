/*
 * Launches the publisher client with a URL that names a user and a collect action, then checks
 * that the stored credentials log that user in and that the action opens the collect view for book
 * 100. The navigation listener is registered and the login stored before launch, so the order of
 * setup matters.
 */
package com.galvovex.cloudplatform.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.galvovex.cloudplatform.client.common.GlobalVars;
import com.galvovex.cloudplatform.client.common.event.EventBus;
import com.galvovex.cloudplatform.client.common.event.EventListenerOwnerDefaultImpl;
import com.galvovex.cloudplatform.client.ui.common.main.UIMode;
import com.galvovex.cloudplatform.client.ui.common.main.header.UINavigationEvent;
import com.galvovex.cloudplatform.client.ui.publisher.collect.CollectController;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class AutoLoginActionTest extends ClientStartSupport {

    static {
        // Runs once when the class loads, ahead of every test in this class.
        prepare("PublisherClient");
    }

    private final EventListenerOwnerDefaultImpl owner = new EventListenerOwnerDefaultImpl();

    @Test
    void launchUrlWithoutCookieForTheStoredUserSignsInAutomaticallyThenRunsTheAction() throws Exception {
        CompletableFuture<UINavigationEvent> collect = new CompletableFuture<>();
        // Registered before launch so that the collect navigation is not missed; only events whose
        // mode is MATERIAL_COLLECT complete the future.
        EventBus.getInstance().addEventListener(UINavigationEvent.class, event -> {
            if (event.getUIMode() == UIMode.MATERIAL_COLLECT) {
                collect.complete(event);
            }
        }, owner);
        // The launch URL carries only the user name, so the password must already be stored for
        // the automatic login.
        storeAutoLogin("editor", "editor-pass");

        launch("fcpc://editor@127.0.0.1:" + server.getPort() + "/PodCloud?action=collect&bookId=100");
        waitForStage(stage -> GlobalVars.CLIENT_TYPE.getMainTitle().equals(stage.getTitle()));
        assertEquals("editor", GlobalVars.getLoginUserName());
        // Waits at most 30 seconds for the captured event, and a timeout fails the test; the
        // event's param is cast to CollectParam to read the book id taken from the URL.
        assertEquals(100, ((CollectController.CollectParam) collect.get(30, TimeUnit.SECONDS).getParam()).getBookId());
    }
}
