/*
 * Draws an ellipse inscribed in the annotation's rectangle, plus a larger filled ellipse in
 * THICK_PATH_COLOR that extends beyond it. It also places a serial-number label on the outline and
 * the adjust handles laid out by the rectangular base. The first layout creates the nodes; later
 * layouts only update their geometry.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.annotation;

import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.PageBox;

import javafx.geometry.Point2D;
import javafx.scene.Group;
import javafx.scene.shape.Ellipse;

/**
 * 椭圆
 *
 */
public class EllipseAnnotation  extends RectangularAnnotation {
    /**
     * The outline ellipse. It is null until the first layout, so it also marks whether the nodes
     * exist yet.
     */
    private Ellipse ellipse = null;
    /**
     * A filled ellipse with no stroke, styled once when created; updateStyle does not change it.
     */
    private Ellipse thickPath = null;

    @Override
    public AnnotationType getType() {
        return AnnotationType.ELLIPSE;
    }

    @Override
    public void layoutInPageBox(PageBox pageBox, Group group, double offsetX, double offsetY) {
        // 在第一次调用时创建所有界面对象

        if(ellipse == null ) {
            ellipse = new Ellipse();
            ellipse.setManaged(false);
            group.getChildren().add(ellipse);

            thickPath = new Ellipse();
            thickPath.setManaged(false);
            thickPath.setStroke(null);
            thickPath.setFill(PageAnnotation.THICK_PATH_COLOR);
            group.getChildren().add(thickPath);

            updateStyle();
        }

        // 调整椭圆线

        double x1 = snapToPixel(pageBox.convertPosition(getX() + offsetX, true, PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL));
        double y1 = snapToPixel(pageBox.convertPosition(getY() + offsetY, false, PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL));
        double x2 = snapToPixel(pageBox.convertPosition(getX() + offsetX + getWidth(), true, PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL));
        double y2 = snapToPixel(pageBox.convertPosition(getY() + offsetY + getHeight(), false, PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL));

        ellipse.setCenterX(x1 + (x2 - x1) / 2.0);
        ellipse.setCenterY(y1 + (y2 - y1) / 2.0);
        // Math.abs keeps the radii positive when width or height is negative and the converted
        // corners come out swapped.
        ellipse.setRadiusX(Math.abs(x2 - x1) / 2);
        ellipse.setRadiusY(Math.abs(y2 - y1) / 2);

        // 调整突出在外的椭圆线
        double thickWidth = 15.0 * pageBox.getZoomScale();
        thickPath.setCenterX(ellipse.getCenterX());
        thickPath.setCenterY(ellipse.getCenterY());
        thickPath.setRadiusX(ellipse.getRadiusX() + thickWidth );
        thickPath.setRadiusY(ellipse.getRadiusY() + thickWidth );

        // 注释标号的位置在椭圆上
        double radiusX = ellipse.getRadiusX();
        double radiusY = ellipse.getRadiusY();
        // theta points from the centre toward the rectangle's upper-right corner, and r is the
        // ellipse's polar radius in that direction. With radii 40 and 30, cos 0.8 and sin 0.6 give
        // r ≈ 35.36. That puts the label centre 28.28 right of and 21.21 above the centre, exactly
        // on the outline.
        double theta = Math.atan2(radiusY, radiusX);

        double cosTheta = Math.cos(theta);
        double sinTheta = Math.sin(theta);
        double r = (radiusX * radiusY) / Math.sqrt((radiusY * cosTheta * (radiusY * cosTheta)) + (radiusX * sinTheta * (radiusX * sinTheta)));

        double labelCenterX = ellipse.getCenterX() + r * cosTheta;
        double labelCenterY = ellipse.getCenterY() - r * sinTheta;

        snLabel.autosize();
        snLabel.setLayoutX(Math.floor(labelCenterX -  snLabel.getWidth() / 2));
        snLabel.setLayoutY(Math.floor(labelCenterY -  snLabel.getHeight() / 2));
        snLabel.toFront();

        // 调整按钮

        layoutAdjustHandles(pageBox, offsetX, offsetY);
    }

    @Override
    public void updateStyle() {
        super.updateStyle();
        updateStrokeAndColor(ellipse);
    }

    @Override
    protected Point2D getReplyDisplayPosition() {
        // The rectangle's bottom-left corner, given in content coordinates with no page offset or
        // pixel conversion.
        return new Point2D(getX(), getY() + getHeight());
    }
}
