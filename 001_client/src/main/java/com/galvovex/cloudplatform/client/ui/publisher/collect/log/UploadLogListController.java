/*
 * Shows a filterable, paged log of file operations for one book in a dialog. setBookId stores the
 * book id and node types, fills the operation-type choices and loads page 0. onQuery reloads from
 * page 0 with the current filters, and onPageChange reloads the current page. refreshTable turns
 * the chosen label into a numeric type code, reads the operator text and optional dates, joins the
 * node type values and requests a page of 10. A request counter lets only the newest request's
 * result reach the table.
 */
package com.galvovex.cloudplatform.client.ui.publisher.collect.log;

import com.galvovex.cloudplatform.client.common.control.Pager;
import com.galvovex.cloudplatform.client.common.dialog.DialogBuilder;
import com.galvovex.cloudplatform.client.service.ServiceFactory;
import com.galvovex.cloudplatform.client.ui.common.revise.ReviseService;
import com.galvovex.cloudplatform.client.ui.publisher.collect.NodeType;
import com.galvovex.mrp.web.jsonEntity.PagedResult;
import com.galvovex.mrp.web.jsonEntity.UploadLogJson;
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
     * Starts false; refreshTable sets it true for each request and the response or failure handler
     * clears it.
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
    private TableView<UploadLogJson> tableView;

    @FXML
    private HBox loadProgressBox;

    @FXML
    private Pager pager;

    @FXML
    private TableColumn<UploadLogJson, String> operateTimeColumn;

    @FXML
    private TableColumn<UploadLogJson, String> operaterColumn;

    @FXML
    private TableColumn<UploadLogJson, String> operateTypeColumn;

    @FXML
    private TableColumn<UploadLogJson, String> operateDetailColumn;

    @FXML
    private BorderPane rootPane;

    /**
     * Incremented for every refresh. Each callback keeps its own copy, so a result whose copy no
     * longer matches belongs to an older query and is dropped.
     */
    private int loadSn;

    private long bookId;

    /**
     * Must be set by setBookId before any refresh, because refreshTable iterates it directly to
     * build the comma-joined filter.
     */
    private NodeType[] nodeTypes;

    @FXML
    void initialize() {
        this.initBindings();

        operateDetailColumn.setCellValueFactory(param ->
                new ReadOnlyStringWrapper(param.getValue().getOperateDetail()));

        // Codes 0 to 6 and 9 to 11 map to their labels; any other code, including 7 and 8, shows
        // the all label.
        operateTypeColumn.setCellValueFactory(param -> {
            UploadLogJson info = param.getValue();
            if (info.getType() == 0) {
                return new ReadOnlyStringWrapper("上传");
            } else if (info.getType() == 1) {
                return new ReadOnlyStringWrapper("删除");
            } else if (info.getType() == 2) {
                return new ReadOnlyStringWrapper("重命名");
            } else if (info.getType() == 3) {
                return new ReadOnlyStringWrapper("下载");
            } else if (info.getType() == 4) {
                return new ReadOnlyStringWrapper("上传完成");
            } else if (info.getType() == 5) {
                return new ReadOnlyStringWrapper("撤回");
            } else if (info.getType() == 6) {
                return new ReadOnlyStringWrapper("退回");
            } else if (info.getType() == 9) {
                return new ReadOnlyStringWrapper("自动上传");
            } else if (info.getType() == 10) {
                return new ReadOnlyStringWrapper("自动删除");
            } else if (info.getType() == 11) {
                return new ReadOnlyStringWrapper("制作文件校验");
            } else {
                return new ReadOnlyStringWrapper("全部");
            }
        });

        operateTimeColumn.setCellValueFactory(param -> {
            if (param.getValue().getCreateTime() == null) {
                return new ReadOnlyStringWrapper("");
            } else {
                return new ReadOnlyStringWrapper(LocalDateTime.ofInstant(param.getValue().getCreateTime().toInstant(),
                        ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
            }
        });

        operaterColumn.setCellValueFactory(param -> new ReadOnlyStringWrapper(param.getValue().getOperater()));
    }

    private void initBindings() {
        pager.visibleProperty().bind(pager.totalPageCount().greaterThan(0));
        pager.managedProperty().bind(pager.totalPageCount().greaterThan(0));
        pager.disableButtonsProperty().bind(loading);

        loadProgressBox.visibleProperty().bind(loading);
    }


    /**
     * Items are appended, so a second call would add every label again. When noCancelOperateType
     * is true the revoke label is removed so it can't be chosen as a filter.
     */
    public void setBookId(long bookId, NodeType[] nodeTypes, boolean noCancelOperateType) {
        this.bookId = bookId;
        this.nodeTypes = nodeTypes;
        operateTypeSel.getItems().addAll("全部", "上传", "自动上传", "删除","自动删除", "重命名", "下载", "上传完成",
                "撤回", "退回", "制作文件校验");
        if (noCancelOperateType) {
            operateTypeSel.getItems().remove("撤回");
        }
        // Setting a value before the first refresh matters because refreshTable switches on it,
        // and a switch on a null String throws.
        operateTypeSel.setValue("全部");
        this.refreshTable(true);
    }

    private void refreshTable(boolean gotoFirstPage) {
        if (gotoFirstPage) {
            pager.setCurrentPage(0);
        }
        // This local copy shadows the field and is captured by the callback for the stale-result
        // check.
        int loadSn = ++this.loadSn;

        final int pageIndex = pager.getCurrentPage();
        tableView.getItems().clear();
        loading.set(true);
        String operater = operaterSel.getText();
        // The all label matches no case below, so -1 is sent for it.
        int status = -1;
        switch (operateTypeSel.getValue()) {
            case "上传": status = 0; break;
            case "删除": status = 1; break;
            case "重命名": status = 2; break;
            case "下载": status = 3; break;
            case "上传完成": status = 4; break;
            case "撤回": status = 5; break;
            case "退回": status = 6; break;
            case "自动上传": status = 9; break;
            case "自动删除": status = 10; break;
            case "制作文件校验": status = 11; break;
        }

        // Without a picked date an empty string is sent; a picked LocalDate is sent in its ISO
        // form yyyy-MM-dd.
        String startTime = "";
        String endTime = "";

        if (startDatePicker.getValue() != null) {
            startTime = startDatePicker.getValue().toString();
        }

        if (endDatePicker.getValue() != null) {
            endTime = endDatePicker.getValue().toString();
        }


        // Joins each node type's value with commas; for example, values 1 and 3 become "1,3".
        StringJoiner nodeTypeList = new StringJoiner(",");
        for (NodeType nodeType : nodeTypes) {
            nodeTypeList.add(String.valueOf(nodeType.getValue()));
        }

        int pageSize = 10;
        // The service is looked up from the default factory on every refresh.
        ReviseService reviseService = ServiceFactory.defaultInstance().getServiceImpl(ReviseService.class);
        reviseService.getUploadOperateList(bookId, operater, status, startTime, endTime, pageSize, pageIndex, nodeTypeList.toString(), new InvocationCallback<ClientResponse<PagedResult<UploadLogJson>>>() {
            @Override
            public void completed(ClientResponse<PagedResult<UploadLogJson>> resp) {
                // a newer query has been started, drop this stale result
                if (loadSn != UploadLogListController.this.loadSn) {
                    return;
                }
                Platform.runLater(() -> {
                    if (resp.getCode() != 0 || resp.getData() == null) {
                        loading.set(false);
                        return;
                    }
                    tableView.getItems().addAll(resp.getData().getResult());
                    int total = resp.getData().getTotal();
                    // Ceiling division, for example total 31 gives 3 full pages plus 1 leftover
                    // row, so 4 pages.
                    int pageCount = total % pageSize == 0 ? total / pageSize : total / pageSize + 1;
                    pager.setTotalPageCount(pageCount);
                    loading.set(false);
                });
            }

            @Override
            public void failed(Throwable throwable) {
                // A failed request only clears the loading flag and shows no alert, leaving the
                // cleared table empty.
                Platform.runLater(() -> {
                    loading.set(false);
                });
            }
        });
    }

    @FXML
    void onQuery() {
        this.refreshTable(true);
    }

    @FXML
    void onPageChange() {
        this.refreshTable(false);
    }

    /**
     * Wraps rootPane in a dialog titled with the operation-log label, at least 800 wide, with a
     * close button, shown over the given window.
     */
    public void showDialog(Window window) {
        DialogBuilder.create()
                .title("操作日志")
                .contentMinWidth(800.0)
                .content(rootPane)
                .closeButton()
                .build()
                .showInWindow(window);
    }
}
