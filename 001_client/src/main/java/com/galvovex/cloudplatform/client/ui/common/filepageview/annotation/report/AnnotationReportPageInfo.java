/*
 * Wraps one document page for a report, together with its preview image URL, the report
 * annotations placed on it, and optional padding around the page. The size getters round the
 * page's point sizes to whole numbers, with or without the padding added. getPadding gives the
 * same padding as percentages, so it scales with the rendered width.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.report;

import com.galvovex.mrp.web.jsonEntity.client.ResourceFilePage;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javafx.geometry.Insets;

public class AnnotationReportPageInfo {

    private final ResourceFilePage page;
    private final String prevImgUrl;
    private final List<AnnotationReportAnnotationInfo> annotations = new ArrayList<>();
    /**
     * Starts at zero on every side until setPagePadding is called. The value must not be null,
     * since every padding getter reads it.
     */
    private Insets pagePadding = Insets.EMPTY;


    public AnnotationReportPageInfo(ResourceFilePage page, String prevImgUrl) {
        this.page = page;
        this.prevImgUrl = prevImgUrl;
    }

    public int getPageNo() {
        return page.getPageNo();
    }

    public int getWidth() {
        // Adding 0.5 before the int cast rounds half up for non-negative sizes, so 595.5 becomes
        // 596.
        return (int)(page.getPageWidthInPt()+0.5);
    }

    public int getHeight() {
        return (int)(page.getPageHeightInPt()+0.5);
    }

    public int getWidthWithPadding() {
        return (int)(page.getPageWidthInPt() + pagePadding.getLeft() + pagePadding.getRight() + 0.5);
    }

    public int getHeightWithPadding() {
        return (int)(page.getPageHeightInPt() + pagePadding.getTop() + pagePadding.getBottom() + 0.5);
    }

    /**
     * Every side, the top and bottom included, is a percentage of the padded width and not the
     * height. The order is top, right, bottom, left. Locale.ROOT keeps '.' as the decimal
     * separator. For example, width 500 with left and right 50 gives w = 600 and a left value of
     * 8.333%.
     */
    public String getPadding() {
        DecimalFormat df = new DecimalFormat("0.###", DecimalFormatSymbols.getInstance(Locale.ROOT));
        double pageWidth = page.getPageWidthInPt();
        double w = pageWidth + pagePadding.getLeft() + pagePadding.getRight();
        String pLeftPercent = df.format(pagePadding.getLeft()/w*100);
        String pRightPercent = df.format(pagePadding.getRight()/w*100);
        String pTopPercent = df.format(pagePadding.getTop()/w*100);
        String pBottomPercent = df.format(pagePadding.getBottom()/w*100);
        return pTopPercent+"% "+pRightPercent+"% "+pBottomPercent+"% "+pLeftPercent+"%";
    }

    /**
     * The rounded left padding, which is where page content starts inside the padded box.
     */
    public int getContentOffsetX() {
        return (int)(pagePadding.getLeft()+0.5);
    }

    public int getContentOffsetY() {
        return (int)(pagePadding.getTop()+0.5);
    }

    public String getPrevImgUrl() {
        return prevImgUrl;
    }

    public List<AnnotationReportAnnotationInfo> getAnnotations() {
        return annotations;
    }

    public void addAnnotation(AnnotationReportAnnotationInfo annotation) {
        annotations.add(annotation);
    }

    public ResourceFilePage getPage() {
        return page;
    }

    public void setPagePadding(Insets pagePadding) {
        this.pagePadding = pagePadding;
    }
}
