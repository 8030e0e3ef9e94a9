/*
 * A small popup that shows an error or info message next to a given node, placed on the requested
 * side with a gap and optionally hidden after a timeout. The text property feeds a Label-based
 * skin through a binding, so calling setText while the popup is open updates it in place. Each
 * call to show bumps a shared serial number, so only the timer from the most recent show may hide
 * the popup. A control can also be registered so that losing focus closes the popup.
 */
package com.galvovex.cloudplatform.client.common.control;

import com.galvovex.cloudplatform.client.common.util.FXUtil;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.beans.Observable;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.geometry.Bounds;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.PopupControl;
import javafx.scene.control.Skin;
import javafx.util.Duration;

/**
 * 描述：显示错误或提示信息的弹出框
 */
public class ErrorMessagePopup extends PopupControl {
    private final StringProperty text = new SimpleStringProperty("");

    public StringProperty textProperty() {
        return this.text;
    }

    public void setText(String value) {
        text.set(value);
    }

    public String getText() {
        return text.get();
    }

    public ErrorMessagePopup() {
        this(false);
    }

    /**
     * When infoStyle is true the skin gets the warning/info style classes; otherwise it gets the
     * error classes.
     */
    public ErrorMessagePopup(boolean infoStyle) {
        // set skin
        setSkin(new PopOverSkin(infoStyle));

        FXUtil.addGlobalStyleSheet(this);
    }

    @Override
    public void hide() {
        super.hide();
    }

    /**
     * Shortcut that places the popup to the right of the node, vertically centred, 5 px away, with
     * no auto-hide.
     */
    public void show(Node node) {
        show(node, Pos.CENTER_RIGHT, 5, 0);
    }

    private int timeOutSn = 0;
    /**
     * The node must be showing in a window, because its screen bounds are read here. Its position
     * is worked out in the onShown handler, once the popup is up, from the skin's preferred size.
     * Example for CENTER_RIGHT with node minX 100, width 80, minY 50, height 30, popup height 20
     * and gap 5: x = 180 + 5 = 185 and y = 50 + (30 - 20) / 2 = 55.
     */
    public void show(Node node, Pos pos, int gap, int timeOutInMillis) {
        if (isShowing()) {
            hide();
        }

        final Bounds bounds = node.localToScreen(node.getBoundsInLocal());
        this.setOnShown(event -> {

            double x = 0;
            double y = 0;

            double popupWid = this.getSkin().getNode().prefWidth(-1);
            double popupHei = this.getSkin().getNode().prefHeight(-1);
            
            switch (pos.getHpos())
            {
                case LEFT:
                    x = bounds.getMinX() - popupWid - gap;
                    break;
                case RIGHT:
                    x = bounds.getMaxX() + gap;
                    break;
                case CENTER:
                    x = bounds.getMinX() + (bounds.getWidth() - popupWid)/2;
                    break;
                default:
                    break;
            }
            
            switch (pos.getVpos())
            {
                case TOP:
                    y = bounds.getMinY() - popupHei - gap;
                    break;
                case BOTTOM:
                    y = bounds.getMaxY() + gap;
                    break;
                case CENTER:
                case BASELINE:
                    y = bounds.getMinY() + (bounds.getHeight() - popupHei)/2;
                    break;
                default:
                    break;
            }
            
            setX(x);
            setY(y);
        });
        show(node, 0, 0);

        // 设置超时自动隐藏
        timeOutSn++;
        if (timeOutInMillis > 0) {
            // Example: show with 3000 ms, then show again within that time; the first timer holds
            // sn 1 while timeOutSn is 2, so it does nothing.
            int sn = timeOutSn;
            Timeline timer = new Timeline(new KeyFrame(Duration.millis(timeOutInMillis), event -> {
                // 只有最后一次显示对应的计时器才会隐藏弹出框
                if (sn == timeOutSn) {
                    hide();
                }
            }));
            timer.play();
        }
    }

    /**
     * Hides the popup whenever the given control loses focus; gaining focus does nothing.
     */
    public void addControlLostFocusHandler(Control control) {
        control.focusedProperty().addListener((Observable observable) -> {
            if (!control.isFocused()) {
                // lost focused
                if (isShowing()) {
                    hide();
                }
            }
        });
    }

    /**
     * The skin is the Label itself, with its text bound one way to the popup's text property.
     */
    class PopOverSkin extends Label implements Skin<ErrorMessagePopup> {
        public PopOverSkin(boolean infoStyle) {
            getStylesheets().add(this.getClass().getResource("/css/control/ErrorMessagePopup.css").toExternalForm());
            if (infoStyle) {
                getStyleClass().addAll("alert_bar", "alert_bar_warning", "info_message_popup");
            } else {
                getStyleClass().addAll("alert_bar", "alert_bar_error", "error_message_popup");
            }
            textProperty().bind(ErrorMessagePopup.this.textProperty());
        }

        @Override
        public ErrorMessagePopup getSkinnable() {
            return ErrorMessagePopup.this;
        }

        @Override
        public Node getNode() {
            return this;
        }

        @Override
        public void dispose() {
        }
    }
}
