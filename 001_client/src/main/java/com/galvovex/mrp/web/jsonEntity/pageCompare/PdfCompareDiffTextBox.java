/*
 * Extends the difference box with its page number and text, and links it to its counterpart box.
 */
package com.galvovex.mrp.web.jsonEntity.pageCompare;

/**
 * 差异列表中的一处差异：本框为新版页上的框，tplBox 为旧版页上对应的框。
 */
public class PdfCompareDiffTextBox extends PdfCompareDefectBox {
    private int pageNo;
    private String diffText;
    /**
     * tplBox reuses this class, so the old-page side also carries its own page number and text. It
     * may be null when nothing is linked.
     */
    private PdfCompareDiffTextBox tplBox;

    public int getPageNo() {
        return pageNo;
    }

    public void setPageNo(int pageNo) {
        this.pageNo = pageNo;
    }

    public String getDiffText() {
        return diffText;
    }

    public void setDiffText(String diffText) {
        this.diffText = diffText;
    }

    public PdfCompareDiffTextBox getTplBox() {
        return tplBox;
    }

    public void setTplBox(PdfCompareDiffTextBox tplBox) {
        this.tplBox = tplBox;
    }
}
