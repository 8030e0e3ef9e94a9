/*
 * Drives the book resource pages of the client's main window against the stub server, checking
 * both what each page shows and what the server state records. The tests run in a fixed order and
 * build on one another: the send-back tests use up the handed-in parts of component 200, sharing
 * creates the record that the history and cancel tests read, and the first in-storage test stores
 * fonts.zip so the next one meets the prompt for files already stored. open() fires a navigation
 * event for book 100 and waits until the page's tree has been reloaded, and the lookups then read
 * labels, cells and links of that page through fx(). Clicks that open a modal dialog go through
 * clickLater, and the dialog is then caught with dialog or dialogPane.
 */
package com.galvovex.cloudplatform.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvovex.cloudplatform.client.common.GlobalVars;
import com.galvovex.cloudplatform.client.common.event.EventBus;
import com.galvovex.cloudplatform.client.service.ServiceFactory;
import com.galvovex.cloudplatform.client.ui.common.main.UIMode;
import com.galvovex.cloudplatform.client.ui.common.main.header.UINavigationEvent;
import com.galvovex.cloudplatform.stub.server.InStorage;
import com.galvovex.cloudplatform.stub.server.ResInfo;
import com.galvovex.cloudplatform.stub.server.State;
import com.galvovex.mrp.web.jsonEntity.UserDetailJson;
import com.galvovex.mrp.web.jsonEntity.client.BookFsApiJson;
import com.galvovex.mrp.web.jsonEntity.fileShare.FileShareRecordJson;

import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableCell;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The send-back, share and in-storage pages of a book, opened in the main window through the
 * header's page switch with the book id, as the resource list opens them.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ResourcePagesTest extends ShellTestSupport {

    static {
        // Runs when the class loads, so it happens before openMainWindow below.
        prepare("PublisherClient");
    }

    /**
     * Book id sent with every navigation event; the names, numbers, component 200 and order ids
     * checked below are the stub server's data for this book.
     */
    private static final int BOOK = 100;
    /**
     * Window whose controller's page map open() reads; shared by all tests.
     */
    private static Stage main;
    /**
     * The stub server's live state; tests read and change it while the server uses it, so access
     * locks on the part touched.
     */
    private static State state;
    /** The page open() opened last. */
    private static Parent page;

    @BeforeAll
    static void openMainWindow() throws Exception {
        // Logs in once for the whole class, so each test sees the pages and server state the
        // earlier tests left.
        main = openMainWindow("editor", "editor-pass");
        state = server.getState();
    }

    @Test
    @Order(1)
    void sendBackPageListsTheBookFilesWithEachComponentsStateAndActions() throws Exception {
        // Runs first and changes nothing, so it sees the seeded state before the send-back tests
        // change it.
        TreeTableView<BookFsApiJson> tree = open(UIMode.BOOK_RESOURCE_REBACK);

        assertEquals("Tides of the Northern Sea", text("printItemNameLabel"));
        assertEquals("9787500001006", text("orderISBNLabel"));
        assertEquals("HLP-100", text("bookNumberLabel"));
        // The root's children are the four libraries, in this order.
        assertEquals(List.of("素材文件库", "制作文件库", "排版附件库", "印厂附件库"),
                fx(() -> tree.getRoot().getChildren().stream().map(i -> i.getValue().getName()).collect(Collectors.toList())));
        assertEquals("chapter-1.pdf", fx(() -> item(tree, "制作文件库/Main text").getChildren().get(0).getValue().getName()));
        assertEquals("已上传", cellText(tree, "statusTreeTableColumn", "制作文件库/Main text"));
        assertEquals("未上传", cellText(tree, "statusTreeTableColumn", "制作文件库/Cover"));
        assertEquals("已上传", cellText(tree, "statusTreeTableColumn", "印厂附件库/Main text"));
        // the component's typesetting task number, then its action
        assertEquals(List.of("退回", "TS-0800"), links(tree, "制作文件库/Main text"));
        assertEquals(List.of("退回"), links(tree, "排版附件库/Main text"));
        assertEquals(List.of("退回"), links(tree, "印厂附件库/Main text"));
        // No file is uploaded for Cover, so its row offers only the task number and no send-back
        // link.
        assertEquals(List.of("TS-0801"), links(tree, "制作文件库/Cover"));
    }

    @Test
    @Order(2)
    void sendingBackTypesettingFilesWithAReasonMarksThemSentBack() throws Exception {
        TreeTableView<BookFsApiJson> tree = open(UIMode.BOOK_RESOURCE_REBACK);

        // Fired later because the link opens a modal confirmation, and firing it directly would
        // not return until that dialog closed.
        clickLater(link(tree, "制作文件库/Main text", "退回"));
        DialogPane confirm = dialogPane("确定要退回 \"Main text\" 吗?");
        // Reason typed and OK pressed in one FX task, so the dialog reads the reason when OK
        // fires.
        fx(() -> {
            ((TextArea) confirm.lookup(".text-area")).setText("Fonts are not embedded");
            ((Button) confirm.lookupButton(ButtonType.OK)).fire();
            return null;
        });

        // The status cell updates only after the server call returns, so the check polls.
        waitFor(() -> "已退回".equals(cellText(tree, "statusTreeTableColumn", "制作文件库/Main text")));
        assertEquals(List.of("TS-0800"), links(tree, "制作文件库/Main text"));
        // Component 200 holds the handed-in flags; sending back clears typesettingFiles and
        // records the reason and the logged-in editor's name.
        ResInfo.Handed handed = handed(200);
        assertFalse(handed.typesettingFiles);
        assertEquals("Fonts are not embedded", handed.filesSentBack.reason);
        assertEquals("Mara Quell", handed.filesSentBack.name);
        // opened again, the page shows when it was sent back
        TreeTableView<BookFsApiJson> reopened = open(UIMode.BOOK_RESOURCE_REBACK);
        assertFalse(cellText(reopened, "sendBackTimeTreeTableColumn", "制作文件库/Main text").isEmpty());
    }

    @Test
    @Order(3)
    void sendingBackTypesettingAttachmentsTakesBackTheirUpload() throws Exception {
        TreeTableView<BookFsApiJson> tree = open(UIMode.BOOK_RESOURCE_REBACK);

        clickLater(link(tree, "排版附件库/Main text", "退回"));
        DialogPane confirm = dialogPane("确定要退回 \"Main text\" 吗?");
        // No reason is typed here; only OK is pressed.
        fire((Button) fx(() -> confirm.lookupButton(ButtonType.OK)));

        // Every link in the row disappears once the server has taken the attachments back.
        waitFor(() -> links(tree, "排版附件库/Main text").isEmpty());
        assertFalse(handed(200).typesetAttachments);
        assertEquals("Mara Quell", handed(200).typesetAttachmentsSentBack.name);
    }

    @Test
    @Order(4)
    void sendingBackPrintShopAttachmentsListsTheComponentsOrdersAndTakesTheChosenOnes() throws Exception {
        TreeTableView<BookFsApiJson> tree = open(UIMode.BOOK_RESOURCE_REBACK);

        // with the server out of reach, the send-back of PO-701 fails and says so
        URL target = ServiceFactory.defaultInstance().getTarget();
        // The order list is opened while the target still points to the stub server, so it loads;
        // only the send-back request afterwards goes to the closed address.
        Stage refused = orders(tree);
        ServiceFactory.defaultInstance().setTarget(StubServerSupport.closedServerUrl());
        try {
            sendBackSecondOrder(refused);
            waitClosed(refused);
            DialogPane failure = dialogPane("退回失败！");
            fire((Button) fx(() -> failure.lookupButton(ButtonType.OK)));
        } finally {
            // Restored in finally so later tests reach the stub server even if the failure dialog
            // never shows.
            ServiceFactory.defaultInstance().setTarget(target);
        }
        // The failed send-back leaves the print shop attachments handed in.
        assertTrue(handed(200).printShopAttachments);

        Stage orders = orders(tree);
        TableView<?> table = node(orders, "fileTableView");
        // every seeded print order of book 100 that holds Main text (705 belongs to PT-703)
        assertEquals("[PO-700 传统印刷, PO-701 数码印刷, PO-702 数码印刷, PT-703 传统印刷, PO-706 传统印刷]", fx(() -> table.getItems().stream().map(o -> {
            com.galvovex.mrp.web.jsonEntity.printBill.DistributedPrintingViewJson order =
                    (com.galvovex.mrp.web.jsonEntity.printBill.DistributedPrintingViewJson) o;
            return order.getPrintingNo() + " " + (order.getPrintType() == 0 ? "传统印刷" : "数码印刷");
        }).collect(Collectors.toList()).toString()));
        sendBackSecondOrder(orders);

        waitClosed(orders);
        waitFor(() -> !handed(200).printShopAttachments);
        // Only the ticked second row, order 701, is recorded as sent back.
        assertEquals(List.of(701), handed(200).sentBackOrders);
    }

    /**
     * The print shop attachment's send-back link opens a list of orders, not a plain confirmation;
     * the dialog title is built from a template by GlobalVars.replaceCustomName.
     */
    private static Stage orders(TreeTableView<BookFsApiJson> tree) throws Exception {
        clickLater(link(tree, "印厂附件库/Main text", "退回"));
        return dialog(GlobalVars.replaceCustomName("该${selfDefinedComponent}已分发订单列表"));
    }

    /** Ticks PO-701 in its row, sends it back and confirms. */
    private static void sendBackSecondOrder(Stage orders) throws Exception {
        // Row index 1 is the second order, PO-701; the check box is taken from the rendered row
        // cell, so that row must be on screen.
        TableView<?> table = node(orders, "fileTableView");
        fx(() -> {
            CheckBox box = (CheckBox) table.lookupAll(".table-row-cell").stream()
                    .filter(r -> ((javafx.scene.control.TableRow<?>) r).getIndex() == 1).findFirst().get().lookup(".check-box");
            box.fire();
            return null;
        });
        // The OK_DONE button is fired later because it opens a further confirmation, whose header
        // is again built from a template.
        clickLater(fx(() -> ((DialogPane) orders.getScene().getRoot()).getButtonTypes().stream()
                .filter(t -> t.getButtonData() == ButtonBar.ButtonData.OK_DONE)
                .map(t -> (Button) ((DialogPane) orders.getScene().getRoot()).lookupButton(t)).findFirst().get()));
        DialogPane confirm = dialogPane(GlobalVars.replaceCustomName("退回${selfDefinedComponent}"));
        fire((Button) fx(() -> confirm.lookupButton(ButtonType.OK)));
    }

    @Test
    @Order(5)
    void sharingTickedFilesWithAUserShowsThemAsReceiver() throws Exception {
        TreeTableView<BookFsApiJson> tree = open(UIMode.BOOK_RESOURCE_SHARE);
        // Exactly one file is ticked, so the count label shows one of four selected.
        tick(tree, "制作文件库/Main text/chapter-1.pdf");
        // chapter-1.pdf, preface.pdf (Preface), fonts.zip, proof-sheet.pdf
        assertEquals("共4个文件，已选中1个文件", text("fileCountLabel"));

        // Fired later because the button opens the picker as a modal dialog.
        clickLater(button("分享"));
        Stage picker = dialog("被分享人选择");
        TableView<UserDetailJson> people = node(picker, "userTableView");
        // The user is selected and the add button, found by its text, moves them to the chosen
        // side before the dialog's OK_DONE button is pressed.
        fx(() -> {
            people.getSelectionModel().select(people.getItems().stream()
                    .filter(u -> "Ivo Brandt".equals(u.getUserInfo().getDisplayName())).findFirst().get());
            picker.getScene().getRoot().lookupAll(".button").stream().map(b -> (Button) b)
                    .filter(b -> "添加 >".equals(b.getText())).findFirst().get().fire();
            return null;
        });
        fire(fx(() -> (Button) ((DialogPane) picker.getScene().getRoot()).getButtonTypes().stream()
                .filter(t -> t.getButtonData() == ButtonBar.ButtonData.OK_DONE)
                .map(t -> ((DialogPane) picker.getScene().getRoot()).lookupButton(t)).findFirst().get()));
        waitClosed(picker);

        // Reopening reloads the tree from the server, so the share shows on the file's own value:
        // receiver, sharer and sharer's department.
        TreeTableView<BookFsApiJson> reopened = open(UIMode.BOOK_RESOURCE_SHARE);
        BookFsApiJson file = fx(() -> item(reopened, "制作文件库/Main text/chapter-1.pdf").getValue());
        assertEquals("Ivo Brandt", file.getReceiveShare());
        assertEquals("Mara Quell", file.getSharePerson());
        assertEquals("Editorial", file.getShareDepart());
    }

    @Test
    @Order(6)
    void shareHistoryListsTheSharesAndFiltersThemByStatus() throws Exception {
        open(UIMode.BOOK_RESOURCE_SHARE);

        clickLater(button("分享历史"));
        Stage history = dialog("分享历史");
        TableView<FileShareRecordJson> table = node(history, "fileTableView");
        // The one record comes from the share made in the test before; the list loads after the
        // dialog shows, so the size is polled.
        waitFor(() -> fx(() -> table.getItems().size()) == 1);
        FileShareRecordJson record = fx(() -> table.getItems().get(0));
        assertEquals("制作文件库/Main text/chapter-1.pdf", record.getPath());
        assertEquals("Ivo Brandt", record.getUserName());
        // Status false marks a share still in force; after cancelling, the next test sees it true.
        assertFalse(record.isStatus());

        // The cancelled filter empties the list because nothing is cancelled yet; the ready filter
        // brings the one record back.
        fire((ToggleButton) node(history, "cancelShareButton"));
        waitFor(() -> fx(() -> table.getItems().isEmpty()));
        fire((ToggleButton) node(history, "readyShareButton"));
        waitFor(() -> fx(() -> table.getItems().size()) == 1);
        fire(button(history, ButtonType.CLOSE));
        waitClosed(history);
    }

    @Test
    @Order(7)
    void cancellingAReceiversShareEndsTheirShares() throws Exception {
        open(UIMode.BOOK_RESOURCE_SHARE);

        clickLater(button("取消分享"));
        Stage cancel = dialog("取消分享");
        TableView<FileShareRecordJson> table = node(cancel, "fileTableView");
        waitFor(() -> fx(() -> table.getItems().size()) == 1);
        assertEquals("Ivo Brandt", fx(() -> table.getItems().get(0).getUserName()));
        // The cancel link exists only once its row has been rendered, so it is polled before being
        // fired.
        waitFor(() -> fx(() -> cancelLink(table) != null));
        fire(fx(() -> cancelLink(table)));

        // The record stays listed after cancelling, but its status turns true.
        waitFor(() -> fx(() -> table.getItems().size() == 1 && table.getItems().get(0).isStatus()));
        fire(button(cancel, ButtonType.CLOSE));
        waitClosed(cancel);
        TreeTableView<BookFsApiJson> reopened = open(UIMode.BOOK_RESOURCE_SHARE);
        // After the reload the file has no receiver.
        assertEquals(null, fx(() -> item(reopened, "制作文件库/Main text/chapter-1.pdf").getValue().getReceiveShare()));
    }

    @Test
    @Order(8)
    void sharingWithNoFileTickedAsksForFiles() throws Exception {
        // open() rebuilt the tree, so no file is ticked and sharing stops at a warning.
        open(UIMode.BOOK_RESOURCE_SHARE);

        clickLater(button("分享"));
        DialogPane warning = dialogPane("请选择要分享的文件！");
        fire((Button) fx(() -> warning.lookupButton(ButtonType.OK)));
    }

    @Test
    @Order(9)
    void puttingTickedFilesInStorageHasTheLibraryTakeThemIn() throws Exception {
        TreeTableView<BookFsApiJson> tree = open(UIMode.RESOURCE_INSTORE);
        // fonts.zip starts out not stored, which the next test relies on once this one stores it.
        assertEquals("未入库", cellText(tree, "inStoreStatusTreeTableColumn", "排版附件库/Main text/fonts.zip"));
        tick(tree, "制作文件库/Main text/chapter-1.pdf");
        tick(tree, "排版附件库/Main text/fonts.zip");

        // Fired directly: with nothing ticked already stored, no confirmation is expected.
        fire(button("入库"));

        // The ids are the bookFs ids expected for the two ticked files; each must be stored and
        // flagged registered.
        waitFor(() -> registered(600) && registered(610));
        TreeTableView<BookFsApiJson> reopened = open(UIMode.RESOURCE_INSTORE);
        assertEquals("已入库", cellText(reopened, "inStoreStatusTreeTableColumn", "排版附件库/Main text/fonts.zip"));
        assertEquals("Mara Quell", cellText(reopened, "inStorepersonTreeTableColumn", "制作文件库/Main text/chapter-1.pdf"));
        // proof-sheet.pdf was not ticked, so it stays not stored.
        assertEquals("未入库", cellText(reopened, "inStoreStatusTreeTableColumn", "印厂附件库/Main text/proof-sheet.pdf"));
    }

    @Test
    @Order(10)
    void puttingFilesInStorageAgainAsksFirst() throws Exception {
        TreeTableView<BookFsApiJson> tree = open(UIMode.RESOURCE_INSTORE);
        // Count taken before the attempt, to show that cancelling stores nothing.
        long stored = state.inStorage.stored.size();
        tick(tree, "排版附件库/Main text/fonts.zip");

        clickLater(button("入库"));
        DialogPane confirm = dialogPane("所选文件已经部分/全部入库，请确认是否继续入库吗?");
        fire((Button) fx(() -> confirm.lookupButton(ButtonType.CANCEL)));

        // Nothing on screen signals that no request was sent, so the test waits a fixed second
        // before comparing the count.
        Thread.sleep(1000);
        assertEquals(stored, state.inStorage.stored.size());
    }

    @Test
    @Order(11)
    void sendingBackPrintShopAttachmentsWhereAnyOrdersMayBeTakenAsksPlainlyAndTakesAll() throws Exception {
        // the print shop has handed its attachments in again; the platform lets any order's be taken back
        synchronized (state.resInfo) {
            // Locked on the same object handed() locks on (Java locks are reentrant); the flag is
            // set again and the orders recorded by the fourth test are cleared.
            handed(200).printShopAttachments = true;
            handed(200).sentBackOrders.clear();
        }
        // With this config at "1" the link asks with a plain confirmation, with no order list, and
        // every order is taken back.
        state.appConfigs.put("PRINTER_DELETE_OTHER_ORDER", "1");
        try {
            TreeTableView<BookFsApiJson> tree = open(UIMode.BOOK_RESOURCE_REBACK);

            clickLater(link(tree, "印厂附件库/Main text", "退回"));
            DialogPane confirm = dialogPane("确定要退回 \"Main text\" 吗?");
            fire((Button) fx(() -> confirm.lookupButton(ButtonType.OK)));

            waitFor(() -> links(tree, "印厂附件库/Main text").isEmpty());
            assertFalse(handed(200).printShopAttachments);
            // These are order ids, not printing numbers: 705 is the order shown as PT-703, as the
            // fourth test notes.
            assertEquals(List.of(700, 701, 702, 705, 706), handed(200).sentBackOrders);
        } finally {
            // Reset in finally so the config does not leak if an assertion fails.
            state.appConfigs.put("PRINTER_DELETE_OTHER_ORDER", "0");
        }
    }

    private static TreeTableView<BookFsApiJson> open(UIMode mode) throws Exception {
        // The controller's map from page mode to page node, read by reflection; a page appears in
        // it only once it has been shown.
        Map<UIMode, Node> pages = field(mainController(main), "uiModeNodeMap");
        // The tree root held before navigating, so the wait below passes only when the page has
        // loaded a new root.
        Object before = fx(() -> pages.containsKey(mode) ? tree(pages.get(mode)).getRoot() : null);
        fx(() -> {
            // The event carries the mode, the book id and the mode's name, as the header's page
            // switch sends it.
            EventBus.getInstance().fireEvent(new UINavigationEvent(mode, BOOK, mode.toString()));
            return null;
        });
        // Ready means the page is in the map and its tree has a new root with at least one child.
        waitFor(() -> fx(() -> pages.containsKey(mode) && tree(pages.get(mode)).getRoot() != null
                && tree(pages.get(mode)).getRoot() != before && !tree(pages.get(mode)).getRoot().getChildren().isEmpty()));
        TreeTableView<BookFsApiJson> tree = fx(() -> tree(pages.get(mode)));
        // Kept for text() and button(), which search this page.
        page = fx(() -> (Parent) pages.get(mode));
        fx(() -> {
            // Lays out the tree so rows are given cells before the first lookup.
            tree.layout();
            return null;
        });
        return tree;
    }

    @SuppressWarnings("unchecked")
    private static TreeTableView<BookFsApiJson> tree(Node page) {
        // Each page has its tree under the id treeTableView.
        return (TreeTableView<BookFsApiJson>) page.lookup("#treeTableView");
    }

    private static String text(String id) throws Exception {
        // Reads the label with this id on the page open() opened last.
        return fx(() -> ((Label) page.lookup("#" + id)).getText());
    }

    private static Button button(String text) throws Exception {
        // First button on the page whose text matches exactly; get() throws if there is none.
        return fx(() -> page.lookupAll(".button").stream().map(b -> (Button) b)
                .filter(b -> text.equals(b.getText())).findFirst().get());
    }

    /** The tree item at the path of names, e.g. "制作文件库/Main text". */
    private static TreeItem<BookFsApiJson> item(TreeTableView<BookFsApiJson> tree, String path) {
        // Starts at the hidden root and goes down one level for each name between slashes, taking
        // the first child with that name; get() throws where a name is not found.
        TreeItem<BookFsApiJson> item = tree.getRoot();
        for (String name : path.split("/")) {
            item = item.getChildren().stream().filter(i -> name.equals(i.getValue().getName())).findFirst().get();
        }
        return item;
    }

    /** Ticks the file's box, as a click on it does. */
    private static void tick(TreeTableView<BookFsApiJson> tree, String path) throws Exception {
        // The item is found on the FX thread and passed to the inherited overload that ticks it.
        tick(tree, fx(() -> item(tree, path)));
    }

    private static TreeTableCell<?, ?> cell(TreeTableView<BookFsApiJson> tree, String columnId, String path) {
        // Lays out first so the cells reflect the current rows.
        tree.layout();
        BookFsApiJson value = item(tree, path).getValue();
        TreeTableColumn<?, ?> column = tree.getColumns().stream().filter(c -> columnId.equals(c.getId())).findFirst().get();
        // Matches the cell by column and by the very same row value (==); gives null when that row
        // is not rendered.
        return tree.lookupAll(".tree-table-cell").stream().map(c -> (TreeTableCell<?, ?>) c)
                .filter(c -> c.getTableColumn() == column && c.getTableRow() != null && c.getTableRow().getItem() == value)
                .findFirst().orElse(null);
    }

    /** The cell's text, once the page has shown the file's row (a page just opened has no cells yet). */
    private static String cellText(TreeTableView<BookFsApiJson> tree, String columnId, String path) throws Exception {
        waitFor(() -> fx(() -> {
            // Scrolls the row into view each try, since only rendered rows have cells.
            tree.scrollTo(tree.getRow(item(tree, path)));
            return cell(tree, columnId, path) != null;
        }));
        return fx(() -> {
            TreeTableCell<?, ?> cell = cell(tree, columnId, path);
            assertNotNull(cell, columnId + " " + path);
            // A cell with no text gives an empty string.
            return cell.getText() == null ? "" : cell.getText();
        });
    }

    /** The operations the row offers. */
    private static List<String> links(TreeTableView<BookFsApiJson> tree, String path) throws Exception {
        // Hidden links are left out, so a link that disappears counts as gone.
        return fx(() -> cell(tree, "operationTreeTableColumn", path).lookupAll(".hyperlink").stream()
                .filter(Node::isVisible).map(l -> ((Hyperlink) l).getText()).collect(Collectors.toList()));
    }

    /**
     * First visible link with this text; get() throws if there is none.
     */
    private static Hyperlink link(TreeTableView<BookFsApiJson> tree, String path, String text) throws Exception {
        return fx(() -> (Hyperlink) cell(tree, "operationTreeTableColumn", path).lookupAll(".hyperlink").stream()
                .filter(l -> l.isVisible() && text.equals(((Hyperlink) l).getText())).findFirst().get());
    }

    /** Clicks later: the control's action waits in a dialog of its own. */
    private static void clickLater(javafx.scene.control.ButtonBase control) {
        // Queues the click on the FX thread and returns at once, so the test can wait for the
        // dialog it opens.
        Platform.runLater(control::fire);
    }

    /** The dialog or alert showing the text as its header or content. */
    private static DialogPane dialogPane(String text) throws Exception {
        // Waits for a window whose root is a DialogPane with exactly this header or content text.
        Stage stage = waitForStage(s -> s.getScene().getRoot() instanceof DialogPane
                && (text.equals(((DialogPane) s.getScene().getRoot()).getHeaderText())
                || text.equals(((DialogPane) s.getScene().getRoot()).getContentText())));
        return (DialogPane) stage.getScene().getRoot();
    }

    private static Hyperlink cancelLink(TableView<FileShareRecordJson> table) {
        // Laid out first so the rows have their cells; gives null until a visible cancel link
        // exists.
        table.layout();
        return (Hyperlink) table.lookupAll(".hyperlink").stream()
                .filter(l -> "取消分享".equals(((Hyperlink) l).getText()) && l.isVisible()).findFirst().orElse(null);
    }

    private static ResInfo.Handed handed(int componentId) {
        synchronized (state.resInfo) {
            // Returns the live record, not a copy, so later field reads see the server's changes;
            // get() throws if the component is absent.
            return state.resInfo.components.stream().filter(h -> h.componentId == componentId).findFirst().get();
        }
    }

    private static boolean registered(long bookFsId) {
        synchronized (state.inStorage) {
            // Counts only entries for this id that are both stored and registered.
            return state.inStorage.stored.stream().anyMatch((InStorage.Stored s) -> s.bookFsId == bookFsId && s.registered);
        }
    }
}
