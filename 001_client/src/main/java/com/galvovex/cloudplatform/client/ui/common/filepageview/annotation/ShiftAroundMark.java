/*
 * Renders a shift mark as a rounded rectangle, with snLabel overlapping its top-left corner. Once
 * the arrow point is set, it adds a bent line from the rectangle's nearer side to an arrowhead at
 * that point. Geometry is converted from content points to snapped page pixels on every layout,
 * and the handles are placed on the result.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.annotation;

import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.ui.AdjustHandle;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.PageBox;

import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.scene.Group;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;

/**
 * 矩形转移批注
 * 
 */
public class ShiftAroundMark extends ShiftMarkBase {

	@Override
	public AnnotationType getType() {
		return AnnotationType.SHIFT_AROUND;
	}

	@Override
	protected void layoutInPageBox(PageBox pageBox, Group group, double offsetX, double offsetY) {
		// 初始化界面组件
		if (path == null) {
			// Paths are created on the first layout and reused afterwards.
			path = initPath(group);
			thickPath = initThickPath(group);
			updateStyle();
		}

		// Nothing is drawn and no handle moves until allValid accepts the rectangle values.
		if (!allValid(x, y, width, height)) {
			return;
		}

		// 界面坐标转换
		double x1 = snapToPixel(pageBox.convertPosition(x + offsetX, true, PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL));
		double y1 = snapToPixel(pageBox.convertPosition(y + offsetY, false, PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL));
		double x2 = snapToPixel(
				pageBox.convertPosition(x + offsetX + width, true, PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL));
		double y2 = snapToPixel(
				pageBox.convertPosition(y + offsetY + height, false, PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL));
		// Zoom factor for the fixed 5-unit offsets below; the corner radius is the shorter side
		// divided by 2.5, so a 100×40 px box gets r = 16.
		double scale = pageBox.getZoomScale();

		// 矩形圆角的半径
		double r = Math.min((x2 - x1) / 2.5, (y2 - y1) / 2.5);

		// 清除属性，便于重画
		path.getElements().clear();
		// 画矩形移动框
		drawRoundedRect(path, x1, y1, x2 - x1, y2 - y1, r);

		// 矩形框左上角显示标签
		snLabel.autosize();
		snLabel.toFront();
		double snLabelWid = snLabel.getWidth();
		double snLabelHei = snLabel.getHeight();
		snLabel.setLayoutX(x1 - snLabelWid * 0.6);
		// 60% of the label's width and height lies left of and above the rectangle's corner.
		snLabel.setLayoutY(y1 - snLabelHei * 0.6);

		// 箭头有效才画箭头
		if (!allValid(arrowX, arrowY)) {
			// Without an arrow point, only the rectangle and label are drawn, and the handles are
			// not repositioned.
			return;
		}

		// 箭头坐标转换
		double posArrowX = snapToPixel(
				pageBox.convertPosition(arrowX + offsetX, true, PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL));
		double posArrowY = snapToPixel(
				pageBox.convertPosition(arrowY + offsetY, false, PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL));

		// 箭头在矩形中线右侧时从右边出发, 否则从左边出发
		double startX = posArrowX > x1 + (x2 - x1) / 2 ? x2 : x1;
		double dx = posArrowX > x1 + (x2 - x1) / 2 ? 5 * scale : -5 * scale;

		// 起点位于矩形竖直方向的中点
		double startY = y1 + (y2 - y1) / 2;
		// 横线位于起点与箭头之间的中点
		double horLineY = startY + (posArrowY - startY) / 2;
		// The sign points the arrowhead along the final vertical leg: an arrow below with scale 1
		// gives extend 5, with wings at (ax-2.5, ay-5) and (ax+2.5, ay-5).
		double extend = (posArrowY > startY ? 5 : -5) * scale;

		path.getElements().addAll(new MoveTo(startX, startY), new LineTo(startX + dx, horLineY));
		// 画带圆角的中间折线
		drawPolygonWithRoundedCorners(path, 5 * scale, new Point2D(startX + dx, horLineY), new Point2D(posArrowX,
				horLineY), new Point2D(posArrowX, posArrowY));
		// 画箭头
		path.getElements().addAll(new MoveTo(posArrowX - extend / 2, posArrowY - extend),
				new LineTo(posArrowX, posArrowY), new LineTo(posArrowX + extend / 2, posArrowY - extend));

		// 选中的笔画
		updateThickPath(thickPath, path, pageBox.getZoomScale());

		// 调整手柄
		AdjustHandle arrowPointHandle = getAdjustHandleByName("MoveArrowPoint");
		if (arrowPointHandle != null) {
			// The anchor depends on whether the arrow points down or up.
			setAdjustHandlePosition(arrowPointHandle, posArrowY > startY ? Pos.BOTTOM_CENTER : Pos.TOP_CENTER, posArrowX,
					posArrowY);
		}
		AdjustHandle moveHandle = getAdjustHandleByName("Move");
		if (moveHandle != null) {
			setAdjustHandlePosition(moveHandle, Pos.CENTER, x1, y1);
		}
		AdjustHandle resizeHandle = getAdjustHandleByName("Resize");
		if (resizeHandle != null) {
			setAdjustHandlePosition(resizeHandle, Pos.CENTER, x2, y2);
		}
	}

	@Override
	protected Point2D getReplyDisplayPosition() {
		// Replies appear at the rectangle's bottom-left corner, in content points.
		return new Point2D(x, y + height);
	}

}
