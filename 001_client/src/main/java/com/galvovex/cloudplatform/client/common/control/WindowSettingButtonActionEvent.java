/*
 * Event published when the setting button is clicked, carrying the owning window and the setting
 * button, which its getter getMenuButton returns.
 */
package com.galvovex.cloudplatform.client.common.control;

import javafx.scene.control.Button;
import javafx.stage.Window;

public class WindowSettingButtonActionEvent {
    private Window window;
    private Button settingButton;

    public WindowSettingButtonActionEvent(Window window, Button settingButton) {
        this.window = window;
        this.settingButton = settingButton;
    }

    public Window getWindow() {
        return window;
    }

    public Button getMenuButton() {
        return settingButton;
    }
}
