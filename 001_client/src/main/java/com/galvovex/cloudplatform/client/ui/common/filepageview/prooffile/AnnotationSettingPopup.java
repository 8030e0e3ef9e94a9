/*
 * Builds a grid popup where the user picks the default annotation color, line width and font, and
 * writes each choice straight to the settings preference node. The constructor lays the rows out
 * from top to bottom: a title, 16 palette swatches four per row, a custom color button, five
 * line-width rows, a font picker and a button that opens a fuller settings dialog. Selection lives
 * only in the "selected" style class of children. Swatches and line rows are told apart by their
 * "color" and "line" style classes, and their user data holds the color string or the width.
 * updateSettings stores the popup button used for hiding and for the dialog owner, then loads the
 * stored values into the controls.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.prooffile;

import com.galvovex.cloudplatform.client.common.PreferenceManager;
import com.galvovex.cloudplatform.client.common.control.CustomColorPickerButton;
import com.galvovex.cloudplatform.client.common.control.PopupButton;
import com.galvovex.cloudplatform.client.common.util.FXUtil;
import com.galvovex.cloudplatform.client.common.util.Util;
import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.AnnotationSettingController;
import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.ui.AnnotationFontPicker;

import java.util.Objects;
import java.util.prefs.Preferences;

import javafx.beans.value.ChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;

public class AnnotationSettingPopup extends GridPane {

    /**
     * Each entry is both a swatch's background and its user data, so setSelectedColor matches
     * stored color strings against these values, ignoring case.
     */
    private static final String[] PALETTE = {
            "#ff0000", "#00ff00", "#0000ff", "#000000",
            "#fff100", "#ec008d", "#00adee", "#303192",
            "#00a651", "#ee1c25", "#800060", "#f599c1",
            "#6fd0f6", "#ff5500", "#004de6", "#8e562e"
    };

    private PopupButton popupButton;

    private final CustomColorPickerButton otherColorButton = new CustomColorPickerButton("其他颜色", Color.WHITE);

    private final AnnotationFontPicker fontPicker = new AnnotationFontPicker();

    /**
     * Raised by setSelectedColor while it changes the custom color button from code, so the
     * button's listener skips that change and leaves preferences and selection alone.
     */
    private boolean skipEvent = false;

    /**
     * When the keys are absent the defaults are width 1, color "#ff0000" and font "Default, 12".
     */
    public void updateSettings(PopupButton popupButton) {
        this.popupButton = popupButton;
        Preferences pref = PreferenceManager.settingNode();
        int lineWidth = pref.getInt("AnnotationDefaultLineWidth", 1);
        String color = pref.get("AnnotationDefaultColor", "#ff0000");
        String font = pref.get("AnnotationDefaultFont", "Default, 12");
        setSelectedLineWidth(lineWidth);
        setSelectedColor(color);
        setSelectedFont(font);
    }

    public AnnotationSettingPopup() {
        int rowIndex = 0;
        // 样式
        this.getStylesheets().add(
                Objects.requireNonNull(
                        this.getClass().getResource("/css/filepageview/annotation/AnnotationSettingPopup.css")
                ).toExternalForm());
        this.getStyleClass().add("annotation_settings");
        Text colorTitleLabel = new Text("颜色");
        this.add(colorTitleLabel, 0, rowIndex, 4, 1);
        for (int i = 0; i < PALETTE.length; i++) {
            // rowIndex grows at i = 0, 4, 8 and 12, so the swatches fill rows 1 to 4 below the
            // title in row 0, with columns 0 to 3.
            if (i % 4 == 0) {
                rowIndex++;
            }
            Region colorRegion = createColorRegion(PALETTE[i]);
            this.add(colorRegion, i % 4, rowIndex);
        }
        // 其他颜色按钮
        otherColorButton.setPopupShowSide(Side.TOP);
        otherColorButton.currentColorPropertyProperty().addListener((ChangeListener<Color>) (o, oldColor, newColor) -> {
            if (!skipEvent) {
                otherColorButton.setShowColorIcon(true);
                // Channels go from the 0-1 range to 0-255 and become lowercase hex, e.g. red 1.0,
                // green 0.5, blue 0.0 gives 255, 128, 0 and "#ff8000".
                int r = (int) Math.round(newColor.getRed() * 255);
                int g = (int) Math.round(newColor.getGreen() * 255);
                int b = (int) Math.round(newColor.getBlue() * 255);
                String colorStr = String.format("#%02x%02x%02x", r, g, b);
                // The write is handed to Util.requestDelayExecute under a named key with a 300 ms
                // delay instead of being done inline; opacity is reset to fully opaque together
                // with the color.
                Util.requestDelayExecute("update_AnnotationDefaultColor", 300, true, () -> {
                    Preferences pref = PreferenceManager.settingNode();
                    pref.put("AnnotationDefaultColor", colorStr);
                    pref.putDouble("AnnotationDefaultColorOpacity", 1d);
                });
                // 取消色块选中并修改线条的颜色
                this.getChildren().forEach(n -> {
                    if (n.getStyleClass().contains("color")) {
                        n.getStyleClass().remove("selected");
                    } else if (n.getStyleClass().contains("line")) {
                        n.lookup(".line_icon").setStyle("-fx-background-color: " + colorStr);
                    }
                });
            }
        });
        // The large maximum lets the button stretch across the four columns it spans.
        otherColorButton.setMaxWidth(10000d);
        this.add(otherColorButton, 0, ++rowIndex, 4, 1);
        Text lineWidthTitleLabel = new Text("线宽");
        rowIndex++;
        this.add(lineWidthTitleLabel, 0, rowIndex, 4, 1);
        setMargin(lineWidthTitleLabel, new Insets(10d, 0d, 0d, 0d));
        // Widths 1 to 5 each get their own row spanning all four columns, directly below the
        // line-width title.
        for (int i = 1; i <= 5; i++) {
            HBox lineBox = createLineWidthBox(i);
            rowIndex++;
            this.add(lineBox, 0, rowIndex, 4, 1);
        }
        Text fontTitleLabel = new Text("字体");
        setMargin(fontTitleLabel, new Insets(10d, 0d, 0d, 0d));
        rowIndex++;
        this.add(fontTitleLabel, 0, rowIndex, 4, 1);
        this.add(fontPicker, 0, ++rowIndex, 4, 1);
        fontPicker.setMaxWidth(100000d);
        // Unlike color, the font is saved at once on every value change, with no delay.
        fontPicker.valueProperty().addListener((ChangeListener<String>) (o, oldFont, newFont) -> {
            PreferenceManager.settingNode().put("AnnotationDefaultFont", fontPicker.getValue());
        });

        // 更多设置按钮
        Button settingButton = new Button("更多设置");
        settingButton.setMaxWidth(1000d);
        rowIndex++;
        this.add(settingButton, 0, rowIndex, 4, 1);
        setMargin(settingButton, new Insets(10d, 0d, 0d, 0d));
        // popupButton is read at click time, so the dialog's owner window comes from the button
        // last passed to updateSettings.
        settingButton.setOnAction(e -> {
            AnnotationSettingController.showAnnotationSettingDialog(FXUtil.getWindow(popupButton));
        });
    }

    /**
     * The line region's preferred height equals the width, so width 3 draws a 3-pixel bar; the
     * boxed Integer in user data is what setSelectedLineWidth compares against.
     */
    private HBox createLineWidthBox(int lineWidth) {
        Region line = new Region();
        line.getStyleClass().add("line_icon");
        line.setPrefHeight(lineWidth); // 线条宽度1-5
        Region arrowIcon = new Region();
        arrowIcon.getStyleClass().add("arrow_icon");
        HBox lineBox = new HBox(arrowIcon, line);
        lineBox.setUserData(lineWidth);
        lineBox.getStyleClass().add("line");
        HBox.setHgrow(line, Priority.ALWAYS);
        // 点击事件
        lineBox.setOnMousePressed(e -> {
            Preferences pref = PreferenceManager.settingNode();
            pref.putInt("AnnotationDefaultLineWidth", lineWidth);
            this.getChildren().forEach(n -> {
                if (n.getStyleClass().contains("line")) {
                    n.getStyleClass().remove("selected");
                }
                Util.requestDelayExecute(null, 500, true, this::hidePopup);
            });
            // The clicked row is marked after the loop has cleared every line row, so it ends up
            // as the only selected one.
            lineBox.getStyleClass().add("selected");
        });
        return lineBox;
    }

    /**
     * Does nothing until updateSettings has stored a popup button, or while that button has no
     * popup control.
     */
    private void hidePopup() {
        if (popupButton != null && popupButton.getPopupControl() != null) {
            popupButton.getPopupControl().hide();
        }
    }

    private Region createColorRegion(String color) {
        Region colorRegion = new Region();
        colorRegion.setStyle("-fx-background-color: " + color);
        colorRegion.getStyleClass().add("color");
        colorRegion.setUserData(color);
        // 点击事件
        colorRegion.setOnMousePressed(e -> {
            Preferences pref = PreferenceManager.settingNode();
            pref.put("AnnotationDefaultColor", color);
            pref.putDouble("AnnotationDefaultColorOpacity", 1d);
            otherColorButton.setShowColorIcon(false);
            this.getChildren().forEach(n -> {
                if (n.getStyleClass().contains("color")) {
                    n.getStyleClass().remove("selected");
                } else if (n.getStyleClass().contains("line")) {
                    n.lookup(".line_icon").setStyle("-fx-background-color: " + color);
                }
                Util.requestDelayExecute(null, 500, true, this::hidePopup);
            });
            colorRegion.getStyleClass().add("selected");
        });
        return colorRegion;
    }

    /**
     * Marks a swatch whose user data equals the color ignoring case and clears the others. If none
     * matches, the color is shown on the custom button. For example, "#FF0000" selects the
     * "#ff0000" swatch, while "#123456" lands on the custom button.
     */
    public void setSelectedColor(String color) {
        boolean f = false;
        for (Node n : this.getChildren()) {
            if (n.getStyleClass().contains("color")) {
                if (color.equalsIgnoreCase((String) n.getUserData())) {
                    FXUtil.addStyleClassSafe("selected", n);
                    f = true;
                } else {
                    n.getStyleClass().remove("selected");
                }
            } else if (n.getStyleClass().contains("line")) {
                n.lookup(".line_icon").setStyle("-fx-background-color:" + color);
            }
        }
        // 设置其他色按钮值
        skipEvent = true;
        if (!f) {
            otherColorButton.setCurrentColor(Color.web(color));
            otherColorButton.setShowColorIcon(true);
        } else {
            otherColorButton.setCurrentColor(Color.WHITE);
            otherColorButton.setShowColorIcon(false);
        }
        skipEvent = false;
    }

    /**
     * The int is boxed and compared with equals to each line row's Integer user data, so a width
     * outside 1-5 leaves no row selected.
     */
    public void setSelectedLineWidth(int lineWidth) {
        this.getChildren().forEach(n -> {
            if (n.getStyleClass().contains("line")) {
                if (n.getUserData().equals(lineWidth)) {
                    FXUtil.addStyleClassSafe("selected", n);
                } else {
                    n.getStyleClass().remove("selected");
                }
            }
        });
    }

    /**
     * If the value differs from the current one, the value listener set up in the constructor
     * writes it back under the same preference key.
     */
    public void setSelectedFont(String font) {
        fontPicker.setValue(font);
    }

}
