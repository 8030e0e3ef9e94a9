/*
 * Draws a page annotation that outlines a rectangular region and joins it by a leader line to a
 * bordered label showing the correction text, with the inline comment optionally shown below it.
 * Geometry is kept in content points relative to the anchor passed to layout, and is serialized by
 * getParamsString and setParamsString in one fixed order. layoutInPageBox creates the nodes on
 * first use, converts points to page-box pixels, sizes the texts at the zoom scale and then places
 * the adjust handles. Creation runs through update: the first click drags the rectangle and the
 * second click places the label. Later edits run through startAdjust then adjust, both keyed by
 * handle name.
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

public abstract class AbstractCorrectionMark extends PageAnnotation {

    /**
     * Each geometry value starts as INVALID_VALUE, meaning not yet drawn, and layout skips the
     * outline and the label until allValid accepts them.
     */
    private double x = INVALID_VALUE;
    private double y = INVALID_VALUE;
    private double width = INVALID_VALUE;
    private double height = INVALID_VALUE;
    private double labelPositionX = INVALID_VALUE;
    private double labelPositionY = INVALID_VALUE;
    /**
     * INVALID_VALUE here means automatic label width, capped at 200 during layout.
     */
    private double labelPrefWidth = INVALID_VALUE;

    /**
     * Selects how the label text sits against the label point: 1 is top, 3 is bottom, any other
     * value is center. It is the seventh serialized value.
     */
    protected int position = 0;

    public int getPosition() {
        return position;
    }

    /**
     * Relayout is requested only when the mark is attached to a page box, so the label moves at
     * once.
     */
    public void setPosition(int position) {
        this.position = position;
        if(getPageBox() != null) {
            getPageBox().requestLayout();
        }
    }

    /**
     * These nodes stay null until the first layout creates them; path acts as the marker that all
     * of them exist.
     */
    private Path path;
    private Path thickPath;
    private Text label;
    private Text inlineCommentText;
    private Rectangle labelBorder;

    /** 布局在单页视图PageBox上。*/
    @Override
    protected void layoutInPageBox(PageBox pageBox, Group annotationGroup, double xInChars, double yInLines) {
        if (path == null) {
            path = new Path();
            path.setManaged(false);
            labelBorder = new Rectangle();
            labelBorder.setManaged(false);
            if (getType() == AnnotationType.CORRECTION_REMARK) {
                // Remarks get a dashed label border.
                labelBorder.getStrokeDashArray().addAll(5d, 5d);
            }
            label = new Text();
            label.setTextOrigin(VPos.TOP);
            label.setManaged(false);
            annotationGroup.getChildren().addAll(path, labelBorder, label);
            thickPath = initThickPath(annotationGroup);
            // Styles are applied only once the nodes exist.
            updateStyle();
        }

        // The comment is drawn inline only when comments are visible, the comment is non-empty and
        // inline display is selected.
        boolean needShowComment = isCommentsVisible() && !Util.isNullOrEmpty(getComment()) && isCommentDisplayInline();
        if (needShowComment) {
            if (inlineCommentText == null) {
                inlineCommentText = new Text();
                inlineCommentText.setTextOrigin(VPos.TOP);
                // Run again so the newly created comment text gets its fill.
                updateStyle();
            }
            // The membership check keeps repeated layouts from adding the node twice.
            if (!annotationGroup.getChildren().contains(inlineCommentText)) {
                annotationGroup.getChildren().add(inlineCommentText);
            }
        }
        if (!needShowComment && inlineCommentText != null) {
            annotationGroup.getChildren().remove(inlineCommentText);
        }

        // The outline is rebuilt on every layout. Clearing it before the validity check means an
        // unfinished mark shows no outline.
        path.getElements().clear();
        // While the rectangle is incomplete, only the handles are placed.
        if (!allValid(x, y, width, height)) {
            // 图形未绘制完成
            layoutAdjustHandles(pageBox, xInChars, yInLines);
            return;
        }
        // 坐标捕捉像素，避免边界出现毛边。
        double x1 = snapToPixel(pageBox.convertPosition(x + xInChars, true, PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL));
        double y1 = snapToPixel(pageBox.convertPosition(y + yInLines, false, PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL));
        double x2 = snapToPixel(pageBox.convertPosition(x + xInChars + width, true, PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL));
        double y2 = snapToPixel(pageBox.convertPosition(y + yInLines + height, false, PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL));
        double w = Math.abs(x2 - x1);
        double h = Math.abs(y2 - y1);
        // The corner radius is a third of the shorter side, so a 60 by 30 pixel box gets a radius
        // of 10.
        double rectArc = snapToPixel(Math.min(w / 3d, h / 3d));
        drawRoundedRect(path, x1, y1, w, h, rectArc);

        // 将序号标签放在修改区域的左上角
        snLabel.autosize();
        // The sequence label overlaps the top-left corner by 40% of its size. A 20-pixel-wide
        // label at x1 = 100 gets layoutX 88.
        snLabel.setLayoutX(Math.floor(x1 - snLabel.getWidth() * 0.6));
        snLabel.setLayoutY(Math.floor(y1 - snLabel.getHeight() * 0.6));
        snLabel.toFront();

        double labelBorderHPadding = 10d;
        // Position corrections get 30 of vertical padding, other types 10.
        double labelBorderVPadding = getType() == AnnotationType.POSITION_CORRECTION ? 30d : 10d;
        // The label is drawn only once a label point exists, which is after the second click.
        if (allValid(labelPositionX, labelPositionY)) {
            updateTextFont(label);
            label.setText(getCorrection());
            if (needShowComment) {
                updateTextFont(inlineCommentText);
                inlineCommentText.setText(getComment());
            }
            // An explicit preferred width wins. Otherwise the natural width is used, wrapping at
            // 200 if the wider text exceeds it: 260 wraps at 200, while 150 stays unwrapped.
            if (allValid(labelPrefWidth)) {
                label.setWrappingWidth(labelPrefWidth);
                if (needShowComment) {
                    inlineCommentText.setWrappingWidth(labelPrefWidth);
                }
            } else {
                label.setWrappingWidth(0);
                // Wrapping is switched off first so prefWidth(-1) gives the single-line width.
                double prefWidth = label.prefWidth(-1);
                if (needShowComment) {
                    inlineCommentText.setWrappingWidth(0);
                    prefWidth = Math.max(prefWidth, inlineCommentText.prefWidth(-1));
                }
                if (prefWidth > 200) {
                    label.setWrappingWidth(200);
                    if (needShowComment) {
                        inlineCommentText.setWrappingWidth(200);
                    }
                } else {
                    label.setWrappingWidth(0);
                    if (needShowComment) {
                        inlineCommentText.setWrappingWidth(0);
                    }
                }
            }
            double labelX = snapToPixel(pageBox.convertPosition(labelPositionX + xInChars, true, PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL));
            double labelY = snapToPixel(pageBox.convertPosition(labelPositionY + yInLines, false, PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL));
            // The texts are measured unscaled and then drawn through a Scale transform, so every
            // measured size below is multiplied by scale.
            double scale = pageBox.getZoomScale();

            Bounds labelBounds = label.getBoundsInLocal();
            double labelWidth = labelBounds.getWidth();
            double labelHeight = labelBounds.getHeight();
            double commentWidth = 0;
            double commentHeight = 0;
            // The gap between label and comment grows with the zoom.
            double labelCommentGap = 2.8 * scale;
            if (needShowComment) {
                Bounds commentBounds = inlineCommentText.getBoundsInLocal();
                commentWidth = commentBounds.getWidth();
                commentHeight = commentBounds.getHeight() + labelCommentGap;
            }

            // The label goes right of the label point when that point lies right of the
            // rectangle's left edge. Otherwise it is right-aligned against the point. At scale 1,
            // labelX 300 and x1 100 give layoutX 305.
            if (labelX > x1) {
                label.setLayoutX(labelX + labelBorderHPadding / 2 * scale);
            } else {
                label.setLayoutX(labelX - (Math.max(labelWidth, commentWidth) + labelBorderHPadding / 2) * scale);
            }
            double labelLayoutY;
            // In the center case, a label 20 high with no comment at scale 1 starts 10 above
            // labelY.
            switch (position) {
                case 1: //top
                    labelLayoutY = labelY - ((labelHeight + commentHeight + labelBorderVPadding - 3) / 2 * scale);
                    break;
                case 3: //bottom
                    labelLayoutY = labelY + ((-labelHeight - commentHeight + labelBorderVPadding - 3) / 2 * scale);
                    break;
                default: //center
                    labelLayoutY = labelY - (labelHeight + commentHeight) / 2 * scale;
                    break;
            }
            label.setLayoutY(labelLayoutY);

            // setAll replaces any earlier scale so zooms do not compound. The pivot is the text's
            // local origin, so its top-left stays at the layout position.
            label.getTransforms().setAll(new Scale(scale, scale));
            if (needShowComment) {
                inlineCommentText.setLayoutX(label.getLayoutX());
                // The comment shares the label's left edge and starts one scaled gap below the
                // label.
                inlineCommentText.setLayoutY(labelLayoutY + (labelBounds.getHeight() + labelCommentGap) * scale);
                inlineCommentText.getTransforms().setAll(new Scale(scale, scale));
            }

            // By default the leader starts at the middle of the top or bottom edge, whichever
            // faces the label point.
            double pathStartX = x1 + w / 2.0, pathStartY = labelY < y1 + h / 2.0 ? y1 : y1 + h;
            // A label point level with the rectangle gets a straight line from the nearer side's
            // midpoint. Otherwise an elbow runs vertically then horizontally, with a 5-pixel
            // corner radius scaled by zoom.
            if (labelY > y1 && labelY < y1 + h) {
                pathStartX = labelX > x1 + w ? x1 + w : x1;
                pathStartY = y1 + h / 2.0;
                path.getElements().addAll(new MoveTo(pathStartX, pathStartY),
                        new LineTo(labelX, labelY));
            } else {
                drawPolygonWithRoundedCorners(path, 5 * scale,
                        new Point2D(pathStartX, pathStartY),
                        new Point2D(pathStartX, labelY),
                        new Point2D(labelX, labelY));
            }

            // With an 80-wide label, no comment and scale 1.5, the border is (80 + 10) * 1.5 = 135
            // pixels wide.
            double labelBorderWidth = (Math.max(labelWidth, commentWidth) + labelBorderHPadding) * scale;
            double labelBorderHeight = (labelHeight + commentHeight + labelBorderVPadding) * scale;
            labelBorder.setWidth(Math.round(labelBorderWidth));
            labelBorder.setHeight(Math.round(labelBorderHeight));
            // The border grows rightward from the label point or ends at it, matching the label
            // side chosen above.
            if (labelX > x1) {
                labelBorder.setX(snapToPixel(labelX));
            } else {
                labelBorder.setX(snapToPixel(labelX - labelBorder.getWidth()));
            }
            // The border is always centered vertically on the label point; position only shifts
            // the text inside it.
            labelBorder.setY(snapToPixel(labelY - labelBorderHeight / 2));
            // Position corrections get square corners. Other types use at most 15, and never more
            // than two thirds of the border's smaller side.
            double arc = getType() == AnnotationType.POSITION_CORRECTION ? 0 :
                    snapToPixel(Math.min(15, Math.min(labelBorder.getWidth() / 1.5, labelBorder.getHeight() / 1.5)));
            labelBorder.setArcWidth(arc);
            labelBorder.setArcHeight(arc);
            // A remark's border is hidden unless it is being edited.
            boolean labelBorderVisible = getType() != AnnotationType.CORRECTION_REMARK || isEditing();
            labelBorder.setVisible(labelBorderVisible);

            // thickPath is refreshed from path at this scale, then the border outline is appended.
            updateThickPath(thickPath, path, scale);
            drawRoundedRect(thickPath, labelBorder.getX(), labelBorder.getY(), labelBorder.getWidth(), labelBorder.getHeight(), arc);

            // With the border hidden, a row of small 4-pixel marks is drawn under the text, one
            // per 12 scaled pixels of text width. A label 100 pixels wide at scale 1 gives 8
            // marks, each centered in an equal slot.
            if (!labelBorderVisible) {
                double armLength = 4.0;
                if (!Util.isNullOrEmpty(label.getText())) {
                    double lineMarkY = label.getLayoutY() + (labelHeight + 5) * scale;
                    int n = (int) (labelWidth * scale / (armLength * 3));
                    for (int i = 0; i < n ; i++) {
                        double lineMarkX = label.getLayoutX() + labelWidth * scale / n * (i + 0.5);
                        drawRoundedRect(path, lineMarkX - armLength / 2, lineMarkY - armLength / 2,
                                armLength, armLength, armLength / 2);
                    }
                }
            }
        }
        // Reached on both the complete and the incomplete path.
        layoutAdjustHandles(pageBox, xInChars, yInLines);
    }

    /** 布局调整把手。 */
    private void layoutAdjustHandles(PageBox pageBox, double xInChars, double yInLines) {
        // Handles are looked up by the names created in createAdjustHandles, and the same names
        // key startAdjust and adjust.
        AdjustHandle moveHandle = getAdjustHandleByName("Move");
        if (moveHandle != null) {
            double x = snapToPixel(pageBox.convertPosition(this.x + xInChars, true, PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL));
            double y = snapToPixel(pageBox.convertPosition(this.y + yInLines, false, PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL));
            setAdjustHandlePosition(moveHandle, Pos.CENTER, x, y);
        }
        AdjustHandle resizeHandle = getAdjustHandleByName("Resize");
        if (resizeHandle != null) {
            double x = snapToPixel(pageBox.convertPosition(this.x + xInChars + width, true, PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL));
            double y = snapToPixel(pageBox.convertPosition(this.y + yInLines + height, false, PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL));
            setAdjustHandlePosition(resizeHandle, Pos.CENTER, x, y);
        }
        AdjustHandle moveLabelHandle = getAdjustHandleByName("MoveLabel");
        if (moveLabelHandle != null) {
            double x = snapToPixel(pageBox.convertPosition(this.labelPositionX + xInChars, true, PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL));
            double y = snapToPixel(pageBox.convertPosition(this.labelPositionY + yInLines, false, PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL));
            setAdjustHandlePosition(moveLabelHandle, Pos.CENTER, x, y);
        }
        // Placed on the border's outer vertical edge using sizes from the layout above. The side
        // is chosen by comparing label and rectangle positions in points.
        AdjustHandle labelBoxWidthHandle = getAdjustHandleByName("ResizeLabelBox");
        if (labelBoxWidthHandle != null) {
            setAdjustHandlePosition(labelBoxWidthHandle, Pos.CENTER,
                    labelPositionX > this.x ? labelBorder.getX() + labelBorder.getWidth() : labelBorder.getX(),
                    labelBorder.getY() + labelBorder.getHeight() / 2);
        }
    }

    @Override
    public String getParamsString() {
        // The order here must match the indices read in setParamsString.
        return join(x, y, width, height, labelPositionX, labelPositionY, position, labelPrefWidth);
    }

    @Override
    public void setParamsString(String params) {
        // 设置属性
        double[] values = split(params);
        x = values[0];
        y = values[1];
        width = values[2];
        height = values[3];
        labelPositionX = values[4];
        labelPositionY = values[5];
        // The cast truncates the stored double to an int.
        position = (int)values[6];
        if (values.length >= 8) {
            labelPrefWidth = values[7];
        } else {
            labelPrefWidth = INVALID_VALUE;
        }
    }

    /** 更新样式。*/
    @Override
    public void updateStyle() {
        // label and labelBorder are created together, so checking label covers both.
        super.updateStyle();
        updateStrokeAndColor(path);
        updateStrokeAndColor(labelBorder);
        if (label != null) {
            Color color = getColor();
            // Red is the fallback when no color is set.
            if (color == null) { color = Color.RED; }
            label.setFill(color);
            labelBorder.setFill(Color.WHITE);
        }
        if (inlineCommentText != null) {
            inlineCommentText.setFill(Color.BLACK);
        }
    }

    @Override
    public boolean update(Point2D startPoint, Point2D currentPoint, EventType<?> eventType, int clickIndex, boolean controlDown) {
        // The first drag stores a normalized rectangle. Start (50, 40) and current (20, 70) give x
        // 20, y 40, width 30, height 30.
        if (clickIndex == 0 && (eventType == MouseEvent.MOUSE_DRAGGED || eventType == MouseEvent.MOUSE_RELEASED)) {
            x = Math.min(startPoint.getX(), currentPoint.getX());
            y = Math.min(startPoint.getY(), currentPoint.getY());
            width = Math.abs(currentPoint.getX() - startPoint.getX());
            height = Math.abs(currentPoint.getY() - startPoint.getY());
        } else if (clickIndex == 1 && eventType == MouseEvent.MOUSE_MOVED) {
            labelPositionX = currentPoint.getX();
            labelPositionY = currentPoint.getY();
        } else if (clickIndex == 1 && (eventType == MouseEvent.MOUSE_DRAGGED || eventType == MouseEvent.MOUSE_RELEASED)) {
            // Position corrections keep moving the label point. Other types turn the drag into a
            // preferred width, measured outward from the label point, and ignore distances of 10
            // or less.
            if (getType() == AnnotationType.POSITION_CORRECTION) {
                labelPositionX = currentPoint.getX();
                labelPositionY = currentPoint.getY();
            } else {
                double dx = labelPositionX > x ?
                        currentPoint.getX() - labelPositionX : labelPositionX - currentPoint.getX();
                if (dx > 10) {
                    labelPrefWidth = dx;
                }
            }
        }
        // Returns true on a release once the label phase is reached, or when the first drag leaves
        // a side at or below MIN_SIZE_IN_PT.
        return eventType == MouseEvent.MOUSE_RELEASED && (clickIndex >= 1 || width <= MIN_SIZE_IN_PT || height <= MIN_SIZE_IN_PT);
    }

    @Override
    public boolean isAnnotationTooSmall() {
        // A mark whose label point was never placed also counts as too small.
        return !allValid(x, y, width, height, labelPositionX, labelPositionY)
                || width <= MIN_SIZE_IN_PT
                || height <= MIN_SIZE_IN_PT;
    }


    @Override
    protected Point2D getReplyDisplayPosition() {
        // Replies are anchored at the rectangle's bottom-left, in content points.
        return new Point2D(x, y + height);
    }

    @Override
    protected List<AdjustHandle> createAdjustHandles() {
        return Arrays.asList(
                new RoundHandle("Move", AdjustHandleIconType.MOVE),
                new RoundHandle("Resize", AdjustHandleIconType.RESIZE_DIAG_1),
                new RoundHandle("MoveLabel", AdjustHandleIconType.MOVE),
                new HorResizeHandle("ResizeLabelBox"));
    }

    /**
     * The returned snapshot is handed back to adjust, which applies the total drag delta to it, so
     * repeated calls do not accumulate.
     */
    @Override
    public Object startAdjust(AdjustHandle handle) {
        switch (handle.getName()) {
            case "Move":
                return new double[]{x, y};
            case "Resize":
                return new double[]{width, height};
            case "MoveLabel":
                return new double[]{labelPositionX, labelPositionY};
            case "ResizeLabelBox":
                double startLabelPrefWidth = labelPrefWidth;
                // With no preferred width set, the drag starts from the natural width capped at
                // 200, as automatic layout does. This needs label to exist, so layout must have
                // run.
                if (startLabelPrefWidth == 0 || startLabelPrefWidth == INVALID_VALUE) {
                    label.setText(getCorrection());
                    label.setWrappingWidth(0);
                    startLabelPrefWidth = Math.min(200, label.prefWidth(-1));
                }
                return startLabelPrefWidth;
        }
        return super.startAdjust(handle);
    }

    @Override
    public void adjust(AdjustHandle handle, Object adjustStartState, Point2D startPoint, Point2D currentPoint, boolean shiftDown) {
        double dx = currentPoint.getX() - startPoint.getX();
        double dy = currentPoint.getY() - startPoint.getY();
        switch (handle.getName()) {
            case "Move":
                double[] startPosition = (double[])adjustStartState;
                x = startPosition[0] + dx;
                y = startPosition[1] + dy;
                break;
            case "Resize":
                double[] startSize = (double[])adjustStartState;
                // Only the bottom-right corner moves, and each side is clamped to MIN_SIZE_IN_PT.
                width = Math.max(MIN_SIZE_IN_PT, startSize[0] + dx);
                height = Math.max(MIN_SIZE_IN_PT, startSize[1] + dy);
                break;
            case "MoveLabel":
                double[] labelStartPos = (double[])adjustStartState;
                labelPositionX = labelStartPos[0] + dx;
                labelPositionY = labelStartPos[1] + dy;
                break;
            case "ResizeLabelBox":
                double startLabelPrefWidth = (double)adjustStartState;
                // The delta is flipped for a label left of the rectangle, so dragging outward
                // always widens the box.
                if (labelPositionX < x) {
                    dx = -dx;
                }
                // The floor keeps the width above zero, since startAdjust treats 0 as unset. A
                // start of 120 dragged inward by 150 gives 0.1.
                labelPrefWidth = Math.max(0.1, startLabelPrefWidth + dx);
                break;
            default:
                super.adjust(handle, adjustStartState, startPoint, currentPoint, shiftDown);
                break;
        }
    }
}
