/*
 * Draws a gap mark on a page: a chevron whose direction is set by the annotation type, an optional
 * stack of short strokes above it for gap levels 1 to 4, a serial label and two drag handles. The
 * tip position, size, gap level and arm spread (held in angle) are stored in content points and
 * serialized through getParamsString and setParamsString. Each call to layoutInPageBox converts
 * them to page-box pixels at the current zoom and rebuilds every path element. startAdjust takes a
 * snapshot that adjust then adds the whole drag delta to, so adjust needs a startAdjust for the
 * same handle first.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.annotation;

import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.ui.AdjustHandle;
import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.ui.AdjustHandleIconType;
import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.ui.RoundHandle;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.PageBox;

import java.util.Arrays;
import java.util.List;

import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.scene.Group;
import javafx.scene.shape.ClosePath;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;
import javafx.scene.shape.PathElement;

public abstract class AbstractGapMark extends PageAnnotation {
    /**
     * Starting size, and also the smallest size a Resize drag can set.
     */
    protected static final int DEFAULT_SIZE = 8;
    /**
     * Chevron tip in content points; INVALID_VALUE means not yet placed.
     */
    protected double x = INVALID_VALUE, y = INVALID_VALUE, size = DEFAULT_SIZE;
    /**
     * Not degrees: layout multiplies it by the arm length to get each arm's half-width, and uses
     * 0.5 while it is INVALID_VALUE.
     */
    protected double angle = INVALID_VALUE;
    /**
     * Only 1 to 4 add extra strokes; any other value draws the bare chevron.
     */
    protected int gap = 0;
    protected Path path;
    /**
     * Closed copy of the chevron, drawn with a wide stroke that scales with zoom.
     */
    protected Path thickPath;

    @Override
    protected void layoutInPageBox(PageBox pageBox, Group group, double translateX, double translateY) {
        // Both paths are built on the first layout only; updateStyle runs after that because it
        // styles path.
        if (path == null) {
            path = initPath(group);
            thickPath = initThickPath(group);
            updateStyle();
        }

        AnnotationType type = getType();
        // translateX/Y are added in content points before conversion, then the result is snapped
        // to whole pixels.
        double posX = snapToPixel(pageBox.convertPosition(x + translateX, true, PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL));
        double posY = snapToPixel(pageBox.convertPosition(y + translateY, false, PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL));
        // Arm length in pixels, e.g. size 8 at zoom 1.5 gives 12.
        double extend = size * pageBox.getZoomScale();
        // Example: ratio 0.5 with extend 12 puts the horizontal arm ends at posX ± 6, posY - 12.
        double ratio = allValid(angle) ? angle : 0.5;

        // A type matching no case leaves the path elements from the last layout in place.
        switch (type) {
            // Arms rise from the tip to posY - extend, so the V opens upward.
            case INCREASE_HOR_GAP:
            case HOR_GAP_1:
            case HOR_GAP_2:
            case HOR_GAP_3:
            case HOR_GAP_4:
                path.getElements().setAll(new MoveTo(posX - extend * ratio, posY - extend), new LineTo(posX, posY),
                        new LineTo(posX + extend * ratio, posY - extend));
                break;
            // Arms run left to posX - extend, so the V opens to the left.
            case INCREASE_VER_GAP:
                path.getElements().setAll(new MoveTo(posX - extend, posY - extend * ratio), new LineTo(posX, posY),
                        new LineTo(posX - extend, posY + extend * ratio));
                break;
            // Arms drop to posY + extend, so the V opens downward.
            case DECREASE_HOR_GAP:
                path.getElements().setAll(new MoveTo(posX - extend * ratio, posY + extend), new LineTo(posX, posY),
                        new LineTo(posX + extend * ratio, posY + extend));
                break;
            // Arms run right to posX + extend, so the V opens to the right.
            case DECREASE_VER_GAP:
                path.getElements().setAll(new MoveTo(posX + extend, posY - extend * ratio), new LineTo(posX, posY),
                        new LineTo(posX + extend, posY + extend * ratio));
                break;
        }
        // Copied before the gap strokes are appended, so thickPath holds only the chevron.
        thickPath.getElements().setAll(path.getElements());
        thickPath.getElements().add(new ClosePath());
        // Stroke width of 30 scaled by zoom, e.g. 45 pixels at zoom 1.5.
        thickPath.setStrokeWidth(30 * pageBox.getZoomScale());
        // 字间距符号由线段绘制，不是字体文件字符
        if (gap == 4) {
            // Level 4: a stem from 1 to 2 arm lengths above the tip, crossed by four ticks at 1.2,
            // 1.4, 1.6 and 1.8, each 0.6 arm lengths wide.
            path.getElements().addAll(new MoveTo(posX, posY - extend * 1), new LineTo(posX, posY - extend * 2),
                    new MoveTo(posX - extend * 0.3, posY - extend * 1.2),
                    new LineTo(posX + extend * 0.3, posY - extend * 1.2),
                    new MoveTo(posX - extend * 0.3, posY - extend * 1.4),
                    new LineTo(posX + extend * 0.3, posY - extend * 1.4),
                    new MoveTo(posX - extend * 0.3, posY - extend * 1.6),
                    new LineTo(posX + extend * 0.3, posY - extend * 1.6),
                    new MoveTo(posX - extend * 0.3, posY - extend * 1.8),
                    new LineTo(posX + extend * 0.3, posY - extend * 1.8));
        } else if (gap == 3) {
            // Level 3: the stem stops at 1.8 and carries three ticks.
            path.getElements().addAll(new MoveTo(posX, posY - extend * 1), new LineTo(posX, posY - extend * 1.8),
                    new MoveTo(posX - extend * 0.3, posY - extend * 1.2),
                    new LineTo(posX + extend * 0.3, posY - extend * 1.2),
                    new MoveTo(posX - extend * 0.3, posY - extend * 1.4),
                    new LineTo(posX + extend * 0.3, posY - extend * 1.4),
                    new MoveTo(posX - extend * 0.3, posY - extend * 1.6),
                    new LineTo(posX + extend * 0.3, posY - extend * 1.6));
        } else if (gap == 2) {
            // Level 2: the stem stops at 1.6 and carries two ticks.
            path.getElements().addAll(new MoveTo(posX, posY - extend * 1), new LineTo(posX, posY - extend * 1.6),
                    new MoveTo(posX - extend * 0.3, posY - extend * 1.2),
                    new LineTo(posX + extend * 0.3, posY - extend * 1.2),
                    new MoveTo(posX - extend * 0.3, posY - extend * 1.4),
                    new LineTo(posX + extend * 0.3, posY - extend * 1.4));
        } else if (gap == 1) {
            // Level 1: two stems 0.3 arm lengths apart, with two ticks at 1.2 and 1.45.
            path.getElements().addAll(new MoveTo(posX - extend * 0.15, posY - extend * 1),
                    new LineTo(posX - extend * 0.15, posY - extend * 1.6),
                    new MoveTo(posX + extend * 0.15, posY - extend * 1),
                    new LineTo(posX + extend * 0.15, posY - extend * 1.6),
                    new MoveTo(posX - extend * 0.3, posY - extend * 1.2),
                    new LineTo(posX + extend * 0.3, posY - extend * 1.2),
                    new MoveTo(posX - extend * 0.3, posY - extend * 1.45),
                    new LineTo(posX + extend * 0.3, posY - extend * 1.45));
        }
        // autosize runs first so the width and height read next match the label's current text;
        // toFront keeps the label above the paths.
        snLabel.autosize();
        snLabel.toFront();
        double snLabelWidth = snLabel.getWidth();
        double snLabelHeight = snLabel.getHeight();
        switch (type) {
            case INCREASE_HOR_GAP:
            case HOR_GAP_1:
            case HOR_GAP_2:
            case HOR_GAP_3:
            case HOR_GAP_4:
                // The label is centred just below the tip, 2 pixels down; the other cases put it
                // right of, above or left of the tip. Math.round keeps it on whole pixels.
                snLabel.setLayoutX(Math.round(posX - snLabelWidth / 2));
                snLabel.setLayoutY(Math.round(posY + 2));
                break;
            case INCREASE_VER_GAP:
                snLabel.setLayoutX(Math.round(posX + 2));
                snLabel.setLayoutY(Math.round(posY - snLabelHeight / 2));
                break;
            case DECREASE_HOR_GAP:
                snLabel.setLayoutX(Math.round(posX - snLabelWidth / 2));
                snLabel.setLayoutY(Math.round(posY - snLabelHeight - 3));
                break;
            case DECREASE_VER_GAP:
                snLabel.setLayoutX(Math.round(posX - snLabelWidth - 3));
                snLabel.setLayoutY(Math.round(posY - snLabelHeight / 2));
                break;
        }

        // The handle may be missing, so each handle lookup is null-checked.
        AdjustHandle moveHandle = getAdjustHandleByName("Move");
        if (moveHandle != null) {
            switch (type) {
                case INCREASE_HOR_GAP:
                case HOR_GAP_1:
                case HOR_GAP_2:
                case HOR_GAP_3:
                case HOR_GAP_4:
                    // The anchor point is always the tip; only the Pos alignment changes with
                    // direction.
                    setAdjustHandlePosition(moveHandle, Pos.TOP_CENTER, posX, posY);
                    break;
                case INCREASE_VER_GAP:
                    setAdjustHandlePosition(moveHandle, Pos.CENTER_LEFT, posX, posY);
                    break;
                case DECREASE_HOR_GAP:
                    setAdjustHandlePosition(moveHandle, Pos.BOTTOM_CENTER, posX, posY);
                    break;
                case DECREASE_VER_GAP:
                    setAdjustHandlePosition(moveHandle, Pos.CENTER_RIGHT, posX, posY);
                    break;
            }
        }

        AdjustHandle resizeHandle = getAdjustHandleByName("Resize");
        if (resizeHandle != null) {
            switch (type) {
                case INCREASE_HOR_GAP:
                case HOR_GAP_1:
                case HOR_GAP_2:
                case HOR_GAP_3:
                case HOR_GAP_4:
                    // Placed at the end point of the chevron's last arm for every direction, so
                    // the handle sits on the arm end it resizes.
                    setAdjustHandlePosition(resizeHandle, Pos.BOTTOM_LEFT, posX + extend * ratio, posY - extend);
                    break;
                case INCREASE_VER_GAP:
                    setAdjustHandlePosition(resizeHandle, Pos.TOP_RIGHT, posX - extend, posY + extend * ratio);
                    break;
                case DECREASE_HOR_GAP:
                    setAdjustHandlePosition(resizeHandle, Pos.TOP_LEFT, posX + extend * ratio, posY + extend);
                    break;
                case DECREASE_VER_GAP:
                    setAdjustHandlePosition(resizeHandle, Pos.TOP_LEFT, posX + extend, posY + extend * ratio);
                    break;
            }
        }
    }

    @Override
    public String getParamsString() {
        // Field order here must match the order setParamsString reads.
        return join(x, y, size, gap, angle);
    }

    @Override
    public void setParamsString(String str) {
        // At least four values are required; fewer throws ArrayIndexOutOfBoundsException.
        double values[] = split(str);
        x = values[0];
        y = values[1];
        size = values[2];
        // The cast truncates, e.g. 2.9 becomes gap 2.
        gap = (int) values[3];
        if (values.length >= 5) {
            angle = values[4];
        } else {
            // A four-value string resets angle, so layout falls back to the 0.5 spread.
            angle = INVALID_VALUE;
        }
    }

    @Override
    public void updateStyle() {
        super.updateStyle();
        updateStrokeAndColor(path);
    }

    @Override
    protected List<AdjustHandle> createAdjustHandles() {
        // The handle names must match the strings looked up in layoutInPageBox, startAdjust and
        // adjust.
        return Arrays.asList(new RoundHandle("Move", AdjustHandleIconType.MOVE),
                new RoundHandle("Resize", AdjustHandleIconType.RESIZE_DIAG_1));
    }

    @Override
    public Object startAdjust(AdjustHandle handle) {
        if (handle.getName().equals("Move")) {
            return new double[] { x, y };
        } else if (handle.getName().equals("Resize")) {
            // An unset angle is stored as 0.5, the same default layout uses, so the first Resize
            // drag starts from what is drawn.
            return new double[] { size, angle == INVALID_VALUE ? 0.5 : angle };
        }
        return super.startAdjust(handle);
    }

    @Override
    public void adjust(AdjustHandle handle, Object adjustStartState, Point2D startPagePoint, Point2D currentPagePoint,
            boolean shiftDown) {
        // The new position is the snapshot plus the total drag delta, so repeated calls in one
        // drag do not add up; e.g. start x 100 and dx 5 give x 105.
        if (handle.getName().equals("Move")) {
            double startPos[] = (double[]) adjustStartState;
            double dx = currentPagePoint.getX() - startPagePoint.getX();
            double dy = currentPagePoint.getY() - startPagePoint.getY();
            x = startPos[0] + dx;
            y = startPos[1] + dy;
        } else if (handle.getName().equals("Resize")) {
            double startState[] = (double[]) adjustStartState;
            double dx = currentPagePoint.getX() - startPagePoint.getX();
            double dy = currentPagePoint.getY() - startPagePoint.getY();

            // Dragging away from the tip along the arm axis grows size, and dragging across it
            // changes the spread by 1/30 per point. For example, a horizontal mark with start size
            // 8, spread 0.5, dx 6 and dy -10 gets size 18 and spread 0.7. Size is clamped to at
            // least 8 and spread to [0.2, 1.5].
            switch (getType()) {
                case INCREASE_HOR_GAP:
                case HOR_GAP_1:
                case HOR_GAP_2:
                case HOR_GAP_3:
                case HOR_GAP_4:
                    size = Math.max(DEFAULT_SIZE, startState[0] - dy);
                    angle = Math.min(1.5, Math.max(0.2, startState[1] + dx / 30));
                    break;
                case INCREASE_VER_GAP:
                    // The arms point left, so dragging left (negative dx) grows size.
                    size = Math.max(DEFAULT_SIZE, startState[0] - dx);
                    angle = Math.min(1.5, Math.max(0.2, startState[1] + dy / 30));
                    break;
                case DECREASE_HOR_GAP:
                    size = Math.max(DEFAULT_SIZE, startState[0] + dy);
                    angle = Math.min(1.5, Math.max(0.2, startState[1] + dx / 30));
                    break;
                case DECREASE_VER_GAP:
                    size = Math.max(DEFAULT_SIZE, startState[0] + dx);
                    angle = Math.min(1.5, Math.max(0.2, startState[1] + dy / 30));
                    break;
            }
        } else {
            // Any other handle is passed to the superclass.
            super.adjust(handle, adjustStartState, startPagePoint, currentPagePoint, shiftDown);
        }
    }
}
