package com.galvovex.cloudplatform.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import javafx.scene.control.DialogPane;
import javafx.scene.control.ToggleButton;
import javafx.stage.Stage;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.junit.jupiter.api.Test;

/**
 * The main window of a session that the same user's sign-in elsewhere ended. Installed with its
 * launcher, the client may restart, so a forced sign-out first tells the user why.
 */
class SignedInElsewhereTest extends ShellTestSupport {

    static {
        prepare("PrinterClient");
        // With a launch command the client counts as installed with its launcher, so its sign-out
        // dialog offers the restart.
        prepareLaunchCommand(10007600);
    }

    @Test
    void nextCallShowsTheSignOutDialogNamingTheSignInElsewhere() throws Exception {
        Stage main = openMainWindow("printer", "printer-pass");
        // the same user signs in elsewhere, forcing it (not through portalSession: the cookie
        // handler the client has set in this JVM hides the session cookie it reads)
        try (CloseableHttpClient elsewhere = HttpClients.createDefault()) {
            // Apache HttpClient keeps its own cookie store, outside the cookie handler the client
            // set for this JVM.
            HttpPost post = new HttpPost(server.getLoginUrl() + "/api/login.action");
            post.setEntity(new UrlEncodedFormEntity(List.of(new BasicNameValuePair("username", "printer"),
                    new BasicNameValuePair("pwd", "printer-pass"), new BasicNameValuePair("forceLogin", "true"))));
            // Only the sign-in's effect matters; the response is closed unread.
            elsewhere.execute(post).close();
        }

        // the printer opens the other order list: its calls are refused for the ended session
        fire((ToggleButton) node(main, "printSheetListToggleGroup"));
        // The dialog is known by its 重新启动 button, not by a title.
        Stage dialog = waitForStage(s -> s.getScene().getRoot() instanceof DialogPane
                && ((DialogPane) s.getScene().getRoot()).getButtonTypes().stream().anyMatch(t -> "重新启动".equals(t.getText())));
        assertEquals("当前登录账户在其他地点登录", fx(((DialogPane) dialog.getScene().getRoot())::getContentText));
    }
}
