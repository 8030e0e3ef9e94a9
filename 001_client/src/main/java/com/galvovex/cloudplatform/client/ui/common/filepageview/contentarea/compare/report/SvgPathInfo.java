/*
 * Holds one SVG path's outline data and its fill, stroke and transform attributes, all kept as
 * strings exactly as passed to the constructor and only readable afterwards.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.compare.report;

public class SvgPathInfo {
    private String pathData;
    private String fill;
    private String fillOpacity;
    private String stroke;
    private String strokeOpacity;
    private String strokeWidth;
    private String transform;

    /**
     * Stores each value without parsing or checking it, so a null or malformed attribute comes
     * back unchanged from its getter.
     */
    public SvgPathInfo(String pathData, String fill, String fillOpacity, String stroke, String strokeOpacity, String strokeWidth, String transform) {
        this.pathData = pathData;
        this.fill = fill;
        this.fillOpacity = fillOpacity;
        this.stroke = stroke;
        this.strokeOpacity = strokeOpacity;
        this.strokeWidth = strokeWidth;
        this.transform = transform;
    }

    public String getTransform() {
        return transform;
    }

    public String getPathData() {
        return pathData;
    }

    public String getFill() {
        return fill;
    }

    public String getFillOpacity() {
        return fillOpacity;
    }

    public String getStroke() {
        return stroke;
    }

    public String getStrokeOpacity() {
        return strokeOpacity;
    }

    public String getStrokeWidth() {
        return strokeWidth;
    }
}
