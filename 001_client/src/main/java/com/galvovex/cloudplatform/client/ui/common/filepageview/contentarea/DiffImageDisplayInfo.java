/*
 * For one diff box on a page, works out a margin around the box clipped to the page edges, then
 * turns box plus margin into a fractional region and an output pixel size for the image loader.
 * Lengths are in page points, from the page width and height. The insets are computed on first use
 * and cached; setDiffAreaScale clears the cache, while zoomScale only affects the output size and
 * is read on every call.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea;

import com.galvovex.cloudplatform.client.common.image.FilterType;
import com.galvovex.cloudplatform.client.common.image.ImageRegionParam;
import com.galvovex.mrp.web.jsonEntity.client.ResourceFilePage;

import javafx.geometry.Insets;
import javafx.geometry.Rectangle2D;

class DiffImageDisplayInfo {

    private final ResourceFilePage page;
    private final int diffType;
    private final Rectangle2D diffBoxRect;

    //差异区域周围边距的缩放比例。
    private double diffAreaScale;
    /**
     * Pixels per point for the output image in getImageLoadParams.
     */
    private double zoomScale;
    /**
     * Cached result of getInsets; null means it must be computed again.
     */
    private Insets insets;

    public DiffImageDisplayInfo(ResourceFilePage page, int diffType, Rectangle2D diffBoxRect,
                                double zoomScale, double diffAreaScale) {
        this.page = page;
        this.diffType = diffType;
        this.diffBoxRect = diffBoxRect;
        this.diffAreaScale = diffAreaScale;
        this.zoomScale = zoomScale;
    }

    public ResourceFilePage getPage() {
        return page;
    }

    public int getDiffType() {
        return diffType;
    }

    public Rectangle2D getDiffBoxRect() {
        return diffBoxRect;
    }

    /**
     * The wanted margin is 30 times diffAreaScale on each side and 10 times diffAreaScale above
     * and below, cut at the page edges. Example: scale 1, page width 600, box x 10 and width 100
     * gives left inset 10 and right 30.
     */
    public Insets getInsets() {
        if (insets == null) {

            double pageWidthInPt = page.getPageWidthInPt();
            double pageHeightInPt = page.getPageHeightInPt();
            double horMargin = 30 * diffAreaScale;
            double verMargin = 10 * diffAreaScale;

            double x = diffBoxRect.getMinX();
            double y = diffBoxRect.getMinY();
            double w = diffBoxRect.getWidth();
            double h = diffBoxRect.getHeight();

            double x1 = Math.max(0, x - horMargin);
            double y1 = Math.max(0, y - verMargin);
            double x2 = Math.min(pageWidthInPt, x + w + horMargin);
            double y2 = Math.min(pageHeightInPt, y + h + verMargin);

            insets = new Insets(y - y1, x2 - (x + w), y2 - (y + h), x - x1);
        }
        return insets;
    }

    public double getZoomScale() {
        return zoomScale;
    }

    public void setZoomScale(double zoomScale) {
        this.zoomScale = zoomScale;
    }

    public void setDiffAreaScale(double diffAreaScale) {
        this.diffAreaScale = diffAreaScale;
        // Clears the cached insets so the next getInsets uses the new scale.
        this.insets = null;
    }

    /**
     * The region is the box grown by the insets, given as fractions of the page size. Output size
     * is points times zoomScale, rounded to nearest. Example: page 600 wide, box x 10, 100 by 20,
     * insets 10, 30, 10 top and bottom, zoomScale 2: region 140 by 40 points, x 0, output 280 by
     * 80 pixels.
     */
    public PageBoxImageLoader.PageAndParam getImageLoadParams() {
        Insets insets = getInsets();
        double pageWidthInPt = page.getPageWidthInPt();
        double pageHeightInPt = page.getPageHeightInPt();

        //图像区域的宽度和高度，相对页面单位的比例范围。
        double widInPt = diffBoxRect.getWidth() + insets.getLeft() + insets.getRight();
        double heiInPt = diffBoxRect.getHeight() + insets.getTop() + insets.getBottom();
        double x = (diffBoxRect.getMinX() - insets.getLeft()) / pageWidthInPt;
        double y = (diffBoxRect.getMinY() - insets.getTop()) / pageHeightInPt;
        double w = widInPt / pageWidthInPt;
        double h = heiInPt / pageHeightInPt;

        //图像的输出尺寸
        int resultImgWidth = (int) (widInPt * zoomScale + 0.5);
        int resultImgHeight = (int) (heiInPt * zoomScale + 0.5);

        return new PageBoxImageLoader.PageAndParam(page,
                new ImageRegionParam(
                        FilterType.TriangleFilter,
                        x, y, w, h,
                        resultImgWidth, resultImgHeight));
    }
}
