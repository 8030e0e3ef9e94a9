/*
 * Holds the choices made for one compare report and decides which page pairs fall within the
 * chosen page scope. The constructor parses the page-range text only when the scope is PAGE_RANGE.
 * It uses the same static parser that the options dialog uses for validation, so accepted text
 * parses here too. pageNoInRange then filters pairs by page number, taking each pair's number from
 * getPageNoOfPair.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.compare.report;

import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.compare.PagePair;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class CompareReportOptions {
    /**
     * Scope codes; the dialog passes the selected index of its page-scope combo box straight in,
     * so these values must match the order of that box's items.
     */
    public static final int ALL_PAGES = 0;
    public static final int CUR_PAGE = 1;
    public static final int PAGE_RANGE = 2;

    /**
     * Stored as the selected index of the preview-quality combo box, and saved to preferences as
     * that index.
     */
    public static final int PREV_IMG_QUALITY_HIGH = 0;
    public static final int PREV_IMG_QUALITY_MIDDLE = 1;

    private final boolean saveReport;
    private final PagePair currentPagePair;
    private final int pageNoRangeType;
    /**
     * Null unless the scope is PAGE_RANGE; each entry is a one-element array for a single page or
     * a two-element {low, high} inclusive range.
     */
    private final List<int[]> pageNoRange;
    private final int previewImageQuality;
    private final boolean exportPdf;
    private final String pdfPageSize;
    private final String pdfPageOrientation;
    private final String pdfSaveFolder;

    public CompareReportOptions(int pageNoRangeType, String pageNoRange,
                                PagePair currentPagePair, int previewImageQuality,
                                boolean saveReport, boolean exportPdf,
                                String pdfPageSize, String pdfPageOrientation, String pdfSaveFolder) {
        this.pageNoRangeType = pageNoRangeType;
        this.currentPagePair = currentPagePair;
        this.previewImageQuality = previewImageQuality;
        this.saveReport = saveReport;
        this.exportPdf = exportPdf;
        this.pdfPageSize = pdfPageSize;
        this.pdfPageOrientation = pdfPageOrientation;
        this.pdfSaveFolder = pdfSaveFolder;

        if (pageNoRangeType == PAGE_RANGE) {
            this.pageNoRange = parsePageNoRange(pageNoRange);
        } else {
            this.pageNoRange = null;
        }
    }

    /**
     * Splits on comma, full-width comma, semicolon and space, so empty tokens never appear; a
     * token is a range if it contains '-' (checked first) or '~'. Example: "3, 9-5;12~14" gives
     * [3], [5,9], [12,14], since reversed bounds are swapped. Non-numeric parts, or a token like
     * "-3" whose left side is empty, throw NumberFormatException; text made only of delimiters
     * gives an empty list.
     */
    public static List<int[]> parsePageNoRange(String pageNoRange) {
        List<int[]> rangeList = new ArrayList<>();
        StringTokenizer st = new StringTokenizer(pageNoRange, ",，; ");
        while (st.hasMoreTokens()) {
            String token = st.nextToken();

            int t = token.indexOf('-');
            if (t == -1) {
                t = token.indexOf('~');
            }
            if (t == -1) {
                rangeList.add(new int[]{Integer.parseInt(token)});
            } else {
                int from = Integer.parseInt(token.substring(0, t));
                int to = Integer.parseInt(token.substring(t + 1));
                if (from < to) {
                    rangeList.add(new int[]{from, to});
                } else {
                    rangeList.add(new int[]{to, from});
                }
            }
        }
        return rangeList;
    }

    public int getPageNoRangeType() {
        return pageNoRangeType;
    }

    /**
     * ALL_PAGES accepts every pair, even one with no pages; for the other scopes a pair whose page
     * number is 0 or less is rejected before anything else, including the current pair.
     */
    public boolean pageNoInRange(PagePair pagePair) {
        if (pageNoRangeType == ALL_PAGES) {
            return true;
        }

        int pageNo = getPageNoOfPair(pagePair);
        if (pageNo <= 0) {
            return false;
        }

        if (pageNoRangeType == PAGE_RANGE) {
            for (int[] r : pageNoRange) {
                if (r.length == 1 && r[0] == pageNo ||
                        (r.length == 2 && pageNo >= r[0] && pageNo <= r[1])) {
                    return true;
                }
            }
        } else {    //CUR_PAGE
            // Compares by identity, so only the very PagePair instance given to the constructor
            // matches.
            return currentPagePair == pagePair;
        }
        return false;
    }

    /**
     * Uses the right page's number when a right page exists, else the left page's, else 0, which
     * pageNoInRange treats as no page.
     */
    public static int getPageNoOfPair(PagePair pagePair) {
        if (pagePair.getRightPage() != null) {
            return pagePair.getRightPageNo();
        } else if (pagePair.getLeftPage() != null) {
            return pagePair.getLeftPageNo();
        } else {
            return 0;
        }
    }

    public int getPreviewImageQuality() {
        return previewImageQuality;
    }

    public boolean isSaveReport() {
        return saveReport;
    }

    public boolean isExportPdf() {
        return exportPdf;
    }

    public String getPdfPageSize() {
        return pdfPageSize;
    }

    public String getPdfPageOrientation() {
        return pdfPageOrientation;
    }

    public String getPdfSaveFolder() {
        return pdfSaveFolder;
    }

}
