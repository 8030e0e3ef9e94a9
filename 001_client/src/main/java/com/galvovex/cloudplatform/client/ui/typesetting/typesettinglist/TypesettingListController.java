/*
 * Lists typesetting tasks in a table whose rows, page count and order all come from the server.
 * Filter changes, header clicks, the query, reset and refresh buttons, page changes, navigation to
 * the page and a settings change all end in refreshTable. refreshTable numbers each request with
 * loadSn and keeps only the latest reply. It holds `loading` true meanwhile, which disables the
 * buttons and shows the progress box. A successful reply also records its filters, so a row's
 * sheet window can repeat the same search. Each row's links depend on the user's permissions, and
 * onOperation turns a click into a navigation event, a window or a cancel request.
 */
package com.galvovex.cloudplatform.client.ui.typesetting.typesettinglist;

import com.galvovex.cloudplatform.client.common.GlobalVars;
import com.galvovex.cloudplatform.client.common.Permission;
import com.galvovex.cloudplatform.client.common.PreferenceManager;
import com.galvovex.cloudplatform.client.common.control.FilterableSelectBox;
import com.galvovex.cloudplatform.client.common.control.Operation;
import com.galvovex.cloudplatform.client.common.control.OperationParam;
import com.galvovex.cloudplatform.client.common.control.OperationTableCell;
import com.galvovex.cloudplatform.client.common.control.Pager;
import com.galvovex.cloudplatform.client.common.event.EventBus;
import com.galvovex.cloudplatform.client.common.event.EventListenerOwnerDefaultImpl;
import com.galvovex.cloudplatform.client.common.util.FXMLHelper;
import com.galvovex.cloudplatform.client.common.util.FXUtil;
import com.galvovex.cloudplatform.client.common.util.Util;
import com.galvovex.cloudplatform.client.service.ServiceFactory;
import com.galvovex.cloudplatform.client.ui.common.main.UIMode;
import com.galvovex.cloudplatform.client.ui.common.main.header.UINavigationEvent;
import com.galvovex.cloudplatform.client.ui.common.resinfo.DownloadPageParam;
import com.galvovex.cloudplatform.client.ui.common.revise.ReviseParam;
import com.galvovex.cloudplatform.client.ui.common.setting.SystemSettingChangedEvent;
import com.galvovex.cloudplatform.client.ui.publisher.collect.CollectController;
import com.galvovex.cloudplatform.client.ui.publisher.collect.NodeType;
import com.galvovex.cloudplatform.client.ui.typesetting.typesettinglist.log.UploadLogListController;
import com.galvovex.mrp.web.jsonEntity.PagedResult;
import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;
import com.galvovex.mrp.web.jsonEntity.client.TypesettingSheetApiJson;
import com.galvovex.mrp.web.jsonEntity.enumpackage.ComponentState;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.client.InvocationCallback;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * 排版任务: the typesetting company's tasks, filtered, paged and sorted by the server, each leading
 * to the pages of its component.
 */
public class TypesettingListController extends EventListenerOwnerDefaultImpl {

    /** The revise overview of the task's component, in the typesetter's modes. */
    private static final Operation TYPESET = new Operation(UIMode.REVISE_OVERVIEW_TYPESETTING_TYPESET.toString());
    /**
     * onOperation compares operations by identity, so these two instances must be the same ones
     * that operations() puts into each row.
     */
    private static final Operation FILE_COMPARE = new Operation(UIMode.REVISE_OVERVIEW_TYPESETTING_FILE_COMPARE.toString());
    /** The files of a task whose operations its log shows. */
    private static final NodeType[] LOG_NODE_TYPES = {NodeType.MATERIALFILE, NodeType.TYPESETTINGFILE, NodeType.CUR_PROOF_FILE};

    /**
     * Both services are obtained at construction. The publisher call is made synchronously, and
     * the sheet search takes a callback.
     */
    private final TypesettingService typesettingService = ServiceFactory.defaultInstance().getServiceImpl(TypesettingService.class);
    private final PublisherService publisherService = ServiceFactory.defaultInstance().getServiceImpl(PublisherService.class);

    @FXML
    private VBox rootPane;
    @FXML
    private FilterableSelectBox<Publisher> publisherSelectBox;
    @FXML
    private TextField keywordsTextField;
    @FXML
    private ComboBox<ComponentState> componentStatusComBox;
    @FXML
    private ComboBox<Integer> madeFileStateComBox;
    @FXML
    private ComboBox<Integer> typeSetAttachStatusComBox;
    @FXML
    private CheckBox reviseBookCheckBox;
    @FXML
    private CheckBox historyBookCheckBox;
    @FXML
    private Button queryButton;
    @FXML
    private Button resetButton;
    @FXML
    private Button refreshButton;
    @FXML
    private HBox loadProgressBox;
    @FXML
    private TableView<TypesettingSheetApiJson> tableView;
    @FXML
    private TableColumn<TypesettingSheetApiJson, String> typesetNoColumn;
    @FXML
    private TableColumn<TypesettingSheetApiJson, String> bookNameColumn;
    @FXML
    private TableColumn<TypesettingSheetApiJson, String> componentNameColumn;
    @FXML
    private TableColumn<TypesettingSheetApiJson, String> isbnColumn;
    @FXML
    private TableColumn<TypesettingSheetApiJson, String> publisherNameColumn;
    @FXML
    private TableColumn<TypesettingSheetApiJson, String> createTimeColumn;
    @FXML
    private TableColumn<TypesettingSheetApiJson, String> typesetFileStateColumn;
    @FXML
    private TableColumn<TypesettingSheetApiJson, String> typesetAttachStateColumn;
    @FXML
    private TableColumn<TypesettingSheetApiJson, List<Operation>> operationColumn;
    @FXML
    private Pager pager;

    /**
     * Bound in initialize to the buttons, the pager and the progress box. It is true from a
     * request until the latest request's reply arrives.
     */
    private final BooleanProperty loading = new SimpleBooleanProperty(false);
    /**
     * Replaced by the "PageSize" preference on each navigation to the list and on a full settings
     * change, and kept when the preference is absent.
     */
    private int pageSize = 10;
    /** Numbers the requests; a reply to an older one than the latest is dropped. */
    private int loadSn;
    /** The filters of the rows shown, by which the task sheet window finds its sheet again. */
    private String shownKeywords = "";
    /**
     * An empty string means no component state filter, exactly as sent to the server.
     */
    private String shownComponentStatus = "";
    private boolean shownHistoryBook;

    @FXML
    void initialize() {
        // A click on a column header asks the server for the first page in the new order. Setting
        // the policy sorts at once, before the page is shown; it loads when navigated to.
        tableView.setSortPolicy(table -> {
            // Returning true accepts the new order without sorting the items locally. The rows
            // arrive already sorted by the server.
            if (table.getScene() != null) {
                refreshTable(true);
            }
            return true;
        });
        typesetNoColumn.setCellValueFactory(p -> new ReadOnlyStringWrapper(p.getValue().getTypesetNo()));
        bookNameColumn.setCellValueFactory(p -> new ReadOnlyStringWrapper(p.getValue().getBookName()));
        componentNameColumn.setCellValueFactory(p -> new ReadOnlyStringWrapper(p.getValue().getComponentName()));
        isbnColumn.setCellValueFactory(p -> new ReadOnlyStringWrapper(p.getValue().getISBN()));
        publisherNameColumn.setCellValueFactory(p -> new ReadOnlyStringWrapper(p.getValue().getPublisherName()));
        // A missing creation time shows as an empty cell.
        createTimeColumn.setCellValueFactory(p -> new ReadOnlyStringWrapper(p.getValue().getCreateTime() == null ? ""
                : Util.DEFAULT_DATE_TIME_FORMAT.get().format(p.getValue().getCreateTime().getTime())));
        // Sent back takes precedence over uploaded in the file column. The attachment column shows
        // only whether something is uploaded.
        typesetFileStateColumn.setCellValueFactory(p -> new ReadOnlyStringWrapper(p.getValue().isTypeSettingFileSendBack() ? "已退回"
                : p.getValue().isTypeSettingFileUploaded() ? "已上交" : "未上交"));
        typesetAttachStateColumn.setCellValueFactory(p -> new ReadOnlyStringWrapper(p.getValue().isTypeSettingAttachUploaded() ? "已上传" : "未上传"));
        // The links are computed anew each time a cell asks for its value, so they follow the
        // current permissions and the row's upload state.
        operationColumn.setCellValueFactory(p -> new ReadOnlyObjectWrapper<>(operations(p.getValue())));
        operationColumn.setCellFactory(OperationTableCell.forTableColumn(false, this::onOperation));

        // ComponentState.ALL sends no state; the others send their value.
        componentStatusComBox.getItems().addAll(ComponentState.ALL, ComponentState.BEFORE_TYPESETTING, ComponentState.TYPESETTING,
                ComponentState.PROOFREADING, ComponentState.ISSUED);
        // The default branch gives ComponentState.ALL its "全部" text.
        componentStatusComBox.setConverter(FXUtil.createStringConverter(state -> {
            switch (state) {
                case BEFORE_TYPESETTING:
                    return "待排版";
                case TYPESETTING:
                    return "排版中";
                case PROOFREADING:
                    return "审校中";
                case ISSUED:
                    return "已签发";
                default:
                    return "全部";
            }
        }));
        componentStatusComBox.setValue(ComponentState.ALL);
        // -1 means all states. 0, 1 and 2 are sent to the server unchanged.
        madeFileStateComBox.getItems().addAll(-1, 0, 1, 2);
        madeFileStateComBox.setConverter(FXUtil.createStringConverter(state -> state == 0 ? "未上交" : state == 1 ? "已上交" : state == 2 ? "已退回" : "全部"));
        madeFileStateComBox.setValue(-1);
        // -1 means all, and 0 or 1 are sent unchanged.
        typeSetAttachStatusComBox.getItems().addAll(-1, 0, 1);
        typeSetAttachStatusComBox.setConverter(FXUtil.createStringConverter(state -> state == 0 ? "未上传" : state == 1 ? "已上传" : "全部"));
        typeSetAttachStatusComBox.setValue(-1);
        // Registered after the initial values are set, so setting up the combo boxes triggers no
        // load. Each later change reloads from page 0. The keywords field and the two check boxes
        // have no listener and only take effect on the next load.
        componentStatusComBox.valueProperty().addListener(o -> refreshTable(true));
        madeFileStateComBox.valueProperty().addListener(o -> refreshTable(true));
        typeSetAttachStatusComBox.valueProperty().addListener(o -> refreshTable(true));
        publisherSelectBox.selectedItemProperty().addListener(o -> refreshTable(true));
        publisherSelectBox.setStringConverter(FXUtil.createStringConverter(Publisher::getName));

        queryButton.disableProperty().bind(loading);
        resetButton.disableProperty().bind(loading);
        refreshButton.disableProperty().bind(loading);
        pager.disableButtonsProperty().bind(loading);
        loadProgressBox.visibleProperty().bind(loading);

        // Registered with this controller as the owner of the listeners.
        EventBus.getInstance().addEventListener(UINavigationEvent.class, this::onUINavigation, this);
        EventBus.getInstance().addEventListener(SystemSettingChangedEvent.class, this::onSystemSettingChange, this);
    }

    /** Reloads the current page each time the page is shown. */
    private void onUINavigation(UINavigationEvent event) {
        // Only for this list's mode, and only with a logged-in user (id above 0).
        if (event.getUIMode() == UIMode.TYPESETTING_LIST && GlobalVars.getLoginUserId() > 0) {
            pageSize = PreferenceManager.settingNode().getInt("PageSize", pageSize);
            // Fetched once, synchronously. If the reply is missing or has no data, the box stays
            // empty and the fetch is tried again on the next navigation.
            if (publisherSelectBox.getItems().isEmpty()) {
                ClientResponse<List<Publisher>> publishers = publisherService.getPublisherList();
                if (publishers != null && publishers.getData() != null) {
                    publisherSelectBox.getItems().setAll(publishers.getData());
                }
            }
            // Keeps the current page, so returning to the list shows the same page again.
            refreshTable(false);
        }
    }

    private void onSystemSettingChange(SystemSettingChangedEvent event) {
        // Only a change of every setting triggers this reload.
        if (event.getChanged() == SystemSettingChangedEvent.ALL && GlobalVars.getLoginUserId() > 0) {
            pageSize = PreferenceManager.settingNode().getInt("PageSize", pageSize);
            // Goes back to page 0, because the page count is recomputed from the new page size.
            refreshTable(true);
        }
    }

    /** The row's links, by the user's permissions and the state of its typesetting file. */
    private List<Operation> operations(TypesettingSheetApiJson task) {
        // The order of the adds is the order of the links in the cell.
        List<Operation> operations = new ArrayList<>();
        if (GlobalVars.hasPermission(Permission.排版_查看)) {
            operations.add(Operation.TYPE_SET);
        }
        if (GlobalVars.hasPermission(Permission.排版_任务资源)) {
            operations.add(TYPESET);
        }
        if (GlobalVars.hasPermission(Permission.排版_下载素材)) {
            operations.add(Operation.DOWNLOAD_MATERIAL);
        }
        if (GlobalVars.hasPermission(Permission.排版_上传制作文件)) {
            // An uploaded file offers compare and cancel. Otherwise the row offers upload instead.
            if (task.isTypeSettingFileUploaded()) {
                operations.add(FILE_COMPARE);
                operations.add(Operation.CANCEL_UPLOAD_TYPESETTING_FILE);
            } else {
                operations.add(Operation.UPLOAD_TYPESETTING_FILE);
            }
        }
        if (GlobalVars.hasPermission(Permission.排版_查看日志)) {
            operations.add(Operation.VIEW_LOG);
        }
        return operations;
    }

    /**
     * Returns null, as the callback's Void type requires.
     */
    private Void onOperation(OperationParam<TypesettingSheetApiJson> param) {
        TypesettingSheetApiJson task = param.getRowValue();
        Operation operation = param.getOperation();
        if (operation == TYPESET || operation == FILE_COMPARE) {
            // The component's id goes with the navigation, and the list is recorded as the parent
            // mode. The two operations differ only in the mode chosen below.
            ReviseParam reviseParam = new ReviseParam(task.getComponentId(), null);
            reviseParam.setParentUIMode(UIMode.TYPESETTING_LIST);
            UIMode mode = operation == TYPESET ? UIMode.REVISE_OVERVIEW_TYPESETTING_TYPESET : UIMode.REVISE_OVERVIEW_TYPESETTING_FILE_COMPARE;
            EventBus.getInstance().fireEvent(new UINavigationEvent(mode, reviseParam));
        } else if (operation == Operation.UPLOAD_TYPESETTING_FILE) {
            CollectController.CollectParam collectParam = new CollectController.CollectParam(task.getBookId(), task.getComponentId(),
                    task.getComponentName(), NodeType.TYPESETTINGFILE);
            EventBus.getInstance().fireEvent(new UINavigationEvent(UIMode.TYPESETTING_FILE_COLLECT, collectParam, "制作文件上传"));
        } else if (operation == Operation.DOWNLOAD_MATERIAL) {
            EventBus.getInstance().fireEvent(new UINavigationEvent(UIMode.MATERIAL_DOWNLOAD, new DownloadPageParam(task), "素材下载"));
        } else if (operation == Operation.TYPE_SET) {
            // Passes the filters of the rows on display, not the fields as they are now, so the
            // window searches the same rows even if the fields were edited after the last load.
            TypesetSheetViewController.showPrintSheet(task.getTypesetNo(), shownKeywords, shownComponentStatus, shownHistoryBook);
        } else if (operation == Operation.CANCEL_UPLOAD_TYPESETTING_FILE) {
            // The window asks for confirmation first. The cancel call is synchronous. On success
            // the current page is reloaded, so the row shows its upload link again.
            if (FXUtil.showConfirm(rootPane.getScene().getWindow(), "确定要撤回 \"" + task.getComponentName() + "\" 的制作文件吗?")) {
                if (typesettingService.cancelUploadTypesetFile(task.getComponentId())) {
                    refreshTable(false);
                } else {
                    FXUtil.showAlert(Alert.AlertType.ERROR, rootPane.getScene().getWindow(), "制作文件撤回失败！");
                }
            }
        } else if (operation == Operation.VIEW_LOG) {
            FXMLHelper.LoadResult result = FXMLHelper.loadFXML(getClass(), "/fxml/typesetting/UploadLogList.fxml");
            UploadLogListController controller = result.getController();
            // The dialog is limited to this task's book, component and the file types in
            // LOG_NODE_TYPES.
            controller.setBookId(task.getBookId(), task.getComponentId(), LOG_NODE_TYPES);
            controller.showDialog(rootPane.getScene().getWindow());
        }
        return null;
    }

    @FXML
    void onQuery() {
        refreshTable(true);
    }

    @FXML
    void onReset() {
        // Each combo box and publisher change below that alters a value fires its own reload. Only
        // the last request's reply is shown, because loadSn drops the earlier ones.
        keywordsTextField.clear();
        publisherSelectBox.setSelectedItem(null);
        reviseBookCheckBox.setSelected(false);
        historyBookCheckBox.setSelected(false);
        componentStatusComBox.setValue(ComponentState.ALL);
        madeFileStateComBox.setValue(-1);
        typeSetAttachStatusComBox.setValue(-1);
        refreshTable(true);
    }

    @FXML
    void onRefresh() {
        refreshTable(false);
    }

    @FXML
    void onPageChange() {
        refreshTable(false);
    }

    /** Asks the server for the current page under the filters and the sort column's order. */
    private void refreshTable(boolean gotoFirstPage) {
        if (gotoFirstPage) {
            // Reset before the page is read for the request, so the new request asks for page 0.
            pager.setCurrentPage(0);
        }
        // Captured by the callbacks. A reply whose number no longer equals the field belongs to a
        // superseded request.
        int loadSn = ++this.loadSn;
        String sortColumn = "";
        String sortDir = "";
        // Only the first sort column is used. Its user data is sent as the sort key and must be a
        // String for the cast. Its sort type gives "asc" or "desc".
        if (!tableView.getSortOrder().isEmpty()) {
            TableColumn<TypesettingSheetApiJson, ?> column = tableView.getSortOrder().get(0);
            sortColumn = (String) column.getUserData();
            sortDir = column.getSortType() == TableColumn.SortType.ASCENDING ? "asc" : "desc";
        }
        String keywords = keywordsTextField.getText().trim();
        ComponentState componentState = componentStatusComBox.getValue();
        // ALL or no value sends "", meaning no filter. Any other state sends its numeric value as
        // text.
        String componentStatus = componentState == null || componentState == ComponentState.ALL ? "" : String.valueOf(componentState.getValue());
        // 0 stands for no publisher selected.
        int publisherId = publisherSelectBox.getSelectedItem() == null ? 0 : publisherSelectBox.getSelectedItem().getId();
        boolean historyBook = historyBookCheckBox.isSelected();
        // The old rows are cleared at once, so they are not shown while the new page loads.
        tableView.getItems().clear();
        loading.set(true);
        typesettingService.getTypesettingSheets(pager.getCurrentPage(), pageSize, componentStatus, keywords, publisherId, sortColumn, sortDir,
                madeFileStateComBox.getValue(), typeSetAttachStatusComBox.getValue(), reviseBookCheckBox.isSelected() ? 1 : 0,
                historyBook ? 1 : 0, new InvocationCallback<ClientResponse<PagedResult<TypesettingSheetApiJson>>>() {
                    @Override
                    public void completed(ClientResponse<PagedResult<TypesettingSheetApiJson>> resp) {
                        // The reply is handled on the FX thread, because it touches the table, the
                        // pager and the `loading` flag.
                        Platform.runLater(() -> {
                            // A stale reply is dropped without touching `loading`, which the newer
                            // request still holds.
                            if (loadSn != TypesettingListController.this.loadSn) {
                                return;
                            }
                            loading.set(false);
                            if (resp == null || resp.getCode() != 0 || resp.getData() == null) {
                                // On an error the table stays empty and the pager shows no pages.
                                pager.setTotalPageCount(0);
                                return;
                            }
                            // The shown filters are updated only when rows are actually shown.
                            shownKeywords = keywords;
                            shownComponentStatus = componentStatus;
                            shownHistoryBook = historyBook;
                            tableView.getItems().setAll(resp.getData().getResult());
                            int total = resp.getData().getTotal();
                            // Rounds up. Total 23 with page size 10 gives 3 pages, and total 0
                            // gives 0 pages.
                            pager.setTotalPageCount((total + pageSize - 1) / pageSize);
                        });
                    }

                    @Override
                    public void failed(Throwable throwable) {
                        Platform.runLater(() -> {
                            // On failure only the latest request clears `loading`. The table stays
                            // empty and the page count is left as it was.
                            if (loadSn == TypesettingListController.this.loadSn) {
                                loading.set(false);
                            }
                        });
                    }
                });
    }
}
