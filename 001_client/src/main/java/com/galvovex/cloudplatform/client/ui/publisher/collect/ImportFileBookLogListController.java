/*
 * Shows a paged, filterable table of per-book import log records inside a dialog and lets each row
 * open a detail view of that import. A query is built in refreshTable from the status combo,
 * operator text and date range, plus the bookId and batchFlag given by the caller, and sent to
 * ReviseService asynchronously. Results are applied on the JavaFX thread, and a sequence number
 * drops responses that a newer query has replaced. Callers set componentId and batchFlag first and
 * then call setBookId, which starts the first load, before calling showDialog.
 */
package com.galvovex.cloudplatform.client.ui.publisher.collect;

import com.galvovex.cloudplatform.client.common.control.Operation;
import com.galvovex.cloudplatform.client.common.control.OperationParam;
import com.galvovex.cloudplatform.client.common.control.OperationTableCell;
import com.galvovex.cloudplatform.client.common.control.Pager;
import com.galvovex.cloudplatform.client.common.dialog.DialogBuilder;
import com.galvovex.cloudplatform.client.common.util.FXMLHelper;
import com.galvovex.cloudplatform.client.service.ServiceFactory;
import com.galvovex.cloudplatform.client.ui.common.revise.ReviseService;
import com.galvovex.mrp.web.jsonEntity.ImportFileBookLogJson;
import com.galvovex.mrp.web.jsonEntity.PagedResult;
import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;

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
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.stage.Window;

import javax.ws.rs.client.InvocationCallback;

public class ImportFileBookLogListController {

    /**
     * Bound in initBindings to the pager's button disabling and the progress box's visibility, so
     * setting it true or false updates both.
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
    private TableView<ImportFileBookLogJson> tableView;

    @FXML
    private HBox loadProgressBox;

    @FXML
    private Pager pager;

    @FXML
    private TableColumn<ImportFileBookLogJson, String> operateTimeColumn;

    @FXML
    private TableColumn<ImportFileBookLogJson, String> operaterColumn;

    @FXML
    private TableColumn<ImportFileBookLogJson, String> operateTypeColumn;

    @FXML
    private TableColumn<ImportFileBookLogJson, List<Operation>> operateDetailColumn;

    @FXML
    private TableColumn<ImportFileBookLogJson, String> importFileNameColumn;

    @FXML
    private TableColumn<ImportFileBookLogJson, String> bookNameColumn;

    @FXML
    private TableColumn<ImportFileBookLogJson, String> operateMessageColumn;

    @FXML
    private BorderPane rootPane;

    /**
     * Incremented by each refreshTable call; a callback whose captured copy no longer matches was
     * superseded and is ignored.
     */
    private int loadSn;

    private long bookId;

    /**
     * Not sent by this controller's own query; it is only handed on to the detail controller a row
     * opens.
     */
    private int componentId;
    /**
     * Used both as a query parameter and to decide whether the file name column is shown.
     */
    private int batchFlag;

    @FXML
    void initialize() {
        // These labels must match the case strings in refreshTable; selecting a default here also
        // keeps that switch from getting a null value.
        operateTypeSel.getItems().addAll("全部", "成功", "失败");
        operateTypeSel.setValue("全部");
        initBindings();

        //操作详情
        operateDetailColumn.setCellValueFactory(cellData -> {
                // Every row gets the same single operation, whatever its upload status.
                List<Operation> operations = new ArrayList<>();
                operations.add(Operation.MOREERRORDETAIL);
                return new ReadOnlyObjectWrapper(operations);
        });
        operateDetailColumn.setCellFactory(OperationTableCell.forTableColumn((OperationParam<ImportFileBookLogJson> param) -> {
            ImportFileBookLogJson json = (ImportFileBookLogJson) param.getRowValue();
            if(param.getOperation() == Operation.MOREERRORDETAIL) {
                // A new view and controller are loaded on every click, so no state carries over
                // between detail dialogs.
                FXMLHelper.LoadResult result = FXMLHelper.loadFXML(getClass(), "/fxml/publisher/ImportFileDetailsLog.fxml");
                ImportFileDetailsLogListController controller = (ImportFileDetailsLogListController) result.getController();
                controller.setComponentId(componentId);
                controller.setBatchFlag(batchFlag);
                controller.setImportFileBookLogId(json.getId());
                controller.setBookName(json.getBookName());
                // Must come last: setBookId on the detail controller starts its query, which reads
                // the component id, batch flag and log id set just above.
                controller.setBookId(json.getBookId());
                // The row's detail dialog is owned by the window that currently shows this table.
                controller.showDialog(rootPane.getScene().getWindow());
            }
            return null;
        }));
        //操作类型
        operateTypeColumn.setCellValueFactory(cellData->{
            ImportFileBookLogJson info = cellData.getValue();
            // Status 0 shows the failure label and 1 the success label; any other code shows the
            // label for all.
            if(info.getUploadStatus() == 0 ){
                return new ReadOnlyStringWrapper("失败");
            }else if(info.getUploadStatus() == 1){
                return new ReadOnlyStringWrapper("成功");
            }else {
                return new ReadOnlyStringWrapper("全部");
            }

        });
        //操作时间
        operateTimeColumn.setCellValueFactory(cellData -> {
            // A record without a creation time shows an empty cell rather than failing on the
            // conversion below.
            if(cellData.getValue().getCreateTime() == null)
                return new ReadOnlyStringWrapper("");

            // The timestamp is converted to the machine's default time zone and shown as
            // yyyy-MM-dd HH:mm:ss.
            return new ReadOnlyStringWrapper(LocalDateTime.ofInstant(cellData.getValue().getCreateTime().toInstant(),
                    ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        });
        //操作人
        operaterColumn.setCellValueFactory(cellData -> new ReadOnlyStringWrapper(cellData.getValue().getOpUserName()));
        //导入文件名称
        importFileNameColumn.setCellValueFactory(cellData -> new ReadOnlyStringWrapper(cellData.getValue().getUploadFolderName()));
        //书刊名称
        bookNameColumn.setCellValueFactory(cellData -> new ReadOnlyStringWrapper(cellData.getValue().getBookName()));
        //详细信息
        operateMessageColumn.setCellValueFactory(cellData -> new ReadOnlyStringWrapper(cellData.getValue().getMessage()));

    }


    private void initBindings() {
        // With zero pages the pager is hidden and also takes no layout space.
        pager.visibleProperty().bind(pager.totalPageCount().greaterThan(0));
        pager.managedProperty().bind(pager.totalPageCount().greaterThan(0));
        // Disabling paging while a request runs keeps the user from starting overlapping page
        // loads.
        pager.disableButtonsProperty().bind(loading);
        loadProgressBox.visibleProperty().bind(loading);
    }

    public void setComponentId(int componentId) { this.componentId = componentId; }

    public void setBatchFlag(int batchFlag) {
        this.batchFlag = batchFlag;
        // The file name column is shown only when batchFlag is nonzero.
        importFileNameColumn.setVisible(batchFlag != 0);
    }

    public void setBookId(long id) {
        this.bookId = id;
        // Setting the book starts a load from the first page, so the batch flag must already be
        // set.
        refreshTable(true);
    }

    private void refreshTable(boolean gotoFirstPage) {
        // A new query starts from page 0; a page change keeps the page the pager already holds.
        if (gotoFirstPage)
            pager.setCurrentPage(0);
        // The local copy is captured by the callback and compared with the field when the response
        // arrives.
        int loadSn = ++this.loadSn;
        int pageIndex = pager.getCurrentPage();
        // Rows are cleared at once, so rows from the previous query are not shown while the new
        // one loads.
        tableView.getItems().clear();
        loading.set(true);
        String operater = operaterSel.getText();
        int status = -1;//全部
        // Maps the combo label to the server status code: all is -1, success 1, failure 0.
        switch(operateTypeSel.getValue()){
           case "全部":
               status = -1;
               break;
            case "成功":
                status = 1;
                break;
            case "失败":
                status = 0;
                break;
        }
        // An unpicked date is sent as an empty string; a picked one uses LocalDate's ISO form
        // yyyy-MM-dd.
        String startTime = "";
        String endTime = "";
        if(startDatePicker.getValue()!= null){
            startTime = startDatePicker.getValue().toString();
        }
        if(endDatePicker.getValue() != null){
            endTime = endDatePicker.getValue().toString();
        }
        int pageSize = 10;
        ReviseService reviseService = ServiceFactory.defaultInstance().getServiceImpl(ReviseService.class);
        reviseService.getImportFileBookLogList(bookId, batchFlag, operater, status, startTime, endTime, pageSize, pageIndex, new InvocationCallback<ClientResponse<PagedResult<ImportFileBookLogJson>>>() {

            @Override
            public void completed(ClientResponse<PagedResult<ImportFileBookLogJson>> resp) {
                // Runs on the callback thread before anything is queued to the UI, so a superseded
                // response never touches the table and leaves the loading flag to the newer
                // request.
                if (loadSn != ImportFileBookLogListController.this.loadSn) {
                    return;
                }
                Platform.runLater(() -> {
                    // A nonzero response code or missing data ends the load with the table left
                    // empty.
                    if (resp.getCode() != 0 || resp.getData() == null) {
                        loading.set(false);
                        return;
                    }
                    tableView.getItems().addAll(resp.getData().getResult());
                    int total = resp.getData().getTotal();
                    // Ceiling division of total by page size: 25 records at 10 per page give 2
                    // with remainder 5, so 3 pages; 20 give exactly 2; 0 give 0 and the pager
                    // hides.
                    int totalCount = total % pageSize == 0 ? total / pageSize : (total / pageSize) + 1;
                    pager.setTotalPageCount(totalCount);
                    loading.set(false);
                });
            }

            @Override
            public void failed(Throwable throwable) {
                // On a transport failure only the loading flag is reset, and the table stays
                // cleared.
                Platform.runLater(() -> {
                    loading.set(false);
                });
            }
        });
    }

    @FXML
    void onQuery() {
        // A search from the filter controls always goes back to the first page.
        refreshTable(true);
    }

    @FXML
    void onPageChange() {
        // Reloads the page the pager now points to with the current filter values.
        refreshTable(false);
    }

    public void showDialog(Window window)
    {
        // Wraps rootPane in a resizable dialog with a close button and a minimum content width of
        // 800, shown in the given owner window.
        DialogBuilder.create().resizable(true)
                .title("文件导入历史")
                .contentMinWidth(800.0)
                .content(rootPane)
                .closeButton().build().showInWindow(window);
    }

}
