/*
 * Shows, in a modal dialog, one book's paged list of share receivers and lets the user cancel
 * shares either one row at a time from the operation column or in bulk from the checked rows.
 * showDialog stores the book id and starts the first load, and onQuery and onPageChange reach the
 * same refreshTable. refreshTable clears the table and the selection map, asks fileService for one
 * page of ten records and fills the table on the FX thread. Check state lives in
 * recordSelectionState, keyed by record, which the select cells, the header check box and
 * onCancelShare all read, so it holds only the page currently shown. A cancel the server accepts
 * with code 0 reloads the current page.
 */
package com.galvovex.cloudplatform.client.ui.common.resinfo;

import com.galvovex.cloudplatform.client.common.control.Operation;
import com.galvovex.cloudplatform.client.common.control.OperationTableCell;
import com.galvovex.cloudplatform.client.common.control.Pager;
import com.galvovex.cloudplatform.client.common.util.FXUtil;
import com.galvovex.cloudplatform.client.service.ServiceFactory;
import com.galvovex.mrp.web.jsonEntity.PagedResult;
import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;
import com.galvovex.mrp.web.jsonEntity.fileShare.FileShareRecordJson;

import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

import javax.ws.rs.client.InvocationCallback;

/**
 * 取消文件分享对话框
 */
public class CancelFileShareDownLoadDialogController {
    /**
     * Offered for rows whose status is false; the click handler compares against this instance by
     * identity, so it must be the same object placed in the cells.
     */
    private static final Operation CANCEL_AUTH = new Operation("取消分享");

    /**
     * Shown instead of the cancel operation once a record's status is true; the click handler
     * ignores it.
     */
    private static final Operation CANCEL_AUTH_HISTORY = new Operation("已取消分享", true);

    /**
     * Set true when a page request starts and false once it fails or its result has been handled.
     */
    private final BooleanProperty loading = new SimpleBooleanProperty(false);

    @FXML
    VBox rootBox;

    @FXML
    CheckBox allCheckBox;

    @FXML
    Pager pager;

    //文件列表Table
    @FXML
    TableView<FileShareRecordJson> fileTableView;

    @FXML
    TableColumn<FileShareRecordJson, Boolean> selectColumn;

    @FXML
    TableColumn<FileShareRecordJson, String> authorizedPersonColumn;
    @FXML
    TableColumn<FileShareRecordJson, String> classifyNameColumn;
    @FXML
    TableColumn<FileShareRecordJson, List<Operation>> operationColumn;


    private final int pageSize = 10;

    //当前加载请求的序号，用于丢弃过期的加载结果
    private int loadSn;

    /**
     * Book whose receivers are listed; set by showDialog and sent with every page request and with
     * bulk cancels.
     */
    private int bookId;

    //记录每个文件的选择状态
    private final Map<FileShareRecordJson, BooleanProperty> recordSelectionState = new HashMap<>();


    //是否跳过改变监听
    private boolean skipEvent = false;

    private final com.galvovex.cloudplatform.client.ui.common.filepageview.prooffile.FileService fileService = ServiceFactory.defaultInstance()
            .getServiceImpl(com.galvovex.cloudplatform.client.ui.common.filepageview.prooffile.FileService.class);

    @FXML
    void initialize(){
        // Records with status true get a null value here; others reuse or lazily create their
        // entry in recordSelectionState, so the cell and the map share one property per record.
        selectColumn.setCellValueFactory(param -> param.getValue().isStatus() ? null :
                recordSelectionState.computeIfAbsent(param.getValue(), file -> new SimpleBooleanProperty(false))
        );
        selectColumn.setCellFactory(col -> new FileAuthCheckBoxTableCell(this));
        fileTableView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        authorizedPersonColumn.setCellValueFactory(param -> new ReadOnlyStringWrapper(param.getValue().getUserName()));
        classifyNameColumn.setCellValueFactory(param -> new ReadOnlyStringWrapper(param.getValue().getClassifyName()));
        // Each row gets a one-element list: the history operation once the share is cancelled,
        // otherwise the cancel operation.
        operationColumn.setCellValueFactory(param -> new ReadOnlyObjectWrapper<>(
                Collections.singletonList(param.getValue().isStatus() ? CANCEL_AUTH_HISTORY : CANCEL_AUTH)));
        operationColumn.setCellFactory(OperationTableCell.forTableColumn(false,
                param -> {
                    // Only the live cancel operation sends a request; clicks on the history entry
                    // fall through and do nothing.
                    if(param.getOperation() == CANCEL_AUTH) {
                        cancelAuth((FileShareRecordJson) param.getRowValue());
                    }
                    return null;
                }));
    }

    /**
     * 判断文件是否被选中
     */
    public boolean isRecordSelected(FileShareRecordJson file){
        // computeIfAbsent means asking about an unseen record inserts an unselected entry, so the
        // map can gain keys for rows whose check cell is empty.
        BooleanProperty fileSelProperty = recordSelectionState.computeIfAbsent(file, t -> new SimpleBooleanProperty(false));
        return fileSelProperty.get();
    }

    /**
     * 设置文件选择状态
     */
    public void setFileSelected(FileShareRecordJson file, boolean selFile){
        BooleanProperty fileSelProperty = recordSelectionState.computeIfAbsent(file, t -> new SimpleBooleanProperty(false));
        fileSelProperty.set(selFile);
    }

    /**
     * 设置全选复选框状态
     */
    public void updateHeaderCheckBox(){
        //进入跳过事件状态
        skipEvent = true;
        //判断是否有没选中的文件
        boolean hasNonSelectedFile = selectColumn.getTableView().getItems().stream()
                .anyMatch(file -> !isRecordSelected(file));
        // The header is checked only when every row is selected; an empty page has no unselected
        // row, so it ends up checked.
        allCheckBox.setSelected(!hasNonSelectedFile);
        //退出跳过事件状态
        skipEvent = false;
    }

    /**
     * 切换当前页的文件选择状态
     */
    private void togglePagesSelection(){
        //判断当前页是否有未选择的文件
        boolean hasNonSelectedFile = fileTableView.getItems().stream()
                .anyMatch(file -> !isRecordSelected(file));
        // Selects all rows if any is unchecked, otherwise clears all: with 2 of 3 checked all 3
        // become checked, with 3 of 3 checked all become unchecked.
        for(FileShareRecordJson file : fileTableView.getItems()){
            setFileSelected(file, hasNonSelectedFile);
        }
    }

    @FXML
    void onAllCheckBoxAction(){
        //非跳过事件模式下才执行动作
        if(!skipEvent){
            togglePagesSelection();
            // Header state is recomputed after the toggle so it follows the rows rather than the
            // click.
            updateHeaderCheckBox();
        }
    }

    @FXML
    protected void onQuery(){
        refreshTable(true);
    }

    @FXML
    protected void onPageChange(){
        refreshTable(false);
    }

    private void refreshTable(boolean gotoFirstPage) {
        if(gotoFirstPage){
            // Page index is zero-based; a new query restarts at the first page.
            pager.setCurrentPage(0);
        }

        // Each call bumps the counter and keeps its own copy, so a response to an earlier call
        // finds a larger field value and is dropped.
        int loadSn = ++this.loadSn;

        int pageIndex = pager.getCurrentPage();
        int type = 0;
        String sortColumn = "";
        String sortDir = "";
        String startTime = "";
        String endTime = "";
        ObservableList<TableColumn<FileShareRecordJson, ?>> columns = fileTableView.getSortOrder();
        if(columns != null && columns.size() > 0){
            // Only the first column in the sort order counts, and its user data is cast to the
            // sort key string; without sorting, empty strings are sent.
            sortColumn = (String) columns.get(0).getUserData();
            sortDir = (columns.get(0).getSortType() == TableColumn.SortType.ASCENDING) ? "asc" : "desc";
        }
        //先清空文件列表框
        fileTableView.getItems().clear();
        // Selections are per page: clearing here drops the previous page's checks before the new
        // rows arrive.
        recordSelectionState.clear();
        loading.set(true);
        try {
            fileService.getBookFileShareReceiverPages(bookId,"",startTime,endTime, pageIndex, pageSize, sortColumn, sortDir,
                    new InvocationCallback<ClientResponse<PagedResult<FileShareRecordJson>>>() {
                        @Override
                        public void failed(Throwable e) {
                            loading.set(false);
                        }
                        @Override
                        public void completed(ClientResponse<PagedResult<FileShareRecordJson>> resp) {
                            //已有更新的加载请求时忽略本次结果
                            if(loadSn != CancelFileShareDownLoadDialogController.this.loadSn){
                                return;
                            }
                            // The stale check runs on the callback thread; table and pager changes
                            // are posted to the FX thread.
                            Platform.runLater(() -> {
                                if(resp.getCode() != 0 || resp.getData() == null) {
                                    loading.set(false);
                                    return;
                                }
                                fileTableView.getItems().addAll(resp.getData().getResult());
                                int total = resp.getData().getTotal();
                                // Rounds up: 25 records give 25 % 10 = 5, so 2 + 1 = 3 pages; 0
                                // records give 0 pages.
                                int pageCount = total % pageSize == 0 ? total / pageSize :  (total / pageSize) + 1;
                                pager.setTotalPageCount(pageCount);
                                loading.set(false);
                            });

                        }
                    });
        } catch (UndeclaredThrowableException | IOException e) {
            e.printStackTrace();
        }
    }

    // 展示对话框
    public void showDialog(Window window, int bookId) {
        // Must be set before refreshTable, which sends it with the request.
        this.bookId = bookId;
        // false keeps the pager's current page instead of forcing page 0.
        refreshTable(false);

        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.initOwner(window);
        dialog.setTitle("取消分享");
        dialog.setResizable(true);

        DialogPane dialogPane = dialog.getDialogPane();
        dialogPane.setContent(rootBox);
        dialogPane.getButtonTypes().setAll(ButtonType.CLOSE);

        Button closeButton = (Button) dialogPane.lookupButton(ButtonType.CLOSE);
        // Making close both default and cancel lets Enter and Escape dismiss the dialog.
        closeButton.setDefaultButton(true);
        closeButton.setCancelButton(true);

        dialog.showAndWait();
    }


    //点击取消分享，进行批量取消分享
    @FXML
    void onCancelShare(){
        List<Integer> shareRecordIdList = new ArrayList<>();
        // Only entries for the current page are here, because refreshTable clears the map on every
        // load.
        for(Map.Entry<FileShareRecordJson, BooleanProperty> entry : recordSelectionState.entrySet()){
            if(entry.getValue().getValue()){
                FileShareRecordJson record = entry.getKey();
                // Records already cancelled are skipped even if their entry is true.
                if(!record.isStatus()){
                    shareRecordIdList.add(record.getUserId());
                }
            }
        }

        // When nothing eligible is checked, including an empty page, an error alert is shown and
        // no request is sent.
        if(shareRecordIdList.isEmpty()){
            FXUtil.showAlert(Alert.AlertType.ERROR, rootBox.getScene().getWindow(), "您还未选择接收分享人！");
            return;
        }

        // Synchronous call on the FX thread; the table reloads only when a response exists with
        // code 0, otherwise the checks stay as they were.
        ClientResponse<String> resp = fileService.cancelFileReceiveShare(bookId, shareRecordIdList);
        if(resp != null && resp.getCode() == 0){
            refreshTable(false);
        }
    }

    private void cancelAuth(FileShareRecordJson fileShareRecordJson) {
        // Sends this record's media id and a singleton list holding its user id, then reloads the
        // same page on success.
        ClientResponse<String> resp = fileService.cancelFileReceiveShare(fileShareRecordJson.getMediaId(), Collections.singletonList(fileShareRecordJson.getUserId()));
        if(resp != null && resp.getCode() == 0){
            refreshTable(false);
        }
    }

}
