/*
 * Event published when the menu button is clicked, carrying the owning window and the button
 * itself for subscribers to use.
 */
package com.galvovex.cloudplatform.client.common.control;

import javafx.scene.control.Button;
import javafx.stage.Window;

public class WindowMenuButtonActionEvent {
    private Window window;
    private Button menuButton;

    public WindowMenuButtonActionEvent(Window window, Button menuButton) {
        this.window = window;
        this.menuButton = menuButton;
    }

    public Window getWindow() {
        return window;
    }

    public Button getMenuButton() {
        return menuButton;
    }
}
