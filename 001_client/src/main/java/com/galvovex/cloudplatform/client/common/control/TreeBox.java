/*
 * A drop-down control that shows the selected tree item's text in a label, with an arrow region
 * beside it. A mouse release toggles a TreePopup built with this box, and the DOWN or ENTER key
 * opens it. The selection is held in selectedItem, and the label text is set from it through
 * stringConverter. The cell factory, selection filter and popup min width are only stored here and
 * exposed through getters.
 */
package com.galvovex.cloudplatform.client.common.control;

import java.util.Objects;
import java.util.function.Function;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Region;
import javafx.util.Callback;
import javafx.util.StringConverter;

public class TreeBox<T> extends BorderPane {

    private Label label = new Label();
    /**
     * Created with this box as its owner argument and shown anchored to it.
     */
    private TreePopup<T> popup = new TreePopup<>(this);
    private StringConverter<T> stringConverter;
    private Callback<TreeView<T>, TreeCell<T>> cellFactory;
    private ObjectProperty<TreeItem<T>> rootItem = new SimpleObjectProperty<>();
    private ObjectProperty<TreeItem<T>> selectedItem = new SimpleObjectProperty<>();
    /**
     * Stored and returned as given; this class never calls it.
     */
    private Function<T, Boolean> selectionFilter;
    /**
     * The value -1 is kept until a caller sets another.
     */
    private double popupMinWidth = -1d;

    public TreeBox() {
        // Double.NEGATIVE_INFINITY is Region.USE_PREF_SIZE, so the box does not grow taller than
        // its preferred height; the arrow icon below uses the same rule.
        setMaxHeight(Double.NEGATIVE_INFINITY);
        getStylesheets().add(getClass().getResource("/css/control/TreeBox.css").toExternalForm());
        getStyleClass().add("tree_box");

        label.setWrapText(false);
        setCenter(label);
        Region arrowIcon = new Region();
        arrowIcon.getStyleClass().add("arrow_icon");
        setRight(arrowIcon);
        arrowIcon.setMaxHeight(Double.NEGATIVE_INFINITY);
        BorderPane.setAlignment(label, Pos.CENTER);
        BorderPane.setAlignment(arrowIcon, Pos.CENTER);
        BorderPane.setMargin(arrowIcon, new Insets(0, 0, 0, 10));
        setFocusTraversable(true);

        // The key is consumed so DOWN or ENTER opens the popup without passing on to other
        // handlers.
        addEventHandler(KeyEvent.KEY_PRESSED, e -> {
            if (e.getCode() == KeyCode.DOWN || e.getCode() == KeyCode.ENTER) {
                e.consume();
                requestFocus();
                popup.show(this);
            }
        });
        // Each mouse release flips the popup between shown and hidden, after taking focus.
        addEventHandler(MouseEvent.MOUSE_RELEASED, e -> {
            requestFocus();
            if (popup.isShowing()) {
                popup.hide();
            } else {
                popup.show(this);
            }
        });
    }

    public StringConverter<T> getStringConverter() {
        return stringConverter;
    }

    public void setStringConverter(StringConverter<T> stringConverter) {
        this.stringConverter = stringConverter;
    }

    public TreeItem<T> getRootTreeItem() {
        return rootItem.get();
    }

    public void setRootTreeItem(TreeItem<T> rootItem) {
        this.rootItem.set(rootItem);
    }

    public TreeItem<T> getSelectedItem() {
        return selectedItem.get();
    }

    public void setSelectedItem(TreeItem<T> selectedItem) {
        this.selectedItem.set(selectedItem);
        // The label shows the converter's text for the item's value; a null item clears it to an
        // empty string.
        label.setText(selectedItem == null ? "" : getStringConverter().toString(this.selectedItem.get().getValue()));
    }

    /**
     * The value is looked up from the root. If no tree item holds it, findTreeItem returns null,
     * which clears both the selection and the label.
     */
    public void setSelectedItem(T item) {
        TreeItem<T> treeItem = findTreeItem(item);
        setSelectedItem(treeItem);
    }

    public ObjectProperty<TreeItem<T>> selectedItemProperty() {
        return selectedItem;
    }

    private TreeItem<T> findTreeItem(T item) {
        return findTreeItemImpl(rootItem.get(), item);
    }

    /**
     * Searches depth-first, checking a node before its children, and returns the first match by
     * Objects.equals. With duplicate values, the earliest one in that order wins; a null item
     * matches a node whose value is null.
     */
    private TreeItem<T> findTreeItemImpl(TreeItem<T> treeItem, T item) {
        if (Objects.equals(treeItem.getValue(), item)) {
            return treeItem;
        }
        ObservableList<TreeItem<T>> children = treeItem.getChildren();
        for (TreeItem<T> child : children) {
            TreeItem<T> r = findTreeItemImpl(child, item);
            if (r != null) {
                return r;
            }
        }
        return null;
    }

    // according to return boolean value to let element selectable or not
    public Function<T, Boolean> getSelectionFilter() {
        return selectionFilter;
    }

    public void setSelectionFilter(Function<T, Boolean> selectionFilter) {
        this.selectionFilter = selectionFilter;
    }

    public double getPopupMinWidth() {
        return popupMinWidth;
    }

    public void setPopupMinWidth(double popupMinWidth) {
        this.popupMinWidth = popupMinWidth;
    }

    public Callback<TreeView<T>, TreeCell<T>> getCellFactory() {
        return cellFactory;
    }

    public void setCellFactory(Callback<TreeView<T>, TreeCell<T>> cellFactory) {
        this.cellFactory = cellFactory;
    }
}
