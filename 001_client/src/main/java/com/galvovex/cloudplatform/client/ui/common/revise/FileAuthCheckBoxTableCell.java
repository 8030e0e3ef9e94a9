/*
 * Draws a checkbox in each authorization record's row and writes any tick the user makes into the
 * history controller. If the ticked row is part of the table's selection, every selected row gets
 * the same value. The updating flag marks changes made by updateItem, so the listener ignores
 * them. Empty rows and rows whose record is deleted show no checkbox.
 */
package com.galvovex.cloudplatform.client.ui.common.revise;

import com.galvovex.mrp.web.jsonEntity.fileAuth.FileAuthRecordJson;

import javafx.collections.ObservableList;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.TableCell;

class FileAuthCheckBoxTableCell extends TableCell<FileAuthRecordJson, Boolean> {
    private final CheckBox checkbox = new CheckBox();
    private boolean updating;

    public FileAuthCheckBoxTableCell(FileAuthorizationHistoryController controller) {
        checkbox.setFocusTraversable(false);
        checkbox.setStyle("-fx-alignment: center");
        checkbox.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
        setStyle("-fx-alignment: center");
        setContentDisplay(ContentDisplay.GRAPHIC_ONLY);

        checkbox.selectedProperty().addListener((observable, oldVal, newVal) -> {
            // updateItem sets the checkbox while refreshing the cell, and that change must not be
            // written back as a user choice.
            if (updating) {
                return;
            }
            // With rows 2, 3 and 4 selected, ticking row 3 ticks all three; ticking an unselected
            // row changes only that row.
            if (getTableView().getSelectionModel().isSelected(getIndex())) {
                ObservableList<FileAuthRecordJson> selectedFiles = getTableView().getSelectionModel().getSelectedItems();
                for (FileAuthRecordJson file : selectedFiles) {
                    controller.setFileSelected(file, newVal);
                }
            } else {
                FileAuthRecordJson file = getTableView().getItems().get(getIndex());
                controller.setFileSelected(file, newVal);
            }
            // The header checkbox is recomputed after each change so it stays ticked only while
            // every row on the page is ticked.
            controller.updateHeaderCheckBox();
        });
    }

    @Override
    protected void updateItem(Boolean item, boolean empty) {
        super.updateItem(item, empty);
        // The cell's own item is only the Boolean, so the row's record is read to check whether it
        // is deleted.
        FileAuthRecordJson fileAuthRecordJson = (FileAuthRecordJson) getTableRow().getItem();
        if (empty || (fileAuthRecordJson != null && fileAuthRecordJson.isDeleted())) {
            setGraphic(null);
        } else {
            // The flag is raised only around setSelected, so the listener skips this change and
            // still reacts to later user clicks.
            updating = true;
            checkbox.setSelected(item == Boolean.TRUE);
            updating = false;
            setGraphic(checkbox);
        }
    }
}
