/*
 * Table cell that shows a checkbox for each row of file name / SameFileInfo pairs and pushes
 * changes to UploadFileCheckResultTableView.setFileSelected. Ticking the box on a selected row
 * applies the new value to every selected row; on an unselected row it applies only to that row.
 * The updating flag separates refreshes done by updateItem from user clicks, so re-rendering does
 * not write back to the controller.
 */
package com.galvovex.cloudplatform.client.ui.publisher.collect;

import com.galvovex.mrp.web.jsonEntity.client.SameFileInfo;

import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.TableCell;
import javafx.util.Pair;

class BookFsCheckBox extends TableCell<Pair<String, SameFileInfo>, Boolean> {

    private final CheckBox checkbox = new CheckBox();

    private boolean updating;

    public BookFsCheckBox(UploadFileCheckResultTableView controller) {
        checkbox.setFocusTraversable(false);
        checkbox.setStyle("-fx-alignment: center");
        checkbox.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
        setStyle("-fx-alignment: center");
        setContentDisplay(ContentDisplay.GRAPHIC_ONLY);

        checkbox.selectedProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
            if (updating) {
                return;
            }
            // 点击事件
            if (getTableView().getSelectionModel().isSelected(getIndex())) {
                ObservableList<Pair<String, SameFileInfo>> selectedFiles =
                        getTableView().getSelectionModel().getSelectedItems();
                for (Pair<String, SameFileInfo> pair : selectedFiles) {
                    controller.setFileSelected(pair, newValue);
                }
            } else {  //其余情况
                Pair<String, SameFileInfo> pair = getTableView().getItems().get(getIndex());
                controller.setFileSelected(pair, newValue);
            }
        });
    }

    @Override
    protected void updateItem(Boolean item, boolean empty) {
        super.updateItem(item, empty);

        Pair<String, SameFileInfo> pair = (Pair<String, SameFileInfo>) getTableRow().getItem();
        // Non-empty cells show a checkbox unless the row's pair has a null key; a row with no item
        // still gets one.
        if (!empty && (pair == null || pair.getKey() != null)) {
            // Suppresses the listener while the value is set from the model; finally resets the
            // flag even if setSelected throws.
            updating = true;
            try {
                checkbox.setSelected(Boolean.TRUE.equals(item));
            } finally {
                updating = false;
            }

            if (pair != null) {
                // Rows whose check result is 0 or 1 get a disabled checkbox, and any other result
                // leaves it enabled.
                int checkRes = pair.getValue().getCheckResult();
                checkbox.setDisable(checkRes == 0 || checkRes == 1);
            }

            setGraphic(checkbox);
        } else {
            setGraphic(null);
        }
    }
}
