/*
 * Shows a paged, read-only table of download records for one node, identified by bookFsId and
 * nodeType, inside a dialog. setBookId stores the ids and loads page 0, and onPageChange reloads
 * the current page. Each load clears the table, requests ten records and fills the table and pager
 * on the FX thread. The loading property ties these together: while a request is pending it
 * disables the pager buttons and shows the progress box. showDialog only displays rootPane and
 * starts no load of its own.
 */
package com.galvovex.cloudplatform.client.ui.common.resinfo;

import com.galvovex.cloudplatform.client.common.control.Pager;
import com.galvovex.cloudplatform.client.common.dialog.DialogBuilder;
import com.galvovex.cloudplatform.client.service.ServiceFactory;
import com.galvovex.mrp.web.jsonEntity.DownLoaderMessageJson;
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
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.stage.Window;

import javax.ws.rs.client.InvocationCallback;

public class DownLoaderMessageController {
    /**
     * True from the start of a page request until its result or failure has been handled on the FX
     * thread.
     */
    private final BooleanProperty loading = new SimpleBooleanProperty(false);


    @FXML
    private TableView<DownLoaderMessageJson> tableView;

    @FXML
    private HBox loadProgressBox;

    @FXML
    private Pager pager;

    @FXML
    private TableColumn<DownLoaderMessageJson, String> orderNumberColumn;
    @FXML
    private TableColumn<DownLoaderMessageJson, String> downLoadTimeColumn;

    @FXML
    private TableColumn<DownLoaderMessageJson, String> opUsernameColumn;
    @FXML
    private TableColumn<DownLoaderMessageJson, String> opUserOrgNameColumn;
    @FXML
    private Pane rootPane;

    /**
     * Both ids are sent with every page request, so setBookId must run before paging.
     */
    private long bookFsId;
    private int nodeType;
    @FXML
    void initialize() {
        initBindings();

        opUserOrgNameColumn.setCellValueFactory(
                value -> new ReadOnlyStringWrapper(value.getValue().getOpUserOrgName())
        );

        orderNumberColumn.setCellValueFactory(
                value -> {
                    // Negative ids leave the order number cell blank.
                    if (value.getValue().getId()<0){
                        return new ReadOnlyStringWrapper("");

                    }
                    else{
                        return new ReadOnlyStringWrapper(String.valueOf(value.getValue().getId()));

                    }
                }
        );
        downLoadTimeColumn.setCellValueFactory(
                value -> {
                    // A missing download time shows as an empty cell rather than failing.
                    if (value.getValue().getDownLoadTime() == null) {
                        return new ReadOnlyStringWrapper("");
                    } else {
                        // Converted in the machine's default zone and printed as year-month-day
                        // with a 24-hour clock to the second.
                        return new ReadOnlyStringWrapper(LocalDateTime.ofInstant(value.getValue().getDownLoadTime().toInstant(), ZoneId.systemDefault())
                                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
                        );
                    }

                }
        );
        opUsernameColumn.setCellValueFactory(
                value -> new ReadOnlyStringWrapper(value.getValue().getOpUsername())
        );


    }


    private void  initBindings(){
        // The pager is hidden and takes no layout space while the total page count is 0.
        pager.visibleProperty().bind(pager.totalPageCount().greaterThan(0));
        pager.managedProperty().bind(pager.totalPageCount().greaterThan(0));
        pager.disableButtonsProperty().bind(loading);
        loadProgressBox.visibleProperty().bind(loading);
    }



    /**
     *
     * @param bookFsId:书的id
     */
    public void setBookId(long bookFsId ,int nodeType){
        this.bookFsId = bookFsId;
        this.nodeType = nodeType;
        // true resets the pager so a newly set node starts at the first page.
        refreshTable(true);
    }

    /**刷新Table
     *
     */
    private void refreshTable(boolean gotoFirstPage) {
        if(gotoFirstPage){
            pager.setCurrentPage(0);
        }
        // Looked up on each refresh rather than held in a field.
        FileService fileService = ServiceFactory.defaultInstance().getServiceImpl(FileService.class);

        int pageIndex = pager.getCurrentPage();
        tableView.getItems().clear();
        loading.set(true);
        // The callback below reads this local, so it must stay effectively final.
        int pageSize = 10;

        fileService.getDownLoaderMessageList(bookFsId , nodeType,pageSize, pageIndex,
                new InvocationCallback<ClientResponse<PagedResult<DownLoaderMessageJson>>>() {
                    @Override
                    public void completed(ClientResponse<PagedResult<DownLoaderMessageJson>> resp) {
                        Platform.runLater(() -> {
                            // On a non-zero code or no data the table stays empty and only the
                            // loading state ends.
                            if (resp.getCode() != 0 || resp.getData() == null) {
                                loading.set(false);
                                return;
                            }
                            tableView.getItems().addAll(resp.getData().getResult());
                            int total = resp.getData().getTotal();
                            // Rounds up: 11 records give 11 / 10 + 1 = 2 pages, 10 records give
                            // exactly 1.
                            int pageCount = total % pageSize == 0 ? total / pageSize :  (total / pageSize) + 1;
                            pager.setTotalPageCount(pageCount);
                            loading.set(false);
                        });

                    }

                    @Override
                    public void failed(Throwable e) {
                        // Failure is also handed to the FX thread, since loading drives bound UI
                        // properties.
                        Platform.runLater(() -> {
                            loading.set(false);
                        });

                    }
                });

    }

    @FXML
    void onPageChange() {
        refreshTable(false);
    }
    public void showDialog(Window window) {


        // Shows rootPane in a dialog titled for download details, at least 800 wide, with a close
        // button, owned by the given window.
        DialogBuilder.create()
                .title("下载详情")
                .contentMinWidth(800)
                .content(rootPane)
                .closeButton()
                .build()
                .showInWindow(window);

    }

}
