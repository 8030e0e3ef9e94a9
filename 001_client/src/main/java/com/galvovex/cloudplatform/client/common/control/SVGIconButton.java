package com.galvovex.cloudplatform.client.common.control;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.control.Button;

/**
 * A Button whose shape is the named SVG path, through SVGIconSupport.
 */
public class SVGIconButton extends Button {

    private SVGIconSupport svgIconSupport = new SVGIconSupport(this, "svg_icon_button");

    /**
     * remove the min width height as it affect the size calculation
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

    public final StringProperty iconNameProperty() {
        return svgIconSupport.iconNameProperty();
    }
    public final void setIconName(String value) {
        svgIconSupport.setIconName(value);
    }
    public final String getIconName() {
        return svgIconSupport.getIconName();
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
