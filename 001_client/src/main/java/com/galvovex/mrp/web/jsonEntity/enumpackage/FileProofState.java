/*
 * Each state has an int code from 0 to 8 and a label; valueOf(int) maps codes back to states, and
 * toString gives the label.
 */
package com.galvovex.mrp.web.jsonEntity.enumpackage;

/**
 * 校样文件状态（FileProofRecordJson 的 fileStatus），toString 为显示名称。
 */
public enum FileProofState {
    ALL(0, "全部"),
    UNCOMMITTED(1, "未提交"),
    PROOFREADED(2, "待处理"),
    PROCESSING(3, "处理中"),
    PROCESSED(4, "已处理"),
    RETURNED(5, "已退回"),
    SENDBACK(6, "已退稿"),
    CANCEL(7, "已作废"),
    ISSUED(8, "已签发");

    private final int value;
    private final String name;

    FileProofState(int value, String name) {
        this.value = value;
        this.name = name;
    }

    public int getValue() {
        return value;
    }

    /**
     * @return 值对应的状态，没有对应时返回 null
     */
    public static FileProofState valueOf(int value) {
        // Linear scan; any code outside 0 to 8 returns null, so callers must handle null.
        for (FileProofState state : values()) {
            if (state.value == value) {
                return state;
            }
        }
        return null;
    }

    /**
     * toString returns the label, so name() is needed to get the constant's name.
     */
    @Override
    public String toString() {
        return name;
    }
}
