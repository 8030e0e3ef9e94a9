/*
 * Draws a straight line between the base class's two points, each converted from content points to
 * pixel-snapped page-box coordinates.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.annotation;

import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.PageBox;

import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;

/**
 * 线条标注。
 */
public class LineAnnotation extends LineAnnotationBase {
  @Override
  public AnnotationType getType() {
    return AnnotationType.LINE;
  }

  @Override
  protected void layoutLines(PageBox pageBox, double offsetX, double offsetY) {
    double px1 = snapToPixel(pageBox.convertPosition(x1 + offsetX, true, PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL));
    double py1 = snapToPixel(pageBox.convertPosition(y1 + offsetY, false, PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL));
    double px2 = snapToPixel(pageBox.convertPosition(x2 + offsetX, true, PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL));
    double py2 = snapToPixel(pageBox.convertPosition(y2 + offsetY, false, PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL));

    // The same path is rebuilt on every layout, so it is cleared first; otherwise segments from
    // earlier positions would remain.
    path.getElements().clear();
    path.getElements().add(new MoveTo(px1, py1));
    path.getElements().add(new LineTo(px2, py2));
  }
}
