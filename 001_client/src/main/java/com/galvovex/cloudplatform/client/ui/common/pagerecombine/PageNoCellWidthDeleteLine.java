/*
 * Table cell for a page number paired with its ModifyType. Pages marked DELETE are drawn in red
 * with a red line struck through the centered text. All other types use normal text color, and
 * empty rows or null pages are cleared.
 */
package com.galvovex.cloudplatform.client.ui.common.pagerecombine;

import com.galvovex.mrp.web.jsonEntity.client.ResourceFilePage;

import javafx.scene.control.ContentDisplay;
import javafx.scene.control.TableCell;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;
import javafx.util.Pair;

class PageNoCellWidthDeleteLine<S> extends TableCell<S, Pair<ModifyType, ResourceFilePage>> {

    /**
     * Created on the first DELETE render and then reused by this cell for later DELETE items.
     */
    private Line deleteLine;

    @Override
    protected void updateItem(Pair<ModifyType, ResourceFilePage> item, boolean empty) {
        super.updateItem(item, empty);
        final ModifyType modifyType = item == null ? null : item.getKey();
        final ResourceFilePage page = item == null ? null : item.getValue();
        if (!empty && page != null) {
            setText("第 " + page.getPageNo() + " 页");
            if (modifyType == ModifyType.DELETE) {
                if (deleteLine == null) {
                    deleteLine = new Line();
                    deleteLine.setStroke(Color.RED);
                    deleteLine.setStrokeWidth(2);
                    // The line's end follows the cell's width less 20, so a 120-pixel cell gives a
                    // line ending at x = 100, and the line resizes with the column.
                    deleteLine.endXProperty().bind(widthProperty().subtract(20));
                }
                setStyle("-fx-text-fill: red; -fx-alignment: center");
                setGraphic(deleteLine);
                // CENTER draws the line over the text instead of beside it, which produces the
                // strike-through look.
                setContentDisplay(ContentDisplay.CENTER);
            }
            else {
                // The style and graphic are reset because cells are reused, and a cell that showed
                // a deleted page must lose the red text and the line.
                setStyle("-fx-text-fill: -fx-text-background-color; -fx-alignment: center");
                setGraphic(null);
            }
        }
        else {
            setText("");
            setGraphic(null);
        }
    }
}
