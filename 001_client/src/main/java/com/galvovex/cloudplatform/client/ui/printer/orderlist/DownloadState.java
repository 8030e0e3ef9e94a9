/*
 * Download and revision states, each with an int code from toInt; NOT_COMPLETE_RESOUTETE and
 * ORDER_REVISION share code 1, so codes are not unique.
 */
package com.galvovex.cloudplatform.client.ui.printer.orderlist;

public enum DownloadState {
    NO_RESOURCES(-1),   //没有资源
    NOT_COMPLETE_RESOUTETE(1),  //资源未齐
    COMPLETE_RESOUTETE(2), //  资源已齐
    NOT_COMPLETE_DOWNLOAD(3),  //未下载完全
    COMPLETE_DOWNLOAD(4),  //已下载完毕
    NOT_ORDER_REVISION(0),   //没有修订
    ORDER_REVISION(1);   //有修订

    private int downloadState;

    private DownloadState(int downloadState) {

        this.downloadState = downloadState;
    }

    public int toInt() {
        return downloadState;
    }

}
