/*
 * Draws and edits a correction mark made of three vertical edges (x1, x2, x3) and a top and bottom
 * (y1, y2), all in content points. It is drawn in two clicks: the first click's press, drag and
 * release set the (x1, y1) and (x2, y2) corners, and the second click sets x3 by moving or
 * dragging. layoutInPageBox turns the values into page-box pixels, builds a rounded outline, and
 * places the serial label and the four handles. startAdjust takes a snapshot of the values, and
 * adjust applies mouse deltas to that snapshot.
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

public class SwapMark extends PageAnnotation {
	/**
	 * All five values start as INVALID_VALUE; x3 stays unset until the second click, so during the
	 * first drag only the x1–x2 box can be drawn.
	 */
	private double x1 = INVALID_VALUE, x2 = INVALID_VALUE, x3 = INVALID_VALUE, y1 = INVALID_VALUE, y2 = INVALID_VALUE;
	private Path path;
	/**
	 * Rebuilt from path on every layout through updateThickPath, so it always follows the current
	 * outline.
	 */
	private Path thickPath;

	@Override
	public AnnotationType getType() {
		return AnnotationType.SWAP;
	}

	@Override
	protected void layoutInPageBox(PageBox pageBox, Group group, double offsetX, double offsetY) {
		// Both paths are created on the first layout; updateStyle runs after them so the new path
		// gets its stroke and colour.
		if (path == null) {
			path = initPath(group);
			thickPath = initThickPath(group);
			updateStyle();
		}

		// Clearing first means that while any of x1, x2, y1 or y2 is unset, the outline is left
		// empty instead of showing a stale shape.
		path.getElements().clear();
		if (allValid(x1, x2, y1, y2)) {
			double posX1 = snapToPixel(
					pageBox.convertPosition(x1 + offsetX, true, PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL));
			double posX2 = snapToPixel(
					pageBox.convertPosition(x2 + offsetX, true, PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL));
			double posY1 = snapToPixel(
					pageBox.convertPosition(y1 + offsetY, false, PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL));
			double posY2 = snapToPixel(
					pageBox.convertPosition(y2 + offsetY, false, PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL));

			// After this swap posY1 is the smaller pixel y whatever the drag direction; the label,
			// the Move handle and the HorResize centres all depend on that.
			if (posY1 > posY2) {
				double t = posY1;
				posY1 = posY2;
				posY2 = t;
			}

			List<Point2D> points = new ArrayList<>();
			points.add(new Point2D(posX1, posY1));
			points.add(new Point2D(posX1, posY2));
			points.add(new Point2D(posX2, posY2));
			points.add(new Point2D(posX2, posY1));

			// Stays 0 when the third edge is not drawn, and the VerResize and HorResize2 handles
			// then use this 0.
			double posX3 = 0;
			// x3 is drawn only when it lies past x2 on the side away from x1. For example, with
			// x1=10 and x2=50, x3=80 adds two points, while x3=30 adds none.
			if (allValid(x3) && ((x2 > x1 && x3 > x2) || (x2 < x1 && x3 < x2))) {
				posX3 = snapToPixel(
						pageBox.convertPosition(x3 + offsetX, true, PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL));
				points.add(new Point2D(posX3, posY1));
				points.add(new Point2D(posX3, posY2));
			}

			// The corner radius is 3 pixels at zoom 1 and grows with zoom.
			drawPolygonWithRoundedCorners(path,
					3.0 * pageBox.getZoomScale(), points);
			updateThickPath(thickPath, path, pageBox.getZoomScale());

			snLabel.autosize();
			// The label sits 60% of its size up and left of the top corner on the x1 edge. For
			// example, a 20×10 label at (100,200) goes to (88,194).
			double snLabelX = Math.round(posX1 - snLabel.getWidth() * 0.6);
			double snLabelY = Math.round(posY1 - snLabel.getHeight() * 0.6);
			snLabel.setLayoutX(snLabelX);
			snLabel.setLayoutY(snLabelY);
			snLabel.toFront();

			AdjustHandle moveHandle = getAdjustHandleByName("Move");
			if (moveHandle != null) {
				setAdjustHandlePosition(moveHandle, Pos.BOTTOM_RIGHT, posX1, posY1);
			}
			AdjustHandle verResizeHandle = getAdjustHandleByName("VerResize");
			if (verResizeHandle != null) {
				setAdjustHandlePosition(verResizeHandle, Pos.TOP_CENTER, posX1 + (posX3 - posX1) / 2, posY2);
			}
			HorResizeHandle horResize1Handle = (HorResizeHandle) getAdjustHandleByName("HorResize1");
			if (horResize1Handle != null) {
				// The grip background is the box height less 10, and at least 15. A height of 100
				// gives 90, and a height of 20 gives 15.
				horResize1Handle.setBgRectHeight(Math.max(15, (posY2 - posY1) - 10));
				setAdjustHandlePosition(horResize1Handle, Pos.CENTER, posX2, posY1 + (posY2 - posY1) / 2);
			}
			HorResizeHandle horResize2Handle = (HorResizeHandle) getAdjustHandleByName("HorResize2");
			if (horResize2Handle != null) {
				horResize2Handle.setBgRectHeight(Math.max(15, (posY2 - posY1) - 10));
				setAdjustHandlePosition(horResize2Handle, Pos.CENTER, posX3, posY1 + (posY2 - posY1) / 2);
			}
		}
	}

	@Override
	public String getParamsString() {
		// The order x1, x2, x3, y1, y2 must match the index order in setParamsString.
		return join(x1, x2, x3, y1, y2);
	}

	@Override
	public void updateStyle() {
		super.updateStyle();
		updateStrokeAndColor(path);
	}

	@Override
	public boolean update(Point2D startPoint, Point2D currentPoint, EventType<?> eventType, int clickIndex,
			boolean controlDown) {
		// On the first click, the press fixes one corner and drag or release moves the opposite
		// one. On the second click, only x3 changes.
		if (clickIndex == 0) {
			if (eventType == MouseEvent.MOUSE_PRESSED) {
				x1 = startPoint.getX();
				y1 = startPoint.getY();
			} else if (eventType == MouseEvent.MOUSE_DRAGGED || eventType == MouseEvent.MOUSE_RELEASED) {
				x2 = currentPoint.getX();
				y2 = currentPoint.getY();
			}
		} else if (clickIndex == 1) {
			if (eventType == MouseEvent.MOUSE_MOVED) {
				x3 = currentPoint.getX();
			} else if (eventType == MouseEvent.MOUSE_DRAGGED) {
				x3 = currentPoint.getX();
			}
		}

		// Returns true only on MOUSE_RELEASED: always when clickIndex is 1 or more, and on the
		// first click only when the box is no more than MIN_SIZE_IN_PT wide or high.
		if (eventType == MouseEvent.MOUSE_RELEASED) {
			if (clickIndex >= 1) {
				return true;
			} else {
				double width = Math.abs(x1 - x2);
				double height = Math.abs(y1 - y2);
				return width <= MIN_SIZE_IN_PT
						|| height <= MIN_SIZE_IN_PT;
			}
		} else {
			return false;
		}
	}

	@Override
	public void setParamsString(String params) {
		// Expects split to return at least five values, in getParamsString order.
		double[] values = split(params);
		x1 = values[0];
		x2 = values[1];
		x3 = values[2];
		y1 = values[3];
		y2 = values[4];
	}

	@Override
	public boolean isAnnotationTooSmall() {
		double width1 = Math.abs(x1 - x2);
		double width2 = Math.abs(x3 - x2);
		double height = Math.abs(y1 - y2);
		// Also true when x3 equals x2, because width2 is then 0.
		if (!allValid(x1, x2, x3, y1, y2)
				|| width1 <= MIN_SIZE_IN_PT
				|| width2 <= MIN_SIZE_IN_PT
				|| height <= MIN_SIZE_IN_PT) {
			return true;
		}
		// True when x3 folds back toward x1, for example x1=10, x2=50, x3=40.
		if ((x2 > x1 && x3 < x2) || (x2 < x1 && x3 > x2)) {
			return true;
		}
		return false;
	}

	@Override
	protected Point2D getReplyDisplayPosition() {
		// Places the reply 15 pt left of the second corner.
		return new Point2D(x2 - 15, y2);
	}

	@Override
	protected List<AdjustHandle> createAdjustHandles() {
		// These names must match the strings used in layoutInPageBox, startAdjust and adjust.
		return Arrays.asList(new RoundHandle("Move", AdjustHandleIconType.MOVE),
				new RoundHandle("VerResize", AdjustHandleIconType.RESIZE_VER),
				new HorResizeHandle("HorResize1"), new HorResizeHandle("HorResize2"));
	}

	@Override
	public Object startAdjust(AdjustHandle handle) {
		// Each snapshot array is read by index in adjust, so the order of its elements must stay
		// the same as in adjust.
		switch (handle.getName()) {
		case "Move":
			return new double[] { x1, x2, x3, y1, y2 };
		case "VerResize":
			return new double[] { y1, y2 };
		case "HorResize1":
		case "HorResize2":
			return new double[] { x1, x2, x3 };
		default:
			return super.startAdjust(handle);
		}
	}

	@Override
	public void adjust(AdjustHandle handle, Object adjustStartState, Point2D startPoint, Point2D currentPoint,
			boolean shiftDown) {
		switch (handle.getName()) {
		case "Move": {
			double[] startState = (double[]) adjustStartState;
			// Adding the delta to the snapshot rather than to the live values keeps repeated drag
			// events from adding up.
			double dx = currentPoint.getX() - startPoint.getX();
			double dy = currentPoint.getY() - startPoint.getY();
			x1 = startState[0] + dx;
			x2 = startState[1] + dx;
			x3 = startState[2] + dx;
			y1 = startState[3] + dy;
			y2 = startState[4] + dy;
		}
			break;
		case "VerResize": {
			double[] startState = (double[]) adjustStartState;
			double dy = currentPoint.getY() - startPoint.getY();
			// Moves whichever edge has the larger y, which is the edge the handle is placed on
			// after the swap in layoutInPageBox.
			if (startState[1] > startState[0]) { // y2 > y1
				y2 = startState[1] + dy;
			} else { // y1 > y2
				y1 = startState[0] + dy;
			}
		}
			break;
		case "HorResize1": {
			double[] startState = (double[]) adjustStartState;
			double dx = currentPoint.getX() - startPoint.getX();
			// Clamp x2 to stay at least MIN_SIZE_IN_PT inside x1 and x3, in whichever direction the
			// mark was drawn.
			if (startState[0] < startState[2]) {
				// The bounds use the live x1 and x3, which this handle does not change. For
				// example, with x1=10, x3=100 and x2 starting at 50, dx=+70 stops x2 at 100 -
				// MIN_SIZE_IN_PT.
				x2 = Math.max(x1 + MIN_SIZE_IN_PT, Math.min(x3 - MIN_SIZE_IN_PT, startState[1] + dx));
			} else {
				x2 = Math.min(x1 - MIN_SIZE_IN_PT, Math.max(x3 + MIN_SIZE_IN_PT, startState[1] + dx));
			}
		}
			break;
		case "HorResize2": {
			double[] startState = (double[]) adjustStartState;
			double dx = currentPoint.getX() - startPoint.getX();
			// Only an inner bound is applied, so the third edge can always move further outward.
			if (startState[1] > startState[0]) {
				// The direction comes from the snapshot's x2 compared with x1.
				x3 = Math.max(x2 + MIN_SIZE_IN_PT, startState[2] + dx);
			} else {
				x3 = Math.min(x2 - MIN_SIZE_IN_PT, startState[2] + dx);
			}
		}
			break;
		default:
			// Handles not named here go to the base class.
			super.adjust(handle, adjustStartState, startPoint, currentPoint, shiftDown);
			break;
		}
	}

}
