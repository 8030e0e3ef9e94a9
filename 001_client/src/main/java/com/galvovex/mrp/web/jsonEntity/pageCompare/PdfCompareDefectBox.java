/*
 * One difference box on a compared page, holding its position, size, kind code and side flag as
 * mutable fields.
 */
package com.galvovex.mrp.web.jsonEntity.pageCompare;

/**
 * 文字比对的一处差异框，坐标为结果 dpi 下的像素值。
 * type: -2/-1 缺少文字, 0 文字错误, 1 多余文字, 2 字体改变, 3 插图改变。
 * tpl 为 true 表示该框位于旧版（模板）页上。
 */
public class PdfCompareDefectBox {
    /**
     * x, y, w and h are pixels at the owning PdfComparePageResult's dpi. Converting to points
     * multiplies by 72 and divides by that dpi. For example, 300 px at 150 dpi is 144 pt.
     */
    private int x;
    private int y;
    private int w;
    private int h;
    private int type;
    private boolean tpl;

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

    public int getW() {
        return w;
    }

    public void setW(int w) {
        this.w = w;
    }

    public int getH() {
        return h;
    }

    public void setH(int h) {
        this.h = h;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isTpl() {
        return tpl;
    }

    public void setTpl(boolean tpl) {
        this.tpl = tpl;
    }
}
