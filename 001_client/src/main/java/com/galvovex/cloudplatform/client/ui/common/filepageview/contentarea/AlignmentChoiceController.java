/*
 * Keeps a toggle group and an alignment property in step. The listener copies the selected
 * toggle's user data into the property, and if the selection is cleared it selects the previous
 * toggle again. setValue goes the other way, selecting the toggle whose user data matches. A
 * mouse-wheel scroll steps to the neighbouring alignment constant.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea;

import com.galvovex.mrp.web.jsonEntity.pageCompare.PageAlignment;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.ScrollEvent;

public class AlignmentChoiceController {
    @FXML ToggleGroup toggleGroup;

    SimpleObjectProperty<PageAlignment> alignProp = new SimpleObjectProperty<>();

    @FXML
    void initialize() {
        // Selecting oldVal again fires this listener once more with a non-null value, so the
        // property ends holding the old toggle's alignment.
        toggleGroup.selectedToggleProperty().addListener((o, oldVal, newVal) -> {
            if (newVal == null) {
                // 不允许没有选中项
                toggleGroup.selectToggle(oldVal);
            }
            else {
                alignProp.setValue((PageAlignment)newVal.getUserData());
            }
        });
    }

    public ObjectProperty<PageAlignment> valueProperty() {
        return alignProp;
    }

    public void setValue(PageAlignment align) {
        ObservableList<Toggle> toggles = toggleGroup.getToggles();
        for (Toggle toggle : toggles) {
            // Matching is by identity, which holds for enum constants; if no toggle carries the
            // value, the current selection stays.
            if (toggle.getUserData() == align) {
                toggleGroup.selectToggle(toggle);
                break;
            }
        }
    }

    @FXML
    void onMouseWheelScroll(ScrollEvent e) {
        PageAlignment[] alignments = PageAlignment.values();
        PageAlignment curAlign = alignProp.get();
        // Scrolling with positive deltaY lowers the ordinal by one and negative deltaY raises it,
        // clamped to the constant range; for example, ordinal 0 scrolled up stays 0.
        int ordinal = Math.max(0, Math.min(alignments.length - 1, curAlign.ordinal() - (int)Math.signum(e.getDeltaY())));
        setValue(alignments[ordinal]);
    }
}
