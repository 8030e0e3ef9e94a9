/*
 * Shows a two-element list as two stacked labels inside a VerticalSplitPane, which becomes the
 * cell's graphic. The labels and the pane are built once per cell. Each updateItem only rewrites
 * the label text, and it either attaches the pane or detaches it.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea;

import java.util.List;
import java.util.Objects;

import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * 每个Cell显示两行label，中间由分割线分隔。
 */
class VerticalSplitTableCell<T> extends TableCell<DiffBoxWrapper, List<T>> {

    private final Label topLabel = new Label();
    private final Label bottomLabel = new Label();
    /**
     * The pane gets this cell along with both labels. The same pane instance is reused for every
     * row the cell displays.
     */
    private final VerticalSplitPane splitPane = new VerticalSplitPane(this, topLabel, bottomLabel);

    public VerticalSplitTableCell() {
        this.getStyleClass().add("vertical_split_table_cell");
        topLabel.getStyleClass().add("top_label");
        bottomLabel.getStyleClass().add("bottom_label");
        VBox.setVgrow(topLabel, Priority.ALWAYS);
        VBox.setVgrow(bottomLabel, Priority.ALWAYS);
    }

    @Override
    protected void updateItem(List<T> item, boolean empty) {
        super.updateItem(item, empty);
        // Clears the cell's own text so that only the split-pane graphic is visible.
        setText("");
        if (empty) {
            topLabel.setText("");
            bottomLabel.setText("");
            setGraphic(null);
        } else {
            // The item must hold at least two elements, and elements past index 1 are ignored. A
            // null element is shown as an empty string.
            topLabel.setText(Objects.toString(item.get(0), ""));
            bottomLabel.setText(Objects.toString(item.get(1), ""));
            setGraphic(splitPane);
        }
    }
}
