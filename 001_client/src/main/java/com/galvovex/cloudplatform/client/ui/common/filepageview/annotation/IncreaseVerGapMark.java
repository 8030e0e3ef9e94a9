/*
 * Vertical gap-increase mark made with one drag: the press fixes x and y, dragging sets size and
 * angle, and update returns true on release.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.annotation;

import javafx.event.EventType;
import javafx.geometry.Point2D;
import javafx.scene.input.MouseEvent;

/**
 * 间距增大（垂直方向）
 * 
 */
public class IncreaseVerGapMark extends AbstractGapMark
{

    /**
     * 构造函数
     */
    public IncreaseVerGapMark()
    {
        super();
    }

    @Override
    public AnnotationType getType()
    {
        return AnnotationType.INCREASE_VER_GAP;
    }

    @Override
    public boolean update(Point2D startPoint, Point2D currentPoint, EventType<?> eventType, int clickIndex,
            boolean controlDown)
    {
        if (eventType == MouseEvent.MOUSE_PRESSED)
        {
            x = startPoint.getX();
            y = startPoint.getY();
        }
        else if (eventType == MouseEvent.MOUSE_DRAGGED)
        {
            double dx = currentPoint.getX() - startPoint.getX();
            // size changes only when the pointer is more than 8 left of the press point, and then
            // equals that width.
            if (dx < -8)
            {
                size = -dx;
            }
            // Each 30 units of vertical drag moves angle by 1 from 0.5, clamped to [0.2, 1.5];
            // dy=-30 gives 0.2.
            double dy = (currentPoint.getY() - startPoint.getY()) / 30;
            angle = Math.min(1.5, Math.max(0.2, 0.5 + dy));
        }
        return eventType == MouseEvent.MOUSE_RELEASED;
    }

    @Override
    protected Point2D getReplyDisplayPosition()
    {
        return new Point2D(x - 12.5, y + 6);
    }
}
