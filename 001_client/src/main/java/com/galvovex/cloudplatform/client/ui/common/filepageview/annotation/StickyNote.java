/*
 * Shows a sticky-note annotation as a fixed-size filled icon anchored at the inherited x, y point.
 * On first layout it builds the icon from an SVG path string and adds a filled ellipse as its
 * thick path. Every layout then positions the icon, the ellipse, the label and the Move handle
 * using pixel offsets that do not scale with zoom. updateStyle fills the icon with the annotation
 * color.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.annotation;

import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.ui.AdjustHandle;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.PageBox;

import javafx.geometry.Pos;
import javafx.scene.Group;
import javafx.scene.paint.Color;
import javafx.scene.shape.Ellipse;
import javafx.scene.shape.SVGPath;

/**
 * 贴注
 */
public class StickyNote extends SimpleAnnotationBase {

	/**
	 * This is the icon outline in SVG path syntax; it is set once, and the icon is moved with
	 * layout offsets rather than by changing this string.
	 */
	private static final String STICKY_NOTE_SHAPE = "m 6.7054224,-11.294505 c 0,0.951087 -0.7635447,1.7146334 -1.7146264,1.7146334 -0.9510817,0 -1.714626,-0.7635464 -1.714626,-1.7146334 0,-0.951087 0.7635443,-1.714671 1.714626,-1.714671 0.9510817,0 1.7146264,0.763584 1.7146264,1.714671 z m 5.1438776,0 c 0,0.951087 -0.763544,1.7146334 -1.714626,1.7146334 -0.9510815,0 -1.7146255,-0.7635464 -1.7146255,-1.7146334 0,-0.951087 0.763544,-1.714671 1.7146255,-1.714671 0.951082,0 1.714626,0.763584 1.714626,1.714671 z m 5.143879,0 c 0,0.951087 -0.763545,1.7146334 -1.714627,1.7146334 -0.951082,0 -1.714626,-0.7635464 -1.714626,-1.7146334 0,-0.951087 0.763544,-1.714671 1.714626,-1.714671 0.951082,0 1.714627,0.763584 1.714627,1.714671 z m 5.143878,0 c 0,-4.742054 -5.371603,-8.573204 -12.002383,-8.573204 -6.6307805,0 -12.0023825,3.83115 -12.0023825,8.573204 0,2.6121534 1.63425315,4.9429764 4.1927968,6.5102534 -0.3482846,2.826459 -1.35294725,3.456069 -2.19686475,4.24641798 -0.1607461,0.147432 -0.3214923,0.281254 -0.2679102,0.495636 0,0 0,0 0,0 0.053582,0.201112 0.2545148,0.348166 0.4688431,0.321326 0.4018655,-0.04007 0.79033535,-0.106983 1.15201435,-0.174273 2.3040287,-0.495635 4.2999608,-1.54051198 5.8270495,-3.06760398 0.8975002,0.160663 1.8485812,0.241183 2.8264537,0.241183 6.63078,0 12.002383,-3.83115 12.002383,-8.5731664 z";
	private Ellipse thickPath;

	public StickyNote() {
	}

	@Override
	public AnnotationType getType() {
		return AnnotationType.STICKY_NOTE;
	}

	@Override
	protected void layoutInPageBox(PageBox pageBox, Group container, double offsetX, double offsetY) {
		if (path == null) {	//贴注图标用SVGPath绘制，不用initPath
			path = new SVGPath();
			path.setContent(STICKY_NOTE_SHAPE);		//初始化贴注图标
			container.getChildren().add(path);

			//创建用作厚Path的椭圆
			thickPath = new Ellipse();
			// Unmanaged means the container's layout pass leaves the ellipse where the centre and
			// radii below put it.
			thickPath.setManaged(false);
			thickPath.setStroke(null);
			thickPath.setFill(THICK_PATH_COLOR);
			container.getChildren().add(thickPath);

			updateStyle();
		}

		double x = snapToPixel(pageBox.convertPosition(getX() + offsetX, true, PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL));
		double y = snapToPixel(pageBox.convertPosition(getY() + offsetY, false, PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL));

		//通过x，y来摆放贴注图标（SVGPath）
		path.setLayoutX(x);
		path.setLayoutY(y);

		//调整thickPath的位置（Ellipse）
		thickPath.setCenterX(x + 10);
		thickPath.setCenterY(y -11.3);
		thickPath.setRadiusX(20.1);
		thickPath.setRadiusY(16.7);

		//让SN标签位于图标右上方

		//1. 获取其宽高
		snLabel.autosize();

		//2. 摆放
		snLabel.setLayoutX(Math.floor(x - snLabel.getWidth() / 2 + 25));
		// Together with the line above, this centres the label 25 px right of the anchor and 25 px
		// above it.
		snLabel.setLayoutY(Math.floor(y - snLabel.getHeight() / 2 - 25));
		snLabel.toFront();

		//调整调节按钮的位置
		AdjustHandle adjustHandle = getAdjustHandleByName("Move");
		// If there is no Move handle, positioning is skipped; otherwise the handle is centred 6 px
		// left of the anchor and 28 px above it.
		if (adjustHandle != null) {
			setAdjustHandlePosition(adjustHandle, Pos.CENTER, x - 6, y - 28);
		}
	}

	@Override
	public void updateStyle() {
		super.updateStyle();
		// path exists only after the first layout, so an earlier style update must skip it. A null
		// color falls back to red, and the stroke is cleared so the fill alone draws the icon.
		if (path != null) {
			Color color = getColor();
			if (color == null) {
				color = Color.RED;
			}
			path.setStroke(null);
			path.setFill(color);
		}
	}
}
