/*
 * Lists the handle kinds, each with an icon name, a cursor and an x/y offset pair; the values are
 * fixed per constant and exposed only through getters.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.ui;

import javafx.scene.Cursor;

/** 批注调整操作手柄图标类型
 *
 */
public enum AdjustHandleIconType {

    /**
     * The move and diagonal kinds use equal x and y offsets, while the horizontal and vertical
     * resize kinds swap 2.5 and 6.5 between x and y.
     */
    MOVE("icon_move", Cursor.MOVE, 2.5, 2.5),
    RESIZE_DIAG_1("icon_resize_diagonal_1", Cursor.SE_RESIZE, 4.5, 4.5),
    RESIZE_DIAG_2("icon_resize_diagonal_2", Cursor.SW_RESIZE, 4.5, 4.5),
    RESIZE_HOR("icon_resize_hor", Cursor.H_RESIZE, 2.5, 6.5),
    RESIZE_VER("icon_resize_ver", Cursor.V_RESIZE, 6.5, 2.5);


    private final String iconName;
    private final Cursor cursor;
    private final double offsetX;
    private final double offsetY;

    AdjustHandleIconType(String iconName, Cursor cursor, double offsetX, double offsetY) {
        this.iconName = iconName;
        this.cursor = cursor;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    public String getIconName() {
        return iconName;
    }

    public Cursor getCursor() {
        return cursor;
    }

    public double getOffsetX() {
        return offsetX;
    }

    public double getOffsetY() {
        return offsetY;
    }
}
