/*
 * Holds text-compare switches, a sensitivity value and two page-range strings. The page ranges can
 * be set directly as strings or built from page-number lists. toPageRange turns such a list into
 * sorted, deduplicated runs joined by commas. A null list keeps the null that means all pages,
 * while an empty list produces an empty string.
 */
package com.galvovex.mrp.web.jsonEntity.pageCompare;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;
import java.util.TreeSet;

/**
 * 文字（段落/原稿）比对选项。页码范围的格式为 "1-3,5,8-9"，null 表示全部页。
 */
public class TextCompareParams {
    private boolean ignoreSpace;
    private boolean ignoreSbcDbcCase;
    private boolean imageCheck;
    private boolean errorWordCheck;
    /**
     * 0.5 is the default sensitivity. The other options default to false and the ranges to null.
     */
    private double errorWordCheckThreshold = 0.5;
    private boolean textSort;
    private boolean pageRotateDetect;
    private boolean fontDetect;
    private boolean ocr;
    private String srcPageRange;
    private String subPageRange;

    public boolean isIgnoreSpace() {
        return ignoreSpace;
    }

    public void setIgnoreSpace(boolean ignoreSpace) {
        this.ignoreSpace = ignoreSpace;
    }

    public boolean isIgnoreSbcDbcCase() {
        return ignoreSbcDbcCase;
    }

    public void setIgnoreSbcDbcCase(boolean ignoreSbcDbcCase) {
        this.ignoreSbcDbcCase = ignoreSbcDbcCase;
    }

    public boolean isImageCheck() {
        return imageCheck;
    }

    public void setImageCheck(boolean imageCheck) {
        this.imageCheck = imageCheck;
    }

    public boolean isErrorWordCheck() {
        return errorWordCheck;
    }

    public void setErrorWordCheck(boolean errorWordCheck) {
        this.errorWordCheck = errorWordCheck;
    }

    /**
     * @return 乱码校正灵敏度，0..1
     */
    public double getErrorWordCheckThreshold() {
        return errorWordCheckThreshold;
    }

    public void setErrorWordCheckThreshold(double errorWordCheckThreshold) {
        this.errorWordCheckThreshold = errorWordCheckThreshold;
    }

    public boolean isTextSort() {
        return textSort;
    }

    public void setTextSort(boolean textSort) {
        this.textSort = textSort;
    }

    public boolean isPageRotateDetect() {
        return pageRotateDetect;
    }

    public void setPageRotateDetect(boolean pageRotateDetect) {
        this.pageRotateDetect = pageRotateDetect;
    }

    public boolean isFontDetect() {
        return fontDetect;
    }

    public void setFontDetect(boolean fontDetect) {
        this.fontDetect = fontDetect;
    }

    public boolean isOcr() {
        return ocr;
    }

    public void setOcr(boolean ocr) {
        this.ocr = ocr;
    }

    /**
     * 旧版（源）文件参与比对的页码范围。
     */
    public String getSrcPageRange() {
        return srcPageRange;
    }

    public void setSrcPageRange(String srcPageRange) {
        this.srcPageRange = srcPageRange;
    }

    /**
     * 新版（目标）文件参与比对的页码范围。
     */
    public String getSubPageRange() {
        return subPageRange;
    }

    public void setSubPageRange(String subPageRange) {
        this.subPageRange = subPageRange;
    }

    @JsonIgnore
    public void setSrcPageRangeByPageNoList(List<Integer> pageNoList) {
        this.srcPageRange = toPageRange(pageNoList);
    }

    @JsonIgnore
    public void setSubPageRangeByPageNoList(List<Integer> pageNoList) {
        this.subPageRange = toPageRange(pageNoList);
    }

    /**
     * 将页码列表合并为连续区间，如 [5, 1, 2, 3, 8, 9] 为 "1-3,5,8-9"。
     */
    private static String toPageRange(List<Integer> pageNoList) {
        // null is passed through unchanged. An empty list still runs the loop and returns an empty
        // string rather than null.
        if (pageNoList == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        int start = -1;
        int end = -1;
        // The TreeSet sorts the numbers and drops duplicates, so [2, 2, 1] is handled as {1, 2}. A
        // null element in the list would throw.
        for (int pageNo : new TreeSet<>(pageNoList)) {
            // start >= 0 tells a run in progress from the -1 start-up state. A number one past end
            // extends the run.
            if (start >= 0 && pageNo == end + 1) {
                end = pageNo;
                continue;
            }
            // Closes the previous run before starting a new one. For {1, 2, 3, 5, 8, 9}, reaching
            // 5 writes "1-3", reaching 8 writes "5", and the final call after the loop writes
            // "8-9".
            appendRange(sb, start, end);
            start = pageNo;
            end = pageNo;
        }
        appendRange(sb, start, end);
        return sb.toString();
    }

    private static void appendRange(StringBuilder sb, int start, int end) {
        // The -1 sentinel marks no open run. The method therefore assumes page numbers are 0 or
        // above, and a negative page would be dropped.
        if (start < 0) {
            return;
        }
        if (sb.length() > 0) {
            sb.append(',');
        }
        sb.append(start);
        // A single-page run prints only its number, so 5..5 gives "5" and 8..9 gives "8-9".
        if (end > start) {
            sb.append('-').append(end);
        }
    }
}
