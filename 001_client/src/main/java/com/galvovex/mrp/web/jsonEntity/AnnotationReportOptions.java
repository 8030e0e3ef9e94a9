/*
 * Holds the settings for an annotation report export: which pages, which parts to include, a
 * preview image quality, a QR code switch and PDF output settings. The options constructor stores
 * the enum range type as its int value. Only for SPECIFIED_PAGES does it turn the typed page text
 * into ranges through parsePageNoRange; for any other type the list is empty. The no-argument
 * constructor and the setters keep whatever they are given, with no check that the type and the
 * list agree.
 */
package com.galvovex.mrp.web.jsonEntity;

import java.util.ArrayList;
import java.util.List;

public class AnnotationReportOptions {

    /**
     * Kept as the int from PageNoRangeType.getValue(), not the enum, so the accessors deal only in
     * that number and accept any int.
     */
    private int pageNoRangeType;
    /**
     * Each array is one page {n} or a span {from, to} with from <= to, as parsePageNoRange builds
     * them.
     */
    private List<int[]> pageNoRange;
    private boolean exportTable;
    private boolean exportPages;
    private boolean exportSn;
    private boolean exportComment;
    private boolean exportCancelled;
    private boolean exportReplies;
    /**
     * Stored unchecked; no range is applied to the quality value here.
     */
    private int prevImgQuality;
    private boolean showQrCode;
    private boolean exportPdf;
    /**
     * The three PDF settings are free text; nothing here checks the size or orientation names, or
     * whether the folder exists.
     */
    private String pdfPageSize;
    private String pdfPageOrientation;
    private String pdfSaveFolder;

    public AnnotationReportOptions() {
    }

    /**
     * Options as chosen in the dialog; the page-number text is parsed only for specified pages.
     */
    public AnnotationReportOptions(PageNoRangeType pageNoRangeType, String pageNoRange,
                                   boolean exportTable, boolean exportPages,
                                   boolean exportSn, boolean exportComment,
                                   boolean exportCancelled, boolean exportReplies,
                                   int prevImgQuality, boolean showQrCode,
                                   boolean exportPdf, String pdfPageSize, String pdfPageOrientation, String pdfSaveFolder) {
        // A null pageNoRangeType throws NullPointerException here, because getValue is called on
        // it before anything else.
        this.pageNoRangeType = pageNoRangeType.getValue();
        // Bad page text throws NumberFormatException out of the constructor, so no object is made
        // from it.
        this.pageNoRange = pageNoRangeType == PageNoRangeType.SPECIFIED_PAGES
                ? parsePageNoRange(pageNoRange) : new ArrayList<>();
        this.exportTable = exportTable;
        this.exportPages = exportPages;
        this.exportSn = exportSn;
        this.exportComment = exportComment;
        this.exportCancelled = exportCancelled;
        this.exportReplies = exportReplies;
        this.prevImgQuality = prevImgQuality;
        this.showQrCode = showQrCode;
        this.exportPdf = exportPdf;
        this.pdfPageSize = pdfPageSize;
        this.pdfPageOrientation = pdfPageOrientation;
        this.pdfSaveFolder = pdfSaveFolder;
    }

    public int getPageNoRangeType() {
        return pageNoRangeType;
    }

    public void setPageNoRangeType(int pageNoRangeType) {
        this.pageNoRangeType = pageNoRangeType;
    }

    public List<int[]> getPageNoRange() {
        return pageNoRange;
    }

    public void setPageNoRange(List<int[]> pageNoRange) {
        this.pageNoRange = pageNoRange;
    }

    public boolean isExportTable() {
        return exportTable;
    }

    public void setExportTable(boolean exportTable) {
        this.exportTable = exportTable;
    }

    public boolean isExportPages() {
        return exportPages;
    }

    public void setExportPages(boolean exportPages) {
        this.exportPages = exportPages;
    }

    public boolean isExportSn() {
        return exportSn;
    }

    public void setExportSn(boolean exportSn) {
        this.exportSn = exportSn;
    }

    public boolean isExportComment() {
        return exportComment;
    }

    public void setExportComment(boolean exportComment) {
        this.exportComment = exportComment;
    }

    public boolean isExportCancelled() {
        return exportCancelled;
    }

    public void setExportCancelled(boolean exportCancelled) {
        this.exportCancelled = exportCancelled;
    }

    public boolean isExportReplies() {
        return exportReplies;
    }

    public void setExportReplies(boolean exportReplies) {
        this.exportReplies = exportReplies;
    }

    public int getPrevImgQuality() {
        return prevImgQuality;
    }

    public void setPrevImgQuality(int prevImgQuality) {
        this.prevImgQuality = prevImgQuality;
    }

    public boolean isShowQrCode() {
        return showQrCode;
    }

    public void setShowQrCode(boolean showQrCode) {
        this.showQrCode = showQrCode;
    }

    public boolean isExportPdf() {
        return exportPdf;
    }

    public void setExportPdf(boolean exportPdf) {
        this.exportPdf = exportPdf;
    }

    public String getPdfPageSize() {
        return pdfPageSize;
    }

    public void setPdfPageSize(String pdfPageSize) {
        this.pdfPageSize = pdfPageSize;
    }

    public String getPdfPageOrientation() {
        return pdfPageOrientation;
    }

    public void setPdfPageOrientation(String pdfPageOrientation) {
        this.pdfPageOrientation = pdfPageOrientation;
    }

    public String getPdfSaveFolder() {
        return pdfSaveFolder;
    }

    public void setPdfSaveFolder(String pdfSaveFolder) {
        this.pdfSaveFolder = pdfSaveFolder;
    }

    /**
     * Parses page numbers such as "1,3,5-8" into ranges: {n} for a single page, {from, to} for a
     * span. Commas (also "，" and "、"), semicolons and blanks separate the items.
     *
     * @throws NumberFormatException when an item is not a page number or a span runs backwards
     */
    public static List<int[]> parsePageNoRange(String pageNoRange) {
        List<int[]> ranges = new ArrayList<>();
        // Null input gives an empty list rather than an error.
        if (pageNoRange == null) {
            return ranges;
        }
        // Trimming first keeps a leading blank from making an empty first item. An empty or blank
        // string, or a leading comma, still yields one empty item, which the check below skips.
        // Example: " 1, 3；5-8 " gives the items "1", "3" and "5-8".
        for (String item : pageNoRange.trim().split("[,，、;；\\s]+")) {
            if (item.isEmpty()) {
                continue;
            }
            // Only the first '-' splits the item. So "-3" gives an empty start and fails to parse,
            // and "2-3-4" fails on "3-4".
            int t = item.indexOf('-');
            if (t == -1) {
                ranges.add(new int[]{Integer.parseInt(item)});
            } else {
                // Blanks already split items, so "5 - 8" becomes the three items "5", "-" and "8",
                // and it fails on "-" with an empty start.
                int from = Integer.parseInt(item.substring(0, t).trim());
                int to = Integer.parseInt(item.substring(t + 1).trim());
                // Equal ends are allowed, so "4-4" gives {4, 4}, while "8-5" throws. Zero passes,
                // since nothing checks for pages below 1.
                if (from > to) {
                    throw new NumberFormatException("Invalid page range: " + item);
                }
                ranges.add(new int[]{from, to});
            }
        }
        return ranges;
    }
}
