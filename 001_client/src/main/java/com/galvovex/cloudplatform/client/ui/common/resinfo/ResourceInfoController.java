/*
 * Drives a JavaFX page that lists a book's or an order's files in a checkbox tree table, downloads
 * the checked files and marks or unmarks download categories on the server. Navigation events from
 * the EventBus pick the mode: material, proof and book-resource modes each build a
 * DownloadPageParam, store it in pageParam and call refresh, which fills the header labels and
 * rebuilds the tree. The cell value factories set up in initialize read pageParam whenever a cell
 * is drawn, so the size, time and status columns follow whatever pageParam holds at that moment.
 * Row operations such as send-back, attachment cancel and re-check call services with callbacks,
 * write a new entry into pageParam's component-state map, then swap the tree root out and back to
 * force every cell to redraw. onDownload walks the checked items into DownloadResourceTask entries
 * kept inside one chosen folder and fires the task on the bus.
 */
package com.galvovex.cloudplatform.client.ui.common.resinfo;

import com.galvovex.cloudplatform.client.common.GlobalVars;
import com.galvovex.cloudplatform.client.common.Permission;
import com.galvovex.cloudplatform.client.common.control.Operation;
import com.galvovex.cloudplatform.client.common.control.OperationParam;
import com.galvovex.cloudplatform.client.common.control.OperationTreeTableCell;
import com.galvovex.cloudplatform.client.common.event.EventBus;
import com.galvovex.cloudplatform.client.common.event.EventListener;
import com.galvovex.cloudplatform.client.common.util.FXMLHelper;
import com.galvovex.cloudplatform.client.common.util.FXUtil;
import com.galvovex.cloudplatform.client.common.util.FileChooserManager;
import com.galvovex.cloudplatform.client.common.util.Util;
import com.galvovex.cloudplatform.client.service.ServiceFactory;
import com.galvovex.cloudplatform.client.ui.common.main.UIMode;
import com.galvovex.cloudplatform.client.ui.common.main.header.UINavigationEvent;
import com.galvovex.cloudplatform.client.ui.common.tasklist.TaskEvent;
import com.galvovex.cloudplatform.client.ui.common.tasklist.task.FileCheckTask;
import com.galvovex.cloudplatform.client.ui.common.tasklist.task.TaskState;
import com.galvovex.cloudplatform.client.ui.common.tasklist.task.download.DownloadResourceTask;
import com.galvovex.cloudplatform.client.ui.common.tasklist.task.download.DownloadTaskResource;
import com.galvovex.cloudplatform.client.ui.printer.orderlist.OrderClientService;
import com.galvovex.cloudplatform.client.ui.printer.orderlist.PrintSheetController;
import com.galvovex.cloudplatform.client.ui.publisher.collect.NodeType;
import com.galvovex.cloudplatform.client.ui.publisher.resourcelist.ResourceListController;
import com.galvovex.cloudplatform.client.ui.typesetting.typesettinglist.TypesetSheetViewController;
import com.galvovex.mrp.web.jsonEntity.BookComponentJson;
import com.galvovex.mrp.web.jsonEntity.BookDetail;
import com.galvovex.mrp.web.jsonEntity.FileCheckInfoJson;
import com.galvovex.mrp.web.jsonEntity.client.BookFsApiJson;
import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;
import com.galvovex.mrp.web.jsonEntity.client.DownTypeAndComJson;
import com.galvovex.mrp.web.jsonEntity.client.RoleComponentJson;
import com.galvovex.mrp.web.jsonEntity.client.RoleDownTypeJson;
import com.galvovex.mrp.web.jsonEntity.client.SameFileInfo;
import com.galvovex.mrp.web.jsonEntity.enumpackage.ComponentState;
import com.galvovex.mrp.web.jsonEntity.printBill.DistributedPrintingViewJson;

import java.io.File;
import java.nio.file.Path;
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
import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.CheckBoxTreeItem;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Dialog;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumnBase;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableCell;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableRow;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.stage.Window;
import javafx.util.Callback;
import javafx.util.Pair;

import javax.ws.rs.client.InvocationCallback;

/**
 * Fields used here but not declared, such as treeTableView, columnsMenu and the bookSvc,
 * orderService, systemSrv and typeSettingFileService services, are inherited from
 * ResourceInfoControllerBase, together with the column hide, save and restore helpers. The
 * controller listens for UINavigationEvent itself, and it only registers at the end of initialize.
 */
public class ResourceInfoController extends ResourceInfoControllerBase implements EventListener<UINavigationEvent> {
    @FXML
    private Button orderDetailButton;

    @FXML
    private Button backArrowButton;
    @FXML
    private MenuButton signFinishButton;

    @FXML
    private MenuButton cancelSignFinishButton;

    @FXML
    private MenuItem typeSettingFileMenuItem;

    @FXML
    private MenuItem firstVersionFileMenuItem;

    @FXML
    private MenuItem finalVersionFileMenuItem;

    @FXML
    private MenuItem typeSetAttachMenuItem;

    @FXML
    private MenuItem printShopAttachMenuItem;

    @FXML
    private MenuItem cancelTypeSettingFileMenuItem;

    @FXML
    private MenuItem cancelFirstVersionFileMenuItem;

    @FXML
    private MenuItem cancelFinalVersionFileMenuItem;

    @FXML
    private MenuItem cancelTypeSetAttachMenuItem;

    @FXML
    private MenuItem cancelPrintShopAttachMenuItem;

    /**
     * Null until the first navigation event arrives, and set back to null when a book-resource
     * load fails. The cell factories and most handlers dereference it without a null check, so
     * they assume a page has loaded.
     */
    private DownloadPageParam pageParam;

    /** The last navigation of each mode with a param, which the back action's null param reopens. */
    private final Map<UIMode, UINavigationEvent> shownEvents = new java.util.EnumMap<>(UIMode.class);

    @FXML
    private BorderPane resInfoRootPane;

    @FXML
    private Label printItemNameLabel;

    /**
     * refresh writes values only into the *Label fields; of the *Info fields, only this one is
     * touched, and only to hide it.
     */
    @FXML
    private Label handOutTimeInfo;

    @FXML
    private Label handOutTimeLabel;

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

    /**
     * Typed with the whole row object rather than a single field, so the checkbox cell gets every
     * property of the row.
     */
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
    private TreeTableColumn<BookFsApiJson, String> downloadTimeTreeTableColumn;

    @FXML
    private TreeTableColumn<BookFsApiJson, String> downloadDepartTreeTableColumn;

    @FXML
    private TreeTableColumn<BookFsApiJson, BookFsApiJson> downloadPersonTreeTableColumn;

    @FXML
    private TreeTableColumn<BookFsApiJson, String> signDownloadPersonTreeTableColumn;

    @FXML
    private TreeTableColumn<BookFsApiJson, String> resourceStatusTreeTableColumn;

    /**
     * Each row's value is a list built fresh by the value factory in initialize, holding zero, one
     * or two operations.
     */
    @FXML
    private TreeTableColumn<BookFsApiJson, List<Operation>> operationTreeTableColumn;

    @FXML
    void initialize() {
        // Fetched once and synchronously at start-up. Its data is the day threshold the status
        // column compares against; "0" or an empty string turns the overdue status off.
        ClientResponse<String> systemTimeAlertSettingResp = systemSrv.getSystemTimeAlert();
        // The row factory runs for every row the table creates, so the back-arrow check reads
        // pageParam each time. A page in column-print mode therefore hides the back button as soon
        // as rows are built.
        treeTableView.setRowFactory(tv -> {
            if (pageParam.isColPrintFlag()) {
                backArrowButton.setVisible(false);
            }
            TreeTableRow<BookFsApiJson> row = new TreeTableRow<>();
            // Rows are recycled across items, so the style is re-evaluated whenever the row gets a
            // new tree item. Top-level entries (parentId below zero) get a separator line above
            // them, except at index 0, where a line would sit at the top edge of the table.
            row.treeItemProperty().addListener((InvalidationListener) observable -> {
                if (row.getTreeItem() != null && row.getIndex() > 0) {
                    BookFsApiJson value = row.getTreeItem().getValue();
                    if (value != null && value.getParentId() < 0L) {
                        FXUtil.addStyleClassSafe("top_separator_line", row);
                    } else {
                        FXUtil.removeStyleClassSafe("top_separator_line", row);
                    }
                }

            });
            return row;
        });
        // Passes the full row object through, because ResourceCheckBoxTreeTableCell needs more
        // than one field to draw the name and checkbox.
        filenameTreeTableColumn.setCellValueFactory(param -> new ReadOnlyObjectWrapper<>(param.getValue().getValue()));
        filenameTreeTableColumn.setCellFactory(column -> new ResourceCheckBoxTreeTableCell(treeTableView));
        // Shows nothing once the store files are deleted. Otherwise a size of 0 or more is
        // formatted and a negative size stays blank. Rows with fileId -1, the container nodes, are
        // then blanked even when they carry a size.
        sizeTreeTableColumn.setCellValueFactory(param -> {
            if (pageParam.getBasicInfo().isDeleteStoreFile()) {
                return new ReadOnlyStringWrapper();
            }
            String fileSizeStr = "";
            long fileSize = param.getValue().getValue().getFileSize();
            if (fileSize >= 0L) {
                fileSizeStr = Util.formatFileSize(fileSize);
            }
            if (param.getValue().getValue().getFileId() == -1) {
                fileSizeStr = "";
            }
            return new ReadOnlyStringWrapper(fileSizeStr);
        });
        // This column and the upload-time column split the rows between them. Here, only rows with
        // fileId -1 show their update time; uploadTime shows createTime only for fileId above 0. A
        // row with fileId 0 or -2 shows neither.
        timeTreeTableColumn.setCellValueFactory(param -> {
            if (pageParam.getBasicInfo().isDeleteStoreFile()) {
                return new ReadOnlyStringWrapper();
            }
            if (param.getValue().getValue().getFileId() == -1) {
                Calendar modifyTime = param.getValue().getValue().getUpdateTime();
                String modifyTimeStr = modifyTime == null ? "" : Util.DEFAULT_DATE_TIME_FORMAT.get().format(modifyTime.getTime());
                return new ReadOnlyStringWrapper(modifyTimeStr);
            }
            return new ReadOnlyStringWrapper();
        });
        uploadTimeTreeTableColumn.setCellValueFactory(param -> {
            // Unlike the other time columns, this one does not check isDeleteStoreFile, so upload
            // times stay visible after the store files are deleted.
            if (param.getValue().getValue().getFileId() > 0) {
                Calendar uploadTime = param.getValue().getValue().getCreateTime();
                String uploadTimeStr = uploadTime == null ? "" : Util.DEFAULT_DATE_TIME_FORMAT.get().format(uploadTime.getTime());
                return new ReadOnlyStringWrapper(uploadTimeStr);
            }
            return new ReadOnlyStringWrapper();
        });
        // Shows the download time for every row except the fileId -1 containers, and shows nothing
        // at all once the store files are deleted.
        downloadTimeTreeTableColumn.setCellValueFactory(param -> {
            if (pageParam.getBasicInfo().isDeleteStoreFile()) {
                return new ReadOnlyStringWrapper();
            }
            String downloadTimeStr = "";
            if (param.getValue().getValue().getFileId() != -1) {
                Calendar downloadTime = param.getValue().getValue().getDownloadTime();
                downloadTimeStr = downloadTime == null ? "" : Util.DEFAULT_DATE_TIME_FORMAT.get().format(downloadTime.getTime());
            }

            return new ReadOnlyStringWrapper(downloadTimeStr);
        });
        // The header text comes from a global custom department name, and getDefaultHiddenColumns
        // reuses this text. The header must therefore be set before the hidden-column defaults are
        // read.
        downloadDepartTreeTableColumn.setText("下载" + GlobalVars.getCustomColumnDepartment());
        downloadDepartTreeTableColumn.setCellValueFactory(param -> {
            if (pageParam.getBasicInfo().isDeleteStoreFile()) {
                return new ReadOnlyStringWrapper();
            } else {
                String downloadDepart = "";
                // For fileId -1 containers the cell stays an empty string, which the cell factory
                // below still treats as non-null text.
                if (param.getValue().getValue().getFileId() != -1) {
                    downloadDepart = param.getValue().getValue().getDownloadDepart();
                }
                return new ReadOnlyStringWrapper(downloadDepart);
            }

        });
        // The cell repeats its text in a tooltip, so a department name cut off by the column width
        // can still be read on hover. Null text clears both the text and the tooltip, so a
        // recycled cell keeps nothing from its previous row.
        downloadDepartTreeTableColumn.setCellFactory(new Callback<TreeTableColumn<BookFsApiJson, String>, TreeTableCell<BookFsApiJson, String>>() {
            @Override
            public TreeTableCell<BookFsApiJson, String> call(TreeTableColumn<BookFsApiJson, String> column) {
                return new TreeTableCell<BookFsApiJson, String>() {
                    @Override
                    public void updateItem(String text, boolean empty) {
                        super.updateItem(text, empty);
                        if (text == null) {
                            setTooltip(null);
                            setText(null);
                        } else {
                            Tooltip tooltip = new Tooltip();
                            tooltip.setText(text);
                            setTooltip(tooltip);
                            setText(text);
                        }
                    }
                };
            }
        });
        // Uses a raw wrapper around the whole row object, because the cell below needs the file
        // id, the download person and the item itself for the link handler.
        downloadPersonTreeTableColumn.setCellValueFactory(param -> new ReadOnlyObjectWrapper(param.getValue().getValue()));
        // Text, graphic and content display are reset at the start of every update, because cells
        // are reused. Without the reset, an empty or ineligible row would keep the previous row's
        // name and link.
        downloadPersonTreeTableColumn.setCellFactory(col -> {

            return new TreeTableCell<BookFsApiJson, BookFsApiJson>() {
                private final Hyperlink link = new Hyperlink();

                @Override
                protected void updateItem(BookFsApiJson item, boolean empty) {
                    super.updateItem(item, empty);
                    setText("");
                    setGraphic(null);
                    setContentDisplay(ContentDisplay.RIGHT);
                    if (!empty) {
                        if (!pageParam.getBasicInfo().isDeleteStoreFile() && item.getFileId() != -1) {
                            String downloadPerson = item.getDownloadPerson();
                            if (!Util.isNullOrEmpty(downloadPerson)) {
                                setText(downloadPerson);
                                // The "more" link is added only on the book-resource page. Its
                                // handler is replaced on each update, so clicking it always opens
                                // the dialog for the row currently shown.
                                if (pageParam.getPageType() == DownloadPageParam.DownloadPageType.BOOK_RESOURCE_FILES) {
                                    link.setText("更多");
                                    link.setOnAction(event -> showMoreDownloadPerson(item));
                                    setGraphic(link);
                                }
                            }
                        }
                    }
                }
            };
        });

        signDownloadPersonTreeTableColumn.setCellValueFactory(param ->
                new ReadOnlyStringWrapper(param.getValue().getValue().getSignDownloadPerson()));


        // Three component-level cases are checked first, and only when componentStates is present
        // and the row's component files are not deleted. Each case needs a component folder: a row
        // whose parent is top level (parentId -1), which is not top level itself, and whose fileId
        // is below zero. The state map is looked up by the row's name. Any row that matches none
        // of these cases falls through to the typeset check result at the end.
        statusTreeTableColumn.setCellValueFactory(param -> {
            BookFsApiJson res = param.getValue().getValue();
            if (pageParam.getComponentStates() != null && param.getValue() != null && res != null && res.getCompFileDelete() == 0) {
                if (res.getNodeType() == NodeType.TYPESETTINGFILE.getValue() && param.getValue().getParent() != null
                        && param.getValue().getParent().getValue() != null
                        && (param.getValue().getParent().getValue()).getParentId() == -1 && res.getParentId() != -1
                        && res.getFileId() < 0) {
                    DownloadPageParam.CompTypeSettingFileUploadInfo compInfo = pageParam.getComponentStates().get(res.getName());
                    if (compInfo == null) {
                        return new ReadOnlyStringWrapper("未上传");
                    }
                    // Send-back takes priority over upload-finished, so a component that was
                    // uploaded and later returned shows the returned status.
                    if (compInfo.isSendBack()) {
                        return new ReadOnlyStringWrapper("已退回");
                    } else if (compInfo.isUploadFinished()) {
                        return new ReadOnlyStringWrapper("已上传");
                    } else if (!compInfo.isUploadFinished()) {
                        // The overdue check applies only when the component's saved state equals
                        // ISSUED and it has an issued time. Any other state, or a missing time,
                        // shows the plain not-uploaded text.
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
                        // Elapsed days as a fraction. Example: issued 36 hours ago gives
                        // 129,600,000 ms / 86,400,000 = 1.5 days. With a threshold of "1" that is
                        // above 1, so the overdue text shows; with "2" the plain not-uploaded text
                        // shows.
                        double betweenDays = (endTime - startTime) / (1000.0 * 3600 * 24);
                        if (systemTimeAlertSettingResp.getData().equals("0") || systemTimeAlertSettingResp.getData().isEmpty()) {
                            return new ReadOnlyStringWrapper("未上传");
                        }
                        long timeAlert = Long.parseLong(systemTimeAlertSettingResp.getData());
                        if (betweenDays <= timeAlert) {
                            return new ReadOnlyStringWrapper("未上传");
                        } else if (betweenDays > timeAlert) {
                            return new ReadOnlyStringWrapper("超期未上传");
                        }

                    }
                }
                // For final-product components, a missing map entry or a saved state below ISSUED
                // means not issued, unless the print-return flag is set. At or above ISSUED, a
                // true finalFilePrint shows the distributed text, and a state exactly equal to
                // ISSUED shows issued. A state above ISSUED that is not printed falls through to
                // the fallback below.
                if (res.getNodeType() == NodeType.FINAL_PRODUCT_FILE.getValue() && param.getValue().getParent() != null
                        && param.getValue().getParent().getValue() != null
                        && (param.getValue().getParent().getValue()).getParentId() == -1 && res.getParentId() != -1
                        && res.getFileId() < 0) {
                    DownloadPageParam.CompTypeSettingFileUploadInfo compInfo = pageParam.getComponentStates().get(res.getName());
                    if (compInfo == null) {
                        return new ReadOnlyStringWrapper("未签发");
                    }
                    BookComponentJson bookCompInfo = compInfo.getBookComponentInfo();
                    if (bookCompInfo != null) {
                        if (bookCompInfo.getCompStatusSave() < ComponentState.ISSUED.getValue() && bookCompInfo.isRebackPrintSign()) {
                            return new ReadOnlyStringWrapper("印制退回");
                        } else if (bookCompInfo.getCompStatusSave() < ComponentState.ISSUED.getValue()) {
                            return new ReadOnlyStringWrapper("未签发");
                        } else {
                            // A null Boolean from the server counts as not printed.
                            boolean finalFilePrint = bookCompInfo.getFinalFilePrint() != null
                                    && bookCompInfo.getFinalFilePrint();
                            if (finalFilePrint) {
                                return new ReadOnlyStringWrapper("印刷已分发");
                            } else if (bookCompInfo.getCompStatusSave() == ComponentState.ISSUED.getValue()) {
                                return new ReadOnlyStringWrapper("已签发");
                            }
                        }
                    }
                }
                // Print-shop attachment components show the status text the server supplied as-is,
                // or the not-uploaded text when there is no entry or no status.
                if (res.getNodeType() == NodeType.PRINTSHOP_ATTACHMENT.getValue() && param.getValue().getParent() != null
                        && param.getValue().getParent().getValue() != null
                        && (param.getValue().getParent().getValue()).getParentId() == -1 && res.getParentId() != -1
                        && res.getFileId() < 0) {
                    DownloadPageParam.CompTypeSettingFileUploadInfo compInfo = pageParam.getComponentStates().get(res.getName());
                    if (compInfo != null && compInfo.getPrintShopStatus() != null) {
                        return new ReadOnlyStringWrapper(compInfo.getPrintShopStatus());
                    }
                    return new ReadOnlyStringWrapper("未上传");
                }
            }
            // Fallback for typesetting rows when the global check flag is on. A check result of 1,
            // 2 or 0 maps to consistent, inconsistent or unchecked; a null result becomes -1 and
            // shows an empty string.
            Boolean hasAuthFileCheck = GlobalVars.needCheckTypesetFile();
            if (hasAuthFileCheck && res != null && res.getNodeType() == NodeType.TYPESETTINGFILE.getValue()) {
                int result = res.getCheckResult() == null ? -1 : res.getCheckResult();
                return new ReadOnlyStringWrapper(result == 1 ? "校验一致" : (result == 2 ? "校验不一致" : (result == 0 ? "未校验" : "")));
            }
            return new ReadOnlyStringWrapper();
        });
        // The cell adds tooltips and colours on top of the plain status text. Tooltip and style
        // are cleared first on every non-null update, because recycled cells would otherwise keep
        // the previous row's reason or colour.
        statusTreeTableColumn.setCellFactory(new Callback<TreeTableColumn<BookFsApiJson, String>, TreeTableCell<BookFsApiJson, String>>() {
            @Override
            public TreeTableCell<BookFsApiJson, String> call(TreeTableColumn<BookFsApiJson, String> column) {
                return new TreeTableCell<BookFsApiJson, String>() {
                    @Override
                    public void updateItem(String text, boolean empty) {
                        super.updateItem(text, empty);
                        if (text == null) {
                            setTooltip(null);
                            setText(null);
                        } else {
                            setTooltip(null);
                            setStyle("");
                            // The cell value is only the status string, so the reasons and file
                            // ids are read from the row's item.
                            BookFsApiJson bookFsItem = (BookFsApiJson) this.getTreeTableRow().getItem();
                            if (text.equals("已退回") && bookFsItem != null && bookFsItem.getSendBackReason() != null && !bookFsItem.getSendBackReason().equals("")) {
                                Tooltip cellTooltip = new Tooltip();
                                cellTooltip.setText(bookFsItem.getSendBackReason());
                                setTooltip(cellTooltip);
                            }
                            // Each returned status gets its own reason as a tooltip, and only when
                            // that reason is non-empty.
                            if (text.equals("印制退回") && bookFsItem != null && bookFsItem.getRebackPrintSignReason() != null && !bookFsItem.getRebackPrintSignReason().equals("")) {
                                Tooltip cellTooltip = new Tooltip();
                                cellTooltip.setText(bookFsItem.getRebackPrintSignReason());
                                setTooltip(cellTooltip);
                            }
                            //校验
                            if (bookFsItem != null && bookFsItem.getFinalFileId() > 0 && bookFsItem.getMakeFileId() > 0) {
                                // Runs after the reason tooltips, so for rows holding both a final
                                // and a make file id, the check-result tooltip replaces any reason
                                // tooltip.
                                Tooltip cellTooltip = new Tooltip();
                                int res = bookFsItem.getCheckResult() == null ? -1 : bookFsItem.getCheckResult();
                                // Any value other than 1 or 2, including a null result, shows as
                                // unchecked. Green, red and black follow the same split.
                                String msg = res == 0 ? "未校验" : (res == 1 ? "校验一致" : (res == 2 ? "校验不一致" : "未校验"));
                                cellTooltip.setText("校验结果:" + msg);
                                setTooltip(cellTooltip);
                                if (res == 1) {
                                    setStyle("-fx-text-fill: green");
                                } else if (res == 2) {
                                    setStyle("-fx-text-fill: red");
                                } else {
                                    setStyle("-fx-text-fill: black");
                                }
                            }
                            setText(text);
                        }
                    }
                };
            }
        });

        // The cleared text appears only when the component files are marked deleted
        // (compFileDelete 1), the node is a typesetting, material or finished-archive folder with
        // fileId -1 that is not top level, and its path has exactly two "/" segments. Example:
        // "a/b" shows the text, "a/b/c" does not.
        resourceStatusTreeTableColumn.setCellValueFactory(param -> {
            BookFsApiJson res = param.getValue().getValue();
            String[] path = res.getPath().split("/");
            if (res.getCompFileDelete() == 1 && (res.getNodeType() == NodeType.TYPESETTINGFILE.getValue()
                    || res.getNodeType() == NodeType.MATERIALFILE.getValue() || res.getNodeType() == NodeType.FINISHED_FILE_ARCHIVE.getValue()) && res.getFileId() == -1 && res.getParentId() != -1 && path.length == 2) {
                return new ReadOnlyStringWrapper("已清空");
            }

            return new ReadOnlyStringWrapper();
        });

        // Clicking an operation in the cell calls onOperation with the operation and the row
        // value.
        operationTreeTableColumn.setCellFactory(col -> new OperationTreeTableCell<>(this::onOperation));

        // A row gets the operation built from its task number when component states exist, the
        // user holds the file-download permission, the files are not deleted and a task number is
        // set. With the global check flag on, a check result of 2 also adds RECHECK.
        operationTreeTableColumn.setCellValueFactory(param -> {
            BookFsApiJson res = param.getValue().getValue();
            List<Operation> operations = new ArrayList<>();
            if (pageParam.getComponentStates() != null && param.getValue() != null && res != null && GlobalVars.hasPermission(Permission.出版_文件下载) && res.getCompFileDelete() == 0 && res.getTaskNo() != null) {
                operations.add(new Operation(res.getTaskNo()));
            }
            if (res != null) {
                Boolean hasAuthFileCheck = GlobalVars.needCheckTypesetFile();
                if (hasAuthFileCheck && res.getCheckResult() != null && res.getCheckResult() == 2) {
                    operations.add(Operation.RECHECK);
                }
            }
            return new ReadOnlyObjectWrapper<>(operations);
        });

        // Each time the mark menu opens, every item's state is queried synchronously from the
        // server. The menu item's text doubles as the category sent to the server, so renaming an
        // item in FXML changes the request. The "制作文件" item uses its own finish query; for the
        // others, data "1" means already marked, and that item is disabled.
        signFinishButton.showingProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
            if (newValue) {
                ObservableList<MenuItem> stackPaneItems = signFinishButton.getItems();
                for (MenuItem menuItem : stackPaneItems) {
                    long bookId = pageParam.getBasicInfo().getBookId();
                    if (menuItem.getText().equals("制作文件")) {
                        boolean finish = bookSvc.getSignFinishDownload(bookId);
                        menuItem.setDisable(finish);
                    } else {
                        ClientResponse<String> resp = bookSvc.getSignDownload(bookId, menuItem.getText());
                        menuItem.setDisable(resp.getData().equals("1"));
                    }
                }
            }
        });
        // The cancel menu is the inverse of the mark menu: an item is enabled only when its
        // category is already marked.
        cancelSignFinishButton.showingProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
            if (newValue) {
                ObservableList<MenuItem> stackPaneItems = cancelSignFinishButton.getItems();
                for (MenuItem menuItem : stackPaneItems) {
                    long bookId = pageParam.getBasicInfo().getBookId();
                    if (menuItem.getText().equals("制作文件")) {
                        boolean finish = bookSvc.getSignFinishDownload(bookId);
                        menuItem.setDisable(!finish);
                    } else {
                        ClientResponse<String> resp = bookSvc.getSignDownload(bookId, menuItem.getText());
                        menuItem.setDisable(!resp.getData().equals("1"));
                    }
                }
            }
        });
        // Multiple selection is required because the search below selects every matching item at
        // once.
        treeTableView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        // Each keystroke clears the selection and walks the whole tree again, so only the current
        // text's matches end up selected.
        searchTextField.textProperty().addListener((InvalidationListener) observable -> {
            treeTableView.getSelectionModel().clearSelection();
            updateTreeItemSelection(treeTableView.getRoot(), searchTextField.getText());
        });

        // Builds the column picker from every column without the not_hideable style class. Columns
        // are identified by header text here, in onSelectTableColumns and in the default hidden
        // list, so two columns sharing a header would clash.
        treeTableView.getColumns().stream()
                .filter(col -> !col.getStyleClass().contains("not_hideable"))
                .map(TableColumnBase::getText)
                .forEach(colName -> {
                    CheckMenuItem menuItem = new CheckMenuItem(colName);
                    menuItem.setOnAction(this::onToggleTableColumn);
                    columnsMenu.getItems().add(menuItem);
                });

        hideColumns();

        // Every width change of every column saves the hidden-column setting, so dragging a column
        // edge triggers many saves.
        treeTableView.getColumns().forEach(col -> col.widthProperty().addListener((InvalidationListener) observable -> saveHiddenColumnNames()));

        // Deferred to a later pass of the FX application thread, so widths are restored after
        // initialize has returned.
        Platform.runLater(this::restoreColumnWidth);

        EventBus.getInstance().addEventListener(UINavigationEvent.class, this, null);
    }


    /**
     * Dispatches on the operation type and always returns null. Each confirm dialog is owned by
     * the page's window, and the asynchronous branches change pageParam's state map only when the
     * server call completes.
     */
    private Object onOperation(OperationParam<BookFsApiJson> operationParam) {
        String componentName = operationParam.getRowValue().getName();
        if (operationParam.getOperation() == Operation.SEND_BACK) {
            // Send-back asks for a remark and sends it with the component id. On success the map
            // entry is replaced by a copy with sendBack true and uploadFinished false; every other
            // field is carried over, so the status column shows the returned text on redraw.
            FXUtil.showConfirmWithRemarkInput(
                    resInfoRootPane.getScene().getWindow(), "确定要退回 \"" + componentName + "\" 吗?",
                    "备注:",
                    remark -> {
                        DownloadPageParam.CompTypeSettingFileUploadInfo compInfo = pageParam.getComponentStates().get(componentName);
                        if (compInfo != null) {
                            bookSvc.sendBack(
                                    compInfo.getComponentId(), remark,
                                    new InvocationCallback<ClientResponse<String>>() {
                                        @Override
                                        public void completed(ClientResponse<String> stringClientResponse) {
                                            pageParam.getComponentStates().put(componentName,
                                                    new DownloadPageParam.CompTypeSettingFileUploadInfo(
                                                            compInfo.getComponentId(), true, false, compInfo.isUploadAttachFinished(), compInfo.isUploadPrintShopAttachFinished(),
                                                            compInfo.getSendBackTime(), compInfo.getSendBackName(), compInfo.getSendBackClassfy(),compInfo.getTypeSetAttachSendBackName(),
                                                            compInfo.getTypeSetAttachSendBackTime(), compInfo.getTypeSetAttachSendBackClassify(),
                                                            compInfo.getPrintShopAttachsendBackTime(), compInfo.getPrintShopAttachsendBackName(),
                                                            compInfo.getPrintShopAttachsendBackClassfy(),
                                                            compInfo.getPrintShopStatus()
                                                    ));
                                            // Setting an empty CheckBoxTreeItem and then the
                                            // original root makes the table rebuild its rows and
                                            // rerun every cell value factory. The tree data itself
                                            // is unchanged; only the derived cell values are
                                            // recomputed from the updated map.
                                            TreeItem root = treeTableView.getRoot();
                                            treeTableView.setRoot(new CheckBoxTreeItem());
                                            treeTableView.setRoot(root);
                                        }

                                        @Override
                                        public void failed(Throwable throwable) {
                                            // On failure the map entry is left as it was, so the
                                            // displayed status does not change.
                                            throwable.printStackTrace();
                                        }
                                    }
                            );
                        }
                    }
            );
        } else if (operationParam.getOperation() == Operation.CANCEL_UPLOAD_TYPESETTING_ATTACH) {
            // The constructor's booleans are positional: component id, sendBack, uploadFinished,
            // attachment finished, print-shop attachment finished. This branch keeps the first two
            // and sets the typeset attachment to not finished and the print-shop attachment to
            // finished.
            FXUtil.showConfirmWithRemarkInput(
                    resInfoRootPane.getScene().getWindow(), "确定要退回 \"" + componentName + "\" 吗?",
                    "备注:",
                    remark -> {
                        DownloadPageParam.CompTypeSettingFileUploadInfo compInfo = pageParam.getComponentStates().get(componentName);
                        if (compInfo != null) {
                            bookSvc.cancelTypesetAttach(
                                    compInfo.getComponentId(),
                                    new InvocationCallback<ClientResponse<String>>() {
                                        @Override
                                        public void completed(ClientResponse<String> stringClientResponse) {
                                            pageParam.getComponentStates().put(componentName,
                                                    new DownloadPageParam.CompTypeSettingFileUploadInfo(
                                                            compInfo.getComponentId(), compInfo.isSendBack(), compInfo.isUploadFinished(), false, true,
                                                            compInfo.getSendBackTime(), compInfo.getSendBackName(), compInfo.getSendBackClassfy(),compInfo.getTypeSetAttachSendBackName(),
                                                            compInfo.getTypeSetAttachSendBackTime(), compInfo.getTypeSetAttachSendBackClassify(),
                                                            compInfo.getPrintShopAttachsendBackTime(), compInfo.getPrintShopAttachsendBackName(),
                                                            compInfo.getPrintShopAttachsendBackClassfy(),
                                                            compInfo.getPrintShopStatus()
                                                    ));
                                            TreeItem root = treeTableView.getRoot();
                                            treeTableView.setRoot(new CheckBoxTreeItem());
                                            treeTableView.setRoot(root);
                                        }

                                        @Override
                                        public void failed(Throwable throwable) {
                                            throwable.printStackTrace();
                                        }
                                    }
                            );
                        }
                    }
            );
        } else if (operationParam.getOperation() == Operation.CANCEL_UPLOAD_PRINTSHOP_ATTACH) {
            // The print-shop cancel needs the row's own id as well as the component name, because
            // the server and the order dialog look up distributed orders by both.
            long bookFsId = operationParam.getRowValue().getId();
            cancelPrintShopAttach(componentName, bookFsId);
        } else if (operationParam.getOperation() == Operation.RECHECK) {
            // Re-check runs only when both the make file and the final file ids are positive;
            // otherwise the click does nothing. The file map in the response is keyed by make file
            // name and gives the local File whose length and contents are checked.
            long makeFileId = operationParam.getRowValue().getMakeFileId();
            long finalFileId = operationParam.getRowValue().getFinalFileId();
            if (makeFileId > 0 && finalFileId > 0) {
                reviseService.getFileCheckIInfo(makeFileId, finalFileId, new InvocationCallback<ClientResponse<FileCheckInfoJson>>() {
                    @Override
                    public void completed(ClientResponse<FileCheckInfoJson> resp) {
                        try {
                            List<Pair<String, SameFileInfo>> fileCheckRes = new ArrayList<>();
                            List<Pair<String, File>> sameUploadFiles = new ArrayList<>();
                            sameUploadFiles.add(new Pair(operationParam.getRowValue().getMakeFileName(), resp.getData().getFileMap().get(operationParam.getRowValue().getMakeFileName())));
                            Map<String, String> finalFileCheckInfo = resp.getData().getFinalFileCheckInfo();
                            long filesLen = resp.getData().getFileMap().get(operationParam.getRowValue().getMakeFileName()).length();
                            FileCheckTask fileCheckTask = new FileCheckTask(filesLen, sameUploadFiles, finalFileCheckInfo, fileCheckRes);
                            // The callback thread starts the check task on a new thread and waits
                            // for it with join, so the check result is ready before it is sent to
                            // the server.
                            Thread thread = new Thread(fileCheckTask);
                            thread.start();
                            thread.join();
                            // Exactly one file was submitted, so the first entry of fileCheckRes
                            // holds its result.
                            int result = fileCheckRes.get(0).getValue().getCheckResult();
                            reviseService.updateFileCheckResult(finalFileId, result, new InvocationCallback<ClientResponse<Integer>>() {
                                @Override
                                public void completed(ClientResponse<Integer> integerClientResponse) {
                                    FXUtil.showAlert(Alert.AlertType.INFORMATION, resInfoRootPane.getScene().getWindow(),
                                            "重新校验完成，校验结果:" + (result == 0 ? "未校验" : (result == 1 ? "一致" : (result == 2 ? "不一致" : "未校验"))));
                                    TreeItem<BookFsApiJson> root = treeTableView.getRoot();
                                    treeTableView.setRoot(new CheckBoxTreeItem());
                                    treeTableView.setRoot(root);
                                }

                                @Override
                                public void failed(Throwable throwable) {
                                    FXUtil.showAlert(Alert.AlertType.ERROR, resInfoRootPane.getScene().getWindow(), "更新校验结果失败，请联系技术人员！");
                                }
                            });
                        } catch (Exception e) {
                            // Any failure while reading the response or checking the file,
                            // including a missing map entry, is only printed, and no alert is
                            // shown.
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
            // Any operation other than the four handled above opens the typesetting sheet for the
            // row's task number; the task number is passed as both arguments.
            TypesetSheetViewController.showPrintSheet(operationParam.getRowValue().getTaskNo(),
                    operationParam.getRowValue().getTaskNo(), "", false);
        }
        return null;
    }

    /**
     * The application config decides the flow. With "0", a dialog lists the distributed print
     * orders for this row and component, and that dialog handles the cancel. Any other value gives
     * a plain confirm, then cancels with an empty order list. On success the entry is rewritten
     * with the typeset attachment finished and the print-shop attachment not finished.
     */
    public void cancelPrintShopAttach(String componentName, long bookFsId) {
        ClientResponse<String> flag = userInfoService.getApplicationConfig("PRINTER_DELETE_OTHER_ORDER");
        if (flag != null && flag.getData().equals("0")) {
            FXMLHelper.LoadResult loadRes = FXMLHelper.loadFXML(getClass(), "/fxml/resinfo/ResourceInfoReBackOrder.fxml");
            ResourceInfoReBackOrderController controller = (ResourceInfoReBackOrderController) loadRes.getController();
            ClientResponse<List<DistributedPrintingViewJson>> resp = orderService.getDistributedPrintingViewJsonList(bookFsId, componentName);
            // The order dialog opens only when the list request returns code 0; any other response
            // shows nothing.
            if (resp != null && resp.getCode() == 0) {
                DownloadPageParam.CompTypeSettingFileUploadInfo compInfo = pageParam.getComponentStates().get(componentName);
                controller.showDialog(resInfoRootPane.getScene().getWindow(), resp.getData(), pageParam, compInfo, componentName, bookFsId);
            }
        } else {
            boolean r = FXUtil.showConfirm(treeTableView.getScene().getWindow(), "确定要退回 \"" + componentName + "\" 吗?");
            if (r) {
                DownloadPageParam.CompTypeSettingFileUploadInfo compInfo = pageParam.getComponentStates().get(componentName);
                if (compInfo != null) {
                    bookSvc.cancelPrintShopAttach(compInfo.getComponentId(), bookFsId, Collections.EMPTY_LIST, new InvocationCallback<ClientResponse<String>>() {
                        @Override
                        public void completed(ClientResponse<String> stringClientResponse) {
                            pageParam.getComponentStates().put(componentName,
                                    new DownloadPageParam.CompTypeSettingFileUploadInfo(
                                            compInfo.getComponentId(), compInfo.isSendBack(), compInfo.isUploadFinished(), true, false,
                                            compInfo.getSendBackTime(), compInfo.getSendBackName(), compInfo.getSendBackClassfy(),compInfo.getTypeSetAttachSendBackName(),
                                            compInfo.getTypeSetAttachSendBackTime(), compInfo.getTypeSetAttachSendBackClassify(),
                                            compInfo.getPrintShopAttachsendBackTime(), compInfo.getPrintShopAttachsendBackName(),
                                            compInfo.getPrintShopAttachsendBackClassfy(), compInfo.getPrintShopStatus()
                                    ));
                            TreeItem<BookFsApiJson> root = treeTableView.getRoot();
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
        }

    }

    /**
     * Opens the download-person dialog for one row. setBookId receives the row's own id and node
     * type, not the page's book id.
     */
    private void showMoreDownloadPerson(BookFsApiJson bookFs) {
        FXMLHelper.LoadResult result = FXMLHelper.loadFXML(getClass(), "/fxml/publisher/DownLoaderMessage.fxml");
        DownLoaderMessageController controller = (DownLoaderMessageController) result.getController();
        long bookFsId = bookFs.getId();
        int nodeType = bookFs.getNodeType();
        controller.setBookId(bookFsId, nodeType);
        controller.showDialog(resInfoRootPane.getScene().getWindow());
    }

    /**
     * Loads, synchronously, the material-file entries for the one component named in the page's
     * basic info, and stores them in the param before it becomes pageParam.
     */
    private void getMaterialDownloadFsList(DownloadPageParam param) {
        long bookId = param.getBasicInfo().getBookId();
        String componentName = param.getBasicInfo().getComponentName();
        FileService fileService = ServiceFactory.defaultInstance().getServiceImpl(FileService.class);
        List<BookFsApiJson> bookFsList = fileService.getBookfsListByNodeTypeAndCompList(bookId, NodeType.MATERIALFILE.getValue(), Collections.singletonList(componentName)).getData();
        param.setBookFsList(bookFsList);

    }

    /**
     * The basic info's id keys the proof file request, and the result's book file list replaces
     * the param's list.
     */
    private void getProofFileDownloadFsList(DownloadPageParam param) {
        DownloadPageParam.OrderBasicInfo basicInfo = param.getBasicInfo();
        int id = basicInfo.getId();
        OrderClientService orderClientService = ServiceFactory.defaultInstance().getServiceImpl(OrderClientService.class);
        ClientResponse<DistributedPrintingViewJson> distributedFs = orderClientService.getProofDownloadFsList(id);
        param.setBookFsList(distributedFs.getData().getBookFsList());
    }

    // 添加事件处理函数
    @Override
    public void onEvent(UINavigationEvent event) {
        // The back action hands a null param: the page reloads what it showed in that mode.
        if (event.getParam() != null) {
            // The event's param is cast by mode below, so a stored event must carry the param type
            // its mode expects.
            shownEvents.put(event.getUIMode(), event);
        } else if ((event = shownEvents.get(event.getUIMode())) == null) {
            return;
        }
        // Material mode hides the status, sign-person, resource-status and operation columns and
        // both mark menus. It loads the file list first and assigns pageParam before refresh,
        // because refresh reads it.
        if (event.getUIMode() == UIMode.MATERIAL_DOWNLOAD) {
            DownloadPageParam param = (DownloadPageParam) event.getParam();
            DownloadPageParam.OrderBasicInfo basicInfo = param.getBasicInfo();
            statusTreeTableColumn.setVisible(false);
            signDownloadPersonTreeTableColumn.setVisible(false);
            resourceStatusTreeTableColumn.setVisible(false);
            operationTreeTableColumn.setVisible(false);
            signFinishButton.setVisible(false);
            cancelSignFinishButton.setVisible(false);
            getMaterialDownloadFsList(param);
            // The mode here is MATERIAL_DOWNLOAD, so this evaluates to false and the order detail
            // button is hidden.
            orderDetailButton.setVisible(event.getUIMode() == UIMode.PROOF_FILE_DOWNLOAD);
            pageParam = param;
            refresh();
        } else if (event.getUIMode() == UIMode.PROOF_FILE_DOWNLOAD) {
            statusTreeTableColumn.setVisible(false);
            signDownloadPersonTreeTableColumn.setVisible(false);
            resourceStatusTreeTableColumn.setVisible(false);
            operationTreeTableColumn.setVisible(false);
            signFinishButton.setVisible(false);
            cancelSignFinishButton.setVisible(false);
            orderDetailButton.setVisible(event.getUIMode() == UIMode.PROOF_FILE_DOWNLOAD);
            DownloadPageParam param = (DownloadPageParam) event.getParam();
            getProofFileDownloadFsList(param);
            pageParam = param;
            refresh();
        } else if (event.getUIMode() == UIMode.BOOK_RESOURCE_DOWNLOAD) {
            if (GlobalVars.hasPermission(Permission.出版_下载标记)) {
                signFinishButton.setVisible(true);
                cancelSignFinishButton.setVisible(true);
            }
            if (GlobalVars.hasPermission(Permission.出版_制作文件)) {
                typeSettingFileMenuItem.setVisible(true);
                cancelTypeSettingFileMenuItem.setVisible(true);
            }
            if (GlobalVars.hasPermission(Permission.出版_一校一次文件)) {
                firstVersionFileMenuItem.setVisible(true);
                cancelFirstVersionFileMenuItem.setVisible(true);
            }
            if (GlobalVars.hasPermission(Permission.出版_终稿文件)) {
                finalVersionFileMenuItem.setVisible(true);
                cancelFinalVersionFileMenuItem.setVisible(true);
            }
            if (GlobalVars.hasPermission(Permission.出版_排版附件)) {
                typeSetAttachMenuItem.setVisible(true);
                cancelTypeSetAttachMenuItem.setVisible(true);
            }
            if (GlobalVars.hasPermission(Permission.出版_印厂附件)) {
                printShopAttachMenuItem.setVisible(true);
                cancelPrintShopAttachMenuItem.setVisible(true);
            }
            BookResourceDownloadParam bookResourceDownloadParam = (BookResourceDownloadParam) event.getParam();
            int bookId = bookResourceDownloadParam.getBookId();
            String downloadType = bookResourceDownloadParam.getType();
            boolean isShareDownload = bookResourceDownloadParam.isShareDownload();

            try {
                ClientResponse<BookDetail> resp;
                // "typesetDesignDownload" loads resources through the component-id lookup; every
                // other type uses the book-id lookup with the share flag.
                if ("typesetDesignDownload".equals(downloadType)) {
                    resp = typeSettingFileService.getBookResoucesByComponmentId(bookId);
                } else {
                    resp = typeSettingFileService.getBookResoucesById(bookId, isShareDownload);
                }

                // A load succeeds only with code 0 and non-null data. Otherwise pageParam is
                // cleared and the page refreshed to blank before the error alert, so old data is
                // not left on screen under the message.
                if (resp.getCode() == 0 && resp.getData() != null) {
                    pageParam = new DownloadPageParam(resp.getData(), isShareDownload);
                    refresh();
                } else {
                    pageParam = null;
                    refresh();
                    FXUtil.showAlert(Alert.AlertType.ERROR, resInfoRootPane.getScene().getWindow(), resp.getMessage());
                }
            } catch (Exception e) {
                e.printStackTrace();
                pageParam = null;
                refresh();
                FXUtil.showAlert(Alert.AlertType.ERROR, resInfoRootPane.getScene().getWindow(), "获取图书文件资源数据失败！");
            }
        }
    }

    /**
     * Depth-first walk that selects every item whose name contains the text, ignoring case. Null
     * or empty text, or an item without a value, selects nothing, but the walk still visits every
     * child.
     */
    private void updateTreeItemSelection(TreeItem<BookFsApiJson> treeItem, String text) {
        BookFsApiJson resFsItem = treeItem.getValue();
        if (!(text == null || text.equals("") || resFsItem == null) && resFsItem.getName().toLowerCase().contains(text.toLowerCase())) {
            treeTableView.getSelectionModel().select(treeItem);
        }
        for (TreeItem<BookFsApiJson> childTreeItem : treeItem.getChildren()) {
            updateTreeItemSelection(childTreeItem, text);
        }
    }


    /**
     * Labels are cleared and the tree is refreshed with null before pageParam is checked, so a
     * null pageParam leaves an empty header.
     */
    private void refresh() {
        orderISBNLabel.setText("");
        bookNumberLabel.setText("");
        additionalCodeLabel.setText("");
        bookEditionLabel.setText("");
        printItemNameLabel.setText("");
        handOutTimeLabel.setText("");
        handOutTimeInfo.setVisible(false);
        handOutTimeLabel.setVisible(false);

        onRefreshResourceFsTree(null);
        if (pageParam != null) {
            printItemNameLabel.setText(pageParam.getBasicInfo().getBookName());
            orderISBNLabel.setText(pageParam.getBasicInfo().getISBN());
            additionalCodeLabel.setText(pageParam.getBasicInfo().getAdditionalCode());
            bookEditionLabel.setText(pageParam.getBasicInfo().getBookEdition());
            bookNumberLabel.setText(pageParam.getBasicInfo().getBookNumber());
            // The hand-out time text is filled only for pages other than the book-resource page.
            if (pageParam.getPageType() != DownloadPageParam.DownloadPageType.BOOK_RESOURCE_FILES) {
                Calendar createTime = pageParam.getBasicInfo().getCreateTime();
                handOutTimeLabel.setText(createTime == null ? "" : Util.DEFAULT_DATE_TIME_FORMAT.get().format(createTime.getTime()));
            } else {
                handOutTimeInfo.setVisible(false);
                handOutTimeLabel.setVisible(false);
            }
            // Shared downloads never show the mark or cancel menus, whatever permissions set
            // earlier.
            if (pageParam.isShareDownload()) {
                signFinishButton.setVisible(false);
                cancelSignFinishButton.setVisible(false);
            }
            // When all files already exist the stored list is shown directly; otherwise the
            // order's files are fetched again from the server.
            if (pageParam.getAllFileExist()) {
                onRefreshResourceFsTree(pageParam.getBookFsList());
            } else {
                refreshOrderFile();
            }

        }
        // Runs on every refresh, including when pageParam is null.
        updateFileCountDisplay();
    }

    /**
     * Synchronous reload of the order's files. The encryption-finished flag becomes the new
     * allFileExist, and the tree is shown even when encryption is incomplete, followed by an alert
     * asking the user to refresh later.
     */
    private void refreshOrderFile() {
        ClientResponse<DistributedPrintingViewJson> resp = orderService.getOrderFiles(pageParam.getBasicInfo().getId());
        if (resp.getCode() == 0 && resp.getData() != null) {
            pageParam.setAllFileExist(resp.getData().getFileEncryptFinished());
            pageParam.setBookFsList(resp.getData().getBookFsList());
            onRefreshResourceFsTree(pageParam.getBookFsList());
            if (!pageParam.getAllFileExist()) {
                FXUtil.showAlert(Alert.AlertType.INFORMATION, treeTableView.getScene().getWindow(), "该印制单文件资源还未全部加密完成，请稍后继续刷新！");
            }
        } else {
            // On failure the tree keeps whatever the null refresh in refresh left.
            FXUtil.showAlert(Alert.AlertType.ERROR, treeTableView.getScene().getWindow(), "获取印制单相关文件资源失败");
        }
    }

    /**
     * A cancelled directory chooser returns null and nothing happens. The download folder name is
     * the order number plus "_" when there is one, then the name built from the book fields.
     * Example: order "A1" with built name "X" gives "A1_X"; with no order number it gives "X".
     */
    @FXML
    protected void onDownload() {
        File dir = ResourceListController.chooseDownloadDir(treeTableView.getScene().getWindow());
        if (dir != null) {
            String orderNo = pageParam.getBasicInfo().getOrderNo();
            String bookName = pageParam.getBasicInfo().getBookName();
            String isbn = pageParam.getBasicInfo().getISBN();
            String additionCode = pageParam.getBasicInfo().getAdditionalCode();
            String bookNumber = pageParam.getBasicInfo().getBookNumber();
            String bookEdition = pageParam.getBasicInfo().getBookEdition();
            String additionName = pageParam.getBasicInfo().getAdditionName();
            String printTimes = pageParam.getBasicInfo().getPrintTimes();
            bookName = ResourceListController.replaceIllegalChars(bookName);
            String fileName = ResourceListController.downloadFileNameReplace(bookName, isbn, additionCode, bookNumber, bookEdition, additionName, printTimes);
            File rootDir = new File(dir, (orderNo == null ? "" : orderNo + "_") + fileName);
            // Remembers the chosen folder under the "DownloadOrderChooser" key for the next
            // chooser.
            FileChooserManager.getInstance().setInitialDirectory("DownloadOrderChooser", dir);
            // Display paths start from the book name shown in the header label.
            String path = printItemNameLabel.getText();
            List<DownloadTaskResource> downloadResources = new ArrayList<>();
            StringBuilder rootDisplayName = new StringBuilder();
            // The walk starts at the root's children, so the root item itself is never collected.
            // Each child is cast to CheckBoxTreeItem.
            List<TreeItem<BookFsApiJson>> resFSItems = treeTableView.getRoot().getChildren();
            List<BookFsApiJson> bookFsList = new ArrayList<>();
            List<Permission> permissions = new ArrayList<>();
            for (TreeItem<BookFsApiJson> resFSItem : resFSItems) {
                collectDownloadResources(rootDir, path, rootDisplayName, (CheckBoxTreeItem<BookFsApiJson>) resFSItem, downloadResources, bookFsList, permissions);
            }

            if (!downloadResources.isEmpty()) {
                DownloadResourceTask downloadResTask = new DownloadResourceTask(rootDisplayName.toString(), downloadResources, rootDir);
                Window window = resInfoRootPane.getScene().getWindow();
                // After the task reaches DOWNLOAD_FINISHED, the user is asked to mark the
                // collected entries, but only if they hold any collected permission and the
                // download is not shared. Platform.runLater puts the confirm dialog on the FX
                // application thread, which JavaFX requires for showing dialogs.
                downloadResTask.taskStateProperty().addListener((observable, oldState, newState) -> {
                    if (newState == TaskState.DOWNLOAD_FINISHED) {
                        boolean flag = GlobalVars.hasAnyPermission(permissions);
                        if (flag & !(pageParam.isShareDownload())) {
                            Platform.runLater(() -> {
                                if (FXUtil.showConfirm(window, "下载完成后是否要标记")) {
                                    bookSvc.isSign(bookFsList);
                                }
                            });
                        }
                    }
                });
                EventBus.getInstance().fireEvent(new TaskEvent(1, downloadResTask));
            } else {
                // Shown when no checked item is a real file, which also covers checked folders
                // that are empty.
                FXUtil.showAlert(Alert.AlertType.WARNING, treeTableView.getScene().getWindow(), "请选择下载文件");
            }

        }
    }

    /**
     * Shows a dialog of component and download-type checkboxes. A type of 1 labels the button as
     * mark, 0 as cancel, and any other value leaves the label empty.
     */
    private void showAuthorityList(DownTypeAndComJson downTypeAndComJson, int userId, long bookId, int permissionId, String tips, int type) {

        Window ownerWindow = resInfoRootPane.getScene().getWindow();
        List<RoleDownTypeJson> roleDownTypeJsons = downTypeAndComJson.getDownTypeJsons();
        List<RoleComponentJson> roleComponentJsons = downTypeAndComJson.getRoleComponentJsons();
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle(GlobalVars.replaceCustomName("细化到${selfDefinedComponent}以及下载类型"));
        dialog.initOwner(resInfoRootPane.getScene().getWindow());
        VBox content = new VBox();
        content.setPrefWidth(600);
        FXMLHelper.LoadResult r = FXMLHelper.loadFXML(getClass(), "/fxml/resinfo/AuthorityComponent.fxml");
        content.getChildren().add(r.getNode());
        AuthorityComponentController c = (AuthorityComponentController) r.getController();

        c.setComponents(roleComponentJsons);
        c.setDownTypes(roleDownTypeJsons);
        dialog.getDialogPane().setContent(content);
        String buttonName = "";
        if (type == 1) {
            buttonName = "确定标记";
        } else {
            if (type == 0) {
                buttonName = "确定取消标记";
            }

        }
        ButtonType confirmButtonType = new ButtonType(buttonName, ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().setAll(confirmButtonType, ButtonType.CLOSE);

        Button confirmButton = (Button) dialog.getDialogPane().lookupButton(confirmButtonType);
        // An event filter on the confirm button consumes the action so the dialog stays open. The
        // dialog closes only when downloadSign reports success; on failure the tips alert shows
        // and the user can change the selection.
        confirmButton.addEventFilter(ActionEvent.ACTION, event -> {
            DownTypeAndComJson downTypeAndComJson1 = new DownTypeAndComJson();
            ObservableList<Node> componentChildren = c.componentPane.getChildren();
            List<RoleComponentJson> com = new ArrayList<>();
            // Every child of the pane is cast to CheckBox. A checked box without user data is
            // skipped, so only boxes that carry a component or type object are sent.
            for (Node node : componentChildren) {
                if (((CheckBox) node).isSelected()) {
                    RoleComponentJson roleComponentJson = ((CheckBox) node).getUserData() == null ? null : (((RoleComponentJson) ((CheckBox) node).getUserData()));
                    if (roleComponentJson != null) {
                        com.add(roleComponentJson);
                    }
                }
            }
            downTypeAndComJson1.setRoleComponentJsons(com);
            ObservableList<Node> downChildren = c.downTypePane.getChildren();
            List<RoleDownTypeJson> down = new ArrayList<>();
            for (Node node : downChildren) {
                if (((CheckBox) node).isSelected()) {
                    RoleDownTypeJson roleDownTypeJson = ((CheckBox) node).getUserData() == null ? null : (((RoleDownTypeJson) ((CheckBox) node).getUserData()));
                    if (roleDownTypeJson != null) {
                        down.add(roleDownTypeJson);
                    }
                }
            }
            downTypeAndComJson1.setDownTypeJsons(down);
            event.consume();//不关闭对话框
            boolean finish = bookSvc.downloadSign(userId, bookId, permissionId, type, downTypeAndComJson1);
            if (finish) {
                dialog.close();
            } else {
                FXUtil.showAlert(Alert.AlertType.ERROR, ownerWindow, tips);
            }
        });
        dialog.showAndWait();
    }


    /**
     * Maps the clicked menu item to its category label, confirm text, error text and permission,
     * with type 1 meaning mark. A source that matches no item does nothing.
     */
    @FXML
    protected void onSignFinishDownload(ActionEvent event) {
        Object evtSrc = event.getSource();

        int userId = GlobalVars.getLoginUserId();
        long bookId = pageParam.getBasicInfo().getBookId();
        if (evtSrc == firstVersionFileMenuItem) {
            downLoadSign(userId, bookId, "一校一次文件", "是否将该图书一校一次文件标记为“已下载”？", "此校次未提交，不能标记", Permission.出版_一校一次文件.getValue(), 1);
        } else if (evtSrc == finalVersionFileMenuItem) {
            downLoadSign(userId, bookId, "终稿文件", "是否将该图书终稿文件标记为“已下载”？", GlobalVars.replaceCustomName("该${selfDefinedComponent}未分发，不能标记"), Permission.出版_终稿文件.getValue(), 1);

        } else if (evtSrc == typeSettingFileMenuItem) {
            downLoadSign(userId, bookId, "制作文件", "是否将该图书制作文件标记为“已下载”？", GlobalVars.replaceCustomName("该${selfDefinedComponent}未分发，不能标记"), Permission.出版_制作文件.getValue(), 1);
        } else if (evtSrc == typeSetAttachMenuItem) {
            downLoadSign(userId, bookId, "排版附件", "是否将该图书排版附件标记为“已下载”？", "该排版附件未上传，不能标记", Permission.出版_排版附件.getValue(), 1);

        } else if (evtSrc == printShopAttachMenuItem) {
            downLoadSign(userId, bookId, "印厂附件", "是否将该图书印厂附件标记为“已下载”？", "该印厂附件未上传，不能标记", Permission.出版_印厂附件.getValue(), 1);
        }
    }

    /**
     * When refinement is off for the permission, a confirm dialog leads to the finish marker for
     * permission 201, a per-category mark for other permissions with type 1, or a cancel for type
     * 0. The context text shows when the server reports failure. When refinement is on, the
     * component and type options are fetched and the refined dialog takes over.
     */
    private void downLoadSign(int userId, long bookId, String remainTobeDone, String tips, String context, int permissionId, int type) {
        boolean flag = bookSvc.isThining(permissionId);
        if (!flag) {
            if (FXUtil.showConfirm(resInfoRootPane.getScene().getWindow(), tips)) {
                boolean finish = false;
                if (type == 1) {
                    // 权限201走下载完成标记接口
                    if (permissionId == 201) {
                        finish = bookSvc.signFinishDownload(userId, bookId);
                    } else {
                        finish = bookSvc.signDownload(userId, bookId, remainTobeDone);
                    }
                } else {
                    finish = bookSvc.cancelSignDownload(userId, bookId, remainTobeDone);
                }
                if (!finish) {
                    FXUtil.showAlert(Alert.AlertType.ERROR, resInfoRootPane.getScene().getWindow(), context);
                }
            }
        } else {
            ClientResponse<DownTypeAndComJson> resp = bookSvc.getDownTypeAndCom(permissionId);
            showAuthorityList(resp.getData(), userId, bookId, permissionId, context, type);
        }
    }


    /**
     * Only selected checkboxes are visited, and the walk stops at any unselected item. Real files
     * (fileId above 0) become download entries; other nodes mark categories on the server and then
     * recurse into their children. bookFsList and permissions gather what onDownload may later ask
     * to mark.
     */
    private void collectDownloadResources(File dir, String displayPath, StringBuilder rootDisplayName, CheckBoxTreeItem<BookFsApiJson> treeItem, List<DownloadTaskResource> downloadItems, List<BookFsApiJson> bookFsList, List<Permission> permissions) {
        if (treeItem.isSelected()) {
            BookFsApiJson res = treeItem.getValue();
            if (res != null && res.getFileId() > 0) {
                // The first file found sets the task's display name to its folder path, so
                // rootDisplayName reflects the first checked file in walk order.
                if (downloadItems.isEmpty()) {
                    rootDisplayName.append(displayPath);
                }
                File file = new File(dir, res.getName());
                // A name that resolves outside the target folder, such as "../x", gives no entry
                // and is not created on disk.
                if (!isInsideDir(dir, file)) {
                    return;
                }
                file.getParentFile().mkdirs();
                // Print-file pages tie each entry to the order id; other pages pass -1.
                if (pageParam.getPageType() == DownloadPageParam.DownloadPageType.PRINT_FILES) {
                    downloadItems.add(new DownloadTaskResource(pageParam.getBasicInfo().getId(), res.getId(), res.getFileSize(), res.getMD5(), file, displayPath + "/" + res.getName()));
                } else {
                    downloadItems.add(new DownloadTaskResource(-1, res.getId(), res.getFileSize(), res.getMD5(), file, displayPath + "/" + res.getName()));
                }
            } else if (res != null) {

                // Component items register their marks as soon as they are collected, before any
                // file downloads. A proof item is marked only when the server reports "一校一次" as
                // its version. Material items notify the server directly, and typesetting items
                // are only recorded for the later question.
                if (isComponentTreeItem(treeItem)) {
                    String componentName = res.getName();
                    long componentBookFsId = res.getId();
                    int nodeType = res.getNodeType();
                    // 类型为一校一次时 获取版次  只修改一校一次标记的状态
                    if (nodeType == NodeType.CUR_PROOF_FILE.getValue()) {
                        ClientResponse<String> resp = bookSvc.getVersionNo(componentName, componentBookFsId, "一校一次");
                        if (resp.getData() != null && resp.getData().equals("一校一次")) {
                            bookFsList.add(res);
                            bookSvc.signDownInsert(componentName, componentBookFsId, "一校一次");
                            permissions.add(Permission.出版_一校一次文件);
                        }
                    } else if (nodeType == NodeType.FINAL_PRODUCT_FILE.getValue()) {
                        bookSvc.signDownInsert(componentName, componentBookFsId, "终稿文件");
                        bookFsList.add(res);
                        permissions.add(Permission.出版_终稿文件);
                    } else if (nodeType == NodeType.TYPESET_ATTACHMENT.getValue()) {
                        bookSvc.signDownInsert(componentName, componentBookFsId, "排版附件");
                        bookFsList.add(res);
                        permissions.add(Permission.出版_排版附件);
                    } else if (nodeType == NodeType.PRINTSHOP_ATTACHMENT.getValue()) {
                        bookSvc.signDownInsert(componentName, componentBookFsId, "印厂附件");
                        bookFsList.add(res);
                        permissions.add(Permission.出版_印厂附件);
                    } else if (nodeType == NodeType.MATERIALFILE.getValue()) {

                        //通知素材下载完成
                        bookSvc.notifyMaterialFinishDownload((int) componentBookFsId, componentName);
                    } else if (nodeType == NodeType.TYPESETTINGFILE.getValue()) {
                        permissions.add(Permission.出版_制作文件);
                        bookFsList.add(res);
                    }
                } else {
                    // A finished-archive child of a component named "一校一次" is marked against its
                    // parent component's name.
                    if (isComponentTreeItem(treeItem.getParent())) {
                        BookFsApiJson parentComponentRes = treeItem.getParent().getValue();
                        String versionNo = res.getName();
                        if (res.getNodeType() == NodeType.FINISHED_FILE_ARCHIVE.getValue() && versionNo.equals("一校一次")) {
                            bookSvc.signDownInsert(parentComponentRes.getName(), res.getId(), versionNo);
                            bookFsList.add(res);
                            permissions.add(Permission.出版_一校一次文件);
                        }
                    }

                }
                // Each child goes into a subfolder named after this node, and the display path
                // grows by the same name. A name that escapes the folder skips the whole subtree.
                for (TreeItem<BookFsApiJson> childTreeItem : treeItem.getChildren()) {
                    File subDir = new File(dir, res.getName());
                    if (!isInsideDir(dir, subDir)) {
                        continue;
                    }
                    String subDirDispPath = displayPath + "/" + res.getName();
                    collectDownloadResources(subDir, subDirDispPath, rootDisplayName, (CheckBoxTreeItem<BookFsApiJson>) childTreeItem, downloadItems, bookFsList, permissions);
                }
            }
        }
    }

    /**
     * Both paths are made absolute and normalized, so "." and ".." parts are resolved but symlinks
     * are not. startsWith compares whole path elements: "/d/a" is inside "/d", but "/d2" is not,
     * and "/d" itself is rejected.
     */
    private static boolean isInsideDir(File dir, File file) {
        Path base = dir.toPath().toAbsolutePath().normalize();
        Path target = file.toPath().toAbsolutePath().normalize();
        return !target.equals(base) && target.startsWith(base);
    }

    /**
     * A component item is one whose parent has a value with parentId 0 or less, meaning the parent
     * is a top-level category. This is looser than the status column, which tests for exactly -1.
     */
    private boolean isComponentTreeItem(TreeItem<BookFsApiJson> treeItem) {
        return treeItem != null && treeItem.getParent() != null
                && treeItem.getParent().getValue() != null
                && treeItem.getParent().getValue().getParentId() <= 0;
    }


    /**
     * Same mapping as the mark handler, but with type 0 so downLoadSign cancels. The confirm texts
     * are the same ones the mark handler uses.
     */
    @FXML
    protected void onCancelSignFinishDownload(ActionEvent event) {
        Object evtSrc = event.getSource();
        int userId = GlobalVars.getLoginUserId();
        long bookId = pageParam.getBasicInfo().getBookId();
        if (evtSrc == cancelFirstVersionFileMenuItem) {
            downLoadSign(userId, bookId, "一校一次文件", "是否将该图书一校一次文件标记为“已下载”？", "此校次未提交，不能取消标记", Permission.出版_一校一次文件.getValue(), 0);
        } else if (evtSrc == cancelFinalVersionFileMenuItem) {
            downLoadSign(userId, bookId, "终稿文件", "是否将该图书终稿文件标记为“已下载”？", GlobalVars.replaceCustomName("该${selfDefinedComponent}未分发，不能取消标记"), Permission.出版_终稿文件.getValue(), 0);
        } else if (evtSrc == cancelTypeSettingFileMenuItem) {
            downLoadSign(userId, bookId, "制作文件", "是否将该图书制作文件标记为“已下载”？", GlobalVars.replaceCustomName("该${selfDefinedComponent}未分发，不能取消标记"), Permission.出版_制作文件.getValue(), 0);
        } else if (evtSrc == cancelTypeSetAttachMenuItem) {
            downLoadSign(userId, bookId, "排版附件", "是否将该图书排版附件标记为“已下载”？", "该排版附件未上传，不能取消标记", Permission.出版_排版附件.getValue(), 0);

        } else if (evtSrc == cancelPrintShopAttachMenuItem) {
            downLoadSign(userId, bookId, "印厂附件", "是否将该图书印厂附件标记为“已下载”？", "该印厂附件未上传，不能取消标记", Permission.出版_印厂附件.getValue(), 0);
        }
    }

    @FXML
    protected void onOrderDetail() {
        // Only print-file pages have an order to show; on other page types the button does
        // nothing.
        if (pageParam.getPageType() == DownloadPageParam.DownloadPageType.PRINT_FILES) {
            PrintSheetController.showPrintSheet(pageParam.getBasicInfo().getId(), pageParam.getBasicInfo().getOrderNo());
        }
    }


    @FXML
    protected void onGoBack() {
        // A null param is the back signal: this controller replays the event it stored for that
        // mode, and other listeners get the same event.
        EventBus.getInstance().fireEvent(new UINavigationEvent(null));
    }

    @FXML
    void onSelectTableColumns(ActionEvent event) {
        // Check marks are synced to visibility by header text each time the menu opens. On
        // print-file and material pages, four items are also hidden, and nothing here shows them
        // again.
        Set<String> visibleColumnNameSet = treeTableView.getColumns().stream()
                .filter(TableColumnBase::isVisible)
                .map(TableColumnBase::getText)
                .collect(Collectors.toSet());
        columnsMenu.getItems().forEach(menuItem -> {
            //印制文件和素材文件不显示下载标记人、状态、资源状态、操作列
            if (pageParam.getPageType() == DownloadPageParam.DownloadPageType.PRINT_FILES || pageParam.getPageType() == DownloadPageParam.DownloadPageType.MATERIAL_FILES) {
                if (menuItem.getText().equals(signDownloadPersonTreeTableColumn.getText())
                        || menuItem.getText().equals(statusTreeTableColumn.getText())
                        || menuItem.getText().equals(resourceStatusTreeTableColumn.getText())
                        || menuItem.getText().equals(operationTreeTableColumn.getText())) {
                    menuItem.setVisible(false);
                }
            }
            ((CheckMenuItem) menuItem).setSelected(visibleColumnNameSet.contains(menuItem.getText()));
        });
        // The menu opens directly below the control that was clicked.
        columnsMenu.show((Node) event.getSource(), Side.BOTTOM, 0, 0);
    }

    @Override
    protected String getColumnSettingName() {
        return "ResourceInfoTableHiddenColumns";
    }

    /**
     * The default is a comma-joined list of header texts. The download-department header depends
     * on a global name set in initialize, so this default changes with that setting.
     */
    @Override
    protected String getDefaultHiddenColumns() {
        return downloadDepartTreeTableColumn.getText() + "," + downloadPersonTreeTableColumn.getText() + "," +
                signDownloadPersonTreeTableColumn.getText() + "," + resourceStatusTreeTableColumn.getText();
    }
}
