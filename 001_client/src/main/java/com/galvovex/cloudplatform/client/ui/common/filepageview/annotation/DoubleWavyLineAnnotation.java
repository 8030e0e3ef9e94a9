/*
 * Renders a line annotation as two parallel wavy strokes, offset to either side of the segment
 * from x1, y1 to x2, y2. The offset works as in the double line, but the gap widens for thick
 * lines. Each offset line is drawn by drawWavyLine into one shared path.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.annotation;

import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.PageBox;

import javafx.collections.ObservableList;
import javafx.geometry.Point2D;
import javafx.scene.shape.PathElement;

/**
 * 双波浪线
 *
 */
public class DoubleWavyLineAnnotation extends LineAnnotationBase {
    @Override
    public AnnotationType getType() {
        return AnnotationType.DOUBLE_WAVY_LINE;
    }

    @Override
    protected void layoutLines(PageBox pageBox, double offsetX, double offsetY) {
        ObservableList<PathElement> pathElements = path.getElements();
        // The list is cleared once here, so both wavy lines are appended to a fresh element list
        // on every layout.
        pathElements.clear();

        // 直线在 X 轴上的角度
        double angle = Math.atan2(y2 - y1, x2 - x1);
        // 要产生的两条线之间的间距
        int lineWidth = getLineWidth();
        double lineDistance = lineWidth + 2;
        // Because lineWidth is an int, width 3 gives a gap of 5, width 4 gives 7 and width 6 gives
        // 9.5, leaving extra room between thicker waves.
        if(lineWidth >= 5) {
            lineDistance += 1.5;
        }
        else if(lineWidth >= 4){
            lineDistance += 1;
        }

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

        // Both lines run from the first endpoint's offset to the second endpoint's offset and get
        // the same last argument, so the two waves are built alike.
        drawWavyLine(pathElements, p1.getX(), p1.getY(), p2.getX(), p2.getY(), 0.2);
        drawWavyLine(pathElements, p3.getX(), p3.getY(), p4.getX(), p4.getY(), 0.2);
    }
}
