/*
 * Lays out BookFsCell tiles and provides desktop-style selection over them: plain, Ctrl and Shift
 * clicks, rubber-band dragging on blank space, right-click menus, and double-click on folders.
 * Nodes added after construction get the shared ItemSelectionHandler for mouse presses, which
 * consumes every press, so the list's own press handler only sees presses that no cell handled.
 * leadSelection anchors Shift ranges, and initialSelection records the selection at drag start so
 * Ctrl and Shift rubber-banding combine with it. Both context menus must be set before any mouse
 * press reaches the list or a cell.
 */
package com.galvovex.cloudplatform.client.ui.publisher.collect;

import com.galvovex.mrp.web.jsonEntity.client.BookFsApiJson;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.ListChangeListener;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Point2D;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.TilePane;
import javafx.scene.shape.Rectangle;

public class BookFsCellList extends TilePane {

    /**
     * One shared instance, so the same object can be removed again when its node leaves the
     * children.
     */
    private final ItemSelectionHandler itemSelHandler = new ItemSelectionHandler();

    private ContextMenu cellContextMenu;
    private ContextMenu blankAreaContextMenu;

    /**
     * Anchor for Shift-click ranges; null means the next Shift-click anchors on the clicked cell
     * itself.
     */
    private BookFsCell leadSelection = null;

    /**
     * Rubber-band rectangle, unmanaged so the TilePane never lays it out as a tile and drag
     * coordinates place it freely; it stays a child, but allCells filters it out.
     */
    private final Rectangle selectRect = new Rectangle();
    private Point2D pressedPoint = null;
    /**
     * Selection at drag start. Shift and Ctrl rubber-banding are computed against this record, not
     * the live selection, so shrinking the rectangle restores the state of cells it no longer
     * covers.
     */
    private Set<BookFsCell> initialSelection;

    private ObjectProperty<EventHandler<ActionEvent>> onCellDoubleClicked = new SimpleObjectProperty();

    public BookFsCellList() {
        selectRect.getStyleClass().add("select_rectangle");
        selectRect.setManaged(false);
        selectRect.setVisible(false);

        getChildren().add(selectRect);

        // Attaches the cell press handler to nodes as they join the children and detaches it as
        // they leave. The selection rectangle was added before this listener existed, so it gets
        // no handler at construction.
        getChildren().addListener((ListChangeListener<Node>) change -> {
            while (change.next()) {
                if (change.wasAdded()) {
                    for (Node node : change.getAddedSubList()) {
                        node.addEventHandler(MouseEvent.MOUSE_PRESSED, itemSelHandler);
                    }
                } else if (change.wasRemoved()) {
                    for (Node node : change.getRemoved()) {
                        node.removeEventHandler(MouseEvent.MOUSE_PRESSED, itemSelHandler);
                    }
                }
            }
        });

        // Runs for presses that no cell handler consumed, that is, presses on blank space. A press
        // without Ctrl or Shift clears the selection. A primary press starts a rubber band by
        // recording the point and the current selection. A secondary press shows the blank-area
        // menu, and any other press hides it.
        addEventHandler(MouseEvent.MOUSE_PRESSED, event -> {
            //mouse click event not handled, clear curr selection
            if (!event.isConsumed() && !event.isControlDown() && !event.isShiftDown()) {
                clearSelection();
            }

            //left press on blank area,start rect selection
            if (!event.isConsumed() && event.getButton() == MouseButton.PRIMARY) {
                pressedPoint = new Point2D(event.getX(), event.getY());
                initialSelection = selectedCells().collect(Collectors.toSet());
            }

            if (!event.isConsumed() && event.getButton() == MouseButton.SECONDARY) {
                blankAreaContextMenu.show(BookFsCellList.this, event.getScreenX(), event.getScreenY());
            } else {
                blankAreaContextMenu.hide();
            }
        });

        // Rubber-banding happens only after a primary press on blank space set pressedPoint. The
        // rectangle spans the press point and the current point in any drag direction: a press at
        // (100,80) dragged to (40,120) gives x 40.5, y 80.5, width 60, height 40.
        addEventHandler(MouseEvent.MOUSE_DRAGGED, event -> {
            if (pressedPoint != null) {
                if (event.getButton() == MouseButton.PRIMARY) {
                    selectRect
                            .setX(Math.min(pressedPoint.getX(), event.getX()) + 0.5);
                    selectRect
                            .setY(Math.min(pressedPoint.getY(), event.getY()) + 0.5);
                    selectRect.setWidth(Math.abs(pressedPoint.getX() - event.getX()));
                    selectRect.setHeight(Math.abs(pressedPoint.getY() - event.getY()));
                    selectRect.setVisible(true);
                    selectRect.toFront();

                    updateSelectionByRect(event.isControlDown(), event.isShiftDown());
                }
            }
        });
        // Release ends the rubber band, so later drags do nothing until a new blank-area press.
        addEventHandler(MouseEvent.MOUSE_RELEASED, event -> {
            selectRect.setVisible(false);
            pressedPoint = null;
        });
    }

    void selectAllCells() {
        allCells().forEach(cell -> {
            cell.setSelected(true);
        });
    }

    /**
     * Recomputes every cell's selection from the rectangle. A plain drag selects exactly the cells
     * it intersects, Shift adds them to initialSelection, and Ctrl flips them relative to
     * initialSelection. Cell bounds come from layoutX/Y, which are in the same coordinate space as
     * the mouse events on this list. leadSelection becomes the first intersected cell in child
     * order, or stays null if none intersect.
     */
    private void updateSelectionByRect(boolean ctrlDown, boolean shiftDown) {
        Rectangle2D selRect = new Rectangle2D(selectRect.getX(), selectRect.getY(),
                selectRect.getWidth(), selectRect.getHeight());

        leadSelection = null;
        allCells().forEachOrdered(cell -> {
            Rectangle2D cellRect = new Rectangle2D(cell.getLayoutX(), cell.getLayoutY(),
                    cell.getWidth(), cell.getHeight());

            boolean intersects = cellRect.intersects(selRect);
            if (shiftDown) {
                cell.setSelected(initialSelection.contains(cell) || intersects);
            } else if (ctrlDown) {
                if (intersects) {
                    cell.setSelected(!initialSelection.contains(cell));
                } else {
                    cell.setSelected(initialSelection.contains(cell));
                }
            } else {
                cell.setSelected(intersects);
            }

            if (intersects && leadSelection == null) {
                leadSelection = cell;
            }
        });
    }

    public final ObjectProperty<EventHandler<ActionEvent>> onCellDoubleClickedProperty() {
        return onCellDoubleClicked;
    }

    public final void setOnCellDoubleClicked(EventHandler<ActionEvent> value) {
        onCellDoubleClickedProperty().set(value);
    }

    public final EventHandler<ActionEvent> getOnCellDoubleClicked() {
        return onCellDoubleClickedProperty().get();
    }

    public ContextMenu getCellContextMenu() {
        return cellContextMenu;
    }

    public void setCellContextMenu(ContextMenu cellContextMenu) {
        this.cellContextMenu = cellContextMenu;
    }

    public ContextMenu getBlankAreaContextMenu() {
        return blankAreaContextMenu;
    }

    public void setBlankAreaContextMenu(ContextMenu blankAreaContextMenu) {
        this.blankAreaContextMenu = blankAreaContextMenu;
    }

    /**
     * Returns the first cell whose entry id matches, or empty when none does.
     */
    public Optional<BookFsCell> findCellByBookFsId(long id) {
        return allCells().filter(cell -> cell.getBookFsItem().getId() == id).findFirst();
    }

    /**
     * Only BookFsCell children count, which leaves out the selection rectangle; the stream follows
     * child order, and Shift ranges depend on that order.
     */
    public Stream<BookFsCell> allCells() {
        return getChildren().stream().filter(node -> node instanceof BookFsCell)
                .map(node -> (BookFsCell) node);
    }

    public Stream<BookFsCell> selectedCells() {
        return allCells().filter(cell -> cell.isSelected());
    }

    public void clearSelection() {
        selectedCells().forEach(cell -> cell.setSelected(false));
        leadSelection = null;
    }

    /**
     * The rectangle is added back after clearing because it lives among the children.
     */
    public void clearAllCells() {
        getChildren().clear();
        getChildren().add(selectRect);
        leadSelection = null;
    }

    /**
     * Removes the cells whose entry ids appear in the list, matching by id rather than object
     * identity. The anchor is dropped if its cell was removed, so a later Shift-click never ranges
     * from a detached cell.
     */
    public void removeBookFsList(List<BookFsApiJson> bookFsList) {
        Set<Long> idSet = bookFsList.stream().map(BookFsApiJson::getId).collect(Collectors.toSet());

        getChildren().removeIf(child -> {
            if (child instanceof BookFsCell) {
                BookFsCell cell = (BookFsCell) child;
                return idSet.contains(cell.getBookFsItem().getId());
            }
            return false;
        });

        if (leadSelection != null && idSet.contains(leadSelection.getBookFsItem().getId())) {
            leadSelection = null;
        }
    }

    /**
     * Handles presses on cells and consumes each one, so none reaches the list's blank-area
     * handler.
     */
    private class ItemSelectionHandler implements EventHandler<MouseEvent> {
        @Override
        public void handle(MouseEvent event) {
            BookFsCell sourceCell = (BookFsCell) event.getSource();

            sourceCell.requestFocus();

            //left double click on folder
            if (event.getClickCount() >= 2 && event.getButton() == MouseButton.PRIMARY) {
                if (sourceCell.isFolderCell()) {
                    EventHandler<ActionEvent> eventHandler = onCellDoubleClickedProperty().get();
                    if (eventHandler != null) {
                        eventHandler.handle(new ActionEvent(sourceCell, BookFsCellList.this));
                    }
                }
                event.consume();
                return;
            }

            if (event.getButton() == MouseButton.PRIMARY) {
                // Ctrl-click flips one cell and moves the anchor to it.
                if (event.isControlDown()) {
                    sourceCell.toggleSelection();
                    leadSelection = sourceCell;
                } else if (event.isShiftDown()) {
                    // Shift-click selects the inclusive range between the anchor and the clicked
                    // cell in child order and clears every other cell; the anchor stays put, so
                    // successive Shift-clicks pivot on it. With cells A B C D E, anchor B and a
                    // click on D, startSel turns on at B, and D is selected and turns it off, so B
                    // C D end selected and A and E cleared.
                    if (leadSelection == null) leadSelection = sourceCell;
                    allCells().forEachOrdered(new Consumer<BookFsCell>() {
                        boolean startSel = false;

                        @Override
                        public void accept(BookFsCell cell) {
                            if (!startSel && (cell == leadSelection || cell == sourceCell)) {
                                startSel = true;

                                //shiftdown two items with same index
                                if (leadSelection == sourceCell) {
                                    cell.setSelected(true);
                                    startSel = false;
                                    return;
                                }
                            } else if (startSel && (cell == leadSelection || cell == sourceCell)) {
                                cell.setSelected(true);
                                startSel = false;
                                return;
                            }

                            cell.setSelected(startSel);
                        }
                    });
                } else {
                    clearSelection();
                    sourceCell.setSelected(true);
                    leadSelection = sourceCell;
                }
            } else if (event.getButton() == MouseButton.SECONDARY) {
                //right click on cells
                if (!sourceCell.isSelected()) {
                    if (!event.isControlDown()) clearSelection();
                    sourceCell.setSelected(true);
                    leadSelection = sourceCell;
                }
                // Hiding first lets a menu that is already open reopen at the new click position.
                if (cellContextMenu.isShowing()) cellContextMenu.hide();
                cellContextMenu.show(sourceCell, event.getScreenX(), event.getScreenY());
            }

            event.consume();

            blankAreaContextMenu.hide();
        }
    }

}
