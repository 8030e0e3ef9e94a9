/*
 * Shows a dialog with a paged table of the share messages received for one book file-system id.
 * setBookId stores the id and loads the first page, and the pager's page-change handler reloads
 * whatever page the pager now shows. Each load clears the table, raises the shared loading flag
 * and sends an asynchronous FileService request. The flag disables the pager buttons and shows the
 * progress box. The callback returns to the FX thread to fill the rows, set the page count and
 * lower the flag.
 */
package com.galvovex.cloudplatform.client.ui.common.resinfo;

import com.galvovex.cloudplatform.client.common.control.Pager;
import com.galvovex.cloudplatform.client.common.dialog.DialogBuilder;
import com.galvovex.cloudplatform.client.service.ServiceFactory;
import com.galvovex.mrp.web.jsonEntity.PagedResult;
import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;
import com.galvovex.mrp.web.jsonEntity.fileShare.ReceiveShareMessageJson;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.stage.Window;

import javax.ws.rs.client.InvocationCallback;

/**
 * 接收分享人
 */
public class ReceiveShareMessageController {

    /**
     * True from the moment a request is sent until its callback runs; initBindings ties the pager
     * buttons and the progress box to it.
     */
    private final BooleanProperty loading = new SimpleBooleanProperty(false);

    @FXML
    private TableView<ReceiveShareMessageJson> tableView;

    @FXML
    private HBox loadProgressBox;

    @FXML
    private Pager pager;

    @FXML
    private TableColumn<ReceiveShareMessageJson, String> shareTimeColumn;

    @FXML
    private TableColumn<ReceiveShareMessageJson, String> opUsernameColumn;

    @FXML
    private TableColumn<ReceiveShareMessageJson, String> opUserOrgNameColumn;

    @FXML
    private BorderPane rootPane;

    /**
     * Sent with every request; it stays 0 until setBookId is called.
     */
    private long bookFsId;

    @FXML
    void initialize() {
        initBindings();
        opUserOrgNameColumn.setCellValueFactory(param -> new ReadOnlyStringWrapper(param.getValue().getOpUserOrgName()));
        // A null share time shows as an empty cell; otherwise the Date's instant is converted to
        // the system time zone before it is formatted to the second.
        shareTimeColumn.setCellValueFactory(param -> {
            if (param.getValue().getShareTime() == null) {
                return new ReadOnlyStringWrapper("");
            }
            return new ReadOnlyStringWrapper(LocalDateTime.ofInstant(param.getValue().getShareTime().toInstant(), ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        });
        opUsernameColumn.setCellValueFactory(param -> new ReadOnlyStringWrapper(param.getValue().getOpUsername()));
    }

    private void initBindings() {
        // While totalPageCount is 0 (before the first result, or when the total is 0) the pager is
        // hidden and, being unmanaged, takes no layout space.
        pager.visibleProperty().bind(pager.totalPageCount().greaterThan(0));
        pager.managedProperty().bind(pager.totalPageCount().greaterThan(0));
        pager.disableButtonsProperty().bind(loading);
        loadProgressBox.visibleProperty().bind(loading);
    }

    /**
     * Must be called after FXML injection, because refreshTable uses the pager and the table; it
     * always restarts at the first page.
     */
    public void setBookId(long bookFsId) {
        this.bookFsId = bookFsId;
        refreshTable(true);
    }

    private void refreshTable(boolean gotoFirstPage) {
        if (gotoFirstPage) {
            // Page indexes start at 0, and this index is sent to the service unchanged.
            pager.setCurrentPage(0);
        }
        int pageIndex = pager.getCurrentPage();
        // The table stays empty while the request is pending, and it stays empty if the request
        // fails.
        tableView.getItems().clear();
        loading.set(true);
        int pageSize = 10;
        FileService fileService = ServiceFactory.defaultInstance().getServiceImpl(FileService.class);
        fileService.getReceiveShareMessageList(bookFsId, pageSize, pageIndex, new InvocationCallback<ClientResponse<PagedResult<ReceiveShareMessageJson>>>() {
            @Override
            public void completed(ClientResponse<PagedResult<ReceiveShareMessageJson>> resp) {
                // The callback may run off the FX thread, so all UI changes are posted with
                // runLater.
                Platform.runLater(() -> {
                    // A non-zero code or null data only ends the loading state, so the table stays
                    // empty and the old page count is kept.
                    if (resp.getCode() != 0 || resp.getData() == null) {
                        loading.set(false);
                        return;
                    }
                    tableView.getItems().addAll(resp.getData().getResult());
                    int total = resp.getData().getTotal();
                    // Ceiling division: total 25 with pageSize 10 gives 2 remainder 5, so 3 pages;
                    // total 20 gives 2; total 0 gives 0, which hides the pager.
                    int pageCount = total % pageSize == 0 ? total / pageSize : total / pageSize + 1;
                    pager.setTotalPageCount(pageCount);
                    loading.set(false);
                });
            }

            @Override
            public void failed(Throwable throwable) {
                // A failure only ends the loading state; no message is shown.
                Platform.runLater(() -> {
                    loading.set(false);
                });
            }
        });
    }

    @FXML
    void onPageChange() {
        // Keeps the page index the pager has just moved to.
        refreshTable(false);
    }

    /**
     * The same rootPane is placed in each dialog that is built.
     */
    public void showDialog(Window window) {
        DialogBuilder.create()
                .title("接收分享人")
                .contentMinWidth(800)
                .content(rootPane)
                .closeButton()
                .build().showInWindow(window);
    }
}
