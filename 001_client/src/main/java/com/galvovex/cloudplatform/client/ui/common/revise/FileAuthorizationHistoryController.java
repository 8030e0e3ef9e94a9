/*
 * Shows a paged, date-filtered and sortable history of file authorizations for one proof record in
 * a dialog, and lets the user revoke authorization for a single row or for every ticked row.
 * showDialog stores the record, starts the first load and waits on the dialog. Each query, page
 * change and successful revoke goes through refreshTable, which sends an asynchronous page request
 * and fills the table on the FX thread. Tick state lives in recordSelectionState keyed by record
 * and is shared with FileAuthCheckBoxTableCell and the header checkbox. loadSn numbers each
 * request so that only the latest response fills the table.
 */
package com.galvovex.cloudplatform.client.ui.common.revise;

import com.galvovex.cloudplatform.client.common.control.Operation;
import com.galvovex.cloudplatform.client.common.control.OperationParam;
import com.galvovex.cloudplatform.client.common.control.OperationTableCell;
import com.galvovex.cloudplatform.client.common.control.Pager;
import com.galvovex.cloudplatform.client.common.util.FXUtil;
import com.galvovex.cloudplatform.client.common.util.Util;
import com.galvovex.cloudplatform.client.service.ServiceFactory;
import com.galvovex.cloudplatform.client.ui.common.filepageview.prooffile.FileService;
import com.galvovex.mrp.web.jsonEntity.PagedResult;
import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;
import com.galvovex.mrp.web.jsonEntity.fileAuth.FileAuthRecordJson;
import com.galvovex.mrp.web.jsonEntity.proof.FileProofRecordJson;

import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;
import java.time.LocalDate;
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
import javafx.scene.control.DatePicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

import javax.ws.rs.client.InvocationCallback;

public class FileAuthorizationHistoryController {
  /**
   * Live rows get CANCEL_AUTH and deleted rows get CANCEL_AUTH_HISTORY. The operation handler acts
   * only on CANCEL_AUTH, so clicks on the history entry do nothing.
   */
  private static final Operation CANCEL_AUTH = new Operation("撤销授权"), CANCEL_AUTH_HISTORY = new Operation("已撤销授权", true);
  /**
   * Set true when a page request starts, and set false on failure, on a rejected response or once
   * rows are added.
   */
  private final BooleanProperty loading = new SimpleBooleanProperty(false);
  @FXML VBox rootBox;
  @FXML CheckBox allCheckBox;
  @FXML ToggleGroup dateToggleGroup;
  @FXML DatePicker startDatePicker;
  @FXML DatePicker endDatePicker;
  @FXML Pager pager;
  @FXML TableView<FileAuthRecordJson> fileTableView;
  @FXML TableColumn<FileAuthRecordJson, Boolean> selectColumn;
  @FXML TableColumn<FileAuthRecordJson, String> fileNameColumn,
      authorizedPersonColumn, authorizationTimeColumn, cancelAuthorizationTimeColumn,
      classifyNameColumn;
  @FXML TableColumn<FileAuthRecordJson, List<Operation>> operationColumn;

  /**
   * Rows requested per page; the same value turns the server's total into a page count.
   */
  private final int pageSize = 10;
  /**
   * Incremented by every refreshTable call; a response whose captured number no longer matches
   * came from an older request and is dropped.
   */
  private int loadSn;

private FileProofRecordJson fileProofRecord;
  protected ReviseOverviewController overviewController;

  /**
   * Entries are created on first lookup with false and are never removed here, so ticks made on
   * earlier pages stay in the map and count in onCancelAuth.
   */
  private final Map<FileAuthRecordJson, BooleanProperty> recordSelectionState = new HashMap<>();
  /**
   * Raised while updateHeaderCheckBox sets the header, so onAllCheckBoxAction returns early during
   * that update.
   */
  private boolean skipEvent = false;



  private final FileService fileService = ServiceFactory.defaultInstance().getServiceImpl(FileService.class);

  public void setOverviewController(ReviseOverviewController overviewController) {
    this.overviewController = overviewController;
  }
  @FXML
    void initialize(){
      // Live rows are bound to their shared property, so a change made through setFileSelected or
      // the header also redraws the cell. Deleted rows get null.
      selectColumn.setCellValueFactory(cellData ->
              cellData.getValue().isDeleted() ? null :
                      recordSelectionState.computeIfAbsent(cellData.getValue(),
                              file -> new SimpleBooleanProperty(false)));
      selectColumn.setCellFactory(col ->
              new FileAuthCheckBoxTableCell(this));
      // Multiple selection is what lets one checkbox click in FileAuthCheckBoxTableCell apply to
      // several selected rows.
      fileTableView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);


      fileNameColumn.setCellValueFactory(cellData ->
              new ReadOnlyStringWrapper(cellData.getValue().getFileName()));
      authorizedPersonColumn.setCellValueFactory(cellData ->
              new ReadOnlyStringWrapper(cellData.getValue().getUserName()));
      // A record with no authorization time shows an empty cell; the cancellation column below
      // follows the same rule.
      authorizationTimeColumn.setCellValueFactory(cellData -> new ReadOnlyStringWrapper(
              cellData.getValue().getAuthTime() == null ? null :
                      Util.DEFAULT_DATE_TIME_FORMAT.get().format(cellData.getValue().getAuthTime().getTime())));
      cancelAuthorizationTimeColumn.setCellValueFactory(cellData -> new ReadOnlyStringWrapper(
              cellData.getValue().getCancelAuthTime() == null ? null :
                      Util.DEFAULT_DATE_TIME_FORMAT.get().format(cellData.getValue().getCancelAuthTime().getTime())));
      classifyNameColumn.setCellValueFactory(cellData ->
              new ReadOnlyStringWrapper(cellData.getValue().getClassifyName()));


      // Each row offers exactly one operation, chosen by whether its record is deleted.
      operationColumn.setCellValueFactory(cellData ->
              new ReadOnlyObjectWrapper<>(Collections.singletonList(
                      cellData.getValue().isDeleted() ? CANCEL_AUTH_HISTORY : CANCEL_AUTH)));
      operationColumn.setCellFactory(OperationTableCell.forTableColumn(
              false,
              (OperationParam<FileAuthRecordJson> param) -> {
                if (param.getOperation() == CANCEL_AUTH) {
                  cancelAuth((FileAuthRecordJson) param.getRowValue());
                }
                return null;
              }));
  }
    /**
     * Looking up a record that was never ticked adds a false entry rather than returning a missing
     * value.
     */
    public boolean isRecordSelected(FileAuthRecordJson file) {
        BooleanProperty fileSelProperty = recordSelectionState.computeIfAbsent(file, t -> new SimpleBooleanProperty(false));
        return fileSelProperty.get();
    }
    public void setFileSelected(FileAuthRecordJson file, boolean selFile) {
        BooleanProperty fileSelProperty = recordSelectionState.computeIfAbsent(file, t -> new SimpleBooleanProperty(false));
        fileSelProperty.set(selFile);
    }
    /**
     * The header is ticked only when no row on the current page is unticked. An empty page has no
     * unticked row, so the header ends up ticked.
     */
    public void updateHeaderCheckBox() {
        skipEvent = true;
        boolean hasNonSelectedFile = selectColumn.getTableView().getItems().stream().anyMatch(file -> !isRecordSelected(file));
        allCheckBox.setSelected(!hasNonSelectedFile);
        skipEvent = false;
    }
    /**
     * If any row on the page is unticked, every row is ticked; if all are ticked, all are cleared.
     * With three rows and two ticked, all three become ticked. Deleted rows are set too, which is
     * why onCancelAuth filters them out.
     */
    private void togglePagesSelection() {
        boolean hasNonSelectedFile = fileTableView.getItems().stream().anyMatch(file1 -> !isRecordSelected(file1));
        for (FileAuthRecordJson file : fileTableView.getItems()) {
            setFileSelected(file, hasNonSelectedFile);
        }
    }
    @FXML
    void onAllCheckBoxAction() {
        if (!skipEvent) {
            togglePagesSelection();
            updateHeaderCheckBox();
        }
    }
    @FXML
    protected void onQuery(){
      refreshTable(true);
    }
    @FXML
    protected void changeDateInSevenDays(){
        if (dateToggleGroup.getSelectedToggle() != null) {
            startDatePicker.setValue(LocalDate.now().minusDays(7));
            endDatePicker.setValue(LocalDate.now());
        } else {
            startDatePicker.setValue(null);
            endDatePicker.setValue(null);
        }
    }
    @FXML
    protected void onPageChange(){
      refreshTable(false);
  }

    /**
     * Rejects the request before clearing the table when the end date is earlier than the start
     * date. Otherwise it clears the rows and asks the server for one page with the current filters
     * and sort order.
     */
    private void refreshTable(boolean gotoFirstPage) {
        if (gotoFirstPage) {
            pager.setCurrentPage(0);
        }
        // The local copy captures this request's number so the callback can compare it with the
        // field after the response arrives.
        int loadSn = ++this.loadSn;
        int pageIndex = pager.getCurrentPage();
        int type = 0;
        String sortColumn = "";
        String sortDir = "";
        String startTime = "";
        String endTime = "";
        // The first sort column's user data is sent as the server sort key. With no sort order,
        // the key and direction stay empty strings.
        ObservableList<TableColumn<FileAuthRecordJson, ?>> columns = fileTableView.getSortOrder();
        if (columns != null && columns.size() > 0) {
            sortColumn = (String) columns.get(0).getUserData();
            sortDir = columns.get(0).getSortType() == TableColumn.SortType.ASCENDING ? "asc" : "desc";
        }
        // LocalDate.toString gives ISO yyyy-MM-dd text; an unset picker sends an empty string,
        // meaning no bound on that side.
        if (startDatePicker.getValue() != null) {
            startTime = startDatePicker.getValue().toString();
        }
        if (endDatePicker.getValue() != null) {
            endTime = endDatePicker.getValue().toString();
        }
        // The order is checked only when both dates are set. A start of the 10th with an end of
        // the 9th compares below zero, so an alert is shown and nothing is loaded.
        if (!startTime.equals("") && !endTime.equals("")) {
            int dateCompare = endDatePicker.getValue().compareTo(startDatePicker.getValue());
            if (dateCompare < 0) {
                FXUtil.showAlert(Alert.AlertType.ERROR, rootBox.getScene().getWindow(), "起始时间必须小于等于终止时间!");
                startDatePicker.requestFocus();
                return;
            }
        }
        fileTableView.getItems().clear();
        loading.set(true);
        try {
            fileService.getFileAuthRecordPages(fileProofRecord.getBookfsId(), fileProofRecord.getVersionId(),
                 startTime, endTime, pageIndex, pageSize, sortColumn, sortDir, new InvocationCallback<ClientResponse<PagedResult<FileAuthRecordJson>>>() {
                @Override
                public void failed(Throwable e) {
                    loading.set(false);
                }
                @Override
                public void completed(ClientResponse<PagedResult<FileAuthRecordJson>> resp) {
                    // Checked before switching to the FX thread, so a stale response never touches
                    // the table.
                    if (loadSn != FileAuthorizationHistoryController.this.loadSn) {
                        return;
                    }
                    Platform.runLater(() -> {
                        // A non-zero code or missing data leaves the table empty for this page.
                        if (resp.getCode() != 0 || resp.getData() == null) {
                            loading.set(false);
                            return;
                        }
                        fileTableView.getItems().addAll(resp.getData().getResult());
                        final int total = resp.getData().getTotal();
                        // This is ceiling division: a total of 25 with 10 rows per page gives 3
                        // pages, a total of 20 gives 2, and a total of 0 gives 0.
                        final int pageCount = total % pageSize == 0 ? total / pageSize : (total / pageSize) + 1;
                        pager.setTotalPageCount(pageCount);
                        loading.set(false);
                    });
                }
            });
        } catch (UndeclaredThrowableException | IOException e) {
            e.printStackTrace();
        }
    }
    @FXML
    protected void changeDateInThirtyDays(){
        if(dateToggleGroup.getSelectedToggle()!=null){
            startDatePicker.setValue(LocalDate.now().minusDays(30));
            endDatePicker.setValue(LocalDate.now());
        }else{
            startDatePicker.setValue(null);
            endDatePicker.setValue(null);
        }
    }
    /**
     * The record must be stored before refreshTable, which reads its bookfs and version ids.
     * showAndWait returns only after the dialog closes.
     */
    public void showDialog(Window window, FileProofRecordJson fileProofRecord) {

        this.fileProofRecord = fileProofRecord;
        refreshTable(false);
        final Dialog<ButtonType> dialog = new Dialog<>();
        dialog.initOwner(window);
        dialog.setTitle("授权文件历史");
        dialog.setResizable(true);
        final DialogPane dialogPane = dialog.getDialogPane();
        dialogPane.setContent(rootBox);
        // Close is the only button. Making it both default and cancel lets Enter and Escape close
        // the dialog.
        dialogPane.getButtonTypes().setAll(ButtonType.CLOSE);
        final Button closeButton = (Button) dialogPane.lookupButton(ButtonType.CLOSE);
        closeButton.setDefaultButton(true);
        closeButton.setCancelButton(true);
        dialog.showAndWait();
    }
    @FXML
    void onCancelAuth() {
        final List<Integer> fileAuthRecordIdList = new ArrayList<>();
        for (Map.Entry<FileAuthRecordJson, BooleanProperty> entry : recordSelectionState.entrySet()) {
            if (entry.getValue().getValue()) {
                final FileAuthRecordJson record = entry.getKey();
                if (!record.isDeleted()) {
                    fileAuthRecordIdList.add(record.getId());
                }
            }
        }
        // With nothing ticked, an alert is shown and no request is sent.
        if (fileAuthRecordIdList.isEmpty()) {
            FXUtil.showAlert(Alert.AlertType.ERROR, rootBox.getScene().getWindow(), "您还未选择文件！");
            return;
        }
        final ClientResponse<String> resp = fileService.cancelFileAuth(fileProofRecord.getVersionId(), fileAuthRecordIdList);
        if (resp != null && resp.getCode() == 0) {
            refreshTable(false);
        }
    }

    /**
     * Revokes only the clicked row's record and, on a zero response code, reloads the current page
     * so the row appears deleted.
     */
    private void cancelAuth(FileAuthRecordJson fileAuth) {
        final ClientResponse<String> resp = fileService.cancelFileAuth(fileProofRecord.getVersionId(), Collections.singletonList(fileAuth.getId()));
        if (resp != null && resp.getCode() == 0) {
            refreshTable(false);
        }
    }

}
