/*
 * Drives a book-detail screen for sharing a book's resource files. When a navigation event for the
 * resource-share mode arrives, it loads the book's detail, wraps it in a DownloadPageParam held in
 * pageParam, fills the header labels and rebuilds the tree table. The column factories set up in
 * initialize read pageParam and its per-component upload-state map every time a cell is computed,
 * so they rely on pageParam being set whenever rows are shown. Row operations (send back, cancel
 * attachment uploads, recheck, open a task sheet) call asynchronous services; on success they
 * update the state map and swap the table root out and back so cells recompute. Checked tree items
 * feed the share flow, which asks for target users and posts a share request.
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
import com.galvovex.cloudplatform.client.service.ServiceFactory;
import com.galvovex.cloudplatform.client.ui.common.UserSelectionDialogController;
import com.galvovex.cloudplatform.client.ui.common.filepageview.prooffile.FileService;
import com.galvovex.cloudplatform.client.ui.common.main.UIMode;
import com.galvovex.cloudplatform.client.ui.common.main.header.UINavigationEvent;
import com.galvovex.cloudplatform.client.ui.common.tasklist.task.FileCheckTask;
import com.galvovex.cloudplatform.client.ui.publisher.collect.NodeType;
import com.galvovex.cloudplatform.client.ui.typesetting.typesettinglist.TypesetSheetViewController;
import com.galvovex.mrp.web.jsonEntity.BookComponentJson;
import com.galvovex.mrp.web.jsonEntity.BookDetail;
import com.galvovex.mrp.web.jsonEntity.FileCheckInfoJson;
import com.galvovex.mrp.web.jsonEntity.FileShareRequestJson;
import com.galvovex.mrp.web.jsonEntity.client.BookFsApiJson;
import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;
import com.galvovex.mrp.web.jsonEntity.client.SameFileInfo;
import com.galvovex.mrp.web.jsonEntity.enumpackage.ComponentState;

import java.io.File;
import java.text.MessageFormat;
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
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Hyperlink;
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
import javafx.stage.Window;
import javafx.util.Callback;
import javafx.util.Pair;

import javax.ws.rs.client.InvocationCallback;

/**
 * 功    能描述：图书详情-资源分享
 */
public class ResourceInfoShareController extends ResourceInfoControllerBase implements EventListener<UINavigationEvent> {
    /**
     * Page data for the book currently shown. It is replaced on each matching navigation event and
     * read lazily by the cell value factories, the operation handler and the dialog openers.
     */
    private DownloadPageParam pageParam;
    @FXML
    private BorderPane resInfoRootPane;
    @FXML
    private Label printItemNameLabel;
    @FXML
    private Label orderISBNLabel;
    @FXML
    private Label orderISBNInfo;
    @FXML
    private Label additionalCodeInfo;
    @FXML
    private Label bookNumberInfo;
    @FXML
    private Label bookNumberLabel;
    @FXML
    private Label bookEditionInfo;
    @FXML
    private Label bookEditionLabel;
    @FXML
    private Label additionalCodeLabel;
    @FXML
    private TextField searchTextField;
    @FXML
    private TreeTableColumn<BookFsApiJson, BookFsApiJson> filenameTreeTableColumn;
    @FXML
    private TreeTableColumn<BookFsApiJson, String> sizeTreeTableColumn;
    @FXML
    private TreeTableColumn<BookFsApiJson, String> statusTreeTableColumn;
    @FXML
    private TreeTableColumn<BookFsApiJson, String> uploadTimeTreeTableColumn;
    @FXML
    private TreeTableColumn<BookFsApiJson, String> timeTreeTableColumn;
    @FXML
    private TreeTableColumn<BookFsApiJson, String> shareTimeTreeTableColumn;
    @FXML
    private TreeTableColumn<BookFsApiJson, String> shareDepartTreeTableColumn;
    @FXML
    private TreeTableColumn<BookFsApiJson, String> sharePersonTreeTableColumn;
    @FXML
    private TreeTableColumn<BookFsApiJson, BookFsApiJson> receiveShareTreeTableColumn;
    @FXML
    private TreeTableColumn<BookFsApiJson, String> resourceStatusTreeTableColumn;
    @FXML
    private TreeTableColumn<BookFsApiJson, List<Operation>> operationTreeTableColumn;
    /**
     * Called once after FXML injection. It builds the row factory, each column's value and cell
     * factories, the search-driven selection, the column-visibility menu and column-width
     * handling, then registers for navigation events. The system time-alert setting is fetched
     * here once, synchronously, and captured by the status column's factory, so a changed setting
     * only takes effect for a new controller.
     */
    @FXML
    void initialize() {
        //获取系统时间提醒配置
        ClientResponse<String> systemTimeAlertSettingResp = systemSrv.getSystemTimeAlert();
        // Rows holding a top-level item (negative parentId) get a separator line above them. The
        // listener fires whenever a recycled row receives a new item, which is why the style class
        // must also be removed when the row now holds a child item. Row index 0 is skipped, so the
        // first row never gets the line.
        treeTableView.setRowFactory(tv -> {
            TreeTableRow<BookFsApiJson> row = new TreeTableRow<>();
            row.treeItemProperty().addListener((InvalidationListener) o -> {
                if (row.getTreeItem() != null && row.getIndex() > 0) {
                    BookFsApiJson value = row.getTreeItem().getValue();
                    if (value != null && value.getParentId() < 0) {
                        FXUtil.addStyleClassSafe("top_separator_line", row);
                    }
                    else {
                        FXUtil.removeStyleClassSafe("top_separator_line", row);
                    }
                }
            });
            return row;
        });

        // The whole item is the cell value so the checkbox cell can render both the selection
        // state and the name.
        filenameTreeTableColumn.setCellValueFactory(param -> new ReadOnlyObjectWrapper(param.getValue().getValue()));
        filenameTreeTableColumn.setCellFactory(column -> new ResourceCheckBoxTreeTableCell(treeTableView));

        // Size is blank for every row once the book's store files are deleted. Otherwise a
        // negative size shows blank, and a node with fileId -1 also shows blank even if it carries
        // a size, e.g. size 2048 with fileId -1 yields "".
        sizeTreeTableColumn.setCellValueFactory(param -> {
            if (pageParam.getBasicInfo().isDeleteStoreFile()) {
                return new ReadOnlyStringWrapper();
            }
            else {
                String fileSizeStr = "";
                long fileSize = param.getValue().getValue().getFileSize();
                if (fileSize >= 0) {
                    fileSizeStr = Util.formatFileSize(fileSize);
                }
                if(param.getValue().getValue().getFileId()==-1)
                {
                    fileSizeStr="";
                }

                return new ReadOnlyStringWrapper(fileSizeStr);
            }
        });

        // The modify-time column is the complement of the upload-time column: it only shows a time
        // for fileId -1 nodes, while upload time only shows for fileId > 0. A row with fileId 0 or
        // below -1 shows neither.
        timeTreeTableColumn.setCellValueFactory(param -> {
            if (pageParam.getBasicInfo().isDeleteStoreFile()) {
                return new ReadOnlyStringWrapper();
            }
            else {
                if(param.getValue().getValue().getFileId()==-1)
                {
                    Calendar modifyTime = param.getValue().getValue().getUpdateTime();
                    String modifyTimeStr = modifyTime == null ? "" : Util.DEFAULT_DATE_TIME_FORMAT.get().format(modifyTime.getTime());
                    return new ReadOnlyStringWrapper(modifyTimeStr);
                }
                return new ReadOnlyStringWrapper();
            }
        });

        uploadTimeTreeTableColumn.setCellValueFactory(param -> {
            if(param.getValue().getValue().getFileId()>0)
            {
                Calendar uploadTime = param.getValue().getValue().getCreateTime();
                String uploadTimeStr = uploadTime == null ? "" : Util.DEFAULT_DATE_TIME_FORMAT.get().format(uploadTime.getTime());
                return new ReadOnlyStringWrapper(uploadTimeStr);
            }
            return new ReadOnlyStringWrapper();

        });

        // Share time, department and person are shown for every row except fileId -1 nodes; a null
        // share time gives an empty string.
        shareTimeTreeTableColumn.setCellValueFactory(param -> {
            String shareTimeStr = "";
            if(param.getValue().getValue().getFileId()!=-1)
            {
                Calendar shareTime =param.getValue().getValue().getShareTime();
                shareTimeStr = shareTime == null ? "" : Util.DEFAULT_DATE_TIME_FORMAT.get().format(shareTime.getTime());
            }
            return new ReadOnlyStringWrapper(shareTimeStr);
        });
        // The header text is built at runtime from the configurable department label, so the
        // column's text is only final after this line.
        shareDepartTreeTableColumn.setText("分享" + GlobalVars.getCustomColumnDepartment());
        shareDepartTreeTableColumn.setCellValueFactory(param -> {
            String shareDepart = "";
            if (param.getValue().getValue().getFileId() != -1) {
                shareDepart = param.getValue().getValue().getShareDepart();
            }
            return new ReadOnlyStringWrapper(shareDepart);
        });
        // The whole item is passed as the value so the cell can both show the receivers and open
        // the detail dialog for that item.
        receiveShareTreeTableColumn.setCellValueFactory(param -> new ReadOnlyObjectWrapper(param.getValue().getValue()));

        // Each cell owns one Hyperlink that is reused across updates instead of creating a new
        // link per item.
        receiveShareTreeTableColumn.setCellFactory(col -> new TreeTableCell<BookFsApiJson, BookFsApiJson>() {
            private final Hyperlink link = new Hyperlink();

            @Override
            protected void updateItem(BookFsApiJson item, boolean empty) {
                super.updateItem(item, empty);
                // Text and graphic are cleared first because cells are recycled; without this a
                // link or receiver text from a previous item would stay on an empty or fileId -1
                // row.
                setText("");
                setGraphic(null);
                setContentDisplay(ContentDisplay.RIGHT);
                if (!empty && item.getFileId() != -1) {
                    String receiveShare = item.getReceiveShare();
                    if (!Util.isNullOrEmpty(receiveShare)) {
                        setText(receiveShare);
                        // The "更多" (more) link is offered only on the BOOK_RESOURCE_FILES page
                        // type; elsewhere only the receiver text is shown.
                        if (pageParam.getPageType() == DownloadPageParam.DownloadPageType.BOOK_RESOURCE_FILES) {
                            link.setText("更多");
                            // The handler is replaced on every update so the link always opens the
                            // receivers of the item currently in the cell, not the one it first
                            // showed.
                            link.setOnAction(event -> {
                                showMoreShareReceiver(item);
                            });
                            setGraphic(link);
                        }
                    }
                }

            }
        });


        sharePersonTreeTableColumn.setCellValueFactory(param -> {
            String downloadPerson = "";
            if (param.getValue().getValue().getFileId() != -1) {
                downloadPerson = param.getValue().getValue().getSharePerson();
            }
            return new ReadOnlyStringWrapper(downloadPerson);
        });

        //状态列
        statusTreeTableColumn.setCellValueFactory(param -> {
            // With the book's store files deleted, the status column is blank for every row.
            if (pageParam.getBasicInfo().isDeleteStoreFile()) {
                return new ReadOnlyStringWrapper();
            }
            // When typeset-file checking is enabled, any typesetting-file row shows its check
            // result and the upload-status logic below is never reached for it: 1 gives
            // consistent, 2 inconsistent, 0 not checked, and a null result is mapped to -1, which
            // shows an empty string.
            boolean hasAuthFileCheck = GlobalVars.needCheckTypesetFile();
            BookFsApiJson json = param.getValue().getValue();
            if (hasAuthFileCheck && json != null && json.getNodeType() == NodeType.TYPESETTINGFILE.getValue()) {
                int res = json.getCheckResult() == null ? -1 : json.getCheckResult();
                return new ReadOnlyStringWrapper(res == 1 ? "校验一致" : (
                        res == 2 ? "校验不一致" : (res == 0 ? "未校验" : "")));
            }
            // Upload status applies only to component folders: a node whose parent is a top-level
            // group (parent's parentId == -1), which is not itself top-level, and which is not a
            // stored file (fileId < 0). The component state is looked up by the node's name.
            if (pageParam.getComponentStates() != null && param.getValue() != null && param.getValue().getValue() != null) {
                BookFsApiJson res = param.getValue().getValue();
                if (res.getNodeType() == NodeType.TYPESETTINGFILE.getValue() && param.getValue().getParent() != null && param.getValue().getParent().getValue() != null && param.getValue().getParent().getValue().getParentId() == -1
                        && res.getParentId() != -1 && res.getFileId() < 0) {
                    // Checks run in order: no state means not uploaded, a sent-back component
                    // shows sent back even if it was uploaded, and a finished upload shows
                    // uploaded before any overdue check.
                    DownloadPageParam.CompTypeSettingFileUploadInfo compInfo = pageParam.getComponentStates().get(res.getName());
                    if (compInfo == null) {
                        return new ReadOnlyStringWrapper("未上传");
                    }

                    if (compInfo.isSendBack()) {
                        return new ReadOnlyStringWrapper("已退回");
                    }

                    if (compInfo.isUploadFinished()) {
                        return new ReadOnlyStringWrapper("已上传");
                    }
                    // An unfinished upload is only overdue when the component's saved status is
                    // exactly ISSUED and an issue time exists; otherwise it is plainly not
                    // uploaded.
                    if (!compInfo.isUploadFinished()) {
                        // 校验是否超期
                        BookComponentJson bookCompInfo = compInfo.getBookComponentInfo();
                        Calendar issuedTime = null;
                        if (bookCompInfo != null && bookCompInfo.getCompStatusSave() == ComponentState.ISSUED.getValue()) {
                            issuedTime = bookCompInfo.getIssuedTime();
                        }
                        if (issuedTime == null) {
                            return new ReadOnlyStringWrapper("未上传");
                        }
                        Calendar timeNow = Calendar.getInstance();
                        long endTime = timeNow.getTime().getTime();
                        long startTime = issuedTime.getTime().getTime();
                        // Elapsed days are fractional milliseconds over 86,400,000; for example an
                        // issue 3.5 days ago gives 3.5.
                        double betweenDays = (double) (endTime - startTime) / (double) (1000 * 3600 * 24);
                        //提醒天数不为"0"且签发后天数超过设置提醒天数，则修改状态为超期未上传
                        if (systemTimeAlertSettingResp.getData().equals("0") || systemTimeAlertSettingResp.getData().isEmpty()) {
                            return new ReadOnlyStringWrapper("未上传");
                        }
                        else {
                            //超期提醒天数
                            long timeAlert = Long.parseLong(systemTimeAlertSettingResp.getData());
                            // The comparison is strict on the fractional value: with an alert
                            // setting of "3", 3.0 days stays not uploaded and 3.01 days becomes
                            // overdue. A setting of "0" or an empty string disables the overdue
                            // state.
                            if (betweenDays > timeAlert) {
                                return new ReadOnlyStringWrapper("超期未上传");
                            }
                            else {
                                return new ReadOnlyStringWrapper("未上传");
                            }
                        }
                    }
                }
                // Final-product component folders, found by the same position test as above, take
                // their status from the component's saved status instead of upload flags.
                if (res.getNodeType() == NodeType.FINAL_PRODUCT_FILE.getValue() && param.getValue().getParent() != null && param.getValue().getParent().getValue() != null && param.getValue().getParent().getValue().getParentId() == -1
                        && res.getParentId() != -1 && res.getFileId() < 0) {
                    DownloadPageParam.CompTypeSettingFileUploadInfo compInfo = pageParam.getComponentStates().get(res.getName());
                    if (compInfo == null) {
                        return new ReadOnlyStringWrapper("未签发");
                    }
                    BookComponentJson bookCompInfo = compInfo.getBookComponentInfo();
                    if (bookCompInfo != null) {
                        // Order matters: below ISSUED with the print-reback flag shows printing
                        // sent back, any other status below ISSUED shows not issued, the
                        // final-file-print flag shows distributed to printing, and exactly ISSUED
                        // shows issued. A status above ISSUED without the print flag falls through
                        // to an empty cell.
                        if (bookCompInfo.getCompStatusSave() < ComponentState.ISSUED.getValue() && bookCompInfo.isRebackPrintSign()) {

                            return new ReadOnlyStringWrapper("印制退回");
                        }
                        if (bookCompInfo.getCompStatusSave() < ComponentState.ISSUED.getValue()) {
                            return new ReadOnlyStringWrapper("未签发");
                        }
                        // A null final-file-print flag is treated as false.
                        boolean finalFilePrint = bookCompInfo.getFinalFilePrint() != null && bookCompInfo.getFinalFilePrint();
                        if (finalFilePrint) {
                            return new ReadOnlyStringWrapper("印刷已分发");
                        }
                        if (bookCompInfo.getCompStatusSave() == ComponentState.ISSUED.getValue()) {
                            return new ReadOnlyStringWrapper("已签发");
                        }

                    }
                }
            }
            return new ReadOnlyStringWrapper();
        });
        // The status cell adds reason tooltips and check-result colouring on top of the text
        // computed by the value factory.
        statusTreeTableColumn.setCellFactory(new Callback<TreeTableColumn<BookFsApiJson, String>, TreeTableCell<BookFsApiJson, String>>() {

            @Override
            public TreeTableCell<BookFsApiJson, String> call(TreeTableColumn<BookFsApiJson, String> p) {
                return new TreeTableCell<BookFsApiJson, String>() {

                    @Override
                    public void updateItem(String text, boolean empty) {
                        super.updateItem(text, empty);
                        // A null text (empty rows and rows without a status) clears text and
                        // tooltip.
                        if (text == null) {
                            setTooltip(null);
                            setText(null);
                        }
                        else {
                            // Tooltip and style are reset on each update because cells are reused
                            // across rows.
                            setTooltip(null);
                            setStyle("");
                            // The cell value is only the status string, so the underlying item is
                            // read from the row to get reasons and file ids.
                            BookFsApiJson bookFsItem = getTreeTableRow().getItem();
                            // The stored reason becomes a tooltip only for the sent-back or
                            // print-sent-back texts and only when it is non-empty.
                            if(text.equals("已退回") && bookFsItem!=null && bookFsItem.getSendBackReason() !=null && !bookFsItem.getSendBackReason().equals("")) {
                                Tooltip cellTooltip = new Tooltip();
                                cellTooltip.setText(bookFsItem.getSendBackReason());
                                setTooltip(cellTooltip);
                            }
                            if(text.equals("印制退回") && bookFsItem!=null && bookFsItem.getRebackPrintSignReason() !=null && !bookFsItem.getRebackPrintSignReason().equals("")) {
                                Tooltip cellTooltip = new Tooltip();
                                cellTooltip.setText(bookFsItem.getRebackPrintSignReason());
                                setTooltip(cellTooltip);
                            }
                            //校验结果颜色
                            boolean hasAuthFileCheck = GlobalVars.needCheckTypesetFile();
                            // A missing check result is shown as not checked.
                            if(hasAuthFileCheck && bookFsItem!=null && bookFsItem.getFinalFileId()>0 && bookFsItem.getMakeFileId()>0 ) {
                                Tooltip cellTooltip = new Tooltip();
                                int res = bookFsItem.getCheckResult() == null ? 0 : bookFsItem.getCheckResult();
                                String msg = res == 0 ? "未校验" : (res == 1 ? "校验一致" : (res == 2 ? "校验不一致" : "未校验"));
                                cellTooltip.setText("校验结果:" + msg);
                                setTooltip(cellTooltip);
                                if(res == 1){
                                    setStyle("-fx-text-fill: green");
                                }else if(res == 2){
                                    setStyle("-fx-text-fill: red");
                                }else{
                                    setStyle("-fx-text-fill: black");
                                }
                            }
                            setText(text);
                        }
                    }
                };
            }
        });
        //资源状态列
        resourceStatusTreeTableColumn.setCellValueFactory(param -> {
            // The cleared state marks a component folder of typesetting, material or
            // finished-archive type whose component files were deleted (compFileDelete 1). The
            // folder must be a non-file node (fileId -1), not top-level, and have a path of two
            // segments, e.g. "Group/Component" splits into two.
            BookFsApiJson res = param.getValue().getValue();
            String[] path = res.getPath().split("/");
            if (res.getCompFileDelete() == 1 && (res.getNodeType() == NodeType.TYPESETTINGFILE.getValue()
                    || res.getNodeType() == NodeType.MATERIALFILE.getValue() || res.getNodeType() == NodeType.FINISHED_FILE_ARCHIVE.getValue())
                    && res.getFileId() == -1 && res.getParentId() != -1 && path.length == 2) {
                return new ReadOnlyStringWrapper("已清空");
            }
            return new ReadOnlyStringWrapper();
        });
        // Operation buttons in this column call onOperation with the clicked operation and the
        // row's item.
        operationTreeTableColumn.setCellFactory(col -> new OperationTreeTableCell<>(this::onOperation));
        operationTreeTableColumn.setCellValueFactory(param -> {
            // With the store files deleted, the value is null rather than an empty list.
            if (pageParam.getBasicInfo().isDeleteStoreFile()) {
                return new ReadOnlyObjectWrapper();
            }
            BookFsApiJson res = param.getValue().getValue();
            List<Operation> operations = new ArrayList<>();
            // Component-level operations require the state map, and use the same component-folder
            // position test as the status column.
            if (pageParam.getComponentStates() != null && param.getValue() != null && res != null) {
                 if (res.getNodeType() == NodeType.TYPESETTINGFILE.getValue() && param.getValue().
                        getParent() != null && param.getValue().getParent().getValue() != null && param.getValue().getParent().getValue().getParentId() == -1
                        && res.getParentId() != -1 && res.getFileId() < 0) {

                    // Send back is offered only after the component's typesetting upload is
                    // finished.
                    DownloadPageParam.CompTypeSettingFileUploadInfo compInfo = pageParam.getComponentStates().get(res.getName());
                    if (compInfo != null && compInfo.isUploadFinished()){
                        operations.add(Operation.SEND_BACK);
                    }

                }
                if (res.getNodeType() == NodeType.TYPESET_ATTACHMENT.getValue() && param.getValue().
                        getParent() != null && param.getValue().getParent().getValue() != null && param.getValue().getParent().getValue().getParentId() == -1
                        && res.getParentId() != -1 && res.getFileId() < 0) {

                    DownloadPageParam.CompTypeSettingFileUploadInfo compInfo = pageParam.getComponentStates().get(res.getName());
                    // Cancelling an attachment upload needs the finished flag and at least one
                    // child under the folder, so a flagged but empty folder gets no button.
                    if (compInfo != null
                            && compInfo.isUploadAttachFinished()
                            && param.getValue().getChildren().size() > 0) {

                        operations.add(Operation.CANCEL_UPLOAD_TYPESETTING_ATTACH);
                    }
                }
                if (res.getNodeType() == NodeType.PRINTSHOP_ATTACHMENT.getValue() && param.getValue().getParent() != null && param.getValue().getParent().getValue() != null && param.getValue().getParent().getValue().getParentId() == -1
                        && res.getParentId() != -1 && res.getFileId() < 0) {

                    DownloadPageParam.CompTypeSettingFileUploadInfo compInfo = pageParam.getComponentStates().get(res.getName());
                    if (compInfo != null && compInfo.isUploadPrintShopAttachFinished()
                            && param.getValue().getChildren().size() > 0) {

                        operations.add(Operation.CANCEL_UPLOAD_PRINTSHOP_ATTACH);
                    }
                }

                // A task number adds a custom operation; onOperation's final else branch treats it
                // by opening the print sheet.
                if (res.getTaskNo() != null) {
                    operations.add(new Operation(res.getTaskNo()));
                }
            }
            // Recheck is added for any row with a check result of 2 while checking is enabled,
            // whether or not the state map is present.
            if (param.getValue().getValue() != null) {
                boolean hasAuthFileCheck = GlobalVars.needCheckTypesetFile();
                if (hasAuthFileCheck && res.getCheckResult() != null && res.getCheckResult() == 2) {
                    operations.add(Operation.RECHECK);
                }
            }
            return new ReadOnlyObjectWrapper<>(operations);
        });

        // Multiple selection lets the search highlight every matching row at once.
        treeTableView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        // Each edit clears the selection and reselects all matches from the root; clearing the
        // text leaves nothing selected.
        searchTextField.textProperty().addListener((InvalidationListener) o -> {
            treeTableView.getSelectionModel().clearSelection();
            updateTreeItemSelection(treeTableView.getRoot(), searchTextField.getText());
        });
        // Only columns without the "not_hideable" style class get a menu entry, and entries are
        // matched back to columns by header text.
        treeTableView.getColumns()
                .stream()
                .filter(col -> !col.getStyleClass().contains("not_hideable"))
                .map(TableColumnBase::getText)
                .forEach(colName -> {
                    CheckMenuItem menuItem = new CheckMenuItem(colName);
                    menuItem.setOnAction(this::onToggleTableColumn);
                    columnsMenu.getItems().add(menuItem);
                });
        hideColumns();
        treeTableView.getColumns().forEach(col -> {
            // Every width change of any column, including during a drag, calls
            // saveHiddenColumnNames.
            col.widthProperty().addListener((InvalidationListener) o -> saveHiddenColumnNames());
        });
        // Restoring widths is queued to run on the FX thread after initialize returns.
        Platform.runLater(this::restoreColumnWidth);

        // Registers this controller to receive UINavigationEvent through onEvent.
        EventBus.getInstance().addEventListener(UINavigationEvent.class, this, null);
    }

    /**
     * Opens the receivers dialog for one item, passing the item's id and node type, owned by this
     * screen's window.
     */
    private void showMoreShareReceiver(BookFsApiJson bookFs) {
        FXMLHelper.LoadResult result = FXMLHelper.loadFXML(this.getClass(), "/fxml/publisher/DownLoaderMessage.fxml");
        DownLoaderMessageController controller = (DownLoaderMessageController) result.getController();
        long bookFsId = bookFs.getId();
        int nodeType = bookFs.getNodeType();
        controller.setBookId(bookFsId, nodeType);
        controller.showDialog(resInfoRootPane.getScene().getWindow());
    }

    /**
     * Dispatches a row operation. Send back and typesetting-attachment cancel ask for a remark,
     * print-shop attachment cancel asks a plain confirmation, recheck re-runs the file check, and
     * anything else is the task-number operation. Always returns null.
     */
    private Object onOperation(OperationParam<BookFsApiJson> operationParam) {
        if(operationParam.getOperation() == Operation.SEND_BACK) {
            String componentName = operationParam.getRowValue().getName();
            FXUtil.showConfirmWithRemarkInput(resInfoRootPane.getScene().getWindow(),
                    MessageFormat.format("确定要退回 \"{0}\" 吗?", componentName), "备注:",
                    (remark) -> {
                        // The component is looked up when the dialog is confirmed; if its state is
                        // gone nothing is sent.
                        DownloadPageParam.CompTypeSettingFileUploadInfo compInfo = pageParam.getComponentStates().get(componentName);
                        if(compInfo != null) {
                            bookSvc.sendBack(compInfo.getComponentId(), remark, new InvocationCallback<ClientResponse<String>>() {
                                @Override
                                public void completed(ClientResponse<String> stringClientResponse) {
                                    // On success the component is recorded as sent back and not
                                    // uploaded, keeping both attachment flags, so its status shows
                                    // sent back and the send-back button disappears.
                                    pageParam.getComponentStates().put(componentName, new DownloadPageParam.CompTypeSettingFileUploadInfo(compInfo.getComponentId(),
                                            true, false, compInfo.isUploadAttachFinished(), compInfo.isUploadPrintShopAttachFinished()));
                                    // Setting a placeholder root and then the same root again
                                    // makes the table rebuild its cells, so the status and
                                    // operation columns recompute from the updated state map while
                                    // keeping the same item tree.
                                    TreeItem root = treeTableView.getRoot();
                                    treeTableView.setRoot(new CheckBoxTreeItem());
                                    treeTableView.setRoot(root);
                                }

                                @Override
                                public void failed(Throwable throwable) {
                                    throwable.printStackTrace();
                                }
                            });
                        }
                    });
        } else if(operationParam.getOperation() == Operation.CANCEL_UPLOAD_TYPESETTING_ATTACH) {
            String componentName = operationParam.getRowValue().getName();
            FXUtil.showConfirmWithRemarkInput(resInfoRootPane.getScene().getWindow(),
                    MessageFormat.format("确定要退回 \"{0}\" 吗?", componentName), "备注:",
                    (remark) -> {
                        DownloadPageParam.CompTypeSettingFileUploadInfo compInfo = pageParam.getComponentStates().get(componentName);
                        if(compInfo != null) {
                            // On success the component's entry is replaced with new attachment
                            // flags built from the old ones, then the table is redrawn the same
                            // way as for send back.
                            bookSvc.cancelTypesetAttach(compInfo.getComponentId(), new InvocationCallback<ClientResponse<String>>() {
                                @Override
                                public void completed(ClientResponse<String> stringClientResponse) {
                                    pageParam.getComponentStates().put(componentName,
                                            new DownloadPageParam.CompTypeSettingFileUploadInfo(compInfo.getComponentId(),
                                                    compInfo.isSendBack(), compInfo.isUploadFinished(), false, true));
                                    TreeItem root = treeTableView.getRoot();
                                    treeTableView.setRoot(new CheckBoxTreeItem());
                                    treeTableView.setRoot(root);
                                }

                                @Override
                                public void failed(Throwable throwable) {
                                    throwable.printStackTrace();
                                }
                            });
                        }
                    });
        } else if(operationParam.getOperation() == Operation.CANCEL_UPLOAD_PRINTSHOP_ATTACH) {
            String componentName = operationParam.getRowValue().getName();
            // This confirmation collects no remark and returns the answer directly.
            boolean r = FXUtil.showConfirm(treeTableView.getScene().getWindow(),
                    MessageFormat.format("确定要退回 \"{0}\" 吗?", componentName));
            if(r) {
                DownloadPageParam.CompTypeSettingFileUploadInfo compInfo = pageParam.getComponentStates().get(componentName);
                if (compInfo != null) {
                    // The request carries the component id, the clicked row's id and an empty
                    // list.
                    bookSvc.cancelPrintShopAttach(compInfo.getComponentId(), operationParam.getRowValue().getId(), Collections.EMPTY_LIST,
                            new InvocationCallback<ClientResponse<String>>() {
                                @Override
                                public void completed(ClientResponse<String> stringClientResponse) {
                                    pageParam.getComponentStates().put(componentName,
                                            new DownloadPageParam.CompTypeSettingFileUploadInfo(compInfo.getComponentId(),
                                                    compInfo.isSendBack(), compInfo.isUploadFinished(), true, false));
                                    TreeItem root = treeTableView.getRoot();
                                    treeTableView.setRoot(new CheckBoxTreeItem());
                                    treeTableView.setRoot(root);
                                }

                                @Override
                                public void failed(Throwable throwable) {
                                    throwable.printStackTrace();
                                }
                            });
                }
            }
        } else if(operationParam.getOperation() == Operation.RECHECK) {
            // Recheck needs both the make file and the final file; with either id at 0 or below
            // nothing happens.
            long makeFileId = operationParam.getRowValue().getMakeFileId();
            long finalFileId = operationParam.getRowValue().getFinalFileId();
            if (makeFileId > 0 && finalFileId > 0) {
                reviseService.getFileCheckIInfo(makeFileId,finalFileId,
                        new InvocationCallback<ClientResponse<FileCheckInfoJson>>() {
                            @Override
                            public void completed(ClientResponse<FileCheckInfoJson> resp) {
                                try {
                                    // The check input is a single pair: the row's make-file name
                                    // mapped to the local file the response returns for that name.
                                    List<Pair<String, SameFileInfo>> fileCheckRes = new ArrayList<>();
                                    List<Pair<String, File>> sameUploadFiles = new ArrayList<>();
                                    sameUploadFiles.add(new Pair(operationParam.getRowValue().getMakeFileName(),resp.getData().getFileMap().get(operationParam.getRowValue().getMakeFileName())));
                                    Map<String, String> finalFileCheckInfo = resp.getData().getFinalFileCheckInfo();
                                    // The length of that one file is passed to the task together
                                    // with the final file's check info.
                                    long filesLen = resp.getData().getFileMap().get(operationParam.getRowValue().getMakeFileName()).length();
                                    FileCheckTask fileCheckTask = new FileCheckTask(filesLen, sameUploadFiles, finalFileCheckInfo,fileCheckRes);
                                    // The task runs on its own thread, but join blocks this
                                    // callback until it ends, so the result list is filled before
                                    // it is read.
                                    Thread thread = new Thread(fileCheckTask);
                                    thread.start();
                                    thread.join();
                                    // Only the first result is used; its check result 0, 1 or 2 is
                                    // saved for the final file.
                                    int result=fileCheckRes.get(0).getValue().getCheckResult();
                                    // After the result is stored, the user sees the outcome and
                                    // the table is redrawn so the status colour and recheck button
                                    // update.
                                    reviseService.updateFileCheckResult(finalFileId,result ,new InvocationCallback<ClientResponse<Integer>>() {
                                        @Override
                                        public void completed(ClientResponse<Integer> integerClientResponse) {
                                            FXUtil.showAlert(Alert.AlertType.INFORMATION,resInfoRootPane.getScene().getWindow(),
                                                    "重新校验完成，校验结果:" + (result==0?"未校验":(result==1?"一致":(result==2?"不一致":"未校验"))));
                                            TreeItem<BookFsApiJson> root = treeTableView.getRoot();
                                            treeTableView.setRoot(new CheckBoxTreeItem());
                                            treeTableView.setRoot(root);
                                        }

                                        @Override
                                        public void failed(Throwable throwable) {
                                            FXUtil.showAlert(Alert.AlertType.ERROR, resInfoRootPane.getScene().getWindow(), "更新校验结果失败，请联系技术人员！");
                                        }
                                    });

                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                            }
                            @Override
                            public void failed(Throwable throwable) {
                                FXUtil.showAlert(Alert.AlertType.ERROR, resInfoRootPane.getScene().getWindow(), "重新校验失败，请联系技术人员！");
                            }
                        });

            }
        } else {
            // Any other operation is the task-number one; the row's task number is passed for both
            // of the first two arguments.
            TypesetSheetViewController.showPrintSheet(operationParam.getRowValue().getTaskNo(),
                    operationParam.getRowValue().getTaskNo(), "", false);
        }

        return null;
    }

    /**
     * Reacts only to the resource-share mode. The event parameter is cast to an int book id and
     * the detail is loaded synchronously. Code 0 with data replaces pageParam and refreshes;
     * otherwise the server message is shown and the previous page data stays.
     */
    @Override
    public void onEvent(UINavigationEvent event) {
        if(event.getUIMode() == UIMode.BOOK_RESOURCE_SHARE) {
            int bookId = (int)event.getParam();
            ClientResponse<BookDetail> resp = typeSettingFileService.getBookResoucesById(bookId, true);
            if(resp.getCode() == 0 && resp.getData() != null) {
                pageParam = new DownloadPageParam(resp.getData(), true);
                refresh();
            }
            else {
                FXUtil.showAlert(Alert.AlertType.ERROR,
                        resInfoRootPane.getScene().getWindow(), resp.getMessage());
            }
        }
    }

    /**
     * Depth-first walk over the item and all descendants, selecting each item whose name contains
     * the text, case-insensitively; e.g. "Ch" matches "chapter1.pdf". A null or empty text selects
     * nothing, and items with a null value are skipped but their children are still visited.
     */
    private void updateTreeItemSelection(TreeItem<BookFsApiJson> treeItem, String text) {
        BookFsApiJson resFsItem = treeItem.getValue();
        if(text != null && !text.equals("") && resFsItem != null && resFsItem.getName().toLowerCase().contains(text.toLowerCase())) {
            treeTableView.getSelectionModel().select(treeItem);
        }

        for (TreeItem<BookFsApiJson> childTreeItem: treeItem.getChildren()) {
            updateTreeItemSelection(childTreeItem, text);
        }
    }

    /**
     * Fills the header labels from the book's basic info, then rebuilds the tree from the page's
     * file list and updates the file count.
     */
    private void refresh() {
        printItemNameLabel.setText(pageParam.getBasicInfo().getBookName());
        orderISBNLabel.setText(pageParam.getBasicInfo().getISBN());
        additionalCodeLabel.setText(pageParam.getBasicInfo().getAdditionalCode());
        bookEditionLabel.setText(pageParam.getBasicInfo().getBookEdition());
        bookNumberLabel.setText(pageParam.getBasicInfo().getBookNumber());
        onRefreshResourceFsTree(pageParam.getBookFsList());
        updateFileCountDisplay();
    }

    /**
     * Two passes over the tree. The first checks only the second level (children of top-level
     * items) for a checked cleared component folder. The second collects the ids to share. A
     * cleared folder blocks sharing before the empty-selection check.
     */
    @FXML
    void onShare() {
        List<Long> shareBookFsIdList = new ArrayList<>();
        List<TreeItem<BookFsApiJson>> resFSItems = treeTableView.getRoot().getChildren();
        boolean flag = false;
        for (TreeItem<BookFsApiJson> resFSItem: resFSItems) {
            List<TreeItem<BookFsApiJson>> treeItemList = resFSItem.getChildren();
            for (TreeItem<BookFsApiJson> bookFsTreeItem : treeItemList) {
                CheckBoxTreeItem<BookFsApiJson> checkBoxTreeItem = (CheckBoxTreeItem<BookFsApiJson>) bookFsTreeItem;
                BookFsApiJson res = bookFsTreeItem.getValue();
                // The split path feeds the same two-segment test used by the resource-status
                // column.
                String[] filePath = res.getPath().split("/");
                if (checkBoxTreeItem.isSelected()) { // 选中的文件中存在已清空的文件时不允许分享
                    if (res.getCompFileDelete() == 1 && (res.getNodeType() == NodeType.TYPESETTINGFILE.getValue() ||
                            res.getNodeType() == NodeType.MATERIALFILE.getValue() || res.getNodeType() == NodeType.FINISHED_FILE_ARCHIVE.getValue()) && res.getFileId() == -1
                            && res.getParentId() != -1 && filePath.length == 2) {
                        flag = true;
                        // Stops the inner loop at the first cleared folder; the check after the
                        // loop then stops the outer one.
                        break;
                    }
                }

            }
            if (flag) {
                break;
            }

        }
        // Ids are collected even when a cleared folder was found, but the list is then not used.
        for (TreeItem<BookFsApiJson> resFSItem: resFSItems) {
            collectShareResources((CheckBoxTreeItem<BookFsApiJson>)resFSItem, shareBookFsIdList);
        }
        Window window = FXUtil.getWindow(treeTableView);
        // Priority: the cleared-file warning, then the no-selection warning, then the user dialog.
        if (flag) {
            FXUtil.showAlert(Alert.AlertType.WARNING, window, "所选分享文件存在已清空文件，请重新进行选择！");
        }else if(shareBookFsIdList.isEmpty()) {
            FXUtil.showAlert(Alert.AlertType.WARNING, window, "请选择要分享的文件！");
        } else {
            Window ownerWindow = FXUtil.getWindow(resInfoRootPane);
            fileShares(ownerWindow, shareBookFsIdList);
        }
    }
    /**
     * Opens the user selection dialog; its callback shares the given ids with the chosen users.
     * The callback returns true only when the share call answers with code 0. An empty user list,
     * a null response, a non-zero code or an exception each show an alert and return false.
     */
    private void fileShares(Window ownerWindow, List<Long> bookFsIdList) {
        FXMLHelper.LoadResult fxmlLoadResult = FXMLHelper.loadFXML(UserSelectionDialogController.class,
                "/fxml/revise/UserSelectionDialog.fxml");
        UserSelectionDialogController controller =
                (UserSelectionDialogController)fxmlLoadResult.getController();
        controller.showDialog(ownerWindow, "被分享人选择", "分享", true,
                null, selectedUserIdList -> {
                    Window window = FXUtil.getWindow(fxmlLoadResult.getNode());
                    try {
                        if (selectedUserIdList.isEmpty()) {
                            FXUtil.showAlert(Alert.AlertType.ERROR, window, "您还未给文件选择分享用户，请选择！");
                            return false;
                        }
                        FileShareRequestJson request = new FileShareRequestJson();
                        request.setBookFsIdList(bookFsIdList);
                        request.setUserIdList(selectedUserIdList);
                        // The file service comes from the default factory and the share call runs
                        // synchronously inside the dialog callback.
                        FileService fileService = ServiceFactory.defaultInstance()
                                .getServiceImpl(FileService.class);
                        ClientResponse<String> resp = fileService.setFileShare(request);
                        if (resp == null || resp.getCode() != 0){
                            FXUtil.showAlert(Alert.AlertType.ERROR, window, "分享操作失败!");
                            return false;
                        }else {
                            return true;
                        }
                    }catch (Exception e ){
                        e.printStackTrace();
                        FXUtil.showAlert(Alert.AlertType.ERROR, window, "操作失败!");
                        return false;
                    }
                });
    }

    /**
     * Descends only through selected items, and only items with fileId > 0 add their id, so
     * folders contribute their children but not themselves. Every child is cast to
     * CheckBoxTreeItem, so all tree items must be of that type.
     */
    private void collectShareResources(CheckBoxTreeItem<BookFsApiJson> treeItem, List<Long> shareBookFsIdList) {
        if(treeItem.isSelected()) {
            BookFsApiJson res = treeItem.getValue();
            if(res != null && res.getFileId() > 0) {
                shareBookFsIdList.add(res.getId());
            }
            for(TreeItem<BookFsApiJson> childTreeItem: treeItem.getChildren()) {
                collectShareResources((CheckBoxTreeItem<BookFsApiJson>)childTreeItem, shareBookFsIdList);
            }
        }
    }

    /**
     * Opens the dialog for cancelling shares of the current book, owned by this screen's window.
     */
    @FXML
    protected void onCancelShare() {
        FXMLHelper.LoadResult loadRes = FXMLHelper.loadFXML(this.getClass(),
               "/fxml/resinfo/CancelFileShareDownLoadDialog.fxml");
        CancelFileShareDownLoadDialogController controller = (CancelFileShareDownLoadDialogController)loadRes.getController();
        controller.showDialog(FXUtil.getWindow(resInfoRootPane), pageParam.getBasicInfo().getBookId());
    }

    /**
     * Opens the share history dialog for the current book.
     */
    @FXML
    protected void onShareHistory() {
        FXMLHelper.LoadResult loadRes = FXMLHelper.loadFXML(this.getClass(),
                "/fxml/resinfo/FileShareDownLoadHistory.fxml");
        FileShareDownLoadHistoryController controller = (FileShareDownLoadHistoryController)loadRes.getController();
        controller.showDialog(FXUtil.getWindow(resInfoRootPane), pageParam.getBasicInfo().getBookId());
    }

    /**
     * A navigation event with a null mode asks the main frame to leave this screen.
     */
    @FXML
    protected void onGoBack() {
        EventBus.getInstance().fireEvent(new UINavigationEvent(null));
    }
    /**
     * Syncs each menu entry's check mark with its column's current visibility, matched by header
     * text, before showing the menu under the clicked button.
     */
    @FXML
    void onSelectTableColumns(ActionEvent event) {
        Set<String> visibleColumnNameSet = treeTableView.getColumns().stream()
                .filter(TableColumnBase::isVisible)
                .map(TableColumnBase::getText)
                .collect(Collectors.toSet());
        columnsMenu.getItems().forEach((menuItem) -> {
            ((CheckMenuItem)menuItem).setSelected(visibleColumnNameSet.contains(menuItem.getText()));
        });
        columnsMenu.show((Node) event.getSource(), Side.BOTTOM, 0, 0);
    }
    @Override
    protected String getColumnSettingName() {
        // Settings key under which this screen's hidden column names are stored.
        return "ResourceInfoShareTableHiddenColumns";
    }
    /**
     * Default hidden columns are the receiver, modify-time and resource-status columns, joined by
     * commas using their header texts.
     */
    @Override
    protected String getDefaultHiddenColumns() {
        return receiveShareTreeTableColumn.getText() + "," +
                timeTreeTableColumn.getText() + "," + resourceStatusTreeTableColumn.getText();
    }
}
