/*
 * Checks that picking a saved account in the login window fills in the server URL, user name and
 * password. It also checks that signing in with them goes through the force-login question and
 * ends at the licence failure the test server reports. A second saved account pointing at another
 * URL makes the printer's entry the second item in the menu.
 */
package com.galvovex.cloudplatform.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.galvovex.cloudplatform.client.common.control.ClosableAlert;
import com.galvovex.cloudplatform.client.common.util.LoginAccountManager;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

class SavedAccountsTest extends ClientStartSupport {

    static {
        prepare("PrinterClient");
    }

    @Test
    void savedAccountChosenInTheLoginWindowFillsItAndSignsIn() throws Exception {
        // the printer is signed in at the portal too, a session without client id
        portalSession("printer", "printer-pass");
        // Added first, so the printer's account becomes the second menu item.
        LoginAccountManager.getInstance().addAccount("", "http://127.0.0.1:1/Other", "editor", "editor-pass");
        LoginAccountManager.getInstance().addAccount("印厂", server.getLoginUrl(), "printer", "printer-pass");
        launch();
        Stage login = waitForStage(stage -> "登录".equals(stage.getTitle()));

        MenuButton accounts = (MenuButton) login.getScene().lookup("#accountListButton");
        MenuItem item = fx(() -> accounts.getItems().get(1));
        // The item text joins the display name, the user name and the login URL.
        assertEquals("印厂 (printer - " + server.getLoginUrl() + ")", item.getText());
        fx(() -> {
            item.fire();
            return null;
        });
        assertEquals(server.getLoginUrl(), fx(() -> ((TextField) login.getScene().lookup("#serverUrlTextField")).getText()));
        assertEquals("printer", fx(() -> ((TextField) login.getScene().lookup("#userNameTextField")).getText()));
        assertEquals("printer-pass", fx(() -> ((TextField) login.getScene().lookup("#passwordField")).getText()));

        fire((Button) login.getScene().lookup("#loginButton"));
        // signed in at the portal: the sign-in asks to force it, then meets the licence check
        Stage online = waitForStage(stage -> stage.getScene().getRoot() instanceof DialogPane
                && "此账户已在线, 是否强制登录?".equals(((DialogPane) stage.getScene().getRoot()).getContentText()));
        // Confirms the forced login, since the same user already has a portal session.
        fire((Button) fx(() -> ((DialogPane) online.getScene().getRoot()).lookupButton(ButtonType.OK)));
        ClosableAlert alert = (ClosableAlert) login.getScene().lookup("#alert");
        // Reaching this licence message shows that the sign-in got past the credential check with
        // the saved values.
        waitFor(() -> fx(() -> "登录失败：系统授权已到期，请联系管理员!".equals(alert.getText())));
    }
}
