/*
 * Draws a gap-swap mark, a rectangular outline spanning one x range, or two connected ranges once
 * a second click adds x3 and x4. The first drag sets x1, y1, x2 and y2; the second drag adds the
 * extra edges. Layout turns these content points into page box pixels, traces the outline with
 * rounded corners and places a move handle, a vertical resize handle and three horizontal resize
 * handles. startAdjust snapshots the values that adjust then changes relative to the drag start,
 * and the six values are saved and restored in one fixed order.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.annotation;

import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.ui.AdjustHandle;
import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.ui.AdjustHandleIconType;
import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.ui.HorResizeHandle;
import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.ui.RoundHandle;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.PageBox;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.event.EventType;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.scene.Group;
import javafx.scene.input.MouseEvent;
import javafx.scene.shape.Path;

// 插入交换符
public class GapSwapMark extends PageAnnotation {
    /**
     * Outline path, created on the first layout along with thickPath, which is kept in step with
     * it by updateThickPath.
     */
    private Path path;
    private Path thickPath;

    /**
     * INVALID_VALUE marks a coordinate that has not been set yet; x3 and x4 stay unset until the
     * second click.
     */
    private double x1 = INVALID_VALUE, x2 = INVALID_VALUE, x3 = INVALID_VALUE, x4 = INVALID_VALUE;
    private double y1 = INVALID_VALUE, y2 = INVALID_VALUE;

    @Override
    public AnnotationType getType() {
        return AnnotationType.GAP_SWAP;
    }

    @Override
    protected void layoutInPageBox(PageBox pageBox, Group group, double dx, double dy) {
        if (path == null) {
            path = initPath(group);
            thickPath = initThickPath(group);
            updateStyle();
        }

        // The label is sized before the outline code reads its width and height to place it.
        snLabel.autosize();
        snLabel.toFront();

        path.getElements().clear();
        // With fewer than the first four values set, the path stays empty and no handles are
        // moved.
        if (!allValid(x1, x2, y1, y2)) {
            return;
        }

        double pixelY1 = snapToPixel(pageBox.convertPosition(y1 + dy, false, PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL));
        double pixelY2 = snapToPixel(pageBox.convertPosition(y2 + dy, false, PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL));
        // The y values are swapped if needed so pixelY1 is the top edge, whatever direction the
        // first drag went.
        if (pixelY1 > pixelY2) {
            double t = pixelY1;
            pixelY1 = pixelY2;
            pixelY2 = t;
        }

        List<Point2D> points = new ArrayList<>();
        double pixelX1, pixelX2, pixelX3 = 0, pixelX4 = 0;
        if (allValid(x3, x4)) {
            double[] xs = new double[]{x1, x2, x3, x4};
            // The four x values are sorted so the outline is drawn left to right whatever order
            // they were set in; this does not change the stored values.
            Arrays.sort(xs);
            pixelX1 = snapToPixel(pageBox.convertPosition(xs[0] + dx, true, PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL));
            pixelX2 = snapToPixel(pageBox.convertPosition(xs[1] + dx, true, PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL));
            pixelX3 = snapToPixel(pageBox.convertPosition(xs[2] + dx, true, PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL));
            pixelX4 = snapToPixel(pageBox.convertPosition(xs[3] + dx, true, PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL));
            // Points go down at the first edge, along the bottom, up at the second, along the top,
            // down at the third, along the bottom and up at the fourth edge.
            points.add(new Point2D(pixelX1, pixelY1));
            points.add(new Point2D(pixelX1, pixelY2));
            points.add(new Point2D(pixelX2, pixelY2));
            points.add(new Point2D(pixelX2, pixelY1));
            points.add(new Point2D(pixelX3, pixelY1));
            points.add(new Point2D(pixelX3, pixelY2));
            points.add(new Point2D(pixelX4, pixelY2));
            points.add(new Point2D(pixelX4, pixelY1));
            // The label sits up and to the left of the top-left corner. For a label 20 wide with
            // pixelX1 at 100, layoutX is round(100 - 12) = 88.
            snLabel.setLayoutX(Math.round(pixelX1 - snLabel.getWidth() * 0.6));
            snLabel.setLayoutY(Math.round(pixelY1 - snLabel.getHeight() * 0.6));
        } else {
            // Without x3 and x4 the x values are used as stored, giving a single three-sided
            // outline from x1 to x2.
            pixelX1 = snapToPixel(pageBox.convertPosition(x1 + dx, true, PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL));
            pixelX2 = snapToPixel(pageBox.convertPosition(x2 + dx, true, PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL));
            points.add(new Point2D(pixelX1, pixelY1));
            points.add(new Point2D(pixelX1, pixelY2));
            points.add(new Point2D(pixelX2, pixelY2));
            points.add(new Point2D(pixelX2, pixelY1));
            snLabel.setLayoutX(Math.round(pixelX1 - snLabel.getWidth() * 0.6));
            snLabel.setLayoutY(Math.round(pixelY1 - snLabel.getHeight() * 0.6));
        }

        // Draw the outline with rounded corners
        drawPolygonWithRoundedCorners(path, 3.0 * pageBox.getZoomScale(), points);
        updateThickPath(thickPath, path, pageBox.getZoomScale());

        AdjustHandle moveHandle = getAdjustHandleByName("Move");
        if (moveHandle != null) {
            // The move handle is aligned with BOTTOM_RIGHT at the top-left corner of the outline.
            setAdjustHandlePosition(moveHandle, Pos.BOTTOM_RIGHT, pixelX1, pixelY1);
        }

        AdjustHandle verResizeHandle = getAdjustHandleByName("VerResize");
        if (verResizeHandle != null) {
            // The vertical resize handle sits on the bottom edge, midway between the first and
            // third edges; pixelX3 is 0 when x3 and x4 are unset.
            setAdjustHandlePosition(verResizeHandle, Pos.TOP_CENTER, pixelX1 + (pixelX3 - pixelX1) / 2, pixelY2);
        }

        HorResizeHandle horResizeHandle1 = (HorResizeHandle) getAdjustHandleByName("HorResize1");
        if (horResizeHandle1 != null) {
            // The handle's background height is the box height minus 10, but at least 15. A 40
            // pixel box gives 30 and a 20 pixel box gives 15.
            horResizeHandle1.setBgRectHeight(Math.max(15, pixelY2 - pixelY1 - 10));
            setAdjustHandlePosition(horResizeHandle1, Pos.CENTER, pixelX2, pixelY1 + (pixelY2 - pixelY1) / 2);
        }

        HorResizeHandle horResizeHandle2 = (HorResizeHandle) getAdjustHandleByName("HorResize2");
        if (horResizeHandle2 != null) {
            horResizeHandle2.setBgRectHeight(Math.max(15, pixelY2 - pixelY1 - 10));
            setAdjustHandlePosition(horResizeHandle2, Pos.CENTER, pixelX3, pixelY1 + (pixelY2 - pixelY1) / 2);
        }

        HorResizeHandle horResizeHandle3 = (HorResizeHandle) getAdjustHandleByName("HorResize3");
        if (horResizeHandle3 != null) {
            horResizeHandle3.setBgRectHeight(Math.max(15, pixelY2 - pixelY1 - 10));
            setAdjustHandlePosition(horResizeHandle3, Pos.CENTER, pixelX4, pixelY1 + (pixelY2 - pixelY1) / 2);
        }
    }

    @Override
    public String getParamsString() {
        // Order is x1, x2, x3, x4, y1, y2, which setParamsString reads back; unset values are
        // written as INVALID_VALUE.
        return join(x1, x2, x3, x4, y1, y2);
    }

    @Override
    public void updateStyle() {
        super.updateStyle();
        updateStrokeAndColor(path);
    }

    @Override
    public boolean update(Point2D startPoint, Point2D currentPoint, EventType<?> eventType, int clickIndex, boolean controlDown) {
        // clickIndex 0 sets the first corner on press and the opposite corner while dragging and
        // on release; clickIndex 1 sets x3 from the press point and x4 from the drag.
        if (clickIndex == 0) {
            if (eventType == MouseEvent.MOUSE_PRESSED) {
                x1 = currentPoint.getX();
                y1 = currentPoint.getY();
            } else if (eventType == MouseEvent.MOUSE_DRAGGED || eventType == MouseEvent.MOUSE_RELEASED) {
                x2 = currentPoint.getX();
                y2 = currentPoint.getY();
            }
        } else if (clickIndex == 1) {
            if (eventType == MouseEvent.MOUSE_PRESSED) {
                x3 = startPoint.getX();
            } else if (eventType == MouseEvent.MOUSE_DRAGGED) {
                x3 = startPoint.getX();
                x4 = currentPoint.getX();
            }
        }

        if (eventType == MouseEvent.MOUSE_RELEASED) {
            // Any release on the second click finishes the mark.
            if (clickIndex >= 1) {
                return true;
            } else {
                // After the first click, a box narrower or shorter than MIN_SIZE_IN_PT ends
                // drawing at once. x3 and x4 are still unset then, so isAnnotationTooSmall reports
                // it as too small.
                if (Math.abs(y2 - y1) < MIN_SIZE_IN_PT || Math.abs(x2 - x1) < MIN_SIZE_IN_PT) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void setParamsString(String value) {
        // Expects six numbers in getParamsString order; fewer would make the indexing throw.
        double[] numbers = split(value);
        x1 = numbers[0];
        x2 = numbers[1];
        x3 = numbers[2];
        x4 = numbers[3];
        y1 = numbers[4];
        y2 = numbers[5];
    }

    @Override
    public boolean isAnnotationTooSmall() {
        double w1 = Math.abs(x2 - x1);
        double w2 = Math.abs(x3 - x2);
        double w3 = Math.abs(x4 - x3);
        double h = Math.abs(y2 - y1);
        // Widths are measured between the values as stored, so x1 to x2, x2 to x3 and x3 to x4
        // must each be more than MIN_SIZE_IN_PT apart, along with the height.
        return !allValid(x1, x2, x3, x4) || w1 <= MIN_SIZE_IN_PT || w2 <= MIN_SIZE_IN_PT
                || w3 <= MIN_SIZE_IN_PT || h <= MIN_SIZE_IN_PT;
    }

    @Override
    protected Point2D getReplyDisplayPosition() {
        // Replies go to the corner where the first drag ended.
        return new Point2D(x2, y2);
    }

    @Override
    protected List<AdjustHandle> createAdjustHandles() {
        return Arrays.asList(new RoundHandle("Move", AdjustHandleIconType.MOVE),
                new RoundHandle("VerResize", AdjustHandleIconType.RESIZE_VER),
                new HorResizeHandle("HorResize1"),
                new HorResizeHandle("HorResize2"),
                new HorResizeHandle("HorResize3"));
    }

    @Override
    public Object startAdjust(AdjustHandle handle) {
        switch (handle.getName()) {
            case "Move":
                // Move snapshots all six values so adjust can add the full drag offset to each
                // one.
                return new double[]{x1, x2, x3, x4, y1, y2};
            case "VerResize":
                return new double[]{y1, y2};
            case "HorResize1":
            case "HorResize2":
            case "HorResize3": {
                // Stored x values are put in left to right order so each handle adjusts the edge
                // it is drawn at.
                double[] xs = new double[]{x1, x2, x3, x4};
                Arrays.sort(xs);
                x1 = xs[0];
                x2 = xs[1];
                x3 = xs[2];
                x4 = xs[3];
                // The sorted array doubles as the start state, so HorResize handles read their
                // origin from left-to-right positions.
                return xs;
            }
            default:
                return super.startAdjust(handle);
        }
    }

    @Override
    public void adjust(AdjustHandle handle, Object startState, Point2D startPosition, Point2D currentPosition, boolean shiftDown) {
        switch (handle.getName()) {
            case "Move": {
                double[] originX = (double[]) startState;
                double dx = currentPosition.getX() - startPosition.getX();
                double dy = currentPosition.getY() - startPosition.getY();
                x1 = originX[0] + dx;
                x2 = originX[1] + dx;
                x3 = originX[2] + dx;
                x4 = originX[3] + dx;
                y1 = originX[4] + dy;
                y2 = originX[5] + dy;
                break;
            }

            case "VerResize": {
                double[] originY = (double[]) startState;
                double dy = currentPosition.getY() - startPosition.getY();
                // Only the y that was larger at the start moves, and the other edge stays fixed.
                if (originY[1] > originY[0]) {
                    y2 = originY[1] + dy;
                } else {
                    y1 = originY[0] + dy;
                }
                break;
            }

            case "HorResize1": {
                double[] originX = (double[]) startState;
                double dx = currentPosition.getX() - startPosition.getX();
                // The second edge is clamped to stay at least MIN_SIZE_IN_PT from its neighbours.
                // With x1 at 0 and x3 at 50, x2 stays between MIN_SIZE_IN_PT and 50 minus
                // MIN_SIZE_IN_PT.
                x2 = Math.max(x1 + MIN_SIZE_IN_PT, Math.min(x3 - MIN_SIZE_IN_PT, originX[1] + dx));
                break;
            }

            case "HorResize2": {
                double[] originX = (double[]) startState;
                double dx = currentPosition.getX() - startPosition.getX();
                // The third edge is kept between x2 and x4 by the same minimum gap.
                x3 = Math.max(x2 + MIN_SIZE_IN_PT, Math.min(x4 - MIN_SIZE_IN_PT, originX[2] + dx));

                break;
            }

            case "HorResize3": {
                double[] originX = (double[]) startState;
                double dx = currentPosition.getX() - startPosition.getX();
                // The last edge has only a lower bound, at least MIN_SIZE_IN_PT right of x3.
                x4 = Math.max(x3 + MIN_SIZE_IN_PT, originX[3] + dx);
                break;
            }

            default:
                super.adjust(handle, startState, startPosition, currentPosition, shiftDown);
        }
    }
}
