/*
 * Shows a paged table of file-processing alert records inside a dialog. The records are loaded
 * asynchronously from ReviseService, either by version id or by upload job id. The two setters
 * store the key and call refreshTable, whose callback fills the table and pager on the FX thread.
 * A shared load sequence number discards replies from requests that a newer one has replaced. The
 * row operations open the error details, post a reprocess event, or delete a record and reload the
 * current page.
 */
package com.galvovex.cloudplatform.client.ui.common.revise.alert;

import com.galvovex.cloudplatform.client.common.control.Operation;
import com.galvovex.cloudplatform.client.common.control.OperationParam;
import com.galvovex.cloudplatform.client.common.control.OperationTableCell;
import com.galvovex.cloudplatform.client.common.control.Pager;
import com.galvovex.cloudplatform.client.common.dialog.DialogBuilder;
import com.galvovex.cloudplatform.client.common.event.EventBus;
import com.galvovex.cloudplatform.client.common.util.FXUtil;
import com.galvovex.cloudplatform.client.service.ServiceFactory;
import com.galvovex.cloudplatform.client.ui.common.revise.ReviseService;
import com.galvovex.mrp.web.jsonEntity.PagedResult;
import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;
import com.galvovex.mrp.web.jsonEntity.proof.FileProcessInfoJson;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.stage.Window;

import javax.ws.rs.client.InvocationCallback;

public class AlertListController {
    /**
     * True while a page request is outstanding; initBindings binds the pager buttons and the
     * progress box to it.
     */
    private final BooleanProperty loading = new SimpleBooleanProperty(false);
    private final ReviseService reviseService = ServiceFactory.defaultInstance().getServiceImpl(ReviseService.class);
    private @FXML TableView<FileProcessInfoJson> tableView;
    private @FXML HBox      loadProgressBox;
    private @FXML Pager     pager;
    private @FXML TableColumn<FileProcessInfoJson, String> nameColumn;
    private @FXML TableColumn<FileProcessInfoJson, String> serviceColumn;
    private @FXML TableColumn<FileProcessInfoJson, String> reportTimeColumn;
    private @FXML TableColumn<FileProcessInfoJson, String> errInfoColumn;
    private @FXML TableColumn<FileProcessInfoJson, List<Operation>> operationColumn;
    private @FXML BorderPane rootPane;

    /**
     * Incremented on every refreshTable call. A reply is applied only while its captured value
     * still equals this field, so after requests 1 and 2 a late reply to request 1 is dropped.
     */
    private int loadSn;

    /**
     * Whichever of versionId and uploadJobId is positive selects the query. versionId wins when
     * both are positive, and when both are zero nothing is loaded.
     */
    private int versionId;
    private int uploadJobId;
    /**
     * Passed unchanged to the upload-job query only.
     */
    private boolean isFont2path;

    @FXML
    void initialize() {
        initBindings();

        nameColumn.setCellValueFactory(
                cellData -> new ReadOnlyStringWrapper(cellData.getValue().getFileName()));

        serviceColumn.setCellValueFactory(
                cellData -> new ReadOnlyStringWrapper(cellData.getValue().getServiceName()));

        reportTimeColumn.setCellValueFactory(
                cellData -> {
                    // A null report time shows as an empty cell. Otherwise the value is converted
                    // through its Instant into the machine's default time zone and formatted to
                    // the second, so 14:00 UTC shows as 22:00:00 on a UTC+8 machine.
                    if(cellData.getValue().getReportTime() == null) {
                        return new ReadOnlyStringWrapper("");
                    } else {
                        return new ReadOnlyStringWrapper(
                                LocalDateTime.ofInstant(
                                        cellData.getValue().getReportTime().toInstant(),
                                        ZoneId.systemDefault())
                                        .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
                        );
                    }
                }
        );

        errInfoColumn.setCellValueFactory(
                cellData -> {
                    FileProcessInfoJson warningInfo = cellData.getValue();
                    // A null or empty errorPages falls back to the generic error text; otherwise
                    // the page list is appended after the label.
                    if (warningInfo.getErrorPages() != null && !warningInfo.getErrorPages().equals("")) {
                        return new ReadOnlyStringWrapper("错误页码: " + warningInfo.getErrorPages());
                    } else {
                        return new ReadOnlyStringWrapper("错误");
                    }
                }
                );

        operationColumn.setCellValueFactory(
                cellData -> {
                    // Builds the button list for each row in this order: error details only when
                    // errorMsg is non-empty, reprocess only when uploadJobId is non-null and
                    // positive, and delete on every row.
                    List<Operation> operations = new ArrayList<>();
                    if(cellData.getValue().getErrorMsg() != null && !cellData.getValue().getErrorMsg().equals("")) {
                        // 报错信息列不为空，提供"详细错误信息"操作
                        operations.add(Operation.MOREERRORDETAIL);
                    }
                    if(cellData.getValue().getUploadJobId() != null && cellData.getValue().getUploadJobId() > 0) {
                        // 提供"重新处理"操作
                        operations.add(Operation.REPROCESS);
                    }
                    // 提供"删除"操作
                    operations.add(Operation.DELETE_RECORD);
                    return new ReadOnlyObjectWrapper<>(operations);
                });

        operationColumn.setCellFactory(
                OperationTableCell.forTableColumn(
                        false,
                        cellParam -> {
                            // The handler dispatches on the clicked Operation and returns null in
                            // every branch.
                            OperationParam param = (OperationParam) cellParam;
                            FileProcessInfoJson fileProcessInfoJson = (FileProcessInfoJson) param.getRowValue();
                            // No reprocessing happens here: an event carrying the row's upload job
                            // id and this table's window is posted on the EventBus singleton.
                            if(param.getOperation() == Operation.REPROCESS) {
                                // 执行重新上传操作
                                EventBus.getInstance().fireEvent(
                                        new RedoUploadTaskEvent(
                                                fileProcessInfoJson.getUploadJobId(),
                                                tableView.getScene().getWindow()
                                        )
                                );
                            } else if(param.getOperation() == Operation.MOREERRORDETAIL) {
                                // 显示详细错误信息
                                TextArea msg = new TextArea(fileProcessInfoJson.getErrorMsg());
                                // Makes the text area read-only, 80 columns wide and wrapping, so
                                // long messages stay readable inside the resizable dialog.
                                msg.setEditable(false);
                                msg.setPrefColumnCount(80);
                                msg.setWrapText(true);
                                DialogBuilder.create()
                                        .title("详细错误信息")
                                        .content(new BorderPane(msg))
                                        .resizable(true)
                                        .closeButton()
                                        .build()
                                        .showInWindow(rootPane.getScene().getWindow());
                            } else if(param.getOperation() == Operation.DELETE_RECORD) {
                                // 删除报错信息记录
                                ClientResponse<String> resp = reviseService.delWarningInfo(fileProcessInfoJson.getId());
                                // The delete call is synchronous. Code 0 means success and reloads
                                // the same page without resetting the pager, so the removed row
                                // disappears.
                                if(resp.getCode() == 0) {
                                    refreshTable(false);
                                } else {
                                    // Any other code leaves the table as it is and shows an error
                                    // alert that names the file.
                                    FXUtil.showAlert(
                                            Alert.AlertType.ERROR,
                                            rootPane.getScene().getWindow(),
                                            "删除" + fileProcessInfoJson.getFileName() + "失败!"
                                    );
                                }
                            }
                            return null;
                        }
                )
        );
    }

    private void initBindings() {
        // Both visible and managed are bound, so with zero pages the pager is hidden and takes no
        // layout space.
        pager.visibleProperty().bind(pager.totalPageCount().greaterThan(0));
        pager.managedProperty().bind(pager.totalPageCount().greaterThan(0));
        // Page buttons are disabled during a load, so no page change can be clicked until the
        // current request finishes.
        pager.disableButtonsProperty().bind(loading);
        loadProgressBox.visibleProperty().bind(loading);
    }

    private void refreshTable(boolean gotoFirstPage) {
        // Refresh and new keys restart at page 0; page changes and deletes keep the current index.
        if(gotoFirstPage) {
            pager.setCurrentPage(0);
        }
        // This local copy shadows the field and is captured by the callback to detect stale
        // replies.
        final int loadSn = ++this.loadSn;
        final int pageIndex = pager.getCurrentPage();

        // Rows are cleared before the request, so old rows never show under the loading indicator.
        tableView.getItems().clear();
        loading.set(true);
        final int pageSize = 10;
        InvocationCallback<ClientResponse<PagedResult<FileProcessInfoJson>>> callback = new InvocationCallback<ClientResponse<PagedResult<FileProcessInfoJson>>>() {
            @Override
            public void failed(Throwable e) {
                // A failed request only clears loading, and the table stays empty.
                Platform.runLater(() -> {
                    loading.set(false);
                });
            }
            @Override
            public void completed(ClientResponse<PagedResult<FileProcessInfoJson>> resp) {
                // ignore responses of outdated requests
                if(loadSn != AlertListController.this.loadSn) {
                    return;
                }
                // Results are applied through Platform.runLater because JavaFX nodes may only be
                // changed on the FX application thread.
                Platform.runLater(()-> {
                    // A non-zero code or missing data clears loading and leaves the pager's
                    // previous page count unchanged.
                    if(resp.getCode() != 0 || resp.getData() == null) {
                        loading.set(false);
                        return;
                    }
                    tableView.getItems().addAll(resp.getData().getResult());
                    int total = resp.getData().getTotal();
                    // Ceiling division: a total of 23 with pageSize 10 gives 2 full pages plus 1,
                    // so 3 pages. A total of 20 gives exactly 2, and a total of 0 gives 0, which
                    // hides the pager.
                    int pageCount = total % pageSize == 0 ? total / pageSize : total / pageSize + 1;
                    pager.setTotalPageCount(pageCount);
                    loading.set(false);
                });
            }
        };
        if(versionId > 0) {
            reviseService.getAlertList(versionId, pageSize, pageIndex, callback);
        } else if (uploadJobId > 0) {
            reviseService.getAlertListByUploadJobId(uploadJobId, pageSize, pageIndex, isFont2path, callback);
        } else {
            // Without a positive key no request is sent, so loading is cleared here; otherwise the
            // progress box would stay visible.
            loading.set(false);
        }
    }

    @FXML
    void onPageChange() {
        refreshTable(false);
    }
    /**
     * Replaces the version key and reloads from page 0. Because versionId is checked first, it
     * overrides any upload job id set earlier.
     */
    public void setVersionId(int currentVersionId) {
        this.versionId = currentVersionId;
        refreshTable(true);
    }

    /**
     * Stores the upload job key and flag, then reloads from page 0; these only take effect while
     * versionId is not positive.
     */
    public void setUploadJobId(int uploadJobId, boolean isFont2path) {
        this.uploadJobId = uploadJobId;
        this.isFont2path = isFont2path;
        refreshTable(true);
    }

    /**
     * Places rootPane in a dialog at least 800 wide. The refresh button uses DO_NOT_HIDE_DIALOG,
     * so clicking it reloads from page 0 while the dialog stays open.
     */
    public void showDialog(Window window) {
        DialogBuilder.create()
                .title("报警信息")
                .contentMinWidth(800)
                .content(rootPane)
                .button(new ButtonType("刷新", ButtonBar.ButtonData.APPLY), false, false, DialogBuilder.HideOption.DO_NOT_HIDE_DIALOG, event ->
                    refreshTable(true)
                )
                .closeButton()
                .build()
                .showInWindow(window);
    }
}
