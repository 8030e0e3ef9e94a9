/*
 * Pending page-view update whose fitToWindow stays true once any merged request asks for fitting.
 */
package com.galvovex.cloudplatform.client.ui.common.fileoverview;

class UpdatePageViewRequest {
    boolean fitToWindow;

    public UpdatePageViewRequest(boolean fitToWindow) {
        this.fitToWindow = fitToWindow;
    }

    public void merge(boolean fitToWindow) {
        this.fitToWindow |= fitToWindow;
    }
}
