/*
 * Stores an auto-login for the publisher client's editor and launches the client with no
 * arguments. The test expects the main window to open, the editor to be the logged-in user and no
 * login window to be showing.
 */
package com.galvovex.cloudplatform.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.galvovex.cloudplatform.client.common.GlobalVars;

import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

class AutoLoginStartTest extends ClientStartSupport {

    static {
        prepare("PublisherClient");
    }

    @Test
    void storedAutoLoginOpensTheMainWindowDirectly() throws Exception {
        storeAutoLogin("editor", "editor-pass");
        launch();
        waitForStage(stage -> GlobalVars.CLIENT_TYPE.getMainTitle().equals(stage.getTitle()));
        assertEquals("editor", GlobalVars.getLoginUserName());
        // The window list is read on the FX thread, and any showing Stage titled as the login
        // window fails the check.
        assertFalse(fx(() -> Window.getWindows().stream()
                .anyMatch(w -> w.isShowing() && w instanceof Stage && "登录".equals(((Stage) w).getTitle()))));
    }
}
