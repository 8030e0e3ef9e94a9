/*
 * Builds a reusable dialog that lists items in a table with a check box column and passes the
 * checked items to a caller's action. The constructor lays out the header label, table and select
 * column once, and addTableColumn appends display columns. Each call to showDialog resets every
 * item to unchecked, fills the table and blocks in showAndWait. Check state lives in
 * itemSelectionState, which the check box cells, the header check box and the action button all
 * read, and updateHeaderCheckBox keeps the header box in step with the rows.
 */
package com.galvovex.cloudplatform.client.common.control;

import com.galvovex.cloudplatform.client.common.util.FXUtil;
import com.galvovex.cloudplatform.client.common.util.Util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ObservableBooleanValue;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

public class MultipleItemSelect<T> {
    private final CheckBox allCheckBox = new CheckBox();
    private final TableView<T> itemTableView = new TableView<>();
    /**
     * Holds one property per item, keyed by the item's equals and hashCode. showDialog rebuilds
     * it, so a lookup for an item not passed there returns null.
     */
    private final Map<T, BooleanProperty> itemSelectionState = new HashMap<>();

    private final VBox rootBox;

    public MultipleItemSelect(String headerText) {
        Label headerLabel = new Label();
        headerLabel.setText(headerText);

        itemTableView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

        TableColumn<T, Boolean> selectColumn = new TableColumn<>();
        selectColumn.setGraphic(allCheckBox);
        selectColumn.setPrefWidth(60);
        // Each row's check box uses the property stored for its item, so this map is the one
        // source of check state.
        selectColumn.setCellValueFactory(cellData -> itemSelectionState.get(cellData.getValue()));
        // Cells get the setter to write changes back, and updateHeaderCheckBox to refresh the
        // header after a row changes.
        selectColumn.setCellFactory(col -> new CheckBoxTableCell<>(this::setItemSelected, this::updateHeaderCheckBox));

        itemTableView.getColumns().add(selectColumn);

        allCheckBox.setOnAction(this::onAllCheckBoxAction);

        rootBox = new VBox(10, headerLabel, itemTableView);
        // An empty or null header is hidden and also takes no layout space.
        if (Util.isNullOrEmpty(headerText)) {
            headerLabel.setVisible(false);
            headerLabel.setManaged(false);
        }
        rootBox.setMinWidth(620);
        rootBox.setPadding(new Insets(20));
    }

    public void addTableColumn(String columnName, double columnWidth, Function<T, String> itemValueFunction) {
        TableColumn<T, String> column = new TableColumn<>();
        column.setText(columnName);
        column.setPrefWidth(columnWidth);
        column.setCellValueFactory(cellData -> new ReadOnlyStringWrapper(itemValueFunction.apply(cellData.getValue())));
        itemTableView.getColumns().add(column);
    }

    public void showDialog(Window window, String title, String actionName, List<T> items, BiConsumer<Window, List<T>> action) {
        // Drops state from any earlier call so every item starts unchecked; equal items share one
        // entry.
        itemSelectionState.clear();
        for (T item : items) {
            itemSelectionState.put(item, new SimpleBooleanProperty(false));
        }

        itemTableView.getItems().setAll(items);

        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.initOwner(window);
        dialog.setTitle(title);
        dialog.getDialogPane().setHeader(null);
        dialog.getDialogPane().setContent(rootBox);
        dialog.setResizable(true);

        ButtonType doActionButtonType = new ButtonType(actionName, ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().setAll(doActionButtonType, ButtonType.CANCEL);

        FXUtil.addButtonTypeActionEventFilter(dialog.getDialogPane(), doActionButtonType, event -> {
            // If nothing is checked, shows an error alert and consumes the event instead of
            // running the action.
            if (itemSelectionState.values().stream().noneMatch(ObservableBooleanValue::get)) {
                FXUtil.showAlert(Alert.AlertType.ERROR, FXUtil.getWindow(rootBox), "您还未选择文件！");
                event.consume();
            } else {
                // The selected items keep table order, not the order in which they were checked.
                List<T> selectedItems = itemTableView.getItems().stream()
                        .filter(item -> itemSelectionState.get(item).get())
                        .collect(Collectors.toList());
                action.accept(FXUtil.getWindow(rootBox), selectedItems);
            }
        });

        dialog.showAndWait();
    }

    private boolean isItemSelected(T item) {
        return itemSelectionState.get(item).get();
    }

    private void setItemSelected(T item, boolean sel) {
        itemSelectionState.get(item).set(sel);
    }

    /**
     * Set while the header box is being synced, so onAllCheckBoxAction does not treat that update
     * as a user toggle.
     */
    private boolean skipEvent = false;
    private void updateHeaderCheckBox() {
        skipEvent = true;
        // The header is checked only when every item is checked. An empty table also leaves it
        // checked, because anyMatch finds nothing.
        boolean hasNonSelectedItem = itemTableView.getItems().stream()
                .anyMatch(item -> !isItemSelected(item));
        allCheckBox.setSelected(!hasNonSelectedItem);
        skipEvent = false;
    }

    private void toggleItemsSelection() {
        // If any item is unchecked, all items get checked; otherwise all get unchecked. With 2 of
        // 3 items checked, one click checks all 3 and a second click unchecks them.
        boolean hasNonSelectedItem = itemTableView.getItems().stream()
                .anyMatch(item -> !isItemSelected(item));
        for (T item : itemTableView.getItems()) {
            setItemSelected(item, hasNonSelectedItem);
        }
    }

    /*event handlers*/
    void onAllCheckBoxAction(ActionEvent event) {
        if (!skipEvent) {
            toggleItemsSelection();
            updateHeaderCheckBox();
        }
    }

}
