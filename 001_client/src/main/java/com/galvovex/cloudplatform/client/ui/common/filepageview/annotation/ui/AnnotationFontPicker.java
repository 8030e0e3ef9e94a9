/*
 * Drop-down button for choosing an annotation font, whose value is a string of the form "engName,
 * size". The popup content is built on first open and kept afterwards. Each setValue updates the
 * popup if it exists and rewrites the button text from the parsed font type and size. The popup
 * writes changes back through setValue.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.ui;

import com.galvovex.cloudplatform.client.common.control.PopupButton;
import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.AnnotationFontType;
import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.PageAnnotation;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.Node;

/** 批注字体设置控件
 *
 */
public class AnnotationFontPicker extends PopupButton {

    private AnnotationFontPickerContent popupContent;

    /**
     * Holds the raw "engName, size" string, which the popup reads and writes.
     */
    private final SimpleStringProperty font = new SimpleStringProperty();

    /**
     * 默认字体
     */
    public AnnotationFontPicker() {
        this(PageAnnotation.DEFAULT_FONT);
    }

    /** 指定字体
     *
     * @param font 批注字体
     */
    public AnnotationFontPicker(String font) {
        // The popup content is supplied lazily, so no content exists until the popup is first
        // shown.
        this.setPopupContentSupplier(this::getFontPickerContent);
        this.setValue(font);
        this.addDropDownArrow();
    }

    /**
     * 获取字体设置弹出内容
     * 
     * @return 字体设置内容
     */
    private Node getFontPickerContent() {
        if (popupContent == null) {
            popupContent = new AnnotationFontPickerContent(this);
            // The new content is synced once at creation, since values set before it existed never
            // reached it.
            popupContent.updateFont();
        }
        return popupContent;
    }

    public StringProperty valueProperty() {
        return font;
    }

    public String getValue() {
        return font.getValue();
    }

    public void setValue(String value) {
        font.setValue(value);
        if(popupContent != null) {
            popupContent.updateFont();
        }

        // 批注字体-字号
        if (value != null) {
            // The text before the first comma selects the font type and the text after it gives
            // the size; for example "Name, 14" shows the type with size 14, and a non-numeric size
            // such as "Name, x" shows size 12.
            int t = value.indexOf(',');
            AnnotationFontType type = AnnotationFontType.findByEngName(value.substring(0, t).trim());

            int size;
            try {
                size = Integer.parseInt(value.substring(t + 1).trim());
            } catch(NumberFormatException e) {
                size = 12;
            }
            setText(type + ", " + size);
        } else {
            setText("");
        }
    }
}
