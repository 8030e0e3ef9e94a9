/*
 * Holds a pending page-view update whose fitToWindow flag, once merged as true, stays true.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea;

class UpdatePageViewRequest {
    boolean fitToWindow;

    public UpdatePageViewRequest(boolean fitToWindow) {
        this.fitToWindow = fitToWindow;
    }
    
    public void merge(boolean fitToWindow) {
        this.fitToWindow |= fitToWindow;
    }
}
