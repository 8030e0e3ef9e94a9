/*
 * Draws a rectangle annotation as two unmanaged JavaFX rectangles: the visible outline and a
 * larger filled band around it. Both nodes are created on the first layout. Every later layout
 * converts the stored content-point box to page-box pixels, resizes both rectangles, centres the
 * serial-number label on the top-right corner and places the inherited move and resize handles.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.annotation;

import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.PageBox;

import javafx.geometry.Point2D;
import javafx.scene.Group;
import javafx.scene.shape.Rectangle;

public class RectangleAnnotation extends RectangularAnnotation {

    private Rectangle rect = null;
    private Rectangle thickPath = null;

    @Override
    public AnnotationType getType() {
        return AnnotationType.RECTANGLE;
    }

    @Override
    public void layoutInPageBox(PageBox pageBox, Group group, double oriX, double oriY) {
        // The nodes are built and added to the group only once; later layouts just reposition
        // them, so updateStyle runs here once the outline exists.
        if (rect == null) {
            rect = new Rectangle();
            rect.setManaged(false);
            group.getChildren().add(rect);

            thickPath = new Rectangle();
            thickPath.setManaged(false);
            thickPath.setStroke(null);
            thickPath.setFill(THICK_PATH_COLOR);
            group.getChildren().add(thickPath);

            updateStyle();
        }

        // Both corners go through the same conversion and pixel snapping, so the outline edges
        // land on whole pixels.
        double x1 = snapToPixel(pageBox.convertPosition(getX() + oriX, true, PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL));
        double y1 = snapToPixel(pageBox.convertPosition(getY() + oriY, false, PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL));
        double x2 = snapToPixel(pageBox.convertPosition(getX() + oriX + this.getWidth(), true, PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL));
        double y2 = snapToPixel(pageBox.convertPosition(getY() + oriY + this.getHeight(), false, PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL));

        rect.setX(x1);
        rect.setY(y1);
        // Math.abs keeps the size non-negative even if a converted corner ends up left of or above
        // the other.
        rect.setWidth(Math.abs(x2 - x1));
        rect.setHeight(Math.abs(y2 - y1));

        // The band reaches 15 units times the zoom past every side. At zoom 2, ts is 30, so a
        // 100x50 outline gets a 160x110 band whose corner is 30 pixels up and left of it.
        double ts = 15.0 * pageBox.getZoomScale();
        thickPath.setX(x1 - ts);
        thickPath.setY(y1 - ts);
        thickPath.setWidth(rect.getWidth() + ts * 2);
        thickPath.setHeight(rect.getHeight() + ts * 2);

        snLabel.autosize();

        // Centres the serial-number label on the outline's top-right corner, and toFront keeps it
        // above both rectangles.
        snLabel.setLayoutX(Math.floor(rect.getX() + rect.getWidth() - snLabel.getWidth() / 2.0));
        snLabel.setLayoutY(Math.floor(rect.getY() - snLabel.getHeight() / 2.0));
        snLabel.toFront();

        layoutAdjustHandles(pageBox, oriX, oriY);
    }

    @Override
    public void updateStyle() {
        super.updateStyle();
        updateStrokeAndColor(rect);
    }

    @Override
    protected Point2D getReplyDisplayPosition() {
        // Replies are shown 3 units below the bottom-left corner, in the same coordinates as getX
        // and getY.
        return new Point2D(getX(), getY() + getHeight() + 3.0);
    }
}
