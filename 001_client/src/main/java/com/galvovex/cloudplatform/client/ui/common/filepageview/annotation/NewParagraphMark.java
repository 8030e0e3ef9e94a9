/*
 * Draws a new-paragraph mark as a rounded outline through four corners of the inherited box x, y,
 * width, height. An arrow runs from it to (arrowX, arrowY), and the label and the Move, Resize and
 * MoveArrowPoint handles are placed around it. Both paths are created on the first layout.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.annotation;

import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.ui.AdjustHandle;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.PageBox;

import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.scene.Group;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.PathElement;

public class NewParagraphMark extends ShiftMarkBase {

	@Override
	public AnnotationType getType() {
		return AnnotationType.NEW_PARAGRAPH;
	}

	@Override
	protected void layoutInPageBox(PageBox pageBox, Group group, double offsetX, double offsetY) {
		
		if (path == null) {
			path = initPath(group);
			thickPath = initThickPath(group);
			updateStyle();
		}
		
		// Nothing is redrawn unless allValid accepts all four box values.
		if (allValid(x, y, width, height)) {
			double x1 = snapToPixel(pageBox.convertPosition(x + offsetX, true, PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL));
			double y1 = snapToPixel(pageBox.convertPosition(y + offsetY, false, PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL));
			double x2 = snapToPixel(pageBox.convertPosition(x + offsetX + width, true, PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL));
			double y2 = snapToPixel(pageBox.convertPosition(y + offsetY + height, false, PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL));
			double scale = pageBox.getZoomScale();
			// Corner radius is 40% of the smaller side, so a 50 × 20 px box gives 8.
			double r = Math.min((x2 - x1) / 2.5, (y2 - y1) / 2.5);
			path.getElements().clear();
			// Corners run top-right, top-left, bottom-left, bottom-right.
			drawPolygonWithRoundedCorners(path, r, 
					 new Point2D(x2, y1),
					 new Point2D(x1, y1),
					 new Point2D(x1, y2),
					 new Point2D(x2, y2));
			snLabel.autosize();
			snLabel.toFront();
			double snLabelWid = snLabel.getWidth();
			double snLabelHei = snLabel.getHeight();
			// The label sits over the top-left corner, shifted up and left by 60% of its own size.
			snLabel.setLayoutX(Math.round(x1 - snLabelWid * 0.6));
			snLabel.setLayoutY(Math.round(y1 - snLabelHei * 0.6));
			if (allValid(arrowX, arrowY)) {
				double posArrowX = snapToPixel(pageBox.convertPosition(arrowX + offsetX, true, PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL));
				double posArrowY = snapToPixel(pageBox.convertPosition(arrowY + offsetY, false, PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL));
				// extend is -5·scale when the arrow lies right of x1, which puts the head's wings
				// behind the tip; at scale 2 that is 10 px.
				double extend = (posArrowX > x1 ? -5 : 5) * scale;
				// Runs from the left edge's midpoint to 5·scale left of the box at arrow height,
				// then across to the tip, then the two head lines and a bar through the tip.
				path.getElements().addAll(
						new MoveTo(x1, y1 + (y2 - y1) / 2),
						new LineTo(x1 - 5 * scale, posArrowY),
						new LineTo(posArrowX, posArrowY),
						new MoveTo(posArrowX + extend, posArrowY - extend / 2),
						new LineTo(posArrowX, posArrowY),
						new LineTo(posArrowX + extend, posArrowY + extend / 2),
						new MoveTo(posArrowX, posArrowY - extend / 2),
						new LineTo(posArrowX, posArrowY + extend / 2));
				// The thick path and all three handles are updated only when the arrow point is
				// valid.
				updateThickPath(thickPath, path, pageBox.getZoomScale());
				
				AdjustHandle arrowPointHandle = getAdjustHandleByName("MoveArrowPoint");
				if (arrowPointHandle != null) {
					setAdjustHandlePosition(arrowPointHandle, Pos.CENTER_RIGHT, posArrowX, posArrowY);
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
		}
	}

	@Override
	protected Point2D getReplyDisplayPosition() {
		// At the box's left edge, 5 points below its bottom.
		return new Point2D(x, y + height + 5);
	}
}
