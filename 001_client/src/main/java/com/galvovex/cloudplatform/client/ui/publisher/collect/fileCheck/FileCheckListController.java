/*
 * Shows a paged table of file check results for one book and component name, loaded asynchronously
 * through ReviseService and shown in a closable dialog. setParam stores the query keys and loads
 * the first page, and the pager's page changes reload the current page. Rows whose check result is
 * 2 get an active check operation. It fetches check info, runs a FileCheckTask on the make file,
 * sends the new result back to the service, and then reloads from page 0. The loading flag is
 * bound in initBindings to the progress box and the pager buttons, and it is cleared by each list
 * response.
 */
package com.galvovex.cloudplatform.client.ui.publisher.collect.fileCheck;

import com.galvovex.cloudplatform.client.common.control.Operation;
import com.galvovex.cloudplatform.client.common.control.OperationTableCell;
import com.galvovex.cloudplatform.client.common.control.Pager;
import com.galvovex.cloudplatform.client.common.dialog.DialogBuilder;
import com.galvovex.cloudplatform.client.common.util.FXUtil;
import com.galvovex.cloudplatform.client.service.ServiceFactory;
import com.galvovex.cloudplatform.client.ui.common.revise.ReviseService;
import com.galvovex.cloudplatform.client.ui.common.tasklist.task.FileCheckTask;
import com.galvovex.mrp.web.jsonEntity.FileCheckInfoJson;
import com.galvovex.mrp.web.jsonEntity.FileCheckResultJSON;
import com.galvovex.mrp.web.jsonEntity.PagedResult;
import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;
import com.galvovex.mrp.web.jsonEntity.client.SameFileInfo;

import java.io.File;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.stage.Window;
import javafx.util.Pair;

import javax.ws.rs.client.InvocationCallback;

/**
 * 文件校验结果列表
 */
public class FileCheckListController {
    /**
     * Starts true, so the progress box shows and the pager buttons stay disabled until the first
     * list response sets it false.
     */
    private final BooleanProperty loading = new SimpleBooleanProperty(true);
    /**
     * The operation cell handler compares against this instance by identity, so only rows given
     * FILE_CHECK start a recheck.
     */
    private static final Operation FILE_CHECK = new Operation("校验");
    /**
     * Same label as FILE_CHECK but built with the extra true argument; rows given it never match
     * the identity check in the cell handler.
     */
    private static final Operation FILE_CHECK_DISABLE = new Operation("校验", true);
    @FXML
    private BorderPane rootPane;
    @FXML
    private TableView<FileCheckResultJSON> tableView;
    @FXML
    private TableColumn<FileCheckResultJSON, String> finalFileColumn;

    @FXML
    private TableColumn<FileCheckResultJSON, String> makeFileColumn;

    @FXML
    private TableColumn<FileCheckResultJSON, String> operaterColumn;

    @FXML
    private TableColumn<FileCheckResultJSON, String> checkTimeColumn;

    @FXML
    private TableColumn<FileCheckResultJSON, String> checkResultColumn;

    @FXML
    private TableColumn<FileCheckResultJSON, List<Operation>> operationColumn;

    @FXML
    private HBox loadProgressBox;

    @FXML
    private Pager pager;

    /**
     * Query key sent with every page request; set by setParam before the first load.
     */
    private long bookId;

    private String compName;


    /**
     * Fetched once from the default factory and shared by the list query, the check-info request
     * and the result update.
     */
    private final ReviseService reviseService = ServiceFactory.defaultInstance().getServiceImpl(ReviseService.class);


    @FXML
    void initialize() {
        this.initBindings();

        finalFileColumn.setCellValueFactory(param -> new ReadOnlyStringWrapper(param.getValue().getFinalFileName()));

        makeFileColumn.setCellValueFactory(param -> new ReadOnlyStringWrapper(param.getValue().getMakeFileName()));

        operaterColumn.setCellValueFactory(param -> new ReadOnlyStringWrapper(param.getValue().getCheckUserName()));

        // A null check time shows an empty cell; otherwise the instant is converted to the system
        // time zone and formatted as yyyy-MM-dd HH:mm:ss.
        checkTimeColumn.setCellValueFactory(param -> {
            if (param.getValue().getCheckTime() == null) {
                return new ReadOnlyStringWrapper("");
            } else {
                return new ReadOnlyStringWrapper(LocalDateTime.ofInstant(param.getValue().getCheckTime().toInstant(),
                        ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
            }
        });

        // Code 1 shows the consistent label and 2 the inconsistent label; 0 and any other value
        // fall through to the not-checked label.
        checkResultColumn.setCellValueFactory(param -> {
            int result = param.getValue().getCheckResult();
            String msg = result == 0 ? "未校验"
                    : (
                    result == 1 ? "一致" : (
                            result == 2 ? "不一致" : "未校验"
                    )
            );
            return new ReadOnlyStringWrapper(msg);
        });

        // Only a result of 2 gets the active FILE_CHECK operation, so a recheck is offered just
        // for mismatched rows; every other row gets the inactive one.
        operationColumn.setCellValueFactory(param -> {

            List<Operation> operations = new ArrayList<>();
            if (param.getValue().getCheckResult() == 2) {
                operations.add(FILE_CHECK);
            } else {
                operations.add(FILE_CHECK_DISABLE);
            }


            return new ReadOnlyObjectWrapper<>(operations);
        });

        // The handler returns null on every path, and its work happens in the asynchronous
        // callbacks below.
        operationColumn.setCellFactory(OperationTableCell.forTableColumn(false, param -> {
            if (param.getOperation() == FILE_CHECK) {
                long makeFileId = param.getRowValue().getMakeFileId();
                long finalFileId = param.getRowValue().getFinalFileId();
                int res = param.getRowValue().getCheckResult();
                // Re-tests the row's result before making the request.
                if (res == 2) {
                    // The response carries a file map keyed by make file name and the final file's
                    // check info, both read in completed.
                    reviseService.getFileCheckIInfo(makeFileId, finalFileId, new InvocationCallback<ClientResponse<FileCheckInfoJson>>() {
                        @Override
                        public void completed(ClientResponse<FileCheckInfoJson> resp) {
                            try {
                                // The task fills fileCheckRes; sameUploadFiles holds one pair, the
                                // row's make file name with the File the response maps it to.
                                List<Pair<String, SameFileInfo>> fileCheckRes = new ArrayList<>();
                                List<Pair<String, File>> sameUploadFiles = new ArrayList<>();
                                sameUploadFiles.add(new Pair<>(param.getRowValue().getMakeFileName(), resp.getData().getFileMap().get(param.getRowValue().getMakeFileName())));

                                Map<String, String> finalFileCheckInfo = resp.getData().getFinalFileCheckInfo();
                                // The byte length of that single file is passed to the task as the
                                // total size.
                                long filesLen = resp.getData().getFileMap().get(param.getRowValue().getMakeFileName()).length();
                                FileCheckTask fileCheckTask = new FileCheckTask(filesLen, sameUploadFiles, finalFileCheckInfo, fileCheckRes);

                                // The task runs on a new thread and join blocks this callback
                                // thread until it ends, so fileCheckRes is filled before entry 0
                                // is read below.
                                Thread thread = new Thread(fileCheckTask);
                                thread.start();
                                thread.join();

                                // Sends the first task result's check value for the final file; on
                                // success the table reloads from page 0 so the row shows its new
                                // status.
                                reviseService.updateFileCheckResult(finalFileId, fileCheckRes.get(0).getValue().getCheckResult(),
                                        new InvocationCallback<ClientResponse<Integer>>() {
                                            @Override
                                            public void completed(ClientResponse<Integer> integerClientResponse) {
                                                refreshTable(true);
                                            }

                                            @Override
                                            public void failed(Throwable throwable) {
                                                FXUtil.showAlert(Alert.AlertType.ERROR, rootPane.getScene().getWindow(), "更新校验结果失败，请联系技术人员！");
                                            }
                                        }
                                );
                            } catch (Exception e) {
                                // Any exception here, such as an interrupted join or a missing map
                                // entry, is only printed, and no update is sent.
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void failed(Throwable throwable) {
                            // Shown when the check info request itself fails.
                            FXUtil.showAlert(Alert.AlertType.ERROR, rootPane.getScene().getWindow(), "重新校验失败，请联系技术人员！");
                        }
                    });
                }
                return null;
            }
            return null;
        }));
    }

    @FXML
    void onPageChange() {
        this.refreshTable(false);
    }

    /**
     * Optionally resets the pager to page 0, clears the rows, and requests pageSize rows at the
     * pager's current index. The table is refilled on the FX thread.
     */
    private void refreshTable(boolean gotoFirstPage) {
        if (gotoFirstPage) {
            pager.setCurrentPage(0);
        }
        int pageSize = 10;
        int pageIndex;

        tableView.getItems().clear();
        pageIndex = pager.getCurrentPage();

        reviseService.getCheckResultList(bookId, compName, pageSize, pageIndex, new InvocationCallback<ClientResponse<PagedResult<FileCheckResultJSON>>>() {
            @Override
            public void completed(ClientResponse<PagedResult<FileCheckResultJSON>> resp) {
                Platform.runLater(() -> {
                    // A nonzero code or null data leaves the table empty and only clears the
                    // loading flag.
                    if (resp.getCode() != 0 || resp.getData() == null) {
                        loading.set(false);
                        return;
                    }
                    tableView.getItems().addAll(resp.getData().getResult());
                    int total = resp.getData().getTotal();
                    // Ceiling division, for example total 25 gives 2 full pages plus a remainder
                    // of 5, so 3 pages, while total 20 gives exactly 2.
                    int pageCount = total % pageSize == 0 ? total / pageSize : total / pageSize + 1;
                    pager.setTotalPageCount(pageCount);
                    loading.set(false);
                });
            }

            @Override
            public void failed(Throwable throwable) {
                Platform.runLater(() -> {
                    loading.set(false);
                });
                FXUtil.showAlert(Alert.AlertType.ERROR, rootPane.getScene().getWindow(), "查看校验结果失败，请联系技术人员！");
            }
        });
    }

    /**
     * The pager is visible and takes layout space only once the page count is above 0. Its buttons
     * are disabled and the progress box shown while loading is true.
     */
    private void initBindings() {
        pager.visibleProperty().bind(pager.totalPageCount().greaterThan(0));
        pager.managedProperty().bind(pager.totalPageCount().greaterThan(0));
        pager.disableButtonsProperty().bind(loading);

        loadProgressBox.visibleProperty().bind(loading);
    }


    /**
     * Stores the keys the list query uses, then loads page 0.
     */
    public void setParam(long bookId, String compName) {
        this.bookId = bookId;
        this.compName = compName;

        this.refreshTable(true);


    }


    /**
     * Wraps rootPane in a dialog titled with the check-results label, at least 800 wide, with a
     * close button, shown over the given window.
     */
    public void showDialog(Window window) {
        DialogBuilder.create()
                .title("校验结果")
                .contentMinWidth(800.0)
                .content(rootPane)
                .closeButton()
                .build()
                .showInWindow(window);
    }


}
