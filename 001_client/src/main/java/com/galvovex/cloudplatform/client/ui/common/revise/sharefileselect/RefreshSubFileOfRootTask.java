/*
 * Loads the children of one folder item through ShareFileSelectController. The item's loading flag
 * is raised before the load and lowered after it, and call runs the server load synchronously
 * between those two steps. FileCheckBoxTreeTableCell listens to that flag to switch between
 * spinner and folder icon.
 */
package com.galvovex.cloudplatform.client.ui.common.revise.sharefileselect;

import javafx.concurrent.Task;

public class RefreshSubFileOfRootTask extends Task<Void> {
    private ShareFileCheckBoxTreeItem parentTreeItem;
    private ShareFileSelectController controller;

    public RefreshSubFileOfRootTask(ShareFileCheckBoxTreeItem parentTreeItem, ShareFileSelectController controller) {
        this.parentTreeItem = parentTreeItem;
        this.controller = controller;
    }


    @Override
    protected Void call() throws Exception {
        parentTreeItem.setLoading(true);
        controller.loadSubFileFromServer(parentTreeItem);
        parentTreeItem.setLoading(false);
        System.out.println("false停止加载根文件夹"+parentTreeItem.getValue().getPath()+parentTreeItem.getValue().getName());
        return null;
    }


}
