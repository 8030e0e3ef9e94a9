/*
 * A JavaFX controller for a dialog that lists operation-log entries of a book component, filtered
 * by operation type, operator text and date range, ten rows per page. setBookId stores the book
 * id, component id and node types, then loads the first page. The query button and the pager
 * reload through refreshTable, which reads the filters, calls ReviseService asynchronously and
 * keeps only the response of the newest request. The shared loading flag disables the pager
 * buttons and shows the progress box while a request is running.
 */
package com.galvovex.cloudplatform.client.ui.typesetting.typesettinglist.log;

import com.galvovex.cloudplatform.client.common.control.Pager;
import com.galvovex.cloudplatform.client.common.dialog.DialogBuilder;
import com.galvovex.cloudplatform.client.service.ServiceFactory;
import com.galvovex.cloudplatform.client.ui.common.revise.ReviseService;
import com.galvovex.cloudplatform.client.ui.publisher.collect.NodeType;
import com.galvovex.mrp.web.jsonEntity.PagedResult;
import com.galvovex.mrp.web.jsonEntity.TypeSetOperateLogJson;
import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.StringJoiner;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.stage.Window;

import javax.ws.rs.client.InvocationCallback;

public class UploadLogListController {
    /**
     * True from the start of a request until its response or failure has been applied on the UI
     * thread.
     */
    private final BooleanProperty loading = new SimpleBooleanProperty(false);
    @FXML
    private ComboBox<String> operateTypeSel;
    @FXML
    private TextField operaterSel;
    @FXML
    private DatePicker startDatePicker;
    @FXML
    private DatePicker endDatePicker;
    @FXML
    private TableView<TypeSetOperateLogJson> tableView;
    @FXML
    private HBox loadProgressBox;
    @FXML
    private Pager pager;
    @FXML
    private TableColumn<TypeSetOperateLogJson, String> operateTimeColumn;
    @FXML
    private TableColumn<TypeSetOperateLogJson, String> operaterColumn;
    @FXML
    private TableColumn<TypeSetOperateLogJson, String> operateTypeColumn;
    @FXML
    private TableColumn<TypeSetOperateLogJson, String> operateDetailColumn;
    @FXML
    private BorderPane rootPane;

    /**
     * Incremented for each request, so a callback can tell whether a newer request has started
     * since it was sent.
     */
    private int loadSn;
    private long bookId;
    private long componentId;
    /**
     * refreshTable iterates this array, so setBookId must run before any query or page change.
     */
    private NodeType[] nodeTypes;

    @FXML
    void initialize() {
        // Only four labels are offered. "全部" matches no case in the refreshTable switch, so it
        // sends status -1.
        operateTypeSel.getItems().addAll("全部", "批量删除", "合并文件", "添加备注");
        operateTypeSel.setValue("全部");
        initBindings();
        operateDetailColumn.setCellValueFactory(cellData -> new ReadOnlyStringWrapper(cellData.getValue().getOperateDetail()));
        // Maps the type codes to labels, using the same table as the switch in refreshTable, so
        // both must change together. Unknown codes show "全部".
        operateTypeColumn.setCellValueFactory(cellData -> {
            TypeSetOperateLogJson info = cellData.getValue();
            if (info.getType() == 0) {
                return new ReadOnlyStringWrapper("上传文件");
            } else if (info.getType() == 3) {
                return new ReadOnlyStringWrapper("提交审校");
            } else if (info.getType() == 2) {
                return new ReadOnlyStringWrapper("替换文件");
            } else if (info.getType() == 1) {
                return new ReadOnlyStringWrapper("批量删除");
            } else if (info.getType() == 4) {
                return new ReadOnlyStringWrapper("下载素材");
            } else if (info.getType() == 5) {
                return new ReadOnlyStringWrapper("上传制作文件");
            } else if (info.getType() == 6) {
                return new ReadOnlyStringWrapper("撤回制作文件");
            } else if (info.getType() == 7) {
                return new ReadOnlyStringWrapper("合并文件");
            } else if (info.getType() == 8) {
                return new ReadOnlyStringWrapper("重命名");
            } else if (info.getType() == 9) {
                return new ReadOnlyStringWrapper("添加备注");
            }

            return new ReadOnlyStringWrapper("全部");
        });

        operateTimeColumn.setCellValueFactory(cellData -> {
            if (cellData.getValue().getCreateTime() == null) {
                return new ReadOnlyStringWrapper("");
            }
            // Shown in the system default time zone as year-month-day and 24-hour time.
            return new ReadOnlyStringWrapper(LocalDateTime.ofInstant(cellData.getValue().getCreateTime().toInstant(), ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        });
        operaterColumn.setCellValueFactory(cellData -> new ReadOnlyStringWrapper(cellData.getValue().getOperator()));
    }

    private void initBindings() {
        // With zero pages the pager is hidden and takes no layout space.
        pager.visibleProperty().bind(pager.totalPageCount().greaterThan(0));
        pager.managedProperty().bind(pager.totalPageCount().greaterThan(0));
        pager.disableButtonsProperty().bind(loading);
        loadProgressBox.visibleProperty().bind(loading);
    }

    /**
     * Public entry point: it stores the context and immediately loads page 0.
     */
    public void setBookId(long bookId, long componentId, NodeType[] nodeTypes) {
        this.bookId = bookId;
        this.nodeTypes = nodeTypes;
        this.componentId = componentId;
        refreshTable(true);
    }

    private void refreshTable(boolean gotoFirstPage) {
        if (gotoFirstPage) {
            // A new query restarts at the first page, while a page change keeps the pager's
            // current page.
            pager.setCurrentPage(0);
        }
        // The local copy is captured by the callback and compared with the field when the response
        // arrives.
        int loadSn = ++this.loadSn;
        int pageIndex = pager.getCurrentPage();
        // Rows are cleared up front, so the table stays empty while loading and after an error.
        tableView.getItems().clear();
        loading.set(true);
        String operator = operaterSel.getText();
        // Stays -1 for "全部" or any label the switch does not list.
        int status = -1;
        switch (operateTypeSel.getValue()) {
            case "上传文件":
                status = 0;
                break;
            case "提交审校":
                status = 3;
                break;
            case "替换文件":
                status = 2;
                break;
            case "批量删除":
                status = 1;
                break;
            case "下载素材":
                status = 4;
                break;
            case "上传制作文件":
                status = 5;
                break;
            case "撤回制作文件":
                status =6;
                break;
            case "合并文件":
                status= 7;
                break;
            case "重命名":
                status = 8;
                break;
            case "添加备注":
                status = 9;
                break;
        }
        // An unset picker sends an empty string. A set one sends the ISO date from
        // LocalDate.toString, such as year-month-day.
        String startTime = "";
        String endTime = "";
        if(startDatePicker.getValue() != null) {
            startTime = startDatePicker.getValue().toString();
        }
        if(endDatePicker.getValue() != null) {
            endTime = endDatePicker.getValue().toString();
        }
        // Node type values are sent as one comma-separated string, for example values 1 and 3
        // become "1,3".
        StringJoiner nodeTypeList = new StringJoiner(",");
        for (NodeType nodeType : this.nodeTypes) {
            nodeTypeList.add(String.valueOf(nodeType.getValue()));
        }
        // Used both for the request and for computing the page count below.
        final int pageSize = 10;
        final ReviseService reviseService = ServiceFactory.defaultInstance().getServiceImpl(ReviseService.class);
        reviseService.getTypesettingOperateLogList(bookId, this.componentId, operator, status, startTime, endTime, pageSize, pageIndex, nodeTypeList.toString(), new InvocationCallback<ClientResponse<PagedResult<TypeSetOperateLogJson>>>() {
            @Override
            public void completed(ClientResponse<PagedResult<TypeSetOperateLogJson>> resp) {
                // a newer request has been started; drop this stale response
                if (loadSn != UploadLogListController.this.loadSn) {
                    return;
                }
                // Table and pager updates are posted to the JavaFX application thread.
                Platform.runLater(()->{
                    // A non-zero code or missing data only ends loading; no rows or page count
                    // change.
                    if (resp.getCode() != 0 || resp.getData() == null) {
                        loading.set(false);
                        return;
                    }
                    tableView.getItems().addAll(resp.getData().getResult());
                    int total = resp.getData().getTotal();
                    // Ceiling division: a total of 25 gives 2 with remainder 5, so 3 pages; a
                    // total of 20 gives exactly 2.
                    int pageCount = (total % (pageSize)) == 0 ? (total / pageSize) : (total / pageSize) + 1;
                    pager.setTotalPageCount(pageCount);
                    loading.set(false);
                });
            }

            @Override
            public void failed(Throwable error) {
                // On failure only the loading flag is cleared; the table stays empty and no
                // message is shown.
                Platform.runLater(()->{
                    loading.set(false);
                });
            }
        });
    }

    /**
     * Bound from FXML to the query action; it applies the current filters from page 0.
     */
    @FXML
    void onQuery() {
        refreshTable(true);
    }

    /**
     * Bound from FXML to the pager; it reloads the page the pager now shows.
     */
    @FXML
    void onPageChange() {
        refreshTable(false);
    }

    /**
     * Puts rootPane into a dialog with a minimum width of 800 and a close button, shown in the
     * given window.
     */
    public void showDialog(Window window) {
        DialogBuilder.create()
                .title("操作日志")
                .contentMinWidth(800)
                .content(rootPane)
                .closeButton()
                .build()
                .showInWindow(window);
    }
}
