/*
 * Drives the typesetting client's task list through its real controls, with tests that run in a
 * fixed order and share static state. A @BeforeAll method logs in once and reads the list
 * controller, its table and the page map by reflection. It also records every navigation event.
 * Each test first calls showList to bring the list back and wait until it has loaded. The tests
 * then act through fields, links and dialogs and check the rows, navigation parameters and opened
 * pages. Helpers locate a row's hyperlinks only in cells that belong to the current items, so
 * stale cells are never clicked.
 */
package com.galvovex.cloudplatform.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvovex.cloudplatform.client.common.PreferenceManager;
import com.galvovex.cloudplatform.client.common.control.FilterableSelectBox;
import com.galvovex.cloudplatform.client.common.control.Pager;
import com.galvovex.cloudplatform.client.common.event.EventBus;
import com.galvovex.cloudplatform.client.common.event.EventListenerOwnerDefaultImpl;
import com.galvovex.cloudplatform.client.common.util.FXMLHelper;
import com.galvovex.cloudplatform.client.common.util.FXUtil;
import com.galvovex.cloudplatform.client.service.ServiceFactory;
import com.galvovex.cloudplatform.client.ui.common.main.UIMode;
import com.galvovex.cloudplatform.client.ui.common.main.header.UINavigationEvent;
import com.galvovex.cloudplatform.client.ui.common.resinfo.DownloadPageParam;
import com.galvovex.cloudplatform.client.ui.common.revise.ReviseParam;
import com.galvovex.cloudplatform.client.ui.common.setting.SystemSettingChangedEvent;
import com.galvovex.cloudplatform.client.ui.publisher.collect.CollectController;
import com.galvovex.cloudplatform.client.ui.publisher.collect.NodeType;
import com.galvovex.cloudplatform.client.ui.typesetting.typesettinglist.TypesettingListController;
import com.galvovex.cloudplatform.client.ui.typesetting.typesettinglist.TypesettingService;
import com.galvovex.mrp.web.jsonEntity.client.BookFsApiJson;
import com.galvovex.mrp.web.jsonEntity.client.TypesettingSheetApiJson;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.PopupControl;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TreeTableView;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The typesetting client's start page, its task list, as the typesetter meets it after a portal
 * launch: the list call with its filters, paging and sort, and each task's links: the page each
 * link opens shows the task's component, and its 返回 button brings the list back.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TypesettingListTest extends ShellTestSupport {

    static {
        // Runs when the class is initialised, so before the @BeforeAll method below opens the
        // window.
        prepare("TypeSettingClient");
    }

    private static final EventListenerOwnerDefaultImpl owner = new EventListenerOwnerDefaultImpl();
    /**
     * Events are appended in firing order, so lastNavigation returns the newest. The copy-on-write
     * list lets the test thread read what the FX thread adds.
     */
    private static final List<UINavigationEvent> navigations = new CopyOnWriteArrayList<>();
    private static Stage main;
    private static TypesettingListController list;
    private static TableView<TypesettingSheetApiJson> table;

    @BeforeAll
    static void openList() throws Exception {
        main = openMainWindow("typesetter", "typesetter-pass");
        // The page map is read by reflection, and the list page is created asynchronously, so the
        // test polls on the FX thread until it exists.
        Map<UIMode, Node> pages = field(mainController(main), "uiModeNodeMap");
        waitFor(() -> fx(() -> pages.get(UIMode.TYPESETTING_LIST) != null));
        list = fx(() -> FXMLHelper.getNodeController(pages.get(UIMode.TYPESETTING_LIST)));
        table = field(list, "tableView");
        // Registered only after the window is open, so the list holds just the navigations the
        // tests cause.
        EventBus.getInstance().addEventListener(UINavigationEvent.class, navigations::add, owner);
    }

    @Test
    @Order(1)
    void listShowsTheCompanysCurrentTasksNewestFirstPageByPage() throws Exception {
        // Default order with no filters, paging or sort: the three current rows in the server's
        // order.
        showList();
        // another company's task and the history book's are not listed
        assertEquals(List.of("TS-0801", "TS-0800", "TS-0802"), rows());

        // Three rows at two per page give two pages: TS-0801 and TS-0800 on page one, TS-0802 on
        // page two.
        setPageSize(2);
        assertEquals(List.of("TS-0801", "TS-0800"), rows());
        Pager pager = field(list, "pager");
        assertEquals(2, (int) fx(pager::getTotalPageCount));
        // Finds the pager's toggle button labelled "2" and fires it to load the second page.
        fire(fx(() -> pager.lookupAll(".toggle-button").stream().map(n -> (ButtonBase) n)
                .filter(b -> "2".equals(b.getText())).findFirst().orElseThrow()));
        waitLoaded();
        assertEquals(List.of("TS-0802"), rows());
        // Restores the page size so that later tests see every row on one page; they depend on
        // this.
        setPageSize(10);
    }

    @Test
    @Order(2)
    void filtersGoToTheListCall() throws Exception {
        showList();
        TextField keywords = field(list, "keywordsTextField");
        fx(() -> {
            // Controls are touched only on the FX thread. fx needs a result, hence the null.
            keywords.setText("quarterly");
            return null;
        });
        fire(field(list, "queryButton"));
        waitLoaded();
        // The keyword "quarterly" leaves only TS-0802.
        assertEquals(List.of("TS-0802"), rows());

        fire(field(list, "resetButton"));
        waitLoaded();
        // the publisher choice lists the publishers by name, and choosing one filters at once
        FilterableSelectBox<?> publisherBox = field(list, "publisherSelectBox");
        fx(() -> {
            // ENTER on the select box opens its popup window of choices.
            publisherBox.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));
            return null;
        });
        // The popup is the showing PopupControl among all open windows.
        Parent choices = fx(() -> Window.getWindows().stream().filter(w -> w instanceof PopupControl && w.isShowing())
                .map(w -> w.getScene().getRoot()).findFirst().orElseThrow());
        // Cells without an item have null text, so the filter leaves only real choices.
        assertEquals(List.of("Harbour Lane Press"), fx(() -> choices.lookupAll(".list-cell").stream().map(c -> ((ListCell<?>) c).getText())
                .filter(Objects::nonNull).collect(Collectors.toList())));
        // Selects the first choice and presses ENTER on the popup's top region to commit it. The
        // list then reloads without the query button.
        fx(() -> {
            ((ListView<?>) choices.lookup(".list-view")).getSelectionModel().select(0);
            ((BorderPane) choices.lookup(".search_popup")).getTop().fireEvent(
                    new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));
            return null;
        });
        waitLoaded();
        assertEquals(List.of("TS-0801", "TS-0800"), rows());

        fire(field(list, "resetButton"));
        waitLoaded();
        fire(field(list, "historyBookCheckBox"));
        waitLoaded();
        // The history checkbox adds TS-0803 to the three current rows.
        assertEquals(List.of("TS-0801", "TS-0800", "TS-0802", "TS-0803"), rows());

        ComboBox<Integer> madeFileState = field(list, "madeFileStateComBox");
        fx(() -> {
            // Setting the combo box's value alone triggers a reload. Value 1 leaves TS-0800 and
            // TS-0803.
            madeFileState.setValue(1);
            return null;
        });
        waitLoaded();
        assertEquals(List.of("TS-0800", "TS-0803"), rows());
        fire(field(list, "resetButton"));
        waitLoaded();
        // Reset also clears the history checkbox, so later tests start from the plain list.
        assertFalse(fx(((CheckBox) field(list, "historyBookCheckBox"))::isSelected));
    }

    @Test
    @Order(3)
    void headerSortIsTheServersOrder() throws Exception {
        showList();
        TableColumn<TypesettingSheetApiJson, ?> typesetNo = field(list, "typesetNoColumn");
        fx(() -> {
            typesetNo.setSortType(TableColumn.SortType.ASCENDING);
            // Making typesetNo the sort column reloads from the server, and the rows come back in
            // the server's order.
            table.getSortOrder().setAll(List.of(typesetNo));
            return null;
        });
        waitLoaded();
        assertEquals(List.of("TS-0800", "TS-0801", "TS-0802"), rows());
        fx(() -> {
            // Flipping the sort type of the column already sorted on triggers another reload, now
            // descending.
            typesetNo.setSortType(TableColumn.SortType.DESCENDING);
            return null;
        });
        waitLoaded();
        assertEquals(List.of("TS-0802", "TS-0801", "TS-0800"), rows());
        fx(() -> {
            // An empty sort order brings back the default order seen in the first test.
            table.getSortOrder().clear();
            return null;
        });
        waitLoaded();
        assertEquals(List.of("TS-0801", "TS-0800", "TS-0802"), rows());
    }

    @Test
    @Order(4)
    void typesetAndFileCompareOpenTheReviseOverviewOfTheTasksComponent() throws Exception {
        showList();
        // TS-0801 offers no file-compare link, so comparing is tried on TS-0800.
        assertFalse(links("TS-0801").contains("制作文件对比"), "no handed-in file to compare");

        fire(link("TS-0800", "排版"));
        // Firing the link publishes the navigation event, which lastNavigation then reads.
        UINavigationEvent typeset = lastNavigation();
        assertEquals(UIMode.REVISE_OVERVIEW_TYPESETTING_TYPESET, typeset.getUIMode());
        assertEquals(200, ((ReviseParam) typeset.getParam()).getComponentId());
        // The parent mode is the list, which is where the overview's back button returns.
        assertEquals(UIMode.TYPESETTING_LIST, ((ReviseParam) typeset.getParam()).getParentUIMode());
        // the overview shows the component with its versions, and its back button returns to the list
        Parent overview = page(UIMode.REVISE_OVERVIEW_TYPESETTING_TYPESET);
        // The version tabs are filled asynchronously, so the test waits for at least one.
        waitFor(() -> !versionTabs(overview).isEmpty());
        assertEquals("Main text", fx(() -> ((Label) overview.lookup("#componentNameLabel")).getText()));
        assertEquals(List.of("一校一次", "初稿"), versionTabs(overview));
        back(overview);

        fire(link("TS-0800", "制作文件对比"));
        UINavigationEvent compare = lastNavigation();
        assertEquals(UIMode.REVISE_OVERVIEW_TYPESETTING_FILE_COMPARE, compare.getUIMode());
        assertEquals(200, ((ReviseParam) compare.getParam()).getComponentId());
        assertEquals(UIMode.TYPESETTING_LIST, ((ReviseParam) compare.getParam()).getParentUIMode());
        Parent compareOverview = page(UIMode.REVISE_OVERVIEW_TYPESETTING_FILE_COMPARE);
        waitFor(() -> !versionTabs(compareOverview).isEmpty());
        assertEquals("Main text", fx(() -> ((Label) compareOverview.lookup("#componentNameLabel")).getText()));
        // The file-compare overview shows a single version tab where the typeset overview shows
        // two.
        assertEquals(List.of("一校一次"), versionTabs(compareOverview));
        back(compareOverview);
    }

    @Test
    @Order(5)
    void handInOpensTheCollectPageForTheComponentsTypesettingFiles() throws Exception {
        showList();
        fire(link("TS-0801", "上交制作文件"));
        UINavigationEvent event = lastNavigation();
        assertEquals(UIMode.TYPESETTING_FILE_COLLECT, event.getUIMode());
        CollectController.CollectParam param = (CollectController.CollectParam) event.getParam();
        // TS-0801 belongs to book 100 and component 201, "Cover", and the page is limited to
        // typesetting-file nodes.
        assertEquals(100, param.getBookId());
        assertEquals(201, param.getComponentId());
        assertEquals("Cover", param.getComponentName());
        assertArrayEquals(new NodeType[]{NodeType.TYPESETTINGFILE}, param.getNodeTypes());
        // the collect page shows the book's making-file folder of the component
        Parent collect = page(UIMode.TYPESETTING_FILE_COLLECT);
        // The collect page has its own loading flag, separate from the list's.
        BooleanProperty loading = field(FXMLHelper.getNodeController(collect), "loading");
        waitFor(() -> fx(() -> !loading.get()));
        assertEquals("Tides of the Northern Sea", fx(() -> ((Label) collect.lookup("#resourceNameLabel")).getText()));
        // The tree renders as one top folder holding a "Cover" folder with nothing below it.
        assertEquals("[制作文件库[Cover[]]]", fx(() -> folders(((TreeView<?>) collect.lookup("#bookFsTreeView")).getRoot())));
        // the typesetter's files are checked against the final files: the page offers the check results
        assertTrue(fx(() -> collect.lookup("#checkResultButton").isVisible()));
        back(collect);
    }

    @Test
    @Order(6)
    void downloadMaterialOpensTheMaterialPageOfTheTask() throws Exception {
        showList();
        fire(link("TS-0801", "下载素材"));
        UINavigationEvent event = lastNavigation();
        assertEquals(UIMode.MATERIAL_DOWNLOAD, event.getUIMode());
        DownloadPageParam param = (DownloadPageParam) event.getParam();
        assertEquals(DownloadPageParam.DownloadPageType.MATERIAL_FILES, param.getPageType());
        assertEquals(100, (int) param.getBasicInfo().getBookId());
        assertEquals("Cover", param.getBasicInfo().getComponentName());
        assertEquals("TS-0801", param.getBasicInfo().getOrderNo());
        Parent material = page(UIMode.MATERIAL_DOWNLOAD);
        // The page fills its labels asynchronously, so the test waits for the book name before
        // reading the tree.
        waitFor(() -> fx(() -> "Tides of the Northern Sea".equals(((Label) material.lookup("#printItemNameLabel")).getText())));
        // the material page shows the book with the component's material folder
        assertEquals("[素材文件库[Cover[]]]", fx(() -> folders(((TreeTableView<?>) material.lookup("#treeTableView")).getRoot())));
        back(material);
    }

    @Test
    @Order(7)
    void taskSheetOpensTheTasksSheet() throws Exception {
        showList();
        fire(link("TS-0801", "排版/设计单"));
        // The sheet opens as its own stage, found by a title that carries the typeset number.
        Stage sheet = dialog("排版/设计单 - TS-0801");
        waitFor(() -> fx(() -> "TS-0801".equals(((Label) sheet.getScene().lookup("#typesetNoLabel")).getText())));
        assertEquals("Cover", fx(() -> ((Label) sheet.getScene().lookup("#componentNameLabel")).getText()));
        fx(() -> {
            sheet.close();
            return null;
        });
    }

    @Test
    @Order(8)
    void operationLogShowsTheTasksOperationsNewestFirst() throws Exception {
        showList();
        fire(link("TS-0800", "查看日志"));
        Stage log = dialog("操作日志");
        TableView<?> logTable = fx(() -> (TableView<?>) log.getScene().lookup("#tableView"));
        // Four entries, newest first: the first row's operation is the latest and the fourth row's
        // the earliest.
        waitFor(() -> fx(() -> logTable.getItems().size() == 4));
        assertEquals("添加备注", fx(() -> logTable.getColumns().get(2).getCellData(0)));
        assertEquals("下载素材", fx(() -> logTable.getColumns().get(2).getCellData(3)));

        fx(() -> {
            ((ComboBox<String>) log.getScene().lookup("#operateTypeSel")).setValue("添加备注");
            log.getScene().getRoot().lookupAll(".button").stream().map(n -> (Button) n)
                    .filter(b -> "查询".equals(b.getText())).findFirst().orElseThrow().fire();
            return null;
        });
        waitFor(() -> fx(() -> logTable.getItems().size() == 1));
        assertEquals("Mara Quell", fx(() -> logTable.getColumns().get(1).getCellData(0)));
        fire(button(log, ButtonType.CLOSE));
    }

    @Test
    @Order(9)
    void withdrawTakesBackTheHandedInFile() throws Exception {
        showList();
        // The link is fired later on the FX thread so that this thread stays free to wait for the
        // confirmation alert the click opens and to answer it.
        Platform.runLater(link("TS-0800", "制作文件撤回")::fire);
        fire(button(alert("确定要撤回 \"Main text\" 的制作文件吗?"), ButtonType.OK));
        // After withdrawal the row offers hand-in again instead of withdraw.
        waitFor(() -> links("TS-0800").contains("上交制作文件"));
        // Row 1 in the default order is TS-0800, and column 6 is its hand-in state.
        assertEquals("未上交", fx(() -> table.getColumns().get(6).getCellData(1)));
        assertFalse(links("TS-0800").contains("制作文件撤回"));
    }

    @Test
    @Order(10)
    void withdrawOfAFileWithdrawnMeanwhileIsRefused() throws Exception {
        showList();
        fire(field(list, "historyBookCheckBox"));
        waitLoaded();
        // The link is taken while the row still shows the handed-in state, before the server state
        // changes.
        Hyperlink withdraw = link("TS-0803", "制作文件撤回");
        // withdrawn from elsewhere after the list was shown
        assertTrue(ServiceFactory.defaultInstance().getServiceImpl(TypesettingService.class).cancelUploadTypesetFile(211));

        Platform.runLater(withdraw::fire);
        fire(button(alert("确定要撤回 \"Main text\" 的制作文件吗?"), ButtonType.OK));
        fire(button(alert("制作文件撤回失败！"), ButtonType.OK));
        // Clears the history checkbox again so the list is left unfiltered.
        fire(field(list, "historyBookCheckBox"));
        waitLoaded();
    }

    /** The names of the items below a tree's root, each with the names below it: "[name[...], ...]". */
    private static String folders(TreeItem<?> root) {
        // Recursive: a leaf renders as "[]". A root whose child A holds child B gives "[A[B[]]]".
        // Every item's value must be a BookFsApiJson.
        return root.getChildren().stream().map(item -> ((BookFsApiJson) item.getValue()).getName() + folders(item))
                .collect(Collectors.toList()).toString();
    }

    /** The page the window shows for the mode, once it is shown. */
    private static Parent page(UIMode mode) throws Exception {
        Map<UIMode, Node> pages = field(mainController(main), "uiModeNodeMap");
        // A page counts as shown only once it is in the map and attached to a scene.
        waitFor(() -> fx(() -> pages.get(mode) != null && pages.get(mode).getScene() != null));
        return fx(() -> (Parent) pages.get(mode));
    }

    /** Leaves a page by its 返回 button, as the user does, and waits for the list it comes back to. */
    private static void back(Parent page) throws Exception {
        fire(fx(() -> page.lookupAll(".button").stream().map(n -> (Button) n).filter(b -> "返回".equals(b.getText()))
                .findFirst().orElseThrow()));
        // The table is back in a scene only when the list page is shown again.
        waitFor(() -> fx(() -> table.getScene() != null));
        waitLoaded();
    }

    private static List<String> versionTabs(Parent overview) throws Exception {
        // The tabs are read from the overview controller's field by reflection.
        TabPane tabs = field(FXMLHelper.getNodeController(overview), "proofVersionSwitcher");
        return fx(() -> tabs.getTabs().stream().map(Tab::getText).collect(Collectors.toList()));
    }

    /** Brings the list back as the page the window shows, reloaded. */
    private static void showList() throws Exception {
        fx(() -> {
            EventBus.getInstance().fireEvent(new UINavigationEvent(UIMode.TYPESETTING_LIST));
            return null;
        });
        waitFor(() -> fx(() -> table.getScene() != null));
        waitLoaded();
    }

    /** Waits for the list call's answer and for the rows' links to be laid out. */
    private static void waitLoaded() throws Exception {
        BooleanProperty loading = field(list, "loading");
        waitFor(() -> fx(() -> !loading.get()));
        // The links are built in the cells after the items change. Waiting for the last row's
        // links, or for an empty list, keeps helpers from reading half-built rows.
        waitFor(() -> fx(() -> table.getItems().isEmpty() || !rowLinks(table.getItems().get(table.getItems().size() - 1).getTypesetNo()).isEmpty()));
    }

    private static void setPageSize(int size) throws Exception {
        fx(() -> {
            // Writes the page-size preference, then fires the settings event so that the list
            // reloads with the new size.
            PreferenceManager.settingNode().put("PageSize", String.valueOf(size));
            EventBus.getInstance().fireEvent(new SystemSettingChangedEvent(0));
            return null;
        });
        waitLoaded();
    }

    private static List<String> rows() throws Exception {
        return fx(() -> table.getItems().stream().map(TypesettingSheetApiJson::getTypesetNo).collect(Collectors.toList()));
    }

    private static List<Hyperlink> rowLinks(String typesetNo) {
        // lookupAll also returns hidden links and links in recycled cells, so only visible links
        // are kept, and only in cells whose row item is one of the current items by identity.
        return table.lookupAll(".hyperlink").stream().map(n -> (Hyperlink) n).filter(Node::isVisible).filter(h -> {
            TableCell<?, ?> cell = FXUtil.getAncestorOfClass(TableCell.class, h);
            Object row = cell == null || cell.getTableRow() == null ? null : cell.getTableRow().getItem();
            // a cell not yet laid out again may still show a row of the list's last load
            return row instanceof TypesettingSheetApiJson && typesetNo.equals(((TypesettingSheetApiJson) row).getTypesetNo())
                    && table.getItems().stream().anyMatch(item -> item == row);
        }).collect(Collectors.toList());
    }

    private static List<String> links(String typesetNo) throws Exception {
        return fx(() -> rowLinks(typesetNo).stream().map(Hyperlink::getText).collect(Collectors.toList()));
    }

    private static Hyperlink link(String typesetNo, String text) throws Exception {
        return fx(() -> rowLinks(typesetNo).stream().filter(h -> text.equals(h.getText())).findFirst().orElseThrow());
    }

    private static UINavigationEvent lastNavigation() {
        // Throws when no navigation has been recorded yet.
        return navigations.get(navigations.size() - 1);
    }

    private static Stage alert(String text) throws Exception {
        // Matches a dialog by its exact content text, so the expected text must be written in
        // full.
        return waitForStage(stage -> stage.getScene().getRoot() instanceof DialogPane
                && text.equals(((DialogPane) stage.getScene().getRoot()).getContentText()));
    }
}
