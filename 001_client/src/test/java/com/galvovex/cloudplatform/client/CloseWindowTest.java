/*
 * Starts the typesetting client from a portal link that carries a fresh session cookie, then
 * closes its main window. In the close prompt it chooses OK, the first choice. The client must
 * then ask to exit with status 0 and store true for ExitAppOnMainWindowClose in the settings.
 */
package com.galvovex.cloudplatform.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.galvovex.cloudplatform.client.common.GlobalVars;
import com.galvovex.cloudplatform.client.common.PreferenceManager;

import java.util.List;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

class CloseWindowTest extends ClientStartSupport {

    static {
        prepare("TypeSettingClient");
    }

    @Test
    void firstCloseOfTheMainWindowAsksExitOrHideAndKeepsTheChoice() throws Exception {
        launch("ftsc://127.0.0.1:" + server.getPort() + "/PodCloud?action=openclient&cookie=" + portalSession("typesetter", "typesetter-pass"));
        Stage main = waitForStage(stage -> GlobalVars.CLIENT_TYPE.getMainTitle().equals(stage.getTitle()));

        Button close = (Button) main.getScene().lookup("#closeButton");
        // The close is posted without being waited for; the prompt it brings up is then found with
        // waitForStage.
        Platform.runLater(close::fire);
        Stage choice = waitForStage(stage -> "关闭提示".equals(stage.getTitle()));
        // "exit" is the choice the dialog offers first
        fire((Button) ((DialogPane) choice.getScene().getRoot()).lookupButton(ButtonType.OK));

        // The exit is seen only through the status that the trapped System.exit records in exits.
        waitFor(() -> !exits.isEmpty());
        assertEquals(List.of(0), exits);
        assertEquals("true", PreferenceManager.settingNode().get("ExitAppOnMainWindowClose", null));
    }
}
