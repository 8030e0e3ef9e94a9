/*
 * Draws a join mark: from the start point, a path steps outward horizontally, turns through a half
 * circle to the vertical midpoint, crosses horizontally, turns again onto the end point's row and
 * ends in an arrowhead at the end point. The endpoints are kept in content points, set by one
 * press-and-drag in update or moved later by two handles, and converted to page-box pixels on each
 * layout. Nothing is drawn until all four coordinates are valid.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.annotation;

import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.ui.AdjustHandle;
import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.ui.AdjustHandleIconType;
import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.ui.RoundHandle;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.PageBox;

import java.util.Arrays;
import java.util.List;

import javafx.event.EventType;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.scene.Group;
import javafx.scene.input.MouseEvent;
import javafx.scene.shape.ArcTo;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;

public class JoinMark extends PageAnnotation {
  /**
   * Both endpoints start as INVALID_VALUE, which keeps layout from drawing until update or
   * setParamsString sets them.
   */
  private double x1 = PageAnnotation.INVALID_VALUE, y1 = PageAnnotation.INVALID_VALUE;  // 起点位置
  private double x2 = PageAnnotation.INVALID_VALUE, y2 = PageAnnotation.INVALID_VALUE;  // 终点位置

  private Path path;
  private Path thickPath;

  @Override
  public AnnotationType getType() {
    return AnnotationType.JOIN;
  }

  @Override
  protected void layoutInPageBox(PageBox pageBox, Group group, double offsetX, double offsetY) {
    // The paths are created once, on the first layout, and then reused.
    if (path == null) {
      path = initPath(group);
      thickPath = initThickPath(group);

      updateStyle();
    }

    if (allValid(x1, y1, x2, y2)) {
      double posX1 = snapToPixel(pageBox.convertPosition(x1 + offsetX, true, PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL));
      double posY1 = snapToPixel(pageBox.convertPosition(y1 + offsetY, false, PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL));
      double posX2 = snapToPixel(pageBox.convertPosition(x2 + offsetX, true, PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL));
      double posY2 = snapToPixel(pageBox.convertPosition(y2 + offsetY, false, PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL));

      // Each arc spans half of the vertical distance, so r is a quarter of it; e.g. posY1=100 and
      // posY2=200 give middleY=150 and r=25.
      double middleY = snapToPixel(posY1 + (posY2 - posY1) / 2);
      double r = Math.abs(middleY - posY1) / 2;
      // 两端向外延伸的水平距离，同时决定末端箭头的大小
      double extend = (posX1 < posX2 ? 5 : -5) * pageBox.getZoomScale();
      // The first arc's direction flips with both the vertical and the horizontal direction, and
      // the second arc uses the opposite flag so the two turns mirror each other.
      boolean sweepFlag = (middleY < posY1 && posX1 < posX2)
              || (middleY > posY1 && posX1 > posX2);
      // After the S-curve, a second subpath draws the arrowhead with its tip on the end point and
      // its arms extend/2 above and below.
      path.getElements().setAll(
              new MoveTo(posX1, posY1),
              new LineTo(posX1 - extend, posY1),
              new ArcTo(r, r, 180, posX1 - extend, middleY, false, sweepFlag),
              new LineTo(posX2 + extend, middleY),
              new ArcTo(r, r, 180, posX2 + extend, posY2, false, !sweepFlag),
              new LineTo(posX2, posY2),

              new MoveTo(posX2 + extend, posY2 - extend/2),
              new LineTo(posX2, posY2),
              new LineTo(posX2 + extend, posY2 + extend/2));

      updateThickPath(thickPath, path, pageBox.getZoomScale());

      // Centres the number label on the midpoint between the two endpoints.
      double snLabelX = Math.round(posX1 + (posX2 - posX1) / 2 - snLabel.getWidth() / 2);
      double snLabelY = Math.round(posY1 + (posY2 - posY1) / 2 - snLabel.getHeight() / 2);
      snLabel.autosize();
      snLabel.setLayoutX(snLabelX);
      snLabel.setLayoutY(snLabelY);
      snLabel.toFront();

      // Handle sides come from the content x order, so each handle sits on the outer side of its
      // endpoint.
      AdjustHandle moveStartPointHandle = getAdjustHandleByName("MoveStartPoint");
      if (moveStartPointHandle != null)
        setAdjustHandlePosition(moveStartPointHandle, x1 > x2 ? Pos.CENTER_RIGHT : Pos.CENTER_LEFT, posX1, posY1);
      AdjustHandle moveEndPointHandle = getAdjustHandleByName("MoveEndPoint");
      if (moveEndPointHandle != null)
        setAdjustHandlePosition(moveEndPointHandle, x1 > x2 ? Pos.CENTER_LEFT : Pos.CENTER_RIGHT, posX2, posY2);
    }
  }

  @Override
  public String getParamsString() {
    return join(x1, y1, x2, y2);
  }

  @Override
  public void updateStyle() {
    super.updateStyle();

    updateStrokeAndColor(path);
  }

  @Override
  public boolean update(Point2D startPoint, Point2D currentPoint,
                        EventType<?> eventType, int clickIndex, boolean controlDown) {
    // One drag creates the mark: the press sets the start, drag and release set the end, and the
    // release finishes it.
    if (eventType == MouseEvent.MOUSE_PRESSED) {
      x1 = currentPoint.getX();
      y1 = currentPoint.getY();
    } else if (eventType == MouseEvent.MOUSE_DRAGGED || eventType == MouseEvent.MOUSE_RELEASED) {
      x2 = currentPoint.getX();
      y2 = currentPoint.getY();
    }
    return eventType == MouseEvent.MOUSE_RELEASED;
  }

  @Override
  public void setParamsString(String params) {
    double[] values = split(params);
    // Needs at least four values in start-then-end order, matching getParamsString.
    x1 = values[0]; y1 = values[1];
    x2 = values[2]; y2 = values[3];
  }

  @Override
  public boolean isAnnotationTooSmall() {
    double width = Math.abs(x2 - x1);
    double height = Math.abs(y2 - y1);
    // Too small if either span is at most MIN_SIZE_IN_PT, so a purely horizontal or purely
    // vertical join is rejected.
    return (width <= MIN_SIZE_IN_PT || height <= MIN_SIZE_IN_PT);
  }

  @Override
  protected Point2D getReplyDisplayPosition() {
    // Replies appear near the midpoint, shifted 15 points left and 10 points down.
    return new Point2D(x1 + (x2 - x1) / 2 - 15, y1 + (y2 - y1) / 2 + 10);
  }

  @Override
  protected List<AdjustHandle> createAdjustHandles() {
    return Arrays.asList(
            new RoundHandle("MoveStartPoint", AdjustHandleIconType.MOVE),
            new RoundHandle("MoveEndPoint", AdjustHandleIconType.MOVE)
    );
  }

  @Override
  public Object startAdjust(AdjustHandle handle) {
    // The start state is the endpoint's position when the drag begins, and adjust adds the cursor
    // offset to it.
    if (handle.getName().equals("MoveStartPoint"))
      return new double[]{x1, y1};
    else if (handle.getName().equals("MoveEndPoint"))
      return new double[]{x2, y2};
    return super.startAdjust(handle);
  }

  @Override
  public void adjust(AdjustHandle handle, Object adjustStartState, Point2D startPoint,
                     Point2D currentPoint, boolean shiftDown) {
    if (handle.getName().equals("MoveStartPoint")) {
      double[] startPosition = (double[])adjustStartState;
      // Adding the cursor offset from the drag start, rather than jumping to the cursor, keeps an
      // off-centre grab from snapping the endpoint.
      double dx = currentPoint.getX() - startPoint.getX();
      double dy = currentPoint.getY() - startPoint.getY();
      x1 = startPosition[0] + dx;
      y1 = startPosition[1] + dy;
    } else if (handle.getName().equals("MoveEndPoint")) {
      double[] startPosition = (double[])adjustStartState;
      double dx = currentPoint.getX() - startPoint.getX();
      double dy = currentPoint.getY() - startPoint.getY();
      x2 = startPosition[0] + dx;
      y2 = startPosition[1] + dy;
    } else {
      super.adjust(handle, adjustStartState, startPoint, currentPoint, shiftDown);
    }
  }
}
