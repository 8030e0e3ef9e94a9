/*
 * Request to exit the application, carrying a noConfirm flag that is fixed at construction.
 */
package com.galvovex.cloudplatform.client.ui.common.main;

public class ExitAppRequestEvent {
    private boolean noConfirm;

    public ExitAppRequestEvent(boolean noConfirm) {
        this.noConfirm = noConfirm;
    }

    public boolean isNoConfirm() {
        return noConfirm;
    }
}
