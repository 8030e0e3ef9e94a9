/*
 * Lays out two nodes one above the other in equal halves with a one-pixel line between them, for
 * use as a table cell's graphic. The preferred height is computed from the owning cell's column
 * width, so wrapped content gets enough room. layoutChildren places the line on the boundary
 * between the halves.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.layout.Pane;
import javafx.scene.shape.Line;

/**
 * 竖向切分的pane
 */
class VerticalSplitPane extends Pane {
    private final TableCell<?, ?> tableCell;
    private final Node topNode;
    private final Node bottomNode;
    private final Line splitLine = new Line();


    public VerticalSplitPane(TableCell<?, ?> tableCell, Node topNode, Node bottomNode) {
        super(topNode, bottomNode);
        this.tableCell = tableCell;
        this.topNode = topNode;
        this.bottomNode = bottomNode;

        // The split line is added after the two nodes, so it draws on top of them.
        getChildren().add(splitLine);

        splitLine.setStyle("-fx-stroke: -fx-table-cell-border-color");
    }

    @Override
    protected double computePrefHeight(double width) {
        Insets insets = getInsets();
        Insets cellInsets = tableCell.getInsets();
        TableColumn<?, ?> tableColumn = tableCell.getTableColumn();
        // Width comes from the table column, not from the width passed in, minus the cell's and
        // this pane's side insets. This makes the preferred height match the width the nodes
        // finally get.
        double layoutWidth = tableColumn.getWidth() - cellInsets.getLeft() - cellInsets.getRight() - insets.getLeft() - insets.getRight();
        double topNodePreHeight = topNode.prefHeight(layoutWidth);
        double bottomNodePreHeight = bottomNode.prefHeight(layoutWidth);

        // Both halves take the taller node's height, plus one pixel on each side; for example,
        // heights 20 and 35 with no insets give 1 + 70 + 1 = 72.
        return 1 + Math.max(topNodePreHeight, bottomNodePreHeight) * 2 + insets.getTop() + insets.getBottom() + 1;
    }

    @Override
    protected void layoutChildren() {
        Insets insets = getInsets();
        double top = snapSpace(insets.getTop()) ;
        double left = snapSpace(insets.getLeft());
        double bottom = snapSpace(insets.getBottom());
        double right = snapSpace(insets.getRight());
        double width = snapSpace(getWidth() - left - right);
        // One pixel is reserved for the line before halving. The bottom node is aligned to the
        // bottom edge, so any rounding slack stays between the halves.
        double halfHeight = snapSpace((getHeight() - top - bottom - 1) / 2);
        topNode.resizeRelocate(left, top, width, halfHeight);
        bottomNode.resizeRelocate(left, getHeight() - bottom - halfHeight, width, halfHeight);
        
        splitLine.setStartX(left);
        // The 0.5 offset centres the one-pixel stroke on a pixel row so it draws sharply.
        splitLine.setStartY(top + halfHeight + 0.5);
        splitLine.setEndX(left + width);
        splitLine.setEndY(top + halfHeight + 0.5);
    }
}
