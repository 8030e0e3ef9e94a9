/*
 * Lets the user pick an opaque colour on a saturation/brightness square, a hue strip or by typing
 * text, and exposes the result as currentColor. The three HSB properties drive the square's
 * background, both indicators and, through one shared listener, currentColor. Changes to
 * currentColor flow back into the HSB values and the text field through updateFromColor. The
 * updating flag stops these two directions from feeding each other. The constructor builds the
 * controls first, adds the listeners next, and finally syncs the initial white once, which leaves
 * hue 0, saturation 0, brightness 1 and the text "#ffffff".
 */
package com.galvovex.cloudplatform.client.common.control;

import javafx.beans.binding.Bindings;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.effect.DropShadow;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.LinearGradient;
import javafx.scene.paint.Stop;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Rectangle;

/**
 * 自定义色彩选择器：饱和度/亮度区域、色相条和十六进制颜色输入框
 */
public class CustomColorPicker extends VBox {
    /**
     * Shared by the square and the hue strip, and used both to map mouse x to a value and to place
     * the indicators, so both panes stay the same width.
     */
    private static final double AREA_WIDTH = 180;
    private static final double AREA_HEIGHT = 140;
    private static final double HUE_BAR_HEIGHT = 14;

    /**
     * The one public value; setting it from outside moves both indicators and rewrites the text
     * field.
     */
    private final ObjectProperty<Color> currentColor = new SimpleObjectProperty<>(this, "currentColor", Color.WHITE);

    /**
     * Hue is in degrees, 0 to 360; saturation and brightness are fractions from 0 to 1.
     */
    private final DoubleProperty hue = new SimpleDoubleProperty(0);
    private final DoubleProperty saturation = new SimpleDoubleProperty(0);
    private final DoubleProperty brightness = new SimpleDoubleProperty(1);

    private final TextField hexField = new TextField();

    /**
     * Set while the colour and the HSB values update each other, so that neither change feeds
     * back. Keeps the hue when saturation or brightness is 0 (a grey has no hue of its own).
     */
    private boolean updating = false;

    public CustomColorPicker() {
        super(6);
        setPadding(new Insets(8));
        setFillWidth(false);
        setStyle("-fx-background-color: white; -fx-border-color: #b3b3b3; -fx-border-width: 1px;");

        // 饱和度（横向）和亮度（纵向）区域
        Pane sbArea = createArea(AREA_HEIGHT);
        // Three fills are painted in order: the pure hue, then white fading to transparent from
        // left to right, then transparent fading to black from top to bottom. So the left edge
        // shows saturation 0 and the bottom shows brightness 0. The background is rebuilt only
        // when hue changes.
        sbArea.backgroundProperty().bind(Bindings.createObjectBinding(() -> new Background(
                new BackgroundFill(Color.hsb(hue.get(), 1, 1), null, null),
                new BackgroundFill(new LinearGradient(0, 0, 1, 0, true, CycleMethod.NO_CYCLE,
                        new Stop(0, Color.WHITE), new Stop(1, Color.rgb(255, 255, 255, 0))), null, null),
                new BackgroundFill(new LinearGradient(0, 0, 0, 1, true, CycleMethod.NO_CYCLE,
                        new Stop(0, Color.rgb(0, 0, 0, 0)), new Stop(1, Color.BLACK)), null, null)), hue));
        Circle sbIndicator = new Circle(5, Color.TRANSPARENT);
        sbIndicator.setStroke(Color.WHITE);
        sbIndicator.setStrokeWidth(1.5);
        sbIndicator.setEffect(new DropShadow(2, Color.BLACK));
        // Unmanaged so the Pane does not lay it out and its bound centre is used as given;
        // mouse-transparent so presses and drags reach the square underneath.
        sbIndicator.setManaged(false);
        sbIndicator.setMouseTransparent(true);
        sbIndicator.centerXProperty().bind(saturation.multiply(AREA_WIDTH));
        // Brightness is flipped so that 1 is at the top. Example: brightness 0.25 gives y = 0.75 ×
        // 140 = 105.
        sbIndicator.centerYProperty().bind(brightness.negate().add(1).multiply(AREA_HEIGHT));
        sbArea.getChildren().add(sbIndicator);
        EventHandler<MouseEvent> sbHandler = event -> {
            // Clamping keeps a drag that leaves the square pinned to its edges. Example: x = -20
            // gives saturation 0, and y = 70 gives brightness 1 − 0.5 = 0.5.
            saturation.set(clamp(event.getX() / AREA_WIDTH));
            brightness.set(1 - clamp(event.getY() / AREA_HEIGHT));
            event.consume();
        };
        sbArea.setOnMousePressed(sbHandler);
        sbArea.setOnMouseDragged(sbHandler);

        // 色相条
        Pane hueBar = createArea(HUE_BAR_HEIGHT);
        // Seven stops at 0, 60, …, 360 degrees; the last stop returns to red so the strip wraps
        // visually.
        Stop[] hueStops = new Stop[7];
        for (int i = 0; i < hueStops.length; i++) {
            hueStops[i] = new Stop(i / 6.0, Color.hsb(i * 60.0, 1, 1));
        }
        hueBar.setBackground(new Background(new BackgroundFill(
                new LinearGradient(0, 0, 1, 0, true, CycleMethod.NO_CYCLE, hueStops), null, null)));
        Rectangle hueIndicator = new Rectangle(4, HUE_BAR_HEIGHT + 4, Color.TRANSPARENT);
        hueIndicator.setStroke(Color.WHITE);
        hueIndicator.setStrokeWidth(1.5);
        hueIndicator.setEffect(new DropShadow(2, Color.BLACK));
        hueIndicator.setManaged(false);
        hueIndicator.setMouseTransparent(true);
        hueIndicator.setY(-2);
        // Subtracting 2 centres the 4-pixel-wide marker on the hue. Example: hue 180 gives 0.5 ×
        // 180 − 2 = 88.
        hueIndicator.xProperty().bind(hue.divide(360).multiply(AREA_WIDTH).subtract(2));
        hueBar.getChildren().add(hueIndicator);
        EventHandler<MouseEvent> hueHandler = event -> {
            // Example: x = 45 gives 0.25 × 360 = 90 degrees; the right edge gives 360.
            hue.set(clamp(event.getX() / AREA_WIDTH) * 360);
            event.consume();
        };
        hueBar.setOnMousePressed(hueHandler);
        hueBar.setOnMouseDragged(hueHandler);

        // 当前颜色预览和十六进制输入
        Region preview = new Region();
        preview.setMinSize(24, 24);
        preview.setPrefSize(24, 24);
        preview.setStyle("-fx-border-width: 1px; -fx-border-style: solid; -fx-border-color: #b3b3b3");
        preview.backgroundProperty().bind(Bindings.createObjectBinding(
                () -> new Background(new BackgroundFill(currentColor.get(), null, null)), currentColor));
        hexField.setPrefColumnCount(7);
        hexField.setOnAction(event -> commitHexText());
        // Text is also applied when the field loses focus, so it is not lost when the user clicks
        // away without pressing Enter.
        hexField.focusedProperty().addListener((o, oldValue, focused) -> {
            if (!focused)
                commitHexText();
        });
        HBox valueBox = new HBox(6, preview, new Label("颜色值"), hexField);
        valueBox.setAlignment(Pos.CENTER_LEFT);

        getChildren().addAll(sbArea, hueBar, valueBox);

        // Shared by all three HSB properties. When one changes, currentColor is rebuilt, and its
        // listener then reaches updateFromColor with updating set. That call skips the HSB writes
        // but still refreshes the text.
        ChangeListener<Number> hsbListener = (o, oldValue, newValue) -> {
            if (!updating) {
                updating = true;
                currentColor.set(Color.hsb(hue.get(), saturation.get(), brightness.get()));
                updating = false;
            }
        };
        hue.addListener(hsbListener);
        saturation.addListener(hsbListener);
        brightness.addListener(hsbListener);

        // Registered after the HSB listener and followed by one direct call, so the initial value
        // is pushed into the HSB fields and the text before any user input.
        currentColor.addListener((o, oldColor, newColor) -> updateFromColor(newColor));
        updateFromColor(currentColor.get());
    }

    public ObjectProperty<Color> currentColorProperty() {
        return currentColor;
    }

    private Pane createArea(double height) {
        Pane area = new Pane();
        area.setMinSize(AREA_WIDTH, height);
        area.setPrefSize(AREA_WIDTH, height);
        area.setMaxSize(AREA_WIDTH, height);
        return area;
    }

    private void updateFromColor(Color color) {
        if (color == null)
            return;
        // Skipped when the change came from the HSB listener, since the HSB values already match.
        if (!updating) {
            updating = true;
            // A grey keeps the hue already chosen.
            if (color.getSaturation() > 0 && color.getBrightness() > 0)
                hue.set(color.getHue());
            saturation.set(color.getSaturation());
            brightness.set(color.getBrightness());
            updating = false;
        }
        // Runs even when updating is set, so the text follows every colour change.
        hexField.setText(toHex(color));
    }

    /**
     * Applies a colour typed as "#rrggbb" (or any form Color.web accepts, opacity ignored); an
     * invalid text is replaced by the current colour's value.
     */
    private void commitHexText() {
        // The trimmed text goes to Color.web. Building again from red, green and blue alone drops
        // any alpha; for example "#AABBCC80" becomes opaque "#aabbcc".
        String text = hexField.getText() == null ? "" : hexField.getText().trim();
        try {
            Color color = Color.web(text);
            currentColor.set(Color.color(color.getRed(), color.getGreen(), color.getBlue()));
        } catch (IllegalArgumentException ex) {
            // not a colour
        }
        // Rewritten after both success and failure, so the field always shows the normalised
        // lowercase form of the current colour; for example "red" becomes "#ff0000".
        hexField.setText(toHex(currentColor.get()));
    }

    private static String toHex(Color color) {
        if (color == null)
            return "";
        // Example: a component of 0.5 gives 127.5, which rounds to 128, or hex "80".
        int r = (int) Math.round(color.getRed() * 255);
        int g = (int) Math.round(color.getGreen() * 255);
        int b = (int) Math.round(color.getBlue() * 255);
        return String.format("#%02x%02x%02x", r, g, b);
    }

    private static double clamp(double value) {
        // Limits a value to the range 0 to 1.
        return Math.max(0, Math.min(1, value));
    }
}
