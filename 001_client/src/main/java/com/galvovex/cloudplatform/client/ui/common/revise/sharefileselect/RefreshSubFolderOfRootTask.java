/*
 * Loads the children of one folder item through ShareFolderSelectController. The item's loading
 * flag is set true before the synchronous server load in call and false after it, then the
 * folder's path and name are printed. A cell watching the flag shows a spinner in between.
 */
package com.galvovex.cloudplatform.client.ui.common.revise.sharefileselect;

import javafx.concurrent.Task;

public class RefreshSubFolderOfRootTask extends Task<Void> {
    private ShareFileCheckBoxTreeItem parentTreeItem;
    private ShareFolderSelectController controller;

    public RefreshSubFolderOfRootTask(ShareFileCheckBoxTreeItem parentTreeItem, ShareFolderSelectController controller) {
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
