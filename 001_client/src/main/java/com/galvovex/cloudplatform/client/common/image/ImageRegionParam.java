/*
 * Describes which part of a page image to fetch from the native loader and at what output size. x,
 * y, w and h are fractions of the image from 0 to 1, while rw and rh are output pixels.
 * NativeImageLoader multiplies the fractions by the image's pixel size. It treats a zero rw or rh
 * as a request for the whole image's proportions scaled to at most 1000 pixels per side.
 * calcPageBoxImageRegion builds a value from a page box's visible rectangle and zoom.
 */
package com.galvovex.cloudplatform.client.common.image;

import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.PageBox;
import com.galvovex.mrp.web.jsonEntity.client.ResourceFilePage;

import java.util.Objects;

import javafx.geometry.Rectangle2D;

public class ImageRegionParam {
    /**
     * The zero output size leaves the size to the native loader, so this fetches the full image at
     * no more than 1000 pixels on its longer side.
     */
    public static final ImageRegionParam WHOLE_IMAGE = new ImageRegionParam(0, 0, 1, 1, 0, 0);

    /**
     * Null lets the loader choose between triangle and point filtering according to how much the
     * region shrinks.
     */
    private FilterType filterType=null;
    private double x, y, w, h;
    private int rw, rh;

    public ImageRegionParam(double x, double y, double w, double h, int rw, int rh) {
        this(null, x, y, w, h, rw, rh);
    }

    public ImageRegionParam(FilterType filterType, double x, double y, double w, double h, int rw, int rh) {
        this.filterType = filterType;
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
        this.rw = rw;
        this.rh = rh;
    }

    public FilterType getFilterType() {
        return filterType;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getW() {
        return w;
    }

    public double getH() {
        return h;
    }

    public int getRw() {
        return rw;
    }

    public int getRh() {
        return rh;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ImageRegionParam that = (ImageRegionParam) o;
        return Double.compare(that.x, x) == 0 &&
                Double.compare(that.y, y) == 0 &&
                Double.compare(that.w, w) == 0 &&
                Double.compare(that.h, h) == 0 &&
                rw == that.rw &&
                rh == that.rh;
    }

    @Override
    public int hashCode() {
        return Objects.hash(x, y, w, h, rw, rh);
    }

    @Override
    public String toString() {
        return "ImageRegionParam{" +
                "x=" + x +
                ", y=" + y +
                ", w=" + w +
                ", h=" + h +
                ", rw=" + rw +
                ", rh=" + rh +
                '}';
    }

    /**
     * Returns WHOLE_IMAGE when there is no page or no visible rectangle for the chosen half; top
     * selects index 0 of the page box's visible rectangles and otherwise index 1. The output size
     * is the visible fraction times the page size in points times the zoom, rounded half up: a
     * 0.5-wide rectangle on a 600 pt page at zoom 2 gives rw 600.
     */
    public static ImageRegionParam calcPageBoxImageRegion(PageBox pageBox, ResourceFilePage page, boolean top) {
        if ( page == null ) return WHOLE_IMAGE;
        Rectangle2D[] pageImageVisibleRect = pageBox.getPageImageVisibleRect();
        Rectangle2D rect = pageImageVisibleRect[top ? 0 : 1];
        if ( rect == null ) return WHOLE_IMAGE;

        double pageWidth = page.getPageWidthInPt();
        double pageHeight = page.getPageHeightInPt();
        double scale = pageBox.getZoomScale();
        int rw = (int)(rect.getWidth() * pageWidth * scale + 0.5);
        int rh = (int)(rect.getHeight() * pageHeight * scale + 0.5);
        return new ImageRegionParam(rect.getMinX(), rect.getMinY(), rect.getWidth(), rect.getHeight(),
                rw, rh);
    }
}
