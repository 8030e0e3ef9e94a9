/*
 * Toggles a popup that shows a node below an anchor each time the button is pressed. The
 * PopupControl is created on first use with an inline skin whose node comes from the supplier if
 * one is set, otherwise from the fixed content. The skin is reinstalled before each showing so the
 * content is read afresh. The popup is placed at the anchor's bottom-left corner in screen
 * coordinates plus the configured offsets, and it hides itself on an outside click.
 */
package com.galvovex.cloudplatform.client.common.control;

import com.galvovex.cloudplatform.client.common.util.FXUtil;

import java.util.function.Supplier;

import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.PopupControl;
import javafx.scene.control.Skin;
import javafx.scene.control.Skinnable;
import javafx.scene.layout.Region;

/**
 * Button类对象，按下后弹出一个Fx节点，比如TreeView、TableView等
 */
public class PopupButton extends Button {

    /**
     * Created lazily on the first toggle and reused afterwards.
     */
    private PopupControl popup;
    private Node popupContent;
    /**
     * Takes precedence over popupContent whenever it is non-null.
     */
    private Supplier<Node> popupContentSupplier;
    /**
     * Null means the popup anchors to this button.
     */
    private Node popupAnchor;

    /**
     * Pixel offsets added to the computed screen position.
     */
    private int popupOffsetX;
    private int popupOffsetY;

    public PopupButton() {
        setOnAction(event -> togglePopup());
    }

    /**
     * Adds a CSS-styled arrow graphic, replacing any existing graphic.
     */
    public void addDropDownArrow() {
        Region arrow = new Region();
        arrow.getStyleClass().add("drop_down_arrow");
        setGraphic(arrow);
        FXUtil.justifyAlignment(this);
    }

    public Node getPopupContent() {
        return popupContent;
    }

    /**
     * 设置浮层中的内容节点，比如TreeView、TableView等
     * @param popupContent
     */
    public void setPopupContent(Node popupContent) {
        this.popupContent = popupContent;
    }

    public Supplier<Node> getPopupContentSupplier() {
        return popupContentSupplier;
    }

    public void setPopupContentSupplier(Supplier<Node> popupContentSupplier) {
        this.popupContentSupplier = popupContentSupplier;
    }

    public Node getPopupAnchor() {
        return popupAnchor;
    }

    /**
     * 指定浮层定位的锚点，默认是PopupButton自身
     * @param popupAnchor
     */
    public void setPopupAnchor(Node popupAnchor) {
        this.popupAnchor = popupAnchor;
    }

    public void setPopupOffsetX(int popupOffsetX) {
        this.popupOffsetX = popupOffsetX;
    }

    public void setPopupOffsetY(int popupOffsetY) {
        this.popupOffsetY = popupOffsetY;
    }

    public int getPopupOffsetX() {
        return popupOffsetX;
    }

    public int getPopupOffsetY() {
        return popupOffsetY;
    }

    /**
     * 显示或者隐藏弹出窗口
     */
    private void togglePopup() {
        togglePopup(null);
    }

    /**
     * 显示或者隐藏弹出窗口
     *
     * @param beforeShowRunnable   弹出窗口显示前执行的Runnable，可为null
     */
    public void togglePopup(Runnable beforeShowRunnable) {
        if (popup == null) {
            popup = new PopupControl();
            popup.setSkin(new Skin<Skinnable>() {
                @Override
                public Skinnable getSkinnable() {
                    return popup;
                }

                @Override
                public Node getNode() {
                    // Supplier first, then fixed content; whichever applies when the skin is asked
                    // for its node is what the popup shows.
                    return popupContentSupplier != null ? popupContentSupplier.get() : popupContent;
                }

                @Override
                public void dispose() {

                }
            });
            // Auto-hide closes the popup when the user clicks outside it; the next press then
            // shows it again.
            popup.setAutoHide(true);

        }

        if (popup.isShowing()) {
            popup.hide();
        } else {

            // Runs before the skin is reinstalled, so it can change the content or supplier for
            // this showing.
            if (beforeShowRunnable != null) {
                beforeShowRunnable.run();
            }

            // Reinstall the skin so that it reads the current content for this showing.
            Skin<?> skin = popup.getSkin();
            popup.setSkin(null);
            popup.setSkin(skin);

            Node anchor = popupAnchor == null ? this : popupAnchor;
            // localToScreen gives the anchor's on-screen rectangle, so the anchor must be in a
            // showing window.
            Bounds bounds = anchor.localToScreen(anchor.getBoundsInLocal());
            double x = bounds.getMinX() + popupOffsetX;
            // The popup's top-left sits at the anchor's bottom edge: an anchor spanning y 100..130
            // with offset 2 puts the top at 132.
            double y = bounds.getMaxY() + popupOffsetY;
            popup.show(anchor, x, y);
        }
    }

    public PopupControl getPopupControl() {
        return popup;
    }
}
