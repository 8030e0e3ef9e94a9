/*
 * Backs a paged list of printing orders for a print shop. `initialize` wires each table column to
 * a `DistributedPrintingViewJson` row, registers per-row operation handlers, builds a column
 * chooser and restores column layout from `Preferences`. Every query goes through `refreshTable`:
 * it reads the filter controls and pager, calls the order service asynchronously, and fills the
 * table on the JavaFX thread. `loadSn` discards replies that are no longer current, and `loading`
 * disables the controls while a request is pending. `skipEvent` stops width listeners from saving
 * widths that the code sets itself. EventBus navigation, login and setting events reload the page
 * size, the publisher list and the table.
 */
package com.galvovex.cloudplatform.client.ui.printer.orderlist;

import com.galvovex.cloudplatform.client.common.GlobalVars;
import com.galvovex.cloudplatform.client.common.Permission;
import com.galvovex.cloudplatform.client.common.PreferenceManager;
import com.galvovex.cloudplatform.client.common.control.FilterableSelectBox;
import com.galvovex.cloudplatform.client.common.control.Operation;
import com.galvovex.cloudplatform.client.common.control.OperationParam;
import com.galvovex.cloudplatform.client.common.control.OperationTableCell;
import com.galvovex.cloudplatform.client.common.control.Pager;
import com.galvovex.cloudplatform.client.common.control.PopupButton;
import com.galvovex.cloudplatform.client.common.dialog.DialogBuilder;
import com.galvovex.cloudplatform.client.common.event.EventBus;
import com.galvovex.cloudplatform.client.common.event.EventListenerOwnerDefaultImpl;
import com.galvovex.cloudplatform.client.common.util.FXMLHelper;
import com.galvovex.cloudplatform.client.common.util.FXUtil;
import com.galvovex.cloudplatform.client.common.util.Util;
import com.galvovex.cloudplatform.client.service.ServiceFactory;
import com.galvovex.cloudplatform.client.ui.common.fileoverview.FileOverviewParam;
import com.galvovex.cloudplatform.client.ui.common.fileoverview.FileOverviewUI;
import com.galvovex.cloudplatform.client.ui.common.login.LoginEvent;
import com.galvovex.cloudplatform.client.ui.common.main.UIMode;
import com.galvovex.cloudplatform.client.ui.common.main.header.UINavigationEvent;
import com.galvovex.cloudplatform.client.ui.common.resinfo.DownloadPageParam;
import com.galvovex.cloudplatform.client.ui.common.revise.ReviseService;
import com.galvovex.cloudplatform.client.ui.common.revise.sharefileselect.ShareFolderSelectController;
import com.galvovex.cloudplatform.client.ui.common.setting.SystemSettingChangedEvent;
import com.galvovex.cloudplatform.client.ui.publisher.collect.CollectController;
import com.galvovex.cloudplatform.client.ui.typesetting.typesettinglist.Publisher;
import com.galvovex.cloudplatform.client.ui.typesetting.typesettinglist.PublisherService;
import com.galvovex.mrp.web.jsonEntity.PagedResult;
import com.galvovex.mrp.web.jsonEntity.client.BookComponentApiJson;
import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;
import com.galvovex.mrp.web.jsonEntity.printBill.DistributedPrintingViewJson;
import com.galvovex.mrp.web.jsonEntity.proof.ProofVersionJson;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.UndeclaredThrowableException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Accordion;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumnBase;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Callback;

import javax.ws.rs.client.InvocationCallback;

/**
 * 印厂印刷
 */
public class OrderListController extends EventListenerOwnerDefaultImpl {

    /**
     * Rows requested per page. It starts at 10 and is replaced by the stored "PageSize" preference
     * in `loadPageSizeSetting`. The same value is used both in the request and when the page count
     * is computed from the returned total.
     */
    private int pageSize = 10;

    /**
     * Static, so every instance of this controller shares it. It is written when the view leaves
     * its scene and read again in `onUINavigation`.
     */
    private static int curPageIndex = 0;

    /**
     * The service instances are fetched once from `ServiceFactory` when the controller is
     * constructed, before any FXML field is injected.
     */
    private OrderClientService orderService = ServiceFactory.defaultInstance().getServiceImpl(OrderClientService.class);
    private PublisherService publisherService = ServiceFactory.defaultInstance().getServiceImpl(PublisherService.class);
    private ReviseService reviseService = ServiceFactory.defaultInstance().getServiceImpl(ReviseService.class);

    /**
     * Last response from `getPublisherList`, kept after `refreshPublisher` has copied its data
     * into the publisher box.
     */
    private ClientResponse<List<Publisher>> publishers;

    @FXML
    private GridPane gridPane;
    @FXML
    private FilterableSelectBox<Publisher> publisherSelectBox;
    @FXML
    private ToggleGroup dateToggleGroup;
    @FXML
    private ToggleButton weekToggleButton;
    @FXML
    private TextField keywordsTextField;
    @FXML
    private DatePicker startDatePicker;
    @FXML
    private DatePicker endDatePicker;
    @FXML
    private Pager pager;
    @FXML
    private TableView<DistributedPrintingViewJson> tableView;
    @FXML
    private VBox columnsMenuBox;
    @FXML
    private ComboBox<Integer> printShopAttachStatusComBox;
    @FXML
    private ComboBox<Integer> printTypeComBox;
    @FXML
    private CheckBox reviseBookCheckBox;
    @FXML
    private CheckBox historyBookCheckBox;

    @FXML
    private TableColumn<DistributedPrintingViewJson, String> isHistoryBookColumn;
    @FXML
    private TableColumn<DistributedPrintingViewJson, String> reviseFlagTableColumn;
    @FXML
    private TableColumn<DistributedPrintingViewJson, EncryptFileInfo> flagTableColumn;
    @FXML
    private TableColumn<DistributedPrintingViewJson, String> numTableColumn;
    @FXML
    private TableColumn<DistributedPrintingViewJson, String> nameTableColumn;
    @FXML
    private TableColumn<DistributedPrintingViewJson, String> isbnTableColumn;
    @FXML
    private TableColumn<DistributedPrintingViewJson, String> publisherColumn;
    @FXML
    private TableColumn<DistributedPrintingViewJson, String> categoryNamePathColumn;
    @FXML
    private TableColumn<DistributedPrintingViewJson, String> additionalCodeTableColumn;
    @FXML
    private TableColumn<DistributedPrintingViewJson, String> bookNumberColumn;
    @FXML
    private TableColumn<DistributedPrintingViewJson, String> topicNumColumn;
    @FXML
    private TableColumn<DistributedPrintingViewJson, String> bookEditionColumn;
    @FXML
    private TableColumn<DistributedPrintingViewJson, String> printTimesColumn;
    @FXML
    private TableColumn<DistributedPrintingViewJson, String> bookPriceColumn;
    @FXML
    private TableColumn<DistributedPrintingViewJson, String> bookPrintNumColumn;
    @FXML
    private TableColumn<DistributedPrintingViewJson, String> resourceTypeTableColumn;
    @FXML
    private TableColumn<DistributedPrintingViewJson, List<Comp>> componentsTableColumn;
    @FXML
    private TableColumn<DistributedPrintingViewJson, List<Operation>> printAttachmentsColumn;
    @FXML
    private TableColumn<DistributedPrintingViewJson, String> printTypeColumn;
    @FXML
    private TableColumn<DistributedPrintingViewJson, String> handoutTimeTableColumn;
    @FXML
    private TableColumn<DistributedPrintingViewJson, String> createPeopleColumn;
    @FXML
    private TableColumn<DistributedPrintingViewJson, String> issuedNameColumn;
    @FXML
    private TableColumn<DistributedPrintingViewJson, String> issuedTimeColumn;
    @FXML
    private TableColumn<DistributedPrintingViewJson, String> sizeTableColumn;
    @FXML
    private TableColumn<DistributedPrintingViewJson, String> statusColumn;
    @FXML
    private TableColumn<DistributedPrintingViewJson, String> printerDownloadColumn;
    @FXML
    private TableColumn<DistributedPrintingViewJson, String> printerAttachStatusColumn;
    @FXML
    private TableColumn<DistributedPrintingViewJson, List<Operation>> collagePrintingTaskColumn;
    @FXML
    private TableColumn<DistributedPrintingViewJson, List<Operation>> operationTableColumn;

    @FXML
    private Button queryButton;
    @FXML
    private Button resetButton;
    @FXML
    private Button refreshButton;
    @FXML
    private Button importFileButton;
    @FXML
    private HBox loadProgressBox;

    /**
     * F5 and page-key combinations come from the FXML. They are put on the scene's accelerators
     * only while the grid pane is attached to a scene.
     */
    @FXML
    private KeyCodeCombination keyCodeComF5;
    @FXML
    private KeyCodeCombination keyCodeCombPageUp;
    @FXML
    private KeyCodeCombination keyCodeCombPageDown;

    /**
     * Sequence number of the latest query. Each `refreshTable` call increments it and captures the
     * new value, and a reply whose captured value differs is ignored. For example, queries 5 and 6
     * are sent quickly one after the other; if the reply to 5 arrives after 6 was issued, it is
     * dropped, so the table only ever shows the latest query.
     */
    private int loadSn;

    /**
     * True while a query is outstanding. `initBindings` binds the disable state of the filter
     * controls and pager, and the visibility of the progress box, to it.
     */
    private BooleanProperty loading = new SimpleBooleanProperty(false);

    /**
     * Raised while the code itself changes preferred widths, so that `saveColumnWidths`, which
     * runs on every width change, does not store intermediate values.
     */
    private boolean skipEvent = false;
    /**
     * UI mode from the most recent navigation event. The operation column reads it when deciding
     * whether to offer the print-shop attachment upload.
     */
    private UIMode uimode;

    @FXML
    void initialize() {
        // The batch import button is shown only to users holding the batch-import permission; its
        // disable state is bound to `loading` later, in `initBindings`.
        importFileButton.setVisible(GlobalVars.hasPermission(Permission.印厂_文件批量导入));
        // Replaces the table's own sort policy. Clicking a header therefore does not sort the
        // loaded rows locally; it reruns the query from the first page, and `refreshTable` sends
        // the first sort column's user data and direction to the server. Returning true reports
        // the sort as done.
        tableView.sortPolicyProperty().set(new Callback<TableView<DistributedPrintingViewJson>, Boolean>() {
            @Override
            public Boolean call(TableView<DistributedPrintingViewJson> param) {
                refreshTable(true);
                return true;
            }
        });
        // Tracks attachment to a scene so that the keyboard accelerators exist only while this
        // view is shown and are taken off the scene it leaves.
        gridPane.sceneProperty().addListener(new ChangeListener<Scene>() {
            @Override
            public void changed(ObservableValue<? extends Scene> observable, Scene oldValue, Scene newValue) {
                if (newValue == null) {
                    // Leaving the scene stores the current page in the static `curPageIndex`
                    // before the accelerators are removed below.
                    curPageIndex = pager.getCurrentPage();
                }
                if (newValue != null) {
                    // F5 reruns the query from the first page, the same as pressing query.
                    newValue.getAccelerators().put(keyCodeComF5, (Runnable) () -> refreshTable(true));
                    // Page Up moves back one page only when not already on the first page, then
                    // reloads without resetting the page.
                    newValue.getAccelerators().put(keyCodeCombPageUp, (Runnable) () -> {
                        int pageIndex = pager.getCurrentPage();
                        if (pageIndex > 0) {
                            pageIndex--;
                            pager.setCurrentPage(pageIndex);
                            refreshTable(false);
                        }
                    });
                    newValue.getAccelerators().put(keyCodeCombPageDown, (Runnable) () -> {
                        int pageIndex = pager.getCurrentPage();
                        // Page Down stops on the last page. With 3 pages the last index is 2, and
                        // 2 < 3 - 1 fails, so nothing happens there.
                        if (pageIndex < pager.getTotalPageCount() - 1) {
                            pageIndex++;
                            pager.setCurrentPage(pageIndex);
                            refreshTable(false);
                        }
                    });
                } else if (oldValue != null) {
                    // Removing the combinations from the old scene keeps that scene from still
                    // triggering refreshes on this controller after the view is gone.
                    oldValue.getAccelerators().remove(keyCodeComF5);
                    oldValue.getAccelerators().remove(keyCodeCombPageUp);
                    oldValue.getAccelerators().remove(keyCodeCombPageDown);
                }
            }
        });

        // Bindings are made before any handler below can call `refreshTable` and set `loading`.
        initBindings();
        // Packs the row's type, print copies, authorised shop name, begin time and end time into
        // one `EncryptFileInfo`, so the cell can decide which icons to draw from a single value.
        flagTableColumn.setCellValueFactory(param -> {
            DistributedPrintingViewJson dis = param.getValue();
            EncryptFileInfo info = new EncryptFileInfo(dis.getType(),
                    dis.getPrintCopies(),
                    dis.getPrintingShopName(),
                    dis.getBeginTime(),
                    dis.getEndTime());
            return new ReadOnlyObjectWrapper<>(info);
        });

        // Resource type 3 gets one icon whose click names the authorised print shop. Type 2 gets a
        // time icon when both times are set and a copies icon when the copies count is positive.
        // Any other type gets an empty box.
        flagTableColumn.setCellFactory(column -> {
            return new TableCell<DistributedPrintingViewJson, EncryptFileInfo>() {
                @Override
                protected void updateItem(EncryptFileInfo item, boolean empty) {
                    // Cells are reused across rows, so text and graphic are cleared first;
                    // otherwise an empty or plain row could keep another row's icons.
                    setText("");
                    setGraphic(null);
                    if (item != null && !empty) {
                        HBox box = new HBox(5);
                        box.setAlignment(Pos.CENTER);

                        if (item.getResourceType() == 3) {
                            Button btn1 = new Button("");
                            btn1.setStyle("-fx-pref-width: 20px;" +
                                    "-fx-pref-height:20px;" +
                                    "-fx-alignment: center; -fx-background-image: url('/images/printer/safeflag.png');" +
                                    " -fx-background-size: 20px;" +
                                    " -fx-background-repeat: no-repeat;" +
                                    "-fx-background-insets: 0px;" +
                                    "-fx-border-color: transparent;" +
                                    "-fx-padding: 0px");
                            btn1.setTooltip(new Tooltip("专用定点加密印制单"));
                            btn1.setOnAction(new EventHandler<ActionEvent>() {
                                @Override
                                public void handle(ActionEvent event) {
                                    // The alert is given an empty button array and is owned by the
                                    // grid pane's window, so it is modal to this view and shows
                                    // only the authorised shop name.
                                    Alert alert = new Alert(Alert.AlertType.CONFIRMATION, "授权印厂 ：" + item.getPrintingShopName(), new ButtonType[0]);
                                    alert.setTitle("提示");
                                    alert.setHeaderText(null);
                                    alert.setGraphic(null);
                                    alert.initOwner(gridPane.getScene().getWindow());
                                    alert.showAndWait();
                                }
                            });
                            box.getChildren().add(btn1);

                        } else if (item.getResourceType() == 2) {
                            if (item.getStartTime() != null && item.getEndTime() != null) {
                                Button button = new Button("");
                                button.setStyle(" -fx-pref-width: 20px;" +
                                        "-fx-pref-height:20px;" +
                                        "-fx-alignment:center-left; -fx-background-image: url('/images/printer/TimeEncryptFile.png');" +
                                        " -fx-background-size: 20px;" +
                                        " -fx-background-repeat: no-repeat;" +
                                        "-fx-background-insets: 0px;" +
                                        "-fx-border-color: transparent;" +
                                        "-fx-padding: 0px");
                                button.setTooltip(new Tooltip("专用时间加密印制单"));
                                button.setOnAction(new EventHandler<ActionEvent>() {
                                    @Override
                                    public void handle(ActionEvent event) {
                                        // A new formatter is made on each click with a
                                        // year-month-day pattern; start and end are joined with a
                                        // hyphen in the message.
                                        DateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日");
                                        String start = sdf.format(item.getStartTime().getTime().getTime());
                                        String end = sdf.format(item.getEndTime().getTime());
                                        Alert alert = new Alert(Alert.AlertType.CONFIRMATION, "授权时间 ：" + start + "-" + end, new ButtonType[0]);
                                        alert.setTitle("提示");
                                        alert.setHeaderText(null);
                                        alert.setGraphic(null);
                                        alert.initOwner(gridPane.getScene().getWindow());
                                        alert.showAndWait();
                                    }
                                });

                                box.getChildren().add(button);
                            }
                            // The copies badge appears only for a positive count. A null
                            // printCopies shows no badge.
                            if (item.getPrintCopies() != null && item.getPrintCopies() > 0) {
                                Button btn = new Button("");
                                btn.setStyle(" -fx-pref-width: 20px;" +
                                        "-fx-pref-height:28px;" +
                                        "-fx-alignment:center-right; -fx-background-image: url('/images/printer/PrintNumEncryptFile.png');" +
                                        " -fx-background-size: 20px;" +
                                        " -fx-background-repeat: no-repeat;" +
                                        "-fx-background-insets: 0px;" +
                                        "-fx-padding: 0px;" +
                                        "-fx-border-color: transparent;" +
                                        "-fx-padding: 0px");
                                btn.setTooltip(new Tooltip("专用份数加密印制单"));
                                btn.setOnAction(new EventHandler<ActionEvent>() {
                                    @Override
                                    public void handle(ActionEvent event) {
                                        Alert alert = new Alert(Alert.AlertType.CONFIRMATION, "授权份数 ： " + item.getPrintCopies() + "份", new ButtonType[0]);
                                        alert.setTitle("提示");
                                        alert.setHeaderText(null);
                                        alert.setGraphic(null);
                                        alert.initOwner(gridPane.getScene().getWindow());
                                        alert.showAndWait();
                                    }
                                });

                                box.getChildren().add(btn);
                            }
                        }
                        setGraphic(box);
                    }
                }
            };
        });
        // The history flag becomes the string "1" or "0", so the cell factory below can compare
        // text.
        isHistoryBookColumn.setCellValueFactory(param ->
                new ReadOnlyStringWrapper(param.getValue().getIsHistoryBook() ? "1" : "0"));

        isHistoryBookColumn.setCellFactory(new Callback<TableColumn<DistributedPrintingViewJson, String>, TableCell<DistributedPrintingViewJson, String>>() {
            @Override
            public TableCell<DistributedPrintingViewJson, String> call(TableColumn<DistributedPrintingViewJson, String> column) {
                return new TableCell<DistributedPrintingViewJson, String>() {
                    @Override
                    protected void updateItem(String item, boolean empty) {
                        // Only "1" gets the small flag button, whose click shows an information
                        // alert. Anything else clears text, style and graphic so a reused cell
                        // loses the button.
                        if ("1".equals(item)) {
                            Button button = new Button("");
                            button.setMinSize(10,20);
                            button.setMaxSize(10,20);
                            button.setPrefSize(10,20);
                            button.setPadding(new Insets(0,0,0,0));
                            button.setStyle("-fx-cursor:pointer;-fx-border-color:transparent;-fx-alignment: center; -fx-graphic: url('/images/printer/flag.png')");
                            setGraphic(button);
                            button.setOnAction(new EventHandler<ActionEvent>() {
                                @Override
                                public void handle(ActionEvent event) {
                                    FXUtil.showAlert(Alert.AlertType.INFORMATION, gridPane.getScene().getWindow(), "该图书为历史图书！");
                                }
                            });

                        } else {
                            setText("");
                            setStyle("");
                            setGraphic(null);
                        }
                    }
                };
            }
        });

        // The value is the book id as text when the row has a positive revise media id, otherwise
        // an empty string.
        reviseFlagTableColumn.setCellValueFactory(param ->
                new ReadOnlyStringWrapper(param.getValue().getReviseMediaId() > 0 ? param.getValue().getBookId() + "" : ""));

        reviseFlagTableColumn.setCellFactory(column -> new TableCell<DistributedPrintingViewJson, String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                // The null and empty checks come before `parseInt`, so parsing only sees a
                // non-empty id. Otherwise the button passes the book id text to
                // `PrintSheetController.showReviseMediaDetail`.
                if (item == null || item.isEmpty() || Integer.parseInt(item) <= 0 || empty) {
                    setText("");
                    setStyle("");
                    setGraphic(null);
                } else {
                    Button button = new Button("");
                    button.setStyle("-fx-alignment: center; -fx-graphic: url('/images/printer/revise.png')");
                    setGraphic(button);
                    button.setOnAction(new EventHandler<ActionEvent>() {
                        @Override
                        public void handle(ActionEvent event) {
                            PrintSheetController.showReviseMediaDetail(item);
                        }
                    });
                }
            }
        });
        // Plain text columns from here on copy one string property of the row each, without
        // formatting.
        numTableColumn.setCellValueFactory(param ->
        new ReadOnlyStringWrapper(param.getValue().getPrintingNo()));

        nameTableColumn.setCellValueFactory(param ->
        new ReadOnlyStringWrapper(param.getValue().getBookName()));

        isbnTableColumn.setCellValueFactory(param ->
        new ReadOnlyStringWrapper(param.getValue().getISBN()));

        publisherColumn.setCellValueFactory(param ->
        new ReadOnlyStringWrapper(param.getValue().getPublisherName()));

        categoryNamePathColumn.setCellValueFactory(param ->
        new ReadOnlyStringWrapper(param.getValue().getCategoryNamePath()));

        printTimesColumn.setCellValueFactory(param ->
        new ReadOnlyStringWrapper(param.getValue().getPrintTimes()));

        bookPriceColumn.setCellValueFactory(param ->
        new ReadOnlyStringWrapper(param.getValue().getBookPrice()));

        bookPrintNumColumn.setCellValueFactory(param ->
        new ReadOnlyStringWrapper(param.getValue().getBookPrintNum()));

        createPeopleColumn.setCellValueFactory(param ->
        new ReadOnlyStringWrapper(param.getValue().getCreatePeople()));

        issuedNameColumn.setCellValueFactory(param ->
        new ReadOnlyStringWrapper(param.getValue().getIssuedName()));

        // A set issued time is shown as date and time on two lines, using the shared formats in
        // `Util`; a null time shows an empty cell.
        issuedTimeColumn.setCellValueFactory(param -> {
            String time = param.getValue().getIssuedTime() == null ? "" : Util.DEFAULT_DATE_FORMAT.get().format(param.getValue().getIssuedTime().getTime()) + "\n" +
                    Util.DEFAULT_TIME_FORMAT.get().format(param.getValue().getIssuedTime().getTime());
            return new ReadOnlyStringWrapper(time);

        });

        additionalCodeTableColumn.setCellValueFactory(param ->
        new ReadOnlyStringWrapper(param.getValue().getAdditionalCode()));

        bookNumberColumn.setCellValueFactory(param ->
        new ReadOnlyStringWrapper(param.getValue().getBookNumber()));

        bookEditionColumn.setCellValueFactory(param ->
        new ReadOnlyStringWrapper(param.getValue().getBookEdition()));

        topicNumColumn.setCellValueFactory(param ->
        new ReadOnlyStringWrapper(param.getValue().getTopicNum()));

        // `colPrint` 1 takes precedence and shows the process-information label. Otherwise type 1
        // shows the final-file label, and every other type shows the secure-printing-file label.
        resourceTypeTableColumn.setCellValueFactory(param -> {
            if (param.getValue().getColPrint().equals(1)) {
                return new ReadOnlyStringWrapper("工艺信息");
            }
            return new ReadOnlyStringWrapper(param.getValue().getType() == 1 ? "终稿文件" : "安全印制文件");
        });

        // With batch status 0, each name in `getCompNameListList` becomes a `Comp`, marked removed
        // if it appears in the abandoned or the removed list. For example, names [A, B, C] with
        // removed list [B] give A and C plain and B marked. Any other batch status yields a single
        // unmarked entry.
        componentsTableColumn.setCellValueFactory(param -> {
            List<Comp> compList = new ArrayList<>();
            DistributedPrintingViewJson dis = param.getValue();
            if (dis.getBatchStatus() == 0) {
                List<String> removeList = dis.getRemoveCompNameListList();
                List<String> abandonedList = dis.getAbandonedNameList();
                List<String> list = dis.getCompNameListList();
                // The loop runs over the row's component name list directly, while the abandoned
                // and removed lists are each checked for null before use.
                for (String compName : list) {
                    if ((abandonedList != null && abandonedList.contains(compName))
                            || (removeList != null && removeList.contains(compName))) {
                        compList.add(new Comp(compName, true));
                    } else {
                        compList.add(new Comp(compName, false));
                    }
                }
            } else {
                compList.add(new Comp("书刊", false));
            }

            return new ReadOnlyObjectWrapper<>(compList);
        });

        // Lays the components out left to right as `Text` nodes. Removed ones are struck through
        // in red, and the rest use the theme's text colour.
        componentsTableColumn.setCellFactory(column -> {
            return new TableCell<DistributedPrintingViewJson, List<Comp>>() {
                @Override
                protected void updateItem(List<Comp> item, boolean empty) {
                    setText("");
                    setGraphic(null);
                    if (!empty) {
                        HBox box = new HBox(5);
                        box.setAlignment(Pos.CENTER_LEFT);
                        for (Comp comp : item) {
                            Text compLabel = new Text(comp.getName());
                            if (comp.isRemoved()) {
                                compLabel.setStyle("-fx-strikethrough: true; -fx-fill: red");
                            } else {
                                compLabel.setStyle("-fx-fill: -fx-text-background-color");
                            }
                            box.getChildren().add(compLabel);
                        }
                        setGraphic(box);
                    }
                }
            };
        });
        // Offers `VIEW_ATTACHMENT` only when all of these hold: the attachment list is non-empty,
        // the attachment file-id string is longer than 4 characters, and the attachment and
        // abandoned lists are not equal as sets. For example, attachments [a, b] with abandoned
        // [b, a] contain each other, so no button appears; with abandoned [a] the button appears.
        printAttachmentsColumn.setCellValueFactory(param -> {
            List<Operation> operations = new ArrayList<>();
            List<String> attachmentList = param.getValue().getAttachmentList();
            List<String> abandonedAttachList = param.getValue().getAbandonedAttachList();
            // Null lists are replaced by empty ones so the mutual `containsAll` check below has
            // lists to compare.
            if (attachmentList == null) {
                attachmentList = new ArrayList<>();
            }
            if (abandonedAttachList == null) {
                abandonedAttachList = new ArrayList<>();
            }
            if (param.getValue().getAttachmentList() != null ? (param.getValue().getAttachmentList().size() > 0
                    && param.getValue().getAttachBookFsIds() != null
                    && param.getValue().getAttachBookFsIds().length() > 4
                    && !(attachmentList.containsAll(abandonedAttachList)
                    && abandonedAttachList.containsAll(attachmentList))) : false) {

                operations.add(Operation.VIEW_ATTACHMENT);
            }
            return new ReadOnlyObjectWrapper<>(operations);
        });
        printAttachmentsColumn.setCellFactory(OperationTableCell.forTableColumn(param -> {
            // Before opening anything, the server is asked whether the order still exists. If it
            // does not, an error alert is shown and the current page is reloaded so the row
            // disappears.
            if (orderService.getOrderIsExist(
                    param.getRowValue().getId())) {
                if (param.getOperation() == Operation.VIEW_ATTACHMENT) {
                    // The reply is a list of groups. Each non-empty inner list becomes one
                    // `TitledPane`: its first string is the pane title and the remaining strings
                    // are text lines inside it. Empty inner lists are skipped.
                    List<List<String>> list = orderService.getAttachmentsByBookId(param.getRowValue().getBookId(),
                            param.getRowValue().getId());

                    if (list != null && list.size() > 0) {
                        // A new non-modal stage is opened for each click, at a fixed size of 500
                        // by 500.
                        Stage primaryStage = new Stage();
                        primaryStage.setTitle("印刷附件");
                        primaryStage.setWidth(500);
                        primaryStage.setHeight(500);
                        Accordion accordion = new Accordion();

                        Scene scene = new Scene(accordion);
                        for (int i = 0; i < list.size(); i++) {

                            VBox vbox = new VBox();
                            vbox.setAlignment(Pos.CENTER_LEFT);
                            vbox.setBackground(new Background(new BackgroundFill(Color.WHITE, CornerRadii.EMPTY, Insets.EMPTY)));
                            vbox.setPadding(new Insets(30, 80, 30, 80));
                            vbox.setSpacing(10);
                            if (list.get(i).size() > 0) {
                                for (int j = 0; j < list.get(i).size(); j++) {
                                    // Index 0 is skipped here because that string is used as the
                                    // pane title below.
                                    if (j > 0) {
                                        Text t = new Text(list.get(i).get(j));
                                        t.setFont(Font.font(12));
                                        vbox.getChildren().add(t);
                                    }
                                }
                                accordion.getPanes().addAll(new TitledPane(list.get(i).get(0), vbox));
                            }
                        }
                        primaryStage.setScene(scene);
                        primaryStage.show();
                    }
                }
            } else {
                FXUtil.showAlert(Alert.AlertType.ERROR, gridPane.getScene().getWindow(), "该印制单已被取消！");
                refreshTable(false);
            }
            return null;
        }));

        // Print type 0 maps to traditional printing, 1 to digital printing, and any other value to
        // an empty cell.
        printTypeColumn.setCellValueFactory(param -> new ReadOnlyStringWrapper(
                param.getValue().getPrintType() == 0 ? "传统印刷" :
                        (param.getValue().getPrintType() == 1 ? "数码印刷" : "")));

        handoutTimeTableColumn.setCellValueFactory(param -> {
            if (param.getValue().getCreateTime() == null) {


            }
            // The creation time is converted to the system default zone and shown as a date line
            // and a time line.
            String time = LocalDateTime.ofInstant(param.getValue().getCreateTime().toInstant(),
                    ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("yyyy-MM-dd")).toString() + "\n" +
                    LocalDateTime.ofInstant(param.getValue().getCreateTime().toInstant(),
                            ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("HH:mm:ss")).toString();
            return new ReadOnlyStringWrapper(time);
        });

        sizeTableColumn.setCellValueFactory(param -> {
            // A null resource size is shown as size 0 through `Util.formatFileSize`.
            long resourceSize = 0;
            if (param.getValue().getResourceSize() != null) {
                resourceSize = param.getValue().getResourceSize();
            }
            return new ReadOnlyStringWrapper(Util.formatFileSize(resourceSize));
        });

        statusColumn.setCellValueFactory(param -> {
            // The default "not started" label covers both a null feedback state and any number not
            // listed. Each listed number, 1 through 5, maps to exactly one progress stage.
            String state = "未开始";
            if (param.getValue().getStateFeedBack() != null) {
                if (param.getValue().getStateFeedBack() == 5) {
                    state = "开始送数码样";
                } else if (param.getValue().getStateFeedBack() == 4) {
                    state = "开始送蓝纸";
                } else if (param.getValue().getStateFeedBack() == 1) {
                    state = "开始印刷";
                } else if (param.getValue().getStateFeedBack() == 3) {
                    state = "开始装订";
                } else if (param.getValue().getStateFeedBack() == 2) {
                    state = "开始送货";
                }
            }
            return new ReadOnlyStringWrapper(state);
        });

        printerDownloadColumn.setCellValueFactory(param -> {
            // The row counts as downloaded whenever the print shop's download time is set,
            // whatever its value.
            String state = "未下载";
            if (param.getValue().getPrinterDownloadTime() != null) {
                state = "已下载";
            }
            return new ReadOnlyStringWrapper(state);
        });

        printerAttachStatusColumn.setCellValueFactory(param ->
        new ReadOnlyStringWrapper(param.getValue().getPrintShopAttachStatus()));

        // Filter values -1 to 4, where -1 is the "all" choice and the default. The converter gives
        // each a label and returns null for any other number.
        printShopAttachStatusComBox.getItems().addAll(-1, 0, 1, 2, 3, 4);
        printShopAttachStatusComBox.setValue(-1);
        printShopAttachStatusComBox.setConverter(FXUtil.createStringConverter(object -> {
            switch (object) {
                case -1:
                    return "全部";
                case 0:
                    return "未上传";
                case 1:
                    return "已退回";
                case 2:
                    return "已撤回";
                case 3:
                    return "部分上传";
                case 4:
                    return "全部上传";
            }
            return null;
        }));
        // Any change of the attachment-status filter reruns the query from the first page.
        printShopAttachStatusComBox.valueProperty().addListener(new ChangeListener<Integer>() {
            @Override
            public void changed(ObservableValue<? extends Integer> observable, Integer oldValue, Integer newValue) {
                refreshTable(true);
            }
        });

        collagePrintingTaskColumn.setCellValueFactory(param -> {
            List<Operation> operations = new ArrayList<>();
            // Only rows with `colPrint` 2 get an operation, built from the row's printing number.
            if (param.getValue().getColPrint() == 2) {
                String printingNo = param.getValue().getPrintingNo();
                operations.add(new Operation(printingNo));
            }
            return new ReadOnlyObjectWrapper<>(operations);

        });
        collagePrintingTaskColumn.setCellFactory(OperationTableCell.forTableColumn(param -> {
            try {
                // The detail window opens only when the clicked operation's text equals the row's
                // printing number.
                if (param.getOperation().toString().equals(param.getRowValue().getPrintingNo())) {
                    DistributedPrintingViewJson distributedPrintingViewJson = param.getRowValue();
                    String printingNo = distributedPrintingViewJson.getPrintingNo();
                    Integer colPrint = distributedPrintingViewJson.getColPrint();
                    // The detail controller receives the printing number, the `colPrint` value and
                    // a fixed status of 1 before the stage is shown.
                    int status = 1;
                    FXMLHelper.LoadResult result = FXMLHelper.loadFXML(getClass(), "/fxml/printer/ColPrintingDetail.fxml");
                    Parent typesetSheetContent = (Parent) result.getNode();
                    ColPrintingDetailController controller = (ColPrintingDetailController) result.getController();
                    Stage typesetSheetStage = new Stage();
                    typesetSheetStage.setTitle("拼印任务详情");
                    typesetSheetStage.setScene(new Scene(typesetSheetContent));
                    FXUtil.initStage(typesetSheetStage, "拼印任务详情");
                    typesetSheetStage.setOnHidden(event -> {
                    });
                    controller.setBookId(printingNo, colPrint, status);
                    typesetSheetStage.show();
                }
            } catch (UndeclaredThrowableException e) {
                e.printStackTrace();
            }

            return null;
        }));

        // Print type filter: -1 means all and is the default, 0 is traditional and 1 is digital. A
        // change reruns the query from page one.
        printTypeComBox.getItems().addAll(-1, 0, 1);
        printTypeComBox.setValue(-1);
        printTypeComBox.setConverter(FXUtil.createStringConverter(object -> {
            switch (object) {
                case -1:
                    return "全部";
                case 0:
                    return "传统印刷";
                case 1:
                    return "数码印刷";

            }
            return null;
        }));
        printTypeComBox.valueProperty().addListener(new ChangeListener<Integer>() {
            @Override
            public void changed(ObservableValue<? extends Integer> observable, Integer oldValue, Integer newValue) {
                refreshTable(true);
            }
        });

        // The per-row operations are built from the user's permissions. View needs the view
        // permission. Resource info also needs component names and `colPrint` other than 1.
        // Download needs any one of three download permissions and `colPrint` other than 1. Upload
        // needs its permission, the print-sheet-list UI mode and `colPrint` other than 1. State
        // feedback is always appended last.
        operationTableColumn.setCellValueFactory(param -> {
            List<Operation> operations = new ArrayList<>();
            Integer colPrint = param.getValue().getColPrint();
            if (GlobalVars.hasPermission(Permission.印厂_查看任务)) {
                operations.add(Operation.VIEW_PRINT_SHEET);
            }
            if (GlobalVars.hasPermission(Permission.印厂_预览资源) && param.getValue().getCompNameListList().size() > 0 && !(colPrint.equals(1))) {
                operations.add(Operation.RESOURCE_INFO);
            }

            if ((GlobalVars.hasPermission(Permission.下载_终稿文件库)
                    || GlobalVars.hasPermission(Permission.下载_印刷附件库)
                    || GlobalVars.hasPermission(Permission.下载_印厂附件库))
                    && (!(colPrint.equals(1)))) {
                operations.add(Operation.DOWNLOAD);
            }

            // `uimode` is read when the cell value is built, so it reflects the last navigation
            // event received before the table was filled.
            if (GlobalVars.hasPermission(Permission.印厂_上传印厂附件)
                    && uimode == UIMode.PRINTSHEET_LIST
                    && !(colPrint.equals(1))) {
                operations.add(Operation.UPLOAD_PRINTSHOP_ATTACH_FILE);
            }
            operations.add(Operation.STATE_FEEDBACK);
            return new ReadOnlyObjectWrapper<>(operations);

        });
        operationTableColumn.setCellFactory(OperationTableCell.forTableColumn(param -> {
            try {
                // Every action first confirms on the server that the order still exists. A
                // cancelled order shows an alert and reloads the current page instead.
                if (orderService.getOrderIsExist(param.getRowValue().getId())) {


                    if (param.getOperation() == Operation.RESOURCE_INFO) {

                        // The components come from `getBookDistributeComponents`, so removed or
                        // abandoned ones are already left out. Proof versions are then fetched one
                        // component at a time. A null reply or a non-zero code leaves that
                        // component with an empty list, and the `LinkedHashMap` keeps the
                        // components in their original order.
                        List<BookComponentApiJson> components = getBookDistributeComponents(param.getRowValue());
                        LinkedHashMap<BookComponentApiJson, List<ProofVersionJson>> componentAndVersions = new LinkedHashMap<>();

                        for (BookComponentApiJson component : components) {
                            componentAndVersions.put(component, new ArrayList<>());
                            ClientResponse<List<ProofVersionJson>> resp = reviseService.getProofVersion(component.getId());
                            if (resp != null && resp.getCode() == 0) {
                                List<ProofVersionJson> proofVersions = resp.getData();
                                if (proofVersions != null) {
                                    componentAndVersions.get(component).addAll(proofVersions);
                                }
                            }
                        }
                        FileOverviewParam fileOverviewParam = new FileOverviewParam(UIMode.PRINTSHEET_LIST,
                                param.getRowValue().getBookId(),
                                param.getRowValue().getBookName(),
                                param.getRowValue().getId(),
                                componentAndVersions);
                        FileOverviewUI.showFileOverviewUI(fileOverviewParam);
                    }
                    else if (param.getOperation() == Operation.VIEW_PRINT_SHEET) {
                        PrintSheetController.showPrintSheet(param.getRowValue().getId(),param.getRowValue().getPrintingNo());
                    }
                    else if (param.getOperation() == Operation.DOWNLOAD) {
                        // Download does not open a dialog here. It fires a navigation event to the
                        // download page, passing the whole row in a `DownloadPageParam`.
                        EventBus.getInstance().fireEvent(new UINavigationEvent(
                                UIMode.PROOF_FILE_DOWNLOAD,
                                new DownloadPageParam(param.getRowValue()),
                                "文件下载"));
                    }
                    else if (param.getOperation().toString().startsWith(Operation.UPLOAD_PRINTSHOP_ATTACH_FILE.toString())) {

                        // The upload page receives the row's book id and order id through
                        // `CollectParam`.
                        CollectController.CollectParam collectParam =
                                new CollectController.CollectParam(param.getRowValue().getBookId(), param.getRowValue().getId());
                        EventBus.getInstance().fireEvent(new UINavigationEvent(UIMode.PRINTSHOP_ATTACH_UPLOAD, collectParam, "印厂附件上传"));
                    }
                    else if (param.getOperation() == Operation.STATE_FEEDBACK) {
                        // The progress-feedback dialog is owned by the table's window.
                        showStateBackDialog(param.getRowValue().getId(), tableView.getScene().getWindow());
                    }
                } else {
                    FXUtil.showAlert(Alert.AlertType.ERROR, gridPane.getScene().getWindow(), "该印制单已被取消！");
                    refreshTable(false);
                }
            } catch (UndeclaredThrowableException e) {
                e.printStackTrace();

            }
            return null;
        }));

        //构建列选择菜单并隐藏指定列
        tableView.getColumns().stream().filter(TableColumnBase::isVisible)
                .map(TableColumnBase::getText).filter(c -> !c.equals(""))
                .forEach(colName -> {
                    // One checkbox is added per column that is visible and has a non-empty header
                    // at this point. Columns are matched by header text later, so columns with an
                    // empty header never get a menu entry.
                    CheckBox cb = new CheckBox(colName);
                    cb.setOnAction(this::onToggleTableColumn);
                    columnsMenuBox.getChildren().add(cb);
                });
        // Preferences hide columns only after the menu is built, so columns hidden here still get
        // a checkbox.
        hideColumns();
        // Every width change on every column attempts a save, and `skipEvent` is what suppresses
        // saves during programmatic resizing.
        tableView.getColumns().forEach(col ->
                col.widthProperty().addListener(o -> saveColumnWidths()));
        // Restoring widths is deferred to a later pass of the JavaFX thread instead of running
        // inside `initialize`.
        Platform.runLater(this::restoreColumnWidths);
        // The listeners are registered with this controller as owner, through the
        // `EventListenerOwnerDefaultImpl` base class.
        EventBus.getInstance().addEventListener(SystemSettingChangedEvent.class, this::onSystemSettingChange, this);
        EventBus.getInstance().addEventListener(UINavigationEvent.class, this::onUINavigation, this);
        EventBus.getInstance().addEventListener(LoginEvent.class, this::onLogin, this);
    }

    public void showStateBackDialog(int orderId, Window ownerWindow) {
        // Loads the progress-feedback form and fills its choices for the given order before the
        // dialog is built around it.
        FXMLHelper.LoadResult result = FXMLHelper.loadFXML(ProgressFeedBackController.class.getResource("/fxml/printer/ProgressFeedBack.fxml"));
        ProgressFeedBackController progressFeedBackController = (ProgressFeedBackController) result.getController();
        progressFeedBackController.refreshChoices(orderId);

        String title = "进度反馈";

        // The dialog is window-modal to the given owner. OK reads the chosen progress and remark,
        // sends them to the order service, and reloads the current page only when the update
        // reports success. `showAndWait` blocks until the dialog closes.
        DialogBuilder.CustomDialog dialog = DialogBuilder.create()
                .title(title)
                .modality(Modality.WINDOW_MODAL)
                .owner(ownerWindow)
                .content(result.getNode())
                .okCancelButton(DialogBuilder.HideOption.HIDE_DIALOG_AFTER_EVENT_HANDLER, okActionEvent -> {
                    int progressId = progressFeedBackController.getProgressChoice();
                    String remark = progressFeedBackController.getRemark();
                    boolean finish = false;
                    finish = orderService.updateDistributePrintingFeedBackState(orderId, progressId, remark);
                    if (finish) {
                        refreshTable(false);
                    }
                })
                .build();
        dialog.showAndWait();

        dialog.setOnHidden(event -> {
            if (dialog.getResult() != ButtonType.OK) {
            }
        });

    }

    /**
     * Fetches the arranged components for the order id. A null reply or a non-zero code yields an
     * empty list. With batch status 0, components whose name is in the abandoned or removed list
     * are filtered out, which is the same rule the components column uses for strikethrough.
     */
    public List<BookComponentApiJson> getBookDistributeComponents(DistributedPrintingViewJson dis) {
        ClientResponse<List<BookComponentApiJson>> resp = reviseService.getArragedBookComponents(dis.getId());
        // The fallback empty list comes from `Collections.emptyList`, so callers should not add to
        // the result.
        List<BookComponentApiJson> components = Collections.emptyList();
        if (resp != null && resp.getCode() == 0) {
            components = resp.getData();
        }
        if (dis.getBatchStatus() == 0) {
            List<String> removeList = dis.getRemoveCompNameListList();
            List<String> abandonedList = dis.getAbandonedNameList();

            components = components.stream().filter(c -> !((abandonedList != null && abandonedList.contains(c.getComName()))
                    || (removeList != null && removeList.contains(c.getComName())))).collect(Collectors.toList());
        }
        return components;
    }


    private void onUINavigation(UINavigationEvent event) {
        // The mode is recorded on every navigation, even when the rest of the handler does not
        // run.
        uimode = event.getUIMode();
        // A reload happens only when navigating to the print-sheet list while a user is logged in,
        // that is, with a user id above 0.
        if (event.getUIMode() == UIMode.PRINTSHEET_LIST && GlobalVars.getLoginUserId() > 0) {
            loadPageSizeSetting();
            curPageIndex = pager.getCurrentPage();
            pager.setCurrentPage(curPageIndex);
            refreshPublisher();
            refreshTable(false);
            // A non-null parameter must be an `OrderListParam`, since the cast would otherwise
            // throw. It opens the progress-feedback dialog for that order right after the reload
            // starts.
            if (event.getParam() != null) {
                OrderListParam param = (OrderListParam) event.getParam();
                showStateBackDialog(param.getOrderId(), tableView.getScene().getWindow());
            }
        }
    }

    private void onSystemSettingChange(SystemSettingChangedEvent event) {
        // Only a settings change reported as 0 reloads the page size and reruns the query from the
        // first page.
        if (event.getChanged() == 0) {
            loadPageSizeSetting();
            refreshTable(true);
        }
    }

    private void onLogin(LoginEvent event) {
        // Login refreshes this view only in the printer client. It reloads page size, column
        // widths and publishers before querying the first page.
        if (GlobalVars.isPrinterClient()) {
            loadPageSizeSetting();
            restoreColumnWidths();
            refreshPublisher();
            refreshTable(true);
        }
    }

    private void initBindings() {
        // Query-related controls, the date toggles and the pager are disabled while a request is
        // pending, and the progress box is visible only then.
        queryButton.disableProperty().bind(loading);
        resetButton.disableProperty().bind(loading);
        refreshButton.disableProperty().bind(loading);
        importFileButton.disableProperty().bind(loading);
        keywordsTextField.disableProperty().bind(loading);
        startDatePicker.disableProperty().bind(loading);
        endDatePicker.disableProperty().bind(loading);
        publisherSelectBox.disableProperty().bind(loading);
        dateToggleGroup.getToggles().stream()
                .map(toggle -> ((ToggleButton) toggle).disableProperty())
                .forEach(prop -> prop.bind(loading));
        pager.disableProperty().bind(loading);
        loadProgressBox.visibleProperty().bind(loading);
    }

    private void loadPageSizeSetting() {
        Preferences settingNode = PreferenceManager.settingNode();
        // A missing "PageSize" preference keeps the current value, so the first default is 10.
        pageSize = settingNode.getInt("PageSize", pageSize);
    }

    @FXML
    void onImportFile(ActionEvent e) {
        // Opens the shared-folder selector for batch work, with book id 0 and batch flag 1. OK
        // runs `doBatchContact` on the selector's controller, and the dialog is shown in this
        // view's window.
        FXMLHelper.LoadResult result = FXMLHelper.loadFXML(ShareFolderSelectController.class, "/fxml/revise/ShareFolderSelect.fxml");
        ShareFolderSelectController controller = (ShareFolderSelectController) result.getController();
        controller.setBookId(0L);
        controller.setBacthFalg(1);
        controller.loadRootFolder();
        DialogBuilder.create()
                .resizable(true)
                .title("选择共享文件夹")
                .content(result.getNode())
                .okButton(DialogBuilder.HideOption.HIDE_DIALOG_AFTER_EVENT_HANDLER, event -> controller.doBatchContact())
                .cancelButton()
                .build().showInWindow(gridPane.getScene().getWindow());
    }

    @FXML
    protected void onQuery(ActionEvent event) {
        refreshTable(true);
    }

    @FXML
    protected void onReviseBookChecked(ActionEvent event) {
        refreshTable(true);
    }

    @FXML
    protected void onHistoryBookChecked(ActionEvent event) {
        refreshTable(true);
    }

    @FXML
    protected void onReset(ActionEvent event) {
        // Reset clears the keyword, both dates, the date toggle and the publisher. The status and
        // type combo boxes and the two check boxes keep their values.
        keywordsTextField.clear();
        startDatePicker.setValue(null);
        endDatePicker.setValue(null);
        dateToggleGroup.selectToggle(null);
        publisherSelectBox.setSelectedItem(null);
        refreshTable(true);
    }

    @FXML
    protected void onPageChange(Pager.PageChangedEvent event) {
        refreshTable(false);
    }

    @FXML
    protected void onRefresh(ActionEvent event) {
        refreshTable(false);
    }

    private void refreshTable(boolean gotoFirstPage) {
        // Filter changes pass true so the results start at page 0; paging and refresh pass false
        // to stay on the current page.
        if (gotoFirstPage) {
            pager.setCurrentPage(0);
        }
        // The incremented sequence number is copied into a local variable, which the asynchronous
        // callback compares against the field to detect a newer query.
        int loadSn = ++this.loadSn;
        int pageIndex = pager.getCurrentPage();
        int reviseBook = reviseBookCheckBox.isSelected() ? 1 : 0;
        int historyBook = historyBookCheckBox.isSelected() ? 1 : 0;
        String sortColumn = "";
        String sortDir = "";
        String startTime = "";
        String endTime = "";
        ObservableList<TableColumn<DistributedPrintingViewJson, ?>> columns = tableView.getSortOrder();
        if (columns != null && columns.size() > 0) {
            // Only the first column in the sort order is sent. Its user data is used as the sort
            // field, with "asc" or "desc" as direction. With no sort order, both stay empty
            // strings.
            sortColumn = (String) columns.get(0).getUserData();
            sortDir = columns.get(0).getSortType() == TableColumn.SortType.ASCENDING ? "asc" : "desc";
        }

        if (startDatePicker.getValue() != null) {
            // `LocalDate.toString` gives ISO dates such as 2000-01-31, which is the form sent to
            // the service.
            startTime = startDatePicker.getValue().toString();
        }
        if (endDatePicker.getValue() != null) {
            endTime = endDatePicker.getValue().toString();
        }

        int publisherId = 0;
        // No selected publisher is sent as id 0.
        publisherId = publisherSelectBox.getSelectedItem() == null ? 0 : publisherSelectBox.getSelectedItem().getId();

        // The range is checked before the table is cleared, so an invalid range leaves the current
        // rows in place. For example, start on the 10th and end on the 5th gives a negative
        // `compareTo`, so an alert is shown and the start picker gets focus.
        if (!startTime.equals("") && !endTime.equals("")) {
            int dateCompare = endDatePicker.getValue().compareTo(startDatePicker.getValue());
            if (dateCompare < 0) {
                FXUtil.showAlert(Alert.AlertType.ERROR, gridPane.getScene().getWindow(), "起始时间必须小于等于终止时间!");
                startDatePicker.requestFocus();
                return;
            }
        }
        // Rows are removed and the busy state is set before the request, so the empty table and
        // disabled controls show while waiting.
        tableView.getItems().clear();
        loading.set(true);

        int status = -1;
        // A null combo value is treated as -1, the same as the "all" entry.
        if (printShopAttachStatusComBox.getValue() == null) {
            status = -1;
        } else {
            status = printShopAttachStatusComBox.getValue();
        }
        int printType = -1;

        if (printTypeComBox.getValue() == null) {
            printType = -1;
        } else {
            printType = (int) printTypeComBox.getValue();
        }

        String keywords = keywordsTextField.getText().trim();
        try {
            // Keywords are trimmed and URL-encoded as UTF-8 before they are passed to the service;
            // for example, "a b" becomes "a+b".
            keywords = URLEncoder.encode(keywords, "UTF-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        try {
            // The check boxes are sent as 1 or 0. The callback runs when the asynchronous request
            // finishes or fails.
            orderService.getPrintOrder(publisherId, keywords, status, startTime, endTime, pageIndex,
                    pageSize, sortColumn, sortDir, printType, 0, reviseBook, historyBook,
                    new InvocationCallback<ClientResponse<PagedResult<DistributedPrintingViewJson>>>() {
                @Override
                public void failed(Throwable e) {
                    // A failed request only clears the busy state; the table stays empty.
                    OrderListController.this.loading.set(false);
                }

                @Override
                public void completed(ClientResponse<PagedResult<DistributedPrintingViewJson>> resp) {
                    // Table and pager updates are moved onto the JavaFX thread, and the staleness
                    // check happens there.
                    Platform.runLater(() -> {
                        if (loadSn != OrderListController.this.loadSn)
                            return;
                        // A null reply or null data clears the busy state without touching the
                        // pager.
                        if (resp == null || resp.getData() == null) {
                            OrderListController.this.loading.set(false);
                            return;
                        }
                        OrderListController.this.tableView.getItems().addAll(resp.getData().getResult());
                        int total = resp.getData().getTotal();
                        // Rounds up to whole pages: a total of 25 with page size 10 gives 2 plus 1
                        // for the remainder, so 3 pages; 20 gives exactly 2, and 0 gives 0.
                        int pageCount = total % pageSize == 0 ? total / pageSize : (total / pageSize + 1);
                        pager.setTotalPageCount(pageCount);
                        OrderListController.this.loading.set(false);
                    });
                }
            });

        } catch (UndeclaredThrowableException e) {
            e.printStackTrace();
        }
    }

    /*
     * 时间选择
     */
    @FXML
    protected void changeDateInSevenDays(ActionEvent event) {
        // A selected toggle sets a range from 7 days before today through today, and deselecting
        // it clears both pickers. No query is run until the user asks for one.
        if (dateToggleGroup.getSelectedToggle() != null) {
            startDatePicker.setValue(LocalDate.now().minusDays(7));
            endDatePicker.setValue(LocalDate.now());
        } else {
            startDatePicker.setValue(null);
            endDatePicker.setValue(null);
        }
    }

    @FXML
    protected void changeDateInThirtyDays(ActionEvent event) {
        // Same as the seven-day toggle, but the range starts 30 days before today.
        if (dateToggleGroup.getSelectedToggle() != null) {
            startDatePicker.setValue(LocalDate.now().minusDays(30));
            endDatePicker.setValue(LocalDate.now());
        } else {
            startDatePicker.setValue(null);
            endDatePicker.setValue(null);
        }
    }

    /**
     * 刷新出版社列表
     */
    private void refreshPublisher() {
        // On a non-null response the box's items are replaced by the returned publishers, labelled
        // by name. On a null response an error is printed to stderr and the old items remain.
        publishers = publisherService.getPublisherList();
        if (publishers != null) {
            publisherSelectBox.getItems().clear();
            publisherSelectBox.getItems().addAll(publishers.getData());
            publisherSelectBox.setStringConverter(FXUtil.createStringConverter(Publisher::getName));
        } else {
            System.err.println("获取出版社失败");
        }
    }


    @FXML
    void onSelectTableColumns(ActionEvent event) {
        // Before the popup opens or closes, each checkbox is set from the current visibility of
        // the column with the same header text.
        PopupButton popupButton = (PopupButton) event.getSource();
        popupButton.togglePopup(() -> {
            Set<String> visibleColumnNameSet = tableView.getColumns().stream()
                    .filter(TableColumnBase::isVisible)
                    .map(TableColumnBase::getText)
                    .collect(Collectors.toSet());
            columnsMenuBox.getChildren().forEach(c -> {
                CheckBox cb = (CheckBox) c;
                cb.setSelected(visibleColumnNameSet.contains(cb.getText()));
            });
        });
    }

    private void onToggleTableColumn(ActionEvent event) {
        // The checkbox text is matched against column headers, and only the first matching column
        // is shown or hidden. The new set of hidden columns is stored right away.
        CheckBox cb = (CheckBox) event.getSource();
        tableView.getColumns().stream()
                .filter(col -> col.getText().equals(cb.getText()))
                .findFirst()
                .ifPresent(col -> col.setVisible(cb.isSelected()));
        saveHiddenColumnNames();

        // 按比例重新分配可见列宽度
        skipEvent = true;
        // Visible columns are rescaled to fill the table width minus 30 pixels, in proportion to
        // their preferred widths. For example, a 630 wide table leaves 600; prefs of 100 and 200
        // sum to 300 and become 200 and 400.
        double tableWidth = tableView.getWidth() - 30D;
        double columnWidSum = tableView.getColumns().stream()
                .filter(TableColumnBase::isVisible)
                .mapToDouble(TableColumnBase::getPrefWidth)
                .sum();
        tableView.getColumns().stream().filter(TableColumnBase::isVisible)
                .forEach(col -> {
                    double newPrefWid = col.getPrefWidth() / columnWidSum * tableWidth;
                    col.setPrefWidth(newPrefWid);
                });
        // Saving is suppressed during the loop and done once afterwards, so only the final widths
        // are stored.
        skipEvent = false;
        saveColumnWidths();
    }

    private void saveHiddenColumnNames() {
        // Hidden columns are stored as their header texts joined by commas, so stored preferences
        // follow header text and not column identity.
        StringJoiner sj = new StringJoiner(",");
        tableView.getColumns().stream()
                .filter(col -> !col.isVisible())
                .map(TableColumnBase::getText)
                .forEach(sj::add);
        PreferenceManager.settingNode().put("OrderListTableHiddenColumns", sj.toString());
    }

    private void hideColumns() {
        // When nothing is stored under the key, a default list built from these columns' header
        // texts is hidden. Columns are then matched by header text.
        String[] hiddenColumns = PreferenceManager.settingNode()
                .get("OrderListTableHiddenColumns",
                        isHistoryBookColumn.getText() + "," + statusColumn.getText() + "," +
                                printerAttachStatusColumn.getText() + "," + isbnTableColumn.getText() + "," +
                                categoryNamePathColumn.getText() + "," + additionalCodeTableColumn.getText() + "," +
                                printTypeColumn.getText() + "," + additionalCodeTableColumn.getText() + "," +
                                bookNumberColumn.getText() + "," + topicNumColumn.getText() + "," +
                                bookEditionColumn.getText() + "," + bookPriceColumn.getText() + "," +
                                bookPrintNumColumn.getText() + "," + createPeopleColumn.getText() + "," +
                                issuedTimeColumn.getText() + "," + issuedNameColumn.getText() + "," +
                                sizeTableColumn.getText() + "," + statusColumn.getText() + "," +
                                printerAttachStatusColumn.getText())
                .split(",");
        Set<String> hiddenColumnNameSet = new HashSet<>(Arrays.asList(hiddenColumns));
        tableView.getColumns().stream()
                .filter(col -> hiddenColumnNameSet.contains(col.getText()))
                .forEach(col -> col.setVisible(false));
    }

    private void restoreColumnWidths() {
        // Stored widths follow the order of the visible columns, and the index advances only on
        // visible columns. Stored values beyond the list length are ignored, as are columns past
        // the end of the stored list.
        skipEvent = true;
        String[] visibleColumnWidths = PreferenceManager.settingNode()
                .get("OrderListWidthTableHiddenColumns", "")
                .split(",");
        int i = 0;
        for (TableColumn<DistributedPrintingViewJson, ?> col : tableView.getColumns()) {
            if (col.isVisible() && i < visibleColumnWidths.length) {
                try {
                    // The index is advanced before parsing, so an unparsable entry is skipped and
                    // the next visible column takes the next stored value.
                    double prefWidth = Double.parseDouble(visibleColumnWidths[i++]);
                    col.setPrefWidth(prefWidth);
                } catch (NumberFormatException ignore) {
                }
            }
        }
        // Saving is re-enabled only after every width has been applied.
        skipEvent = false;
    }

    private void saveColumnWidths() {
        // Calls made while widths are being set programmatically are ignored; the caller saves
        // once at the end.
        if (skipEvent) return;
        StringJoiner widthSj = new StringJoiner(",");
        for (TableColumn<DistributedPrintingViewJson, ?> col : tableView.getColumns()) {
            if (col.isVisible()) {
                // The actual rendered width is stored, not the preferred width, for each visible
                // column in table order.
                widthSj.add(String.valueOf(col.getWidth()));
            }
        }
        PreferenceManager.settingNode().put("OrderListWidthTableHiddenColumns", widthSj.toString());
    }

    /**
     * Carries the values that the encryption-flag cell needs from one row, so the cell factory can
     * decide which icons to draw.
     */
    private static class EncryptFileInfo {
        private Integer resourceType;
        private Integer printCopies;
        private String printingShopName;
        private Calendar startTime;
        private Calendar endTime;

        public EncryptFileInfo(Integer resourceType, Integer printCopies, String printingShopName, Calendar startTime, Calendar endTime) {
            this.resourceType = resourceType;
            this.printCopies = printCopies;
            this.printingShopName = printingShopName;
            this.startTime = startTime;
            this.endTime = endTime;
        }

        public Integer getResourceType() {
            return resourceType;
        }

        public void setResourceType(Integer resourceType) {
            this.resourceType = resourceType;
        }

        public Integer getPrintCopies() {
            return printCopies;
        }

        public void setPrintCopies(Integer printCopies) {
            this.printCopies = printCopies;
        }

        public String getPrintingShopName() {
            return printingShopName;
        }

        public void setPrintingShopName(String printingShopName) {
            this.printingShopName = printingShopName;
        }

        public Calendar getStartTime() {
            return startTime;
        }

        public void setStartTime(Calendar startTime) {
            this.startTime = startTime;
        }

        public Calendar getEndTime() {
            return endTime;
        }

        public void setEndTime(Calendar endTime) {
            this.endTime = endTime;
        }
    }

    /**
     * One component name for the components column, with a flag saying whether it was abandoned or
     * removed.
     */
    private static class Comp {
        private String name;
        private boolean removed;

        public Comp(String name, boolean removed) {
            this.name = name;
            this.removed = removed;
        }

        public String getName() {
            return name;
        }

        public boolean isRemoved() {
            return removed;
        }
    }

}
