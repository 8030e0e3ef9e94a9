/*
 * Table cell that shows a list of Operations as hyperlinks, either on one line or in a wrapping
 * flow, and calls a single callback with the clicked link, row item and operation. updateItem
 * reuses the links it already made, adds more only when the list grows and hides surplus ones. It
 * also rebinds each link's handler to its current operation.
 */
package com.galvovex.cloudplatform.client.common.control;

import java.util.Collections;
import java.util.List;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.util.Callback;

public class OperationTableCell<T> extends TableCell<T, List<Operation>> {
    private Pane pane;
    private Callback<OperationParam<T>, ?> callback;

    public OperationTableCell(boolean wrap, Callback<OperationParam<T>, ?> callback) {
        this.callback = callback;
        // With wrap set, a FlowPane breaks links onto new lines; without it, an HBox keeps them on
        // one line.
        this.pane = wrap ? new FlowPane() : new HBox();
    }

    @Override
    protected void updateItem(List<Operation> operations, boolean empty) {
        super.updateItem(operations, empty);

        if (pane instanceof HBox) {
            ((HBox) pane).setAlignment(Pos.CENTER_LEFT);
        } else {
            ((FlowPane) pane).setAlignment(Pos.CENTER_LEFT);
        }

        // An empty cell or a null list hides every link rather than clearing the pane.
        if (operations == null) {
            operations = Collections.emptyList();
        }

        //add the missing link for the operations
        int n = operations.size() - pane.getChildren().size();
        if (n > 0) {
            for (int i = 0; i < n; i++) {
                Hyperlink hyperLink = new Hyperlink();
                pane.getChildren().add(hyperLink);
            }
        }

        //update hyperlink text
        int i = 0;
        for (Node hyperLink : pane.getChildren()) {
            if (i < operations.size()) {
                Hyperlink hl = (Hyperlink) hyperLink;
                hl.setText(operations.get(i).toString());
                //禁用则显示为灰色不可点击
                hl.setDisable(operations.get(i).isDisable());
                hl.setVisible(true);
                hl.setManaged(true);
                // Creates a new handler on each update to tie the link to the operation now at
                // that index, because cells are recycled across rows.
                hl.setOnAction(new OperationActionHandler(operations.get(i)));
            } else { //remove the extra link
                hyperLink.setVisible(false);
                hyperLink.setManaged(false);
            }
            i++;
        }

        setGraphic(pane);
    }

    public static <T> Callback<TableColumn<T, List<Operation>>, TableCell<T, List<Operation>>>
    forTableColumn(Callback<OperationParam<T>, ?> callback) {
        // This overload always wraps.
        return col -> new OperationTableCell<>(true, callback);
    }

    public static <T> Callback<TableColumn<T, List<Operation>>, TableCell<T, List<Operation>>>
    forTableColumn(boolean wrap, Callback<OperationParam<T>, ?> callback) {
        return col -> new OperationTableCell<>(wrap, callback);
    }

    class OperationActionHandler implements EventHandler<ActionEvent> {
        private Operation operation;

        public OperationActionHandler(Operation operation) {
            this.operation = operation;
        }

        @Override
        public void handle(ActionEvent event) {
            Hyperlink hyperlink = (Hyperlink) event.getSource();
            // Resets the flag so the link does not keep the visited style after a click.
            hyperlink.setVisited(false);
            // Reads the row item at click time, so it matches the row this recycled cell now
            // shows.
            T rowValue = (T) getTableRow().getItem();
            OperationParam<T> param = new OperationParam<>(hyperlink, rowValue, operation);
            callback.call(param);
        }
    }
}
