/*
 * Shows a dialog listing the distributed printing records of one component and sends the selected
 * ones back. initialize wires the columns; row checks live in a map from record to
 * BooleanProperty, which is created lazily and starts unchecked. The header checkbox and the
 * per-row cells stay in step through setFileSelected and updateHeaderCheckBox. showDialog fills
 * the table and builds a dialog whose return button gathers the checked record ids, asks for
 * confirmation through showConfirm, and calls deleteUploadFinish. That method issues the
 * asynchronous cancelPrintShopAttach request, updates pageParam's state for the component when it
 * succeeds, and closes the dialog.
 */
package com.galvovex.cloudplatform.client.ui.common.resinfo;

import com.galvovex.cloudplatform.client.common.GlobalVars;
import com.galvovex.cloudplatform.client.common.control.CheckBoxTableCell;
import com.galvovex.cloudplatform.client.common.dialog.DialogBuilder;
import com.galvovex.cloudplatform.client.common.util.FXUtil;
import com.galvovex.cloudplatform.client.service.ServiceFactory;
import com.galvovex.cloudplatform.client.ui.publisher.collect.BookResourceService;
import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;
import com.galvovex.mrp.web.jsonEntity.printBill.DistributedPrintingViewJson;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Window;

import javax.ws.rs.client.InvocationCallback;

public class ResourceInfoReBackOrderController  {

    @FXML
    CheckBox allCheckBox;
    @FXML
    TableView<DistributedPrintingViewJson> fileTableView;
    @FXML
    TableColumn<DistributedPrintingViewJson,Boolean> selectColumn;
    @FXML
    TableColumn<DistributedPrintingViewJson,String> printingNoColumn;
    @FXML
    TableColumn<DistributedPrintingViewJson,String> printShopColumn;
    @FXML
    TableColumn<DistributedPrintingViewJson,String> compNameListColumn;
    @FXML
    TableColumn<DistributedPrintingViewJson,String> printingNumberColumn;
    @FXML
    TableColumn<DistributedPrintingViewJson,String> typeColumn;
    @FXML
    TableColumn<DistributedPrintingViewJson,String> printTimeColumn;
    @FXML
    VBox combineFileVBox;

    //已分发打印记录ID与记录的映射
    private Map<Long,DistributedPrintingViewJson> bookFsIdProofRecordMap =new HashMap<>();

    /**
     * Selection is kept outside the rows, so it survives cell reuse while scrolling; it is keyed
     * by the record objects.
     */
    private Map<DistributedPrintingViewJson, BooleanProperty> fileSelectionState = new HashMap<>();

    @FXML
    void initialize() {
        // Returns the same property that isFileSelected and setFileSelected use, so the cell and
        // the controller see one value.
        selectColumn.setCellValueFactory(
                param -> fileSelectionState.computeIfAbsent(param.getValue(), file -> new SimpleBooleanProperty(false)));
        // Each cell receives this controller's setFileSelected and updateHeaderCheckBox.
        selectColumn.setCellFactory(col -> new CheckBoxTableCell<>(this::setFileSelected, this::updateHeaderCheckBox));
        fileTableView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        printingNoColumn.setCellValueFactory(param -> new ReadOnlyStringWrapper(param.getValue().getPrintingNo()));
        printShopColumn.setCellValueFactory(param -> new ReadOnlyStringWrapper(param.getValue().getPrintingShopName()));
        compNameListColumn.setCellValueFactory(param -> new ReadOnlyStringWrapper(String.join(",",param.getValue().getCompNameListList())));
        printingNumberColumn.setCellValueFactory(param->{
            // Both a null value and the literal string "null" are shown as empty.
            String printNumber = param.getValue().getBookPrintNum()==null ? "" : param.getValue().getBookPrintNum();
            if(param.getValue().getBookPrintNum()!=null && param.getValue().getBookPrintNum().equals("null")){
                printNumber = "";
            }
            return new ReadOnlyStringWrapper(printNumber);
        });
        typeColumn.setCellValueFactory(param->{
           // printType 0 and 1 map to the two labels; any other value shows blank.
           return new ReadOnlyStringWrapper(param.getValue().getPrintType() == 0 ? "传统印刷" : param.getValue().getPrintType() == 1 ? "数码印刷" : "");
        });
        printTimeColumn.setCellValueFactory(param->{
            // createTime is converted in the system default zone and must not be null.
            return new ReadOnlyStringWrapper(LocalDateTime.ofInstant(param.getValue().getCreateTime().toInstant(), ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        });
    }

    public boolean isFileSelected(DistributedPrintingViewJson json) {
        // Even a read registers a property for the record, initialized to false.
        BooleanProperty fileSelProperty = fileSelectionState.computeIfAbsent(json, t -> new SimpleBooleanProperty(false));
        return fileSelProperty.get();
    }

    public void setFileSelected(DistributedPrintingViewJson json, boolean selOrder){
        BooleanProperty fileSelProperty = fileSelectionState.computeIfAbsent(json, t -> new SimpleBooleanProperty(false));
        fileSelProperty.set(selOrder);
    }

    private boolean skipEvent = false;

    public void updateHeaderCheckBox() {
        // onAllCheckBoxAction does nothing while skipEvent is true.
        skipEvent = true;
        boolean hasNonSelectedOrder = selectColumn.getTableView().getItems().stream()
                .anyMatch(json -> !isFileSelected(json));
        // On an empty table anyMatch is false, so the header ends up checked.
        allCheckBox.setSelected(!hasNonSelectedOrder); // 只有全部选中才选中标题栏
        skipEvent = false;
    }

    private void toggleFilesSelection(){
        // If any row is unchecked, all rows are checked; otherwise all are cleared. Example: with
        // 2 of 3 rows checked all 3 become checked, and with 3 of 3 checked all are cleared.
        boolean hasNonSelectedOrder = fileTableView.getItems().stream()
                .anyMatch(json1 -> !isFileSelected(json1));
        for(DistributedPrintingViewJson json : fileTableView.getItems()){
            setFileSelected(json, hasNonSelectedOrder);
        };
    }

    @FXML
    void onAllCheckBoxAction(){
        if(!skipEvent){
            toggleFilesSelection();
            // The header is recomputed from the rows rather than kept at the state its click gave
            // it.
            updateHeaderCheckBox();
        }
    }


    /* 展示弹窗*/
    public void showDialog(Window window , List<DistributedPrintingViewJson> printingViewJsonList, DownloadPageParam pageParam, DownloadPageParam.CompTypeSettingFileUploadInfo compInfo ,String comName, long bookFsId) {

        // Only the table rows are cleared; the selection map and the record map keep entries from
        // earlier calls.
        fileTableView.getItems().clear();

        for(DistributedPrintingViewJson json :printingViewJsonList){
            // The int id is widened to the long key.
            bookFsIdProofRecordMap.put((long)json.getId(),json);
            fileTableView.getItems().add(json);
        }

        DialogBuilder dlgBuilder = DialogBuilder.create();
        dlgBuilder.title(GlobalVars.replaceCustomName("该${selfDefinedComponent}已分发订单列表"))
                .content(combineFileVBox).resizable(true)
                .cancelButton()
                .button(new ButtonType("退回", ButtonBar.ButtonData.OK_DONE), true, false, DialogBuilder.HideOption.DO_NOT_HIDE_DIALOG,
                        e-> {
                            List<DistributedPrintingViewJson> jsons = new ArrayList<>();
                            List<DistributedPrintingViewJson> jsonList =  fileTableView.getItems();
                            // The ids are collected from the checked rows in table order.
                            List<Integer> distributePrintingIds = new ArrayList<>();//已分发打印记录ID集合
                            for(DistributedPrintingViewJson json :jsonList){
                                if(isFileSelected(json)){
                                   jsons.add(json);
                                   distributePrintingIds.add(json.getId());
                                }
                            }
                            if(jsons.isEmpty()){
                                FXUtil.showAlert(Alert.AlertType.ERROR,combineFileVBox.getScene().getWindow(),"您还未选择要退回的订单！");
                                return;
                            }else{
                                VBox vBox = new VBox();
                                Label label = new Label();
                                label.setText(GlobalVars.replaceCustomName("确认退回该${selfDefinedComponent}下的选中订单吗？"));
                                vBox.getChildren().add(label);
                                // The confirmation is owned by this dialog's window; only OK leads
                                // to the return.
                                boolean r = showConfirm(combineFileVBox.getScene().getWindow(), GlobalVars.replaceCustomName( "退回${selfDefinedComponent}"),vBox);
                                if(r){
                                    deleteUploadFinish(distributePrintingIds,dlgBuilder,pageParam,compInfo,comName,bookFsId);
                                }
                            }
                        })
                .build()
                .showInWindow(window);
    }


    public static boolean showConfirm(Window owner, String headerText, Node contentNode ){
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.initModality(Modality.WINDOW_MODAL);
        alert.initOwner(owner);
        alert.getDialogPane().setContent(contentNode);
        alert.setHeaderText(headerText );
        Optional<ButtonType> result = alert.showAndWait();
        // Cancel, closing the alert, or any other button gives false.
        if(result.isPresent() && result.get() == ButtonType.OK) {
            return true;
        }else{
            return false;
        }
    }

    /*退回*/
    private void deleteUploadFinish(List<Integer> distributePrintingIds,DialogBuilder dlgBuilder, DownloadPageParam pageParam, DownloadPageParam.CompTypeSettingFileUploadInfo compInfo ,String componentName, long bookFsId) {
        // skipEvent is reset just after the request is issued, before its result arrives.
        skipEvent = true;
        if(distributePrintingIds.size()>0){
            //退回组件分发记录   distributePrintingIds：已分发打印记录id集合
            BookResourceService bookSvc = ServiceFactory.defaultInstance().getServiceImpl(BookResourceService.class);
            // The component id sent to the server comes from pageParam's entry for componentName,
            // not from compInfo.
            DownloadPageParam.CompTypeSettingFileUploadInfo info = ((DownloadPageParam.CompTypeSettingFileUploadInfo) pageParam.getComponentStates().get(componentName));
            bookSvc.cancelPrintShopAttach(info.getComponentId(),bookFsId,distributePrintingIds,new InvocationCallback<ClientResponse<String>>(){
                @Override
                public void completed(ClientResponse<String> stringClientResponse) {
                    // The entry is replaced with a new info built from compInfo. Every field is
                    // copied except the fourth and fifth constructor flags, which are set to true
                    // and false.
                    pageParam.getComponentStates().put(componentName, new DownloadPageParam.CompTypeSettingFileUploadInfo(compInfo.getComponentId(), compInfo.isSendBack(), compInfo.isUploadFinished(), true, false, compInfo.getSendBackTime(), compInfo.getSendBackName(),compInfo.getSendBackClassfy(),
                            compInfo.getTypeSetAttachSendBackName(),compInfo.getTypeSetAttachSendBackTime(),compInfo.getTypeSetAttachSendBackClassify(),
                            compInfo.getPrintShopAttachsendBackTime(),compInfo.getPrintShopAttachsendBackName(),compInfo.getPrintShopAttachsendBackClassfy(),compInfo.getPrintShopStatus()));
                }
                @Override
                public void failed(Throwable throwable) {
                    // The dialog is closed by now, so the alert has no owner.
                    throwable.printStackTrace();
                    FXUtil.showAlert(Alert.AlertType.ERROR, null, "退回失败！");
                }
            });
            skipEvent = false;
        }else{
            FXUtil.showAlert(Alert.AlertType.ERROR,combineFileVBox.getScene().getWindow(),"您还未选择要退回的订单！");
        }
        // Runs right after the request is issued, whatever its result, and also after the
        // empty-list alert.
        dlgBuilder.close();
    }
}
