/*
 * Builds the proxy settings form: a checkbox that enables the address and port fields and their
 * labels, plus one shared error popup. Both fields are rechecked on every text change, and again
 * through doValidate. A failing check moves focus to its field, selects the text and shows the
 * message on that field. While the checkbox is clear, every check passes. Callers preload values
 * with the setters and read them back with the getters, where a port that cannot be parsed comes
 * back as -1.
 */
package com.galvovex.cloudplatform.client.ui.common.login;

import com.galvovex.cloudplatform.client.common.control.ErrorMessagePopup;
import com.galvovex.cloudplatform.client.common.dialog.DialogBuilder;

import javafx.beans.binding.BooleanBinding;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class NetworkSettingInput extends VBox implements DialogBuilder.ContentValidator, DialogBuilder.HasDefaultNode {
    // 是否使用代理
    private CheckBox useProxyCheckBox;
    // 代理服务器地址
    private TextField proxyServerTextField;
    // 代理服务器端口
    private TextField proxyPortTextField;
    /**
     * One popup serves both fields. A check that passes hides it, and losing focus on either field
     * also hides it.
     */
    private ErrorMessagePopup errorMsgPopover;

    public NetworkSettingInput() {
        super(10);

        useProxyCheckBox = new CheckBox("使用代理服务器");
        getChildren().add(useProxyCheckBox);

        proxyServerTextField = new TextField();
        proxyPortTextField = new TextField();

        HBox hbox = new HBox(10);
        hbox.setAlignment(Pos.CENTER_LEFT);
        Label serverLabel = new Label("地址");
        hbox.getChildren().addAll(serverLabel, proxyServerTextField);
        getChildren().add(hbox);

        hbox = new HBox(10);
        hbox.setAlignment(Pos.CENTER_LEFT);
        Label portLabel = new Label("端口");
        hbox.getChildren().addAll(portLabel, proxyPortTextField);
        getChildren().add(hbox);

        // A single negated binding drives all four disable properties, so the inputs and labels
        // are greyed out exactly while the checkbox is clear.
        BooleanBinding notUseProxyBinding = useProxyCheckBox.selectedProperty().not();

        proxyServerTextField.disableProperty().bind(notUseProxyBinding);
        proxyPortTextField.disableProperty().bind(notUseProxyBinding);
        serverLabel.disableProperty().bind(notUseProxyBinding);
        portLabel.disableProperty().bind(notUseProxyBinding);

        this.errorMsgPopover = new ErrorMessagePopup();
        // These listeners fire on each keystroke, so an error appears or clears as the user types,
        // not only when the dialog is confirmed.
        proxyServerTextField.textProperty().addListener(o -> checkServerInput());
        proxyPortTextField.textProperty().addListener(o -> checkPortInput());
        proxyServerTextField.focusedProperty().addListener(o -> {
            if (!proxyServerTextField.isFocused() && errorMsgPopover.isShowing()) {
                errorMsgPopover.hide();
            }
        });
        proxyPortTextField.focusedProperty().addListener(o -> {
            if (!proxyPortTextField.isFocused() && errorMsgPopover.isShowing()) {
                errorMsgPopover.hide();
            }
        });
    }

    @Override
    public boolean doValidate() {
        // The && short-circuits, so the port is checked only after the address passes. At most one
        // error is shown, and focus lands on the first bad field.
        return checkServerInput() && checkPortInput();
    }

    /**
     * 检查代理服务器输入
     */
    private boolean checkServerInput() {
        if (!useProxyCheckBox.isSelected()) {
            return true;
        }
        String errMsg = null;
        String server = proxyServerTextField.getText();
        // An address of only spaces counts as empty; no other format check is made.
        if (server == null || server.trim().equals("")) {
            errMsg = "请输入代理地址";
        }

        if (errMsg == null) {
            errorMsgPopover.hide();
            return true;
        } else {
            if (errorMsgPopover.isShowing()) {
                errorMsgPopover.hide();
            }
            // Focus and selection go to the bad field so the user can overwrite its text directly.
            proxyServerTextField.requestFocus();
            proxyServerTextField.selectAll();
            errorMsgPopover.setText(errMsg);
            errorMsgPopover.show(proxyServerTextField);
            return false;
        }
    }

    private boolean checkPortInput() {
        if (!useProxyCheckBox.isSelected()) {
            return true;
        }
        String errMsg = null;
        String port = proxyPortTextField.getText();
        if (port == null || port.trim().equals("")) {
            errMsg = "请输入代理端口";
        } else {
            try {
                // The text is parsed untrimmed, so " 8080" reaches the not-a-number branch.
                // "70000" parses but fails the range test, which accepts 1 to 65535.
                int portNum = Integer.parseInt(port);
                if (portNum <= 0 || portNum > 65535) {
                    errMsg = "代理端口范围是0-65535";
                }
            } catch (NumberFormatException e) {
                errMsg = "代理端口必须是数字";
            }
        }
        if (errMsg == null) {
            errorMsgPopover.hide();
            return true;
        } else {
            if (errorMsgPopover.isShowing()) {
                errorMsgPopover.hide();
            }
            proxyPortTextField.requestFocus();
            proxyPortTextField.selectAll();
            errorMsgPopover.setText(errMsg);
            errorMsgPopover.show(proxyPortTextField);
            return false;
        }
    }

    @Override
    public Node defaultNode() {
        return useProxyCheckBox;
    }

    public String getProxyServer() {
        return proxyServerTextField.getText().trim();
    }

    /**
     * Unlike the check, this trims first; any unparsable text, including an empty field, yields
     * -1.
     */
    public int getProxyPort() {
        try {
            return Integer.parseInt(proxyPortTextField.getText().trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public boolean isUseProxy() {
        return useProxyCheckBox.isSelected();
    }

    public void setUseProxy(boolean useProxy) {
        this.useProxyCheckBox.setSelected(useProxy);
    }

    public void setProxyServer(String server) {
        this.proxyServerTextField.setText(server);
    }

    public void setProxyPort(int port) {
        // A negative port clears the field, so the -1 from getProxyPort comes back as -1 after a
        // round trip.
        this.proxyPortTextField.setText(port < 0 ? "" : String.valueOf(port));
    }
}
