/*
 * Stores auto-login credentials, then starts the typesetting client with the relogin argument.
 * Checks that the login window appears with the server URL and user name filled in, while no user
 * is logged in and no main window shows.
 */
package com.galvovex.cloudplatform.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.galvovex.cloudplatform.client.common.GlobalVars;

import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

class ReloginStartTest extends ClientStartSupport {

    static {
        prepare("TypeSettingClient");
    }

    @Test
    void reloginStartShowsTheLoginWindowDespiteStoredAutoLogin() throws Exception {
        storeAutoLogin("typesetter", "typesetter-pass");
        launch("relogin");
        Stage login = waitForStage(stage -> "登录".equals(stage.getTitle()));
        assertEquals(server.getLoginUrl(), fx(() -> ((TextField) login.getScene().lookup("#serverUrlTextField")).getText()));
        assertEquals("typesetter", fx(() -> ((TextField) login.getScene().lookup("#userNameTextField")).getText()));
        // The stored credentials are not used: the user id stays 0 and no showing window carries
        // the main title.
        assertEquals(0, GlobalVars.getLoginUserId());
        assertFalse(fx(() -> Window.getWindows().stream()
                .anyMatch(w -> w.isShowing() && w instanceof Stage && GlobalVars.CLIENT_TYPE.getMainTitle().equals(((Stage) w).getTitle()))));
    }
}
