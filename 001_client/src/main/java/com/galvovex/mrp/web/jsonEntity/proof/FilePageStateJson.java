/*
 * Maps each page state to the integer code returned by getValue; codes come from the constructor
 * argument, not from declaration order.
 */
package com.galvovex.mrp.web.jsonEntity.proof;

/**
 * 页面审校状态（FilePageJson 的 pageState）及页面插入/替换状态（insertReplaceState）的取值。
 * ALL 只用于筛选。
 */
public enum FilePageStateJson {
    ALL(0),
    UNPROOFREADING(1),
    PASSED(2),
    REFUSED(3),
    INSERTED(4),
    REPLACED(5);

    private final int value;

    FilePageStateJson(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
