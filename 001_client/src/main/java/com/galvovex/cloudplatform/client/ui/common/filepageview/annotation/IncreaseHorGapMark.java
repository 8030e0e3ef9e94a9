/*
 * Horizontal gap-increase mark made with one drag: the press fixes x and y, dragging sets size and
 * angle, and update returns true on release.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.annotation;

import javafx.event.EventType;
import javafx.geometry.Point2D;
import javafx.scene.input.MouseEvent;

/**
 * 间距增大（水平方向）
 * 
 */
public class IncreaseHorGapMark extends AbstractGapMark
{

    /**
     * 构造函数
     */
    public IncreaseHorGapMark()
    {
        super();
    }

    @Override
    public AnnotationType getType()
    {
        return AnnotationType.INCREASE_HOR_GAP;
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
            double dy = currentPoint.getY() - startPoint.getY();
            // size changes only when the pointer is more than 8 above the press point, and then
            // equals that height.
            if (dy < -8)
            {
                size = -dy;
            }
            // Each 30 units of horizontal drag moves angle by 1 from 0.5, clamped to [0.2, 1.5];
            // dx=15 gives 1.0.
            double dx = (currentPoint.getX() - startPoint.getX()) / 30;
            angle = Math.min(1.5, Math.max(0.2, 0.5 + dx));
        }
        return eventType == MouseEvent.MOUSE_RELEASED;
    }

    @Override
    protected Point2D getReplyDisplayPosition()
    {
        return new Point2D(x - 12.5, y + 3);
    }
}
