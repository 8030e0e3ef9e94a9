/*
 * Controller for the resource in-store view of one book. On a RESOURCE_INSTORE navigation event it
 * fetches the book's detail synchronously, shows the name, ISBN and additional code, and passes
 * the file tree to the inherited tree-building and file-count methods. The user ticks items in the
 * check-box tree, and typing in the search field selects matching rows. inStore walks the ticked
 * items to gather files with their display paths and statuses, asks for confirmation when one
 * already has status 5, and then fires a task event carrying a ResourceInStorgeTask.
 */
package com.galvovex.cloudplatform.client.ui.common.resinfo;

import com.galvovex.cloudplatform.client.common.GlobalVars;
import com.galvovex.cloudplatform.client.common.event.EventBus;
import com.galvovex.cloudplatform.client.common.event.EventListener;
import com.galvovex.cloudplatform.client.common.util.FXUtil;
import com.galvovex.cloudplatform.client.common.util.Util;
import com.galvovex.cloudplatform.client.ui.common.main.UIMode;
import com.galvovex.cloudplatform.client.ui.common.main.header.UINavigationEvent;
import com.galvovex.cloudplatform.client.ui.common.tasklist.TaskEvent;
import com.galvovex.cloudplatform.client.ui.common.tasklist.task.instorge.ResourceInStorgeTask;
import com.galvovex.cloudplatform.client.ui.common.tasklist.task.instorge.ResourceInStorgeTaskResource;
import com.galvovex.mrp.web.jsonEntity.BookDetail;
import com.galvovex.mrp.web.jsonEntity.MediaJson;
import com.galvovex.mrp.web.jsonEntity.client.BookFsApiJson;
import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.beans.InvalidationListener;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.CheckBoxTreeItem;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableRow;
import javafx.scene.layout.BorderPane;
import javafx.stage.Window;

public class ResourceInStoreController extends ResourceInfoControllerBase implements EventListener<UINavigationEvent> {

    @FXML
    private BorderPane resInfoRootPane;

    @FXML
    private Label printItemNameLabel;

    @FXML
    private Label orderISBNInfo;

    @FXML
    private Label orderISBNLabel;

    @FXML
    private Label additionalCodeInfo;

    @FXML
    private Label additionalCodeLabel;

    @FXML
    private TextField searchTextField;

    @FXML
    private TreeTableColumn<BookFsApiJson, BookFsApiJson> filenameTreeTableColumn;

    @FXML
    private TreeTableColumn<BookFsApiJson, String> sizeTreeTableColumn;

    @FXML
    private TreeTableColumn<BookFsApiJson, String> timeTreeTableColumn;

    @FXML
    private TreeTableColumn<BookFsApiJson, String> inStoretimeTreeTableColumn;

    @FXML
    private TreeTableColumn<BookFsApiJson, String> inStoredepartTreeTableColumn;

    @FXML
    private TreeTableColumn<BookFsApiJson, String> inStorepersonTreeTableColumn;

    @FXML
    private TreeTableColumn<BookFsApiJson, String> inStoreStatusTreeTableColumn;

    @FXML
    private TreeTableColumn<BookFsApiJson, String> inStoreOperationTreeTableColumn;

    /**
     * Set only by onEvent after a successful lookup; refresh reads it and needs it to be non-null.
     */
    private BookDetail bookDetail;


    @FXML
    void initialize() {
        // Rows other than row 0 whose item is top-level (parentId below 0) get the
        // top_separator_line style. This draws a line between top-level groups and none above the
        // first row.
        treeTableView.setRowFactory(tv -> {
            TreeTableRow<BookFsApiJson> row = new TreeTableRow<>();
            row.treeItemProperty().addListener((InvalidationListener) o -> {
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

        // The cell gets the whole item so it can choose the icon and the count from it.
        filenameTreeTableColumn.setCellValueFactory(param -> new ReadOnlyObjectWrapper<>(param.getValue().getValue()));
        filenameTreeTableColumn.setCellFactory(column->new ResourceCheckBoxTreeTableCell(treeTableView));

        // A size of 0 or more is formatted, but a fileId of -1 always blanks the cell, whatever
        // its size.
        sizeTreeTableColumn.setCellValueFactory(param -> {
            String fileSizeStr = "";
            long fileSize = param.getValue().getValue().getFileSize();
            if (fileSize >= 0) {
                fileSizeStr = Util.formatFileSize(fileSize);
            }
            if(param.getValue().getValue().getFileId() == -1) {
                fileSizeStr = "";
            }
            return new ReadOnlyStringWrapper(fileSizeStr);
        });
        // Only files (fileId above 0) show a modification time; other nodes get an empty wrapper.
        timeTreeTableColumn.setCellValueFactory(param -> {
            if (param.getValue().getValue().getFileId() > 0) {
                Calendar modifyTime = param.getValue().getValue().getUpdateTime();
                String modifyTimeStr = modifyTime == null ? "" : Util.DEFAULT_DATE_TIME_FORMAT.get().format(modifyTime.getTime());
                return new ReadOnlyStringWrapper(modifyTimeStr);
            } else {
                return new ReadOnlyStringWrapper();
            }
        });
        inStoretimeTreeTableColumn.setCellValueFactory(param -> {
            Calendar inStorgeTime = param.getValue().getValue().getInStorgeTime();
            String inStorgeTimeStr = (inStorgeTime == null) ? "" : Util.DEFAULT_DATE_TIME_FORMAT.get().format(inStorgeTime.getTime());
            return new ReadOnlyStringWrapper(inStorgeTimeStr);
        });
        // The header is the prefix string followed by the department label configured in
        // GlobalVars.
        inStoredepartTreeTableColumn.setText("入库" + GlobalVars.getCustomColumnDepartment());
        inStoredepartTreeTableColumn.setCellValueFactory(param -> {
            String inStorgeDepart = param.getValue().getValue().getInStorgeDepart();
            return new ReadOnlyStringWrapper(inStorgeDepart);
        });
        inStorepersonTreeTableColumn.setCellValueFactory(param -> {
            String inStorgePerson = param.getValue().getValue().getInStorgePerson();
            return new ReadOnlyStringWrapper(inStorgePerson);
        });
        inStoreStatusTreeTableColumn.setCellValueFactory(param -> {
            int inStoreStatus = param.getValue().getValue().getInStorgeStatus();
            int fileId = param.getValue().getValue().getFileId();
            // Status text appears only for files: 0 shows the not-stored text, and any other value
            // the stored text.
            if (fileId > 0) {
                if (inStoreStatus == 0) {
                    return new ReadOnlyStringWrapper("未入库");
                } else {
                    return new ReadOnlyStringWrapper("已入库");
                }
            }
            return new ReadOnlyStringWrapper("");
        });
        inStoreOperationTreeTableColumn.setCellValueFactory(param -> {
            return new ReadOnlyStringWrapper("");
        });
        // Multiple selection lets the search select every matching row at once.
        treeTableView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

        //treetable 查询
        searchTextField.textProperty().addListener((InvalidationListener) o -> {
            //清空treetable的选择
            treeTableView.getSelectionModel().clearSelection();
            // Starts at the root and recurses; an empty search string selects nothing, so clearing
            // the field only clears the selection.
            updateTreeItemSelection(treeTableView.getRoot(), searchTextField.getText());
        });

        // Typesetting and printer clients hide the three in-store columns and widen the size and
        // time columns.
        if (GlobalVars.isTypeSettingClient() || GlobalVars.isPrinterClient()){
            sizeTreeTableColumn.setPrefWidth(200);
            timeTreeTableColumn.setPrefWidth(200);
            inStoretimeTreeTableColumn.setVisible(false);
            inStoredepartTreeTableColumn.setVisible(false);
            inStorepersonTreeTableColumn.setVisible(false);
        }

        // Registers this controller for every UINavigationEvent; onEvent filters by mode.
        EventBus.getInstance().addEventListener(UINavigationEvent.class, this, null);
    }

    @Override
    public void onEvent(UINavigationEvent event) {
        if (event.getUIMode() == UIMode.RESOURCE_INSTORE) {
            // The parameter must be an Integer book id. The lookup returns its response directly,
            // and on a non-zero code or null data the view keeps its previous content.
            int bookId = (Integer) event.getParam();
            //查询资源入库信息
            ClientResponse<BookDetail> resp = typeSettingFileService.getSourceInStoreFile(bookId);
            if (resp.getCode() == 0 && resp.getData() != null) {
                bookDetail = resp.getData();
                refresh();
            }
        }
    }

    private void updateTreeItemSelection(TreeItem<BookFsApiJson> treeItem, String text) {
        BookFsApiJson resFsItem = treeItem.getValue();
        // A case-insensitive substring test: "ch" matches "Chapter1.pdf". Matches are added to the
        // selection, which the caller has already cleared.
        if (text != null && !text.equals("") && resFsItem != null && resFsItem.getName().toLowerCase().contains(text.toLowerCase())) {
            treeTableView.getSelectionModel().select(treeItem);
        }
        for (TreeItem<BookFsApiJson> childTreeItem : treeItem.getChildren()) {
            updateTreeItemSelection(childTreeItem, text);
        }
    }

    @FXML
    private void refresh() {
        MediaJson book = bookDetail.getMediaJson();
        printItemNameLabel.setText(book.getName());
        orderISBNLabel.setText(book.getISBN());
        additionalCodeLabel.setText(book.getAdditionalCode());
        // The tree is rebuilt before the file count display is updated.
        onRefreshResourceFsTree(bookDetail.getBookFs());
        updateFileCountDisplay();
    }

    @FXML
    protected void inStore() {
        // The book name becomes the root of every display path. Each character in . / \ " | : < >
        // * ? is replaced by ~, so "A/B: v1.0" becomes "A~B~ v1~0".
        String path = printItemNameLabel.getText();
        String regEx = "[./\\\\\"|:<>*?]";
        Pattern pattern = Pattern.compile(regEx);
        Matcher m = pattern.matcher(path);
        path = m.replaceAll("~");
        List<ResourceInStorgeTaskResource> inStoreResources = new ArrayList<>();
        List<Integer> downloadFiles = new ArrayList<>();
        StringBuilder rootDisplayName = new StringBuilder();
        // Only the root's children are walked; the root item itself is never collected.
        List<TreeItem<BookFsApiJson>> resFSItems = treeTableView.getRoot().getChildren();
        for (TreeItem<BookFsApiJson> resFSItem : resFSItems) {
            collectInStoreResources(path, rootDisplayName, (CheckBoxTreeItem<BookFsApiJson>) resFSItem, inStoreResources, downloadFiles);
        }
        /**
         * 判断是否已经入库，如果已经入库，弹窗提示
         */
        boolean hasInStorge = false;
        // Statuses line up with the collected files; a single 5 is enough to ask for confirmation.
        for (Integer downloadFile : downloadFiles) {
            if (downloadFile == 5) {
                hasInStorge = true;
                break;
            }
        }
        if (hasInStorge) {
            Window ownerWindows = this.resInfoRootPane.getScene().getWindow();
            boolean r = FXUtil.showConfirm(ownerWindows, "所选文件已经部分/全部入库，请确认是否继续入库吗?");
            if (!r) {
                return;
            }
        }
        // An empty selection, or one with no files, shows a warning and fires no task.
        if (!inStoreResources.isEmpty()) {
            ResourceInStorgeTask downloadResTask = new ResourceInStorgeTask(rootDisplayName.toString(), inStoreResources);
            EventBus.getInstance().fireEvent(new TaskEvent(15, downloadResTask));
        } else {
            FXUtil.showAlert(Alert.AlertType.WARNING, treeTableView.getScene().getWindow(), "请选择入库文件");
        }
    }

    /**
     * Descends only into items whose isSelected is true, so the children of an unselected item are
     * never visited. Each level adds its item's name to the display path passed to its children.
     */
    private void collectInStoreResources( String displayPath, StringBuilder rootDisplayName
            , CheckBoxTreeItem<BookFsApiJson> treeItem, List<ResourceInStorgeTaskResource> downloadItems
            , List<Integer> downloadFiles) {
        BookFsApiJson resFsItem = treeItem.getValue();
        if (treeItem.isSelected()) {
            BookFsApiJson res = treeItem.getValue();
            if (resFsItem != null && resFsItem.getFileId() > 0) {
                // Only the first collected file sets rootDisplayName. For book "Book", top-level
                // item "R" and folder "F" holding "a.png", the file is reached with displayPath
                // "Book/R/F": the root name becomes "Book/R/F" and the resource path
                // "Book/R/F/a.png".
                if (downloadItems.isEmpty()) {
                    rootDisplayName.append(displayPath);
                }
                // The status is added alongside each resource, so inStore can check the statuses
                // after collection.
                downloadFiles.add(res.getInStorgeStatus());
                // The last argument is true only for node types 3 and 4.
                downloadItems.add(new ResourceInStorgeTaskResource(-1L, res.getId(), res.getFileSize(),
                        res.getMD5(), null, displayPath + "/" + res.getName(), res.getNodeType() == 3 || res.getNodeType() == 4));
            }
            for (TreeItem<BookFsApiJson> childTreeItem : treeItem.getChildren()) {
                String subDirDispPath = displayPath + "/" + res.getName();
                collectInStoreResources(subDirDispPath, rootDisplayName, (CheckBoxTreeItem<BookFsApiJson>) childTreeItem, downloadItems, downloadFiles);
            }
        }
    }

    @FXML
    protected void onGoBack() {
        // Fires a navigation event with a null argument; onEvent here ignores it unless its mode
        // is RESOURCE_INSTORE.
        EventBus.getInstance().fireEvent(new UINavigationEvent(null));
    }
}
