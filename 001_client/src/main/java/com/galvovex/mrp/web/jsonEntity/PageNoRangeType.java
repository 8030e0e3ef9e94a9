package com.galvovex.mrp.web.jsonEntity;

/**
 * Page range of an annotation report. The value is what AnnotationReportOptions carries to the
 * server; toString gives the text the options dialog shows.
 */
public enum PageNoRangeType {

    /**
     * The explicit values go to the server, not ordinal(). Constants may be reordered, but their
     * numbers must stay.
     */
    ALL_PAGES(0, "全部页面"),
    CURRENT_PAGES(1, "当前页面"),
    ANNOTATED_PAGES(2, "有批注的页面"),
    SPECIFIED_PAGES(3, "指定页面");

    private final int value;
    private final String name;

    PageNoRangeType(int value, String name) {
        this.value = value;
        this.name = name;
    }

    public int getValue() {
        return value;
    }

    @Override
    public String toString() {
        return name;
    }
}
