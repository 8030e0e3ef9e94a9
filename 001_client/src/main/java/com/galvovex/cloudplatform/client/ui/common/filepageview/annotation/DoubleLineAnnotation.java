/*
 * Renders a line annotation as two parallel strokes, one on each side of the segment from x1, y1
 * to x2, y2. Both endpoints are converted to page pixels, then shifted perpendicular to the line,
 * each way, by half the gap.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.annotation;

import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.PageBox;

import javafx.geometry.Point2D;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;

/**
 * 双线
 *
 */
public class DoubleLineAnnotation extends LineAnnotationBase {
    @Override
    public AnnotationType getType() {
        return AnnotationType.DOUBLE_LINE;
    }

    @Override
    protected void layoutLines(PageBox pageBox, double offsetX, double offsetY) {
        // 直线在 X 轴上的角度
        double angle = Math.atan2(y2 - y1, x2 - x1);
        // 要产生的两条线之间的间距
        double lineDistance = getLineWidth() + 1;

        double px1 = pageBox.convertPosition(x1 + offsetX, true, PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL);
        double py1 = pageBox.convertPosition(y1 + offsetY, false, PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL);
        double px2 = pageBox.convertPosition(x2 + offsetX, true, PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL);
        double py2 = pageBox.convertPosition(y2 + offsetY, false, PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL);

        // 绘制两条距离给定 lineDistance 且与直线平行的线。
        double rightAngle = Math.PI / 2.0;
        Point2D p1 = calcPointPosition(px1, py1, angle + rightAngle, lineDistance / 2.0d);
        Point2D p2 = calcPointPosition(px2, py2, angle + rightAngle, lineDistance / 2.0d);
        Point2D p3 = calcPointPosition(px1, py1, angle - rightAngle, lineDistance / 2.0d);
        Point2D p4 = calcPointPosition(px2, py2, angle - rightAngle, lineDistance / 2.0d);

        // Clearing first stops repeated layouts from piling up elements. The second MoveTo starts
        // a separate subpath, so the two strokes are not joined.
        path.getElements().clear();
        path.getElements().add(new MoveTo(snapToPixel(p1.getX()), snapToPixel(p1.getY())));
        path.getElements().add(new LineTo(snapToPixel(p2.getX()), snapToPixel(p2.getY())));
        path.getElements().add(new MoveTo(snapToPixel(p3.getX()), snapToPixel(p3.getY())));
        path.getElements().add(new LineTo(snapToPixel(p4.getX()), snapToPixel(p4.getY())));
    }
}
