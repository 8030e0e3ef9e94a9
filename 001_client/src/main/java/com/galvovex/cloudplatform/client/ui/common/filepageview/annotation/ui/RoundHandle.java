/*
 * A round adjust handle made of a shadowed white 21-pixel circle under a coloured SVG icon. The
 * icon, its offset and the cursor all come from the given icon type.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.ui;

import com.galvovex.cloudplatform.client.common.control.SVGIcon;

import javafx.scene.Cursor;
import javafx.scene.effect.BlurType;
import javafx.scene.effect.DropShadow;
import javafx.scene.paint.Color;
import javafx.scene.shape.Ellipse;

public class RoundHandle extends AdjustHandle {//圆形句柄
    /**
     * Kept so that getHandleCursor can return the icon type's cursor.
     */
    private final AdjustHandleIconType iconType;

    public RoundHandle(String name, AdjustHandleIconType iconType) {
        super(name);
        this.iconType = iconType;
        SVGIcon icon = new SVGIcon();
        icon.setIconName(iconType.getIconName());
        icon.setColor(Color.web("#007ba5"));
        // The offsets come from the icon type and position the icon over the circle.
        icon.setLayoutX(iconType.getOffsetX());
        icon.setLayoutY(iconType.getOffsetY());

        Ellipse bgCircle = new Ellipse();
        bgCircle.setStrokeWidth(0);
        bgCircle.setFill(Color.WHITE);
        // A center at 10.5 with radius 10.5 places the circle within 0 to 21 in local coordinates.
        bgCircle.setCenterX(10.5);
        bgCircle.setCenterY(10.5);
        bgCircle.setRadiusX(10.5);
        bgCircle.setRadiusY(10.5);
        bgCircle.setEffect(new DropShadow(BlurType.THREE_PASS_BOX, Color.BLACK, 3, 0, 0, 0));

        getChildren().add(bgCircle);
        getChildren().add(icon);
        // Uses the overridden getHandleCursor, which reads iconType; it is assigned earlier in the
        // constructor.
        setCursor(getHandleCursor());
    }

    @Override
    public Cursor getHandleCursor() {
        return iconType.getCursor();
    }
}
