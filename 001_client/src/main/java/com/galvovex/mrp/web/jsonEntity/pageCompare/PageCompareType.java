/*
 * Maps each compare kind to a fixed integer code and a display label, with a reverse lookup from
 * the code.
 */
package com.galvovex.mrp.web.jsonEntity.pageCompare;

/**
 * 页面对比种类；值与对比报告类型一致（0 文本, 1 像素, 2 大版, 3 原稿）。
 */
public enum PageCompareType {
    TEXT(0, "文本对比"),
    PIXEL(1, "像素对比"),
    PLATE(2, "大版对比"),
    MATERIAL(3, "原稿对比");

    private final int value;
    private final String displayName;

    PageCompareType(int value, String displayName) {
        this.value = value;
        this.displayName = displayName;
    }

    public int getValue() {
        return value;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * @throws IllegalArgumentException 值不对应任何对比种类时
     */
    public static PageCompareType valueOf(int value) {
        // This overloads the inherited valueOf(String), which looks up by constant name instead.
        // The codes are distinct, so at most one constant matches. For example, 2 returns PLATE
        // and 4 throws.
        for (PageCompareType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        throw new IllegalArgumentException("Unknown page compare type: " + value);
    }
}
