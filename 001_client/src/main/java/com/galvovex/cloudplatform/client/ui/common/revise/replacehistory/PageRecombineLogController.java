/*
 * Shows the page recombination history of one proof version in a table. initialize maps each
 * column to a field of PageRecombineRecordJson. setVersionId stores the version and calls
 * refreshTable, which clears the rows, shows the progress box and asks ReviseService for the
 * records asynchronously. A counter shared between refreshTable and its callback lets only the
 * most recent request fill the table on the FX thread.
 */
package com.galvovex.cloudplatform.client.ui.common.revise.replacehistory;

import com.galvovex.cloudplatform.client.common.util.Util;
import com.galvovex.cloudplatform.client.service.ServiceFactory;
import com.galvovex.cloudplatform.client.ui.common.revise.ReviseService;
import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;
import com.galvovex.mrp.web.jsonEntity.enumpackage.FileProcessStatus;
import com.galvovex.mrp.web.jsonEntity.proof.PageRecombineRecordJson;

import java.util.Calendar;
import java.util.List;
import java.util.StringJoiner;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.HBox;

import javax.ws.rs.client.InvocationCallback;

public class PageRecombineLogController {
    private ReviseService reviseService= ServiceFactory.defaultInstance().getServiceImpl(ReviseService.class);
    /**
     * Bound to the progress box's visibility in initialize, so setting it shows or hides the
     * loading indicator.
     */
    private BooleanProperty loading = new SimpleBooleanProperty(false);

    @FXML
    private TableView<PageRecombineRecordJson> tableView;
    @FXML
    private HBox loadProgressBox;
    @FXML
    private TableColumn<PageRecombineRecordJson, Integer> serialColumn;
    @FXML
    private TableColumn<PageRecombineRecordJson, String> modifyTypesColumn;
    @FXML
    private TableColumn<PageRecombineRecordJson, String> detailColumn;
    @FXML
    private TableColumn<PageRecombineRecordJson, String> statusColumn;
    @FXML
    private TableColumn<PageRecombineRecordJson, String> operateTimeColumn;
    @FXML
    private TableColumn<PageRecombineRecordJson, String> operateUserColumn;

    /**
     * Incremented by every refreshTable call; each callback compares its captured copy with this
     * field to tell whether a newer load has started since.
     */
    private int loadSn;
    private int versionId;


    @FXML
    void initialize() {
        loadProgressBox.visibleProperty().bind(loading);
        // The row number is the record's position in the current items list plus one, so the first
        // row shows 1.
        serialColumn.setCellValueFactory(cellData -> new ReadOnlyObjectWrapper<Integer>(tableView.getItems().indexOf(cellData.getValue())+1));
        modifyTypesColumn.setCellValueFactory(cellData -> {
            StringJoiner types = new StringJoiner("\n");
            // Each set bit of the mask adds one label on its own line, in bit order. For example,
            // 0x5 (bits 0x1 and 0x4) gives the first and third labels, and the bits 0x10 to 0x40
            // add nothing.
            int typeValue =cellData.getValue().getPageModifyTypes();
            if((typeValue & 0x00000001) != 0)types.add("替换页");
            if((typeValue & 0x00000002) != 0)types.add("插入页");
            if((typeValue & 0x00000004) != 0)types.add("删除页");
            if((typeValue & 0x00000008) != 0)types.add("调整页序");
            if((typeValue & 0x00000080) != 0)types.add("合并文件");
            return new ReadOnlyStringWrapper(types.toString());
        });
        detailColumn.setCellValueFactory(cellData -> new ReadOnlyStringWrapper(cellData.getValue().getDetail()));
        statusColumn.setCellValueFactory(cellData -> {
            int statusValue = cellData.getValue().getProcessStatus();
            // A status code that the lookup maps to null shows as an empty cell.
            FileProcessStatus status = FileProcessStatus.valueOf(statusValue);
            return new ReadOnlyStringWrapper(status==null?"":status.toString());
        });
        operateTimeColumn.setCellValueFactory(cellData ->{
            Calendar time = cellData.getValue().getSubmitTime();
            if(time== null) return new ReadOnlyStringWrapper("");
            return new ReadOnlyStringWrapper(Util.DEFAULT_DATE_TIME_FORMAT.get().format(time.getTime()));
        });
        operateUserColumn.setCellValueFactory(cellData ->new ReadOnlyStringWrapper(cellData.getValue().getUserName()));
    }
    public void refreshTable(){
        final int loadSn = ++this.loadSn;
        tableView.getItems().clear();
        loading.set(true);
        reviseService.getPageRecombineLogOfProofVersion(versionId, new InvocationCallback<ClientResponse<List<PageRecombineRecordJson>>>() {
            @Override
            public void failed(Throwable throwable) {
                // The table was cleared before the request, so on failure it stays empty and only
                // the progress box is hidden, on the FX thread because loading is bound to a
                // visible node.
                Platform.runLater(()->{
                    loading.set(false);
                });
            }

            @Override
            public void completed(ClientResponse<List<PageRecombineRecordJson>> listClientResponse) {
                // If refreshTable has run again since this request, loadSn no longer matches and
                // this reply is dropped, so an older response cannot overwrite a newer one.
                if(loadSn!=PageRecombineLogController.this.loadSn)return;
                Platform.runLater(()->{
                    tableView.getItems().addAll(listClientResponse.getData());
                    loading.set(false);
                });
            }
        });

    }

    public void setVersionId(int currentVersionId) {
        this.versionId = currentVersionId;
        // Every call reloads, even when the id has not changed.
        refreshTable();
    }
}
