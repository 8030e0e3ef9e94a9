/*
 * Keeps a straight annotation from a start point (x1, y1) to an end point (x2, y2) in content
 * points, and turns mouse drags and handle drags into changes of those four values. Layout
 * converts them to page-box pixels and lets a subclass fill the path through layoutLines. It then
 * places a wide companion stroke, the label and two round handles on the endpoints. Both paths are
 * created on the first layout, and updateStyle styles the path only after that.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.annotation;

import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.ui.AdjustHandle;
import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.ui.AdjustHandleIconType;
import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.ui.PageBoxAnnotationTool;
import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.ui.RoundHandle;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.PageBox;

import java.util.Arrays;
import java.util.List;

import javafx.collections.ObservableList;
import javafx.event.EventType;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.scene.Group;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.scene.shape.CubicCurveTo;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;
import javafx.scene.shape.PathElement;

public abstract class LineAnnotationBase extends PageAnnotation {

	/**
	 * Endpoint coordinates in content points; layout converts them to pixels with
	 * CONTENT_PT_TO_PAGEBOX_PIXEL.
	 */
	protected double x1;
	protected double y1;
	protected double x2;
	protected double y2;
	
	/**
	 * Null until the first layout; subclasses fill it in layoutLines, and updateStyle sets its
	 * stroke.
	 */
	protected Path path;
	protected Path thickPath;

	public double getX1() {
		return x1;
	}

	public void setX1(double x1) {
		this.x1 = x1;
	}

	public double getY1() {
		return y1;
	}

	public void setY1(double y1) {
		this.y1 = y1;
	}

	public double getX2() {
		return x2;
	}

	public void setX2(double x2) {
		this.x2 = x2;
	}

	public double getY2() {
		return y2;
	}

	public void setY2(double y2) {
		this.y2 = y2;
	}

	@Override
	protected void layoutInPageBox(PageBox pageBox, Group group, double offsetX, double offsetY) {
		
		// Create both paths on first layout and style them at once, because any earlier
		// updateStyle call skipped the still-null path.
		if (path == null) {
			path = initPath(group);
			thickPath = initThickPath(group);
			updateStyle();
		}
		
		layoutLines(pageBox, offsetX, offsetY);
		// These locals shadow the fields: they hold pixel positions, while the fields stay in
		// content points.
		double x1 = snapToPixel(pageBox.convertPosition(getX1() + offsetX, true, PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL));
		double y1 = snapToPixel(pageBox.convertPosition(getY1() + offsetY, false, PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL));
		double x2 = snapToPixel(pageBox.convertPosition(getX2() + offsetX, true, PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL));
		double y2 = snapToPixel(pageBox.convertPosition(getY2() + offsetY, false, PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL));
		thickPath.getElements().setAll(new MoveTo(x1, y1), new LineTo(x2, y2));
		// Width follows zoom: 30 at scale 1, 45 at scale 1.5.
		thickPath.setStrokeWidth(30.0 * pageBox.getZoomScale());
		snLabel.autosize();
		// Centre the label on the endpoint with the larger pixel x, so x1 = 100 and x2 = 40 put it
		// on the start point.
		if (x1 > x2) {
			snLabel.setLayoutX(Math.floor(x1 - snLabel.getWidth() / 2.0));
			snLabel.setLayoutY(Math.floor(y1 - snLabel.getHeight() / 2.0));
		} else {
			snLabel.setLayoutX(Math.floor(x2 - snLabel.getWidth() / 2.0));
			snLabel.setLayoutY(Math.floor(y2 - snLabel.getHeight() / 2.0));
		}
		snLabel.toFront();
		
		// Move sits on the start point and Resize on the end point; either is skipped when no
		// handle of that name exists.
		AdjustHandle moveHandle = getAdjustHandleByName("Move");
		if (moveHandle != null) {
			setAdjustHandlePosition(moveHandle, Pos.CENTER, x1, y1);	
		}
		AdjustHandle resizeHandle = getAdjustHandleByName("Resize");
		if (resizeHandle != null) {
			setAdjustHandlePosition(resizeHandle, Pos.CENTER, x2, y2);	
		}
	}
	
	protected abstract void layoutLines(PageBox pageBox, double offsetX, double offsetY);

	@Override
	public String getParamsString() {
		// The order x1, y1, x2, y2 must match setParamsString, which reads the first four values
		// from split back in that order.
		return join(x1, y1, x2, y2);
	}

	@Override
	public void setParamsString(String params) {
		double[] values = split(params);
		x1 = values[0];
		y1 = values[1];
		x2 = values[2];
		y2 = values[3];
	}

	@Override
	public void updateStyle() {
		super.updateStyle();
		if (path != null) {
			Color color = getColor();
			// Fall back to red when no colour is set, and a null fill leaves only the stroke
			// drawn.
			if (color == null) {
				color = Color.RED;
			}
			path.setStroke(color);
			path.setFill(null);
			path.setStrokeWidth(getLineWidth());
		}
	}

	@Override
	public boolean update(Point2D startPoint, Point2D currentPoint, EventType<?> eventType, int clickIndex, boolean controlDown) {
		// Only the first click's drag or release sets the line from the press point to the
		// pointer; true is returned only on release.
		if (clickIndex==0 && (eventType == MouseEvent.MOUSE_DRAGGED || eventType == MouseEvent.MOUSE_RELEASED)) {
			setX1(startPoint.getX());
			setY1(startPoint.getY());  
			setX2(currentPoint.getX());
			setY2(currentPoint.getY());
		}
		return eventType == MouseEvent.MOUSE_RELEASED;
	}
	
	@Override
	public boolean isAnnotationTooSmall() {
		// Too small only when both extents are within MIN_SIZE_IN_PT, so a long horizontal line
		// with zero height is kept.
		double wid = Math.abs(x1 - x2);
		double hei = Math.abs(y1 - y2);
		return (wid <= MIN_SIZE_IN_PT && hei <= MIN_SIZE_IN_PT);
	}
	
	@Override
	protected Point2D getReplyDisplayPosition() {
		// Midpoint moved 15 left and 5 down: (0, 0) to (100, 40) gives (35, 25).
		return new Point2D(x1 + (x2 - x1) / 2.0 - 15, y1 + (y2 - y1) / 2.0 + 5);
	}
	
	protected void drawWavyLine(ObservableList<PathElement> pathElements, double x1, double y1, double x2, double y2, double curveFactor) {
		
		double angle = Math.atan2(y2 - y1, x2 - x1);
		double sidePointDist = getLineWidth() / 2.0 + curveFactor;
		double stepSize = 2 + getLineWidth();
		double dist = distance(new Point2D(x1, y1), new Point2D(x2, y2));
		// Steps of 2 + line width, with side points alternating across the line at half the line
		// width plus curveFactor; line width 2 and length 40 give step 4 and (int)(10 + 0.5) + 1 =
		// 11 points, never fewer than 2.
		int stepCount = Math.max(2, (int) (dist / stepSize + 0.5) + 1);
		double ra = Math.PI / 2;
		Point2D ctrPt1 = null; 
		for (int i = 0; i < stepCount; i++) {
			double stepDist = stepSize * i;
			Point2D stepPoint = calcPointPosition(x1, y1, angle, stepDist);
			double sidePointAngle = (i % 2 == 0 ? angle + ra : angle - ra);
			Point2D stepSidePoint = calcPointPosition(stepPoint.getX(), stepPoint.getY(), sidePointAngle, sidePointDist);
			// ctrPt2 lies half a step back from this side point and ctrPt1 half a step ahead of
			// the previous one, so each curve leaves and meets its points parallel to the line.
			Point2D ctrPt2 = calcPointPosition(stepSidePoint.getX(), stepSidePoint.getY(), angle + Math.PI, stepSize / 2);
			// The first side point only starts the path; each later one ends a cubic curve.
			if (i == 0) {
				pathElements.add(new MoveTo(snapToPixel(stepSidePoint.getX()), snapToPixel(stepSidePoint.getY())));
			} else {
				pathElements.add(new CubicCurveTo(ctrPt1.getX(), ctrPt1.getY(), ctrPt2.getX(), ctrPt2.getY(), stepSidePoint.getX(), stepSidePoint.getY()));
			}
			ctrPt1 = calcPointPosition(stepSidePoint.getX(), stepSidePoint.getY(), angle, stepSize / 2);
		}
	}
	
	@Override
	protected List<AdjustHandle> createAdjustHandles() {
		return Arrays.asList(
				new RoundHandle("Move", AdjustHandleIconType.MOVE),
				new RoundHandle("Resize", AdjustHandleIconType.RESIZE_DIAG_1));
	}
	
	@Override
	public Object startAdjust(AdjustHandle handle) {
		// Snapshot all four values so adjust applies each drag delta to this start state instead
		// of accumulating deltas.
		if (handle.getName().equals("Move") || handle.getName().equals("Resize")) {
			return new double[] {x1, y1, x2, y2};
		} else {
			return super.startAdjust(handle);
		}
	}

	@Override
	public void adjust(AdjustHandle handle, Object adjustStartState, Point2D startPoint, Point2D currentPoint, boolean shiftDown) {
		double dx = currentPoint.getX() - startPoint.getX();
		double dy = currentPoint.getY() - startPoint.getY();
		if (handle.getName().equals("Move")) {
			double[] startState = (double[]) adjustStartState;
			this.x1 = startState[0] + dx;
			this.y1 = startState[1] + dy;
			this.x2 = startState[2] + dx;
			this.y2 = startState[3] + dy;
		} else if (handle.getName().equals("Resize")) {
			double[] startState = (double[]) adjustStartState;
			// Resize moves only the end point; without shift the point first goes through
			// modifyCurrentPoint, anchored at the start point.
			Point2D p = new Point2D(startState[2] + dx, startState[3] + dy);
			if (!shiftDown) {
				p = PageBoxAnnotationTool.modifyCurrentPoint(new Point2D(this.x1, this.y1), p);
			}
			this.x2 = p.getX();
			this.y2 = p.getY();
		} else {
			super.adjust(handle, adjustStartState, startPoint, currentPoint, shiftDown);
		}
	}
}
