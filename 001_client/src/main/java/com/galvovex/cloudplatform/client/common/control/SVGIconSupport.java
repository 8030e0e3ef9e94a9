/*
 * Turns any Region into an icon by using an SVGPath, looked up by name, as the region's shape and
 * letting CSS background color fill it. SVGIcon and SVGIconButton each create one for themselves.
 * The path's natural size is measured whenever the name changes. The region's preferred size is
 * bound to that size times the scale property, so changing either the icon or the scale resizes
 * the region. Color is applied as an inline background-color style.
 */
package com.galvovex.cloudplatform.client.common.control;

import com.galvovex.cloudplatform.client.common.svgicon.SVGIconManager;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.scene.shape.SVGPath;

public class SVGIconSupport {

    /**
     * The region this helper shapes, styles and sizes.
     */
    private Region region;
    /**
     * 用作区域形状的图标路径
     */
    private SVGPath svgPath = new SVGPath();

    // 原始svgPath的大小(scale = 1)，如果设置了scale则固定长宽伸缩
    private DoubleProperty pathWidth = new SimpleDoubleProperty(0.0);
    private DoubleProperty pathHeight = new SimpleDoubleProperty(0.0);

    public SVGIconSupport(Region region, String styleClass) {
        this.region = region;
        // scaleShape stretches the path to the region's bounds, so the bound preferred size sets
        // the drawn icon size.
        this.region.setScaleShape(true);
        this.region.setShape(svgPath);
        this.region.getStylesheets().add(getClass().getResource("/css/control/SVGIcon.css").toExternalForm());
        this.region.getStyleClass().add(styleClass);

        // Example: a path measuring 16 x 16 at scale 1.5 gives a preferred size of 24 x 24.
        region.prefWidthProperty().bind(scaleProperty().multiply(pathWidth));
        region.prefHeightProperty().bind(scaleProperty().multiply(pathHeight));
    }

    private StringProperty iconName;
    /**
     * The name of the icon; its SVG path is looked up through SVGIconManager.
     * An empty name clears the path.
     * @return iconName property
     */
    public final StringProperty iconNameProperty() {
        if (iconName == null) {
            iconName = new SimpleStringProperty(null) {
                @Override
                protected void invalidated() {
                    String name = get();
                    // Clearing the path leaves pathWidth and pathHeight at their previous values.
                    if (name == null || name.equals("")) {
                        svgPath.setContent("");
                    } else {
                        String path = SVGIconManager.getInstance().getIconPath(name);
                        svgPath.setContent(path);
                        // The path is measured after its content is set; -1 means the size is not
                        // constrained in the other dimension.
                        pathWidth.set(svgPath.prefWidth(-1));
                        pathHeight.set(svgPath.prefHeight(-1));
                    }
                }
            };
        }
        return iconName;
    }
    public final void setIconName(String value) {
        // A null argument is stored as "", so getIconName reports "" rather than null after this
        // call.
        iconNameProperty().set(value == null ? "" : value);
    }
    public final String getIconName() {
        return iconName == null ? null : iconName.get();
    }

    private DoubleProperty scale;
    /**
     * 缩放比例
     */
    public DoubleProperty scaleProperty() {
        // Created with scale 1.0 on first access; the constructor's bindings already trigger this.
        if (scale == null) scale = new SimpleDoubleProperty(1.0);
        return scale;
    }
    public double getScale() {
        return scale == null ? 1.0 : scale.get();
    }
    public void setScale(double scale) {
        scaleProperty().set(scale);
    }

    public void setColor(Color color) {
        // Color channels from 0..1 are scaled to 0..255 and rounded. For example, red 1.0, green
        // 0.5 and blue 0 give 255, 128 and 0, which is "#ff8000". Opacity is dropped.
        int r = (int)Math.round(color.getRed()*255);
        int g =(int) Math.round(color.getGreen()*255);
        int b = (int)Math.round(color.getBlue()*255);
        String hexColor = "#"+String.format("%02x%02x%02x",r,g,b);
        // setStyle replaces the region's whole inline style.
        region.setStyle("-fx-background-color:"+hexColor);
    }
}
