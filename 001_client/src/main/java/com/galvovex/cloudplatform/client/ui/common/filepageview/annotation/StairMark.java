/*
 * Draws a stair-step annotation inside the rectangle inherited from RectangularAnnotation. Layout
 * converts that rectangle to pixels, normalizes it, and traces a rounded six-point outline that
 * descends in three steps from top-left to bottom-right. It then places the label above the middle
 * step and lays out the handles.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.annotation;

import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.PageBox;

import javafx.geometry.Point2D;
import javafx.scene.Group;
import javafx.scene.shape.Path;

/**
 * 分层标记
 */
public class StairMark extends RectangularAnnotation {

	private Path path;
	private Path thickPath;

	public StairMark() {
	}

	@Override
	public AnnotationType getType() {
		return AnnotationType.STAIR;
	}

	@Override
	protected void layoutInPageBox(PageBox pageBox, Group container, double offsetX, double offsetY) {
		if (path == null) {
			path = initPath(container);
			thickPath = initThickPath(container);
			updateStyle();
		}

		double x1 = snapToPixel(pageBox.convertPosition(getX() + offsetX, true, PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL));
		double y1 = snapToPixel(pageBox.convertPosition(getY() + offsetY, false, PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL));
		double x2 = snapToPixel(pageBox.convertPosition(getX() + offsetX + getWidth(), true, PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL));
		double y2 = snapToPixel(pageBox.convertPosition(getY() + offsetY + getHeight(), false, PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL));

		// The swaps handle a negative width or height, so the steps always run left to right and
		// top to bottom.
		if (x1 > x2) {
			double t = x1;
			x1 = x2;
			x2 = t;
		}
		if (y1 > y2) {
			double t = y1;
			y1 = y2;
			y2 = t;
		}

		// Example: x1 0, x2 90, y1 0 and y2 40 give xm1 30, xm2 60 and ym 20, so each step is 30
		// px wide.
		double xm1 = x1 + (x2 - x1) / 3;
		double xm2 = x1 + (x2 - x1) / 3 * 2;
		double ym = y1 + (y2 - y1) / 2;

		// The path is emptied first so each layout rebuilds the outline from nothing; the corner
		// radius grows with zoom.
		path.getElements().clear();
		drawPolygonWithRoundedCorners(path, 0.5 * pageBox.getZoomScale(),
				new Point2D(x1, y1), new Point2D(xm1, y1), new Point2D(xm1, ym),
				new Point2D(xm2, ym), new Point2D(xm2, y2), new Point2D(x2, y2));
		updateThickPath(thickPath, path, pageBox.getZoomScale());

		//让SN标签位于中间台阶的上方

		//1. 获取其宽高
		snLabel.autosize();
		snLabel.toFront();
		double snLabelWid = snLabel.getWidth();
		double snLabelHei = snLabel.getHeight();

		//2. 摆放
		snLabel.setLayoutX(Math.round(x1 + (x2 - x1) / 2 - snLabelWid / 2));
		snLabel.setLayoutY(Math.round(ym - snLabelHei - 2));

		layoutAdjustHandles(pageBox, offsetX, offsetY);
	}

	@Override
	public void updateStyle() {
		super.updateStyle();
		updateStrokeAndColor(path);
	}

	@Override
	protected Point2D getReplyDisplayPosition() {
		// Five-sixths of the width is the middle of the last step; the reply mark goes 12.5 left
		// of that point and 3 below the bottom edge, in stored units.
		return new Point2D(getX() + getWidth() * 5 / 6 - 12.5, getY() + getHeight() + 3);
	}
}
