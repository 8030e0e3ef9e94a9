/*
 * Computes where an upper rectangle sits on a base rectangle for each alignment mode, before a
 * caller-given offset is added.
 */
package com.galvovex.mrp.web.jsonEntity.pageCompare;

/**
 * 上层页相对于底层页的对齐方式。坐标原点为底层页左上角，y 轴向下。
 */
public enum PageAlignment {
    /** 水平、垂直居中 */
    CENTER,
    /** 左边对齐，垂直居中 */
    CENTER_LEFT,
    /** 左上角对齐 */
    TOP_LEFT;

    /**
     * 将尺寸为 rectWidth × rectHeight 的矩形按本对齐方式对齐到尺寸为 baseWidth × baseHeight 的
     * 矩形上，再加上偏移量。
     *
     * @return {x, y}，矩形左上角相对于基准矩形左上角的位置，可为负数
     */
    public double[] alignRect(double baseWidth, double baseHeight, double rectWidth, double rectHeight,
                              double offsetX, double offsetY) {
        double x;
        double y;
        switch (this) {
            case CENTER:
                // Example: base 600×800, rect 500×700, CENTER gives x = 50, y = 50. Adding offset
                // (10, -5) returns {60, 45}. A rect larger than its base gives negative values.
                x = (baseWidth - rectWidth) / 2;
                y = (baseHeight - rectHeight) / 2;
                break;
            case CENTER_LEFT:
                x = 0;
                y = (baseHeight - rectHeight) / 2;
                break;
            // Only TOP_LEFT reaches this branch. It places the rect at the base's origin, so only
            // the offset moves it.
            default:
                x = 0;
                y = 0;
                break;
        }
        return new double[]{x + offsetX, y + offsetY};
    }
}
