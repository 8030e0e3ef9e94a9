/*
 * Base for the draggable handles shown around an annotation while it is adjusted; each handle
 * keeps a name, and each subclass supplies its cursor.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.ui;

import javafx.scene.Cursor;
import javafx.scene.Group;

/** 批注调整操作手柄
 *
 */
public abstract class AdjustHandle extends Group {

    private final String name;

    public AdjustHandle(String name) {
        this.name = name;
        // AnnotationAdjustTool finds all sibling handles by this style class, so it can hide and
        // restore them together.
        this.getStyleClass().add("adjust_handle");
    }

    public String getName() {
        return name;
    }

    public abstract Cursor getHandleCursor();

}
