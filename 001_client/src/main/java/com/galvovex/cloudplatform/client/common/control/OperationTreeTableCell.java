/*
 * Tree table counterpart of OperationTableCell. It shows a row's Operations as hyperlinks in a
 * wrapping FlowPane, reuses the links across updates and passes the clicked link, row item and
 * operation to a callback.
 */
package com.galvovex.cloudplatform.client.common.control;

import java.util.Collections;
import java.util.List;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.TreeTableCell;
import javafx.scene.layout.FlowPane;
import javafx.util.Callback;

public class OperationTreeTableCell<T> extends TreeTableCell<T, List<Operation>> {
    /**
     * A FlowPane, so links wrap onto new lines when the column is narrow. Its children persist
     * across updates.
     */
    private final FlowPane hbox = new FlowPane();
    private final Callback<OperationParam<T>, ?> callback;

    public OperationTreeTableCell(Callback<OperationParam<T>, ?> callback) {
        this.callback = callback;
    }

    @Override
    protected void updateItem(List<Operation> operations, boolean empty) {
        super.updateItem(operations, empty);
        hbox.setAlignment(Pos.CENTER_LEFT);
        if (operations == null) {
            operations = Collections.emptyList();
        }

        //add the missing link for the operations
        int n = operations.size() - hbox.getChildren().size();
        if (n > 0) {
            for (int i = 0; i < n; i++) {
                Hyperlink hyperLink = new Hyperlink();
                hbox.getChildren().add(hyperLink);
            }
        }

        //update hyperlink text
        int i = 0;
        for (Node hyperLink : hbox.getChildren()) {
            if (i < operations.size()) {
                Hyperlink hl = (Hyperlink) hyperLink;
                hl.setText(operations.get(i).toString());
                hl.setVisible(true);
                hl.setManaged(true);
                // Creates a fresh handler on each update to bind the link to the operation at its
                // current index.
                hl.setOnAction(new OperationActionHandler(operations.get(i)));
            } else { //remove the extra link
                hyperLink.setVisible(false);
                hyperLink.setManaged(false);
            }
            i++;
        }

        setGraphic(hbox);
    }

    class OperationActionHandler implements EventHandler<ActionEvent> {
        private final Operation operation;

        public OperationActionHandler(Operation operation) {
            this.operation = operation;
        }

        @Override
        public void handle(ActionEvent event) {
            Hyperlink hyperlink = (Hyperlink) event.getSource();
            // Clearing the visited flag keeps the link in its normal style after each click.
            hyperlink.setVisited(false);
            // Reads the tree row's item at click time, so it matches whatever row this recycled
            // cell now shows.
            T rowValue = (T) getTreeTableRow().getItem();
            OperationParam<T> param = new OperationParam<>(hyperlink, rowValue, operation);
            callback.call(param);
        }
    }
}
