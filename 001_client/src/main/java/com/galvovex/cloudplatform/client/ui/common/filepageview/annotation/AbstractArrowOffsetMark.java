/*
 * Arrow annotation that marks a horizontal or vertical offset, stored as a start point plus a
 * signed offset in content points. A mouse press sets the start, and dragging or releasing sets
 * the offset along the axis chosen by getType. Layout converts these to page-box pixels and draws
 * a shaft, an arrowhead and a bar across the tip. It then places the serial label and the Move and
 * Resize handles. Move shifts the start and Resize changes only the offset, each measured from
 * state captured in startAdjust.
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
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;
import javafx.scene.shape.PathElement;

/**
 * A: 起始点X
 * B: 起始点Y
 * C: X/Y方向的偏移量
 * C控制符：根据正负数调整显示的箭头朝向
 *
 * 水平方向偏移标记: 箭头 A,B,C  ：添加标记批注，
 *                               A=mouse按下时的X坐标，
 *                               B=mouse按下时的Y坐标，
 *                           拖动鼠标时动态更新 C = mouse释放时的X - A。
 * 垂直方向偏移标记：箭头 A,B,C  ：添加标记批注，
 *                               A=mouse按下时的X坐标，
 *                               B=mouse按下时的Y坐标，
 *                           拖动鼠标时动态更新 C = mouse释放时的Y - B。
 *
 */
public abstract class AbstractArrowOffsetMark extends PageAnnotation {
    /**
     * All three start as INVALID_VALUE and nothing is drawn until allValid accepts them.
     */
    private double startX = INVALID_VALUE, startY = INVALID_VALUE, offset = INVALID_VALUE;
    /**
     * Built once on the first layout; thickPath is rebuilt from path on every layout.
     */
    private Path path, thickPath;

    @Override
    public String getParamsString() {
        // The order startX, startY, offset must match what setParamsString reads back.
        return join(startX, startY, offset);
    }

    @Override
    public void updateStyle() {
        super.updateStyle();
        updateStrokeAndColor(path);
    }

    @Override
    public boolean update(Point2D startPoint, Point2D currentPoint, EventType<?> eventType, int clickIndex, boolean controlDown) {
        // Any type other than HOR_ARROW_OFFSET is treated as vertical. Example: a horizontal press
        // at (100, 50) and a release at (40, 70) give offset -60.
        if (eventType == MouseEvent.MOUSE_PRESSED) {
            startX = startPoint.getX();
            startY = startPoint.getY();
        } else if (eventType == MouseEvent.MOUSE_DRAGGED || eventType == MouseEvent.MOUSE_RELEASED) {
            if (getType() == AnnotationType.HOR_ARROW_OFFSET) {
                offset = currentPoint.getX() - startX;
            } else {
                offset = currentPoint.getY() - startY;
            }
        }
        // Returns true only on release, ending creation there.
        return eventType == MouseEvent.MOUSE_RELEASED;
    }

    @Override
    public void setParamsString(String params) {
        // Expects at least three numbers in getParamsString order.
        double[] values = split(params);
        startX = values[0];
        startY = values[1];
        offset = values[2];
    }

    @Override
    public boolean isAnnotationTooSmall() {
        // Only the length counts, so -3 and 3 are judged alike.
        return Math.abs(offset) <= MIN_SIZE_IN_PT;
    }

    @Override
    protected Point2D getReplyDisplayPosition() {
        if (getType() == AnnotationType.HOR_ARROW_OFFSET) {
            // Centres a 25-wide box under the shaft's middle, e.g. start 100 and offset 60 give x
            // = 100 + 30 - 12.5 = 117.5.
            return new Point2D(startX + offset / 2 - 25.0 / 2, startY + 3);
        } else {
            // Vertical arrows put replies 3 below the lower end: the tip when the offset is
            // positive, else the start.
            return new Point2D(startX - 25.0 / 2, offset > 0 ? startY + offset + 3 : startY + 3);
        }
    }

    @Override
    protected void layoutInPageBox(PageBox pageBox, Group group, double offsetX, double offsetY) {
        if (path == null) {
            path = initPath(group);
            thickPath = initThickPath(group);
            // Gives the newly created path its stroke and colour.
            updateStyle();
        }

        // Autosizing first makes the label's width and height valid for placing it.
        snLabel.autosize();
        double snLabelWid = snLabel.getWidth();
        double snLabelHei = snLabel.getHeight();
        snLabel.toFront();

        // Clearing first means invalid parameters leave the path empty instead of showing an old
        // arrow.
        path.getElements().clear();

        if (allValid(startX, startY, offset)) {
            double scale = pageBox.getZoomScale();
            double horOffset = getType() == AnnotationType.HOR_ARROW_OFFSET ? offset : 0;
            double verOffset = getType() == AnnotationType.VER_ARROW_OFFSET ? offset : 0;
            // The slot offsets are added in points before conversion, and each end is snapped to a
            // pixel.
            double posX1 = snapToPixel(pageBox.convertPosition(this.startX + offsetX, true, PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL));
            double posY1 = snapToPixel(pageBox.convertPosition(this.startY + offsetY, false, PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL));
            double posX2 = snapToPixel(pageBox.convertPosition(this.startX + horOffset + offsetX, true, PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL));
            double posY2 = snapToPixel(pageBox.convertPosition(this.startY + verOffset + offsetY, false, PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL));

            path.getElements().setAll(
                    new MoveTo(posX1, posY1),
                    new LineTo(posX2, posY2));

            // 水平/垂直 偏移箭头 绘制
            if (getType() == AnnotationType.HOR_ARROW_OFFSET) {
                // The sign follows the direction so the head points at the tip, and the size grows
                // with zoom. Example: scale 2 pointing left gives extend -10, barbs at posX2 + 10
                // and a tip bar 20 pixels tall.
                double extend = (posX2 > posX1 ? 5 : -5) * scale;
                path.getElements().addAll(
                        new MoveTo(posX2 - extend, posY2 - extend / 2),
                        new LineTo(posX2, posY2),
                        new LineTo(posX2 - extend, posY2 + extend / 2),
                        new MoveTo(posX2, posY2 - extend),
                        new LineTo(posX2, posY2 + extend));

                // The label sits 1.2 label heights above the start and extends the way the arrow
                // points.
                snLabel.setLayoutX(Math.round(posX1 + (posX2 > posX1 ? 0 : -snLabelWid)));
                snLabel.setLayoutY(Math.round(posY1 - snLabelHei * 1.2));
            } else {
                double extend = (posY2 > posY1 ? 5 : -5) * scale;
                path.getElements().addAll(
                        new MoveTo(posX2 - extend / 2, posY2 - extend),
                        new LineTo(posX2, posY2),
                        new LineTo(posX2 + extend / 2, posY2 - extend),
                        new MoveTo(posX2 - extend, posY2),
                        new LineTo(posX2 + extend, posY2));
                // The label sits 1.2 label widths left of the start and extends the way the arrow
                // points.
                snLabel.setLayoutX(Math.round(posX1 - snLabelWid * 1.2));
                snLabel.setLayoutY(Math.round(posY1 + (posY2 > posY1 ? 0 : -snLabelHei)));
            }

            updateThickPath(thickPath, path, pageBox.getZoomScale());

            AdjustHandle moveHandle = getAdjustHandleByName("Move");
            if (moveHandle != null) {
                Pos handlePos;
                if (getType() == AnnotationType.HOR_ARROW_OFFSET) {
                    // Move sits at the start and Resize at the tip, and both alignments flip with
                    // the sign of the offset.
                    handlePos = offset > 0 ? Pos.CENTER_RIGHT : Pos.CENTER_LEFT;
                } else {
                    handlePos = offset > 0 ? Pos.BOTTOM_CENTER : Pos.TOP_CENTER;
                }
                setAdjustHandlePosition(moveHandle, handlePos, posX1, posY1);
            }

            AdjustHandle resizeHandle = getAdjustHandleByName("Resize");
            if (resizeHandle != null) {
                Pos handlePos;
                if (getType() == AnnotationType.HOR_ARROW_OFFSET) {
                    handlePos = offset > 0 ? Pos.CENTER_LEFT : Pos.CENTER_RIGHT;
                } else {
                    handlePos = offset > 0 ? Pos.TOP_CENTER : Pos.BOTTOM_CENTER;
                }
                setAdjustHandlePosition(resizeHandle, handlePos, posX2, posY2);
            }
        }
    }

    @Override
    protected List<AdjustHandle> createAdjustHandles() {
        return Arrays.asList(
                new RoundHandle("Move", AdjustHandleIconType.MOVE),
                new RoundHandle("Resize", getType() == AnnotationType.HOR_ARROW_OFFSET ?
                        AdjustHandleIconType.RESIZE_HOR : AdjustHandleIconType.RESIZE_VER));
    }

    @Override
    public Object startAdjust(AdjustHandle handle) {
        // adjust casts this state back, so Move must return a two-value array and Resize a boxed
        // offset.
        if (handle.getName().equals("Move")) {
            return new double[] {startX, startY};
        } else if (handle.getName().equals("Resize")) {
            return offset;
        } else {
            return super.startAdjust(handle);
        }
    }

    @Override
    public void adjust(AdjustHandle handle, Object adjustStartState, Point2D startPoint, Point2D currentPoint, boolean shiftDown) {
        if (handle.getName().equals("Move")) {
            double[] startPos = (double[])adjustStartState;
            double dx = currentPoint.getX() - startPoint.getX();
            double dy = currentPoint.getY() - startPoint.getY();
            // Example: start (100, 50) dragged by (10, -5) becomes (110, 45); the offset is
            // unchanged, so the arrow keeps its length.
            startX = startPos[0] + dx;
            startY = startPos[1] + dy;
        } else if (handle.getName().equals("Resize")) {
            double startOffset = (Double) adjustStartState;
            if (getType() == AnnotationType.HOR_ARROW_OFFSET) {
                double dx = currentPoint.getX() - startPoint.getX();
                // The offset may cross zero, which turns the arrow round on the next layout.
                offset = startOffset + dx;
            } else {
                double dy = currentPoint.getY() - startPoint.getY();
                offset = startOffset + dy;
            }
        } else {
            super.adjust(handle, adjustStartState, startPoint, currentPoint, shiftDown);
        }
    }
}
