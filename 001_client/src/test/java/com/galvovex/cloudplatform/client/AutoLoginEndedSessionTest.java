/*
 * Starts the printer client with an auto-login stored for one user, then signs that user in again
 * through the portal call, and expects the client to show the login window with the user name
 * filled in and no user id set.
 */
package com.galvovex.cloudplatform.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.galvovex.cloudplatform.client.common.GlobalVars;

import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

class AutoLoginEndedSessionTest extends ClientStartSupport {

    static {
        prepare("PrinterClient");
    }

    @Test
    void storedSessionEndedSinceShowsTheLoginWindow() throws Exception {
        storeAutoLogin("printer", "printer-pass");
        portalSession("printer", "printer-pass"); // signing in elsewhere ends the stored session
        launch();
        Stage login = waitForStage(stage -> "登录".equals(stage.getTitle()));
        assertEquals("printer", fx(() -> ((TextField) login.getScene().lookup("#userNameTextField")).getText()));
        // The user id stays 0 because the stored session no longer signed the user in.
        assertEquals(0, GlobalVars.getLoginUserId());
    }
}
