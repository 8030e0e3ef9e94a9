/*
 * Checks that a proxy entered in the login window's proxy dialog carries the next login request.
 * The login helper fills the login form and waits until the alert shows the server's refusal text.
 * That makes a login round trip observable without a successful login, and the proxy's recorded
 * request lines then show whether the round trip went through it.
 */
package com.galvovex.cloudplatform.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvovex.cloudplatform.client.common.control.ClosableAlert;
import com.galvovex.cloudplatform.client.ui.common.login.NetworkSettingInput;

import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

class ProxySettingTest extends ClientStartSupport {

    static {
        // Runs in the static initializer, so the client type is set before any test in the class
        // starts.
        prepare("TypeSettingClient");
    }

    private static final String REFUSED = "登录失败：系统授权已到期，请联系管理员!";

    private static void login(Stage login) throws Exception {
        ClosableAlert alert = (ClosableAlert) login.getScene().lookup("#alert");
        fx(() -> {
            // Clearing the alert first matters: otherwise the second login would find the first
            // refusal still shown and stop waiting at once.
            alert.setText("");
            ((TextField) login.getScene().lookup("#serverUrlTextField")).setText(server.getLoginUrl());
            ((TextField) login.getScene().lookup("#userNameTextField")).setText("typesetter");
            ((PasswordField) login.getScene().lookup("#passwordField")).setText("typesetter-pass");
            return null;
        });
        fire((Button) login.getScene().lookup("#loginButton"));
        waitFor(() -> fx(() -> REFUSED.equals(alert.getText())));
    }

    @Test
    void proxyChosenInTheLoginWindowCarriesTheNextLogin() throws Exception {
        TestProxy proxy = new TestProxy(null);
        launch();
        Stage login = waitForStage(stage -> "登录".equals(stage.getTitle()));
        login(login);
        // No proxy is set yet, so the first login must not reach it.
        assertTrue(proxy.requestLines.isEmpty());

        chooseWindowMenuItem(login, "代理设置");
        Stage dialog = waitForStage(stage -> "代理设置".equals(stage.getTitle()));
        fx(() -> {
            // The dialog's NetworkSettingInput has a check box that enables the proxy; its first
            // text field takes the host and the second the port.
            Node input = dialog.getScene().getRoot().lookupAll("*").stream()
                    .filter(n -> n instanceof NetworkSettingInput).findFirst().orElseThrow();
            ((CheckBox) input.lookup(".check-box")).setSelected(true);
            List<TextField> fields = input.lookupAll(".text-field").stream().map(n -> (TextField) n).collect(Collectors.toList());
            fields.get(0).setText("127.0.0.1");
            fields.get(1).setText(String.valueOf(proxy.getPort()));
            return null;
        });
        fire((Button) ((DialogPane) dialog.getScene().getRoot()).lookupButton(ButtonType.OK));
        assertFalse(fx(dialog::isShowing));

        login(login);
        // A proxy receives the absolute URL in the request line, and the login path shows the
        // login itself went through it.
        assertTrue(proxy.saw("http://127.0.0.1:" + server.getPort() + "/PodCloud"));
        assertTrue(proxy.saw("/api/login.action"));
    }
}
