/*
 * Draws a decrease-horizontal-gap mark from a mouse drag. A press anchors it above the start
 * point, dragging upward sets its size, dragging sideways bends its angle, and release ends input.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.annotation;

import javafx.event.EventType;
import javafx.geometry.Point2D;
import javafx.scene.input.MouseEvent;

public class DecreaseHorGapMark extends AbstractGapMark {
    @Override
    public AnnotationType getType() {
        return AnnotationType.DECREASE_HOR_GAP;
    }

    @Override
    public boolean update(Point2D startPoint, Point2D currentPoint, EventType<?> eventType, int clickIndex, boolean controlDown) {
        if (eventType == MouseEvent.MOUSE_PRESSED) {
            this.x = startPoint.getX();
            // Puts the top edge size pixels above the press point, using whatever size the mark
            // already has.
            this.y = startPoint.getY() - size;
        } else if (eventType == MouseEvent.MOUSE_DRAGGED) {
            double dy = currentPoint.getY() - startPoint.getY();
            // Only upward drags of more than 8 px resize. Inside that band, size keeps its last
            // value, so dragging back down does not shrink it.
            if (dy < -8) {
                this.size = -dy;
                this.y = startPoint.getY() - size;
            }

            // For example, dragging 15 px right and 20 px up gives size 20 and angle 0.5 + 0.5 =
            // 1.0. Dragging 60 px right would give 2.5, which is clamped to 1.5.
            double dx = (currentPoint.getX() - startPoint.getX()) / 30; //拖动30像素，修改弧度1
            this.angle = Math.min(1.5, Math.max(0.2, 0.5 + dx));
        }

        return eventType == MouseEvent.MOUSE_RELEASED;
    }

    @Override
    protected Point2D getReplyDisplayPosition() {
        // After a resize, y + size equals the press y, so the reply sits 3 px below the press
        // point and 12.5 px to its left.
        return new Point2D(this.x - 12.5, this.y + this.size + 3);
    }
}
