/*
 * Handle for horizontal resizing, drawn as a white rounded 8×30 bar with a shadow and a vertical
 * blue line down its middle; its height can be changed, with the line kept inset.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.ui;

import javafx.scene.Cursor;
import javafx.scene.effect.BlurType;
import javafx.scene.effect.DropShadow;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.StrokeLineCap;

/** 水平调整手柄
 *
 */
public class HorResizeHandle extends AdjustHandle {

    public HorResizeHandle(String name) {
        super(name);

        Rectangle bgRect = new Rectangle(8, 30, Color.WHITE);
        bgRect.setArcWidth(5);
        bgRect.setArcHeight(5);
        bgRect.setStrokeWidth(0);
        bgRect.setEffect(new DropShadow(BlurType.THREE_PASS_BOX, Color.BLACK, 3, 0, 0, 0));

        double x = bgRect.getWidth() / 2;
        // The line sits at the horizontal center and ends 5 px from the top and from the bottom of
        // the bar.
        Line line = new Line(x, 5.0, x, bgRect.getHeight() - 5);
        line.setStroke(Color.web("#007ba5"));
        line.setStrokeLineCap(StrokeLineCap.ROUND);
        line.setStrokeWidth(3);

        getChildren().add(bgRect);
        getChildren().add(line);

        this.setCursor(getHandleCursor());
    }

    public double getBgRectHeight() {
        // The bar is child 0 and the line child 1, in the order the constructor adds them; both
        // accessors depend on that order.
        Rectangle bgRect = (Rectangle)getChildren().get(0);
        return bgRect.getHeight();
    }

    public void setBgRectHeight(double height) {
        Rectangle bgRect = (Rectangle)getChildren().get(0);
        Line line = (Line)getChildren().get(1);
        bgRect.setHeight(height);
        // Only the end of the line moves, so it stays 5 px from the bottom; for example, height 40
        // gives a line from 5 to 35.
        line.setEndY(height - 5);
    }


    @Override
    public Cursor getHandleCursor() {
        // The same cursor is set in the constructor and restored by AnnotationAdjustTool after
        // each drag.
        return Cursor.H_RESIZE;
    }
}
