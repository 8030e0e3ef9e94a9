/*
 * Draws a triangle with apex (x1, y1) and two base corners, where (x3, y3) mirrors (x2, y2) across
 * the apex's x. A press places a small starting triangle, and dragging, or later the Resize
 * handle, moves the (x2, y2) corner and recomputes its mirror. The Move handle shifts all six
 * values by the mouse delta from a snapshot. Parameters serialize in the order x1, y1, x2, y2, x3,
 * y3.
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
import javafx.scene.shape.ClosePath;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;

/**
 * 等腰三角形
 */
public class TriangleAnnotation extends PageAnnotation {
	/**
	 * Content-point corners; all stay INVALID_VALUE until the first press.
	 */
	private double x1 = INVALID_VALUE, y1 = INVALID_VALUE, x2 = INVALID_VALUE, y2 = INVALID_VALUE, x3 = INVALID_VALUE,
			y3 = INVALID_VALUE;
	private Path path;
	private Path thickPath;

	@Override
	public AnnotationType getType() {
		return AnnotationType.TRIANGLE;
	}

	@Override
	protected void layoutInPageBox(PageBox pageBox, Group group, double offsetX, double offsetY) {
		if (path == null) {
			path = initPath(group);
			thickPath = initThickPath(group);
			updateStyle();
		}

		// Returns with the path and handles unchanged when any corner is unset.
		if (!allValid(x1, y1, x2, y2, x3, y3)) {
			return;
		}

		double px1 = pageBox.convertPosition(x1 + offsetX, true, PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL);
		double py1 = pageBox.convertPosition(y1 + offsetY, false, PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL);
		double px2 = pageBox.convertPosition(x2 + offsetX, true, PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL);
		double py2 = pageBox.convertPosition(y2 + offsetY, false, PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL);
		double px3 = pageBox.convertPosition(x3 + offsetX, true, PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL);
		double py3 = pageBox.convertPosition(y3 + offsetY, false, PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL);

		// Only the two base y values are snapped to pixels; the apex and all x values are used
		// unsnapped.
		path.getElements().setAll(new MoveTo(px1, py1), new LineTo(px2, snapToPixel(py2)),
				new LineTo(px3, snapToPixel(py3)), new ClosePath());

		updateThickPath(thickPath, path, pageBox.getZoomScale());

		double minY = Math.min(py1, Math.min(py2, py3));
		snLabel.autosize();
		snLabel.toFront();
		// The label is centred on the apex x and sits 2 px above the highest corner. A label 20
		// wide at px1=100 gets x=90.
		snLabel.setLayoutX(Math.floor(px1 - snLabel.getWidth() / 2));
		snLabel.setLayoutY(Math.floor(minY - snLabel.getHeight() - 2));

		AdjustHandle moveHandle = getAdjustHandleByName("Move");
		if (moveHandle != null) {
			// The Move handle hangs above the apex, and the Resize handle starts at the (x2, y2)
			// corner.
			setAdjustHandlePosition(moveHandle, Pos.BOTTOM_CENTER, px1, py1);
		}
		AdjustHandle resizeHandle = getAdjustHandleByName("Resize");
		if (resizeHandle != null) {
			setAdjustHandlePosition(resizeHandle, Pos.TOP_LEFT, px2, py2);
		}
	}

	@Override
	public String getParamsString() {
		return join(x1, y1, x2, y2, x3, y3);
	}

	@Override
	public void setParamsString(String params) {
		double[] values = split(params);
		x1 = values[0];
		y1 = values[1];
		x2 = values[2];
		y2 = values[3];
		x3 = values[4];
		y3 = values[5];
	}

	@Override
	public void updateStyle() {
		super.updateStyle();
		updateStrokeAndColor(path);
	}

	@Override
	public boolean update(Point2D startPoint, Point2D currentPoint, EventType<?> eventType, int clickIndex,
			boolean controlDown) {
		if (clickIndex == 0) {
			if (eventType == MouseEvent.MOUSE_PRESSED) {
				x1 = currentPoint.getX();
				y1 = currentPoint.getY();

				// 60 and 120 degrees in radians
				Point2D p2 = calcPointPosition(x1, y1, 1.0471975511965976d, 8.5d);
				// Both starting base corners use the same 8.5 distance from the apex, so the
				// starting shape is already symmetric.
				Point2D p3 = calcPointPosition(x1, y1, 2.0943951023931953d, 8.5d);
				x2 = p2.getX();
				y2 = p2.getY();
				x3 = p3.getX();
				y3 = p3.getY();
			} else if (eventType == MouseEvent.MOUSE_DRAGGED) {
				// Keeps the corner at least 4 pt right of and below the apex. With an apex at
				// (100,50), dragging to (90,40) gives (104,54) and a mirror at (96,54).
				x2 = Math.max(x1 + 4.0d, currentPoint.getX());
				y2 = Math.max(y1 + 4.0d, currentPoint.getY());
				x3 = x1 - (x2 - x1);
				y3 = y2;
			}
		}

		// True on any release, though only the first click changes the corners.
		return eventType == MouseEvent.MOUSE_RELEASED;
	}

	@Override
	protected Point2D getReplyDisplayPosition() {
		double minX = Math.min(x1, Math.min(x2, x3));
		double maxX = Math.max(x1, Math.max(x2, x3));
		double maxY = Math.max(y1, Math.max(y2, y3));
		// Places the reply 3 pt below the lowest corner, shifted 12.5 pt left of the horizontal
		// centre.
		return new Point2D(minX + (maxX - minX) / 2 - 12.5d, maxY + 3);
	}

	@Override
	protected List<AdjustHandle> createAdjustHandles() {
		return Arrays.asList(new RoundHandle("Resize", AdjustHandleIconType.RESIZE_DIAG_1),
				new RoundHandle("Move", AdjustHandleIconType.MOVE));
	}

	@Override
	public Object startAdjust(AdjustHandle handle) {
		// Both handles take a snapshot of all six values; Resize reads only x2 and y2 from it.
		if (handle.getName().equals("Move") || handle.getName().equals("Resize")) {
			return new double[] { x1, y1, x2, y2, x3, y3 };
		}
		return super.startAdjust(handle);
	}

	@Override
	public void adjust(AdjustHandle handle, Object adjustStartState, Point2D startPoint, Point2D currentPoint,
			boolean shiftDown) {
		if (handle.getName().equals("Move")) {
			double dx = currentPoint.getX() - startPoint.getX();
			double dy = currentPoint.getY() - startPoint.getY();
			double[] startState = (double[]) adjustStartState;
			x1 = startState[0] + dx;
			y1 = startState[1] + dy;
			x2 = startState[2] + dx;
			y2 = startState[3] + dy;
			x3 = startState[4] + dx;
			y3 = startState[5] + dy;
		} else if (handle.getName().equals("Resize")) {
			double dx = currentPoint.getX() - startPoint.getX();
			double dy = currentPoint.getY() - startPoint.getY();
			double[] startState = (double[]) adjustStartState;
			// Same rule as dragging in update, measured from the live apex, which Resize does not
			// move.
			x2 = Math.max(x1 + 4.0d, startState[2] + dx);
			y2 = Math.max(y1 + 4.0d, startState[3] + dy);
			x3 = x1 - (x2 - x1);
			y3 = y2;
		} else {
			super.adjust(handle, adjustStartState, startPoint, currentPoint, shiftDown);
		}
	}

}
