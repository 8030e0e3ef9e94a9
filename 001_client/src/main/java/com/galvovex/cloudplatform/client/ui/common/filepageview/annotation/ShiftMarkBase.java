/*
 * Holds the geometry shared by shift marks: a rectangle and an arrow point, all in content points
 * and INVALID_VALUE until set. Drawing takes two clicks: the first drag sets the rectangle, the
 * second click places the arrow, and update reports when drawing is done. The six values
 * round-trip through the params string. Three named handles edit position, size and arrow point by
 * adding the drag delta to the values saved in startAdjust.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.annotation;

import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.ui.AdjustHandle;
import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.ui.AdjustHandleIconType;
import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.ui.RoundHandle;

import java.util.Arrays;
import java.util.List;

import javafx.event.EventType;
import javafx.geometry.Point2D;
import javafx.scene.input.MouseEvent;
import javafx.scene.shape.Path;

/**
 * 转移批注的基类
 * 
 * <p>
 * group.getChildren(): Path
 * </p>
 * 
 */
public abstract class ShiftMarkBase extends PageAnnotation {

	protected double x = INVALID_VALUE;
	protected double y = INVALID_VALUE;
	protected double width = INVALID_VALUE;
	protected double height = INVALID_VALUE;
	protected double arrowX = INVALID_VALUE;
	protected double arrowY = INVALID_VALUE;
	/**
	 * Null until a subclass's first layout creates them.
	 */
	protected Path path = null;
	protected Path thickPath = null;

	@Override
	public String getParamsString() {
		// Order is x, y, width, height, arrowX, arrowY; setParamsString reads the same order.
		return join(x, y, width, height, arrowX, arrowY);
	}

	@Override
	public void setParamsString(String params) {
		// Needs at least six values; a shorter array throws ArrayIndexOutOfBoundsException.
		double[] values = split(params);
		x = values[0];
		y = values[1];
		width = values[2];
		height = values[3];
		arrowX = values[4];
		arrowY = values[5];
	}

	@Override
	public void updateStyle() {
		super.updateStyle();
		updateStrokeAndColor(path);
	}

	@Override
	public boolean update(Point2D startPoint, Point2D currentPoint, EventType<?> eventType, int clickIndex,
			boolean controlDown) {
		// First stage: dragging from the first press spans the rectangle.
		if (clickIndex == 0
				&& (eventType == MouseEvent.MOUSE_DRAGGED || eventType == MouseEvent.MOUSE_RELEASED)) {
			// Corners are normalized, so any drag direction works: start (50,80) to (20,100) gives
			// x=20, y=80, width 30, height 20.
			x = Math.min(startPoint.getX(), currentPoint.getX());
			y = Math.min(startPoint.getY(), currentPoint.getY());
			width = Math.abs(currentPoint.getX() - startPoint.getX());
			height = Math.abs(currentPoint.getY() - startPoint.getY());
		} else if (clickIndex == 1
				&& (eventType == MouseEvent.MOUSE_MOVED
				|| eventType == MouseEvent.MOUSE_DRAGGED
				|| eventType == MouseEvent.MOUSE_RELEASED)) {
			// Second stage: the arrow point follows the mouse even with no button held.
			arrowX = currentPoint.getX();
			arrowY = currentPoint.getY();
		}

		// 判断批注是否绘制完成
		if (eventType == MouseEvent.MOUSE_RELEASED) {
			if (clickIndex >= 1) { // 两次都点击了
				return true;
			}

			// 第一次点击后矩形过小则结束
			if (isAnnotationTooSmall()) {
				// Ends after the first release if the rectangle is too small, skipping the arrow
				// stage.
				return true;
			}
		}

		return false;
	}

	@Override
	public boolean isAnnotationTooSmall() {
		// The test is inclusive: a side exactly MIN_SIZE_IN_PT counts as too small.
		return width <= MIN_SIZE_IN_PT || height <= MIN_SIZE_IN_PT;
	}

	@Override
	protected List<AdjustHandle> createAdjustHandles() {
		// Names must equal the switch cases in startAdjust and adjust.
		return Arrays.asList(new RoundHandle("Move", AdjustHandleIconType.MOVE),
				new RoundHandle("Resize", AdjustHandleIconType.RESIZE_DIAG_1),
				new RoundHandle("MoveArrowPoint", AdjustHandleIconType.MOVE));
	}

	@Override
	public Object startAdjust(AdjustHandle handle) {
		switch (handle.getName()) {
		case "Move":
			return new double[] { x, y };
		case "Resize":
			return new double[] { width, height };
		case "MoveArrowPoint":
			return new double[] { arrowX, arrowY };
		default:
			return super.startAdjust(handle);
		}
	}

	@Override
	public void adjust(AdjustHandle handle, Object adjustStartState, Point2D startPoint, Point2D currentPoint,
			boolean shiftDown) {
		switch (handle.getName()) {
		case "Move": {
			double[] startPos = (double[]) adjustStartState;
			double dx = currentPoint.getX() - startPoint.getX();
			double dy = currentPoint.getY() - startPoint.getY();
			// Start state plus the total drag delta, so repeated calls within one drag do not
			// accumulate.
			x = startPos[0] + dx;
			y = startPos[1] + dy;
			break;
		}
		case "Resize": {
			double[] startSize = (double[]) adjustStartState;
			double dx = currentPoint.getX() - startPoint.getX();
			double dy = currentPoint.getY() - startPoint.getY();
			// The top-left corner stays fixed; each side is clamped to at least MIN_SIZE_IN_PT.
			width = Math.max(MIN_SIZE_IN_PT, startSize[0] + dx);
			height = Math.max(MIN_SIZE_IN_PT, startSize[1] + dy);
			break;
		}
		case "MoveArrowPoint": {
			double[] startArrowPos = (double[]) adjustStartState;
			double dx = currentPoint.getX() - startPoint.getX();
			double dy = currentPoint.getY() - startPoint.getY();
			arrowX = startArrowPos[0] + dx;
			arrowY = startArrowPos[1] + dy;
			break;
		}
		default:
			super.adjust(handle, adjustStartState, startPoint, currentPoint, shiftDown);
			break;
		}
	}
}
