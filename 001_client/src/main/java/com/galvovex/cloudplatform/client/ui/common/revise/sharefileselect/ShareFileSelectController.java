/*
 * Shows a tree of share directories fetched from a server through ReviseService, lets the user
 * check files and folders, and turns the checked files into upload tasks posted on the EventBus.
 * loadRootFolder fetches the top folders on the caller's thread. Checking a folder that has no
 * children yet starts a background thread that loads it, and the new items are attached to the
 * tree on the FX thread. ResTreeItemSelectHandler keeps check marks consistent along a branch,
 * using the shared skipTreeItemSelectEvent flag so that the nested selection changes it makes do
 * not re-enter it. Header labels cycle the sort order, the combo boxes filter and sort the tree,
 * and the search box highlights rows whose name matches. setComponentId and setProofVersionId must
 * be called before doUpload, which refuses to start while any folder is still loading.
 */
package com.galvovex.cloudplatform.client.ui.common.revise.sharefileselect;

import com.galvovex.cloudplatform.client.common.control.SearchBox;
import com.galvovex.cloudplatform.client.common.event.EventBus;
import com.galvovex.cloudplatform.client.common.util.FXUtil;
import com.galvovex.cloudplatform.client.common.util.Util;
import com.galvovex.cloudplatform.client.service.ServiceFactory;
import com.galvovex.cloudplatform.client.ui.common.revise.ReviseService;
import com.galvovex.cloudplatform.client.ui.common.tasklist.TaskEvent;
import com.galvovex.cloudplatform.client.ui.common.tasklist.task.upload.UploadProofFileTaskParam;
import com.galvovex.cloudplatform.client.ui.common.tasklist.task.upload.UploadResourceTask;
import com.galvovex.cloudplatform.client.ui.common.tasklist.task.upload.UploadTaskResource;
import com.galvovex.mrp.web.jsonEntity.UploadFileShareDirJson;
import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.CheckBoxTreeItem;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;

public class ShareFileSelectController {

    @FXML
    private TreeTableView<UploadFileShareDirJson> shareDirTreeTableView;
    @FXML
    private TreeTableColumn<UploadFileShareDirJson, UploadFileShareDirJson> nameTreeTableColumn;
    @FXML
    private TreeTableColumn<UploadFileShareDirJson, String> sizeTreeTableColumn;
    @FXML
    private TreeTableColumn<UploadFileShareDirJson, String> timeTreeTableColumn;
    @FXML
    private ComboBox<FileFilter> filterComboBox;
    @FXML
    private ComboBox<ShareFileSortType> fileSortComboBox;
    @FXML
    private SearchBox searchTextField;
    @FXML
    private BorderPane rootPane;
    @FXML
    private HBox loadProgressBox;

    /**
     * Set by ResTreeItemSelectHandler while it changes check marks, so the listeners of the items
     * it touches return at once instead of cascading.
     */
    private boolean skipTreeItemSelectEvent = false;
    /**
     * componentId and proofVersionId are copied into every UploadProofFileTaskParam that
     * startUploadResources builds, so they must be set before doUpload.
     */
    private int componentId;
    private int proofVersionId;
    /**
     * True while a server request is running; initialize binds the progress box's visibility to
     * it, and it is only written through Platform.runLater.
     */
    private BooleanProperty loading = new SimpleBooleanProperty(false);
    protected static Logger logger = Util.getLogger(ShareFileSelectController.class.getSimpleName());
    /**
     * Maps each header label made by addSortMethod to its sort state ("ASC" or "DESC"), which the
     * next click on that label reads and flips.
     */
    private HashMap<Label, String> orderMap = new HashMap<Label, String>();

    @FXML
    void initialize() {
        // The filter combo lists every FileFilter constant in declaration order and starts on the
        // first one.
        List<FileFilter> filterList = Arrays.asList(FileFilter.values());
        filterComboBox.getItems().addAll(filterList);

        filterComboBox.getSelectionModel().select(0);
        // A new filter makes the root item rebuild its visible children from the chosen filter's
        // file-name expressions; it needs a root, so loadRootFolder must already have run.
        filterComboBox.getSelectionModel().selectedItemProperty().addListener((InvalidationListener) e -> {
            ShareFileCheckBoxTreeItem root = (ShareFileCheckBoxTreeItem) shareDirTreeTableView.getRoot();
            root.refreshChildren(filterComboBox.getSelectionModel().getSelectedItem().getExpressions());
        });

        fileSortComboBox.getItems().addAll(Arrays.asList(ShareFileSortType.values()));
        fileSortComboBox.getSelectionModel().select(0);
        fileSortComboBox.getSelectionModel().selectedItemProperty().addListener((InvalidationListener) e -> {
            ShareFileCheckBoxTreeItem root = (ShareFileCheckBoxTreeItem) shareDirTreeTableView.getRoot();
            // The combo's position index (0 to 3) is passed on as the sort type, not the enum's
            // sortTypeindex.
            int sortType = fileSortComboBox.getSelectionModel().getSelectedIndex();
            root.onSortResourceFsTree(sortType, true);
        });

        nameTreeTableColumn.setCellValueFactory(cellData -> new ReadOnlyObjectWrapper<>(cellData.getValue().getValue()));
        // Each name cell is a FileCheckBoxTreeTableCell that gets the view and this controller.
        nameTreeTableColumn.setCellFactory(column -> new FileCheckBoxTreeTableCell(shareDirTreeTableView, this));
        // Folders always get an empty size, and so does a file whose size is negative; otherwise
        // Util.formatFileSize formats the byte count.
        sizeTreeTableColumn.setCellValueFactory(cellData -> {
            String fileSizeStr = "";
            long fileSize = cellData.getValue().getValue().getFileSize();
            if (fileSize >= 0) {
                fileSizeStr = Util.formatFileSize(fileSize);
            }
            if (!cellData.getValue().getValue().isFile()) {
                fileSizeStr = "";
            }
            return new ReadOnlyStringWrapper(fileSizeStr);
        });
        // Only files show a time; a file with no update time shows an empty string.
        timeTreeTableColumn.setCellValueFactory(cellData -> {
            if (cellData.getValue().getValue().isFile()) {
                //更新时间转换成字符串
                Calendar modifyTime = cellData.getValue().getValue().getUpdateTime();
                String modifyTimeStr = modifyTime == null ? "" : Util.DEFAULT_DATE_TIME_FORMAT.get().format(modifyTime.getTime());
                return new ReadOnlyStringWrapper(modifyTimeStr);
            } else {
                return new ReadOnlyStringWrapper();
            }
        });

        // Multiple selection lets the search below highlight every matching row at once; these row
        // selections are separate from the check boxes.
        shareDirTreeTableView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

        // Each edit clears the highlighted rows and searches the whole tree again, so clearing the
        // box leaves nothing highlighted.
        searchTextField.textProperty().addListener((InvalidationListener) o -> {
            shareDirTreeTableView.getSelectionModel().clearSelection();
            updateTreeItemSelection(shareDirTreeTableView.getRoot(), searchTextField.getText());
        });
        loadProgressBox.visibleProperty().bind(loading);

        // Columns map to comparator types as name 1, size 2, time 3; any other column falls back
        // to type 1.
        shareDirTreeTableView.getColumns().forEach(column -> {
            int type = 1;
            if (column == nameTreeTableColumn) {
                type = 1;
            } else if (column == sizeTreeTableColumn) {
                type = 2;
            } else if (column == timeTreeTableColumn) {
                type = 3;
            }
            addSortMethod(column, type);

        });

    }

    public void setProofVersionId(int proofVersionId) {
        this.proofVersionId = proofVersionId;
    }

    public void setComponentId(int componentId) {
        this.componentId = componentId;
    }

    /**
     * 加载根目录
     */
    public void loadRootFolder() {
        // A null parent means the request uses top id -1 and an empty path, and the result
        // replaces the whole tree.
        loadSubFileFromServer(null);
    }

    //加载下级文件
    void loadSubFile(ShareFileCheckBoxTreeItem parentTreeItem) {
        // A folder that is already loading is skipped, so checking it again does not start a
        // second request.
        System.out.println("加载子文件夹" + parentTreeItem.getValue().getPath() + parentTreeItem.getValue().getName());
        if (!parentTreeItem.isLoading()) {
            new Thread(new RefreshSubFileOfRootTask(parentTreeItem, this)).start();
        }
    }

    /**
     * 从服务器加载下级文件，parentTreeItem为null时加载根目录
     *
     * @param parentTreeItem
     */
    void loadSubFileFromServer(ShareFileCheckBoxTreeItem parentTreeItem) {
        // This runs on a background thread when called from loadSubFile, so the loading flag and
        // the error alerts are always handed to the FX thread.
        Platform.runLater(() -> loading.set(true));
        // When the folder is checked, isAll is passed to the server as true; in that case the
        // response may carry nested children, which onRefreshResourceFsTree walks.
        boolean isAll = parentTreeItem != null && parentTreeItem.isSelected();
        ReviseService reviseService = ServiceFactory.defaultInstance().getServiceImpl(ReviseService.class);
        ClientResponse<List<UploadFileShareDirJson>> response;
        try {
            response = reviseService.getShareFiles(parentTreeItem == null ? -1 : parentTreeItem.getValue().getTopId(),
                    parentTreeItem == null ? "" : parentTreeItem.getValue().getPath(), isAll, true);
        } catch (Exception e) {
            e.printStackTrace();
            // The item's loading flag is reset on failure, so a later check can retry and doUpload
            // is not blocked.
            if (parentTreeItem != null) {
                parentTreeItem.setLoading(false);
            }
            Platform.runLater(() -> {
                FXUtil.showAlert(Alert.AlertType.ERROR, rootPane.getScene().getWindow(), "获取共享目录信息失败！");
                loading.set(false);
            });
            return;
        }

        // Any non-zero response code counts as a failure; the server's message, if there is one,
        // is added to the alert on a new line.
        if (response.getCode() != 0) {
            if (parentTreeItem != null) {
                parentTreeItem.setLoading(false);
            }
            Platform.runLater(() -> {
                String msg = "获取共享目录信息失败！";
                if (response.getMessage() != null) {
                    msg += "\n原因：" + response.getMessage();
                }
                FXUtil.showAlert(Alert.AlertType.ERROR, rootPane.getScene().getWindow(), msg);
                loading.set(false);
            });
            return;
        }

        // The global loading flag is cleared only after the items have been built or queued for
        // the FX thread.
        onRefreshResourceFsTree(response.getData(), parentTreeItem);
        Platform.runLater(() -> loading.set(false));
    }

    private void onRefreshResourceFsTree(List<UploadFileShareDirJson> resourceDirList,
                                         ShareFileCheckBoxTreeItem parentTreeItem) {
        // With no parent, a fresh root is built and set on the view, replacing every item that was
        // there before.
        if (parentTreeItem == null) {
            //根目录的Item
            ShareFileCheckBoxTreeItem rootTreeItem = new ShareFileCheckBoxTreeItem();
            // An independent CheckBoxTreeItem does not pass its check state to or from its
            // children, so the root's check state never spreads down; ResTreeItemSelectHandler
            // does the check-mark propagation instead.
            rootTreeItem.setIndependent(true);
            if (resourceDirList != null) {
                for (UploadFileShareDirJson resFSItem : resourceDirList) {
                    //子目录的Item
                    ShareFileCheckBoxTreeItem resFsTreeItem = new ShareFileCheckBoxTreeItem(resFSItem, true);
                    // The handler is attached before setSelected, so a value that differs from the
                    // default false would run it.
                    resFsTreeItem.selectedProperty().addListener(new ResTreeItemSelectHandler(resFsTreeItem));
                    resFsTreeItem.setExpanded(true);
                    resFsTreeItem.setSelected(false);
                    //加入到根目录的子目录列表
                    rootTreeItem.addSubFolder(resFsTreeItem);
                }
            }
            shareDirTreeTableView.setRoot(rootTreeItem);
        } else {
            if (resourceDirList != null) {
                for (UploadFileShareDirJson resFSItem : resourceDirList) {
                    // Child items take the parent's check state, so a folder checked before its
                    // contents arrive has all of them checked too. Because the listener is
                    // attached first, inheriting a checked state runs ResTreeItemSelectHandler for
                    // the new item.
                    ShareFileCheckBoxTreeItem resFsTreeItem = new ShareFileCheckBoxTreeItem(resFSItem, false);
                    resFsTreeItem.selectedProperty().addListener(new ResTreeItemSelectHandler(resFsTreeItem));
                    resFsTreeItem.setExpanded(true);
                    resFsTreeItem.setSelected(parentTreeItem.isSelected());

                    //根据是否是文件来加入其中的对应列表
                    if (resFSItem.isFile()) {
                        // Attaching is deferred to the FX thread because this code can run on the
                        // loader thread; files get the filter expressions in effect at the moment
                        // the item is attached.
                        Platform.runLater(() -> parentTreeItem.addSubFile(resFsTreeItem,
                                filterComboBox.getSelectionModel().getSelectedItem().getExpressions()));
                    } else {
                        Platform.runLater(() -> parentTreeItem.addSubFolder(resFsTreeItem));
                    }

                    //下级文件和目录需要继续探测
                    if (resFSItem.getChildren() != null && resFSItem.getChildren().size() > 0) {
                        // Recursion handles nested levels in one response; the child items are
                        // built now and attached to resFsTreeItem through their own runLater
                        // calls.
                        onRefreshResourceFsTree(resFSItem.getChildren(), resFsTreeItem);
                    }
                }
            }
        }

    }

    public void doUpload() {

        // Uploading is refused while any share folder is still loading, because its unloaded
        // children would not be visited and files would be missed.
        for (TreeItem<UploadFileShareDirJson> treeItem : shareDirTreeTableView.getRoot().getChildren()) {
            // hasLoadingItem searches depth-first and returns at the first item whose loading flag
            // is set.
            ShareFileCheckBoxTreeItem item = (ShareFileCheckBoxTreeItem) treeItem;
            //有目录仍在加载时不允许上传
            if (item.isLoading() || hasLoadingItem(item)) {
                FXUtil.showAlert(Alert.AlertType.INFORMATION, rootPane.getScene().getWindow(),
                        "请加载完毕之后再上传，防止遗漏文件！");
                return;
            }
        }
        //开始上传文件
        for (TreeItem<UploadFileShareDirJson> treeItem : shareDirTreeTableView.getRoot().getChildren()) {
            // Each top-level folder starts with path "\\", its own name as rootPath and isDirRoot
            // true. Unchecked top-level folders produce no tasks.
            startUploadResources((CheckBoxTreeItem) treeItem, "\\",
                    treeItem.getValue().getName(), true);
        }
    }

    private boolean hasLoadingItem(TreeItem<UploadFileShareDirJson> treeItem) {
        for (TreeItem<UploadFileShareDirJson> child : treeItem.getChildren()) {
            if (((ShareFileCheckBoxTreeItem) child).isLoading() || hasLoadingItem(child)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Walks the checked part of a branch, and an unchecked item stops the walk below it; checking
     * a child always checks its ancestors, so this reaches every checked file. Each checked file
     * becomes its own UploadResourceTask holding one resource. Example: top folder Share holding
     * A/x.pdf gives x.pdf the path "\\A" and rootPath "Share", while a file directly in Share gets
     * the path "".
     */
    private void startUploadResources(CheckBoxTreeItem<UploadFileShareDirJson> treeItem, String path,
                                      String rootPath, boolean isDirRoot) {
        UploadFileShareDirJson resFsItem = treeItem.getValue();
        if (treeItem.isSelected() && resFsItem != null) {
            if (resFsItem.isFile()) {
                List<UploadTaskResource> uploadItems = new ArrayList<>();
                boolean typeSettingFile = false;
                //判断是否是支持的文件类型
                outer:
                for (FileFilter fileFilter : FileFilter.values()) {
                    for (String exp : fileFilter.getExpressions()) {
                        // A file is marked as a type-setting file when its lower-cased name ends
                        // with any non-empty expression of any FileFilter, not only the selected
                        // filter.
                        if (!exp.isEmpty() && resFsItem.getName().toLowerCase().endsWith(exp)) {
                            typeSettingFile = true;
                            break outer;
                        }
                    }
                }
                uploadItems.add(new UploadTaskResource(path,
                        resFsItem.getName(), resFsItem.getTopId(), typeSettingFile));

                UploadResourceTask task = new UploadResourceTask(rootPath, uploadItems,
                        new UploadProofFileTaskParam(componentId, proofVersionId));
                // The task is handed to whatever listens for TaskEvent on the EventBus singleton
                // rather than being run here.
                EventBus.getInstance().fireEvent(new TaskEvent(0, task));
            }

            //递归上传下级文件
            for (TreeItem<UploadFileShareDirJson> childTreeItem : treeItem.getChildren()) {
                startUploadResources((CheckBoxTreeItem) childTreeItem,
                        isDirRoot ? "" : (path + "\\" + resFsItem.getName()), rootPath, false);
            }
        }
    }

    private void updateTreeItemSelection(TreeItem<UploadFileShareDirJson> treeItem, String text) {
        UploadFileShareDirJson resFsItem = treeItem.getValue();
        // The match is case-insensitive and looks for the text anywhere in the name; the root has
        // no value, so only its descendants can match.
        if (text != null && !text.equals("")
                && resFsItem != null && resFsItem.getName().toLowerCase().contains(text.toLowerCase())) {
            shareDirTreeTableView.getSelectionModel().select(treeItem);
        }
        for (TreeItem<UploadFileShareDirJson> childTreeItem : treeItem.getChildren()) {
            updateTreeItemSelection(childTreeItem, text);
        }
    }

    /**
     * Listens to one item's checked property. Checking an item also checks all its ancestors and
     * its loaded subtree and loads the folder's contents if none are loaded yet. Unchecking clears
     * only the subtree and leaves the ancestors checked.
     */
    class ResTreeItemSelectHandler implements ChangeListener<Boolean> {

        private ShareFileCheckBoxTreeItem treeItem;

        ResTreeItemSelectHandler(ShareFileCheckBoxTreeItem treeItem) {
            this.treeItem = treeItem;
        }

        @Override
        public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
            // The flag is shared by all handlers, so the setSelected calls below do not trigger
            // the handlers of the items they change.
            if (skipTreeItemSelectEvent) return;
            skipTreeItemSelectEvent = true;
            if (Boolean.TRUE.equals(newValue)) {
                ShareFileCheckBoxTreeItem parent = treeItem;
                //设置勾选的文件夹树的所有上级都被选中
                do {
                    // The walk goes up to the tree root as well; the root is independent, so
                    // checking it does not cascade.
                    parent = (ShareFileCheckBoxTreeItem) parent.getParent();
                    if (parent != null) {
                        parent.setSelected(true);
                    }
                } while (parent != null);

                setSelected(treeItem, true);

                // Only a folder with an empty getAllChildren list triggers a load, so checking a
                // folder again after its contents arrived does not fetch it again.
                if (!treeItem.getValue().isFile() && treeItem.getAllChildren().size() == 0) {
                    //加载下级资源项
                    loadSubFile(treeItem);
                }
            } else {
                setSelected(treeItem, false);
            }
            skipTreeItemSelectEvent = false;
        }

        /**
         * Recursive helper that sets the same state on the item and every loaded descendant,
         * whatever their current state.
         */
        private void setSelected(CheckBoxTreeItem<UploadFileShareDirJson> treeItem, boolean selected) {
            treeItem.setSelected(selected);
            for (TreeItem<UploadFileShareDirJson> child : treeItem.getChildren()) {
                setSelected((CheckBoxTreeItem) child, selected);
            }
        }
    }

    /**
     * Replaces the column's header text with a clickable Label holding that text and a sort icon,
     * and turns off the table's own sorting. Each label starts in state "ASC", so the first click
     * sorts descending and later clicks alternate. Only the top level is sorted directly;
     * onSortResourceFsTree then sorts each branch below it.
     */
    public void addSortMethod(TreeTableColumn<UploadFileShareDirJson, ?> column, int type) {
        ImageView sortBoth = new ImageView("/images/publisher/sort_both.png");
        ImageView sortAsc = new ImageView("/images/publisher/sort_asc.png");
        ImageView sortDesc = new ImageView("/images/publisher/sort_desc.png");
        Label label = new Label();
        label.setText(column.getText());
        label.setPrefHeight(21);
        label.setGraphic(sortBoth);
        orderMap.put(label, "ASC");
        column.setText(null);
        column.setGraphic(label);
        column.setSortable(false);
        label.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                // Every header first gets the neutral icon, so only the clicked column shows an
                // arrow afterwards.
                orderMap.keySet().forEach((lab) -> {
                    lab.setGraphic(new ImageView("/images/publisher/sort_both.png"));
                });
                switch (orderMap.get(label)) {
                    case "NO":
                        orderMap.replace(label, "ASC");
                        label.setGraphic(sortAsc);

                        FXCollections.sort(shareDirTreeTableView.getRoot().getChildren(), createAscComparator(type));

                        List<TreeItem<UploadFileShareDirJson>> allChildren = ShareFileSelectController.this.shareDirTreeTableView.getRoot().getChildren();
                        for (TreeItem<UploadFileShareDirJson> x : allChildren) {
                            onSortResourceFsTree(x, type, true);
                        }
                        break;
                    case "ASC":
                        orderMap.put(label, "DESC");
                        label.setGraphic(sortDesc);

                        FXCollections.sort(shareDirTreeTableView.getRoot().getChildren(), createDescComparator(type));

                        List<TreeItem<UploadFileShareDirJson>> allChildren2 = ShareFileSelectController.this.shareDirTreeTableView.getRoot().getChildren();
                        for (TreeItem<UploadFileShareDirJson> x : allChildren2) {
                            onSortResourceFsTree(x, type, false);
                        }
                        break;
                    case "DESC":
                        orderMap.put(label, "ASC");
                        label.setGraphic(sortAsc);

                        ShareFileSelectController.this.shareDirTreeTableView.getRoot().getChildren().sort(createAscComparator(type));
                        FXCollections.sort(shareDirTreeTableView.getRoot().getChildren(), createAscComparator(type));

                        List<TreeItem<UploadFileShareDirJson>> allChildren1 = ShareFileSelectController.this.shareDirTreeTableView.getRoot().getChildren();
                        for (TreeItem<UploadFileShareDirJson> x : allChildren1) {
                            onSortResourceFsTree(x, type, true);
                        }
                        break;
                }
            }
        });
    }

    /**
     * Returns an ascending comparator for type 0 (extension), 1 (name), 2 (size) or 3 (update
     * time); for any other type it returns null.
     */
    public Comparator<TreeItem<UploadFileShareDirJson>> createAscComparator(int type) {
        if (type == 0) {
            Comparator<TreeItem<UploadFileShareDirJson>> FileTypeComparatorAsc = (o1, o2) -> {
                String nameA = o1.getValue().getName();
                String nameB = o2.getValue().getName();
                // Extensions come from getSuffix and are compared with
                // Util.numbericAwareStringCompare, the same helper used for names.
                int diff = Util.numbericAwareStringCompare(getSuffix(nameA), getSuffix(nameB));
                return diff;
            };
            return FileTypeComparatorAsc;
        } else if (type == 1) {
            Comparator<TreeItem<UploadFileShareDirJson>> FileNameComparatorAsc = (o1, o2) -> {
                String nameA = o1.getValue().getName();
                String nameB = o2.getValue().getName();
                int diff = Util.numbericAwareStringCompare(nameA, nameB);
                return diff;
            };
            return FileNameComparatorAsc;
        } else if (type == 2) {
            Comparator<TreeItem<UploadFileShareDirJson>> FileSizeComparatorAsc = (o1, o2) -> {
                Long o1s = o1.getValue().getFileSize();
                Long o2s = o2.getValue().getFileSize();
                // Sizes are boxed to Long and compared numerically.
                return o1s.compareTo(o2s);
            };
            return FileSizeComparatorAsc;
        } else if (type == 3) {
            Comparator<TreeItem<UploadFileShareDirJson>> ModifyTimeComparatorAsc = new Comparator<TreeItem<UploadFileShareDirJson>>() {
                @Override
                public int compare(TreeItem<UploadFileShareDirJson> o1, TreeItem<UploadFileShareDirJson> o2) {
                    // A missing update time counts as the epoch, so items without a time sort
                    // first in ascending order.
                    Date d1 = new Date(0L);
                    Date d2 = new Date(0L);
                    if (o1.getValue().getUpdateTime() != null) {
                        d1 = o1.getValue().getUpdateTime().getTime();
                    }
                    if (o2.getValue().getUpdateTime() != null) {
                        d2 = o2.getValue().getUpdateTime().getTime();
                    }
                    // The two times are compared as strings in the DEFAULT_DATE_TIME_FORMAT
                    // format, so the order follows that text.
                    return Util.DEFAULT_DATE_TIME_FORMAT.get().format(d1).compareTo(Util.DEFAULT_DATE_TIME_FORMAT.get().format(d2));
                }
            };
            return ModifyTimeComparatorAsc;
        }
        return null;
    }

    /**
     * Mirrors createAscComparator with the two operands swapped, using the same type numbers, and
     * also returns null for any other type.
     */
    public Comparator<TreeItem<UploadFileShareDirJson>> createDescComparator(int type) {
        if (type == 0) {
            Comparator<TreeItem<UploadFileShareDirJson>> FileTypeComparatorDesc = (o1, o2) -> {
                String nameA = o1.getValue().getName();
                String nameB = o2.getValue().getName();
                int diff = Util.numbericAwareStringCompare(getSuffix(nameB), getSuffix(nameA));
                return diff;
            };
            return FileTypeComparatorDesc;
        } else if (type == 1) {
            Comparator<TreeItem<UploadFileShareDirJson>> FileNameComparatorDesc = (o1, o2) -> {
                String nameA = o1.getValue().getName();
                String nameB = o2.getValue().getName();
                int diff = Util.numbericAwareStringCompare(nameB, nameA);
                return diff;
            };
            return FileNameComparatorDesc;
        } else if (type == 2) {
            Comparator<TreeItem<UploadFileShareDirJson>> FileSizeComparatorDesc = (o1, o2) -> {
                Long o1s = o1.getValue().getFileSize();
                Long o2s = o2.getValue().getFileSize();
                return o2s.compareTo(o1s);
            };
            return FileSizeComparatorDesc;
        } else if (type == 3) {
            Comparator<TreeItem<UploadFileShareDirJson>> ModifyTimeComparatorDesc = new Comparator<TreeItem<UploadFileShareDirJson>>() {

                @Override
                public int compare(TreeItem<UploadFileShareDirJson> o1, TreeItem<UploadFileShareDirJson> o2) {
                    Date d1 = new Date(0L);
                    Date d2 = new Date(0L);
                    if (o1.getValue().getUpdateTime() != null) {
                        d1 = o1.getValue().getUpdateTime().getTime();
                    }
                    if (o2.getValue().getUpdateTime() != null) {
                        d2 = o2.getValue().getUpdateTime().getTime();
                    }
                    // With swapped operands, items without an update time sort last here.
                    return Util.DEFAULT_DATE_TIME_FORMAT.get().format(d2).compareTo(Util.DEFAULT_DATE_TIME_FORMAT.get().format(d1));
                }
            };
            return ModifyTimeComparatorDesc;
        }
        return null;
    }

    /**
     * Takes the text after the last dot, for example "a.tar.gz" gives "gz". A name with no dot
     * gives lastIndexOf -1, so the whole name is returned, as in "README". substring never returns
     * null, so the empty-string fallback is not reached.
     */
    public String getSuffix(String fileName) {
        String suffix = fileName.substring(fileName.lastIndexOf(".") + 1);
        return suffix == null ? "" : suffix;
    }

    /**
     * Sorts the children of treeItem with the chosen comparator, then recurses into every child
     * that has children, so every loaded level below the item ends up in the same order. Leaves
     * and null items are left as they are.
     */
    public void onSortResourceFsTree(TreeItem<UploadFileShareDirJson> treeItem, int type, Boolean ascending) {
        if (treeItem != null && treeItem.getChildren().size() > 0) {
            FXCollections.sort(treeItem.getChildren(), ascending ? createAscComparator(type) : createDescComparator(type));
            for (TreeItem<UploadFileShareDirJson> child : treeItem.getChildren()) {
                if (child.getChildren().size() > 0) {
                    FXCollections.sort(child.getChildren(), ascending ? createAscComparator(type) : createDescComparator(type));
                    onSortResourceFsTree(child, type, ascending);
                } else {
                    // A child without children makes its parent's list be sorted again with the
                    // same comparator.
                    FXCollections.sort(child.getParent().getChildren(), ascending ? createAscComparator(type) : createDescComparator(type));
                }
            }
        }

    }


    /**
     * Sort choices listed in the sort combo box. toString gives the label shown to the user, and
     * each constant carries an index from 1 to 4 in declaration order.
     */
    enum ShareFileSortType {
        FileType("文件类型", 1), FileName("文件名称", 2),
        FileSize("文件大小", 3), FileModifyTime("修改时间", 4);

        private String sortType;
        private int sortTypeindex;

        ShareFileSortType(String sortType, int sortTypeindex) {
            this.sortType = sortType;
            this.sortTypeindex = sortTypeindex;
        }


        @Override
        public String toString() {
            return sortType;
        }

        /**
         * In the code shown here, the sort combo listener uses the selected position rather than
         * this index.
         */
        public int getSortTypeindex() {
            return sortTypeindex;
        }

        public void setSortTypeindex(int sortTypeindex) {
            this.sortTypeindex = sortTypeindex;
        }
    }
}
