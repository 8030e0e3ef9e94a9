/*
 * Draws an offset mark: a segment between two points, with a bracket line set off from it by a
 * signed offset along the type's axis and ends that run past the segment. The shape is one
 * rounded-corner polyline with a serial label and three handles. update builds the mark in two
 * steps: a press and drag set both points and the offset, then mouse moves set the offset and the
 * length of the ends. Layout turns the stored content-point values into page-box pixels, and the
 * handles edit them through a snapshot taken by startAdjust. Parameters are serialized with
 * join/split in a fixed order.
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
import javafx.scene.shape.Path;

public abstract class AbstractOffsetMark extends PageAnnotation {
    /**
     * Endpoints and offset in content points; extendLen is how far the bracket ends run past the
     * segment. INVALID_VALUE means unset.
     */
    private double x1 = INVALID_VALUE, y1 = INVALID_VALUE, x2 = INVALID_VALUE, y2 = INVALID_VALUE,
            offset = INVALID_VALUE, extendLen = INVALID_VALUE;
    private Path path;

    @Override
    protected void layoutInPageBox(PageBox pageBox, Group group, double translateX, double translateY) {
        // Created on the first layout only; updateStyle needs it to exist.
        if (path == null) {
            path = initPath(group);
            updateStyle();
        }

        // autosize runs before reading the size so the label offsets below match its current text.
        snLabel.autosize();
        snLabel.toFront();
        double snLabelWid = snLabel.getWidth();
        double snLabelHei = snLabel.getHeight();
        // Cleared on every layout, so nothing is drawn while any of x1, y1, x2, y2 or offset is
        // unset; extendLen may stay unset.
        path.getElements().clear();
        if (allValid(x1, y1, x2, y2, offset)) {
            double scale = pageBox.getZoomScale();
            // Only the axis of the type gets the offset, so posX3 equals posX1 for vertical marks
            // and posY3 equals posY1 for horizontal ones.
            double horOffset = getType() == AnnotationType.HOR_OFFSET ? offset : 0;
            double verOffset = getType() == AnnotationType.VER_OFFSET ? offset : 0;
            double posX1 = snapToPixel(pageBox.convertPosition(x1 + translateX, true, PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL));
            double posY1 = snapToPixel(pageBox.convertPosition(y1 + translateY, false, PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL));
            double posX2 = snapToPixel(pageBox.convertPosition(x2 + translateX, true, PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL));
            double posY2 = snapToPixel(pageBox.convertPosition(y2 + translateY, false, PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL));
            double posX3 = snapToPixel(
                    pageBox.convertPosition(x1 + horOffset + translateX, true, PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL));
            double posY3 = snapToPixel(
                    pageBox.convertPosition(y1 + verOffset + translateY, false, PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL));
            // An unset extendLen falls back to 5 points, scaled by zoom.
            double extend = allValid(extendLen) ? extendLen * scale : 5 * scale;
            double cornerRadius = 0.5 * scale;

            if (getType() == AnnotationType.HOR_OFFSET) {
                // Only the pixel copies are swapped so that posY1 is the upper end; the fields
                // keep their order.
                if (posY1 > posY2) {
                    double temp = posY1;
                    posY1 = posY2;
                    posY2 = temp;
                }
                // Traces the tail below y2, across to the segment, along it, back to the bracket
                // line and up past y1. Example at zoom 1 with x1 = x2 = 100, y1 = 50, y2 = 80,
                // offset -10 and extend 5: (90,85), (90,80), (100,80), (100,50), (90,50), (90,45).
                drawPolygonWithRoundedCorners(path, cornerRadius, new Point2D(posX3, posY2 + extend),
                        new Point2D(posX3, posY2), new Point2D(posX2, posY2), new Point2D(posX1, posY1),
                        new Point2D(posX3, posY1), new Point2D(posX3, posY1 - extend));
                // The label is pulled 0.6 or 0.4 of its width to the left, depending on which side
                // of the segment the bracket lies.
                snLabel.setLayoutX(posX2 - snLabelWid * (posX3 > posX1 ? 0.6 : 0.4));
                snLabel.setLayoutY(posY1 - snLabelHei * 0.6);
            } else {
                if (posX1 > posX2) {
                    double temp = posX1;
                    posX1 = posX2;
                    posX2 = temp;
                }
                drawPolygonWithRoundedCorners(path, cornerRadius, new Point2D(posX1 - extend, posY3),
                        new Point2D(posX1, posY3), new Point2D(posX1, posY1), new Point2D(posX2, posY2),
                        new Point2D(posX2, posY3), new Point2D(posX2 + extend, posY3));
                snLabel.setLayoutX(posX1 - snLabelWid * 0.6);
                snLabel.setLayoutY(posY2 - snLabelHei * (posY3 > posY1 ? 0.6 : 0.4));
            }

            // Move goes at the top-left of the bounding box of the three anchor points and Resize
            // at its bottom-right; the bracket ends are not included in either.
            AdjustHandle moveHandle = getAdjustHandleByName("Move");
            if (moveHandle != null) {
                double minX = Math.min(posX1, Math.min(posX2, posX3));
                double minY = Math.min(posY1, Math.min(posY2, posY3));
                setAdjustHandlePosition(moveHandle, Pos.BOTTOM_RIGHT, minX, minY);
            }

            AdjustHandle resizeHandle = getAdjustHandleByName("Resize");
            if (resizeHandle != null) {
                double maxX = Math.max(posX1, Math.max(posX2, posX3));
                double maxY = Math.max(posY1, Math.max(posY2, posY3));
                setAdjustHandlePosition(resizeHandle, Pos.TOP_LEFT, maxX, maxY);
            }

            AdjustHandle resizeExtHandle = getAdjustHandleByName("ResizeExt");
            if (resizeExtHandle != null) {
                // ResizeExt sits past the upper (or left) bracket end when offset is positive,
                // otherwise past the lower (or right) end. adjust flips its drag sign on the same
                // test.
                if (getType() == AnnotationType.HOR_OFFSET) {
                    if (offset > 0) {
                        double minY = Math.min(posY1, Math.min(posY2, posY3));
                        setAdjustHandlePosition(resizeExtHandle, Pos.BOTTOM_CENTER, posX3, minY - extend);
                    } else {
                        double maxY = Math.max(posY1, Math.max(posY2, posY3));
                        setAdjustHandlePosition(resizeExtHandle, Pos.TOP_CENTER, posX3, maxY + extend);
                    }
                } else {
                    if (offset > 0) {
                        double minX = Math.min(posX1, Math.min(posX2, posX3));
                        setAdjustHandlePosition(resizeExtHandle, Pos.CENTER_RIGHT, minX - extend, posY3);
                    } else {
                        double maxX = Math.max(posX1, Math.max(posX2, posX3));
                        setAdjustHandlePosition(resizeExtHandle, Pos.CENTER_LEFT, maxX + extend, posY3);
                    }
                }
            }
        }
    }

    @Override
    public String getParamsString() {
        // extendLen goes last so setParamsString can treat it as optional.
        return join(x1, y1, x2, y2, offset, extendLen);
    }

    @Override
    public void updateStyle() {
        super.updateStyle();
        updateStrokeAndColor(path);
    }

    @Override
    public boolean update(Point2D start, Point2D end, EventType<?> type, int step, boolean controlDown) {
        // Step 0 places both points; step 1 follows the pointer to set the offset and the end
        // length.
        if (step == 0) {
            if (type == MouseEvent.MOUSE_PRESSED) {
                x1 = start.getX();
                y1 = start.getY();
            } else if (type == MouseEvent.MOUSE_DRAGGED || type == MouseEvent.MOUSE_RELEASED) {
                if (getType() == AnnotationType.HOR_OFFSET) {
                    // The second point shares x1, so the segment is vertical and the pointer's x
                    // distance becomes the offset. Example: press (100,50) then drag to (90,80)
                    // gives x2 100, y2 80, offset -10.
                    x2 = x1;
                    y2 = end.getY();
                    offset = end.getX() - x1;
                } else {
                    y2 = y1;
                    x2 = end.getX();
                    offset = end.getY() - y1;
                }
                if (type == MouseEvent.MOUSE_RELEASED) {
                    // On release, a segment shorter than MIN_SIZE_IN_PT returns true at once.
                    if (isAnnotationTooSmall()) {
                        return true;
                    }
                }
            }
        } else {
            if (type == MouseEvent.MOUSE_MOVED) {
                if (getType() == AnnotationType.HOR_OFFSET) {
                    offset = end.getX() - x1;
                    // This is how far the pointer lies beyond y2, away from y1, with a floor of 5.
                    // E.g. y1 50 and y2 80 give 12 for a pointer at y 92, and 5 for one at y 70.
                    extendLen = Math.max(5, y2 > y1 ? end.getY() - y2 : y2 - end.getY());
                } else {
                    offset = end.getY() - y1;
                    extendLen = Math.max(5, x2 > x1 ? end.getX() - x2 : x2 - end.getX());
                }
            }
        }
        // Besides the early return, true comes only from a press in step 1.
        return step == 1 && type == MouseEvent.MOUSE_PRESSED;
    }

    @Override
    public void setParamsString(String str) {
        // At least five values are needed; a five-value string leaves extendLen unset, so layout
        // uses the 5-point default.
        double values[] = split(str);
        x1 = values[0];
        y1 = values[1];
        x2 = values[2];
        y2 = values[3];
        offset = values[4];
        if (values.length >= 6) {
            extendLen = values[5];
        } else {
            extendLen = INVALID_VALUE;
        }
    }

    @Override
    public boolean isAnnotationTooSmall() {
        AnnotationType type = getType();
        if (type == AnnotationType.HOR_OFFSET) {
            // Only the span along the segment's axis is checked; the offset is ignored.
            return Math.abs(y2 - y1) < MIN_SIZE_IN_PT;
        }
        return Math.abs(x2 - x1) < MIN_SIZE_IN_PT;
    }

    @Override
    protected Point2D getReplyDisplayPosition() {
        if (getType() == AnnotationType.HOR_OFFSET) {
            // Just below the lower bracket end, shifted left by 12.5.
            return new Point2D(x1 + offset - 12.5, y2 + extendLen + 3);
        } else {
            if (offset > 0) {
                // Centred on the segment, shifted left by 12.5, below the bracket line when offset
                // is positive, else below y1.
                return new Point2D(x1 + (x2 - x1) / 2 - 12.5, y1 + offset + 3);
            }
            return new Point2D(x1 + (x2 - x1) / 2 - 12.5, y1 + 3);
        }
    }

    @Override
    protected List<AdjustHandle> createAdjustHandles() {
        // The ResizeExt icon follows the axis its ends extend along.
        return Arrays.asList(new RoundHandle("Move", AdjustHandleIconType.MOVE),
                new RoundHandle("Resize", AdjustHandleIconType.RESIZE_DIAG_1),
                new RoundHandle("ResizeExt",
                        getType() == AnnotationType.HOR_OFFSET ? AdjustHandleIconType.RESIZE_VER
                                : AdjustHandleIconType.RESIZE_HOR));
    }

    @Override
    public Object startAdjust(AdjustHandle handle) {
        if (handle.getName().equals("Move") || handle.getName().equals("Resize")
                || handle.getName().equals("ResizeExt")) {
            // One snapshot covers all three handles. An unset extendLen becomes 5, matching the
            // layout default and the ResizeExt floor.
            double extLen = extendLen == INVALID_VALUE ? 5 : extendLen;
            return new double[] { x1, y1, x2, y2, offset, extLen };
        } else {
            return super.startAdjust(handle);
        }
    }

    @Override
    public void adjust(AdjustHandle handle, Object adjustStartState, Point2D startPagePoint, Point2D currentPagePoint,
            boolean shiftDown) {
        switch (handle.getName()) {
        // Both endpoints move by the total drag delta; offset and extendLen are relative, so the
        // bracket moves with them.
        case "Move": {
            double startState[] = (double[]) adjustStartState;
            double dx = currentPagePoint.getX() - startPagePoint.getX();
            double dy = currentPagePoint.getY() - startPagePoint.getY();
            x1 = startState[0] + dx;
            y1 = startState[1] + dy;
            x2 = startState[2] + dx;
            y2 = startState[3] + dy;
            break;
        }
        // Only the offset changes, along the type's axis; the endpoints stay put.
        case "Resize": {
            double startState[] = (double[]) adjustStartState;
            double dx = currentPagePoint.getX() - startPagePoint.getX();
            double dy = currentPagePoint.getY() - startPagePoint.getY();
            if (getType() == AnnotationType.HOR_OFFSET) {
                offset = startState[4] + dx;
            } else {
                offset = startState[4] + dy;
            }
            break;
        }
        // The sign depends on which end holds the handle, so dragging away from the segment always
        // lengthens the ends; the result never goes below 5.
        case "ResizeExt": {
            double startState[] = (double[]) adjustStartState;
            double dx = currentPagePoint.getX() - startPagePoint.getX();
            double dy = currentPagePoint.getY() - startPagePoint.getY();
            if (getType() == AnnotationType.HOR_OFFSET) {
                extendLen = Math.max(5, startState[5] + (offset > 0 ? -dy : dy));
            } else {
                extendLen = Math.max(5, startState[5] + (offset > 0 ? -dx : dx));
            }
            break;
        }
        default:
            // Any other handle is passed to the superclass.
            super.adjust(handle, adjustStartState, startPagePoint, currentPagePoint, shiftDown);
        }
    }
}
