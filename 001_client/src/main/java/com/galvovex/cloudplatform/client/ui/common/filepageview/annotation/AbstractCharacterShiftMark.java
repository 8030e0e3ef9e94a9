/*
 * Draws a character-shift annotation on a page: a vertical stroke at x between y1 and y2, an arm
 * of the given width to the right at the top and to the left at the bottom, and an arrowhead on
 * the top arm for CHARACTER_SHIFT_UP or on the bottom arm otherwise. The four coordinate fields
 * are in content points and are set by mouse drawing in update, by handle drags in adjust, or by
 * setParamsString. layoutInPageBox converts them to page-box pixels on every layout and rebuilds
 * the path, the thick path, the label and the handle positions. startAdjust snapshots the four
 * values, so adjust applies each drag delta to the state from drag start rather than adding deltas
 * together.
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

abstract public class AbstractCharacterShiftMark extends PageAnnotation {

	/**
	 * Stays INVALID_VALUE until drawing or parameters set it; width may stay invalid, and then
	 * layout and HorResize use 8.
	 */
	private double	x	= INVALID_VALUE;
	private double	y1	= INVALID_VALUE;
	private double	y2	= INVALID_VALUE;
	private double	width	= INVALID_VALUE;

	private Path	path;
	private Path	thickPath;

	@Override
	protected void layoutInPageBox(PageBox pageBox, Group contentGroup, double offsetX, double offsetY) {
		// The paths are created and styled only on the first layout; later layouts only replace
		// their elements.
		if (path == null) {
			path = initPath(contentGroup);
			thickPath = initThickPath(contentGroup);

			updateStyle();
		}

		final double scale = pageBox.getZoomScale();

		snLabel.autosize();
		double snLabelWid = snLabel.getWidth();
		double snLabelHei = snLabel.getHeight();
		snLabel.toFront();

		// Clearing first stops old elements from building up; if x, y1 or y2 is invalid, the path
		// stays empty.
		path.getElements().clear();

		if (allValid(x, y1, y2)) {
			double posX = snapToPixel(pageBox.convertPosition(x + offsetX, true, PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL));
			double posY1 = snapToPixel(pageBox.convertPosition(y1 + offsetY, false, PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL));
			double posY2 = snapToPixel(pageBox.convertPosition(y2 + offsetY, false, PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL));

			// The swap makes posY1 the upper pixel edge whichever way the mark was dragged.
			if (posY1 > posY2) {
				double t = posY1;
				posY1 = posY2;
				posY2 = t;
			}

			// With width 10 at scale 1.5 the arm is 15 px; with width unset it is 12 px.
			double edgeSize = allValid(width) ? width * scale : 8 * scale;
			double extend = 3 * scale;
			// The radius is capped at half the stroke height so the corners can't overlap; a 4 px
			// stroke gives r = 2.
			double r = Math.min(3 * scale, (posY2 - posY1) / 2);

			// The points run from the left end of the bottom arm, to the bottom of the stroke, up
			// to its top, then out to the right end of the top arm.
			drawPolygonWithRoundedCorners(path,
					r,
					new Point2D(posX - edgeSize, posY2),
					new Point2D(posX, posY2),
					new Point2D(posX, posY1),
					new Point2D(posX + edgeSize, posY1)
			);
			// arrow head at the open end of the mark, pointing in the shift direction
			if (getType() == AnnotationType.CHARACTER_SHIFT_UP)
				path.getElements().addAll(new MoveTo(posX + edgeSize - extend, posY1 - extend / 2),
						new LineTo(posX + edgeSize, posY1),
						new LineTo(posX + edgeSize - extend, posY1 + extend / 2)
				);
			else
				path.getElements().addAll(new MoveTo(posX - edgeSize + extend, posY2 - extend / 2),
						new LineTo(posX - edgeSize, posY2),
						new LineTo(posX - edgeSize + extend, posY2 + extend / 2)
				);

			updateThickPath(thickPath, path, pageBox.getZoomScale());
			// Sets the label up and to the left of the top of the stroke, offset by 60% of its own
			// size.
			snLabel.setLayoutX(posX - snLabelWid * 0.6);
			snLabel.setLayoutY(posY1 - snLabelHei * 0.6);

			AdjustHandle moveHandle = getAdjustHandleByName("Move");
			if (moveHandle != null) {
				setAdjustHandlePosition(
						moveHandle, Pos.BOTTOM_CENTER, posX, posY1
				);
			}

			AdjustHandle verResizeHandle = getAdjustHandleByName("VerResize");
			if (verResizeHandle != null) {
				setAdjustHandlePosition(
						verResizeHandle, Pos.TOP_CENTER, posX, posY2
				);
			}

			// The horizontal handle sits at the arrowhead end of the arm.
			AdjustHandle horResizeHandle = getAdjustHandleByName("HorResize");
			if (horResizeHandle != null) {
				if (getType() == AnnotationType.CHARACTER_SHIFT_UP)
					setAdjustHandlePosition(
							horResizeHandle, Pos.CENTER_LEFT, posX + edgeSize, posY1
					);
				else
					setAdjustHandlePosition(
							horResizeHandle, Pos.CENTER_RIGHT, posX - edgeSize, posY2
					);
			}
		}
	}

	@Override
	public String getParamsString() {
		// x, y1, y2, width
		return join(x, y1, y2, width);
	}

	@Override
	public void updateStyle() {
		super.updateStyle();

		updateStrokeAndColor(path);
	}

	@Override
	public boolean update(Point2D startPoint, Point2D currentPoint, EventType<?> eventType, int clickIndex, boolean controlDown) {
		// Only the first click counts: the press fixes x and y1, and each drag or release sets y2
		// and takes width from the horizontal distance in the arrow direction, at least 8.
		if (clickIndex == 0) {
			if (eventType == MouseEvent.MOUSE_PRESSED) {
				x = startPoint.getX();
				y1 = startPoint.getY();
			} else if (eventType == MouseEvent.MOUSE_DRAGGED || eventType == MouseEvent.MOUSE_RELEASED) {
				y2 = currentPoint.getY();
				if (getType() == AnnotationType.CHARACTER_SHIFT_UP)
					width = Math.max(8, currentPoint.getX() - startPoint.getX());
				else
					width = Math.max(8, startPoint.getX() - currentPoint.getX());
			}
		}

		// Presses and drags return false; only the release returns true.
		return eventType == MouseEvent.MOUSE_RELEASED;
	}

	@Override
	public void setParamsString(String params) {
		// x, y1, y2, optional width
		double[] values = split(params);

		// At least three values are expected; a fourth is optional.
		x = values[0];
		y1 = values[1];
		y2 = values[2];

		if (values.length >= 4)
			width = values[3];
		else
			width = INVALID_VALUE;
	}

	@Override
	public boolean isAnnotationTooSmall() {
		// The absolute value makes the test independent of drag direction.
		return Math.abs(y2 - y1) <= MIN_SIZE_IN_PT;
	}

	@Override
	protected Point2D getReplyDisplayPosition() {
		// Goes 15 pt left of the stroke, at the larger of y1 and y2.
		return new Point2D(x - 15, Math.max(y1, y2));
	}

	@Override
	protected List<AdjustHandle> createAdjustHandles() {
		return Arrays.asList(
				new RoundHandle("Move", AdjustHandleIconType.MOVE),
				new RoundHandle("VerResize", AdjustHandleIconType.RESIZE_VER),
				new RoundHandle("HorResize", AdjustHandleIconType.RESIZE_HOR)
		);
	}

	@Override
	public Object startAdjust(AdjustHandle handle) {
		// Handles of this class get a copy of x, y1, y2 and width; any other handle goes to the
		// superclass.
		if (handle.getName().equals("Move") || handle.getName().equals("VerResize") || handle.getName().equals("HorResize"))
			return new double[] { x, y1, y2, width };

		return super.startAdjust(handle);
	}

	@Override
	public void adjust(AdjustHandle handle, Object adjustStartState, Point2D startPoint, Point2D currentPoint, boolean shiftDown) {
		switch (handle.getName()) {
		case "Move": {
			double[] startState = (double[]) adjustStartState;
			double dx = currentPoint.getX() - startPoint.getX();
			double dy = currentPoint.getY() - startPoint.getY();

			x = startState[0] + dx;
			y1 = startState[1] + dy;
			y2 = startState[2] + dy;

			break;
		}
		case "VerResize": {
			double[] startState = (double[]) adjustStartState;
			double dy = currentPoint.getY() - startPoint.getY();

			// Only the endpoint that was larger at drag start moves; the other stays fixed.
			if (startState[2] > startState[1])
				y2 = startState[2] + dy;
			else
				y1 = startState[1] + dy;

			break;
		}
		case "HorResize": {
			double[] startState = (double[]) adjustStartState;
			double dx = currentPoint.getX() - startPoint.getX();

			// An unset width starts from the 8 pt default shown in layout.
			double startWidth = allValid(startState[3]) ? startState[3] : 8;
			// The sign of dx is flipped when the arrow points left, so dragging toward the arrow
			// lengthens the arm: start 8 and dx = -10 give 18. The floor here is 4, not the 8 used
			// while drawing.
			if (getType() == AnnotationType.CHARACTER_SHIFT_UP) {
				width = Math.max(4, startWidth + dx);
			} else {
				width = Math.max(4, startWidth - dx);
			}
			break;
		}
		default:
			super.adjust(handle, adjustStartState, startPoint, currentPoint, shiftDown);
			break;
		}
	}
}
