/*
 * Exercises the printer client's formal and pre-print order lists through one main window that all
 * tests reuse, opened lazily by main() at a fixed size. openList reaches a list through its header
 * toggle and waits until its controller's loading flag is false; waitForRows polls the table's
 * order ids until they equal the expected ones in order, then checks again after a pause. Row
 * links are found by their text and by the order of the row holding their cell. Tests that change
 * the server's orders, the page size, sorting or hidden columns undo it in finally blocks.
 */
package com.galvovex.cloudplatform.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.galvovex.cloudplatform.client.common.PreferenceManager;
import com.galvovex.cloudplatform.client.common.control.FilterableSelectBox;
import com.galvovex.cloudplatform.client.common.control.Pager;
import com.galvovex.cloudplatform.client.common.control.PopupButton;
import com.galvovex.cloudplatform.client.common.event.EventBus;
import com.galvovex.cloudplatform.client.common.event.EventListenerOwnerDefaultImpl;
import com.galvovex.cloudplatform.client.common.util.FXMLHelper;
import com.galvovex.cloudplatform.client.ui.common.main.UIMode;
import com.galvovex.cloudplatform.client.ui.common.main.header.UINavigationEvent;
import com.galvovex.cloudplatform.client.ui.common.resinfo.DownloadPageParam;
import com.galvovex.cloudplatform.client.ui.common.setting.SystemSettingChangedEvent;
import com.galvovex.cloudplatform.client.ui.printer.orderlist.OrderListController;
import com.galvovex.cloudplatform.client.ui.printer.orderlist.OrderListParam;
import com.galvovex.cloudplatform.client.service.ServiceFactory;
import com.galvovex.cloudplatform.client.ui.common.tasklist.task.Task;
import com.galvovex.cloudplatform.client.ui.common.tasklist.task.TaskState;
import com.galvovex.cloudplatform.client.ui.publisher.collect.BookResourceService;
import com.galvovex.cloudplatform.client.ui.publisher.collect.CollectController;
import com.galvovex.cloudplatform.client.ui.typesetting.typesettinglist.Publisher;
import com.galvovex.cloudplatform.stub.server.Hold;
import com.galvovex.cloudplatform.stub.server.State;
import com.galvovex.mrp.web.jsonEntity.UploadFileShareDirJson;
import com.galvovex.mrp.web.jsonEntity.client.BookComponentApiJson;
import com.galvovex.mrp.web.jsonEntity.client.BookFsApiJson;
import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;
import com.galvovex.mrp.web.jsonEntity.printBill.DistributedPrintingViewJson;
import com.galvovex.mrp.web.jsonEntity.proof.FileProofRecordJson;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Accordion;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.ListView;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableCell;
import javafx.scene.control.TreeTableView;
import javafx.scene.control.ToggleButton;
import javafx.event.Event;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

/**
 * The printer client's order lists as the printer meets them: the formal and pre-print lists with
 * their filters, sorting, paging and columns, and each row operation, against the stand-in's orders
 * (formal: 700, 702, 703-705 a combined-print task, 706 a history book; pre-print: 701, 707).
 */
class PrinterOrderListsTest extends ShellTestSupport {

    static {
        prepare("PrinterClient");
    }

    /**
     * Created on first use by main() and kept for every later test, so a test starts from whatever
     * page the previous one left showing.
     */
    private static Stage main;
    /**
     * Owner of the EventBus listeners that listen() registers; JUnit makes a new instance per test
     * method, so each test gets its own owner.
     */
    private final EventListenerOwnerDefaultImpl owner = new EventListenerOwnerDefaultImpl();

    /**
     * synchronized so two callers cannot both see main as null and open two windows. The enlarged
     * window matters because a TableView creates cells only for the rows it shows, and the link
     * lookups can only find links in existing cells.
     */
    private static synchronized Stage main() throws Exception {
        if (main == null) {
            main = openMainWindow("printer", "printer-pass");
            fx(() -> {
                main.setHeight(1000);
                main.setWidth(1600);
                return null;
            });
        }
        return main;
    }

    /** Opens the list through its header button, as the printer does, and gives the list's root. */
    static Parent openList(UIMode mode) throws Exception {
        // Any mode other than PRINTSHEET_LIST is taken as the pre-print list.
        String button = mode == UIMode.PRINTSHEET_LIST ? "printSheetListToggleGroup" : "prePrintSheetListToggleGroup";
        ToggleButton toggle = node(main(), button);
        if (fx(toggle::isSelected)) {
            // pressed again the header button keeps its page; another page may be showing (a
            // download page opened from a row), which the button's navigation brings back from
            fx(() -> {
                EventBus.getInstance().fireEvent(new UINavigationEvent(mode, null, true));
                return null;
            });
        } else {
            fire(toggle);
        }
        Map<UIMode, Node> pages = field(mainController(main()), "uiModeNodeMap");
        // A page can be in the map before it is attached to a scene, so both conditions are
        // awaited.
        waitFor(() -> fx(() -> pages.get(mode) != null && pages.get(mode).getScene() != null));
        Parent list = (Parent) fx(() -> pages.get(mode));
        // Waiting for loading to fall keeps callers from reading the rows of a load still under
        // way.
        waitFor(() -> !loading(list));
        return list;
    }

    private static boolean loading(Parent list) throws Exception {
        // loading is a private BooleanProperty of the list's controller.
        BooleanProperty loading = field(controller(list), "loading");
        return fx(loading::get);
    }

    private static Object controller(Parent list) {
        // The controller sits in the root's properties under FXMLHelper.CONTROLLER_KEY; a node
        // without that entry yields null.
        return list.getProperties().get(FXMLHelper.CONTROLLER_KEY);
    }

    @SuppressWarnings("unchecked")
    private static TableView<DistributedPrintingViewJson> table(Parent list) throws Exception {
        return fx(() -> (TableView<DistributedPrintingViewJson>) list.lookup("#tableView"));
    }

    private static List<Integer> ids(Parent list) throws Exception {
        TableView<DistributedPrintingViewJson> table = table(list);
        // Ids in the table's displayed order, which is what the comparisons below check.
        return fx(() -> table.getItems().stream().map(DistributedPrintingViewJson::getId).collect(Collectors.toList()));
    }

    /** Waits until the list has loaded exactly these orders. */
    private static void waitForRows(Parent list, Integer... expected) throws Exception {
        // List.equals compares element by element, so 705, 704 does not match 704, 705 and an
        // extra or duplicate row fails the match.
        List<Integer> want = List.of(expected);
        // A 20-second deadline; on timeout assertEquals fails showing the expected and the actual
        // ids instead of a bare timeout.
        long end = System.currentTimeMillis() + 20_000;
        while (!(ids(list).equals(want) && !loading(list))) {
            if (System.currentTimeMillis() > end) {
                assertEquals(want, ids(list));
            }
            Thread.sleep(100);
        }
        // a second answer must not add its rows to these
        Thread.sleep(300);
        assertEquals(want, ids(list));
    }

    /** The operation link with this text in the order's row. */
    static Hyperlink link(Parent root, int orderId, String text) throws Exception {
        // Looks the link up again after the wait instead of keeping the node seen during it, since
        // the table may have replaced its cells in between.
        waitFor(() -> fx(() -> findLink(root, orderId, text) != null));
        return fx(() -> findLink(root, orderId, text));
    }

    /**
     * Walks up from each visible link to its enclosing TableCell and takes that cell's row item,
     * so a link matches only in the row of the given order; a link outside any table cell gives a
     * null row and is skipped.
     */
    private static Hyperlink findLink(Parent root, int orderId, String text) {
        return root.lookupAll(".hyperlink").stream().map(n -> (Hyperlink) n)
                .filter(l -> text.equals(l.getText()) && l.isVisible())
                .filter(l -> {
                    Node n = l;
                    while (n != null && !(n instanceof TableCell)) {
                        n = n.getParent();
                    }
                    Object row = n == null ? null : ((TableCell<?, ?>) n).getTableRow().getItem();
                    // instanceof also rules out the null item that empty rows carry.
                    return row instanceof DistributedPrintingViewJson && ((DistributedPrintingViewJson) row).getId() == orderId;
                }).findFirst().orElse(null);
    }

    /** The stand-in's state, as the platform's web side would change it (an order cancelled). */
    private static State serverState() throws Exception {
        return server.getState();
    }

    @SuppressWarnings("unchecked")
    private static <T> T cast(Object value) {
        return (T) value;
    }

    /**
     * Matches the content text exactly, so an alert with any other wording leaves the wait running
     * until it times out.
     */
    private static Stage alertSaying(String text) throws Exception {
        return waitForStage(stage -> stage.getScene().getRoot() instanceof DialogPane
                && text.equals(((DialogPane) stage.getScene().getRoot()).getContentText()));
    }

    /**
     * The queue is unbounded, so the listener's add never blocks the thread that fires the event.
     */
    private <E> BlockingQueue<E> listen(Class<E> eventClass) {
        BlockingQueue<E> events = new LinkedBlockingQueue<>();
        EventBus.getInstance().addEventListener(eventClass, events::add, owner);
        return events;
    }

    // ------------------------------------------------------------ J1, J2: the lists

    @Test
    void formalListShowsTheNewestOrdersOfThePrintersPublishersWithoutHistoryBooks() throws Exception {
        // With no column sorted the expected order is descending id, and history book 706 is left
        // out.
        Parent list = openList(UIMode.PRINTSHEET_LIST);

        waitForRows(list, 705, 704, 703, 702, 700);
        // The publisher filter is filled with the printer's publishers; exactly one is expected.
        FilterableSelectBox<Publisher> publishers = fx(() -> (FilterableSelectBox<Publisher>) list.lookup("#publisherSelectBox"));
        assertEquals(List.of("Harbour Lane Press"), fx(() -> publishers.getItems().stream().map(Publisher::getName).collect(Collectors.toList())));
    }

    @Test
    void preprintListShowsOnlyThePreprintOrders() throws Exception {
        Parent list = openList(UIMode.PREPRINTSHEET_LIST);

        waitForRows(list, 707, 701);

        // two loads, as at start: the first one's answer reaches the list just before the
        // navigation's load clears it, and must not add its rows after that clear
        Hold hold = serverState().printOrders.preprintHold;
        // Cast to reach getActiveCount, the number of requests still running; it throws
        // ClassCastException if the factory's executor is of another kind.
        ThreadPoolExecutor requests = (ThreadPoolExecutor) ServiceFactory.defaultInstance().getExecutor();
        hold.after(0);
        try {
            fire(fx(() -> (Button) list.lookup("#refreshButton")));
            waitFor(() -> hold.held() == 1);
        } finally {
            fx(() -> {
                hold.off();
                // the answer is handed to the FX thread once its request is done; the navigation comes behind it
                long end = System.currentTimeMillis() + 10_000;
                // Bounded at 10 seconds so a stuck request cannot hang the test; after the bound
                // the navigation is queued anyway.
                while (requests.getActiveCount() > 0 && System.currentTimeMillis() < end) {
                    Thread.sleep(10);
                }
                // Runnables posted with Platform.runLater run in posting order, so the
                // navigation's clearing load follows the delivery of the released answer.
                Platform.runLater(() -> EventBus.getInstance().fireEvent(new UINavigationEvent(UIMode.PREPRINTSHEET_LIST, null, true)));
                return null;
            });
        }
        // Both pre-print orders once each: rows added by the first answer after the clear would
        // make the list longer and fail here.
        waitForRows(list, 707, 701);
    }

    @Test
    void filtersNarrowTheListAtTheServerAndResetClearsThem() throws Exception {
        Parent list = openList(UIMode.PRINTSHEET_LIST);
        waitForRows(list, 705, 704, 703, 702, 700);
        TextField keywords = fx(() -> (TextField) list.lookup("#keywordsTextField"));
        Button query = fx(() -> (Button) list.lookup("#queryButton"));

        // the keyword reaches the server as typed, spaces included
        fx(() -> {
            keywords.setText(" Northern Sea ");
            return null;
        });
        fire(query);
        // All five orders come back for this keyword.
        waitForRows(list, 705, 704, 703, 702, 700);
        fx(() -> {
            keywords.setText("po-702");
            return null;
        });
        fire(query);
        // The lowercase keyword still finds order PO-702.
        waitForRows(list, 702);
        fire(fx(() -> (Button) list.lookup("#resetButton")));
        waitForRows(list, 705, 704, 703, 702, 700);

        ComboBox<Integer> attachStatus = fx(() -> (ComboBox<Integer>) list.lookup("#printShopAttachStatusComBox"));
        // A combo box change reloads the list without the query button, as the wait that follows
        // with no fire shows.
        fx(() -> {
            attachStatus.setValue(3); // 部分上传
            return null;
        });
        waitForRows(list, 702);
        fx(() -> {
            // -1 turns this filter off; no wait is needed here since the print type change below
            // reloads anyway.
            attachStatus.setValue(-1);
            return null;
        });
        ComboBox<Integer> printType = fx(() -> (ComboBox<Integer>) list.lookup("#printTypeComBox"));
        fx(() -> {
            printType.setValue(1); // 数码印刷
            return null;
        });
        waitForRows(list, 702);
        fx(() -> {
            printType.setValue(-1);
            return null;
        });
        waitForRows(list, 705, 704, 703, 702, 700);

        fire(fx(() -> (CheckBox) list.lookup("#historyBookCheckBox")));
        // Ticking the history box adds 706, which comes last instead of in descending order with
        // the others.
        waitForRows(list, 705, 704, 703, 702, 700, 706);
        fire(fx(() -> (CheckBox) list.lookup("#historyBookCheckBox")));
        // The history box is unticked before the revise box is ticked, so only the revise filter
        // applies and 702 remains.
        fire(fx(() -> (CheckBox) list.lookup("#reviseBookCheckBox")));
        waitForRows(list, 702);
        fire(fx(() -> (CheckBox) list.lookup("#reviseBookCheckBox")));
        waitForRows(list, 705, 704, 703, 702, 700);

        DatePicker start = fx(() -> (DatePicker) list.lookup("#startDatePicker"));
        DatePicker end = fx(() -> (DatePicker) list.lookup("#endDatePicker"));
        // Both pickers set to the same day, then the query, keep only 703 to 705; reset below
        // clears the dates with the other filters.
        fx(() -> {
            start.setValue(LocalDate.of(2026, 12, 6));
            end.setValue(LocalDate.of(2026, 12, 6));
            return null;
        });
        fire(query);
        waitForRows(list, 705, 704, 703);
        fire(fx(() -> (Button) list.lookup("#resetButton")));
        waitForRows(list, 705, 704, 703, 702, 700);
    }

    @Test
    void headerSortingAndPagingKeysLoadFromTheServerAndPageDownStopsAtTheLastPage() throws Exception {
        Parent list = openList(UIMode.PRINTSHEET_LIST);
        waitForRows(list, 705, 704, 703, 702, 700);
        try {
            // The page size is read from the preferences node and applied by firing
            // SystemSettingChangedEvent.ALL; with 2 rows per page the five orders make 3 pages:
            // 705, 704 / 703, 702 / 700.
            PreferenceManager.settingNode().putInt("PageSize", 2);
            fx(() -> {
                EventBus.getInstance().fireEvent(new SystemSettingChangedEvent(SystemSettingChangedEvent.ALL));
                return null;
            });
            waitForRows(list, 705, 704);
            Pager pager = fx(() -> (Pager) list.lookup("#pager"));
            assertEquals(3, fx(pager::getTotalPageCount));

            // Scene accelerators map each key combination to a Runnable; running it does what the
            // key press would, without needing focus.
            Map<?, Runnable> keys = fx(() -> main().getScene().getAccelerators());
            Runnable pageDown = keys.get(new KeyCodeCombination(KeyCode.PAGE_DOWN));
            fx(() -> {
                pageDown.run();
                return null;
            });
            waitForRows(list, 703, 702);
            fx(() -> {
                pageDown.run();
                return null;
            });
            waitForRows(list, 700);
            // on the last page PageDown keeps it
            fx(() -> {
                pageDown.run();
                return null;
            });
            waitForRows(list, 700);
            // getCurrentPage counts from 0, so 2 is the third and last page.
            assertEquals(2, fx(pager::getCurrentPage));
            fx(() -> {
                keys.get(new KeyCodeCombination(KeyCode.PAGE_UP)).run();
                return null;
            });
            waitForRows(list, 703, 702);
            fx(() -> {
                // F5 reloads from the first page, so 705 and 704 are back.
                keys.get(new KeyCodeCombination(KeyCode.F5)).run();
                return null;
            });
            waitForRows(list, 705, 704);

            // a header click sorts at the server, from the first page
            TableView<DistributedPrintingViewJson> table = table(list);
            TableColumn<DistributedPrintingViewJson, ?> number = fx(() -> table.getColumns().stream()
                    .filter(c -> "印制单号".equals(c.getText())).findFirst().orElseThrow());
            // Setting the sort order is what a header click does; the list reloads sorted by 印制单号,
            // here ascending 700, 702, and returns to page 0.
            fx(() -> table.getSortOrder().setAll(List.of(number)));
            waitForRows(list, 700, 702);
            assertEquals(0, fx(pager::getCurrentPage));
        } finally {
            // Restores 10 rows per page and clears the sort even when an assertion fails, then
            // waits for all five rows so later tests start from the full list.
            PreferenceManager.settingNode().putInt("PageSize", 10);
            TableView<DistributedPrintingViewJson> table = table(list);
            fx(() -> {
                table.getSortOrder().clear();
                EventBus.getInstance().fireEvent(new SystemSettingChangedEvent(SystemSettingChangedEvent.ALL));
                return null;
            });
            waitForRows(list, 705, 704, 703, 702, 700);
        }
    }

    @Test
    void columnChooserHidesAColumnAndKeepsItHidden() throws Exception {
        Parent list = openList(UIMode.PRINTSHEET_LIST);
        PopupButton chooser = fx(() -> list.lookupAll(".button").stream().filter(n -> n instanceof PopupButton)
                .map(n -> (PopupButton) n).findFirst().orElseThrow());
        fire(chooser);
        // columnsMenuBox is the controller's private box with one CheckBox per column, found here
        // by its text.
        Parent menu = field(controller(list), "columnsMenuBox");
        CheckBox bookName = fx(() -> menu.getChildrenUnmodifiable().stream()
                .map(n -> (CheckBox) n).filter(c -> "书名".equals(c.getText())).findFirst().orElseThrow());
        assertTrue(fx(bookName::isSelected));
        try {
            fire(bookName);
            TableView<DistributedPrintingViewJson> table = table(list);
            TableColumn<?, ?> name = fx(() -> table.getColumns().stream().filter(c -> "书名".equals(c.getText())).findFirst().orElseThrow());
            assertFalse(fx(name::isVisible));
            // The hidden column's header text is stored in OrderListTableHiddenColumns as a
            // comma-separated list, which is what keeps it hidden next time.
            assertTrue(List.of(PreferenceManager.settingNode().get("OrderListTableHiddenColumns", "").split(",")).contains("书名"));
        } finally {
            // Shows the column again and fires the chooser a second time even when an assertion
            // fails, so later tests see the 书名 column.
            fire(bookName);
            fire(chooser);
        }
    }

    // ------------------------------------------------------------ J3: row operations

    @Test
    void printSheetAndReviseDetailShowTheOrdersPages() throws Exception {
        Parent list = openList(UIMode.PRINTSHEET_LIST);
        waitForRows(list, 705, 704, 703, 702, 700);

        fire(link(list, 702, "付印单"));
        Stage sheet = dialog("付印单 - PO-702");
        WebView web = fx(() -> (WebView) sheet.getScene().lookup("#webView"));
        // The document is null until the engine has loaded one, so executeScript runs only once it
        // exists; the body text must hold both the order number and the binding line.
        waitFor(() -> fx(() -> {
            Object text = web.getEngine().getDocument() == null ? null : web.getEngine().executeScript("document.body.innerText");
            return text != null && text.toString().contains("PO-702") && text.toString().contains("Binding: sewn, perfect bound");
        }));
        fx(() -> {
            sheet.close();
            return null;
        });

        // The revise button has no id or text; it is recognised by revise.png in its inline style,
        // and the first match is taken.
        Button revise = fx(() -> list.lookupAll(".button").stream().map(n -> (Button) n)
                .filter(b -> b.getStyle().contains("revise.png")).findFirst().orElseThrow());
        fire(revise);
        Stage detail = dialog("修订详情");
        WebView detailWeb = fx(() -> (WebView) detail.getScene().lookup("#webView"));
        waitFor(() -> fx(() -> {
            // The revisions element must mention PO-702, showing the detail is for that order.
            Object text = detailWeb.getEngine().getDocument() == null ? null : detailWeb.getEngine().executeScript("document.getElementById('revisions').innerText");
            return text != null && text.toString().contains("PO-702");
        }));
        fx(() -> {
            detail.close();
            return null;
        });
    }

    @Test
    void resourcesOpenTheFileOverviewOnTheOrdersComponentsLeavingAbandonedOnesOut() throws Exception {
        Parent list = openList(UIMode.PRINTSHEET_LIST);
        waitForRows(list, 705, 704, 703, 702, 700);
        OrderListController controller = (OrderListController) controller(list);
        TableView<DistributedPrintingViewJson> table = table(list);
        DistributedPrintingViewJson order = fx(() -> table.getItems().stream().filter(o -> o.getId() == 702).findFirst().orElseThrow());

        // getBookDistributeComponents gives the order's components without abandoned ones; for 702
        // only Main text remains.
        assertEquals(List.of("Main text"), controller.getBookDistributeComponents(order).stream()
                .map(BookComponentApiJson::getComName).collect(Collectors.toList()));

        fire(link(list, 702, "资源"));
        Stage overview = dialog("Tides of the Northern Sea");
        // the order's component with its versions, the newest chosen, and that version's file shown
        ComboBox<?> components = node(overview, "componentComboBox");
        // The converter shows the component alone first, then one entry per version joined to the
        // component name by two spaces, a bar and two spaces.
        assertEquals(List.of("Main text", "Main text  |  一校一次", "Main text  |  初稿"), fx(() -> components.getItems().stream()
                .map(item -> components.getConverter().toString(cast(item))).collect(Collectors.toList())));
        assertEquals("Main text  |  一校一次", fx(() -> components.getConverter().toString(cast(components.getValue()))));
        ListView<FileProofRecordJson> files = node(overview, "fileList");
        // The file list fills after the chosen version loads; a selected file marks that it has.
        waitFor(() -> fx(() -> files.getSelectionModel().getSelectedItem() != null));
        assertEquals(List.of("chapter-1.pdf"), fx(() -> files.getItems().stream().map(FileProofRecordJson::getBookfsName)
                .collect(Collectors.toList())));
        fx(() -> {
            overview.hide();
            return null;
        });
    }

    @Test
    void downloadAndShopAttachmentUploadOpenTheirPagesForTheOrder() throws Exception {
        Parent list = openList(UIMode.PRINTSHEET_LIST);
        waitForRows(list, 705, 704, 703, 702, 700);
        // Listening starts before any link is fired, so no navigation is missed.
        BlockingQueue<UINavigationEvent> navigations = listen(UINavigationEvent.class);

        Hyperlink upload = link(list, 702, "上传印厂附件");
        Platform.runLater(upload::fire);
        CollectController.CollectParam collect = (CollectController.CollectParam)
                ClientMessagesTest.next(navigations, UIMode.PRINTSHOP_ATTACH_UPLOAD).getParam();
        assertEquals(100, collect.getBookId());
        assertEquals(702, collect.getDistributeId());

        // The upload page replaced the list; openList brings it back through the already selected
        // header toggle, which takes the navigation branch.
        Parent formal = openList(UIMode.PRINTSHEET_LIST);
        Hyperlink download = link(formal, 702, "下载");
        Platform.runLater(download::fire);
        DownloadPageParam files = (DownloadPageParam) ClientMessagesTest.next(navigations, UIMode.PROOF_FILE_DOWNLOAD).getParam();
        assertEquals("PO-702", files.getBasicInfo().getOrderNo());
    }

    @Test
    void printAttachmentsWindowShowsEachAttachmentWithItsLines() throws Exception {
        Parent list = openList(UIMode.PRINTSHEET_LIST);
        waitForRows(list, 705, 704, 703, 702, 700);

        fire(link(list, 702, "查看"));
        Stage window = dialog("印刷附件");
        // The window's root is the Accordion itself, one TitledPane per attachment; the first
        // one's content has two children, its two lines.
        Accordion accordion = (Accordion) fx(() -> window.getScene().getRoot());
        assertEquals(List.of("Print requirements", "Cover finish"),
                fx(() -> accordion.getPanes().stream().map(TitledPane::getText).collect(Collectors.toList())));
        assertEquals(2, fx(() -> ((Parent) accordion.getPanes().get(0).getContent()).getChildrenUnmodifiable().size()));
        fx(() -> {
            window.close();
            return null;
        });
    }

    @Test
    void progressFeedbackRecordsTheChosenStateAndAMessageOpensItOnTheOrdersState() throws Exception {
        Parent list = openList(UIMode.PRINTSHEET_LIST);
        waitForRows(list, 705, 704, 703, 702, 700);

        Platform.runLater(link(list, 700, "进度反馈")::fire);
        Stage dialog = dialog("进度反馈");
        fx(() -> {
            // The remark has spaces around it; the server must store it trimmed, as the check
            // below shows.
            dialog.getScene().getRoot().lookupAll(".radio-button").stream().map(n -> (RadioButton) n)
                    .filter(r -> "开始装订".equals(r.getText())).findFirst().orElseThrow().fire();
            ((TextArea) dialog.getScene().lookup("#remarkTextArea")).setText("  sheets folded ");
            return null;
        });
        fire(button(dialog, ButtonType.OK));
        waitClosed(dialog);
        TableView<DistributedPrintingViewJson> table = table(list);
        // The list reflects the new state once order 700's row reads a state feedback of 3.
        waitFor(() -> fx(() -> table.getItems().stream().anyMatch(o -> o.getId() == 700 && o.getStateFeedBack() == 3)));
        // Reads the server's remarks under the State object's lock, the same lock held below while
        // orders are removed and put back.
        synchronized (serverState()) {
            assertEquals("sheets folded", serverState().printOrders.remarks.get(700));
        }

        // the print feedback message opens the list's dialog on the state the order has now
        Platform.runLater(() -> EventBus.getInstance().fireEvent(new UINavigationEvent(UIMode.PRINTSHEET_LIST, new OrderListParam(700, 2))));
        Stage again = dialog("进度反馈");
        assertEquals("开始装订", fx(() -> again.getScene().getRoot().lookupAll(".radio-button").stream().map(n -> (RadioButton) n)
                .filter(RadioButton::isSelected).map(RadioButton::getText).findFirst().orElse(null)));
        fire(button(again, ButtonType.CANCEL));
        waitClosed(again);
    }

    @Test
    void anOrderCancelledMeanwhileIsReportedAndLeavesTheList() throws Exception {
        Parent list = openList(UIMode.PRINTSHEET_LIST);
        waitForRows(list, 705, 704, 703, 702, 700);
        State state = serverState();
        DistributedPrintingViewJson cancelled;
        // Removed under the State lock while the list still shows order 700, as a cancellation on
        // the platform's web side would leave it.
        synchronized (state) {
            cancelled = state.orders.stream().filter(o -> o.getId() == 700).findFirst().orElseThrow();
            state.orders.remove(cancelled);
        }
        try {
            // Opening 付印单 of the removed order must show the cancellation alert instead of the
            // sheet, and the list must then reload without 700.
            Platform.runLater(link(list, 700, "付印单")::fire);
            Stage alert = alertSaying("该印制单已被取消！");
            fire(button(alert, ButtonType.OK));
            waitForRows(list, 705, 704, 703, 702);
            assertFalse(fx(() -> Window.getWindows().stream()
                    .anyMatch(w -> w instanceof Stage && "付印单 - PO-700".equals(((Stage) w).getTitle()))));
        } finally {
            // Put back even when an assertion fails, at the head of the orders list, so later
            // tests see 700 again.
            synchronized (state) {
                state.orders.add(0, cancelled);
            }
        }
    }

    // ------------------------------------------------------------ J5: batch import

    @Test
    void batchImportIsOnlyOfferedWithItsPermissionAndLinksTheFolderOfABookIntoIt() throws Exception {
        Parent list = openList(UIMode.PRINTSHEET_LIST);
        Button importFile = fx(() -> (Button) list.lookup("#importFileButton"));
        // the printer does not hold 印厂_文件批量导入 (pressclerk does)
        assertFalse(fx(importFile::isVisible));

        // the share folder dialog is the collect page's own (ShareFolderSelect.fxml): it lists the
        // server's share folders, here the stand-in's one
        fire(importFile);
        // Firing the button directly runs its action even though it is hidden, so the dialog opens
        // here.
        Stage choice = dialog("选择共享文件夹");
        TreeTableView<UploadFileShareDirJson> folders = fx(() -> (TreeTableView<UploadFileShareDirJson>) choice.getScene().lookup("#shareDirTreeTableView"));
        waitFor(() -> fx(() -> folders.getRoot() != null && folders.getRoot().getChildren().stream()
                .map(item -> item.getValue().getName()).collect(Collectors.toList()).equals(List.of("稿件共享"))));

        // the folder named after a book, imported: its files are linked into the book's material library
        TreeItem<UploadFileShareDirJson> top = fx(() -> folders.getRoot().getChildren().get(0));
        // a click on the share folder's row loads its folders (the dialog just shown may not have laid out its rows yet)
        Callable<Node> topCell = () -> folders.lookupAll(".tree-table-cell").stream().filter(c -> c.getOnMouseClicked() != null
                && ((TreeTableCell<?, ?>) c).getTreeTableRow().getTreeItem() == top).findFirst().orElse(null);
        // Only a cell of the share folder's row that has a click handler will do.
        waitFor(() -> fx(topCell) != null);
        fx(() -> {
            Node cell = topCell.call();
            // A synthesized primary single click fired at the cell; expanding the item as well
            // shows the folders the click loads.
            Event.fireEvent(cell, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                    false, false, false, false, true, false, false, true, false, false, null));
            top.setExpanded(true);
            return null;
        });
        waitFor(() -> fx(() -> top.getChildren().stream().anyMatch(i -> "Tides of the Northern Sea".equals(i.getValue().getName()))));
        tick(folders, fx(() -> top.getChildren().stream().filter(i -> "Tides of the Northern Sea".equals(i.getValue().getName())).findFirst().orElseThrow()));
        fire(button(choice, ButtonType.OK));
        waitClosed(choice);
        ListView<Task<?>> finished = node(main(), "finishedTaskList");
        // The import runs as a task; the wait ends when any finished task reaches
        // SHARE_CONTACT_FINISHED.
        waitFor(() -> fx(() -> finished.getItems().stream().anyMatch(t -> t.getTaskState() == TaskState.SHARE_CONTACT_FINISHED)));
        CompletableFuture<ClientResponse<List<BookFsApiJson>>> material = new CompletableFuture<>();
        // Reads book 100's material tree through the service, with a callback that completes the
        // future, waiting at most 10 seconds.
        ServiceFactory.defaultInstance().getServiceImpl(BookResourceService.class).getBookFsList(100, "1", "", callback(material));
        // Nodes keyed by id so parents can be followed; Collectors.toMap throws
        // IllegalStateException if two nodes share an id.
        Map<Long, BookFsApiJson> byId = material.get(10, TimeUnit.SECONDS).getData().stream().collect(Collectors.toMap(BookFsApiJson::getId, n -> n));
        BookFsApiJson linked = byId.values().stream().filter(n -> "chapter-2.docx".equals(n.getName())).findFirst().orElseThrow();
        // chapter-2.docx sits in a folder named after the book, and that folder sits in 其他.
        assertEquals("Tides of the Northern Sea", byId.get(linked.getParentId()).getName());
        assertEquals("其他", byId.get(byId.get(linked.getParentId()).getParentId()).getName());
    }

    // ------------------------------------------------------------ J4: combined-print detail

    @Test
    void combinedPrintNumberOpensTheTasksOrders() throws Exception {
        Parent list = openList(UIMode.PRINTSHEET_LIST);
        waitForRows(list, 705, 704, 703, 702, 700);

        // The link in row 704 carries the combined-print number PT-703, since 703 to 705 form one
        // task.
        fire(link(list, 704, "PT-703"));
        Stage detail = dialog("拼印任务详情");
        TableView<DistributedPrintingViewJson> table = fx(() -> (TableView<DistributedPrintingViewJson>) detail.getScene().lookup("#tableView"));
        waitFor(() -> fx(() -> table.getItems().size() == 2));
        assertEquals(List.of(704, 705), fx(() -> table.getItems().stream().map(DistributedPrintingViewJson::getId).collect(Collectors.toList())));
        // Within the detail the sheet's title carries the task number PT-703 instead of the order
        // number.
        fire(link(detail.getScene().getRoot(), 705, "付印单"));
        Stage sheet = dialog("付印单 - PT-703");
        fx(() -> {
            sheet.close();
            return null;
        });
        try {
            // download and upload open the download page (ResourceInfo.fxml) and the collect page
            // (Collect.fxml) in dialogs of their own
            assumeTrue(getClass().getResource("/fxml/resinfo/ResourceInfo.fxml") != null);
            fire(link(detail.getScene().getRoot(), 705, "下载"));
            Stage download = dialog("文件下载");
            fx(() -> {
                download.close();
                return null;
            });
            assumeTrue(getClass().getResource("/fxml/publisher/Collect.fxml") != null);
            fire(link(detail.getScene().getRoot(), 705, "上传印厂附件"));
            Stage upload = dialog("印厂附件");
            fx(() -> {
                upload.close();
                return null;
            });
        } finally {
            fx(() -> {
                detail.close();
                return null;
            });
        }
    }
}
