/*
 * Stores the exit-behaviour radio choice under the preference key "ExitAppOnMainWindowClose" as
 * the text "true" or "false", and returns that same choice to the caller.
 */
package com.galvovex.cloudplatform.client.ui.common.setting;

import com.galvovex.cloudplatform.client.common.PreferenceManager;

import javafx.fxml.FXML;
import javafx.scene.control.RadioButton;

/*
    退出方式设置的控制器类
 */
public class ExitSettingController {

    @FXML
    RadioButton exitRadioButton;

    public boolean saveExitSettings() {
        PreferenceManager.settingNode().put("ExitAppOnMainWindowClose", exitRadioButton.isSelected() ? "true" : "false");
        return exitRadioButton.isSelected();
    }
}
