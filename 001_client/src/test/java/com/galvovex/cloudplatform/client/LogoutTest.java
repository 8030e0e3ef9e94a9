/*
 * Checks logout when this class sets no launch command: after a journal client opened from a
 * portal URL logs out through 注销, the main window must hide, the login window return with the
 * server's login URL filled in, the logged-in user id reset to 0, and no exit be recorded.
 */
package com.galvovex.cloudplatform.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvovex.cloudplatform.client.common.GlobalVars;

import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

class LogoutTest extends ClientStartSupport {

    static {
        prepare("JournalClient");
    }

    @Test
    void logoutWithoutLaunchCommandBringsBackTheLoginWindow() throws Exception {
        launch("fjc://127.0.0.1:" + server.getPort() + "/PodCloud?action=openclient&cookie=" + portalSession("journal", "journal-pass"));
        Stage main = waitForStage(stage -> GlobalVars.CLIENT_TYPE.getMainTitle().equals(stage.getTitle()));

        chooseWindowMenuItem(main, "注销");
        Stage login = waitForStage(stage -> "登录".equals(stage.getTitle()));
        assertFalse(fx(main::isShowing));
        assertEquals(0, GlobalVars.getLoginUserId());
        assertEquals(server.getLoginUrl(), fx(() -> ((TextField) login.getScene().lookup("#serverUrlTextField")).getText()));
        assertTrue(exits.isEmpty());
    }
}
