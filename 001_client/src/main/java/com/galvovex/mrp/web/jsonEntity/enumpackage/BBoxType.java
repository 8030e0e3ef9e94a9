/*
 * Constant names match the five PDF page-box keys; getValue returns the label, so use name() to
 * get the key.
 */
package com.galvovex.mrp.web.jsonEntity.enumpackage;

/**
 * PDF 页面框类型，value 为显示名称。
 */
public enum BBoxType {
    MediaBox("媒体框"),
    CropBox("裁剪框"),
    BleedBox("出血框"),
    TrimBox("成品框"),
    ArtBox("内容框");

    private final String value;

    BBoxType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
