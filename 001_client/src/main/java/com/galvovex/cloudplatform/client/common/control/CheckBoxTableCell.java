/*
 * Shows a Boolean column as a centered checkbox and reports user toggles through
 * itemSelectCallback instead of writing to the cell value. Toggling a row that is part of the
 * table selection applies the value to every selected item. The updating flag keeps values pushed
 * in by updateItem from reaching the callback.
 */
package com.galvovex.cloudplatform.client.common.control;

import java.util.function.BiConsumer;

import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.TableCell;

/**
 * 表格行头CheckBox单元格
 *
 * @param <T>
 *            表格数据模型类型
 */
public class CheckBoxTableCell<T> extends TableCell<T, Boolean> {
    private CheckBox checkbox = new CheckBox();
    /**
     * True only while updateItem sets the checkbox.
     */
    private boolean updating;

    public CheckBoxTableCell(BiConsumer<T, Boolean> itemSelectCallback) {
        this(itemSelectCallback, null);
    }

    /**
     * 表格行头CheckBox单元格
     * 
     * @param itemSelectCallback
     *            切换记录选择状态的回调函数
     * @param headerUpdateCallback
     *            刷新表头选择状态的回调函数
     */
    public CheckBoxTableCell(BiConsumer<T, Boolean> itemSelectCallback, Runnable headerUpdateCallback) {
        // Not focus traversable, so keyboard focus skips the checkbox.
        checkbox.setFocusTraversable(false);
        checkbox.setStyle("-fx-alignment: center");
        checkbox.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
        setStyle("-fx-alignment: center");
        setContentDisplay(ContentDisplay.GRAPHIC_ONLY);

        checkbox.selectedProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
            // When the edited row is part of the table selection, the new value is applied to
            // every selected item as a batch. A value shown by updateItem changes no item.
            if (!updating && getTableView().getSelectionModel().isSelected(getIndex())) {
                // 如果当前操作项在表格的选择当中，则认为是批量操作，调整所有选择项的选择状态
                ObservableList<T> selectedItems = getTableView().getSelectionModel().getSelectedItems();
                for (T item : selectedItems) {
                    itemSelectCallback.accept(item, newValue);
                }
            } else if (!updating) {
                // Looks the row's item up by index in the table's items list.
                T item = getTableView().getItems().get(getIndex());
                itemSelectCallback.accept(item, newValue);
            }

            // 刷新表头选择状态
            if (headerUpdateCallback != null) {
                headerUpdateCallback.run();
            }
        });
    }

    @Override
    protected void updateItem(Boolean item, boolean empty) {
        super.updateItem(item, empty);
        // Empty rows show no checkbox; a null value shows as unchecked.
        if (empty) {
            setGraphic(null);
        } else {
            updating = true;
            try {
                checkbox.setSelected(item != null && item.booleanValue());
            } finally {
                updating = false;
            }
            setGraphic(checkbox);
        }
    }
}
