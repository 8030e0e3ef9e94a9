/*
 * Describes one old/new page pair sent for pixel comparison. Each side is identified by a page uid
 * and page number, and the two page sizes are in points. The alignment and x/y offsets position
 * the new page over the old one. Every field is a mutable value with a plain accessor, and no
 * field is checked or derived from another.
 */
package com.galvovex.mrp.web.jsonEntity.pageCompare;

/**
 * 提交服务器进行像素比对的一个页面对。页 1 为旧版页，页 2 为新版页，尺寸单位 pt；
 * 对齐方式及偏移量为新版页相对旧版页的位置。
 */
public class PixelComparePagePair {
    /**
     * pagePairUid names the pair itself, while the two page uids below name the individual pages.
     */
    private String pagePairUid;
    private String oldFilePageUid;
    private int oldFilePageNo;
    private String newFilePageUid;
    private int newFilePageNo;
    /**
     * Page 1 is the old page and serves as the base. Passing these sizes to
     * PageAlignment.alignRect with page 1 as the base works as follows. With CENTER, page 1 at
     * 595×842 and page 2 at 585×832, the call returns {5, 5}.
     */
    private double page1Width;
    private double page1Height;
    private double page2Width;
    private double page2Height;
    /**
     * There is no default, so a pair built without a setter call has a null alignment.
     */
    private PageAlignment pageAlignment;
    /**
     * The offsets are added after alignment, in points. A positive y moves the new page down,
     * because the y axis points downwards.
     */
    private double pageXOffset;
    private double pageYOffset;

    public String getPagePairUid() {
        return pagePairUid;
    }

    public void setPagePairUid(String pagePairUid) {
        this.pagePairUid = pagePairUid;
    }

    public String getOldFilePageUid() {
        return oldFilePageUid;
    }

    public void setOldFilePageUid(String oldFilePageUid) {
        this.oldFilePageUid = oldFilePageUid;
    }

    public int getOldFilePageNo() {
        return oldFilePageNo;
    }

    public void setOldFilePageNo(int oldFilePageNo) {
        this.oldFilePageNo = oldFilePageNo;
    }

    public String getNewFilePageUid() {
        return newFilePageUid;
    }

    public void setNewFilePageUid(String newFilePageUid) {
        this.newFilePageUid = newFilePageUid;
    }

    public int getNewFilePageNo() {
        return newFilePageNo;
    }

    public void setNewFilePageNo(int newFilePageNo) {
        this.newFilePageNo = newFilePageNo;
    }

    public double getPage1Width() {
        return page1Width;
    }

    public void setPage1Width(double page1Width) {
        this.page1Width = page1Width;
    }

    public double getPage1Height() {
        return page1Height;
    }

    public void setPage1Height(double page1Height) {
        this.page1Height = page1Height;
    }

    public double getPage2Width() {
        return page2Width;
    }

    public void setPage2Width(double page2Width) {
        this.page2Width = page2Width;
    }

    public double getPage2Height() {
        return page2Height;
    }

    public void setPage2Height(double page2Height) {
        this.page2Height = page2Height;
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
}
