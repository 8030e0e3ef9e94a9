/*
 * Builds dialog content that collects a book spine thickness and a body page count and validates
 * both as the user types. Each text change re-runs that field's check, which shows the shared
 * errorMsgPopover under the offending field, and losing focus hides it. doValidate runs both
 * checks for the dialog, and the getters convert the text once it has passed.
 */
package com.galvovex.cloudplatform.client.ui.publisher.collect;

import com.galvovex.cloudplatform.client.common.control.ErrorMessagePopup;
import com.galvovex.cloudplatform.client.common.dialog.DialogBuilder;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import javafx.beans.InvalidationListener;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class SubmitInput extends VBox implements DialogBuilder.ContentValidator, DialogBuilder.HasDefaultNode {

    private TextField bookSpineTextField = new TextField();

    private TextField bodyPageTextField = new TextField();

    /**
     * A single popup is shared by both fields, so each check hides it before anchoring it to its
     * own field.
     */
    private ErrorMessagePopup errorMsgPopover = new ErrorMessagePopup();

    public SubmitInput(String textPageCount, String spineThickness){
        super(10);
        bodyPageTextField.setText(textPageCount);
        bookSpineTextField.setText(spineThickness);
        bodyPageTextField.setPrefColumnCount(5);
        bookSpineTextField.setPrefColumnCount(5);
        Label text = new Label();
        // The grid has two rows, with the label in column 0 and the field plus its unit in column
        // 1. Only the page-count label gets the asterisk_label style class, matching that only
        // that field rejects blank input.
        GridPane gridPane = new GridPane();
        gridPane.setVgap(10);
        gridPane.setHgap(10);
        getChildren().add(gridPane);
        text = new Label("书脊");
        HBox hbox = new HBox(text);
        hbox.setAlignment(Pos.CENTER_RIGHT);
        HBox hbox2 = new HBox(10,bookSpineTextField,new Label("mm (默认保留三位小数)"));
        hbox2.setAlignment(Pos.CENTER_LEFT);
        gridPane.getChildren().addAll(hbox,hbox2);
        GridPane.setConstraints(hbox,0,0);
        GridPane.setConstraints(hbox2,1,0);
        text = new Label("正文页数");
        text.getStyleClass().add("asterisk_label");
        hbox = new HBox(10,bodyPageTextField,new Label("页"));
        hbox.setAlignment(Pos.CENTER_LEFT);
        gridPane.getChildren().addAll(text,hbox);
        GridPane.setConstraints(text,0,1);
        GridPane.setConstraints(hbox,1,1);
        // The InvalidationListener re-runs the check on every edit, so an invalid value
        // immediately focuses the field, selects all its text and shows the message.
        bookSpineTextField.textProperty().addListener((InvalidationListener) o -> checkBookSpineInput());

        bodyPageTextField.textProperty().addListener((InvalidationListener) o -> checkBodyPageInput());

        // Without these listeners, the popup would keep showing after the user moves to another
        // control.
        bookSpineTextField.focusedProperty().addListener((InvalidationListener) o -> {
            if (!bookSpineTextField.isFocused() && errorMsgPopover.isShowing()) {
                errorMsgPopover.hide();
            }
        });

        bodyPageTextField.focusedProperty().addListener((InvalidationListener) o -> {
            if (!bodyPageTextField.isFocused() && errorMsgPopover.isShowing()) {
                errorMsgPopover.hide();
            }
        });
    }

    @Override
    public boolean doValidate() {
        return checkBookSpineInput() && checkBodyPageInput();
    }

    /**
     * Blank or null text passes, so the spine is optional. Otherwise the trimmed text must parse
     * as a double of at least 0: "1.5" and "0" pass, while "-1" and "abc" fail.
     */
    private boolean checkBookSpineInput() {
        String errMsg = null;
        if (bookSpineTextField.getText() != null && !bookSpineTextField.getText().trim().equals("")) {
            try {
                Double bookSpineInput = Double.parseDouble(bookSpineTextField.getText().trim());
                if (bookSpineInput < 0){
                    errMsg = "书脊厚度必须大于等于0";
                }
            } catch (NumberFormatException e) {
                errMsg = "书脊厚度必须是数字,保留三位小数";
            }

            if (errMsg == null) {
                errorMsgPopover.hide();
                return true;
            } else {
                // Hidden first because the shared popup may still be anchored to the other field.
                if (errorMsgPopover.isShowing()) {
                    errorMsgPopover.hide();
                }
                bookSpineTextField.requestFocus();
                bookSpineTextField.selectAll();
                errorMsgPopover.setText(errMsg);
                errorMsgPopover.show(bookSpineTextField);
                return false;
            }
        }else {
            return true;
        }
    }

    /**
     * Unlike the spine, blank text fails here. Otherwise the trimmed text must parse as an int of
     * 0 or more, so "12.5" or a value beyond Integer.MAX_VALUE fails with the same message as a
     * negative one.
     */
    private boolean checkBodyPageInput() {
        String errMsg = null;
        if (bodyPageTextField.getText()==null || bodyPageTextField.getText().trim().equals("")) {
            errMsg = "请输入正文页数";
        } else {
            try {
                int bodyPage = Integer.parseInt(bodyPageTextField.getText().trim());
                if (bodyPage < 0){
                    errMsg = "正文页数必须是大于等于0的正数";
                }
            } catch (NumberFormatException e) {
                errMsg = "正文页数必须是大于等于0的正数";
            }
        }

        if (errMsg == null) {
            errorMsgPopover.hide();
            return true;
        } else {
            if (errorMsgPopover.isShowing()) {
                errorMsgPopover.hide();
            }
            bodyPageTextField.requestFocus();
            bodyPageTextField.selectAll();
            errorMsgPopover.setText(errMsg);
            errorMsgPopover.show(bodyPageTextField);
            return false;
        }
    }
    /**
     * The spine field is returned as the dialog's default node.
     */
    @Override
    public Node defaultNode() {
        return bookSpineTextField;
    }

    /**
     * Rounds to at most three decimals and drops trailing zeros, with Locale.ROOT forcing a '.'
     * separator: "2.34567" gives "2.346" and "3.100" gives "3.1". Text that does not parse,
     * including blank text, yields "".
     */
    public String getBookSpine(){
        String str = "";
        try {
            DecimalFormat df = new DecimalFormat("0.###", DecimalFormatSymbols.getInstance(Locale.ROOT));
            str = df.format(Double.parseDouble(bookSpineTextField.getText()));
        }catch (NumberFormatException e){

        }
        return str;
    }

    /**
     * Expects checkBodyPageInput to have passed; otherwise parseInt throws NumberFormatException.
     */
    public int getPageCount(){
        return Integer.parseInt(bodyPageTextField.getText().trim());
    }

}
