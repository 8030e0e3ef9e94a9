/*
 * Immutable carrier for a chosen pair of pages to compare: the window involved, the old and new
 * version pages, and a runnable. Every value is fixed at construction and only read back through
 * getters. This type does nothing with the runnable itself; the receiver decides whether and when
 * to run it.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea;

import com.galvovex.mrp.web.jsonEntity.client.ResourceFilePage;

import javafx.stage.Window;

public class ComparePagePairSelectEvent {
    private final Window window;
    private final ResourceFilePage oldVersionPage;
    private final ResourceFilePage newVersionPage;
    private final Runnable runnable;

    public ComparePagePairSelectEvent(Window window, ResourceFilePage oldVersionPage,
            ResourceFilePage newVersionPage, Runnable runnable) {
        this.window = window;
        this.oldVersionPage = oldVersionPage;
        this.newVersionPage = newVersionPage;
        this.runnable = runnable;
    }

    public ResourceFilePage getOldVersionPage() {
        return oldVersionPage;
    }

    public ResourceFilePage getNewVersionPage() {
        return newVersionPage;
    }

    public Window getWindow() {
        return window;
    }

    public Runnable getRunnable() {
        return runnable;
    }

}
