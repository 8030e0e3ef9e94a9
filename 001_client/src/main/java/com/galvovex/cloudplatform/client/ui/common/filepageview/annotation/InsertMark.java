/*
 * Draws an insertion mark on a page: a small caret at the insertion point, a leader line running
 * vertically and then horizontally to a white rounded box that holds the correction text and, when
 * comments are visible, the comment text below it. Positions are kept in content points and
 * converted to page-box pixels on every layout pass, and the nodes are built on the first pass and
 * reused. Creation goes through update over two clicks, and later the three adjust handles move
 * the point, move the label or resize the box width. The five values round-trip through
 * getParamsString and setParamsString in a fixed order.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.annotation;

import com.galvovex.cloudplatform.client.common.util.Util;
import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.ui.AdjustHandle;
import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.ui.AdjustHandleIconType;
import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.ui.HorResizeHandle;
import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.ui.RoundHandle;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.PageBox;

import java.util.Arrays;
import java.util.List;

import javafx.event.EventType;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.Group;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Text;
import javafx.scene.transform.Scale;

public class InsertMark extends PageAnnotation {
  /**
   * Insertion point in content points; the caret tip and the start of the leader line are drawn
   * here.
   */
  private double insertPointX, insertPointY;   // 插入点位置
  /**
   * Label anchor in content points, the midpoint of the box edge nearest the leader line; until
   * the second click's mouse move sets both values, only the caret is drawn.
   */
  private double labelPositionX = INVALID_VALUE;
  private double labelPositionY = INVALID_VALUE;
  /**
   * Wrap width in the text's unscaled units; INVALID_VALUE means automatic wrapping at up to 200.
   */
  private double labelPrefWidth = INVALID_VALUE;

  private Path path;
  private Path thickPath;
  private Text label;
  private Text inlineCommentText;  // 在文字边框中显示的批注 （如果有评论）
  private Rectangle labelBorder;

  @Override
  public AnnotationType getType() {
    return AnnotationType.INSERT;
  }

  @Override
  protected void layoutInPageBox(PageBox pageBox, Group group, double offsetX, double offsetY) {
    // Nodes are built once, on the first layout, and added in this order so the label is drawn
    // over its white border and the border over the line.
    if (path == null) {
      path = new Path();
      path.setManaged(false);
      label = new Text();
      label.setTextOrigin(VPos.TOP);
      label.setManaged(false);
      labelBorder = new Rectangle();
      labelBorder.setManaged(false);

      group.getChildren().add(path);
      group.getChildren().add(labelBorder);
      group.getChildren().add(label);

      thickPath = initThickPath(group);
      // Style is applied here because the nodes it colours exist only from this point on.
      updateStyle();
    }

    // 是否显示评论
    boolean needShowComment = isCommentsVisible() && !Util.isNullOrEmpty(getComment());
    // 更新要显示的评论的节点
    if (needShowComment) {
      // The comment node is created only once a comment is to be shown, and updateStyle runs again
      // to give it its black fill.
      if (inlineCommentText == null) {
        inlineCommentText = new Text();
        inlineCommentText.setTextOrigin(VPos.TOP);

        updateStyle();
      }
      // The contains check keeps the node from being added twice, because it stays in the group
      // across passes and is removed only when comments are hidden.
      if (!group.getChildren().contains(inlineCommentText))
        group.getChildren().add(inlineCommentText);
    }
    // 如果不显示评论，但当前有评论UI控件，就删除
    if (!needShowComment && inlineCommentText != null)
      group.getChildren().remove(inlineCommentText);

    // Autosized first so its width and height are current when it is centred further down.
    snLabel.autosize();
    snLabel.toFront();

    double scale = pageBox.getZoomScale();
    double x = snapToPixel(pageBox.convertPosition(
            insertPointX + offsetX, true, PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL));
    double y = snapToPixel(pageBox.convertPosition(
            insertPointY + offsetY, false, PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL));

    // Cleared every pass because the label branch appends with addAll; without this, old caret and
    // line segments would pile up.
    path.getElements().clear();

    if (allValid(labelPositionX, labelPositionY)) {
      // 下面的值是 labelBorder 靠近连线一侧边缘的中点位置
      double labelX = snapToPixel(pageBox.convertPosition(
              labelPositionX + offsetX, true, PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL));
      double labelY = snapToPixel(pageBox.convertPosition(
              labelPositionY + offsetY, false, PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL));

      // 箭头顶点
      double arrowXOffset = 3 * scale;
      // The caret's arms sit on the far side of the tip from the label, so the tip points along
      // the leader line; e.g. at scale 1 with y=100 and labelY=40, the arms end at (x±3, 106).
      double arrowYOffset = (labelY < y ? 6 : -6) * scale;
      path.getElements().addAll(
              new MoveTo(x + arrowXOffset, y + arrowYOffset),
              new LineTo(x, y),
              new LineTo(x - arrowXOffset, y + arrowYOffset));

      // 插入点与标注文本之间的连线
      drawPolygonWithRoundedCorners(path, 6*scale, new Point2D(x, y),
              new Point2D(x, labelY), new Point2D(labelX, labelY));

      updateTextFont(label);
      label.setText(getCorrection());

      // 更新评论的字体
      if (needShowComment) {
        updateTextFont(inlineCommentText);
        inlineCommentText.setText(getComment());
      }

      // 确定文字的换行宽度：优先使用用户指定的宽度，否则最宽 200
      if (allValid(labelPrefWidth)) {
        label.setWrappingWidth(labelPrefWidth);
        if (needShowComment)
          inlineCommentText.setWrappingWidth(labelPrefWidth);

      } else {
        // Wrapping is reset to 0 so prefWidth measures the natural single-line width, not a width
        // left by an earlier pass.
        label.setWrappingWidth(0);
        double prefWidth = label.prefWidth(-1);
        if (needShowComment) {
          // 评论文字显示在标注文字的下方，所以总文字宽度取较大值
          inlineCommentText.setWrappingWidth(0);
          prefWidth = Math.max(prefWidth, inlineCommentText.prefWidth(-1));
        }
        // Both texts wrap together at the automatic limit; e.g. a natural width of 260 wraps both
        // at 200, while 150 leaves both unwrapped.
        if (prefWidth > 200) {
          label.setWrappingWidth(200);
          if (needShowComment)
            inlineCommentText.setWrappingWidth(200);
        } else {
          label.setWrappingWidth(0);
          if (needShowComment)
            inlineCommentText.setWrappingWidth(0);
        }
      }
      // Local bounds do not include the Scale transform set below, so these sizes are unscaled and
      // are multiplied by scale when the box is sized.
      Bounds boundsInLocal = label.getBoundsInLocal();
      double labelWidth = boundsInLocal.getWidth();
      double labelHeight = boundsInLocal.getHeight();
      double commentWidth = 0;
      double commentHeight = 0;
      double labelCommentGap = 2.8 * scale;
      if (needShowComment) {
        Bounds inlineCommentTextBounds = inlineCommentText.getBoundsInLocal();
        commentWidth = inlineCommentTextBounds.getWidth();
        commentHeight = inlineCommentTextBounds.getHeight() + labelCommentGap;
      }
      double labelBorderPadding = 10;
      // The box width is the wider text plus 10 of padding, then scaled and rounded; e.g. at scale
      // 2 with a label width of 80 and no comment, the box is 180 wide.
      double labelBorderWidth = (Math.max(labelWidth, commentWidth) + labelBorderPadding) * scale;
      double labelBorderHeight = (labelHeight + commentHeight + labelBorderPadding) * scale;
      labelBorder.setWidth(Math.round(labelBorderWidth));
      labelBorder.setHeight(Math.round(labelBorderHeight));
      // To the right of the point, the box's left edge sits on the anchor; otherwise its right
      // edge does. E.g. labelX=300 and a 180-wide box give a box x of 120 and text at
      // 300-(80+5)*2=130.
      if (labelX > x) {
        labelBorder.setX(snapToPixel(labelX));
        label.setLayoutX(labelX + labelBorderPadding/2*scale);
      } else {
        labelBorder.setX(snapToPixel(labelX - labelBorder.getWidth()));
        label.setLayoutX(labelX - (labelWidth + labelBorderPadding/2)*scale);
      }
      // Centres the label and comment block vertically on the anchor's row.
      double labelLayoutY = labelY - (labelHeight + commentHeight) / 2 * scale;
      label.setLayoutY(labelLayoutY);
      // setAll replaces the transform, so repeated layouts don't stack scales.
      label.getTransforms().setAll(new Scale(scale, scale));

      labelBorder.setY(snapToPixel(labelY - labelBorder.getHeight() / 2));
      // Corner arcs shrink with small boxes but are capped at 15; e.g. a height of 30 gives
      // min(15, 20)=15, and a height of 18 gives 12.
      double arc = snapToPixel(Math.min(15, Math.min(labelBorder.getWidth() / 1.5, labelBorder.getHeight() / 1.5)));
      labelBorder.setArcWidth(arc);
      labelBorder.setArcHeight(arc);
      labelBorder.setVisible(true);

      if (needShowComment) {
        inlineCommentText.setLayoutX(label.getLayoutX());
        inlineCommentText.setLayoutY(labelLayoutY + (labelHeight + labelCommentGap) * scale);
        inlineCommentText.getTransforms().setAll(new Scale(scale, scale));
      }

      // The thick path is refreshed from the line path, and then the box outline is added with the
      // same arc as the visible border.
      updateThickPath(thickPath, path, scale);
      drawRoundedRect(thickPath,
              labelBorder.getX(), labelBorder.getY(),
              labelBorder.getWidth(), labelBorder.getHeight(), arc);

      // snLabel 的中心应该在转换后的 (x, labelY) 点附近
      snLabel.setLayoutX(Math.floor(x - snLabel.getWidth() / 2));
      snLabel.setLayoutY(Math.floor(labelY - snLabel.getHeight() / 2));

      // The point handle's alignment flips with whether the label lies below or above the
      // insertion point.
      AdjustHandle insertPointHandle = getAdjustHandleByName("MoveInsertPoint");
      if (insertPointHandle != null)
        setAdjustHandlePosition(insertPointHandle,
                labelY > y ? Pos.TOP_CENTER : Pos.BOTTOM_CENTER,
                x, y);
      AdjustHandle labelHandle = getAdjustHandleByName("MoveLabel");
      if (labelHandle != null)
        setAdjustHandlePosition(labelHandle, Pos.CENTER, labelX, labelY);
      AdjustHandle labelBoxWidthHandle = getAdjustHandleByName("ResizeLabelBox");
      // The width handle sits on the box edge away from the insertion point, centred vertically,
      // and uses the unrounded width.
      if (labelBoxWidthHandle != null)
        setAdjustHandlePosition(labelBoxWidthHandle, Pos.CENTER,
                labelX > x ? labelBorder.getX()+labelBorderWidth : labelBorder.getX(),
                labelBorder.getY() + labelBorderHeight / 2);
    } else {
      // With no label yet, only a caret is drawn, its arms below the tip; the box is hidden and
      // the number label is placed at the point.
      double arrowXOffset = 3 * scale;
      double arrowYOffset = 6 * scale;
      path.getElements().setAll(
              new MoveTo(x + arrowXOffset, y + arrowYOffset),
              new LineTo(x, y),
              new LineTo(x - arrowXOffset, y + arrowYOffset));
      labelBorder.setVisible(false);
      snLabel.setLayoutX(Math.floor(x));
      snLabel.setLayoutY(Math.floor(y));
    }
  }

  @Override
  public String getParamsString() {
    // The order here must match the index order that setParamsString reads.
    return join(insertPointX, insertPointY, labelPositionX, labelPositionY, labelPrefWidth);
  }

  @Override
  public void updateStyle() {
    super.updateStyle();

    updateStrokeAndColor(path);
    updateStrokeAndColor(labelBorder);

    if (label != null) {
      Color color = getColor();
      if (color == null)
        color = Color.RED;

      label.setFill(color);
      labelBorder.setFill(Color.WHITE);
    }
    if (inlineCommentText != null)
      inlineCommentText.setFill(Color.BLACK);
  }

  @Override
  public boolean update(Point2D startPoint, Point2D currentPoint,
                        EventType<?> eventType, int clickIndex, boolean controlDown) {
    // Click 0 press or drag places the point, a click 1 move places the label, and a click 1 drag
    // or release sets the wrap width. E.g. with the label at 150, right of a point at 100, a
    // cursor at 260 gives a width of 110, while a cursor at 155 gives 5 and is ignored.
    if (clickIndex == 0 && (eventType == MouseEvent.MOUSE_PRESSED || eventType == MouseEvent.MOUSE_DRAGGED)) {
      insertPointX = currentPoint.getX();
      insertPointY = currentPoint.getY();
    } else if (clickIndex == 1 && eventType == MouseEvent.MOUSE_MOVED) {
      labelPositionX = currentPoint.getX();
      labelPositionY = currentPoint.getY();
    } else if (clickIndex == 1 && (eventType == MouseEvent.MOUSE_DRAGGED || eventType == MouseEvent.MOUSE_RELEASED)) {
      // 计算用户指定的标签换行宽度
      double dx = labelPositionX > insertPointX ? currentPoint.getX() - labelPositionX : labelPositionX - currentPoint.getX();
      if (dx > 10)
        labelPrefWidth = dx;
    }
    // Creation finishes only on a release during the second click or later.
    return eventType == MouseEvent.MOUSE_RELEASED && clickIndex >= 1;
  }

  @Override
  public void setParamsString(String params) {
    // Needs at least four values; with only four, the width falls back to automatic wrapping.
    double[] values = split(params);
    insertPointX = values[0];
    insertPointY = values[1];
    labelPositionX = values[2];
    labelPositionY = values[3];
    if (values.length >= 5) {
      labelPrefWidth = values[4];
    } else {
      labelPrefWidth = INVALID_VALUE;
    }
  }

  @Override
  public String getCorrectionRemark() {
    // Null when there is no correction text, so an empty correction produces no remark.
    return getCorrection() != null && !getCorrection().isEmpty() ? "增补: " + getCorrection() : null;
  }

  @Override
  public boolean isAnnotationTooSmall() {
    double width = Math.abs(labelPositionX - insertPointX);
    double height = Math.abs(labelPositionY - insertPointY);
    // An unset label, or a horizontal or vertical distance from the point of at most
    // MIN_SIZE_IN_PT, counts as too small, so a label level with the point is rejected.
    return !allValid(labelPositionX, labelPositionY) || (width <= MIN_SIZE_IN_PT || height <= MIN_SIZE_IN_PT);
  }

  @Override
  protected Point2D getReplyDisplayPosition() {
    return new Point2D(insertPointX, insertPointY);
  }

  @Override
  protected List<AdjustHandle> createAdjustHandles() {
    // These names must match the strings used in layoutInPageBox, startAdjust and adjust.
    return Arrays.asList(
            new RoundHandle("MoveInsertPoint", AdjustHandleIconType.MOVE),
            new RoundHandle("MoveLabel", AdjustHandleIconType.MOVE),
            new HorResizeHandle("ResizeLabelBox")
    );
  }

  @Override
  public Object startAdjust(AdjustHandle handle) {
    switch (handle.getName()) {
      case "MoveInsertPoint": return new double[] {insertPointX, insertPointY};
      case "MoveLabel": return new double[] {labelPositionX, labelPositionY};
      case "ResizeLabelBox":
        double startLabelPrefWidth = labelPrefWidth;
        // For automatic width (0 or INVALID_VALUE), the start width is the correction's natural
        // width capped at 200, measured after resetting the text and its wrapping.
        if (startLabelPrefWidth == 0 || startLabelPrefWidth == PageAnnotation.INVALID_VALUE) {
          label.setText(getCorrection());
          label.setWrappingWidth(0);
          startLabelPrefWidth = Math.min(200, label.prefWidth(-1));
        }
        return startLabelPrefWidth;
    }
    return super.startAdjust(handle);
  }

  @Override
  public void adjust(AdjustHandle handle, Object adjustStartState, Point2D startPoint,
                     Point2D currentPoint, boolean shiftDown) {
    switch (handle.getName()) {
      case "MoveInsertPoint":{
        double[] startInsertPos = (double[])adjustStartState;
        double dx = currentPoint.getX() - startPoint.getX();
        double dy = currentPoint.getY() - startPoint.getY();
        insertPointX = startInsertPos[0] + dx;
        insertPointY = startInsertPos[1] + dy;
        break;
      }
      case "MoveLabel":{
        double[] startLabelPos = (double[])adjustStartState;
        double dx = currentPoint.getX() - startPoint.getX();
        double dy = currentPoint.getY() - startPoint.getY();
        labelPositionX = startLabelPos[0] + dx;
        labelPositionY = startLabelPos[1] + dy;
        break;
      }
      case "ResizeLabelBox": {
        // dx is negated when the label lies left of the point, so dragging away from the point
        // always widens the box; e.g. a start of 120, label on the left and a drag 30 to the left
        // give 150.
        double startLabelPrefWidth = (double)adjustStartState;
        double dx = currentPoint.getX() - startPoint.getX();
        if (labelPositionX < insertPointX)
          dx = -dx;
        // The width stays above zero, which startAdjust would read as automatic width.
        labelPrefWidth = Math.max(0.1, startLabelPrefWidth + dx);
        break;
      }
      default:
        super.adjust(handle, adjustStartState, startPoint, currentPoint, shiftDown);
        break;
    }
  }
}
