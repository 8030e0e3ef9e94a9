/*
 * Table cell that shows its String item in a Text node that wraps to the column width, so a row
 * can grow taller to fit long text.
 */
package com.galvovex.cloudplatform.client.common.control;

import javafx.geometry.Insets;
import javafx.scene.control.Control;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.text.Text;

public class LineWrapTableCell<S> extends TableCell<S, String> {
    public LineWrapTableCell(TableColumn<S, String> column) {
        this.setPadding(new Insets(5));
        Text text = new Text();
        text.fillProperty().bind(textFillProperty());
        setGraphic(text);
        setPrefHeight(Control.USE_COMPUTED_SIZE);
        // Wraps 10 pixels short of the column, matching the 5-pixel padding on each side, so a
        // 200-wide column wraps text at 190.
        text.wrappingWidthProperty().bind(column.widthProperty().add(-10));
        text.textProperty().bind(itemProperty());
    }
}
