/*
 * Holds one differing page of a comparison report: its page number, the difference count parsed
 * from the report (0 for pixel-mode reports), and the left and right page contents, which are set
 * after construction.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.compare.report;

/** 页码差异信息 */
public class PageDiffInfo {
    private int pageNo;             // 页码
    private int count;              // 组件差异数
    private DiffReportPage[] pages;  // 左右两页

    public PageDiffInfo(int pageNo, int count, DiffReportPage... pages) {
        this.pageNo = pageNo;
        this.count = count;
        this.pages = pages;
    }

    public int getPageNo() {
        return pageNo;
    }

    public int getCount() {
        return count;
    }

    public DiffReportPage[] getPages() {
        return pages;
    }

    public void setPages(DiffReportPage[] pages) {
        this.pages = pages;
    }
}
