/*
 * Shows a paged, filterable table of file-processing log records for one version inside a dialog.
 * The service-type, status and date filters, together with the pager, feed refreshTable, which
 * calls ReviseService asynchronously and fills the table on the FX thread. A request counter makes
 * sure only the newest response is shown. setVersionId stores the version and triggers the first
 * load, and showDialog wraps rootPane in a dialog. The loading flag shows the progress box and
 * disables the pager buttons while a request is outstanding.
 */
package com.galvovex.cloudplatform.client.ui.common.revise.fileprocessinfo;

import com.galvovex.cloudplatform.client.common.control.Pager;
import com.galvovex.cloudplatform.client.common.dialog.DialogBuilder;
import com.galvovex.cloudplatform.client.service.ServiceFactory;
import com.galvovex.cloudplatform.client.ui.common.revise.ReviseService;
import com.galvovex.mrp.web.jsonEntity.PagedResult;
import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;
import com.galvovex.mrp.web.jsonEntity.enumpackage.ServiceType;
import com.galvovex.mrp.web.jsonEntity.proof.FileProcessInfoJson;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.stage.Window;

import javax.ws.rs.client.InvocationCallback;

public class FileProcessInfoController {
    /**
     * True from the start of a request until its response or failure has been handled on the FX
     * thread.
     */
    private final BooleanProperty loading = new SimpleBooleanProperty(false);
    @FXML private ComboBox<String> serverTypeSel;
    @FXML private ComboBox<String> statusTypeSel;
    @FXML private DatePicker startDatePicker;
    @FXML private DatePicker endDatePicker;
    @FXML private TableView<FileProcessInfoJson> tableView;
    @FXML private HBox loadProgressBox;
    @FXML private Pager pager;
    @FXML private TableColumn<FileProcessInfoJson, String> nameColumn;
    @FXML private TableColumn<FileProcessInfoJson, String> serviceColumn;
    @FXML private TableColumn<FileProcessInfoJson, String> reportTimeColumn;
    @FXML private TableColumn<FileProcessInfoJson, String> statusColumn;
    @FXML private TableColumn<FileProcessInfoJson, String> uploadTimeColumn;
    @FXML private TableColumn<FileProcessInfoJson, String> uploadUserColumn;
    @FXML private BorderPane rootPane;

    /**
     * Incremented once per request; each callback compares its captured copy against this field so
     * a slower, older response cannot overwrite a newer one.
     */
    private int loadSn;
    /**
     * Sent with every query; stays 0 until setVersionId is called.
     */
    private int versionId;

    @FXML
    void initialize() {
        // The first entry is a catch-all, and refreshTable sends whichever entry is chosen
        // unchanged as the server name.
        serverTypeSel.getItems().addAll("全部",
                ServiceType.Normalizer.toString(),
                ServiceType.Preflight.toString(),
                ServiceType.PDFPreview.toString(),
                ServiceType.PageReplace.toString(),
                ServiceType.Font2Path.toString());
        serverTypeSel.setValue("全部");

        // refreshTable maps these labels to status codes: the error label gives 0, the completed
        // label gives 1, and the catch-all gives -1.
        statusTypeSel.getItems().addAll("全部","已完成","处理错误");
        statusTypeSel.setValue("全部");

        // init pager bindings
        initBindings();

        nameColumn.setCellValueFactory(param -> new ReadOnlyStringWrapper(param.getValue().getFileName()));
        serviceColumn.setCellValueFactory(param -> new ReadOnlyStringWrapper(param.getValue().getServiceName()));
        // A null report time gives an empty cell; otherwise the value's instant is shown in the
        // system default zone, to the second.
        reportTimeColumn.setCellValueFactory(param -> {
            if (param.getValue().getReportTime() == null) {
                return new ReadOnlyStringWrapper("");
            }
            return new ReadOnlyStringWrapper(LocalDateTime.ofInstant(
                    param.getValue().getReportTime().toInstant(),
                    ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        });
        statusColumn.setCellValueFactory(param -> {
            FileProcessInfoJson info = param.getValue();
            // A correctFlag of 0 shows as an error; any other value shows as completed.
            return new ReadOnlyStringWrapper(info.getCorrectFlag() == 0 ? "处理错误" : "已完成");
        });
        uploadTimeColumn.setCellValueFactory(param -> {
            if (param.getValue().getUploadTime() == null) {
                return new ReadOnlyStringWrapper("");
            }
            return new ReadOnlyStringWrapper(LocalDateTime.ofInstant(
                    param.getValue().getUploadTime().toInstant(),
                    ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        });
        uploadUserColumn.setCellValueFactory(param -> new ReadOnlyStringWrapper(param.getValue().getUploadUser()));
    }

    private void initBindings() {
        // The pager is hidden and takes no layout space while the page count is 0, for example
        // before the first load or after an empty result.
        pager.visibleProperty().bind(pager.totalPageCount().greaterThan(0));
        pager.managedProperty().bind(pager.totalPageCount().greaterThan(0));
        pager.disableButtonsProperty().bind(loading);
        loadProgressBox.visibleProperty().bind(loading);
    }

    private void refreshTable(boolean gotoFirstPage) {
        if (gotoFirstPage) {
            pager.setCurrentPage(0);
        }
        // Captured before the asynchronous call so the callback can tell whether a newer refresh
        // has started since.
        final int loadSn = ++this.loadSn;
        final int pageIndex = pager.getCurrentPage();
        // Clears the old rows at once so a stale page is not visible while the new one loads.
        tableView.getItems().clear();
        loading.set(true);

        String serverName = serverTypeSel.getValue();
        int status = statusTypeSel.getValue().equals("处理错误") ? 0 :
                (statusTypeSel.getValue().equals("已完成") ? 1 : -1);
        // Empty strings stand for an open range end; a chosen date is sent as its ISO form,
        // yyyy-MM-dd.
        String startTime = "";
        String endTime = "";
        if (startDatePicker.getValue() != null) {
            startTime = startDatePicker.getValue().toString();
        }
        if (endDatePicker.getValue() != null) {
            endTime = endDatePicker.getValue().toString();
        }
        int pageSize = 10;
        ReviseService reviseService = ServiceFactory.defaultInstance().getServiceImpl(ReviseService.class);
        reviseService.getFileProcessInfoList(versionId, serverName, status, startTime, endTime,
                pageSize, pageIndex, new InvocationCallback<ClientResponse<PagedResult<FileProcessInfoJson>>>() {
            @Override
            public void failed(Throwable throwable) {
                // Only resets the loading flag, on the FX thread, so the table stays empty as
                // cleared above.
                Platform.runLater(() -> loading.set(false));
            }

            @Override
            public void completed(ClientResponse<PagedResult<FileProcessInfoJson>> resp) {
                if (loadSn != FileProcessInfoController.this.loadSn) {
                    return;
                }

                Platform.runLater(() -> {
                    // A response with no data leaves the table empty and keeps the previous page
                    // count.
                    if (resp.getData() == null) {
                        loading.set(false);
                        return;
                    }
                    tableView.getItems().addAll(resp.getData().getResult());
                    int total = resp.getData().getTotal();
                    // Ceiling division: a total of 25 gives 2 full pages plus a remainder, so 3
                    // pages; 20 gives exactly 2; 0 gives 0, which hides the pager.
                    int pageCount = total % pageSize == 0 ? total / pageSize : total / pageSize + 1;
                    pager.setTotalPageCount(pageCount);
                    loading.set(false);
                });
            }
        });
    }

    @FXML
    void onQuery(ActionEvent e) {
        refreshTable(true);
    }

    @FXML
    void onReset(ActionEvent e) {
        // Also puts every filter back to its default before reloading from the first page.
        pager.setCurrentPage(0);
        serverTypeSel.setValue("全部");
        statusTypeSel.setValue("全部");
        startDatePicker.setValue(null);
        endDatePicker.setValue(null);
        refreshTable(true);
    }

    @FXML
    void onPageChange(Pager.PageChangedEvent e) {
        // Passes false so the page the pager just switched to is kept.
        refreshTable(false);
    }

    /**
     * Each call reloads from page 0 with the new version.
     */
    public void setVersionId(int currentVersionId) {
        versionId = currentVersionId;
        refreshTable(true);
    }

    public void showDialog(Window window) {
        DialogBuilder.create()
                .title("运行日志")
                .contentMinWidth(800)
                .content(rootPane)
                .closeButton()
                .build()
                .showInWindow(window);
    }
}
