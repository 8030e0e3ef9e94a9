/*
 * Launches the printer client from a portal URL and, once its message box has shown its pager,
 * opens messages one after another through PublisherMessagesTest.open while every
 * UINavigationEvent is queued. Each message must navigate where its type says with the right
 * parameter: the pre-print list on order 701, the print list on order 700, then the download page
 * of PO-700 with its single file. The box is found by ClientMessagesTest.BOX_TITLE and events are
 * taken with ClientMessagesTest.next, so these tests share those helpers.
 */
package com.galvovex.cloudplatform.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.galvovex.cloudplatform.client.common.event.EventBus;
import com.galvovex.cloudplatform.client.common.event.EventListenerOwnerDefaultImpl;
import com.galvovex.cloudplatform.client.ui.common.main.UIMode;
import com.galvovex.cloudplatform.client.ui.common.main.header.UINavigationEvent;
import com.galvovex.cloudplatform.client.ui.common.resinfo.DownloadPageParam;
import com.galvovex.cloudplatform.client.ui.printer.orderlist.OrderListParam;
import com.galvovex.mrp.web.jsonEntity.client.BookFsApiJson;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.Collectors;

import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

/**
 * The printer's messages: print feedback opens the order lists, a new print task its files.
 */
class PrinterMessagesTest extends ClientStartSupport {

    static {
        prepare("PrinterClient");
    }

    private final EventListenerOwnerDefaultImpl owner = new EventListenerOwnerDefaultImpl();
    /**
     * Filled in arrival order by the EventBus listener and read through ClientMessagesTest.next
     * with the expected mode.
     */
    private final BlockingQueue<UINavigationEvent> navigations = new LinkedBlockingQueue<>();

    @Test
    void openingEachMessageGoesWhereItsTypeSays() throws Exception {
        EventBus.getInstance().addEventListener(UINavigationEvent.class, navigations::add, owner);
        launch("fpc://127.0.0.1:" + server.getPort() + "/PodCloud?action=openclient&cookie="
                + portalSession("printer", "printer-pass"));
        Stage box = waitForStage(stage -> ClientMessagesTest.BOX_TITLE.equals(stage.getTitle()));
        waitFor(() -> fx(() -> box.getScene().lookup("#pager").isVisible()));
        // The pause lets navigations caused by the launch itself arrive, so clearing the queue
        // afterwards leaves only those caused by the messages opened below.
        Thread.sleep(1000);
        navigations.clear();

        // Feedback on a pre-print order opens the pre-print list, on a print order the print list.
        PublisherMessagesTest.open(box);
        OrderListParam preprint = (OrderListParam) ClientMessagesTest.next(navigations, UIMode.PREPRINTSHEET_LIST).getParam();
        assertEquals(701, preprint.getOrderId());
        PublisherMessagesTest.open(box);
        OrderListParam print = (OrderListParam) ClientMessagesTest.next(navigations, UIMode.PRINTSHEET_LIST).getParam();
        assertEquals(700, print.getOrderId());

        // A new print task opens the download page of the order's files.
        PublisherMessagesTest.open(box);
        DownloadPageParam files = (DownloadPageParam) ClientMessagesTest.next(navigations, UIMode.PROOF_FILE_DOWNLOAD).getParam();
        assertEquals("PO-700", files.getBasicInfo().getOrderNo());
        assertEquals(List.of("chapter-1.pdf"), files.getBookFsList().stream().map(BookFsApiJson::getName).collect(Collectors.toList()));
        // After the last message the box must close.
        waitFor(() -> !fx(box::isShowing));
    }
}
