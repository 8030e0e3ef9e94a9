/*
 * Holds an axis-aligned box as x, y, width and height, all starting at INVALID_VALUE, for
 * annotations drawn by dragging. update sets the box from a drag. getParamsString and
 * setParamsString save and restore it as four values. Editing uses two named handles: "Move" sits
 * on the top-left corner and "Resize" on the bottom-right. startAdjust returns a snapshot, and
 * each later adjust call applies the pointer delta to that same snapshot. Subclasses call
 * layoutAdjustHandles from their own layout to place the handles in page-box pixels.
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
import javafx.scene.input.MouseEvent;

public abstract class RectangularAnnotation extends PageAnnotation {

    protected double x = INVALID_VALUE;
    protected double y = INVALID_VALUE;
    protected double width = INVALID_VALUE;
    protected double height = INVALID_VALUE;

    public double getX() {
        return x;
    }

    public void setX(double x) {
        this.x = x;
    }

    public double getY() {
        return y;
    }

    public void setY(double y) {
        this.y = y;
    }

    public double getWidth() {
        return width;
    }

    public void setWidth(double width) {
        this.width = width;
    }

    public double getHeight() {
        return height;
    }

    public void setHeight(double height) {
        this.height = height;
    }

    @Override
    public String getParamsString() {
        // The order x, y, width, height must match the indexes that setParamsString reads.
        return join(x, y, width, height);
    }

    @Override
    public void setParamsString(String params) {
        // At least four values are needed; a shorter array makes the indexing below throw
        // ArrayIndexOutOfBoundsException.
        double[] values = split(params);
        this.x = values[0];
        this.y = values[1];
        this.width = values[2];
        this.height = values[3];
    }

    @Override
    public boolean update(Point2D startPoint, Point2D currentPoint,
                          EventType<?> eventType, int clickIndex, boolean controlDown) {
        // Only the first click's drag or release reshapes the box. The box is normalised so that
        // either drag direction works: start (10,20) and current (4,30) give x=4, y=20, width=6,
        // height=10.
        if (clickIndex == 0 && (eventType == MouseEvent.MOUSE_DRAGGED || eventType == MouseEvent.MOUSE_RELEASED)) {
            setX(Math.min(startPoint.getX(), currentPoint.getX()));
            setY(Math.min(startPoint.getY(), currentPoint.getY()));
            setWidth(Math.abs(currentPoint.getX() - startPoint.getX()));
            setHeight(Math.abs(currentPoint.getY() - startPoint.getY()));
        }
        // Returns true only on release, whatever the click index.
        return eventType == MouseEvent.MOUSE_RELEASED;
    }

    @Override
    public boolean isAnnotationTooSmall() {
        // The box counts as too small when either side is at or below MIN_SIZE_IN_PT.
        return width <= MIN_SIZE_IN_PT || height <= MIN_SIZE_IN_PT;
    }

    /**
     * Converts the same corners that the subclass layout uses, so the handles sit exactly on the
     * drawn top-left and bottom-right corners; a handle the lookup doesn't find is skipped.
     */
    protected void layoutAdjustHandles(PageBox pageBox, double oriX, double oriY) {
        AdjustHandle h = getAdjustHandleByName("Move");
        if (h != null) {
            double x = snapToPixel(pageBox.convertPosition(getX() + oriX, true, PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL));
            double y = snapToPixel(pageBox.convertPosition(getY() + oriY, false, PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL));
            setAdjustHandlePosition(h, Pos.CENTER, x, y);
        }

        h = getAdjustHandleByName("Resize");
        if (h != null) {
            double x = snapToPixel(pageBox.convertPosition(getX() + oriX + this.getWidth(), true, PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL));
            double y = snapToPixel(pageBox.convertPosition(getY() + oriY + this.getHeight(), false, PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL));
            setAdjustHandlePosition(h, Pos.CENTER, x, y);
        }
    }

    @Override
    protected List<AdjustHandle> createAdjustHandles() {
        // The handle names created here are the strings that startAdjust, adjust and
        // layoutAdjustHandles match on.
        return Arrays.asList(
                new RoundHandle("Move", AdjustHandleIconType.MOVE),
                new RoundHandle("Resize", AdjustHandleIconType.RESIZE_DIAG_1));
    }

    @Override
    public Object startAdjust(AdjustHandle handle) {
        if (handle.getName().equals("Move")) {
            return new double[]{this.x, this.y};
        }
        if (handle.getName().equals("Resize")) {
            return new double[]{this.width, this.height};
        }
        return super.startAdjust(handle);
    }

    @Override
    public void adjust(AdjustHandle handle, Object adjustStartState, Point2D startPoint, Point2D currentPoint, boolean shiftDown) {
        // The delta is measured from the drag's start point and added to the snapshot, so it never
        // accumulates. With a start x of 10, dx=5 gives 15, and a later dx=8 gives 18, not 23.
        double dx = currentPoint.getX() - startPoint.getX();
        double dy = currentPoint.getY() - startPoint.getY();
        if ("Move".equals(handle.getName())) {
            double[] startPosition = (double[]) adjustStartState;
            this.x = startPosition[0] + dx;
            this.y = startPosition[1] + dy;
        } else if ("Resize".equals(handle.getName())) {
            double[] startSize = (double[]) adjustStartState;
            // Each side is clamped to MIN_SIZE_IN_PT: a start width of 50 with dx=-60 becomes
            // MIN_SIZE_IN_PT rather than -10. The top-left corner stays fixed.
            this.width = Math.max(MIN_SIZE_IN_PT, startSize[0] + dx);
            this.height = Math.max(MIN_SIZE_IN_PT, startSize[1] + dy);
        } else {
            super.adjust(handle, adjustStartState, startPoint, currentPoint, shiftDown);
        }
    }
}
