/*
 * Shows a paged, server-sorted JavaFX table of distributed printing orders, with filters for
 * publisher, keywords, date range, print-shop attachment status, revised books and history books.
 * Each filter change calls refreshTable, which validates the inputs, sets loading and sends an
 * asynchronous query through the order service. The reply is applied on the FX thread only when
 * its load serial number is still the latest. Cell factories render encryption flags, component
 * names, attachments and per-row operations, and the attachment and operation handlers first check
 * that the order still exists. Column visibility and widths persist in preferences, and event-bus
 * listeners for navigation, login and setting changes reload the page size and the data.
 */
package com.galvovex.cloudplatform.client.ui.printer.orderlist;

import com.galvovex.cloudplatform.client.common.GlobalVars;
import com.galvovex.cloudplatform.client.common.Permission;
import com.galvovex.cloudplatform.client.common.PreferenceManager;
import com.galvovex.cloudplatform.client.common.control.FilterableSelectBox;
import com.galvovex.cloudplatform.client.common.control.Operation;
import com.galvovex.cloudplatform.client.common.control.OperationTableCell;
import com.galvovex.cloudplatform.client.common.control.Pager;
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
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Accordion;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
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
 * 预印叫单列表页面controller
 */
public class AdvanceDistrbuteController extends EventListenerOwnerDefaultImpl {
    //=========================================================================
    // 类成员

    /**
     * 默认分页尺寸
     */
    private int pageSize = 10;

    /**
     * 当前页码
     */
    private static int curPageIndex = 0;

    /**
     * Serves the paged order query, the order-exists checks run before row actions, the attachment
     * lookups and the progress feedback updates.
     */
    private OrderClientService orderService = ServiceFactory.defaultInstance().getServiceImpl(OrderClientService.class);

    /**
     * Used only by refreshPublisher to fill the publisher filter.
     */
    private PublisherService publisherService = ServiceFactory.defaultInstance().getServiceImpl(PublisherService.class);

    /**
     * Supplies the arranged components of an order and the proof versions of each component when
     * the resource-info view is opened.
     */
    private ReviseService reviseService = ServiceFactory.defaultInstance().getServiceImpl(ReviseService.class);

    /**
     * Holds the last response from refreshPublisher; only its data list is copied into the select
     * box.
     */
    private ClientResponse<List<Publisher>> publishers;

    //=========================================================================
    // 界面组件

    @FXML
    private GridPane gridPane;

    /**
     * The id of the selected publisher is sent as a filter, and 0 is sent when nothing is
     * selected.
     */
    @FXML
    private FilterableSelectBox<Publisher> publisherSelectBox;

    /**
     * While loading, every toggle in this group is disabled through initBindings, which casts each
     * toggle to ToggleButton.
     */
    @FXML
    private ToggleGroup dateToggleGroup; // 查询日期快捷选项

    @FXML
    private ToggleButton weekToggleButton; // 查询日期7天选项

    /**
     * Its text is trimmed and URL-encoded in refreshTable before it is sent.
     */
    @FXML
    private TextField keywordsTextField; // 关键字搜索输入栏

    // 查询起止日期
    @FXML
    private DatePicker startDatePicker;
    /**
     * refreshTable rejects a query whose end date is before the start date, but only when both
     * pickers have a value.
     */
    @FXML
    private DatePicker endDatePicker;

    /**
     * Page indexes are zero-based; the total page count is set from each query reply.
     */
    @FXML
    private Pager pager; // 分页控件

    /**
     * Its sort policy is replaced in initialize, so a header click reloads from the server instead
     * of sorting the loaded rows.
     */
    @FXML
    private TableView<DistributedPrintingViewJson> tableView; // 表格控件

    /**
     * Filled in initialize with one CheckMenuItem per titled column and shown by
     * onSelectTableColumns.
     */
    @FXML
    private ContextMenu columnsMenu;

    /**
     * The combo holds exactly the six listed codes; a change of value reloads from the first page,
     * and a null value is sent as -1.
     */
    @FXML
    private ComboBox<Integer> printShopAttachStatusComBox; // 印厂附件上传状态筛选（-1：全部，0：未上传，1：已退回，2：已撤回，3：部分上传，4：全部上传）

    // 是否显示修订书目
    @FXML
    private CheckBox reviseBookCheckBox;

    // 是否包含历史图书
    @FXML
    private CheckBox historyBookCheckBox;

    // 表格列
    @FXML
    private TableColumn<DistributedPrintingViewJson, String> isHistoryBookColumn;
    /**
     * Shows a revise button that carries the book id when the row has a positive reviseMediaId.
     */
    @FXML
    private TableColumn<DistributedPrintingViewJson, String> reviseFlagTableColumn;
    /**
     * Its cell value is an EncryptFileInfo built per row, which decides which lock icons appear.
     */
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
    /**
     * Each Comp pairs a component name with whether it was removed or abandoned, so removed parts
     * can be struck through.
     */
    @FXML
    private TableColumn<DistributedPrintingViewJson, List<Comp>> componentsTableColumn;
    /**
     * Offers a single view-attachments operation only when the row has attachments that are not
     * all abandoned.
     */
    @FXML
    private TableColumn<DistributedPrintingViewJson, List<Operation>> printAttachmentsColumn;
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
    /**
     * Its operations depend on the global permissions of the logged-in user, except progress
     * feedback, which is added for every row.
     */
    @FXML
    private TableColumn<DistributedPrintingViewJson, List<Operation>> operationTableColumn;

    /**
     * Like the other query controls, it is disabled while loading is true.
     */
    @FXML
    private Button queryButton; // 查询按钮

    @FXML
    private Button resetButton; // 重置查询条件按钮

    // 刷新表格
    @FXML
    private Button refreshButton;

    // 表格加载进度
    @FXML
    private HBox loadProgressBox;

    /**
     * Registered on the scene when the view is attached and removed when it is detached, so F5
     * only reloads while this view is shown.
     */
    @FXML
    private KeyCodeCombination keyCodeComF5;
    @FXML
    private KeyCodeCombination keyCodeCombPageUp;
    @FXML
    private KeyCodeCombination keyCodeCombPageDown;

    /**
     * Incremented by each refreshTable call; a reply is applied only if the serial captured at
     * send time still equals this field, so slower, older replies cannot overwrite newer results.
     */
    private int loadSn; // 加载编号，每次刷新表格+1

    // 是否处于加载状态
    private BooleanProperty loading = new SimpleBooleanProperty(false);

    /**
     * Set while widths are changed in bulk by restoreColumnWidths and onToggleTableColumn, so the
     * per-column width listeners do not save half-applied widths through saveColumnWidths.
     */
    private boolean skipEvent = false;

    double minWidth = 0;

    /**
     * 界面功能模式
     */
    private UIMode uimode;

    /**
     * Called by the FXML loader after the fields are injected. The column menu must be built
     * before hideColumns runs: it is created from the columns visible at that moment, so columns
     * hidden by saved preferences still get a menu entry and can be shown again. Column widths are
     * restored one UI pulse later, and the event-bus listeners are registered last.
     */
    @FXML
    void initialize() {
        // 覆写排序事件
        tableView.sortPolicyProperty().set(new Callback<TableView<DistributedPrintingViewJson>, Boolean>() {
            @Override
            public Boolean call(TableView<DistributedPrintingViewJson> param) {
                // A header click or sort-type change lands here, and refreshTable reads the first
                // column of the sort order as the server sort key; returning true without touching
                // the items keeps the rows in the server's order.
                refreshTable(true);
                return true; // 指示已处理事件，不继续执行默认排序行为。
            }
        });

        // Fires when the table's grid pane enters or leaves a scene; leaving stores the page in
        // the static curPageIndex and removes the accelerators, and entering installs F5, PageUp
        // and PageDown on the new scene.
        gridPane.sceneProperty().addListener(new ChangeListener<Scene>() {
            @Override
            public void changed(ObservableValue<? extends Scene> observable, Scene oldValue, Scene newValue) {
                if (newValue == null) {
                    // 记住页码
                    curPageIndex = pager.getCurrentPage();
                }
                if (newValue != null) {
                    // 注册快捷键：F5刷新表格数据
                    newValue.getAccelerators().put(keyCodeComF5, () -> refreshTable(true));
                    // 注册快捷键：PageUp向上翻页
                    newValue.getAccelerators().put(keyCodeCombPageUp, () -> {
                        // PageUp does nothing on the first page (index 0); otherwise it steps back
                        // one page and reloads without resetting to page one.
                        int pageIndex = pager.getCurrentPage();
                        if (pageIndex > 0) {
                            pageIndex--;
                            pager.setCurrentPage(pageIndex);
                            refreshTable(false);
                        }
                    });
                    // 注册快捷键：PageDown向下翻页
                    newValue.getAccelerators().put(keyCodeCombPageDown, () -> {
                        int pageIndex = pager.getCurrentPage();
                        // Pages are zero-based, so with 5 pages the last index is 4 and PageDown
                        // from index 4 does nothing, because 4 < 4 is false.
                        if (pageIndex < pager.getTotalPageCount() - 1) {
                            pageIndex++;
                            pager.setCurrentPage(pageIndex);
                            refreshTable(false);
                        }
                    });
                } else {
                    // The accelerators live on the scene, so they must be removed from the old
                    // scene or they would keep reloading this table after the view is gone.
                    if (oldValue != null) {
                        // 退出快捷键
                        oldValue.getAccelerators().remove(keyCodeComF5);
                        oldValue.getAccelerators().remove(keyCodeCombPageUp);
                        oldValue.getAccelerators().remove(keyCodeCombPageDown);
                    }
                }
            }
        });

        initBindings();
        // Copies the row's type, authorised copies, print shop name and begin and end times into
        // one object, because the flag cell needs all of them to choose its icons.
        flagTableColumn.setCellValueFactory(param -> {
            DistributedPrintingViewJson dis = param.getValue();
            EncryptFileInfo info = new EncryptFileInfo(dis.getType(), dis.getPrintCopies(), dis.getPrintingShopName(), dis.getBeginTime(), dis.getEndTime());
            return new ReadOnlyObjectWrapper<>(info);
        });

        flagTableColumn.setCellFactory((TableColumn<DistributedPrintingViewJson, EncryptFileInfo> param) -> new TableCell<DistributedPrintingViewJson, EncryptFileInfo>() {
            @Override
            protected void updateItem(EncryptFileInfo item, boolean empty) {
                // Cells are reused between rows, so text and graphic are cleared before each
                // update; empty rows keep the cleared state.
                setText("");
                setGraphic(null);
                if (item != null && !empty) {
                    HBox box = new HBox(5);
                    box.setAlignment(Pos.CENTER);
                    //描点在文件类型
                    if (item.getResourceType() == 3) {
                        //定点文件
                        Button btn1 = new Button("");
                        btn1.setStyle("-fx-pref-width: 20px;-fx-pref-height:20px;-fx-alignment: center; -fx-background-image: url('/images/printer/safeflag.png'); " + "-fx-background-size: 20px; -fx-background-repeat: no-repeat;" + "-fx-background-insets: 0px;-fx-border-color: transparent;" + "-fx-padding: 0px");
                        btn1.setTooltip(new Tooltip("专用定点加密印制单"));
                        btn1.setOnAction(new EventHandler<ActionEvent>() {
                            @Override
                            public void handle(ActionEvent event) {
                                // Type 3 shows one icon; clicking it opens a confirmation owned by
                                // this view's window that names the authorised print shop.
                                Alert alert = new Alert(Alert.AlertType.CONFIRMATION, "授权印厂 ：" + item.getPrintingShopName());
                                alert.setTitle("提示");
                                alert.setHeaderText(null);
                                alert.setGraphic(null);
                                alert.initOwner(gridPane.getScene().getWindow());
                                alert.showAndWait();
                            }
                        });
                        box.getChildren().add(btn1);
                    } else if (item.getResourceType() == 2) {
                        //描点在时间
                        if (item.getStartTime() != null && item.getEndTime() != null) {
                            // For type 2 the time icon needs both the start and the end time; with
                            // either missing, only the copies icon can appear.
                            Button button = new Button("");
                            button.setStyle(" -fx-pref-width: 20px;-fx-pref-height:20px;-fx-alignment:center-left; " + "-fx-background-image: url('/images/printer/TimeEncryptFile.png');" + " -fx-background-size: 20px; -fx-background-repeat: no-repeat;-fx-background-insets: 0px;-fx-border-color: transparent;-fx-padding: 0px");
                            button.setTooltip(new Tooltip("专用时间加密印制单"));
                            button.setOnAction(new EventHandler<ActionEvent>() {
                                @Override
                                public void handle(ActionEvent event) {
                                    // A new formatter is created on each click and renders both
                                    // authorised dates as year, month and day joined by a dash.
                                    DateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日");
                                    String start = sdf.format(item.getStartTime().getTime().getTime());
                                    String end = sdf.format(item.getEndTime().getTime());
                                    Alert alert = new Alert(Alert.AlertType.CONFIRMATION, "授权时间 ：" + start + "-" + end);
                                    alert.setTitle("提示");
                                    alert.setHeaderText(null);
                                    alert.setGraphic(null);
                                    alert.initOwner(gridPane.getScene().getWindow());
                                    alert.showAndWait();
                                }
                            });
                            box.getChildren().add(button);
                        }
                        //描点在份数
                        if (item.getPrintCopies() != null && item.getPrintCopies() > 0) {
                            // The copies icon appears only for a positive count, so a type 2 row
                            // can show zero, one or two icons.
                            Button btn = new Button("");
                            btn.setStyle(" -fx-pref-width: 20px;-fx-pref-height:28px;-fx-alignment:center-right; " + "-fx-background-image: url('/images/printer/PrintNumEncryptFile.png');" + " -fx-background-size: 20px; -fx-background-repeat: no-repeat;-fx-background-insets: 0px;-fx-padding: 0px;-fx-border-color: transparent;-fx-padding: 0px");
                            btn.setTooltip(new Tooltip("专用份数加密印制单"));
                            btn.setOnAction(new EventHandler<ActionEvent>() {
                                @Override
                                public void handle(ActionEvent event) {
                                    Alert alert = new Alert(Alert.AlertType.CONFIRMATION, "授权份数 ： " + item.getPrintCopies() + "份");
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
                    // The box is set even when it is empty, which is the case for types other than
                    // 2 and 3.
                    setGraphic(box);
                }
            }
        });

        // Reduces the history flag to "1" or "0" so the cell can compare a plain string.
        isHistoryBookColumn.setCellValueFactory(
                param -> new ReadOnlyStringWrapper((param.getValue().getIsHistoryBook()) ? "1" : "0")
        );

        isHistoryBookColumn.setCellFactory((TableColumn<DistributedPrintingViewJson, String> param) ->
                new TableCell<DistributedPrintingViewJson, String>() {
                    @Override
                    protected void updateItem(String item, boolean empty) {
                        // Only "1" gets the flag button; clicking it shows an information alert
                        // saying the book is a history book.
                        if ("1".equals(item)) {
                            Button button = new Button("");
                            button.setMinSize(10, 20);
                            button.setMaxSize(10, 20);
                            button.setPrefSize(10, 20);
                            button.setPadding(new Insets(0));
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
                }
        );

        // Encodes the cell as the book id when the row has a revised media id above 0, otherwise
        // as an empty string; for example bookId 57 with reviseMediaId 3 gives "57".
        reviseFlagTableColumn.setCellValueFactory(
                param -> new ReadOnlyStringWrapper((param.getValue().getReviseMediaId()) > 0 ? param.getValue().getBookId() + "" : "")
        );

        reviseFlagTableColumn.setCellFactory((TableColumn<DistributedPrintingViewJson, String> param) ->
                new TableCell<DistributedPrintingViewJson, String>() {
                    @Override
                    protected void updateItem(String item, boolean empty) {
                        // Empty strings, non-positive ids and empty rows show nothing; otherwise
                        // the button opens the revise details for the book id held in the cell
                        // text.
                        if (item == null || item.isEmpty() || (Integer.parseInt(item)) <= 0 || empty) {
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
                                    // item为图书ID
                                    PrintSheetController.showReviseMediaDetail(item);
                                }
                            });
                        }
                    }
                }
        );

        // These plain columns each wrap one string getter in a read-only wrapper; the wrapper is
        // not tied to the row, so a cell changes only when the rows are reloaded.
        numTableColumn.setCellValueFactory(param -> {
            return new ReadOnlyStringWrapper(param.getValue().getPrintingNo());
        });

        nameTableColumn.setCellValueFactory(param -> {
            return new ReadOnlyStringWrapper(param.getValue().getBookName());
        });

        isbnTableColumn.setCellValueFactory(param -> {
            return new ReadOnlyStringWrapper(param.getValue().getISBN());
        });

        publisherColumn.setCellValueFactory(param -> {
            return new ReadOnlyStringWrapper(param.getValue().getPublisherName());
        });

        categoryNamePathColumn.setCellValueFactory(param -> {
            return new ReadOnlyStringWrapper(param.getValue().getCategoryNamePath());
        });

        printTimesColumn.setCellValueFactory(param -> {
            return new ReadOnlyStringWrapper(param.getValue().getPrintTimes());
        });

        bookPriceColumn.setCellValueFactory(param -> {
            return new ReadOnlyStringWrapper(param.getValue().getBookPrice());
        });

        bookPrintNumColumn.setCellValueFactory(param -> {
            return new ReadOnlyStringWrapper(param.getValue().getBookPrintNum());
        });

        createPeopleColumn.setCellValueFactory(param -> {
            return new ReadOnlyStringWrapper(param.getValue().getCreatePeople());
        });

        issuedNameColumn.setCellValueFactory(param -> {
            return new ReadOnlyStringWrapper(param.getValue().getIssuedName());
        });

        issuedTimeColumn.setCellValueFactory(param -> {
            // Shows the issue date and the issue time on two lines using Util's shared formats; a
            // missing time gives an empty cell.
            String time = (param.getValue().getIssuedTime() == null) ? "" : Util.DEFAULT_DATE_FORMAT.get().format(param.getValue().getIssuedTime().getTime())
                    + "\n" + Util.DEFAULT_TIME_FORMAT.get().format(param.getValue().getIssuedTime().getTime());
            return new ReadOnlyStringWrapper(time);
        });

        additionalCodeTableColumn.setCellValueFactory(param -> {
            return new ReadOnlyStringWrapper(param.getValue().getAdditionalCode());
        });

        bookNumberColumn.setCellValueFactory(param -> {
            return new ReadOnlyStringWrapper(param.getValue().getBookNumber());
        });

        bookEditionColumn.setCellValueFactory(param -> {
            return new ReadOnlyStringWrapper(param.getValue().getBookEdition());
        });

        topicNumColumn.setCellValueFactory(param -> {
            return new ReadOnlyStringWrapper(param.getValue().getTopicNum());
        });

        resourceTypeTableColumn.setCellValueFactory(param -> {
            // Type 1 is labelled as the final-manuscript file and any other type as the
            // secure-printing file, so unknown codes fall into the second label.
            return new ReadOnlyStringWrapper(param.getValue().getType() == 1 ? "终稿文件" : "安全印制文件");
        });

        // With batch status 0, each component name is marked removed if it appears in the
        // abandoned or the removed list; for example names [A, B, C] with removed [B] render A,
        // struck-through B, C. Any other batch status shows a single book entry.
        componentsTableColumn.setCellValueFactory(param -> {
            List<Comp> compList = new ArrayList<>();
            DistributedPrintingViewJson dis = param.getValue();
            if (dis.getBatchStatus() == 0) {
                List<String> removeList = dis.getRemoveCompNameListList();
                List<String> abandonedList = dis.getAbandonedNameList();
                List<String> list = dis.getCompNameListList();
                for (String compName : list) {
                    if ((abandonedList != null && abandonedList.contains(compName))
                            || (removeList != null && removeList.contains(compName))) {
                        compList.add(new Comp(compName, true));
                    } else {
                        compList.add(new Comp(compName, false));
                    }
                }
            } else {
                compList.add(new Comp("图书", false));
            }
            return new ReadOnlyObjectWrapper<>(compList);
        });

        componentsTableColumn.setCellFactory((TableColumn<DistributedPrintingViewJson, List<Comp>> param) ->
                new TableCell<DistributedPrintingViewJson, List<Comp>>() {
                    @Override
                    protected void updateItem(List<Comp> item, boolean empty) {
                        // Removed components are red and struck through; the others use the
                        // default text colour. The box is rebuilt on each update because cells are
                        // reused.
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
                });

        // Offers the view operation when attachments exist, the attachment file-id string is
        // longer than 4 characters, and the attachment and abandoned lists differ as sets; for
        // example [x, y] against [x] offers it, while [y, x] against [x, y] does not, since
        // containsAll both ways ignores order.
        printAttachmentsColumn.setCellValueFactory(param -> {
            List<Operation> operations = new ArrayList<>();
            List<String> attachmentList = param.getValue().getAttachmentList();
            List<String> abandonedAttachList = param.getValue().getAbandonedAttachList();
            // Null lists are replaced by empty ones so that the containsAll checks below can run.
            if (attachmentList == null) {
                attachmentList = new ArrayList<>();
            }
            if (abandonedAttachList == null) {
                abandonedAttachList = new ArrayList<>();
            }
            if (param.getValue().getAttachmentList() != null && param.getValue().getAttachmentList().size() > 0
                    && param.getValue().getAttachBookFsIds() != null
                    && param.getValue().getAttachBookFsIds().length() > 4) {
                // 附件列表与已废弃附件列表不完全相同时才可查看附件
                if (!attachmentList.containsAll(abandonedAttachList) || !abandonedAttachList.containsAll(attachmentList)) {
                    operations.add(Operation.VIEW_ATTACHMENT);
                }
            }
            return new ReadOnlyObjectWrapper<>(operations);
        });

        // Before acting, the handler asks the server whether the order still exists; for a
        // cancelled order it shows an error and reloads the current page instead of opening
        // anything.
        printAttachmentsColumn.setCellFactory(OperationTableCell.forTableColumn(param -> {
            if (orderService.getOrderIsExist(param.getRowValue().getId())) {
                if (param.getOperation() == Operation.VIEW_ATTACHMENT) {
                    // Each inner list is one group whose first entry is its title and whose
                    // remaining entries are its lines; the groups are shown as titled panes in an
                    // accordion in a new 500 by 500 window.
                    List<List<String>> list = orderService.getAttachmentsByBookId(param.getRowValue().getBookId(), param.getRowValue().getId());
                    if (list != null && list.size() > 0) {
                        Stage primaryStage = new Stage();
                        primaryStage.setTitle("印刷附件");
                        primaryStage.setWidth(500);
                        primaryStage.setHeight(500);
                        //创建折叠面板
                        Accordion accordion = new Accordion();
                        Scene scene = new Scene(accordion);
                        //创建列表，每组第一项为标题
                        for (int i = 0; i < list.size(); i++) {
                            VBox vbox = new VBox();
                            vbox.setAlignment(Pos.CENTER_LEFT);
                            vbox.setBackground(new Background(new BackgroundFill(Color.WHITE, CornerRadii.EMPTY, Insets.EMPTY)));
                            //设置间距（上，右，下，左）
                            vbox.setPadding(new Insets(30, 80, 30, 80));
                            vbox.setSpacing(10);
                            // Empty groups are skipped because the pane title reads element 0; a
                            // group with only a title gives a pane with an empty box.
                            if (list.get(i).size() > 0) {
                                for (int j = 0; j < list.get(i).size(); j++) {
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
            // The handler does all its work through side effects and returns null.
            return null;
        }));

        handoutTimeTableColumn.setCellValueFactory(param -> {

            if (param.getValue().getCreateTime() == null) {
            }
            // Converts the create time to the system time zone and shows the date and the time on
            // separate lines.
            String time =
                    LocalDateTime.ofInstant(param.getValue().getCreateTime().toInstant(), ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("yyyy-MM-dd")).toString()
                            + "\n" +
                            LocalDateTime.ofInstant(param.getValue().getCreateTime().toInstant(), ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("HH:mm:ss")).toString();

            return new ReadOnlyStringWrapper(time);
        });

        sizeTableColumn.setCellValueFactory(param -> {
            // A missing resource size is shown as a formatted 0 rather than left blank.
            long resourceSize = 0;
            if (param.getValue().getResourceSize() != null) {
                resourceSize = param.getValue().getResourceSize();
            }
            return new ReadOnlyStringWrapper(Util.formatFileSize(resourceSize));
        });

        statusColumn.setCellValueFactory(param -> {
            // Feedback codes 1 to 5 map to printing, delivery, binding, blue proof and digital
            // proof stages; null and any other code keep the not-started label.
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
            // Any recorded download time counts as downloaded, whatever its value.
            String state = "未下载";
            if (param.getValue().getPrinterDownloadTime() != null) {
                state = "已下载";
            }
            return new ReadOnlyStringWrapper(state);
        });

        printerAttachStatusColumn.setCellValueFactory(param -> {
            // The attachment status text is shown as the server returns it, not through the
            // combo's code-to-label mapping.
            return new ReadOnlyStringWrapper(param.getValue().getPrintShopAttachStatus());
        });

        // 初始化下拉框数据
        printShopAttachStatusComBox.getItems().addAll(-1, 0, 1, 2, 3, 4);
        // 设置默认选项
        printShopAttachStatusComBox.setValue(-1);
        // 设置显示文本
        printShopAttachStatusComBox.setConverter(FXUtil.createStringConverter((Integer object) -> {
            // Labels the six filter codes; the default case returns null, but the combo holds only
            // these six values.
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
                default:
                    return null;
            }
        }));
        // 监听选项变化，刷新表格
        printShopAttachStatusComBox.valueProperty().addListener(new ChangeListener<Integer>() {
            @Override
            public void changed(ObservableValue<? extends Integer> observable, Integer oldValue, Integer newValue) {
                // The default value is set before this listener is added, so initialize does not
                // start a load; every later change reloads from page one.
                refreshTable(true);
            }
        });

        // 操作列
        operationTableColumn.setCellValueFactory(param -> {
            // Viewing the print sheet needs its own permission; resource info also needs at least
            // one component name, and download is offered when any one of the three download
            // permissions is held.
            List<Operation> operations = new ArrayList<>();
            if (GlobalVars.hasPermission(Permission.预印_查看任务)) {
                operations.add(Operation.VIEW_PRINT_SHEET);
            }
            if (GlobalVars.hasPermission(Permission.预印_预览资源)) {
                if (param.getValue().getCompNameListList().size() > 0) {
                    operations.add(Operation.RESOURCE_INFO);
                }
            }
            if (GlobalVars.hasPermission(Permission.预印_下载终稿文件库) || GlobalVars.hasPermission(Permission.预印_下载印刷附件库) || GlobalVars.hasPermission(Permission.预印_下载印厂附件库)) {
                operations.add(Operation.DOWNLOAD);
            }
            // Progress feedback is added without a permission check, so every row offers it.
            operations.add(Operation.STATE_FEEDBACK);

            return new ReadOnlyObjectWrapper<>(operations);
        });

        operationTableColumn.setCellFactory(OperationTableCell.forTableColumn(param -> {
            // Service calls can surface checked failures as UndeclaredThrowableException; they are
            // printed and the handler still returns null, so the table stays usable.
            try {
                // 判断印制单是否仍存在，已取消的不能进行操作
                if (orderService.getOrderIsExist(param.getRowValue().getId())) {
                    //资源信息
                    if (param.getOperation() == Operation.RESOURCE_INFO) {
                        // Builds an insertion-ordered map from each remaining component to its
                        // proof versions; a failed or empty version lookup leaves that component
                        // with an empty list instead of dropping it.
                        List<BookComponentApiJson> components = getBookDistributeComponents(param.getRowValue());
                        LinkedHashMap<BookComponentApiJson, List<ProofVersionJson>> componentAndVersions = new LinkedHashMap<>();
                        for (BookComponentApiJson component : components) {
                            // componentAndVersions组件列表+版本列表
                            componentAndVersions.put(component, new ArrayList<>());
                            // 获得该组件下的版本列表
                            ClientResponse<List<ProofVersionJson>> resp = reviseService.getProofVersion(component.getId());
                            // Only code 0 with non-null data adds versions.
                            if (resp != null && resp.getCode() == 0) {
                                List<ProofVersionJson> proofVersions = resp.getData();
                                if (proofVersions != null) {
                                    componentAndVersions.get(component).addAll(proofVersions);
                                }
                            }
                        }
                        // Opens the file overview in pre-print list mode for this book and order
                        // with the component-to-version map.
                        FileOverviewUI.showFileOverviewUI(new FileOverviewParam(
                                UIMode.PREPRINTSHEET_LIST,
                                param.getRowValue().getBookId(),
                                param.getRowValue().getBookName(),
                                param.getRowValue().getId(),
                                componentAndVersions
                        ));
                    }
                    //查看任务
                    else if (param.getOperation() == Operation.VIEW_PRINT_SHEET) {
                        // Opens the print sheet by order id and printing number.
                        PrintSheetController.showPrintSheet(param.getRowValue().getId(), param.getRowValue().getPrintingNo());
                    }
                    //下载文件
                    else if (param.getOperation() == Operation.DOWNLOAD) {
                        // Navigates to the download page and passes the whole row as the page
                        // parameter.
                        EventBus.getInstance().fireEvent(new UINavigationEvent(UIMode.PROOF_FILE_DOWNLOAD,
                                new DownloadPageParam(param.getRowValue()), "文件下载"));
                    }
                    //上传印厂附件
                    else if (param.getOperation().toString().startsWith(Operation.UPLOAD_PRINTSHOP_ATTACH_FILE.toString())) {
                        // Matches by operation name prefix rather than identity, so any operation
                        // whose name starts with the upload operation's name navigates to the
                        // print-shop attachment upload page.
                        CollectController.CollectParam collectParam = new CollectController.CollectParam(param.getRowValue().getBookId(), param.getRowValue().getId());
                        EventBus.getInstance().fireEvent(
                                new UINavigationEvent(UIMode.PRINTSHOP_ATTACH_UPLOAD, collectParam, "印厂附件上传"));
                    }
                    //进度反馈
                    else if (param.getOperation() == Operation.STATE_FEEDBACK) {
                        // The feedback dialog is owned by the table's window.
                        showStateBackDialog(param.getRowValue().getId(), tableView.getScene().getWindow());
                    }
                } else {
                    // Cancelled orders get an error and a reload of the current page, so the stale
                    // row disappears.
                    FXUtil.showAlert(Alert.AlertType.ERROR, gridPane.getScene().getWindow(), "该印制单已被取消！");
                    refreshTable(false);
                }

            } catch (UndeclaredThrowableException e) {
                e.printStackTrace();
            }
            return null;
        }));

        // 表头右键 设置需要隐藏的表格显示 创建菜单项
        tableView.getColumns().stream()
                .filter(TableColumnBase::isVisible)
                .map(TableColumnBase::getText)
                .filter(c -> !c.equals(""))
                .forEach(colName -> {
                    // Columns with an empty header, such as the icon columns, get no menu item and
                    // cannot be toggled from the menu.
                    CheckMenuItem menuItem = new CheckMenuItem(colName);
                    menuItem.setOnAction(this::onToggleTableColumn);
                    columnsMenu.getItems().add(menuItem);
                });

        // 加载隐藏的列和设置默认的隐藏列
        hideColumns();

        // 监听列的宽度变化并保存，下次切换回来后可直接读取
        tableView.getColumns().forEach(col -> col.widthProperty().addListener(o -> saveColumnWidths()));
        // 根据上次退出时的设置，恢复列宽，延迟一个ui循环，防止控件未渲染
        Platform.runLater(this::restoreColumnWidths);

        // Each listener is registered with this controller as its owner.
        EventBus.getInstance().addEventListener(SystemSettingChangedEvent.class, this::onSystemSettingChange, this);
        EventBus.getInstance().addEventListener(UINavigationEvent.class, this::onUINavigation, this);
        EventBus.getInstance().addEventListener(LoginEvent.class, this::onLogin, this);
    }

    /**
     * 进度反馈窗口
     */
    public void showStateBackDialog(int orderId, Window ownerWindow) {
        // Loads the feedback form, primes it with the order's choices, and shows it modal over the
        // given window; the OK handler sends the chosen progress and remark and reloads the
        // current page only when the server reports success.
        FXMLHelper.LoadResult result = FXMLHelper.loadFXML(ProgressFeedBackController.class.getResource("/fxml/printer/ProgressFeedBack.fxml"));

        ProgressFeedBackController progressFeedBackController = (ProgressFeedBackController) result.getController();
        progressFeedBackController.refreshChoices(orderId);
        String title = "进度反馈";

        // 自定义窗口
        DialogBuilder.CustomDialog dialog = DialogBuilder.create().title(title).modality(Modality.WINDOW_MODAL).owner(ownerWindow).content(result.getNode()).okCancelButton(
                DialogBuilder.HideOption.HIDE_DIALOG_AFTER_EVENT_HANDLER,
                okActionEvent -> {
                    int progressId = progressFeedBackController.getProgressChoice();
                    String remark = progressFeedBackController.getRemark();
                    boolean finish = false;
                    // The update returns whether it succeeded; on failure the table is left as it
                    // was.
                    finish = orderService.updateDistributePrintingFeedBackState(orderId, progressId, remark);
                    if (finish) {
                        refreshTable(false);
                    }
                }
        ).build();

        // Blocks until the dialog closes; the OK handler has run by then.
        dialog.showAndWait();
        dialog.setOnHidden(event -> {
            if (dialog.getResult() != ButtonType.OK) {
            }
        });
    }

    // 获得叫单包含的组件
    private List<BookComponentApiJson> getBookDistributeComponents(DistributedPrintingViewJson dis) {
        // A null response or a non-zero code gives an empty list. With batch status 0, components
        // whose names are in the abandoned or removed lists are dropped, which is the same rule
        // the components column uses for strikethrough, so the overview shows only the parts the
        // column shows unstruck.
        ClientResponse<List<BookComponentApiJson>> resp = reviseService.getArragedBookComponents(dis.getId());
        List<BookComponentApiJson> components = Collections.emptyList();
        if (resp != null && resp.getCode() == 0) {
            components = resp.getData();
        }

        if (dis.getBatchStatus() == 0) {
            List<String> removeList = dis.getRemoveCompNameListList();
            List<String> abandonedList = dis.getAbandonedNameList();
            components = components.stream()
                    .filter(c -> (abandonedList == null || !abandonedList.contains(c.getComName()))
                            && (removeList == null || !removeList.contains(c.getComName())))
                    .collect(Collectors.toList());
        }
        return components;
    }

    private void onUINavigation(UINavigationEvent event) {
        // Records the mode for every navigation, but reloads only when this list is the target and
        // a user id above 0 is logged in.
        uimode = event.getUIMode();

        if (event.getUIMode() == UIMode.PREPRINTSHEET_LIST && GlobalVars.getLoginUserId() > 0) {
            loadPageSizeSetting();

            // The pager keeps its current page, and refreshTable(false) reloads that page instead
            // of jumping to page one.
            curPageIndex = pager.getCurrentPage();

            pager.setCurrentPage(curPageIndex);

            refreshPublisher();
            refreshTable(false);
            // A navigation parameter, cast to OrderListParam, opens the feedback dialog for that
            // order right after the reload starts.
            if (event.getParam() != null) {
                OrderListParam param = (OrderListParam) event.getParam();
                showStateBackDialog(param.getOrderId(), tableView.getScene().getWindow());
            }
        }
    }

    private void onSystemSettingChange(SystemSettingChangedEvent event) {
        // Acts only when getChanged() returns 0; a new page size changes the page count, so the
        // reload restarts at page one.
        if (event.getChanged() == 0) {
            loadPageSizeSetting();

            refreshTable(true);
        }
    }

    private void onLogin(LoginEvent event) {
        // Only the printer client reloads here; it restores the saved page size and column widths,
        // refills publishers and reloads from page one.
        if (GlobalVars.isPrinterClient()) {
            loadPageSizeSetting();
            restoreColumnWidths();

            refreshPublisher();
            refreshTable(true);
        }
    }

    /**
     * 初始化绑定
     */
    private void initBindings() {
        // 查询条件绑定
        queryButton.disableProperty().bind(loading);
        // These bindings make the filters, buttons and pager unusable while a query is pending;
        // F5, PageUp, PageDown and header sorting can still call refreshTable, which is why the
        // loadSn check guards the replies.
        resetButton.disableProperty().bind(loading);
        refreshButton.disableProperty().bind(loading);
        keywordsTextField.disableProperty().bind(loading);
        startDatePicker.disableProperty().bind(loading);
        endDatePicker.disableProperty().bind(loading);
        publisherSelectBox.disableProperty().bind(loading);
        // Every toggle in the group must be a ToggleButton or this cast fails.
        dateToggleGroup.getToggles().stream()
                .map(toggle -> ((ToggleButton) toggle).disableProperty())
                .forEach(prop -> prop.bind(loading));

        // 分页控件
        pager.disableProperty().bind(loading);

        // 加载进度条
        loadProgressBox.visibleProperty().bind(loading);
    }

    private void loadPageSizeSetting() {
        Preferences settingNode = PreferenceManager.settingNode();
        // Reads the saved page size and falls back to the current value, which is 10 until a
        // setting is loaded.
        pageSize = settingNode.getInt("PageSize", pageSize);
    }

    // 查询
    @FXML
    protected void onQuery(ActionEvent event) {
        // A new query starts from page one because the result set may be shorter.
        refreshTable(true);
    }

    // 是否显示修订书目
    @FXML
    protected void onReviseBookChecked(ActionEvent event) {
        // A changed filter starts from page one.
        refreshTable(true);
    }

    // 是否包含历史图书
    @FXML
    protected void onHistoryBookChecked(ActionEvent event) {
        // A changed filter starts from page one.
        refreshTable(true);
    }

    //重置
    @FXML
    protected void onReset(ActionEvent event) {
        // Clears the keywords, both dates, the date toggle and the publisher; the attachment
        // status and the two checkboxes keep their values.
        keywordsTextField.clear();
        startDatePicker.setValue(null);
        endDatePicker.setValue(null);
        dateToggleGroup.selectToggle(null);
        publisherSelectBox.setSelectedItem(null);
        refreshTable(true);
    }

    @FXML
    protected void onPageChange(Pager.PageChangedEvent event) {
        // The pager has already moved, so the chosen page is loaded without resetting it.
        refreshTable(false);
    }

    // 刷新表格
    @FXML
    protected void onRefresh(ActionEvent event) {
        // Keeps the current page and only re-fetches it.
        refreshTable(false);
    }

    /**
     * 刷新表格
     *
     * @param gotoFirstPage 是否跳到第一页？
     */
    private void refreshTable(boolean gotoFirstPage) {
        // 跳到第一页
        if (gotoFirstPage) {
            // The reset happens before the page index is read below, so a query from page one
            // sends index 0.
            pager.setCurrentPage(0);
        }
        // 递增表格加载编号
        int loadSn = ++this.loadSn;

        // 获取查询参数
        int reviseBook = (reviseBookCheckBox.isSelected()) ? 1 : 0;
        int historyBook = (historyBookCheckBox.isSelected()) ? 1 : 0;
        // Checkbox filters are sent as 1 or 0.
        int pageIndex = pager.getCurrentPage();
        String sortColumn = "";
        String sortDir = "";
        String startTime = "";
        String endTime = "";
        ObservableList<TableColumn<DistributedPrintingViewJson, ?>> columns = tableView.getSortOrder();
        if (columns != null && columns.size() > 0) {
            // The server sort key comes from the first sort column's userData, which must be a
            // String; with no sort column, both key and direction are sent as empty strings.
            sortColumn = (String) columns.get(0).getUserData();
            sortDir = (columns.get(0).getSortType() == TableColumn.SortType.ASCENDING) ? "asc" : "desc";
        }

        if (startDatePicker.getValue() != null) {
            // LocalDate.toString gives ISO year-month-day text, so dates are sent in that form,
            // and an empty string means no bound.
            startTime = startDatePicker.getValue().toString();
        }

        if (endDatePicker.getValue() != null) {
            endTime = endDatePicker.getValue().toString();
        }
        int publisherId = 0;
        // 0 is sent when no publisher is selected.
        publisherId = (publisherSelectBox.getSelectedItem() == null)
                ? 0 : publisherSelectBox.getSelectedItem().getId();

        // A reversed range, such as a start on the 5th and an end on the 2nd, shows an error and
        // returns before the table is cleared or loading is set, so the old rows stay visible.
        if (!startTime.equals("") && !endTime.equals("")) {
            int dateCompare = endDatePicker.getValue().compareTo(startDatePicker.getValue());
            if (dateCompare < 0) {
                FXUtil.showAlert(Alert.AlertType.ERROR, gridPane.getScene().getWindow(),
                        "起始时间必须小于等于终止时间!");
                startDatePicker.requestFocus();
                return;
            }
        }

        // 清空已有数据
        tableView.getItems().clear();

        // 开始加载数据
        loading.set(true);

        int status = -1;

        // A null selection is sent as -1, the same code as the all-status option.
        if (printShopAttachStatusComBox.getValue() == null) {
            status = -1;
        } else {
            status = printShopAttachStatusComBox.getValue();
        }

        //设置关键字符串
        String keywords = keywordsTextField.getText().trim();
        // The keywords are URL-encoded as UTF-8 before sending, so "a b" becomes "a+b"; UTF-8 is a
        // required charset in Java, so the catch is not reached in practice.
        try {
            // 对关键字进行URL编码
            keywords = URLEncoder.encode(keywords, "UTF-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        try {
            // The call returns at once, and the callback receives either the reply or the failure.
            orderService.getPrintOrder(publisherId, keywords, status, startTime, endTime, pageIndex, pageSize, sortColumn, sortDir, -1, 1, reviseBook, historyBook,
                    new InvocationCallback<ClientResponse<PagedResult<DistributedPrintingViewJson>>>() {
                        @Override
                        public void failed(Throwable throwable) {
                            // On failure, loading is cleared and the table stays empty.
                            loading.set(false);
                        }

                        @Override
                        public void completed(ClientResponse<PagedResult<DistributedPrintingViewJson>> resp) {
                            // The reply is applied on the FX thread; if another refresh began
                            // meanwhile, its loadSn differs and this reply is dropped, leaving
                            // loading for the newer query to clear.
                            Platform.runLater(() -> {
                                // 非最后一次查询忽略结果
                                if (loadSn != AdvanceDistrbuteController.this.loadSn) {
                                    return;
                                }
                                // A missing reply or missing data clears loading and leaves the
                                // table empty.
                                if (resp == null || resp.getData() == null) {
                                    loading.set(false);
                                    return;
                                }
                                tableView.getItems().addAll(resp.getData().getResult());
                                int total = resp.getData().getTotal();
                                // Rounds up: a total of 23 with page size 10 gives 3 pages, a
                                // total of 20 gives 2, and a total of 0 gives 0.
                                int pageCount = ((total % pageSize == 0) ? (total / pageSize) : (total / pageSize + 1));
                                pager.setTotalPageCount(pageCount);
                                loading.set(false);
                            });
                        }
                    }
            );
        } catch (UndeclaredThrowableException e) {
            // Failures that escape synchronously from the call are printed.
            e.printStackTrace();
        }
    }

    //选择7天选项
    @FXML
    protected void changeDateInSevenDays(ActionEvent event) {
        // Selecting the toggle sets a range from seven days ago to today, for example the 3rd to
        // the 10th; deselecting clears both dates. No query runs until the user queries.
        if (dateToggleGroup.getSelectedToggle() != null) {
            startDatePicker.setValue(LocalDate.now().minusDays(7));
            endDatePicker.setValue(LocalDate.now());
        } else {
            startDatePicker.setValue(null);
            endDatePicker.setValue(null);
        }
    }

    //选择30天选项
    @FXML
    protected void changeDateInThirtyDays(ActionEvent event) {
        // Same as the seven-day toggle but thirty days back; both toggles share the group, so
        // selecting one deselects the other.
        if (dateToggleGroup.getSelectedToggle() != null) {
            startDatePicker.setValue(LocalDate.now().minusDays(30));
            endDatePicker.setValue(LocalDate.now());
        } else {
            startDatePicker.setValue(null);
            endDatePicker.setValue(null);
        }
    }

    //获取出版社
    private void refreshPublisher() {
        // Replaces the select box items with the fetched list; a null response logs an error and
        // keeps the previous items.
        publishers = publisherService.getPublisherList();
        if (publishers != null) {
            publisherSelectBox.getItems().clear();
            publisherSelectBox.getItems().addAll(publishers.getData());
            publisherSelectBox.setStringConverter(FXUtil.createStringConverter(Publisher::getName));
        } else {
            System.err.println("获取出版社失败");
        }
    }

    /**
     * Ticks each menu item whose text matches a visible column header, then opens the menu under
     * the clicked control.
     */
    @FXML
    void onSelectTableColumns(ActionEvent event) {
        // 根据列的可见性选中对应的菜单项
        Set<String> visibleColumnNameSet = tableView.getColumns().stream()
                .filter(TableColumnBase::isVisible)
                .map(TableColumnBase::getText)
                .collect(Collectors.toSet());

        columnsMenu.getItems().forEach(menuItem -> ((CheckMenuItem) menuItem).setSelected(visibleColumnNameSet.contains(menuItem.getText())));

        // 显示菜单
        columnsMenu.show((Node) event.getSource(), Side.BOTTOM, 0, 0);
    }

    /**
     * Matches the column by header text and takes the first match; the hidden set is saved, and
     * the visible columns are then rescaled to fill the table.
     */
    private void onToggleTableColumn(ActionEvent event) {
        CheckMenuItem menuItem = (CheckMenuItem) event.getSource();
        tableView.getColumns().stream()
                .filter(col -> col.getText().equals(menuItem.getText()))
                .findFirst().ifPresent(col -> col.setVisible(menuItem.isSelected()));

        // 保存设置
        saveHiddenColumnNames();

        // 重新调整列宽
        skipEvent = true;

        // Keeps 30 pixels spare; for example a width of 930 leaves 900, and visible preferred
        // widths of 100, 200 and 300 (sum 600) become 150, 300 and 450.
        double tableWidth = tableView.getWidth() - 30;
        double columnWidSum = tableView.getColumns().stream()
                .filter(TableColumnBase::isVisible)
                .mapToDouble(TableColumnBase::getPrefWidth)
                .sum();

        tableView.getColumns().stream()
                .filter(TableColumnBase::isVisible)
                .forEach(col -> {
                    double newPrefWid = col.getPrefWidth() / columnWidSum * tableWidth;
                    col.setPrefWidth(newPrefWid);
                });

        // Width saving resumes here so the single saveColumnWidths call below records the final
        // widths; the menu is then reopened so the user can toggle more columns.
        skipEvent = false;

        // 保存当前列宽
        saveColumnWidths();

        // 菜单不消失
        onSelectTableColumns(event);
    }

    /**
     * 保存列的隐藏状态
     */
    private void saveHiddenColumnNames() {
        // Joins the header texts of the hidden columns with commas; with no hidden columns an
        // empty string is stored.
        StringJoiner sj = new StringJoiner(",");

        tableView.getColumns().stream()
                .filter(col -> !col.isVisible())
                .map(TableColumn::getText)
                .forEach(sj::add);

        PreferenceManager.settingNode().put("OrderListTableHiddenColumns1", sj.toString());
    }

    /**
     * 加载隐藏的列
     */
    private void hideColumns() {
        // The default list applies only while nothing has been saved under the key; once
        // saveHiddenColumnNames has run, the saved text replaces it entirely.
        String[] hiddenColumns = PreferenceManager.settingNode().get("OrderListTableHiddenColumns1",
                isHistoryBookColumn.getText() + "," +
                statusColumn.getText() + "," +
                printerAttachStatusColumn.getText() + "," +
                        isbnTableColumn.getText() + "," +
                categoryNamePathColumn.getText() + "," +
        additionalCodeTableColumn.getText() + "," +
        additionalCodeTableColumn.getText() + "," +
        bookNumberColumn.getText() + "," +
        topicNumColumn.getText() + "," +
        bookEditionColumn.getText() + "," +
                bookPriceColumn.getText() + "," +
                bookPrintNumColumn.getText() + "," +
                createPeopleColumn.getText() + "," +
                issuedTimeColumn.getText() + "," +
                issuedNameColumn.getText() + "," +
                sizeTableColumn.getText() + "," +
                statusColumn.getText() + "," +
                printerAttachStatusColumn.getText()
        ).split(",");

        // Columns are matched by header text through a set, so repeated names in the list have no
        // extra effect.
        Set<String> hiddenColumnNameSet = new HashSet<>(Arrays.asList(hiddenColumns));

        tableView.getColumns().stream()
                .filter(col -> hiddenColumnNameSet.contains(col.getText()))
                .forEach(col -> col.setVisible(false));
    }

    /**
     * Widths are stored by position among the visible columns, so they are applied in column order
     * to the columns now visible; for example "120.0,80.0" with three visible columns sets the
     * first two and leaves the third. An unparsable entry is skipped but still uses up its
     * position.
     */
    private void restoreColumnWidths() {
        skipEvent = true;

        String[] visibleColumnWidths = PreferenceManager.settingNode().get("OrderListWidthTableHiddenColumns1", "").split(",");
        int i = 0;
        for (TableColumn<DistributedPrintingViewJson, ?> col : tableView.getColumns()) {
            if (col.isVisible() && (i < visibleColumnWidths.length)) {
                try {
                    double prefWidth = Double.parseDouble(visibleColumnWidths[i++]);
                    col.setPrefWidth(prefWidth);
                } catch (NumberFormatException e) {
                    // 忽略异常
                }
            }
        }
        skipEvent = false;
    }

    /**
     * Called by every column's width listener, so each resize rewrites the visible columns' actual
     * widths in column order, unless skipEvent is set.
     */
    private void saveColumnWidths() {
        if (!skipEvent) {
            StringJoiner widthSj = new StringJoiner(",");
            for (TableColumn<DistributedPrintingViewJson, ?> col : tableView.getColumns()) {
                if (col.isVisible()) {
                    widthSj.add(String.valueOf(col.getWidth()));
                }
            }
            PreferenceManager.settingNode().put("OrderListWidthTableHiddenColumns1", widthSj.toString());
        }
    }


    /**
     * Holds the row values the flag column needs to choose and explain its icons; resourceType
     * comes from the row's type.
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
     * A component name plus whether it was removed or abandoned, used by the components column to
     * decide the strikethrough.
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
