/*
 * Carries the window whose exit button was clicked, as it is published on the EventBus.
 */
package com.galvovex.cloudplatform.client.common.control;

import javafx.stage.Window;

public class WindowExitButtonActionEvent {
    private Window window;

    public WindowExitButtonActionEvent(Window window) {
        this.window = window;
    }

    public Window getWindow() {
        return window;
    }
}
