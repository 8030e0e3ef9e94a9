/*
 * Immutable payload that the alert list's reprocess action posts on the EventBus, carrying the
 * upload job id and the window of the table that raised it.
 */
package com.galvovex.cloudplatform.client.ui.common.revise.alert;

import javafx.stage.Window;

public class RedoUploadTaskEvent {
    private int uploadJobId;
    private Window window;
    public RedoUploadTaskEvent(int uploadJobId, Window window) {
        this.uploadJobId = uploadJobId;
        this.window = window;
    }

    public int getUploadJobId() {
        return uploadJobId;
    }

    public Window getWindow() {
        return window;
    }
}
