/*
 * Shows a paged, filterable table of the individual file records behind one book import log entry,
 * opened from the book-level log table. The caller sets componentId, batchFlag, the log id and
 * bookName, then setBookId, which starts the first query. refreshTable sends all of these with the
 * filter values to ReviseService asynchronously and fills the table on the JavaFX thread. A
 * sequence number drops stale responses. showDialog uses bookName in its title, so bookName must
 * be set before showDialog is called.
 */
package com.galvovex.cloudplatform.client.ui.publisher.collect;

import com.galvovex.cloudplatform.client.common.control.Pager;
import com.galvovex.cloudplatform.client.common.dialog.DialogBuilder;
import com.galvovex.cloudplatform.client.service.ServiceFactory;
import com.galvovex.cloudplatform.client.ui.common.revise.ReviseService;
import com.galvovex.mrp.web.jsonEntity.ImportFileDetailsLogJson;
import com.galvovex.mrp.web.jsonEntity.PagedResult;
import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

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

public class ImportFileDetailsLogListController {

    /**
     * Drives the pager's disabled buttons and the progress box through the bindings made in
     * initBindings.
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
    private TableView<ImportFileDetailsLogJson> tableView;

    @FXML
    private HBox loadProgressBox;

    @FXML
    private Pager pager;

    @FXML
    private TableColumn<ImportFileDetailsLogJson, String> operateTimeColumn;

    @FXML
    private TableColumn<ImportFileDetailsLogJson, String> operateTypeColumn;

    @FXML
    private TableColumn<ImportFileDetailsLogJson, String> importFileNameColumn;

    @FXML
    private TableColumn<ImportFileDetailsLogJson, String> nodeTypeNameColumn;

    @FXML
    private TableColumn<ImportFileDetailsLogJson, String> componentNameColumn;

    @FXML
    private TableColumn<ImportFileDetailsLogJson, String> operateMessageColumn;

    @FXML
    private TableColumn<ImportFileDetailsLogJson, String> importPathColumn;

    @FXML
    private TableColumn<ImportFileDetailsLogJson, String> importFolderNameColumn;

    @FXML
    private BorderPane rootPane;

    /**
     * Each refreshTable call increments it; callbacks carrying an older value are discarded.
     */
    private int loadSn;

    private long bookId;

    private String bookName;

    private int componentId;

    private int batchFlag;

    /**
     * Identifies the book-level log entry whose file records are listed; it is sent with every
     * query.
     */
    private int importFileBookLogId;

    @FXML
    void initialize() {
        // Labels must equal the case strings in refreshTable; the default value keeps that switch
        // from seeing null.
        operateTypeSel.getItems().addAll("全部", "成功", "失败");
        operateTypeSel.setValue("全部");
        initBindings();

        //操作类型
        operateTypeColumn.setCellValueFactory(cellData->{
            ImportFileDetailsLogJson info = cellData.getValue();
            // Status 0 shows the failure label and 1 the success label; any other value shows the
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
            // A missing creation time gives an empty cell instead of a failed conversion.
            if(cellData.getValue().getCreateTime() == null)
                return new ReadOnlyStringWrapper("");

            // The timestamp is shown as yyyy-MM-dd HH:mm:ss in the machine's default time zone.
            return new ReadOnlyStringWrapper(LocalDateTime.ofInstant(cellData.getValue().getCreateTime().toInstant(),
                    ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        });
        //节点类型
        nodeTypeNameColumn.setCellValueFactory(cellData -> new ReadOnlyStringWrapper(cellData.getValue().getNodeTypeName()));
        //导入文件名称
        importFileNameColumn.setCellValueFactory(cellData -> new ReadOnlyStringWrapper(cellData.getValue().getUploadFileName()));
        //组件名称
        componentNameColumn.setCellValueFactory(cellData -> new ReadOnlyStringWrapper(cellData.getValue().getComponentName()));
        //详细信息
        operateMessageColumn.setCellValueFactory(cellData -> new ReadOnlyStringWrapper(cellData.getValue().getMessage()));
        //文件所在的路径
        importPathColumn.setCellValueFactory(cellData -> new ReadOnlyStringWrapper(cellData.getValue().getFilePath()));
        //文件夹名称
        importFolderNameColumn.setCellValueFactory(cellData -> new ReadOnlyStringWrapper(cellData.getValue().getFolderName()));
    }


    private void initBindings() {
        // The pager is hidden and takes no layout space until the total page count is above zero.
        pager.visibleProperty().bind(pager.totalPageCount().greaterThan(0));
        pager.managedProperty().bind(pager.totalPageCount().greaterThan(0));
        // Page buttons stay disabled while a request is running.
        pager.disableButtonsProperty().bind(loading);
        loadProgressBox.visibleProperty().bind(loading);
    }

    public void setComponentId(int componentId) { this.componentId = componentId; }

    public void setBatchFlag(int batchFlag) {
        this.batchFlag = batchFlag;
        // The folder name column is shown only when batchFlag is 0, the reverse of the file name
        // column rule in the book-level table.
        importFolderNameColumn.setVisible(batchFlag == 0);
    }

    public void setImportFileBookLogId(int importFileBookLogId) { this.importFileBookLogId = importFileBookLogId; }

    /**
     * Read only by showDialog for the title, so it has to be set before the dialog is shown.
     */
    public void setBookName(String bookName) { this.bookName = bookName; }

    public void setBookId(long bookId) {
        this.bookId = bookId;
        // Starts the first load, so the log id, component id and batch flag must be set before
        // this call.
        refreshTable(true);
    }

    private void refreshTable(boolean gotoFirstPage) {
        if (gotoFirstPage)
            pager.setCurrentPage(0);
        // The callback captures this copy and compares it with the field to detect a newer
        // request.
        int loadSn = ++this.loadSn;
        int pageIndex = pager.getCurrentPage();
        // The old rows are removed before the request, so the table is empty while loading.
        tableView.getItems().clear();
        loading.set(true);

        String operater = operaterSel.getText();

        int status = -1;//全部
        // Combo label to server code: all is -1, success 1, failure 0.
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

        // Dates not picked are sent as empty strings; picked dates are sent in ISO yyyy-MM-dd
        // form.
        String startTime = "";
        String endTime = "";
        if(startDatePicker.getValue()!= null){
            startTime = startDatePicker.getValue().toString();
        }
        if(endDatePicker.getValue() != null){
            endTime = endDatePicker.getValue().toString();
        }
        // Fifteen rows per page; the same value is used in the page count calculation below.
        int pageSize = 15;
        ReviseService reviseService = ServiceFactory.defaultInstance().getServiceImpl(ReviseService.class);
        reviseService.getImportFileDetailsLogList(importFileBookLogId, bookId, componentId, batchFlag, operater, status, startTime, endTime, pageSize, pageIndex, new InvocationCallback<ClientResponse<PagedResult<ImportFileDetailsLogJson>>>() {

            @Override
            public void completed(ClientResponse<PagedResult<ImportFileDetailsLogJson>> resp) {
                // A superseded response returns here, before anything is queued to the UI thread.
                if (loadSn != ImportFileDetailsLogListController.this.loadSn) {
                    return;
                }
                Platform.runLater(() -> {
                    // An error code or missing data ends loading and leaves the table empty.
                    if (resp.getCode() != 0 || resp.getData() == null) {
                        loading.set(false);
                        return;
                    }
                    tableView.getItems().addAll(resp.getData().getResult());
                    int total = resp.getData().getTotal();
                    // Ceiling division: 31 records at 15 per page give 2 remainder 1, so 3 pages;
                    // 30 give 2; 0 give 0.
                    int totalCount = total % pageSize == 0 ? total / pageSize : (total / pageSize) + 1;
                    pager.setTotalPageCount(totalCount);
                    loading.set(false);
                });
            }

            @Override
            public void failed(Throwable throwable) {
                // On a failed request only the loading flag is cleared.
                Platform.runLater(() -> {
                    loading.set(false);
                });
            }
        });
    }

    @FXML
    void onQuery() {
        // Filter searches restart from page 0.
        refreshTable(true);
    }

    @FXML
    void onPageChange() {
        // Keeps the pager's current page and reloads it with the current filters.
        refreshTable(false);
    }

    public void showDialog(Window window)
    {
        // Resizable dialog with a close button and minimum content width 1000, titled with the
        // book name followed by a fixed suffix.
        DialogBuilder.create().resizable(true)
                .title(bookName+" 导入文件详细信息")
                .contentMinWidth(1000.0)
                .content(rootPane)
                .closeButton().build().showInWindow(window);
    }

}
