/*
 * Alert bar with wrapping text and a close button. It is visible only while its text is non-empty,
 * and being managed follows visibility, so a hidden bar takes no layout space. Closing plays a 150
 * ms slide-up and then clears the text, which hides the bar through that binding. The type
 * property swaps the bar's style class.
 */
package com.galvovex.cloudplatform.client.common.control;

import com.galvovex.cloudplatform.client.common.util.FXUtil;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.beans.InvalidationListener;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.StringProperty;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.shape.Rectangle;
import javafx.util.Duration;

/**
 * 带有关闭按钮的Alert Border Pane，设置了警告文本后，可用于显示警告信息
 *
 */
public class ClosableAlert extends BorderPane {
    private Label label = new Label();
    private Button closeButton = new Button();
    private HBox btnBox = new HBox(closeButton);

    /**
     * Defaults to ERROR. Its class is added in the constructor, because the listener fires only on
     * later changes.
     */
    private ObjectProperty<Type> type = new SimpleObjectProperty<>(Type.ERROR);

    @Override
    protected void layoutChildren() {
        super.layoutChildren();
    }

    /**
     * 带有关闭按钮的Alert Border Pane，设置了警告文本后，可用于显示警告信息
     */
    public ClosableAlert() {
        getStylesheets().add(getClass().getResource("/css/control/ClosableAlert.css").toExternalForm());
        getStyleClass().add("alert_bar");
        getStyleClass().add(Type.ERROR.getStyleClass());

        closeButton.getStyleClass().add("close_button");

        btnBox.setAlignment(Pos.CENTER_RIGHT);

        setCenter(label);
        setRight(btnBox);
        BorderPane.setMargin(btnBox, new Insets(0, 0, 0, 5));
        label.setWrapText(true);
        label.setMinWidth(10);
        BorderPane.setAlignment(label, Pos.TOP_LEFT);

        // Setting the text to empty hides the bar, and a non-empty text shows it.
        visibleProperty().bind(textProperty().isNotEmpty());
        managedProperty().bind(visibleProperty());

        closeButton.setOnAction(event -> {
            // translateY moves the bar up by its height while the clip's y moves down by the same
            // amount. The clip therefore stays over the bar's original area, and the content
            // appears to slide out under its top edge.
            final Rectangle clip = new Rectangle(0, 0, getWidth(), getHeight());
            setClip(clip);
            final Timeline timeline = new Timeline();
            timeline.getKeyFrames().addAll(
                    new KeyFrame(Duration.millis(0), new KeyValue(translateYProperty(), 0),
                            new KeyValue(clip.yProperty(), 0)),
                    new KeyFrame(Duration.millis(150), new KeyValue(translateYProperty(), -getHeight()),
                            new KeyValue(clip.yProperty(), getHeight())));
            // Clearing the text hides the bar. Removing the clip and resetting the translation
            // makes the next message appear in place.
            timeline.setOnFinished(e -> {
                setText("");
                setClip(null);
                setTranslateY(0);
            });
            timeline.play();
        });

        // Removes every type's class before adding the current one, so exactly one type class
        // stays applied.
        type.addListener((InvalidationListener) observable -> {
            for (Type type : Type.values()) {
                FXUtil.removeStyleClassSafe(type.getStyleClass(), this);
            }
            FXUtil.addStyleClassSafe(type.get().getStyleClass(), this);
        });
    }

    public final StringProperty textProperty() {
        return label.textProperty();
    }

    public final void setText(String value) {
        textProperty().setValue(value);
    }

    public final String getText() {
        return textProperty().getValue();
    }

    public final ObjectProperty<Type> typeProperty() {
        return type;
    }

    public final Type getType() {
        return type.get();
    }

    public final void setType(Type type) {
        this.type.set(type);
    }

    /**
     * 预定义警告框类型
     */
    public enum Type {
        /**
         * Each constant carries the style class that is applied to the bar while it is the current
         * type.
         */
        ERROR("alert_bar_error"), WARNING("alert_bar_warning"), SUCCESS("alert_bar_success");

        private String styleClass;

        Type(String styleClass) {
            this.styleClass = styleClass;
        }

        public String getStyleClass() {
            return styleClass;
        }
    }
}
