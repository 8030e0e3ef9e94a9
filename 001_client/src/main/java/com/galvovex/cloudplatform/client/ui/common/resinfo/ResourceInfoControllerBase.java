/*
 * Shows a book's resources as a checkbox tree table and keeps the checks, a file-count label and
 * the column layout in step. onRefreshResourceFsTree turns a flat list into CheckBoxTreeItems,
 * keyed by id and parent id, under a root with no value. Each item except in
 * ResourceInfoReBackController gets a ResTreeItemSelectHandler, which pushes a check up to the
 * ancestors and down to the subtree, then recounts files. All handlers share the
 * skipTreeItemSelectEvent flag, so cascaded changes do not re-enter. Column visibility and widths
 * go in preferences under a key from getColumnSettingName, which subclasses must override together
 * with getDefaultHiddenColumns.
 */
package com.galvovex.cloudplatform.client.ui.common.resinfo;

import com.galvovex.cloudplatform.client.common.PreferenceManager;
import com.galvovex.cloudplatform.client.service.ServiceFactory;
import com.galvovex.cloudplatform.client.ui.common.main.userinfo.UserInfoService;
import com.galvovex.cloudplatform.client.ui.common.revise.ReviseService;
import com.galvovex.cloudplatform.client.ui.common.systemparameter.SystemParameterService;
import com.galvovex.cloudplatform.client.ui.printer.orderlist.OrderClientService;
import com.galvovex.cloudplatform.client.ui.publisher.collect.BookResourceService;
import com.galvovex.mrp.web.jsonEntity.client.BookFsApiJson;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBoxTreeItem;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumnBase;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;

public abstract class ResourceInfoControllerBase {

    @FXML
    protected TreeTableView<BookFsApiJson> treeTableView;
    @FXML
    protected Label fileCountLabel;

    protected ContextMenu columnsMenu = new ContextMenu();

    /**
     * Each service is looked up once per controller instance, when fields are initialized, and is
     * protected so subclasses can call it.
     */
    protected final OrderClientService orderService = ServiceFactory.defaultInstance().getServiceImpl(OrderClientService.class);

    protected final BookResourceService bookSvc = ServiceFactory.defaultInstance().getServiceImpl(BookResourceService.class);

    protected final SystemParameterService systemSrv = ServiceFactory.defaultInstance().getServiceImpl(SystemParameterService.class);

    protected final FileService typeSettingFileService = ServiceFactory.defaultInstance().getServiceImpl(FileService.class);

    protected final UserInfoService userInfoService = ServiceFactory.defaultInstance().getServiceImpl(UserInfoService.class);

    protected final ReviseService reviseService = ServiceFactory.defaultInstance().getServiceImpl(ReviseService.class);

    /**
     * One handler per tree item. Checking an item checks every ancestor and the whole subtree;
     * unchecking it clears the subtree and rechecks which ancestors still have a checked child.
     */
    protected class ResTreeItemSelectHandler implements ChangeListener<Boolean> {
        private final CheckBoxTreeItem<BookFsApiJson> treeItem;

        ResTreeItemSelectHandler(CheckBoxTreeItem<BookFsApiJson> treeItem) {
            this.treeItem = treeItem;
        }

        @Override
        public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
            // Every setSelected call below fires the handlers of other items; this flag makes them
            // return at once, so only the item the user clicked drives the propagation.
            if(skipTreeItemSelectEvent) {
                return;
            }
            skipTreeItemSelectEvent = true;
            if (Boolean.TRUE.equals(newValue)) {
                CheckBoxTreeItem<?> parent = treeItem;
                // Walks up to and including the root. Example: checking a file in folder A selects
                // A and then the root.
                do {
                    parent = (CheckBoxTreeItem<?>) parent.getParent();
                    if (parent != null) {
                        parent.setSelected(true);
                    }
                } while (parent != null);
                setSelected(treeItem, true);
            } else {
                setSelected(treeItem, false);
                // Runs after the subtree is cleared, so the parent's count sees this item as
                // unchecked.
                checkSelected(treeItem);
            }
            updateFileCountDisplay();
            // Cleared only after the count is updated, so the recount cannot trigger nested
            // propagation.
            skipTreeItemSelectEvent = false;
        }

        /**
         * Recursive cast of every child; this holds because onRefreshResourceFsTree only adds
         * CheckBoxTreeItems.
         */
        private void setSelected(CheckBoxTreeItem<BookFsApiJson> treeItem, boolean selected) {
            treeItem.setSelected(selected);
            for (TreeItem<BookFsApiJson> child : treeItem.getChildren()) {
                setSelected((CheckBoxTreeItem<BookFsApiJson>) child, selected);
            }
        }

        private void checkSelected(CheckBoxTreeItem<BookFsApiJson> treeItem) {
            CheckBoxTreeItem<BookFsApiJson> parent = treeItem;
            parent = (CheckBoxTreeItem<BookFsApiJson>) parent.getParent();
            // Stops at the root, which is built without a value. Example: with two checked files
            // in a folder, unchecking one leaves count 1 and the folder stays checked; unchecking
            // the second sets the folder false and recurses upward.
            if (parent.getValue() != null) {
                int count = 0;
                for (TreeItem<BookFsApiJson> child : parent.getChildren()) {
                    CheckBoxTreeItem<BookFsApiJson> checkBoxTreeItem = (CheckBoxTreeItem<BookFsApiJson>) child;
                    if (checkBoxTreeItem.isSelected()) {
                        count++;
                    }
                }
                parent.setSelected(count > 0);
                checkSelected(parent);
            }
        }
    }


    /**
     * Shared by every ResTreeItemSelectHandler of this controller.
     */
    private boolean skipTreeItemSelectEvent = false;
    /**
     * 列设置在偏好设置中的键名
     */
    protected String getColumnSettingName(){
        // The base class has no key, so all the column-preference methods below throw unless a
        // subclass overrides this.
        throw new UnsupportedOperationException();
    }

    protected String getDefaultHiddenColumns(){
        throw new UnsupportedOperationException();
    }

    protected void hideColumns() {
        //找出当前表应隐藏的列
        String defaultHiddenColumn = getDefaultHiddenColumns();
        // The stored value is a comma-separated list of column header texts; the default is used
        // only when the key is absent. Columns are matched by their header text.
        String[] hiddenColumns = PreferenceManager.settingNode().get(getColumnSettingName(),defaultHiddenColumn).split(",");
        Set<String> hiddenColumnNameSet = new HashSet<String>(Arrays.asList(hiddenColumns));
        treeTableView.getColumns().stream().filter(col->hiddenColumnNameSet.contains(col.getText()))
                .forEach(col->col.setVisible(false));
    }

    protected void restoreColumnWidth() {
        // The n-th entry applies to the n-th visible column. i++ runs before parsing, so an entry
        // that is not a number is skipped and still uses up its slot; an empty stored value splits
        // to one empty entry, fails to parse and is ignored.
        String[] visibleColumnWidths = PreferenceManager.settingNode().get(getColumnSettingName(),"").split(",");
        int i = 0;
        for (TreeTableColumn<BookFsApiJson, ?> col : treeTableView.getColumns()) {
            if(col.isVisible() && i < visibleColumnWidths.length) {
                try {
                    double prefWidth = Double.parseDouble(visibleColumnWidths[i++]);
                    col.setPrefWidth(prefWidth);
                } catch(NumberFormatException ignored) {
                }
            }
        }
    }

    protected void saveHiddenColumnNames(){
        StringJoiner sj = new StringJoiner(",");
        // Overwrites the key with the header texts of the hidden columns; with none hidden it
        // stores an empty string.
        treeTableView.getColumns().stream().filter(col->!col.isVisible()).map(TableColumnBase::getText).forEach(sj::add);
        PreferenceManager.settingNode().put(getColumnSettingName(),sj.toString());
    }

    protected void onToggleTableColumn(ActionEvent event) {
        // The source must be a CheckMenuItem whose text equals a column header; the first column
        // that matches is toggled.
        CheckMenuItem menuItem = (CheckMenuItem) event.getSource();
        treeTableView.getColumns().stream()
                .filter(col->col.getText().equals(menuItem.getText()))
                .findFirst().ifPresent(col->col.setVisible(menuItem.isSelected()));
        //更新偏好设置
        saveHiddenColumnNames();
        //按比例把可见列宽度铺满表格
        double tableWidth = treeTableView.getWidth() - 30;
        double columnWidSum = treeTableView.getColumns().stream()
                .filter(TableColumnBase::isVisible)
                .mapToDouble(TableColumnBase::getPrefWidth).sum();
        treeTableView.getColumns().stream().filter(TableColumnBase::isVisible).forEach(col->{
            double newPrefWid = col.getPrefWidth()/columnWidSum * tableWidth;
            col.setPrefWidth(newPrefWid);
        });
    }


    /**
     * 递归统计文件总数（count[0]）和已选中的文件数（count[1]）
     */
    private void doFileCount(CheckBoxTreeItem<BookFsApiJson> treeItem, int[] count) {
        BookFsApiJson res = treeItem.getValue();
        // Only an item with a positive fileId counts as a file; the value-less root and folders
        // are recursed into.
        if (res != null && res.getFileId() > 0) {//文件
            count[0]++;
            if (treeItem.isSelected()) {
                count[1]++;
            }
        } else {//文件夹
            ObservableList<TreeItem<BookFsApiJson>> children = treeItem.getChildren();
            if (children != null) {
                for (TreeItem<BookFsApiJson> child : children) {
                    doFileCount((CheckBoxTreeItem<BookFsApiJson>) child, count);
                }
            }
        }
    }

    protected void updateFileCountDisplay() {
        // The label may not be present in every view, so counting is skipped without it.
        if (fileCountLabel != null) {
            int[] count = new int[2];
            // The root is always a CheckBoxTreeItem, because onRefreshResourceFsTree builds it
            // that way.
            doFileCount((CheckBoxTreeItem<BookFsApiJson>) treeTableView.getRoot(), count);
            fileCountLabel.setText("共" + count[0] + "个文件，已选中" + count[1] + "个文件");
        }
    }

    /**
     * @param resourceDirList 资源文件列表
     */
    protected void onRefreshResourceFsTree(List<BookFsApiJson> resourceDirList) {
        // Key 0 is reserved for the root, so items whose parentId is 0 or negative attach to the
        // root through Math.max below. A repeated id keeps the last item.
        Map<Long, CheckBoxTreeItem<BookFsApiJson>> idTreeItemMap = new HashMap<>();
        CheckBoxTreeItem<BookFsApiJson> rootTreeItem = new CheckBoxTreeItem<>();
        rootTreeItem.setIndependent(true);
        idTreeItemMap.put(0L, rootTreeItem);
        if (resourceDirList != null) {
            //构建idTreeItemMap
            for (BookFsApiJson fsItem : resourceDirList) {
                // The arguments are value, no graphic, unselected and independent, so JavaFX's
                // built-in parent and child checking is off and ResTreeItemSelectHandler does all
                // the propagation.
                CheckBoxTreeItem<BookFsApiJson> resFsTreeItem = new CheckBoxTreeItem<>(fsItem, null, false, true);
                //退回界面不联动勾选
                if(!(this instanceof ResourceInfoReBackController)){
                    resFsTreeItem.selectedProperty().addListener(new ResTreeItemSelectHandler(resFsTreeItem));
                }
                //设置全部展开
                resFsTreeItem.setExpanded(true);
                idTreeItemMap.put(fsItem.getId(), resFsTreeItem);
            }
            //填充子节点 先填充文件夹再填充文件
            for (BookFsApiJson fsItem : resourceDirList) {
                // Folders are added in a first pass and files in a second, so within each parent
                // the folders come before the files. An item whose parent id is not in the map is
                // left out of the tree.
                if (fsItem.getFileId() <= 0) {
                    long parentId = Math.max(0, fsItem.getParentId());

                    CheckBoxTreeItem<BookFsApiJson> treeItem = idTreeItemMap.get(fsItem.getId());
                    CheckBoxTreeItem<BookFsApiJson> parentTreeItem = idTreeItemMap.get(parentId);
                    if (parentTreeItem != null) {
                        parentTreeItem.getChildren().add(treeItem);
                    }
                }
            }
            for (BookFsApiJson fsItem : resourceDirList) {
                if (fsItem.getFileId() > 0) {
                    long parentId = Math.max(0, fsItem.getParentId());
                    CheckBoxTreeItem<BookFsApiJson> treeItem = idTreeItemMap.get(fsItem.getId());
                    CheckBoxTreeItem<BookFsApiJson> parentTreeItem = idTreeItemMap.get(parentId);
                    if (parentTreeItem != null) {
                        parentTreeItem.getChildren().add(treeItem);
                    }
                }
            }
        }
        // Replaces any earlier tree; a null list gives an empty root.
        treeTableView.setRoot(rootTreeItem);
    }
}
