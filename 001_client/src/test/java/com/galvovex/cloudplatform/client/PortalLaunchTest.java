/*
 * Checks the client's portal launch URLs. The first test registers an EventBus listener for
 * BOOK_RESOURCE_DOWNLOAD before launching, so the navigation cannot be missed, then launches with
 * a downloadTypesettingFile action and a session cookie, and expects the main window, the
 * logged-in user, and within 30 seconds a navigation whose BookResourceDownloadParam names book
 * 100. The second expects Action.parseAction to return null when bookId is not a number.
 */
package com.galvovex.cloudplatform.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.galvovex.cloudplatform.client.common.GlobalVars;
import com.galvovex.cloudplatform.client.common.event.EventBus;
import com.galvovex.cloudplatform.client.common.event.EventListenerOwnerDefaultImpl;
import com.galvovex.cloudplatform.client.ui.common.main.UIMode;
import com.galvovex.cloudplatform.client.ui.common.main.header.UINavigationEvent;
import com.galvovex.cloudplatform.client.ui.common.resinfo.BookResourceDownloadParam;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class PortalLaunchTest extends ClientStartSupport {

    static {
        prepare("JournalClient");
    }

    private final EventListenerOwnerDefaultImpl owner = new EventListenerOwnerDefaultImpl();

    @Test
    void launchUrlWithTheSessionOpensTheMainWindowThenRunsTheAction() throws Exception {
        CompletableFuture<UINavigationEvent> download = new CompletableFuture<>();
        // complete takes effect only for the first matching event; later ones leave the future's
        // value unchanged.
        EventBus.getInstance().addEventListener(UINavigationEvent.class, event -> {
            if (event.getUIMode() == UIMode.BOOK_RESOURCE_DOWNLOAD) {
                download.complete(event);
            }
        }, owner);

        launch("fjc://127.0.0.1:" + server.getPort() + "/PodCloud?action=downloadTypesettingFile&bookId=100&cookie="
                + portalSession("journal", "journal-pass"));

        waitForStage(stage -> GlobalVars.CLIENT_TYPE.getMainTitle().equals(stage.getTitle()));
        assertEquals("journal", GlobalVars.getLoginUserName());
        BookResourceDownloadParam param = (BookResourceDownloadParam) download.get(30, TimeUnit.SECONDS).getParam();
        assertEquals(100, param.getBookId());
    }

    @Test
    void launchUrlWhoseBookIdIsNoNumberRunsNoAction() {
        // the client then starts as without a URL, instead of failing in main
        assertNull(Action.parseAction("fjc://127.0.0.1:" + server.getPort() + "/PodCloud?action=downloadTypesettingFile&bookId=abc"));
    }
}
