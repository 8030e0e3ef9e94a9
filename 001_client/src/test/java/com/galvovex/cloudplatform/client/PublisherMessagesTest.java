package com.galvovex.cloudplatform.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvovex.cloudplatform.client.common.event.EventBus;
import com.galvovex.cloudplatform.client.common.event.EventListenerOwnerDefaultImpl;
import com.galvovex.cloudplatform.client.ui.common.main.UIMode;
import com.galvovex.cloudplatform.client.ui.common.main.header.UINavigationEvent;
import com.galvovex.cloudplatform.client.ui.common.revise.ReviseParam;
import com.galvovex.cloudplatform.client.ui.publisher.resourcelist.ShowCheckDetailDialog;

import java.lang.reflect.Field;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javafx.application.Platform;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

/**
 * The publisher's messages: check tasks, its own typesetting task and a confirmed print version.
 */
class PublisherMessagesTest extends ClientStartSupport {

    static {
        prepare("PublisherClient");
    }

    /**
     * Owner under which the navigation listener below is registered.
     */
    private final EventListenerOwnerDefaultImpl owner = new EventListenerOwnerDefaultImpl();
    /**
     * A thread-safe queue: events are added on the FX thread and read on the test thread.
     */
    private final BlockingQueue<UINavigationEvent> navigations = new LinkedBlockingQueue<>();

    @Test
    void openingEachMessageGoesWhereItsTypeSays() throws Exception {
        EventBus.getInstance().addEventListener(UINavigationEvent.class, navigations::add, owner);
        // Starts the client the way the portal does, with the URL carrying the server port and the
        // editor's session cookie.
        launch("fcpc://127.0.0.1:" + server.getPort() + "/PodCloud?action=openclient&cookie="
                + portalSession("editor", "editor-pass"));
        Stage box = waitForStage(stage -> ClientMessagesTest.BOX_TITLE.equals(stage.getTitle()));
        waitFor(() -> fx(() -> box.getScene().lookup("#pager").isVisible()));
        // Lets the navigations fired while the box opens arrive, so that clear() drops them. Only
        // the ones fired by the opened messages are checked below.
        Thread.sleep(1000);
        navigations.clear();

        // Newest first: the confirmed print version opens the book's print arrangement.
        open(box);
        // The parameter is the text "action,bookId"; 100 is the book every message below refers
        // to.
        assertEquals("ShowPrintArrangeOfBook,100", ClientMessagesTest.next(navigations, UIMode.PRINT_DISTRIBUTION).getParam());

        // The publisher's own typesetting task switches to its typesetting page, then opens the
        // revise overview of the proof version's component.
        open(box);
        // The first navigation only switches the page, so its parameter is not checked.
        ClientMessagesTest.next(navigations, UIMode.PUBLISHER_TYPESET);
        assertEquals(200, ((ReviseParam) ClientMessagesTest.next(navigations, UIMode.REVISE_OVERVIEW_PUBLISHER_TYPESET).getParam()).getComponentId());

        // Check tasks open the book's check detail on the review and check pages, reloaded.
        open(box);
        UINavigationEvent proofCheck = ClientMessagesTest.next(navigations, UIMode.PUBLISHER_REVISE);
        assertTrue(proofCheck.isReload());
        assertEquals(100, bookId(proofCheck));
        open(box);
        UINavigationEvent fileCheck = ClientMessagesTest.next(navigations, UIMode.FILE_CHECK);
        assertTrue(fileCheck.isReload());
        assertEquals(100, bookId(fileCheck));

        // Once the last message has been opened, the box closes itself.
        waitFor(() -> !fx(box::isShowing));
    }

    /** Opens the current message without waiting: the page it opens may show a dialog that waits. */
    static void open(Stage box) {
        // runLater returns at once, so a dialog opened by the page cannot block the test thread.
        Platform.runLater(() -> ClientMessagesTest.button(box, "查看").fire());
    }

    private static int bookId(UINavigationEvent event) throws Exception {
        // Read by reflection, so renaming the private field breaks this test at run time, not at
        // compile time.
        Field bookId = ShowCheckDetailDialog.class.getDeclaredField("bookId");
        bookId.setAccessible(true);
        return bookId.getInt(event.getParam());
    }
}
