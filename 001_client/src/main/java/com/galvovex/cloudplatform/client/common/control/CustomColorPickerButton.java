/*
 * Popup button that shows a colour swatch as its graphic. The popup content is a
 * CustomColorPicker, created on first request and bound both ways to currentColorProperty. A
 * colour picked in the popup therefore recolours the swatch, and setCurrentColor updates the
 * picker.
 */
package com.galvovex.cloudplatform.client.common.control;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;

/**
 * 自定义色彩选择器按钮
 */
public class CustomColorPickerButton extends PopupButton {

    private final ObjectProperty<Color> currentColorProperty = new SimpleObjectProperty<>(Color.WHITE);
    private CustomColorPicker colorPicker;
    private final Region icon = new Region();
    private Side popupShowSide = Side.BOTTOM;

    public CustomColorPickerButton() {
        // Defaults to no text and a white colour.
        this("", Color.WHITE);
    }

    public CustomColorPickerButton(String text, Color currentColor) {
        super();
        setText(text);
        setGraphic(icon);
        icon.setStyle(
                "-fx-pref-width: 15px;-fx-pref-height: 15px;-fx-border-width: 1px;-fx-border-style: solid;-fx-border-color: #b3b3b3");
        currentColorProperty.set(currentColor);

        // Builds a new background each time the current colour changes, so the swatch always shows
        // that colour.
        icon.backgroundProperty().bind(Bindings.createObjectBinding(() -> {
            return new Background(new BackgroundFill(currentColorProperty.get(), null, null));
        } , currentColorProperty));

        setPopupContentSupplier(this::getColorPickerContent);

    }

    public Color getCurrentColor() {
        return currentColorProperty.get();
    }

    public void setCurrentColor(Color color) {
        currentColorProperty.set(color);
    }

    public ObjectProperty<Color> currentColorPropertyProperty() {
        return currentColorProperty;
    }

    public Side getPopupShowSide() {
        return popupShowSide;
    }

    public void setPopupShowSide(Side popupShowSide) {
        this.popupShowSide = popupShowSide;
    }

    private Node getColorPickerContent() {

        // Created once and then reused, so the bidirectional binding is made only once.
        if (colorPicker == null) {
            colorPicker = new CustomColorPicker();
            colorPicker.currentColorProperty().bindBidirectional(currentColorProperty);
        }
        return colorPicker;
    }

    public void setShowColorIcon(boolean show) {
        if (show) {
            setGraphic(icon);
        } else {
            setGraphic(null);
        }
    }

    /**
     * True only while the graphic is the swatch itself; any other graphic set through setGraphic
     * makes this false.
     */
    public boolean isShowColorIcon() {
        return getGraphic() == icon;
    }

}
