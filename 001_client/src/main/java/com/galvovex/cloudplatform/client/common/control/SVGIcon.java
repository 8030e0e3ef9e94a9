package com.galvovex.cloudplatform.client.common.control;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;

/**
 * 用SVGPath渲染矢量图标的自定义控件
 *
 */
public class SVGIcon extends Region {

    private SVGIconSupport svgIconSupport = new SVGIconSupport(this, "svg_icon");

    /**
     * remove the region min width height as it affect the size calculation
     * @param width  the width to use in the computation, if content bias is HORIZONTAL
     * @return double
     */
    @Override
    protected double computeMinHeight(double width) {
        return -1;
    }

    @Override
    protected double computeMinWidth(double height) {
        return -1;
    }

    /**
     * The name of the icon; its SVG path is looked up through SVGIconManager.
     * @return iconName property
     */
    public final StringProperty iconNameProperty() {
        return svgIconSupport.iconNameProperty();
    }
    public final void setIconName(String value) {
        svgIconSupport.setIconName(value);
    }
    public final String getIconName() {
        return svgIconSupport.getIconName();
    }
    public final void setColor(Color color) {
        svgIconSupport.setColor(color);
    }

    public DoubleProperty scaleProperty() {
        return svgIconSupport.scaleProperty();
    }
    public double getScale() {
        return svgIconSupport.getScale();
    }
    public void setScale(double scale) {
        svgIconSupport.setScale(scale);
    }
}
