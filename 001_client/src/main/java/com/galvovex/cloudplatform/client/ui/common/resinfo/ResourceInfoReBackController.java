/*
 * Shows a book's resource file tree on the send-back screen, where each component's typeset file
 * and its typeset and print-shop attachments can be sent back or withdrawn, and mapped files can
 * be rechecked. When a BOOK_RESOURCE_REBACK navigation event arrives, onEvent loads the book
 * detail into pageParam and refresh fills the header labels and hands the file list to the base
 * class for the tree. The column factories set up in initialize derive every status, send-back and
 * operation cell from the row's BookFsApiJson plus the componentStates entry whose key is the
 * row's name. Each operation calls a service, stores a new map entry on success, then swaps the
 * tree root out and back so every cell is evaluated again.
 */
package com.galvovex.cloudplatform.client.ui.common.resinfo;

import com.galvovex.cloudplatform.client.common.GlobalVars;
import com.galvovex.cloudplatform.client.common.control.Operation;
import com.galvovex.cloudplatform.client.common.control.OperationParam;
import com.galvovex.cloudplatform.client.common.control.OperationTreeTableCell;
import com.galvovex.cloudplatform.client.common.event.EventBus;
import com.galvovex.cloudplatform.client.common.event.EventListener;
import com.galvovex.cloudplatform.client.common.util.FXMLHelper;
import com.galvovex.cloudplatform.client.common.util.FXUtil;
import com.galvovex.cloudplatform.client.common.util.Util;
import com.galvovex.cloudplatform.client.ui.common.main.UIMode;
import com.galvovex.cloudplatform.client.ui.common.main.header.UINavigationEvent;
import com.galvovex.cloudplatform.client.ui.common.tasklist.task.FileCheckTask;
import com.galvovex.cloudplatform.client.ui.publisher.collect.NodeType;
import com.galvovex.cloudplatform.client.ui.typesetting.typesettinglist.TypesetSheetViewController;
import com.galvovex.mrp.web.jsonEntity.BookComponentJson;
import com.galvovex.mrp.web.jsonEntity.BookDetail;
import com.galvovex.mrp.web.jsonEntity.FileCheckInfoJson;
import com.galvovex.mrp.web.jsonEntity.client.BookFsApiJson;
import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;
import com.galvovex.mrp.web.jsonEntity.client.SameFileInfo;
import com.galvovex.mrp.web.jsonEntity.enumpackage.ComponentState;
import com.galvovex.mrp.web.jsonEntity.printBill.DistributedPrintingViewJson;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.CheckBoxTreeItem;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumnBase;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableCell;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableRow;
import javafx.scene.layout.BorderPane;
import javafx.util.Callback;
import javafx.util.Pair;

import javax.ws.rs.client.InvocationCallback;

/**
 * Implements EventListener so the event bus can deliver navigation events once initialize has
 * registered this instance.
 */
public class ResourceInfoReBackController extends ResourceInfoControllerBase implements EventListener<UINavigationEvent> {

    /**
     * Replaced on each accepted navigation event; every column factory and operation reads its
     * basic info or its componentStates map.
     */
    private DownloadPageParam pageParam; //前一级页面的参数

    @FXML
    private BorderPane resInfoRootPane; //根Pane

    @FXML
    private Label printItemNameLabel; //印制品名称
    @FXML
    private Label orderISBNLabel; //订单isbn
    @FXML
    private Label orderISBNInfo; //订单isbn
    @FXML
    private Label additionalCodeInfo; //附加码
    @FXML
    private Label bookNumberInfo; //书号
    @FXML
    private Label bookNumberLabel; //书号
    @FXML
    private Label bookEditionInfo; //版次
    @FXML
    private Label bookEditionLabel; //版次
    @FXML
    private Label additionalCodeLabel; //附加码
    @FXML
    private TextField searchTextField; //搜索文本框
    @FXML
    private TreeTableColumn<BookFsApiJson, BookFsApiJson> filenameTreeTableColumn; //文件名的列
    @FXML
    private TreeTableColumn<BookFsApiJson, String> sizeTreeTableColumn; //文件大小的列
    @FXML
    private TreeTableColumn<BookFsApiJson, String> statusTreeTableColumn; //状态列
    @FXML
    private TreeTableColumn<BookFsApiJson, String> uploadTimeTreeTableColumn; //上传时间列
    @FXML
    private TreeTableColumn<BookFsApiJson, String> timeTreeTableColumn; //修改时间列
    @FXML
    private TreeTableColumn<BookFsApiJson, String> sendBackTimeTreeTableColumn; //退回时间列
    @FXML
    private TreeTableColumn<BookFsApiJson, String> sendBackDepartTreeTableColumn; //退回人部门列
    @FXML
    private TreeTableColumn<BookFsApiJson, String> sendBackPersonTreeTableColumn; //退回人列
    @FXML
    private TreeTableColumn<BookFsApiJson, String> resourceStatusTreeTableColumn; //状态列
    /**
     * Holds the per-row list of actions built by its value factory; OperationTreeTableCell renders
     * them and routes clicks to onOperation.
     */
    @FXML
    private TreeTableColumn<BookFsApiJson, List<Operation>> operationTreeTableColumn;

    @FXML
    void initialize() {
        // Fetched once when the view is built: the status column treats its data as an overdue
        // threshold in days, with "0" or an empty string switching the overdue label off, so a
        // changed setting is seen only when the screen is built again.
        ClientResponse<String> systemTimeAlertSettingResp = systemSrv.getSystemTimeAlert();

        // Draws a separator line above rows whose item has a negative parentId, that is, top-level
        // entries; the listener runs again whenever a recycled row receives a different tree item.
        treeTableView.setRowFactory(tv -> {
            TreeTableRow<BookFsApiJson> row = new TreeTableRow<>();
            row.treeItemProperty().addListener((InvalidationListener) o -> {
                // Index 0 is skipped, so the first row never gets the line; rows without a tree
                // item keep whatever style class they already had.
                if (row.getTreeItem() != null && row.getIndex() > 0) {
                    BookFsApiJson value = row.getTreeItem().getValue();
                    if (value != null && value.getParentId() < 0) {
                        FXUtil.addStyleClassSafe("top_separator_line", row);
                    } else {
                        FXUtil.removeStyleClassSafe("top_separator_line", row);
                    }
                }
            });
            return row;
        });

        // The whole BookFsApiJson is the cell value, so ResourceTreeTableCell receives the full
        // row object rather than a single field.
        filenameTreeTableColumn.setCellValueFactory(param -> new ReadOnlyObjectWrapper<>(param.getValue().getValue()));
        filenameTreeTableColumn.setCellFactory(column -> new ResourceTreeTableCell());

        // Like the factories below, this dereferences pageParam, which is assigned only in
        // onEvent, so it depends on a navigation event having arrived before the tree has rows.
        sizeTreeTableColumn.setCellValueFactory(param ->{
            // When the book's stored files are flagged as deleted, the size is blank on every row.
            if(pageParam.getBasicInfo().isDeleteStoreFile()){
                return new ReadOnlyStringWrapper();
            }
            String fileSizeStr="";
            long fileSize = (param.getValue().getValue()).getFileSize();
            // Negative sizes stay blank; a size such as 2048 is passed to Util.formatFileSize for
            // display.
            if (fileSize >= 0) {
                fileSizeStr = Util.formatFileSize(fileSize);
            }
            // Rows with fileId -1 never show a size, even when fileSize is set.
            if(param.getValue().getValue().getFileId()==-1){
                fileSizeStr="";
            }
            return new ReadOnlyStringWrapper(fileSizeStr);
        });

        // Modification time appears only on rows whose fileId is -1, the opposite of the size and
        // upload-time columns.
        timeTreeTableColumn.setCellValueFactory(param -> {
            if(pageParam.getBasicInfo().isDeleteStoreFile()){
                return new ReadOnlyStringWrapper();
            }
            if(param.getValue().getValue().getFileId()==-1) {
                Calendar modifyTime = (param.getValue().getValue()).getUpdateTime();
                String modifyTimeStr = (modifyTime == null) ? "" : Util.DEFAULT_DATE_TIME_FORMAT.get().format(modifyTime.getTime());
                return new ReadOnlyStringWrapper(modifyTimeStr);
            }else{
                return new ReadOnlyStringWrapper();
            }

        });

        // Upload time is shown only when fileId is above 0, so rows with 0 or -1 are blank; unlike
        // the size and modification columns it ignores the deleted-store flag.
        uploadTimeTreeTableColumn.setCellValueFactory(param -> {
            if(param.getValue().getValue().getFileId()>0) {
                Calendar uploadTime = (param.getValue().getValue()).getCreateTime();
                String uploadTimeStr = (uploadTime == null) ? "" : Util.DEFAULT_DATE_TIME_FORMAT.get().format(uploadTime.getTime());
                return new ReadOnlyStringWrapper(uploadTimeStr);
            }else{
                return new ReadOnlyStringWrapper();
            }
        });

        // 退回时间列
        sendBackTimeTreeTableColumn.setCellValueFactory(param -> {
            // All three send-back columns use the same row test: the node type matches, the parent
            // row exists and is top-level (parentId -1), the row itself is not top-level, and its
            // fileId is negative. Only rows passing it are looked up in componentStates by their
            // name.
            if(pageParam.getComponentStates()!=null&&param.getValue()!=null&&param.getValue().getValue()!=null){
                BookFsApiJson res=param.getValue().getValue();
                //退回时间列--排版文件
                if(res.getNodeType()==NodeType.TYPESETTINGFILE.getValue()&&param.getValue().getParent()!=null
                        &&param.getValue().getParent().getValue()!=null
                        &&param.getValue().getParent().getValue().getParentId()==-1
                        &&res.getParentId()!=-1&&res.getFileId()<0){
                    // A component without a map entry falls through the remaining tests and ends
                    // with a blank cell.
                    DownloadPageParam.CompTypeSettingFileUploadInfo compInfo = pageParam.getComponentStates().get(res.getName());
                    if(compInfo!=null){
                        Calendar modifyTime =compInfo.getSendBackTime();
                        String modifyTimeStr = (modifyTime == null) ? "" : Util.DEFAULT_DATE_TIME_FORMAT.get().format(modifyTime.getTime());
                        return new ReadOnlyStringWrapper(modifyTimeStr);
                    }

                }
                //退回时间列--排版附件
                if(res.getNodeType()==NodeType.TYPESET_ATTACHMENT.getValue()&&param.getValue().getParent()!=null
                        &&param.getValue().getParent().getValue()!=null
                        &&param.getValue().getParent().getValue().getParentId()==-1
                        &&res.getParentId()!=-1&&res.getFileId()<0){
                    DownloadPageParam.CompTypeSettingFileUploadInfo compInfo = pageParam.getComponentStates().get(res.getName());
                    if(compInfo!=null){
                        // Typeset-attachment rows read their own send-back time rather than the
                        // file's, so one map entry carries three separate send-back records, one
                        // per node kind.
                        Calendar modifyTime =compInfo.getTypeSetAttachSendBackTime();
                        String modifyTimeStr = (modifyTime == null) ? "" : Util.DEFAULT_DATE_TIME_FORMAT.get().format(modifyTime.getTime());
                        return new ReadOnlyStringWrapper(modifyTimeStr);
                    }

                }
                //退回时间列--印厂附件
                if(res.getNodeType()==NodeType.PRINTSHOP_ATTACHMENT.getValue()&&param.getValue().getParent()!=null
                        &&param.getValue().getParent().getValue()!=null
                        &&param.getValue().getParent().getValue().getParentId()==-1
                        &&res.getParentId()!=-1&&res.getFileId()<0){
                    DownloadPageParam.CompTypeSettingFileUploadInfo compInfo = pageParam.getComponentStates().get(res.getName());
                    if(compInfo!=null){
                        // Print-shop attachment rows use the third record in the same entry.
                        Calendar modifyTime =compInfo.getPrintShopAttachsendBackTime();
                        String modifyTimeStr = (modifyTime == null) ? "" : Util.DEFAULT_DATE_TIME_FORMAT.get().format(modifyTime.getTime());
                        return new ReadOnlyStringWrapper(modifyTimeStr);
                    }

                }
            }

            // Blank for rows that fail every test, lack a map entry, or when componentStates is
            // null.
            return new ReadOnlyStringWrapper();
        });

        // 退回人部门列
        sendBackDepartTreeTableColumn.setText("退回"+GlobalVars.getCustomColumnDepartment());
        sendBackDepartTreeTableColumn.setCellValueFactory(param -> {
            // Same row test and lookup as the send-back time column; only the fields read from the
            // entry differ.
            if(pageParam.getComponentStates()!=null&&param.getValue()!=null&&param.getValue().getValue()!=null){
                BookFsApiJson res=param.getValue().getValue();
                //退回人部门列--排版文件
                if(res.getNodeType()==NodeType.TYPESETTINGFILE.getValue()&&param.getValue().getParent()!=null
                        &&param.getValue().getParent().getValue()!=null
                        &&param.getValue().getParent().getValue().getParentId()==-1
                        &&res.getParentId()!=-1&&res.getFileId()<0){
                    DownloadPageParam.CompTypeSettingFileUploadInfo compInfo = pageParam.getComponentStates().get(res.getName());
                    if(compInfo!=null){
                        // For typeset files the department comes from getSendBackClassfy; the two
                        // attachment kinds below read their own fields.
                        return new ReadOnlyStringWrapper(compInfo.getSendBackClassfy());
                    }

                }
                //退回人部门列--排版附件
                if(res.getNodeType()==NodeType.TYPESET_ATTACHMENT.getValue()&&param.getValue().getParent()!=null
                        &&param.getValue().getParent().getValue()!=null
                        &&param.getValue().getParent().getValue().getParentId()==-1
                        &&res.getParentId()!=-1&&res.getFileId()<0){
                    DownloadPageParam.CompTypeSettingFileUploadInfo compInfo = pageParam.getComponentStates().get(res.getName());
                    if(compInfo!=null){
                        return new ReadOnlyStringWrapper(compInfo.getTypeSetAttachSendBackClassify());
                    }

                }
                //退回人部门列--印厂附件
                if(res.getNodeType()==NodeType.PRINTSHOP_ATTACHMENT.getValue()&&param.getValue().getParent()!=null
                        &&param.getValue().getParent().getValue()!=null
                        &&param.getValue().getParent().getValue().getParentId()==-1
                        &&res.getParentId()!=-1&&res.getFileId()<0){
                    DownloadPageParam.CompTypeSettingFileUploadInfo compInfo = pageParam.getComponentStates().get(res.getName());
                    if(compInfo!=null){
                        return new ReadOnlyStringWrapper(compInfo.getPrintShopAttachsendBackClassfy());
                    }

                }
            }
            return new ReadOnlyStringWrapper();
        });

        // 退回人列
        sendBackPersonTreeTableColumn.setCellValueFactory(param -> {
            // Same row test and lookup again, returning the name recorded for whoever sent back
            // the matching kind of item.
            if(pageParam.getComponentStates()!=null&&param.getValue()!=null&&param.getValue().getValue()!=null){
                BookFsApiJson res=param.getValue().getValue();
                //退回人列--排版文件
                if(res.getNodeType()==NodeType.TYPESETTINGFILE.getValue()&&param.getValue().getParent()!=null
                        &&param.getValue().getParent().getValue()!=null
                        &&param.getValue().getParent().getValue().getParentId()==-1
                        &&res.getParentId()!=-1&&res.getFileId()<0){
                    DownloadPageParam.CompTypeSettingFileUploadInfo compInfo = pageParam.getComponentStates().get(res.getName());
                    if(compInfo!=null){
                        return new ReadOnlyStringWrapper(compInfo.getSendBackName());
                    }

                }
                //退回人列--排版附件
                if(res.getNodeType()==NodeType.TYPESET_ATTACHMENT.getValue()&&param.getValue().getParent()!=null
                        &&param.getValue().getParent().getValue()!=null
                        &&param.getValue().getParent().getValue().getParentId()==-1
                        &&res.getParentId()!=-1&&res.getFileId()<0){
                    DownloadPageParam.CompTypeSettingFileUploadInfo compInfo = pageParam.getComponentStates().get(res.getName());
                    if(compInfo!=null){
                        return new ReadOnlyStringWrapper(compInfo.getTypeSetAttachSendBackName());
                    }

                }
                //退回人列--印厂附件
                if(res.getNodeType()==NodeType.PRINTSHOP_ATTACHMENT.getValue()&&param.getValue().getParent()!=null
                        &&param.getValue().getParent().getValue()!=null
                        &&param.getValue().getParent().getValue().getParentId()==-1
                        &&res.getParentId()!=-1&&res.getFileId()<0){
                    DownloadPageParam.CompTypeSettingFileUploadInfo compInfo = pageParam.getComponentStates().get(res.getName());
                    if(compInfo!=null){
                        return new ReadOnlyStringWrapper(compInfo.getPrintShopAttachsendBackName());
                    }

                }
            }
            return new ReadOnlyStringWrapper();
        });

        // 状态列
        statusTreeTableColumn.setCellValueFactory(param -> {
            BookFsApiJson res=param.getValue().getValue();
            // Rows whose component files are cleared (compFileDelete not 0) skip the upload states
            // and can only reach the check-result fallback further down.
            if(pageParam.getComponentStates()!=null&&param.getValue()!=null&&res!=null
                    && 0==res.getCompFileDelete()){
                //状态列--排版文件
                if(res.getNodeType()==NodeType.TYPESETTINGFILE.getValue()&&param.getValue().getParent()!=null
                        &&param.getValue().getParent().getValue()!=null
                        &&param.getValue().getParent().getValue().getParentId()==-1
                        &&res.getParentId()!=-1&&res.getFileId()<0){
                    DownloadPageParam.CompTypeSettingFileUploadInfo compInfo = pageParam.getComponentStates().get(res.getName());
                    // No entry for the component means nothing has been uploaded for it.
                    if(compInfo==null){
                        return new ReadOnlyStringWrapper("未上传");
                    }
                    // Send-back is tested before the upload flag, so a sent-back component reads
                    // "已退回" whatever its upload flag says.
                    if(compInfo.isSendBack()){
                        return new ReadOnlyStringWrapper("已退回");
                    }else{
                        if(compInfo.isUploadFinished()){
                            return new ReadOnlyStringWrapper("已上传");
                        }else{
                            if(!compInfo.isUploadFinished()){
                                // Overdue detection needs an issue time, which is taken only when
                                // the component's saved state equals ISSUED; any other state
                                // simply reads "未上传".
                                BookComponentJson bookCompInfo=compInfo.getBookComponentInfo();
                                Calendar issuedTime=null;
                                if(bookCompInfo!=null){
                                    if(bookCompInfo.getCompStatusSave() == ComponentState.ISSUED.getValue()){
                                        issuedTime=bookCompInfo.getIssuedTime();
                                    }
                                }
                                if(issuedTime==null){
                                    return new ReadOnlyStringWrapper("未上传");
                                }else{
                                    Calendar timeNow = Calendar.getInstance();
                                    long endTime=timeNow.getTime().getTime();
                                    long startTime =issuedTime.getTime().getTime();
                                    // Elapsed time in fractional days; issued 36 hours ago gives
                                    // 36 / 24 = 1.5.
                                    double betweenDays=(endTime-startTime)/(1000.0*60*60*24);
                                        // The "0" and empty cases are tested first, so
                                        // Long.parseLong never receives them; any other
                                        // non-numeric text makes parseLong throw
                                        // NumberFormatException.
                                        if(systemTimeAlertSettingResp.getData().equals("0")||
                                                systemTimeAlertSettingResp.getData().isEmpty()){
                                            return new ReadOnlyStringWrapper("未上传");
                                        }else{
                                            long timeAlert=Long.parseLong(systemTimeAlertSettingResp.getData());
                                            // With a threshold of 3, an elapsed 3.0 days still
                                            // reads "未上传", while 3.01 reads "超期未上传".
                                            if(betweenDays<=timeAlert){
                                                return new ReadOnlyStringWrapper("未上传");
                                            }else if(betweenDays>timeAlert){
                                                return new ReadOnlyStringWrapper("超期未上传");
                                            }
                                        }
                                }
                            }
                        }
                    }

                }
                //状态列--印厂附件
                if(res.getNodeType()==NodeType.PRINTSHOP_ATTACHMENT.getValue()&&param.getValue().getParent()!=null
                        &&param.getValue().getParent().getValue()!=null
                        &&param.getValue().getParent().getValue().getParentId()==-1
                        &&res.getParentId()!=-1&&res.getFileId()<0){
                    DownloadPageParam.CompTypeSettingFileUploadInfo compInfo = pageParam.getComponentStates().get(res.getName());
                    // Print-shop attachment rows show the printShopStatus text from the entry
                    // verbatim; a missing entry or a null status reads "未上传".
                    if(compInfo!=null&&compInfo.getPrintShopStatus() != null){
                        return new ReadOnlyStringWrapper(compInfo.getPrintShopStatus());
                    }else{
                        return new ReadOnlyStringWrapper("未上传");
                    }

                }
            }

            // 校验结果
            boolean hasAuthFileCheck = GlobalVars.needCheckTypesetFile();
            // Every path through the typeset-file branch above returns, so only typeset-file rows
            // that failed its test, for example rows with fileId 0 or above, reach this. Codes map
            // 1 to consistent, 2 to inconsistent, 0 to unchecked, and null or any other code to
            // blank.
            if(hasAuthFileCheck && res!=null && res.getNodeType()==NodeType.TYPESETTINGFILE.getValue()){
                int result = (res.getCheckResult()==null)?-1:res.getCheckResult();
                 return new ReadOnlyStringWrapper(result ==1?"校验一致":(result ==2?"校验不一致":(result ==0?"未校验":"")));
            }

            return new ReadOnlyStringWrapper();
        });

        // Adds reason tooltips and check-result colouring on top of the text produced by the
        // status value factory.
        statusTreeTableColumn.setCellFactory(new Callback<TreeTableColumn<BookFsApiJson, String>, TreeTableCell<BookFsApiJson, String>>() {
            @Override
            public TreeTableCell<BookFsApiJson, String> call(TreeTableColumn<BookFsApiJson, String> p) {
                return new TreeTableCell<BookFsApiJson, String>() {
                    @Override
                    public void updateItem(String text, boolean empty) {
                        super.updateItem(text, empty);
                        // Empty or null cells lose text and tooltip; the style is left untouched
                        // here.
                        if (text == null) {
                            this.setTooltip(null);
                            this.setText(null);
                        } else {
                            // Cells are reused across rows, so tooltip and style are reset first,
                            // or the previous row's hint or colour would remain.
                            this.setTooltip(null);
                            this.setStyle("");
                            BookFsApiJson bookFsItem = this.getTreeTableRow().getItem();
                            // A sent-back row shows its send-back reason as a tooltip, but only
                            // when the reason is non-empty.
                            if (text.equals("已退回") && bookFsItem != null && bookFsItem.getSendBackReason() != null && !bookFsItem.getSendBackReason().equals("")) {
                                Tooltip cellTooltip = new Tooltip();
                                cellTooltip.setText(bookFsItem.getSendBackReason());
                                this.setTooltip(cellTooltip);
                            }
                            // The value factory emits "印制退回" only through printShopStatus; such
                            // rows get the reprint-sign reason as a tooltip when it is non-empty.
                            if (text.equals("印制退回") && bookFsItem != null && bookFsItem.getRebackPrintSignReason() != null && !bookFsItem.getRebackPrintSignReason().equals("")) {
                                Tooltip cellTooltip = new Tooltip();
                                cellTooltip.setText(bookFsItem.getRebackPrintSignReason());
                                this.setTooltip(cellTooltip);
                            }
                            // 映射文件显示校验结果提示及颜色
                            if (bookFsItem != null && bookFsItem.getFinalFileId() > 0 && bookFsItem.getMakeFileId() > 0) {
                                Tooltip cellTooltip = new Tooltip();
                                int res = (bookFsItem.getCheckResult() == null) ? -1 : bookFsItem.getCheckResult();
                                String msg = res == 0 ? "未校验" : (res == 1 ? "校验一致" : (res == 2 ? "校验不一致" : "未校验"));
                                cellTooltip.setText("校验结果:" + msg);
                                this.setTooltip(cellTooltip);
                                // Green for code 1 (consistent), red for code 2 (inconsistent),
                                // black for every other code including unchecked.
                                if(res == 1) {
                                    this.setStyle("-fx-text-fill: green");
                                }else if(res == 2) {
                                    this.setStyle("-fx-text-fill: red");
                                }else {
                                    this.setStyle("-fx-text-fill: black");
                                }
                            }
                            this.setText(text);
                        }
                    }
                };
            }
        });

        // 状态列
        resourceStatusTreeTableColumn.setCellValueFactory(param -> {
            BookFsApiJson res=param.getValue().getValue();
            // split drops trailing empty strings, so "/comp" gives ["", "comp"] with length 2 and
            // passes, while "/comp/sub" gives length 3 and is excluded.
            String[] path = res.getPath().split("/");
            // Marks cleared component nodes: compFileDelete must be 1, the same flag the status
            // and operation columns exclude, on a typeset, material or finished-archive node with
            // fileId -1 that is not top-level.
            if(res.getCompFileDelete()==1&&
                    (res.getNodeType()==NodeType.TYPESETTINGFILE.getValue()||
                            res.getNodeType()==NodeType.MATERIALFILE.getValue()||
                            res.getNodeType()==NodeType.FINISHED_FILE_ARCHIVE.getValue())&&res.getFileId()==-1&&
                            res.getParentId()!=-1&&path.length==2){
                return new ReadOnlyStringWrapper("已清空");
            }else{
                return new ReadOnlyStringWrapper();
            }
        });

        // 操作列
        operationTreeTableColumn.setCellFactory(column -> new OperationTreeTableCell<>(this::onOperation));
        // The list is rebuilt on every evaluation, so after a root swap it reflects the current
        // map entry.
        operationTreeTableColumn.setCellValueFactory(param -> {
            BookFsApiJson res=param.getValue().getValue();
            List<Operation> operations = new ArrayList<>();
            // Rows whose component files are cleared get no actions from this block; only RECHECK
            // below can still appear for them.
            if(pageParam.getComponentStates()!=null&&param.getValue()!=null&&res!=null
                    && 0==res.getCompFileDelete()){
                //操作填充--排版文件
                if(res.getNodeType()==NodeType.TYPESETTINGFILE.getValue()&&param.getValue().getParent()!=null
                        &&param.getValue().getParent().getValue()!=null
                        &&param.getValue().getParent().getValue().getParentId()==-1
                        &&res.getParentId()!=-1&&res.getFileId()<0){
                    DownloadPageParam.CompTypeSettingFileUploadInfo compInfo = pageParam.getComponentStates().get(res.getName());
                    if(compInfo!=null){
                        // SEND_BACK is offered only once the typeset upload has finished; a
                        // successful send-back stores an entry with the upload flag false, so the
                        // action disappears on refresh.
                        if(compInfo.isUploadFinished()){
                            operations.add(Operation.SEND_BACK);
                        }
                    }

                }
                //操作填充--排版附件
                if(res.getNodeType()==NodeType.TYPESET_ATTACHMENT.getValue()&&param.getValue().getParent()!=null
                        &&param.getValue().getParent().getValue()!=null
                        &&param.getValue().getParent().getValue().getParentId()==-1
                        &&res.getParentId()!=-1&&res.getFileId()<0){
                    DownloadPageParam.CompTypeSettingFileUploadInfo compInfo = pageParam.getComponentStates().get(res.getName());
                    if(compInfo!=null){
                        if(compInfo.isUploadAttachFinished()){
                            // Withdrawal needs both the finished flag and at least one child row,
                            // so an attachment node with nothing under it offers no action.
                            if (param.getValue().getChildren().size() > 0) {
                                operations.add(Operation.CANCEL_UPLOAD_TYPESETTING_ATTACH);
                            }
                        }
                    }
                }
                //操作填充--印厂附件
                if(res.getNodeType()==NodeType.PRINTSHOP_ATTACHMENT.getValue()&&param.getValue().getParent()!=null
                        &&param.getValue().getParent().getValue()!=null
                        &&param.getValue().getParent().getValue().getParentId()==-1
                        &&res.getParentId()!=-1&&res.getFileId()<0){
                    DownloadPageParam.CompTypeSettingFileUploadInfo compInfo = pageParam.getComponentStates().get(res.getName());
                    if(compInfo!=null){
                        if(compInfo.isUploadPrintShopAttachFinished()){
                            if (param.getValue().getChildren().size() > 0) {
                                operations.add(Operation.CANCEL_UPLOAD_PRINTSHOP_ATTACH);
                            }
                        }
                    }
                }
                // A row with a task number gets an extra Operation built from that number;
                // onOperation reaches it in its final else branch, which opens the print sheet.
                if (res.getTaskNo()!=null) {
                    Operation CARD_NO =new Operation(res.getTaskNo()); //查看计划单信息
                    operations.add(CARD_NO);
                }
            }
            // 校验不一致时可重新校验
            if (res != null) {
                boolean hasAuthFileCheck = GlobalVars.needCheckTypesetFile();
                // Checked outside the componentStates test, so RECHECK appears on any row whose
                // check result is 2 while typeset file checking is enabled.
                if (hasAuthFileCheck && res.getCheckResult() != null && res.getCheckResult() == 2) {
                     operations.add(Operation.RECHECK);
                }
            }

            return new ReadOnlyObjectWrapper<>(operations);
        });

        // Multiple selection lets the search select every matching node at once.
        treeTableView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        // Each text change clears the selection and walks the whole tree again; an empty field
        // therefore leaves nothing selected.
        searchTextField.textProperty().addListener((InvalidationListener) o -> {
            treeTableView.getSelectionModel().clearSelection();
            updateTreeItemSelection(treeTableView.getRoot(), searchTextField.getText());
        });

        // One CheckMenuItem per hideable column, identified by header text; columns carrying the
        // style class not_hideable never appear in the menu.
        treeTableView.getColumns().stream()
                .filter(col -> !col.getStyleClass().contains("not_hideable"))
                .map(TableColumnBase::getText)
                .forEach(colName -> {
                    CheckMenuItem menuItem = new CheckMenuItem(colName);
                    menuItem.setOnAction(this::onToggleTableColumn);
                    columnsMenu.getItems().add(menuItem);
                });
        // Hidden columns are applied before the width listeners are attached below.
        hideColumns();
        // Any column width change triggers saveHiddenColumnNames, so resizing persists the column
        // settings.
        treeTableView.getColumns().forEach(col -> col.widthProperty().addListener((InvalidationListener) o-> saveHiddenColumnNames()));
        // Deferred with runLater so the width restore runs on the FX thread after initialize has
        // returned.
        Platform.runLater(this::restoreColumnWidth);
        // Registers this controller for navigation events; onEvent filters them by UI mode.
        EventBus.getInstance().addEventListener(UINavigationEvent.class, this, null);
    }
    //操作方法
    private Object onOperation(OperationParam<BookFsApiJson> operationParam) {
        // The row name doubles as the componentStates key for every branch below.
        String componentName=operationParam.getRowValue().getName();
        if (operationParam.getOperation()== Operation.SEND_BACK) {
            // Send-back asks for a remark first; nothing happens unless the dialog invokes the
            // remark callback.
            FXUtil.showConfirmWithRemarkInput(resInfoRootPane.getScene().getWindow(), "确定要退回 \"" + componentName + "\" 吗?", "备注:", remark -> {
                // The entry is looked up when the dialog confirms, not when the action was
                // clicked.
                DownloadPageParam.CompTypeSettingFileUploadInfo compInfo = pageParam.getComponentStates().get(componentName);
                if(compInfo!=null){
                    // On success a new entry is stored with the send-back flag true and the upload
                    // flag false, copying all other fields, so status reads "已退回" and SEND_BACK
                    // disappears.
                    bookSvc.sendBack(compInfo.getComponentId(), remark, new InvocationCallback<ClientResponse<String>>() {
                        @Override
                        public void completed(ClientResponse<String> stringClientResponse) {

                            pageParam.getComponentStates().put(componentName,new DownloadPageParam.CompTypeSettingFileUploadInfo(compInfo.getComponentId(),
                                    true, false,compInfo.isUploadAttachFinished(),compInfo.isUploadPrintShopAttachFinished(),compInfo.getSendBackTime(),compInfo.getSendBackName(),
                                    compInfo.getSendBackClassfy(),compInfo.getTypeSetAttachSendBackName(),compInfo.getTypeSetAttachSendBackTime(),compInfo.getTypeSetAttachSendBackClassify(),
                                    compInfo.getPrintShopAttachsendBackTime(),compInfo.getPrintShopAttachsendBackName(),compInfo.getPrintShopAttachsendBackClassfy(),compInfo.getPrintShopStatus()));
                            // Setting a throwaway empty root and restoring the old one makes the
                            // table rebuild its cells, so the value factories run again against
                            // the updated map while the tree items stay the same.
                            TreeItem root=treeTableView.getRoot();
                            treeTableView.setRoot(new CheckBoxTreeItem<BookFsApiJson>());
                            treeTableView.setRoot(root);
                        }

                        @Override
                        public void failed(Throwable throwable) {
                            // On failure only a stack trace is printed; the map and the view stay
                            // as they were.
                            throwable.printStackTrace();
                        }
                    });
                }
            });
        }else if (operationParam.getOperation()==Operation.CANCEL_UPLOAD_TYPESETTING_ATTACH){
            //撤回排版附件
            FXUtil.showConfirmWithRemarkInput(resInfoRootPane.getScene().getWindow(), "确定要退回 \"" + componentName + "\" 吗?", "备注:", remark -> {
                DownloadPageParam.CompTypeSettingFileUploadInfo compInfo = pageParam.getComponentStates().get(componentName);
                if(compInfo!=null){
                    // cancelTypesetAttach takes only the component id, so the remark typed in the
                    // dialog is not sent.
                    bookSvc.cancelTypesetAttach(compInfo.getComponentId(), new InvocationCallback<ClientResponse<String>>() {
                        @Override
                        public void completed(ClientResponse<String> stringClientResponse) {

                            // The fourth constructor argument, the typeset-attachment finished
                            // flag, is stored as false, which removes
                            // CANCEL_UPLOAD_TYPESETTING_ATTACH when cells are rebuilt.
                            pageParam.getComponentStates().put(componentName,new DownloadPageParam.CompTypeSettingFileUploadInfo(compInfo.getComponentId(),
                                    compInfo.isSendBack(),compInfo.isUploadFinished(),false,true,compInfo.getSendBackTime(),compInfo.getSendBackName(),
                                    compInfo.getSendBackClassfy(),compInfo.getTypeSetAttachSendBackName(),compInfo.getTypeSetAttachSendBackTime(),
                                    compInfo.getTypeSetAttachSendBackClassify(),compInfo.getPrintShopAttachsendBackTime(),compInfo.getPrintShopAttachsendBackName(),
                                    compInfo.getPrintShopAttachsendBackClassfy(),compInfo.getPrintShopStatus()));
                            TreeItem root=treeTableView.getRoot();
                            treeTableView.setRoot(new CheckBoxTreeItem<BookFsApiJson>());
                            treeTableView.setRoot(root);
                        }

                        @Override
                        public void failed(Throwable throwable) {
                            throwable.printStackTrace();
                        }
                    });
                }
            });
        }else if (operationParam.getOperation()==Operation.CANCEL_UPLOAD_PRINTSHOP_ATTACH) {

            //撤回印厂附件
            long bookFsId=operationParam.getRowValue().getId();
            // The row's own id goes along so the print-shop withdrawal can target this attachment
            // node.
            cancelPrintShopAttach(componentName, bookFsId);
        }else if (operationParam.getOperation()==Operation.RECHECK) {
             // Recheck needs both a make file id and a final file id above 0; otherwise the click
             // does nothing.
             long makeFileId = operationParam.getRowValue().getMakeFileId();
             long finalFileId = operationParam.getRowValue().getFinalFileId();
             if(makeFileId > 0 && finalFileId > 0){
                  reviseService.getFileCheckIInfo(makeFileId, finalFileId, new InvocationCallback<ClientResponse<FileCheckInfoJson>>() {
                          @Override
                          public void completed(ClientResponse<FileCheckInfoJson> resp) {
                              try {
                              List<Pair<String, SameFileInfo>> fileCheckRes = new ArrayList<>();
                              List<Pair<String, File>> sameUploadFiles = new ArrayList<>();
                              // The returned fileMap is looked up by make file name; a missing key
                              // yields null and the length() call below throws
                              // NullPointerException, which the catch at the end prints.
                              sameUploadFiles.add(new Pair<>(operationParam.getRowValue().getMakeFileName(),resp.getData().getFileMap().get(operationParam.getRowValue().getMakeFileName())));
                              Map<String, String> finalFileCheckInfo = resp.getData().getFinalFileCheckInfo();
                              long filesLen = resp.getData().getFileMap().get(operationParam.getRowValue().getMakeFileName()).length();
                              // FileCheckTask receives the file length, the single file pair and
                              // the final file's check info, and writes its outcome into
                              // fileCheckRes.
                              FileCheckTask fileCheckTask = new FileCheckTask(filesLen, sameUploadFiles, finalFileCheckInfo, fileCheckRes);
                              Thread thread = new Thread(fileCheckTask);
                              thread.start();
                              // join blocks the callback's thread until the task ends, so
                              // fileCheckRes is filled before index 0 is read.
                              thread.join();
                              // The first pair's SameFileInfo supplies the new result code, for
                              // example 2 for inconsistent.
                              int result = fileCheckRes.get(0).getValue().getCheckResult();
                              // The new code is stored against finalFileId; only after that
                              // succeeds is the user told and the tree refreshed with the same
                              // root swap.
                              reviseService.updateFileCheckResult(finalFileId, result, new InvocationCallback<ClientResponse<Integer>>() {
                                  @Override
                                  public void completed(ClientResponse<Integer> integerClientResponse) {
                                      FXUtil.showAlert(Alert.AlertType.INFORMATION,resInfoRootPane.getScene().getWindow(),"重新校验完成，校验结果:" + (result==0?"未校验":(result==1?"一致":(result==2?"不一致":"未校验"))));
                                      TreeItem<BookFsApiJson> root = ResourceInfoReBackController.this.treeTableView.getRoot();
                                      ResourceInfoReBackController.this.treeTableView.setRoot(new CheckBoxTreeItem<>());
                                      ResourceInfoReBackController.this.treeTableView.setRoot(root);
                                  }
                                  @Override
                                  public void failed(Throwable throwable) {
                                         FXUtil.showAlert(Alert.AlertType.ERROR,resInfoRootPane.getScene().getWindow(),"更新校验结果失败，请联系技术人员！");
                                     }
                              });
                              }catch(Exception e){
                                  // Any exception from the lookup, the task or the join is only
                                  // printed; the user sees no alert.
                                  e.printStackTrace();
                              }
                          }
                          @Override
                          public void failed(Throwable throwable) {
                              FXUtil.showAlert(Alert.AlertType.ERROR,resInfoRootPane.getScene().getWindow(),"重新校验失败，请联系技术人员！");
                          }
                      });
             }

        } else {
            // Any other operation, in practice the task-number one, opens the print sheet with the
            // task number passed for both of the first two arguments.
            TypesetSheetViewController.showPrintSheet(operationParam.getRowValue().getTaskNo(), operationParam.getRowValue().getTaskNo(), "", false);
        }

        return null;
    }


    public void cancelPrintShopAttach(String componentName, long bookFsId) {
        // A null response falls through to the plain confirmation in the else branch.
        ClientResponse<String> flag = userInfoService.getApplicationConfig("PRINTER_DELETE_OTHER_ORDER");// 仅能撤回本印厂附件
        // With the setting "0", withdrawal goes through a dialog listing distributed printing
        // orders for this component.
        if(flag!=null&&flag.getData().equals("0")){
            //取消印厂附件处理
            FXMLHelper.LoadResult loadRes = FXMLHelper.loadFXML(getClass(), "/fxml/resinfo/ResourceInfoReBackOrder.fxml");
            ResourceInfoReBackOrderController controller = (ResourceInfoReBackOrderController)loadRes.getController();
            // Synchronous call; the dialog opens only when the code is 0, although the FXML has
            // already been loaded either way.
            ClientResponse<List<DistributedPrintingViewJson>> resp = orderService.getDistributedPrintingViewJsonList(bookFsId, componentName);
            if(resp != null && resp.getCode() == 0){
                DownloadPageParam.CompTypeSettingFileUploadInfo compInfo = pageParam.getComponentStates().get(componentName);
                // The dialog receives pageParam and the current entry along with the component
                // name and row id.
                controller.showDialog(resInfoRootPane.getScene().getWindow(), resp.getData(), pageParam, compInfo, componentName, bookFsId);
            }
        }else{
            // Otherwise a plain yes/no confirmation is shown, without a remark field.
            boolean r = FXUtil.showConfirm(treeTableView.getScene().getWindow(), "确定要退回 \"" + componentName + "\" 吗?");
            if (r) {
                DownloadPageParam.CompTypeSettingFileUploadInfo compInfo = pageParam.getComponentStates().get(componentName);
                if(compInfo!=null){
                    // Collections.EMPTY_LIST is passed as the list argument in this path.
                    bookSvc.cancelPrintShopAttach(compInfo.getComponentId(),bookFsId, Collections.EMPTY_LIST, new InvocationCallback<ClientResponse<String>>() {
                        @Override
                        public void completed(ClientResponse<String> stringClientResponse) {

                            // The fifth constructor argument, the print-shop attachment finished
                            // flag, is stored as false, which removes
                            // CANCEL_UPLOAD_PRINTSHOP_ATTACH when cells are rebuilt.
                            pageParam.getComponentStates().put(componentName,new DownloadPageParam.CompTypeSettingFileUploadInfo(compInfo.getComponentId(),
                                    compInfo.isSendBack(),compInfo.isUploadFinished(),true,false,compInfo.getSendBackTime(),compInfo.getSendBackName(),
                                    compInfo.getSendBackClassfy(),compInfo.getTypeSetAttachSendBackName(),compInfo.getTypeSetAttachSendBackTime(),
                                    compInfo.getTypeSetAttachSendBackClassify(),compInfo.getPrintShopAttachsendBackTime(),compInfo.getPrintShopAttachsendBackName(),
                                    compInfo.getPrintShopAttachsendBackClassfy(),compInfo.getPrintShopStatus()));
                            TreeItem<BookFsApiJson> root=treeTableView.getRoot();
                            treeTableView.setRoot(new CheckBoxTreeItem<BookFsApiJson>());
                            treeTableView.setRoot(root);
                        }

                        @Override
                        public void failed(Throwable throwable) {
                            throwable.printStackTrace();
                        }
                    });
                }
            }
        }

    }

    //响应上个页面传过来的信息
    @Override
    public void onEvent(UINavigationEvent event) {
        // Events for any other UI mode are ignored.
        if (event.getUIMode() == UIMode.BOOK_RESOURCE_REBACK) {
            // The event parameter must be an Integer here; anything else makes the cast throw
            // ClassCastException.
            int bookId=(int)event.getParam();
            // Blocking call; on a non-zero code or null data, pageParam and the view are left
            // unchanged.
            ClientResponse<BookDetail> resp=typeSettingFileService.bookReBackdetail(bookId);
            if(resp.getCode()==0&&resp.getData()!=null){
                // A new DownloadPageParam built from the detail replaces the old one, so the cell
                // factories read the new map from here on.
                this.pageParam=new DownloadPageParam(resp.getData(),false);
                refresh();
            }
        }
    }

    /**
     * 选中树形结构中，名称包含特定字符串的节点
     */
    private void updateTreeItemSelection(TreeItem<BookFsApiJson> treeItem, String text) {
        // Depth-first from the given item, root included; items with a null value are not matched
        // but their children are still visited. Matching is case-insensitive, so "cover" matches
        // "Cover_A.pdf"; matches are added without clearing, which the caller does first.
        BookFsApiJson resFsItem = treeItem.getValue();
        if (text != null && !text.equals("") && resFsItem != null) {
            if (resFsItem.getName().toLowerCase().contains(text.toLowerCase())) {
                treeTableView.getSelectionModel().select(treeItem);
            }
        }
        for (TreeItem<BookFsApiJson> childTreeItem : treeItem.getChildren()) {
            updateTreeItemSelection(childTreeItem, text);
        }
    }

    /**
     * 刷新当前页面信息
     */
    private void refresh(){
        // Header labels are filled from the basic info, then the book file list goes to
        // onRefreshResourceFsTree to build the tree.
        printItemNameLabel.setText(pageParam.getBasicInfo().getBookName());
        orderISBNLabel.setText(pageParam.getBasicInfo().getISBN());
        additionalCodeLabel.setText(pageParam.getBasicInfo().getAdditionalCode());
        bookEditionLabel.setText(pageParam.getBasicInfo().getBookEdition());
        bookNumberLabel.setText(pageParam.getBasicInfo().getBookNumber());
        //渲染树形结构
        onRefreshResourceFsTree(pageParam.getBookFsList());
    }
    /**
     * 响应返回按钮点击
     */
    @FXML
    protected void onGoBack(){
        // Publishes a UINavigationEvent constructed with null; the resulting screen change is left
        // to the event's listeners.
        EventBus.getInstance().fireEvent(new UINavigationEvent(null));
    }

    @FXML
    void onSelectTableColumns(ActionEvent event) {
        // Check marks are synced with current visibility by header text before the menu is shown
        // below the clicked node.
        Set<String> visibleColumnNameSet = treeTableView.getColumns().stream()
                .filter(TableColumnBase::isVisible)
                .map(TableColumnBase::getText)
                .collect(Collectors.toSet());
        columnsMenu.getItems().forEach(menuItem-> ((CheckMenuItem)menuItem).setSelected(visibleColumnNameSet.contains(menuItem.getText())));
        columnsMenu.show((Node)event.getSource(), Side.BOTTOM, 0, 0);
    }

    @Override
    protected String getColumnSettingName() {
        // Fixed key returned to the base class for this table's stored column settings.
        return "ResourceInfoReBackTableHiddenColumns";
    }

    @Override
    protected String getDefaultHiddenColumns() {
        // Comma-joined header texts of the three columns hidden by default; the department header
        // is built in initialize, so a department label "X" yields "退回X" as the first name.
        return sendBackDepartTreeTableColumn.getText()+","+ sendBackPersonTreeTableColumn.getText()+","
                +resourceStatusTreeTableColumn.getText();
    }
}
