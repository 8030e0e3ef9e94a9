/*
 * An editor for a keyboard shortcut string: a read-only text field, a button that opens a modal
 * dialog, and a clear button. The dialog offers modifier check boxes plus one key, parses the
 * current shortcut into them and, on OK, joins the choices with "+" and stores the result through
 * setShortCut. setShortCut is the one path that updates the field, the clear button's visibility
 * and the change callback. An empty shortcut is shown as the placeholder "无", and getShortCut
 * turns that back into "".
 */
package com.galvovex.cloudplatform.client.common.control;

import com.galvovex.cloudplatform.client.common.util.FXUtil;
import com.galvovex.cloudplatform.client.common.util.Util;

import java.util.Optional;
import java.util.StringJoiner;
import java.util.StringTokenizer;
import java.util.function.BiConsumer;

import javafx.beans.value.ChangeListener;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;

/**
 * 描述： 快捷键设置按钮
 */
public class KeyboardShortCutButton extends HBox {
    private final TextField textField = new TextField();
    private final Button settingButton = new Button();
    private final Button clearButton = new Button();

    /**
     * Called with this button and the raw value given to setShortCut, which may be null or empty,
     * on every set, including clearing.
     */
    private BiConsumer<KeyboardShortCutButton, String> callback;

    public KeyboardShortCutButton() {
        super(-1.0);

        getChildren().add(textField);
        getChildren().add(settingButton);
        getChildren().add(clearButton);
        setFillHeight(true);

        textField.setEditable(false);
        textField.setPrefColumnCount(10);

        clearButton.setStyle("-fx-graphic: url('/images/control/close_alert.png'); -fx-padding: 3px 12px");
        // Together with setFillHeight, the large maximum height lets both buttons stretch to the
        // row's height.
        clearButton.setMaxHeight(1000);
        clearButton.setOnAction(event -> setShortCut(""));
        clearButton.setTooltip(new Tooltip("清除快捷键"));

        settingButton.setStyle("-fx-graphic: url('/images/control/keyboard.png'); -fx-padding: 3px 8px 3px 9px");
        settingButton.setMaxHeight(1000);
        settingButton.setOnAction(event -> onChangeShortCut(event));
        settingButton.setTooltip(new Tooltip("修改快捷键"));

    }

    public String getShortCut() {
        String shortCut = textField.getText();
        // Null, empty and the placeholder all read back as "".
        return (Util.isNullOrEmpty(shortCut) || shortCut.equals("无")) ? "" : shortCut;
    }

    public void setShortCut(String shortCut) {
        textField.setText(Util.isNullOrEmpty(shortCut) ? "无" : shortCut);
        // Visibility is tested on the normalised value, so the clear button is hidden whenever no
        // shortcut is set.
        clearButton.setVisible(!Util.isNullOrEmpty(getShortCut()));
        if (callback != null) {
            callback.accept(this, shortCut);
        }
    }

    public void setOnShortCutChange(BiConsumer<KeyboardShortCutButton, String> callback) {
        this.callback = callback;
    }

    private void onChangeShortCut(ActionEvent actionEvent) {
        Dialog<ButtonType> dialog = new Dialog<>();

        // Window-modal with the field's window as owner; showAndWait blocks until OK, Cancel or
        // close.
        dialog.initModality(Modality.WINDOW_MODAL);
        dialog.initOwner(FXUtil.getWindow(textField));
        dialog.setTitle("快捷键设置");

        boolean isMac = Util.isMac();

        // The meta box is created on every platform but shown only on Mac, so a stored meta token
        // still selects it, and keeps it on OK, elsewhere.
        CheckBox metaCheckBox = new CheckBox("\u2318");
        CheckBox ctrlCheckBox = new CheckBox(isMac ? "\u2303" : "Ctrl");
        CheckBox altCheckBox = new CheckBox(isMac ? "\u2325" : "Alt");
        CheckBox shiftCheckBox = new CheckBox(isMac ? "\u21e7" : "Shift");

        // 没有任何修饰键被选中时，重新选中原来的
        ChangeListener<Boolean> listener = (observable, oldVal, newVal) -> {
            // Only an uncheck can leave no modifier selected; if it does, the box just unchecked
            // is checked again, so at least one modifier is always on.
            if (newVal) return;
            if (!metaCheckBox.isSelected() && !ctrlCheckBox.isSelected() && !altCheckBox.isSelected() && !shiftCheckBox.isSelected()) {
                if (observable == metaCheckBox.selectedProperty()) {
                    metaCheckBox.setSelected(true);
                } else if (observable == ctrlCheckBox.selectedProperty()) {
                    ctrlCheckBox.setSelected(true);
                } else if (observable == altCheckBox.selectedProperty()) {
                    altCheckBox.setSelected(true);
                } else if (observable == shiftCheckBox.selectedProperty()) {
                    shiftCheckBox.setSelected(true);
                }
            }
        };
        metaCheckBox.selectedProperty().addListener(listener);
        ctrlCheckBox.selectedProperty().addListener(listener);
        shiftCheckBox.selectedProperty().addListener(listener);
        altCheckBox.selectedProperty().addListener(listener);

        VBox cbBox = new VBox(10);
        if (isMac) cbBox.getChildren().add(metaCheckBox);
        cbBox.getChildren().add(ctrlCheckBox);
        cbBox.getChildren().add(altCheckBox);
        cbBox.getChildren().add(shiftCheckBox);

        ComboBox<String> keyCodeComboBox = new ComboBox<>();
        // Key choices are the digits, A to Z and F1 to F12.
        String s = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        for (int i = 0; i < s.length(); i++) {
            keyCodeComboBox.getItems().add(String.valueOf(s.charAt(i)));
        }
        for (int i = 1; i <= 12; i++) {
            keyCodeComboBox.getItems().add("F" + i);
        }

        HBox hBox = new HBox(10, cbBox, new Label("+"), keyCodeComboBox);
        hBox.setAlignment(Pos.CENTER_LEFT);
        hBox.setPadding(new Insets(20));

        String curShortCut = getShortCut();
        if (Util.isNullOrEmpty(curShortCut)) {
            // With no current shortcut the dialog starts at Ctrl plus 0.
            ctrlCheckBox.setSelected(true);
            keyCodeComboBox.setValue("0");
        } else {
            // Tokens are split on "+"; modifier names in either the word or the Mac symbol form
            // tick their box, and any other token becomes the key.
            StringTokenizer st = new StringTokenizer(curShortCut, "+");
            while (st.hasMoreTokens()) {
                String token = st.nextToken();
                switch (token) {
                    case "Ctrl":
                    case "\u2303":
                        ctrlCheckBox.setSelected(true);
                        break;
                    case "Alt":
                    case "\u2325":
                        altCheckBox.setSelected(true);
                        break;
                    case "Shift":
                    case "\u21e7":
                        shiftCheckBox.setSelected(true);
                        break;
                    case "\u2318":
                        metaCheckBox.setSelected(true);
                        break;
                    default:
                        keyCodeComboBox.setValue(token);
                }
            }
        }

        dialog.getDialogPane().setContent(hBox);
        dialog.getDialogPane().getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);
        Optional<ButtonType> ret = dialog.showAndWait();
        if (ret.isPresent() && ret.get() == ButtonType.OK) {
            // The output order is always meta, Ctrl, Alt, Shift, then the key, using the current
            // platform's names; e.g. Ctrl and Shift with A outside Mac give "Ctrl+Shift+A".
            StringJoiner buf = new StringJoiner("+");
            if (metaCheckBox.isSelected()) buf.add("\u2318");
            if (ctrlCheckBox.isSelected()) buf.add(isMac ? "\u2303" : "Ctrl");
            if (altCheckBox.isSelected()) buf.add(isMac ? "\u2325" : "Alt");
            if (shiftCheckBox.isSelected()) buf.add(isMac ? "\u21e7" : "Shift");
            buf.add(keyCodeComboBox.getValue());
            setShortCut(buf.toString());
        }
    }
}
