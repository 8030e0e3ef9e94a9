/*
 * Keeps a single position in content points: the first press, drag and release place it, and a
 * Move handle shifts it. The two coordinates round-trip through the params string, and replies are
 * shown at that same point.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.annotation;

import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.ui.AdjustHandle;
import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.ui.AdjustHandleIconType;
import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.ui.RoundHandle;

import java.util.Collections;
import java.util.List;

import javafx.event.EventType;
import javafx.geometry.Point2D;
import javafx.scene.input.MouseEvent;
import javafx.scene.shape.SVGPath;

/**
 * 单点位置批注的基类
 * 
 */
public abstract class SimpleAnnotationBase extends PageAnnotation {

	protected SVGPath path = null;
	protected double x;
	protected double y;
	/**
	 * These setters change the coordinates directly, bypassing update.
	 */
	public double getX() { return x; }
	public void setX(double x) { this.x = x; }
	public double getY() { return y; }
	public void setY(double y) { this.y = y; }
	
	@Override
	public String getParamsString() {
		return join(x, y);
	}
	
	@Override
	public void setParamsString(String params) {
		// Expects at least two values, x then y.
		double[] values = split(params);
		x = values[0];
		y = values[1];
	}

	@Override
	public boolean update(Point2D startPoint, Point2D currentPoint,
			EventType<?> eventType, int clickIndex, boolean controlDown) {
		// Only the first click updates the point; the press already places it, so a click without
		// a drag still sets a position.
		if (clickIndex == 0 && (eventType == MouseEvent.MOUSE_PRESSED
				|| eventType == MouseEvent.MOUSE_DRAGGED
				|| eventType == MouseEvent.MOUSE_RELEASED)) {
			x = currentPoint.getX();
			y = currentPoint.getY();
		}

		// 松开鼠标即绘制完成
		return (eventType == MouseEvent.MOUSE_RELEASED);
	}
	
	@Override
	protected Point2D getReplyDisplayPosition() {
		return new Point2D(x, y);
	}

	@Override
	protected List<AdjustHandle> createAdjustHandles() {
		return Collections.singletonList(
				new RoundHandle("Move", AdjustHandleIconType.MOVE));
	}

	@Override
	public Object startAdjust(AdjustHandle handle) {
		if (handle.getName().equals("Move")) {
			// Saves the start position; adjust adds the total drag delta to it, so a start of
			// (10,20) dragged by (5,-3) gives (15,17).
			return new Point2D(x, y);
		} else {
			return super.startAdjust(handle);
		}
	}

	@Override
	public void adjust(AdjustHandle handle, Object adjustStartState, Point2D startPoint, Point2D currentPoint, boolean shiftDown) {
		if (handle.getName().equals("Move")) {
			Point2D startPosition = (Point2D) adjustStartState;
			double dx = currentPoint.getX() - startPoint.getX();
			double dy = currentPoint.getY() - startPoint.getY();
			x = startPosition.getX() + dx;
			y = startPosition.getY() + dy;
		} else {
			super.adjust(handle, adjustStartState, startPoint, currentPoint, shiftDown);
		}
	}
}
