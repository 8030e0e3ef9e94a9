/*
 * Each status has an int code and a label; valueOf(int) maps a code back to its status, and
 * toString yields the label.
 */
package com.galvovex.mrp.web.jsonEntity.enumpackage;

/**
 * 文件处理（上传、标准化、预检、生成预览图、转曲、页面替换、对比）状态，toString 为显示名称。
 */
public enum FileProcessStatus {
    /**
     * Codes run 1 to 11, then 20, 30 and 31, so an unlisted code such as 12 maps to null.
     */
    VALIDATE_FAILED(1, "校验失败"),
    UPLOAD_FAILED(2, "上传失败"),
    NORMALIZE_FAILED(3, "标准化失败"),
    PREFLIGHT_FAILED(4, "预检失败"),
    GEN_PREVIEW_FAILED(5, "生成预览图失败"),
    FONT_TO_PATH_FAILED(6, "转曲失败"),
    FILE_PROCESS_FAILED(7, "处理失败"),
    CANCELED(8, "已取消"),
    STATE_ERROR(9, "校次状态错误"),
    VERSION_NOT_EXIST(10, "校次不存在"),
    FILE_EXIST(11, "文件已存在"),
    FILE_PROCESS_OVER(20, "处理完成"),
    COMPARE_FINISH(30, "对比完成"),
    COMPARE_ERROR(31, "对比失败");

    private final int value;
    private final String name;

    FileProcessStatus(int value, String name) {
        this.value = value;
        this.name = name;
    }

    public int getValue() {
        return value;
    }

    /**
     * @return 值对应的状态，没有对应时返回 null
     */
    public static FileProcessStatus valueOf(int value) {
        // Linear search over values(). This method overloads the String valueOf and is chosen when
        // an int is passed.
        for (FileProcessStatus status : values()) {
            if (status.value == value) {
                return status;
            }
        }
        return null;
    }

    /**
     * Because toString is overridden, logging and string joins show the label rather than the
     * constant name.
     */
    @Override
    public String toString() {
        return name;
    }
}
