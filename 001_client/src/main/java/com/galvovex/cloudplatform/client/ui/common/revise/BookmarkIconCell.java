/*
 * Table cell that shows one SVG bookmark shape filled with the row's Color. The shape is set once
 * in the constructor; only its fill changes as the cell is reused.
 */
package com.galvovex.cloudplatform.client.ui.common.revise;

import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.PageAnnotation;

import javafx.scene.control.TableCell;
import javafx.scene.paint.Color;
import javafx.scene.shape.SVGPath;

/**
 * 书签列表中的书签图标, 以书签颜色填充。
 */
class BookmarkIconCell extends TableCell<PageAnnotation, Color> {

    private final SVGPath icon = new SVGPath();

    BookmarkIconCell() {
        icon.setContent(PageBookmark.SMALL_BOOKMARK_SHAPE);
    }

    @Override
    protected void updateItem(Color color, boolean empty) {
        super.updateItem(color, empty);
        // Empty rows and null colors get no graphic, so a reused cell does not keep the previous
        // row's icon.
        if (empty || color == null) {
            setGraphic(null);
        } else {
            icon.setFill(color);
            setGraphic(icon);
        }
    }
}
