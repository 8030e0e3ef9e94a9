package com.galvovex.cloudplatform.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.galvovex.cloudplatform.client.common.GlobalVars;
import com.galvovex.cloudplatform.client.common.util.LoginAccountManager;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

class SavedAccountEditTest extends ClientStartSupport {

    static {
        prepare("PrinterClient");
    }

    private static DialogPane dialogPane(Stage dialog) {
        return (DialogPane) dialog.getScene().getRoot();
    }

    @Test
    void passwordChangedInSettingsIsTheOneTheLoginWindowFillsIn() throws Exception {
        // Saved with a password that differs from the real one, so the final assertion passes only
        // if the edit was stored.
        LoginAccountManager.getInstance().addAccount("印厂", server.getLoginUrl(), "printer", "old-pass");
        // The link's cookie holds a portal session, so the main window opens without the login
        // form.
        launch("fpc://127.0.0.1:" + server.getPort() + "/PodCloud?action=openclient&cookie=" + portalSession("printer", "printer-pass"));
        Stage main = waitForStage(stage -> GlobalVars.CLIENT_TYPE.getMainTitle().equals(stage.getTitle()));

        chooseWindowMenuItem(main, "设置");
        Stage settings = waitForStage(stage -> "设置".equals(stage.getTitle()));
        fx(() -> {
            TabPane tabs = (TabPane) settings.getScene().lookup(".tab-pane");
            // Selects the account tab by its text; orElseThrow fails the test if that tab is
            // missing.
            tabs.getSelectionModel().select(tabs.getTabs().stream().filter(t -> "账号管理".equals(t.getText())).findFirst().orElseThrow());
            return null;
        });
        // Waits because the account rows fill in after the tab is shown; only visible links are
        // counted.
        waitFor(() -> fx(() -> settings.getScene().getRoot().lookupAll(".hyperlink").stream()
                .anyMatch(n -> "编辑".equals(((Hyperlink) n).getText()) && n.isVisible())));
        Hyperlink edit = fx(() -> (Hyperlink) settings.getScene().getRoot().lookupAll(".hyperlink").stream()
                .filter(n -> "编辑".equals(((Hyperlink) n).getText()) && n.isVisible()).findFirst().orElseThrow());
        // Fired through runLater so this thread is not held while the edit dialog is open.
        Platform.runLater(edit::fire);

        Stage editDialog = waitForStage(stage -> "编辑".equals(stage.getTitle()));
        fx(() -> {
            ((PasswordField) editDialog.getScene().lookup("#passwordField")).setText("printer-pass");
            ((Button) dialogPane(editDialog).lookupButton(ButtonType.OK)).fire();
            return null;
        });
        // Settings is closed with cancel; the new password must already have been kept by the edit
        // dialog's OK.
        fire((Button) dialogPane(settings).lookupButton(ButtonType.CANCEL));

        chooseWindowMenuItem(main, "注销");
        Stage login = waitForStage(stage -> "登录".equals(stage.getTitle()));
        // The first menu item is the one account this test saved.
        MenuItem account = fx(() -> ((MenuButton) login.getScene().lookup("#accountListButton")).getItems().get(0));
        fx(() -> {
            account.fire();
            return null;
        });
        assertEquals("printer-pass", fx(() -> ((TextField) login.getScene().lookup("#passwordField")).getText()));
    }
}
