/*
 * Draws a decrease-vertical-gap mark from a mouse drag, as the horizontal version does with the
 * axes swapped. Dragging left past 8 px sets its size, dragging vertically bends its angle, and
 * release ends input.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.annotation;

import javafx.event.EventType;
import javafx.geometry.Point2D;
import javafx.scene.input.MouseEvent;

public class DecreaseVerGapMark extends AbstractGapMark {
    @Override
    public AnnotationType getType() {
        return AnnotationType.DECREASE_VER_GAP;
    }

    @Override
    public boolean update(Point2D startPoint, Point2D currentPoint, EventType<?> eventType, int clickIndex, boolean controlDown) {
        if (eventType == MouseEvent.MOUSE_PRESSED) {
            // Puts the left edge size pixels left of the press point, using whatever size the mark
            // already has.
            this.x = startPoint.getX() - size;
            this.y = startPoint.getY();
        } else if (eventType == MouseEvent.MOUSE_DRAGGED) {
            // For example, dragging 30 px left and 15 px down gives size 30, x 30 px left of the
            // press, and angle 0.5 + 0.5 = 1.0. Dragging 15 px up instead would give 0.0, which is
            // clamped to 0.2.
            double dx = currentPoint.getX() - startPoint.getX();
            if (dx < -8) { //增加点门槛，避免手指刚抖动就改变了size
                this.size = -dx;
                this.x = startPoint.getX() - size;
            }

            double dy = (currentPoint.getY() - startPoint.getY()) / 30; //拖动30像素，修改弧度1
            this.angle = Math.min(1.5, Math.max(0.2, 0.5 + dy));
        }

        // Only release completes the mark; press and drag return false.
        return eventType == MouseEvent.MOUSE_RELEASED;
    }

    @Override
    protected Point2D getReplyDisplayPosition() {
        // Places the reply 10 px left of the mark's left edge and 6 px below the press row.
        return new Point2D(this.x - 10, this.y + 6);
    }
}
