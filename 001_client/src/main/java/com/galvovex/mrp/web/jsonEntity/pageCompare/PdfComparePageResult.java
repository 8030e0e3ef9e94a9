/*
 * Pairs a resolution with the difference boxes measured at it for one compared page.
 */
package com.galvovex.mrp.web.jsonEntity.pageCompare;

import java.util.ArrayList;
import java.util.List;

/**
 * 单页文字比对结果（tpl_page_N.json / test_page_N.json）。新建的对象表示没有差异。
 */
public class PdfComparePageResult {
    /** 比对图的 dpi，差异框坐标以此为准 */
    private int dpi = 72;
    /**
     * Starts as an empty list so a new result reads as having no differences. setBoxes can still
     * replace it with null.
     */
    private List<PdfCompareDefectBox> boxes = new ArrayList<>();

    public int getDpi() {
        return dpi;
    }

    public void setDpi(int dpi) {
        this.dpi = dpi;
    }

    public List<PdfCompareDefectBox> getBoxes() {
        return boxes;
    }

    public void setBoxes(List<PdfCompareDefectBox> boxes) {
        this.boxes = boxes;
    }
}
