/*
 * Carries the id of an upload job to redo and the window it was requested from; both are set in
 * the constructor and only read afterwards.
 */
package com.galvovex.cloudplatform.client.ui.common.tasklist.task.upload;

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
