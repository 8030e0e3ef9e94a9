/*
 * Tints a table cell when its Boolean item is true. When the item is false or null, or the cell is
 * empty, the background is cleared.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.compare;

import javafx.scene.control.TableCell;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.paint.Color;

public class CustomizedParamsCell extends TableCell<PagePair, Boolean> {

    private static final Background CUSTOM_PARAMS_CELL_BG = new Background(new BackgroundFill(
            Color.web("#8bcdcd"), null, null));

    @Override
    protected void updateItem(Boolean item, boolean empty) {
        super.updateItem(item, empty);
        if (!empty && item == Boolean.TRUE) {
            setBackground(CUSTOM_PARAMS_CELL_BG);
        } else {
            // Clearing the background is needed because cells are reused across rows. Without it,
            // a recycled cell would keep the tint from an earlier row.
            setBackground(null);
        }
    }
}
