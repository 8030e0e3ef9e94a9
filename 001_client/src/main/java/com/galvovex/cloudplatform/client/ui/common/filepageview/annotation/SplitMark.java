/*
 * Models a split-line annotation as a start point, an end point and an optional spread factor, all
 * stored in page content points. Mouse input through update and the two handles rewrites these
 * fields. layoutInPageBox then converts them to pixels and redraws a straight line with a V-shaped
 * tip at its upper end, and places the label and handles. getParamsString and setParamsString save
 * and restore the five fields in the order x1, y1, x2, y2, angle.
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
 * 分字线
 */
public class SplitMark extends PageAnnotation {

	private double x1 = INVALID_VALUE;	//起点
	private double y1 = INVALID_VALUE;

	private double x2 = INVALID_VALUE;	//终点
	private double y2 = INVALID_VALUE;

	/**
	 * This is the spread factor for the tip's width relative to its height; INVALID_VALUE makes
	 * layout fall back to 0.8.
	 */
	private double angle = INVALID_VALUE;	//(optional)

	private Path path = null;
	private Path thickPath = null;

	public SplitMark() {
	}

	@Override
	public AnnotationType getType() {
		return AnnotationType.SPLIT;
	}

	@Override
	protected void layoutInPageBox(PageBox pageBox, Group container, double offsetX, double offsetY) {
		// The paths are created before the validity check, so an annotation with unset coordinates
		// still adds its empty paths to the container.
		if (path == null) {
			path = initPath(container);
			thickPath = initThickPath(container);
			updateStyle();
		}

		if (!allValid(x1, y1, x2, y2)) {
			return;
		}

		double posX1 = snapToPixel(pageBox.convertPosition(x1 + offsetX, true, PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL));
		double posY1 = snapToPixel(pageBox.convertPosition(y1 + offsetY, false, PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL));
		double posX2 = snapToPixel(pageBox.convertPosition(x2 + offsetX, true, PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL));
		double posY2 = snapToPixel(pageBox.convertPosition(y2 + offsetY, false, PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL));

		// Ordering by pixel y puts posY1 at the top, so the tip, label and handles land the same
		// way whichever end was drawn first.
		if (posY1 > posY2) {
			double t = posY1;
			posY1 = posY2;
			posY2 = t;
		}

		// Example: zoom 2 and spread 0.8 give extend 10, so the tip arms end 8 px either side of
		// posX1 and 10 px above posY1.
		double extend = 5 * pageBox.getZoomScale();
		double spreadFactor = (allValid(angle) ? angle : 0.8);

		// The second MoveTo starts a separate subpath, so the tip is not joined to the lower end
		// of the line.
		path.getElements().setAll(new PathElement[] {new MoveTo(posX1, posY1), new LineTo(posX2, posY2),
				new MoveTo(posX1 - extend * spreadFactor, posY1 - extend), new LineTo(posX1, posY1),
				new LineTo(posX1 + extend * spreadFactor, posY1 - extend)});

		updateThickPath(thickPath, path, pageBox.getZoomScale());

		snLabel.autosize();
		snLabel.toFront();
		snLabel.setLayoutX(Math.floor(posX1 - snLabel.getWidth() / 2));
		snLabel.setLayoutY(Math.floor(posY1 + (posY2 - posY1) / 2 - snLabel.getHeight() / 2));

		// Handles are found by the names given in createAdjustHandles, and a null result skips
		// positioning; Move sits above the tip and Resize sits at the lower end.
		AdjustHandle moveHandle = getAdjustHandleByName("Move");
		if (moveHandle != null) {
			setAdjustHandlePosition(moveHandle, Pos.BOTTOM_CENTER, posX1, Math.min(posY1, posY2) - extend);
		}

		AdjustHandle resizeHandle = getAdjustHandleByName("Resize");
		if (resizeHandle != null) {
			setAdjustHandlePosition(resizeHandle, Pos.TOP_CENTER, posX1, Math.max(posY1, posY2));
		}
	}

	@Override
	public String getParamsString() {
		return join(x1, y1, x2, y2, angle);
	}

	@Override
	public void setParamsString(String params) {
		// At least four values are needed, or ArrayIndexOutOfBoundsException is thrown; without a
		// fifth value, angle is reset so layout uses the default spread.
		double[] values = split(params);
		x1 = values[0];
		y1 = values[1];
		x2 = values[2];
		y2 = values[3];
		if (values.length >= 5) {
			angle = values[4];
		} else {
			angle = INVALID_VALUE;
		}
	}

	@Override
	public void updateStyle() {
		super.updateStyle();
		updateStrokeAndColor(path);
	}

	@Override
	public boolean update(Point2D startPoint, Point2D currentPoint, EventType<?> eventType, int clickIndex, boolean controlDown) {
		// Only the first click edits the shape. x2 is pinned to x1, so a newly drawn line is
		// vertical, and horizontal drag sets only the spread.
		if (clickIndex == 0 && (eventType == MouseEvent.MOUSE_DRAGGED || eventType == MouseEvent.MOUSE_RELEASED)) {
			x1 = startPoint.getX();
			y1 = startPoint.getY();
			x2 = x1;
			y2 = currentPoint.getY();

			// Example: no horizontal movement gives dx 0.3 and angle 0.8; moving 30 right gives
			// 1.8, which is clamped to 1.5; moving 18 left gives 0.2.
			double dx = (currentPoint.getX() - startPoint.getX()) / 30 + 0.3;
			angle = Math.min(1.5, Math.max(0.2, 0.5 + dx));		//范围[0.2, 1.5]，默认值为 0.8
		}
		return (eventType == MouseEvent.MOUSE_RELEASED);
	}

	@Override
	public boolean isAnnotationTooSmall() {
		// Only vertical length counts, since update and Move keep both x values equal.
		double hei = Math.abs(y1 - y2);
		return hei <= MIN_SIZE_IN_PT;
	}

	@Override
	protected Point2D getReplyDisplayPosition() {
		return new Point2D(x2 - 12.5, y2 + 3);
	}

	//调节手柄

	@Override
	protected List<AdjustHandle> createAdjustHandles() {
		return Arrays.asList(
				new RoundHandle("Move", AdjustHandleIconType.MOVE),
				new RoundHandle("Resize", AdjustHandleIconType.RESIZE_VER)
		);
	}

	@Override
	public Object startAdjust(AdjustHandle handle) {
		// The array returned here comes back as adjustStartState in adjust, so the layouts must
		// match: five values for Move, and y1 then y2 for Resize.
		if (handle.getName().equals("Move")) {
			return new double[] {x1, y1, x2, y2, angle};
		} else if (handle.getName().equals("Resize")) {
			return new double[] {y1, y2};
		} else {
			return super.startAdjust(handle);
		}
	}

	@Override
	public void adjust(AdjustHandle handle, Object adjustStartState,
			Point2D adjustStartPoint, Point2D currentPoint, boolean shiftDown) {
		if (handle.getName().equals("Move")) {
			double[] startState = (double[])adjustStartState;
			double dx = currentPoint.getX() - adjustStartPoint.getX();
			double dy = currentPoint.getY() - adjustStartPoint.getY();
			x1 = startState[0] + dx;
			y1 = startState[1] + dy;
			x2 = startState[2] + dx;
			y2 = startState[3] + dy;
		} else if (handle.getName().equals("Resize")) {
			double[] startState = (double[])adjustStartState;
			double dy = currentPoint.getY() - adjustStartPoint.getY();
			// Resize moves whichever stored y is larger, with ties moving y2, and keeps the other
			// end fixed. It also recomputes the spread from horizontal drag using the same formula
			// as update.
			if (startState[0] > startState[1]) {
				y1 = startState[0] + dy;
			} else {
				y2 = startState[1] + dy;
			}
			double dx = (currentPoint.getX() - adjustStartPoint.getX()) / 30 + 0.3;
			angle = Math.min(1.5, Math.max(0.2, 0.5 + dx));		//范围[0.2, 1.5]，默认值为 0.8
		} else {
			super.adjust(handle, adjustStartState, adjustStartPoint, currentPoint, shiftDown);
		}
	}
}
