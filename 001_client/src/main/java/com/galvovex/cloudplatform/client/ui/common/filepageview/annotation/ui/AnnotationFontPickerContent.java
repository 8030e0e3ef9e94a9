/*
 * Popup panel for AnnotationFontPicker with a font type combo box, a size spinner and a preview
 * label. A change in either control restyles the preview and writes "engName, size" back to the
 * owning picker. In the other direction, updateFont parses the picker's value into both controls
 * and the preview. The layout is a four-column grid: the controls sit on row 0, a spacer on row 1,
 * and the bordered preview box below.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.ui;

import com.galvovex.cloudplatform.client.common.util.Util;
import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.AnnotationFontType;
import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.PageAnnotation;

import javafx.beans.InvalidationListener;
import javafx.geometry.HPos;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Region;
import javafx.scene.text.TextAlignment;
import javafx.util.StringConverter;

class AnnotationFontPickerContent extends GridPane {

    private final Label previewLabel;
    private final ComboBox<AnnotationFontType> fontComboBox;
    private final Spinner<Integer> sizeSpinner;

    /**
     * Owning picker, used both as the source for updateFont and as the target of changeFont.
     */
    private final AnnotationFontPicker annotationFontPicker;

    public AnnotationFontPickerContent(AnnotationFontPicker annotationFontPicker) {

        setStyle("-fx-background-color: #f0f0f0;" +
                 "-fx-border-width: 1px;" +
                 "-fx-border-style: solid;" +
                 "-fx-border-color: #979797;" +
                 "-fx-padding: 15px 10px;" +
                 "-fx-hgap: 10px;" +
                 "-fx-vgap: 10px");

        this.annotationFontPicker = annotationFontPicker;


        Label fontNameLabel = new Label("字体:");
        fontNameLabel.setStyle("-fx-padding: 0 0 0 15px");
        add(fontNameLabel, 0, 0, 1, 1);
        fontComboBox = new ComboBox<>();
        // Items follow the enum's declaration order, and the first one is preselected below.
        for (AnnotationFontType type : AnnotationFontType.values()) {
            fontComboBox.getItems().add(type);
        }
        fontComboBox.setMaxWidth(Double.MAX_VALUE);
        add(fontComboBox, 1, 0, 1, 1);

        add(new Label("字号:"), 2, 0, 1, 1);
        // The arrows step through sizes 6 to 24, starting at 10.
        sizeSpinner = new Spinner<>(6, 24, 10);
        sizeSpinner.setEditable(true);
        sizeSpinner.setPrefWidth(70);
        sizeSpinner.setEditable(false);

        add(sizeSpinner, 3, 0, 1, 1);

        // The selection is made before the listener is attached, so building the panel does not
        // write a value back to the picker.
        fontComboBox.getSelectionModel().select(0);
        fontComboBox.valueProperty().addListener((InvalidationListener) o -> changeFont());

        StringConverter<Integer> spinnerFormatter = new StringConverter<Integer>() {

            @Override
            public Integer fromString(String val) {
                String oldVal = String.valueOf(sizeSpinner.getValue());
                try {
                    int result = Integer.parseInt(val);
                    if(result < 10 || result > 24) {
                        throw new Exception("");
                    } else {
                        return result;
                    }
                } catch(Exception e) {
                    sizeSpinner.getEditor().setText(oldVal);
                    return sizeSpinner.getValue();
                }
            }

            @Override
            public String toString(Integer val) {
                return val.toString();
            }
        };
        sizeSpinner.getValueFactory().setConverter(spinnerFormatter);
        // Size changes follow the same path as font type changes, so the picker's string always
        // holds both current values.
        sizeSpinner.valueProperty().addListener((InvalidationListener) observable -> changeFont());

        Label previewTitleLabel = new Label("预览:");
        // The translate values shift the title up and right so it overlaps the preview box's top
        // border, and the matching background color hides the border line behind it.
        previewTitleLabel.setStyle("-fx-background-color: #f0f0f0;" +
                "-fx-translate-x: 10px;" +
                "-fx-translate-y: -10px;" +
                "-fx-padding: 0 5px;");
        previewLabel = new Label("在线批注 \"字体\" “预览”\nabcdef ABCDEF\n01234567890");
        previewLabel.setTextAlignment(TextAlignment.CENTER);
        previewLabel.setAlignment(Pos.CENTER);
        BorderPane previewBox = new BorderPane(previewLabel);
        previewBox.setStyle("-fx-border-width: 1px;" +
                            "-fx-border-style: solid;" +
                            "-fx-border-color: lightgray;" +
                            "-fx-pref-width: 350px;" +
                            "-fx-pref-height: 150px");
        setHalignment(previewLabel, HPos.CENTER);
        setValignment(previewLabel, VPos.CENTER);
        Region sep = new Region();
        sep.setPrefHeight(5);
        add(sep, 0, 1, 4, 1);
        // The preview box spans rows 2 and 3, and the title is placed in row 2 afterwards, so it
        // is drawn on top of the box.
        add(previewBox, 0, 2, 4, 2);
        add(previewTitleLabel, 0, 2, 4, 1);
    }

    /**
     * 更改字体
     */
    private void changeFont() {
        // Reads both controls, restyles the preview, then sets the picker's value. For example, a
        // type with engName "Name" at size 14 writes "Name, 14".
        int size = sizeSpinner.getValue();
        AnnotationFontType type = fontComboBox.getValue();
        updatePreview(type.getFontFamilyName(), size);
        annotationFontPicker.setValue(type.getEngName() + ", " + size);
    }

    /**
     * 更新字体预览
     * 
     * @param family 字体名称
     * @param size 字号
     */
    private void updatePreview(String family, int size) {
        StringBuilder buf = new StringBuilder();
        // The family is left out when it is empty, and the size is always set; family "Serif" at
        // size 12 gives "-fx-font-family: Serif;-fx-font-size: 12px;".
        if (!Util.isNullOrEmpty(family)) {
            buf.append("-fx-font-family: ").append(family).append(";");
        }
        buf.append("-fx-font-size: ").append(size).append("px;");
        previewLabel.setStyle(buf.toString());
    }

    /**
     * 更新字体
     */
    public void updateFont() {

        String font = annotationFontPicker.getValue();
        // PageAnnotation's parsers turn the picker string into a type and a size before both
        // controls are set, and the preview is then refreshed from those same values.
        AnnotationFontType type = PageAnnotation.parseFontType(font);
        int size = PageAnnotation.parseFontSize(font);

        fontComboBox.setValue(type);
        sizeSpinner.getValueFactory().setValue(size);

        updatePreview(type.getFontFamilyName(), size);
    }
}
