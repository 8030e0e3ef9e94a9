package com.galvovex.cloudplatform.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.galvovex.cloudplatform.client.common.PreferenceManager;
import com.galvovex.cloudplatform.client.common.control.Pager;
import com.galvovex.cloudplatform.client.common.event.EventBus;
import com.galvovex.cloudplatform.client.common.event.EventListenerOwnerDefaultImpl;
import com.galvovex.cloudplatform.client.ui.common.main.UIMode;
import com.galvovex.cloudplatform.client.ui.common.main.header.UINavigationEvent;
import com.galvovex.cloudplatform.client.ui.common.resinfo.DownloadPageParam;
import com.galvovex.cloudplatform.client.ui.common.revise.ReviseParam;
import com.galvovex.cloudplatform.client.ui.publisher.collect.CollectController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

/**
 * The typesetter's messages: the poll, the clear messages, paging, ignoring and opening.
 */
class ClientMessagesTest extends ClientStartSupport {

    static {
        prepare("TypeSettingClient");
    }

    static final String BOX_TITLE = "云舒新消息";

    private final EventListenerOwnerDefaultImpl owner = new EventListenerOwnerDefaultImpl();
    /**
     * Navigations are fired on the FX thread and read on the test thread, hence a blocking queue.
     */
    private final BlockingQueue<UINavigationEvent> navigations = new LinkedBlockingQueue<>();

    @Test
    void messagesShowPagedAndOpenWhereTheirTypeSays() throws Exception {
        // Registered before launch, so no navigation from the box is missed.
        EventBus.getInstance().addEventListener(UINavigationEvent.class, navigations::add, owner);
        launch("ftsc://127.0.0.1:" + server.getPort() + "/PodCloud?action=openclient&cookie="
                + portalSession("typesetter", "typesetter-pass"));
        Stage box = waitForStage(stage -> BOX_TITLE.equals(stage.getTitle()));
        Pager pager = (Pager) box.getScene().lookup("#pager");

        // Seven messages to show, newest first; the refused-files message is cleared by a later
        // clear of its company, the changes message outlives an earlier clear, and the task
        // outlives a clear of another company. Later polls ask after the stored highest id.
        waitFor(() -> fx(pager::getTotalPageCount) == 6);
        // The highest message id seen is kept in the preferences (-1 means none stored). Later
        // polls ask after it.
        assertEquals(15, PreferenceManager.clientMessageNode().getInt("maxMessageId", -1));
        // Gives later polls time to run, so the list below also shows that they add nothing.
        Thread.sleep(2000);
        assertEquals(List.of("Upload closes very soon", "Upload closes soon", "Upload closed", "Materials uploaded",
                "Changes asked for", "Typesetting task"), titles(box, pager));
        // Drops the navigations from start-up, so next sees only those the 查看 buttons cause.
        navigations.clear();

        // An upload deadline opens the cover's typesetting-file upload.
        fire(button(box, "查看"));
        UINavigationEvent collect = next(navigations, UIMode.TYPESETTING_FILE_COLLECT);
        CollectController.CollectParam collectParam = (CollectController.CollectParam) collect.getParam();
        assertEquals(100, collectParam.getBookId());
        assertEquals(201, collectParam.getComponentId());

        // Ignoring removes the current message only.
        fire(button(box, "忽略"));
        assertEquals(List.of("Upload closed", "Materials uploaded", "Changes asked for", "Typesetting task"), titles(box, pager));

        // Uploaded materials open their download page with the component's files.
        fire((Button) pager.lookup(".next_page_btn"));
        fire(button(box, "查看"));
        DownloadPageParam download = (DownloadPageParam) next(navigations, UIMode.MATERIAL_DOWNLOAD).getParam();
        assertEquals("Main text", download.getBasicInfo().getComponentName());
        // the sheet of the component's typesetting task: its number and the book's ISBN
        assertEquals("TS-0800", download.getBasicInfo().getOrderNo());
        assertEquals("978-1-00000-100-1", download.getBasicInfo().getISBN());
        assertEquals(List.of("chapter-1.pdf"), download.getBookFsList().stream().map(f -> f.getName()).collect(Collectors.toList()));

        // A typesetting task opens the revise overview of its proof version's component.
        fire((Button) pager.lookup(".next_page_btn"));
        fire(button(box, "查看"));
        assertEquals(200, ((ReviseParam) next(navigations, UIMode.REVISE_OVERVIEW_TYPESETTING_TYPESET).getParam()).getComponentId());

        fire(button(box, "全部忽略"));
        assertFalse(fx(box::isShowing));
    }

    /** The next navigation to the mode (the header may echo a navigation as it selects its button). */
    static UINavigationEvent next(BlockingQueue<UINavigationEvent> navigations, UIMode mode) throws InterruptedException {
        UINavigationEvent event;
        do {
            event = navigations.poll(30, TimeUnit.SECONDS);
        } while (event != null && event.getUIMode() != mode);
        // On a timeout this reports the expected mode against null, where a null event would
        // otherwise throw.
        assertEquals(mode, event == null ? null : event.getUIMode());
        return event;
    }

    /**
     * The first button with exactly this text. Throws NoSuchElementException when there is none.
     */
    static Button button(Stage box, String text) {
        return (Button) box.getScene().getRoot().lookupAll(".button").stream()
                .filter(n -> n instanceof Button && text.equals(((Button) n).getText())).findFirst().orElseThrow();
    }

    /** The first line of every message, page by page, as the box shows them with its pager. */
    static List<String> titles(Stage box, Pager pager) throws Exception {
        // All in one FX call, walking to the first page, collecting every page, then going back to
        // the page it started on so the caller's view is unchanged. Each fire must move the page
        // at once, or a loop never ends.
        return fx(() -> {
            Button prev = (Button) pager.lookup(".prev_page_btn");
            Button next = (Button) pager.lookup(".next_page_btn");
            int current = pager.getCurrentPage();
            while (pager.getCurrentPage() > 0) {
                prev.fire();
            }
            List<String> titles = new ArrayList<>(List.of(title(box)));
            while (pager.getCurrentPage() < pager.getTotalPageCount() - 1) {
                next.fire();
                titles.add(title(box));
            }
            while (pager.getCurrentPage() > current) {
                prev.fire();
            }
            return titles;
        });
    }

    /**
     * The first child of the label list is the message's first line. Throws when the box shows no
     * message.
     */
    private static String title(Stage box) {
        VBox labels = (VBox) box.getScene().lookup("#labelListBox");
        Node first = labels.getChildren().get(0);
        return ((Label) first).getText();
    }
}
