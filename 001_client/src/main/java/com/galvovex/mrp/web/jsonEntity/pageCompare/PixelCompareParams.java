/*
 * Holds one page pair's pixel-compare settings. The threshold of each new object is seeded from a
 * class-wide default that can be changed at runtime.
 */
package com.galvovex.mrp.web.jsonEntity.pageCompare;

/**
 * 一个页面对的像素比对参数：上层（新版）页的对齐方式、偏移量（pt）及差异阈值。
 */
public class PixelCompareParams {
    /**
     * volatile makes a default set on one thread visible to objects constructed later on other
     * threads.
     */
    private static volatile float defaultThreshold = 0.5f;

    private PageAlignment pageAlignment = PageAlignment.CENTER;
    private double pageXOffset;
    private double pageYOffset;
    /**
     * The default is copied when the object is created. A later setDefaultThreshold call does not
     * change objects that already exist, for example 0.5 stays 0.5.
     */
    private float threshold = defaultThreshold;

    /**
     * 此后新建的参数对象使用的阈值。
     */
    public static void setDefaultThreshold(float threshold) {
        defaultThreshold = threshold;
    }

    public PageAlignment getPageAlignment() {
        return pageAlignment;
    }

    public void setPageAlignment(PageAlignment pageAlignment) {
        this.pageAlignment = pageAlignment;
    }

    public double getPageXOffset() {
        return pageXOffset;
    }

    public void setPageXOffset(double pageXOffset) {
        this.pageXOffset = pageXOffset;
    }

    public double getPageYOffset() {
        return pageYOffset;
    }

    public void setPageYOffset(double pageYOffset) {
        this.pageYOffset = pageYOffset;
    }

    public float getThreshold() {
        return threshold;
    }

    public void setThreshold(float threshold) {
        this.threshold = threshold;
    }
}
