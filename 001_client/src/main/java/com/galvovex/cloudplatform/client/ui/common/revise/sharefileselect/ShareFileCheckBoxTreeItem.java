/*
 * Tree node for a checkable share-folder tree whose children can be filtered by file extension and
 * re-sorted without losing any node. Every child is kept in allChildren, while the JavaFX children
 * list holds only what is currently visible; refreshChildren and the two sort methods clear that
 * visible list and rebuild it from allChildren, recursing into folders. Folders are always shown,
 * and files only when their lower-cased name ends with one of the filter strings. Sort order comes
 * from comparators built by a numeric type: 0 suffix, 1 name, 2 size, 3 modify time.
 */
package com.galvovex.cloudplatform.client.ui.common.revise.sharefileselect;

import com.galvovex.cloudplatform.client.common.util.Util;
import com.galvovex.mrp.web.jsonEntity.UploadFileShareDirJson;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.control.CheckBoxTreeItem;
import javafx.scene.control.TreeItem;

public class ShareFileCheckBoxTreeItem extends CheckBoxTreeItem<UploadFileShareDirJson> {
    private boolean isRoot = false;
    /**
     * Observable flag exposed through getLoadingProperty so the UI can bind to it; nothing in this
     * class sets it except setLoading.
     */
    private BooleanProperty loading = new SimpleBooleanProperty(false);
    /**
     * Full set of children, visible or not; the visible getChildren list is always rebuilt from
     * this one, so a child left out here disappears on the next refresh or sort.
     */
    private List<ShareFileCheckBoxTreeItem> allChildren = new ArrayList<>();

    public ShareFileCheckBoxTreeItem(UploadFileShareDirJson data, boolean isRoot) {
        // Per the JavaFX CheckBoxTreeItem constructor: no graphic, starts checked, and
        // independent, so checking this node does not change its parent or children.
        super(data,null,true, true);
        this.isRoot = isRoot;
    }

    /**
     * Leaves the value null, so refreshChildren or sorting on a parent holding this node would
     * fail on getValue().
     */
    public ShareFileCheckBoxTreeItem() {
        this.isRoot = false;
    }

    /**
     * Folders go into both lists unconditionally: the extension filter never hides a folder.
     */
    public void addSubFolder(ShareFileCheckBoxTreeItem child) {
        this.getChildren().add(child);
        this.allChildren.add(child);
    }

    /**
     * 根据文件过滤的条件来决定是否显示此文件
     */
    public void addSubFile(ShareFileCheckBoxTreeItem child, List<String> exp) {
        // Recorded in allChildren even when filtered out, so a later refreshChildren with other
        // extensions can show it again.
        this.allChildren.add(child);
        if (filterPass(exp, child.getValue().getName())) {
            this.getChildren().add(child);
        }

    }

    /**
     * 重新刷新SubFolders
     */
    public void refreshChildren(List<String> exp) {
        if (allChildren != null && allChildren.size() > 0) {
            // Only runs when allChildren is non-empty, so a node with no recorded children keeps
            // whatever visible list it already has.
            this.getChildren().clear();
            for (ShareFileCheckBoxTreeItem item : allChildren) {
                UploadFileShareDirJson value = item.getValue();
                if (!value.isFile()) {
                    // Folders are re-filtered first and then added back even if none of their
                    // files pass, so empty folders stay visible.
                    item.refreshChildren(exp);
                    this.getChildren().add(item);
                } else if (ShareFileCheckBoxTreeItem.filterPass(exp, value.getName())) {
                    this.getChildren().add(item);
                }
            }
        }
    }

    /**
     * True when the lower-cased name ends with any entry; entries are not lower-cased, so one with
     * upper-case letters never matches, and an empty list hides every file. Example: "Report.PDF"
     * becomes "report.pdf" and passes for "pdf".
     */
    private static boolean filterPass(List<String> exps, String name) {
        for (String exp : exps) {
            if (name.toLowerCase().endsWith(exp)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the live list, so changes made by the caller alter what the next refresh or sort
     * rebuilds.
     */
    public List<ShareFileCheckBoxTreeItem> getAllChildren() {
        return this.allChildren;
    }

    public boolean isRoot() {
        return isRoot;
    }

    public BooleanProperty getLoadingProperty() {
        return loading;
    }

    public void setLoading(boolean b) {
        this.loading.set(b);
    }

    public boolean isLoading() {
        return this.loading.get();
    }

    //资源盘中树的排序
    public void onSortResourceFsTree(final int type, Boolean bool) {
        if (allChildren != null && allChildren.size() > 0) {
            // Re-adds every child from allChildren, visible or not, so sorting drops any extension
            // filter that refreshChildren applied earlier.
            this.getChildren().clear();
            for (ShareFileCheckBoxTreeItem item : allChildren) {
                UploadFileShareDirJson value = item.getValue();
                //如果当前目录包含目录，则递归地对子目录排序
                if (!value.isFile()) {
                    item.onSortResourceFsTree(type, bool);
                    this.getChildren().add(item);
                    // bool true picks ascending and false descending; a null Boolean would fail on
                    // unboxing here.
                    this.getChildren().sort(bool ? createAscComparator(type) : createDescComparator(type));
                } else {
                    this.getChildren().add(item);
                    this.getChildren().sort(bool ? createAscComparator(type) : createDescComparator(type));
                }
            }
        }
    }

    //文件夹树的排序
    public void onSortFolderTree(final int type, Boolean bool) {
        if (allChildren != null && allChildren.size() > 0) {
            this.getChildren().clear();
            for (ShareFileCheckBoxTreeItem item : allChildren) {
                UploadFileShareDirJson value = item.getValue();
                //如果当前目录包含目录，则递归地对子目录排序
                if (!value.isFile()) {
                    // Folder children are sorted through onSortResourceFsTree, so below the first
                    // level this behaves the same as that method.
                    item.onSortResourceFsTree(type, bool);
                    this.getChildren().add(item);
                    this.getChildren().sort(bool ? createAscComparator(type) : createDescComparator(type));
                } else {
                    this.getChildren().add(item);
                    this.getChildren().sort(bool ? createAscComparator(type) : createDescComparator(type));
                }
            }
        }
    }

    /**
     * 文件排序 ------- 正序
     */
    public Comparator<TreeItem<UploadFileShareDirJson>> createAscComparator(int type) {
        Comparator<TreeItem<UploadFileShareDirJson>> FileTypeComparatorAsc = null;
        Comparator<TreeItem<UploadFileShareDirJson>> FileNameComparatorAsc = null;
        Comparator<TreeItem<UploadFileShareDirJson>> FileSizeComparatorAsc = null;
        Comparator<TreeItem<UploadFileShareDirJson>> ModifyTimeComparatorAsc = null;

        // Each type returns a fresh comparator; any type outside 0 to 3 returns null.
        if (type == 0) {
            FileTypeComparatorAsc = (o1, o2) -> {

                int diff = Util.numbericAwareStringCompare(getSuffix(o1.getValue().getName()), getSuffix(o2.getValue().getName()));
                return diff;
            };

            return FileTypeComparatorAsc;
        } else if (type == 1) {
            FileNameComparatorAsc = (o1, o2) -> {

                int diff = Util.numbericAwareStringCompare(o1.getValue().getName(), o2.getValue().getName());
                return diff;
            };

            return FileNameComparatorAsc;
        } else if (type == 2) {
            FileSizeComparatorAsc = (o1, o2) -> o1.getValue().getFileSize().compareTo(o2.getValue().getFileSize());
            return FileSizeComparatorAsc;
        } else if (type == 3) {
            ModifyTimeComparatorAsc = new Comparator<TreeItem<UploadFileShareDirJson>>() {
                @Override
                public int compare(TreeItem<UploadFileShareDirJson> o1, TreeItem<UploadFileShareDirJson> o2) {
                    // A missing update time counts as the epoch, so such items sort before dated
                    // ones in ascending order.
                    Date d1 = new Date(0);
                    Date d2 = new Date(0);
                    if (o1.getValue().getUpdateTime() != null) {
                        d1 = o1.getValue().getUpdateTime().getTime();
                    }
                    if (o2.getValue().getUpdateTime() != null) {
                        d2 = o2.getValue().getUpdateTime().getTime();
                    }

                    // Times are compared as text formatted with Util.DEFAULT_DATE_TIME_FORMAT, so
                    // the order follows that text and times differing only below the format's
                    // precision compare as equal.
                    return Util.DEFAULT_DATE_TIME_FORMAT.get().format(d1).compareTo(Util.DEFAULT_DATE_TIME_FORMAT.get().format(d2));
                }
            };

            return ModifyTimeComparatorAsc;
        }

        return null;
    }

    /**
     * 文件排序 ------  逆序
     */
    public Comparator<TreeItem<UploadFileShareDirJson>> createDescComparator(int type) {
        Comparator<TreeItem<UploadFileShareDirJson>> FileTypeComparatorDesc = null;
        Comparator<TreeItem<UploadFileShareDirJson>> FileNameComparatorDesc = null;
        Comparator<TreeItem<UploadFileShareDirJson>> FileSizeComparatorDesc = null;
        Comparator<TreeItem<UploadFileShareDirJson>> ModifyTimeComparatorDesc = null;

        if (type == 0) {
            FileTypeComparatorDesc = (o1, o2) -> {

                // Same comparisons as the ascending version with the two arguments swapped, which
                // reverses every order.
                int diff = Util.numbericAwareStringCompare(getSuffix(o2.getValue().getName()), getSuffix(o1.getValue().getName()));
                return diff;
            };

            return FileTypeComparatorDesc;
        } else if (type == 1) {
            FileNameComparatorDesc = (o1, o2) -> {

                int diff = Util.numbericAwareStringCompare(o2.getValue().getName(), o1.getValue().getName());
                return diff;
            };

            return FileNameComparatorDesc;
        } else if (type == 2) {
            FileSizeComparatorDesc = (o1, o2) -> o2.getValue().getFileSize().compareTo(o1.getValue().getFileSize());
            return FileSizeComparatorDesc;
        } else if (type == 3) {
            ModifyTimeComparatorDesc = new Comparator<TreeItem<UploadFileShareDirJson>>() {
                @Override
                public int compare(TreeItem<UploadFileShareDirJson> o1, TreeItem<UploadFileShareDirJson> o2) {
                    Date d1 = new Date(0);
                    Date d2 = new Date(0);
                    if (o1.getValue().getUpdateTime() != null) {
                        d1 = o1.getValue().getUpdateTime().getTime();
                    }
                    if (o2.getValue().getUpdateTime() != null) {
                        d2 = o2.getValue().getUpdateTime().getTime();
                    }

                    return Util.DEFAULT_DATE_TIME_FORMAT.get().format(d2).compareTo(Util.DEFAULT_DATE_TIME_FORMAT.get().format(d1));
                }
            };

            return ModifyTimeComparatorDesc;
        }


        return null;
    }

    /**
     * 获取文件后缀名称（不含点） 例如 pdf  doc
     */
    public String getSuffix(String fileName) {
        // Takes everything after the last dot; with no dot lastIndexOf gives -1, so the whole name
        // is returned. Example: "a.tar.gz" gives "gz", "README" gives "README".
        String suffix = fileName.substring(fileName.lastIndexOf(".") + 1);


        return suffix == null ? "" : suffix;

    }

}
