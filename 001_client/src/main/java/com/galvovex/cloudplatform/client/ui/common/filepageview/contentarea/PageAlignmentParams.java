/*
 * Holds a page alignment and an x and y offset, set once in the constructor and only read
 * afterwards, since there are no setters.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea;

import com.galvovex.mrp.web.jsonEntity.pageCompare.PageAlignment;

public class PageAlignmentParams {
    /**
     * Shared default: CENTER alignment with no shift on either axis. It can be reused anywhere
     * because the fields are final and nothing changes them.
     */
    public static final PageAlignmentParams DEFAULT = new PageAlignmentParams(PageAlignment.CENTER, 0.0, 0.0);
    private final PageAlignment pageAlignment;
    private final double pageXOffset;
    private final double pageYOffset;

    public PageAlignmentParams(PageAlignment pageAlignment, double pageXOffset, double pageYOffset) {
        this.pageAlignment = pageAlignment;
        this.pageXOffset = pageXOffset;
        this.pageYOffset = pageYOffset;
    }

    public PageAlignment getPageAlignment() {
        return pageAlignment;
    }

    public double getPageXOffset() {
        return pageXOffset;
    }

    public double getPageYOffset() {
        return pageYOffset;
    }

}
