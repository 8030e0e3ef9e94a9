/*
 * Exercises the publisher's book-list pages after one portal start as the editor. It covers
 * server-side sorting, filtering and paging of the start page, the navigation each row link fires
 * with its parameter, the check-detail dialog that opens a component's revise overview, the
 * parameter web page, and the loading of three plain FXML pages. A bus listener records every
 * UINavigationEvent into a shared list that navigation() searches, so tests clear it before the
 * action whose event they want. The tests have no fixed order, so each first navigates or toggles
 * back to the page it needs.
 */
package com.galvovex.cloudplatform.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.galvovex.cloudplatform.client.common.PreferenceManager;
import com.galvovex.cloudplatform.client.common.control.Pager;
import com.galvovex.cloudplatform.client.common.event.EventBus;
import com.galvovex.cloudplatform.client.common.event.EventListener;
import com.galvovex.cloudplatform.client.common.util.FXMLHelper;
import com.galvovex.cloudplatform.client.service.ServiceFactory;
import com.galvovex.cloudplatform.client.ui.common.main.UIMode;
import com.galvovex.cloudplatform.client.ui.common.main.header.UINavigationEvent;
import com.galvovex.cloudplatform.client.ui.common.resinfo.BookResourceDownloadParam;
import com.galvovex.cloudplatform.client.ui.common.revise.ReviseParam;
import com.galvovex.cloudplatform.client.ui.common.systemparameter.SystemParameterService;
import com.galvovex.cloudplatform.client.ui.publisher.collect.CollectController;
import com.galvovex.cloudplatform.client.ui.publisher.collect.NodeType;
import com.galvovex.cloudplatform.client.ui.publisher.resourcelist.ShowCheckDetailDialog;
import com.galvovex.mrp.web.jsonEntity.client.BookApiJson;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The publisher's book list pages, the check detail they open, 参数管理 and the plain pages, from the portal start. */
class ResourceListPagesTest extends ShellTestSupport {

    static {
        prepare("PublisherClient");
    }

    /**
     * Opened once in start and shared by every test.
     */
    private static Stage main;
    /** The navigations fired; the bus holds its listeners weakly, so this one is kept here. */
    private static final List<UINavigationEvent> navigations = new CopyOnWriteArrayList<>();
    private static final EventListener<UINavigationEvent> recorder = navigations::add;

    @BeforeAll
    static void start() throws Exception {
        main = openMainWindow("editor", "editor-pass");
        // Registered after the main window is open, so navigations fired during startup are not
        // recorded; no owner is given.
        EventBus.getInstance().addEventListener(UINavigationEvent.class, recorder, null);
    }

    @Test
    void startPageListsTheBooksFilteredSortedAndPagedByTheServer() throws Exception {
        // back to the start page, which another test's navigation may have replaced
        fx(() -> {
            EventBus.getInstance().fireEvent(new UINavigationEvent(UIMode.TYPESETTING_DISTRIBUTION));
            return null;
        });
        Node page = page(main, UIMode.TYPESETTING_DISTRIBUTION);
        TableView<BookApiJson> table = lookup(page, "#tableView");
        waitFor(() -> ids(table).equals(List.of(100L, 101L)));

        // a header click sorts on the server, by the column's key: by name, the magazine comes first
        TableColumn<BookApiJson, ?> nameColumn = fx(() -> table.getColumns().get(2));
        fx(() -> {
            nameColumn.setSortType(TableColumn.SortType.ASCENDING);
            // Putting the column into the table's sort order makes the page ask the server again,
            // and the rows flip to 101 then 100.
            table.getSortOrder().setAll(List.of(nameColumn));
            return null;
        });
        waitFor(() -> ids(table).equals(List.of(101L, 100L)));

        // the filters: the ISBN of the magazine
        TextField isbn = lookup(page, "#isbnTextField");
        Button query = lookup(page, "#queryButton");
        fx(() -> {
            // The ISBN query narrows the list to book 101 alone.
            isbn.setText("97710");
            query.fire();
            return null;
        });
        waitFor(() -> ids(table).equals(List.of(101L)));

        // one book a page: two pages, the second holds the other book
        PreferenceManager.settingNode().putInt("PageSize", 1);
        Button reset = lookup(page, "#resetButton");
        try {
            fx(() -> {
                reset.fire();
                EventBus.getInstance().fireEvent(new UINavigationEvent(UIMode.TYPESETTING_DISTRIBUTION));
                return null;
            });
            Pager pager = lookup(page, "#pager");
            waitFor(() -> ids(table).equals(List.of(100L)) && fx(pager::getTotalPageCount) == 2);
            fx(() -> {
                // Page 1 is the second page, since the first reads as 0 below. The page-changed
                // event is fired explicitly to make the list load that page.
                pager.setCurrentPage(1);
                Event.fireEvent(pager, new Pager.PageChangedEvent(pager));
                return null;
            });
            waitFor(() -> ids(table).equals(List.of(101L)));

            // ten books a page again: the list starts over at its first page, which holds both
            PreferenceManager.settingNode().putInt("PageSize", 10);
            fx(() -> {
                EventBus.getInstance().fireEvent(new UINavigationEvent(UIMode.TYPESETTING_DISTRIBUTION));
                return null;
            });
            waitFor(() -> ids(table).equals(List.of(100L, 101L)));
            assertEquals(0, fx(pager::getCurrentPage));
            assertEquals(1, fx(pager::getTotalPageCount));
        } finally {
            PreferenceManager.settingNode().remove("PageSize");
        }
    }

    @Test
    void rowsHandTheirModesPageTheParameterItReads() throws Exception {
        // Each link navigates away from the list, so the toggle button is fired again before the
        // next link.
        fire((ToggleButton) node(main, "typesetDistributionToggleButton"));
        Node list = page(main, UIMode.TYPESETTING_DISTRIBUTION);
        TableView<BookApiJson> table = lookup(list, "#tableView");
        waitFor(() -> ids(table).contains(100L));

        // 上传: the material collect page of the book
        navigations.clear();
        fireLink(table, 0, "上传");
        UINavigationEvent collect = navigation(UIMode.MATERIAL_COLLECT);
        CollectController.CollectParam collectParam = (CollectController.CollectParam) collect.getParam();
        assertEquals(100L, collectParam.getBookId());
        // getNodeTypes gives an array; wrapping it in a list lets assertEquals compare contents.
        assertEquals(List.of(NodeType.MATERIALFILE), List.of(collectParam.getNodeTypes()));

        // 下载: the book's download page, which reads the book id
        fire((ToggleButton) node(main, "typesetDistributionToggleButton"));
        fireLink(table, 0, "下载");
        assertEquals(100, ((BookResourceDownloadParam) navigation(UIMode.BOOK_RESOURCE_DOWNLOAD).getParam()).getBookId());
        Node download = page(main, UIMode.BOOK_RESOURCE_DOWNLOAD);
        // The download page fills its name label after loading the book, so the label is polled.
        waitFor(() -> "Tides of the Northern Sea".equals(fx(((Label) lookup(download, "#printItemNameLabel"))::getText)));

        // 文件管理 入库 (the editor may put files in storage): the book's in-storage page
        fire((ToggleButton) node(main, "fileDownloadToggleButton"));
        TableView<BookApiJson> files = lookup(page(main, UIMode.FILE_DOWNLOAD), "#tableView");
        waitFor(() -> ids(files).contains(100L));
        fireLink(files, 0, "入库");
        // This page's parameter is the bare book id, not a parameter object.
        assertEquals(100, navigation(UIMode.RESOURCE_INSTORE).getParam());

        // 资源审查 打开: the book's components; one opens its revise overview with a ReviseParam
        fire((ToggleButton) node(main, "fileCheckToggleButton"));
        TableView<BookApiJson> checkTable = lookup(page(main, UIMode.FILE_CHECK), "#tableView");
        waitFor(() -> ids(checkTable).contains(100L));
        fireLink(checkTable, 0, "打开");
        ReviseParam revise = openComponent("资源审查 - Tides of the Northern Sea", "Main text", UIMode.REVISE_OVERVIEW_FILE_CHECK);
        assertEquals(200, revise.getComponentId());
        // The parent mode records the list page the overview was opened from.
        assertEquals(UIMode.FILE_CHECK, revise.getParentUIMode());
    }

    @Test
    void messageBoxCheckDetailOpensTheBooksComponents() throws Exception {
        // as the message box hands a proof check message to the page
        fx(() -> {
            // The event carries the dialog object itself, built with book id 100, and has its
            // reload flag set.
            EventBus.getInstance().fireEvent(new UINavigationEvent(UIMode.PUBLISHER_REVISE, new ShowCheckDetailDialog(100), true));
            return null;
        });
        ReviseParam revise = openComponent("资源审校 - Tides of the Northern Sea", "Cover", UIMode.REVISE_OVERVIEW_PUBLISHER_REVISE);
        // Cover is a different component from Main text, so the id here is 201, against 200 in the
        // other test.
        assertEquals(201, revise.getComponentId());
        assertEquals(UIMode.PUBLISHER_REVISE, revise.getParentUIMode());
    }

    @Test
    void paramManagementShowsAndSavesThePlatformParameters() throws Exception {
        choose(menuItem(main, "参数管理"));
        Stage dialog = dialog("参数管理");
        WebView view = fx(() -> (WebView) dialog.getScene().getRoot().lookup(".web-view"));
        // The element check makes sure the form has rendered, not just that some document exists.
        waitFor(() -> fx(() -> view.getEngine().getDocument() != null && view.getEngine().getLocation().contains("paramSetting")
                && view.getEngine().getDocument().getElementById("systemTimeAlert") != null));
        assertEquals("7", fx(() -> view.getEngine().executeScript("document.getElementById('systemTimeAlert').value")));

        // days must be a whole number: refused, nothing saved
        submit(view, "two");
        waitFor(() -> pageText(view).contains("须为不小于0的整数"));
        // Read from the server through the service, so it shows nothing was saved, whatever the
        // page displays.
        assertEquals("7", systemTimeAlert());

        submit(view, "3");
        waitFor(() -> pageText(view).contains("已保存"));
        assertEquals("3", systemTimeAlert());
        fx(() -> {
            dialog.close();
            return null;
        });
    }

    @Test
    void plainPagesLoad() throws Exception {
        for (String page : new String[]{"PrintDistribution", "MaterialManage", "SendBackFilesCenter"}) {
            // The page name is the assertion message, so a failure names the FXML that did not
            // load.
            assertNotNull(fx(() -> FXMLHelper.loadFXML(getClass().getResource("/fxml/publisher/" + page + ".fxml")).getNode()), page);
        }
    }

    private static void submit(WebView view, String days) throws Exception {
        // The value goes inside a single-quoted JavaScript literal, and the save button is clicked
        // in the same script.
        fx(() -> view.getEngine().executeScript("document.getElementById('systemTimeAlert').value = '" + days + "';"
                + "document.getElementById('save').click()"));
    }

    private static String systemTimeAlert() {
        return ServiceFactory.defaultInstance().getServiceImpl(SystemParameterService.class).getSystemTimeAlert().getData();
    }

    private static String pageText(WebView view) throws Exception {
        // Empty text while no document exists lets the polling callers retry.
        return fx(() -> view.getEngine().getDocument() == null ? ""
                : view.getEngine().getDocument().getDocumentElement().getTextContent());
    }

    /** In the check detail dialog of that title, opens the component; gives the ReviseParam it navigates with. */
    private static ReviseParam openComponent(String title, String component, UIMode overviewMode) throws Exception {
        Stage dialog = dialog(title);
        TableView<?> components = fx(() -> (TableView<?>) dialog.getScene().getRoot().lookup(".table-view"));
        // Waits until the dialog lists its three components before searching them.
        waitFor(() -> fx(() -> components.getItems().size()) == 3);
        navigations.clear();
        // Finds the row whose first column shows the component name; -1 matches no cell, so
        // fireLink's wait would never succeed.
        int row = fx(() -> {
            for (int i = 0; i < components.getItems().size(); i++) {
                if (components.getColumns().get(0).getCellData(i).equals(component)) {
                    return i;
                }
            }
            return -1;
        });
        fireLink(components, row, "打开");
        // The dialog must close before the navigation it fired is read.
        waitClosed(dialog);
        return (ReviseParam) navigation(overviewMode).getParam();
    }

    /** The page the main window keeps for the mode, once loaded. */
    static Node page(Stage main, UIMode mode) throws Exception {
        Map<UIMode, Node> pages = field(mainController(main), "uiModeNodeMap");
        // A page counts as loaded once it is in the map and attached to a scene.
        waitFor(() -> fx(() -> pages.get(mode) != null && pages.get(mode).getScene() != null));
        return fx(() -> pages.get(mode));
    }

    private static UINavigationEvent navigation(UIMode mode) throws Exception {
        waitFor(() -> navigations.stream().anyMatch(e -> e.getUIMode() == mode));
        // Returns the first recorded event of the mode, so an older event of the same mode would
        // win; this is why callers clear the list before acting.
        return navigations.stream().filter(e -> e.getUIMode() == mode).findFirst().get();
    }

    private static List<Long> ids(TableView<BookApiJson> table) throws Exception {
        return fx(() -> table.getItems().stream().map(BookApiJson::getId).collect(Collectors.toList()));
    }

    @SuppressWarnings("unchecked")
    private static <T extends Node> T lookup(Node page, String selector) throws Exception {
        // The cast is unchecked: a node of another type fails only where the caller uses it.
        T node = fx(() -> (T) page.lookup(selector));
        assertNotNull(node, selector);
        return node;
    }

    /** Fires the row's operation link with that text. */
    private static void fireLink(TableView<?> table, int row, String text) throws Exception {
        // Finding and firing happen in one fx call, so the link fired is the one found. The rows
        // may not be rendered yet, hence the polling.
        waitFor(() -> fx(() -> {
            Hyperlink link = link(table, row, text);
            if (link != null) {
                link.fire();
            }
            return link != null;
        }));
    }

    private static Hyperlink link(TableView<?> table, int row, String text) {
        // Table cells are reused across rows, and every row shows the same link texts. So a link
        // counts only if it is visible and its enclosing cell's index is the row.
        return table.lookupAll(".hyperlink").stream().map(n -> (Hyperlink) n)
                .filter(l -> text.equals(l.getText()) && l.isVisible())
                .filter(l -> {
                    TableCell<?, ?> cell = cellOf(l);
                    return cell != null && cell.getIndex() == row;
                }).findFirst().orElse(null);
    }

    private static TableCell<?, ?> cellOf(Node node) {
        // Walks up the parents to the first TableCell; null if the node is not inside one.
        for (Node n = node; n != null; n = n.getParent()) {
            if (n instanceof TableCell) {
                return (TableCell<?, ?>) n;
            }
        }
        return null;
    }
}
