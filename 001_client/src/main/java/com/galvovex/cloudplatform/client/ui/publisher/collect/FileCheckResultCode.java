/*
 * Maps the integer file-check codes 0, 1 and 2 to enum constants, each carrying a display label.
 */
package com.galvovex.cloudplatform.client.ui.publisher.collect;

public enum FileCheckResultCode {
    NOT_CHECK("未校验", 0),
    CHECK_PASSED("校验通过", 1),
    CHECK_FAIR("校验未通过", 2);

    private String text;
    private int value;

    FileCheckResultCode(String text, int value) {
        this.text = text;
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Overloads the built-in valueOf(String); any unmatched code, such as 5 or -1, falls back to
     * NOT_CHECK instead of throwing.
     */
    public static FileCheckResultCode valueOf(int value) {
        for (FileCheckResultCode type : FileCheckResultCode.values()) {
            if (type.getValue() == value) {
                return type;
            }
        }
        return NOT_CHECK;
    }
}
