/*
 * A focusable drop-down selector: a BorderPane with the chosen item's text on the left and an icon
 * on the right. A mouse click, or Down or Enter, opens a FilterableSelectBoxPopup under it. The
 * popup reads the item list, the converter and the current selection from this box and writes the
 * chosen item back through setSelectedItem. The label is refreshed from the selectedItem listener,
 * so the string converter has to be set before any non-null item is selected.
 */
package com.galvovex.cloudplatform.client.common.control;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.Label;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.util.StringConverter;

/**
 * 描述： 可输入选择的下拉选择器
 */
public class FilterableSelectBox<T> extends BorderPane {
    private Label label = new Label();
    /**
     * The popup is created once per box and reused for every opening.
     */
    private FilterableSelectBoxPopup<T> popup = new FilterableSelectBoxPopup<>(this);

    private StringConverter<T> stringConverter;

    /**
     * Starts with an empty observable list; setItems replaces the whole list rather than copying
     * into it.
     */
    @SuppressWarnings("unchecked")
    private ObjectProperty<ObservableList<T>> items = new SimpleObjectProperty<>(FXCollections.observableArrayList());

    private ObjectProperty<T> selectedItem = new SimpleObjectProperty<>();

    public FilterableSelectBox() {
        getStylesheets().add(this.getClass().getResource("/css/control/FilterableSelectBox.css").toExternalForm());

        this.getStyleClass().add("textpopup_borderPane");

        this.setLeft(label);
        Label label_icon = new Label();
        label_icon.getStyleClass().add("textpopup_label_icon");
        this.setRight(label_icon);

        this.setFocusTraversable(true);

        this.addEventHandler(KeyEvent.KEY_PRESSED, e -> {
            if (e.getCode() == KeyCode.DOWN || e.getCode() == KeyCode.ENTER) {
                // Consuming the key stops Down or Enter from also reaching parent handlers.
                e.consume();

                this.requestFocus();
                popup.show(this);
            }
        });

        this.addEventHandler(MouseEvent.MOUSE_CLICKED, e -> {
            this.requestFocus();
            popup.show(this);
        });

        this.selectedItem.addListener(observable -> {
            // A null selection shows an empty label; any other value is rendered through the
            // string converter.
            label.setText((this.selectedItem.get() == null) ? "" : this.getStringConverter().toString(this.selectedItem.get()));
        });
    }

    public StringConverter<T> getStringConverter() {
        return stringConverter;
    }

    public void setStringConverter(StringConverter<T> stringConverter) {
        this.stringConverter = stringConverter;
    }

    public ObjectProperty<T> selectedItemProperty() {
        return selectedItem;
    }

    public T getSelectedItem() {
        return this.selectedItem.get();
    }

    public void setSelectedItem(T selectedItem) {
        this.selectedItem.set(selectedItem);
    }

    public final void setItems(ObservableList<T> value) {
        itemsProperty().set(value);
    }

    public ObjectProperty<ObservableList<T>> itemsProperty() {
        return items;
    }

    public final ObservableList<T> getItems() {
        return items.get();
    }
}
