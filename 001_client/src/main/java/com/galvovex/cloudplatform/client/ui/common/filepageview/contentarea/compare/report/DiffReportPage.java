/*
 * Holds the data for one page of a diff report: its size, the preview image URL, the difference
 * shapes drawn on it, and padding and translate values kept as preformatted strings.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.compare.report;

import java.util.List;

public class DiffReportPage {
    private int width;
    private int height;
    private String prevImgUrl;
    private List<SvgPathInfo> diffShapes;
    private String padding;
    private String translate;

    public DiffReportPage(int width, int height, String prevImgUrl, List<SvgPathInfo> diffShapes, String padding, String translate) {
        this.width = width;
        this.height = height;
        this.prevImgUrl = prevImgUrl;
        this.diffShapes = diffShapes;
        this.padding = padding;
        this.translate = translate;
    }

    /**
     * The size is stored as int but returned as double.
     */
    public double getWidth() {
        return width;
    }

    public double getHeight() {
        return height;
    }

    public String getPrevImgUrl() {
        return prevImgUrl;
    }

    public List<SvgPathInfo> getDiffShapes() {
        return diffShapes;
    }

    public String getPadding() {
        return padding;
    }

    public String getTranslate() {
        return translate;
    }
}
