/*
 * Makes a PageBoxLine that can be moved: dragging shifts its position in points by the screen
 * distance divided by the page box zoom. A double-click or the context menu's edit item opens a
 * position dialog, and the remove item takes the line off its PageBox. All guide lines share one
 * lazily built context menu, whose items' user data names the line it was opened on.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea;

import com.galvovex.cloudplatform.client.common.dialog.DialogBuilder;
import com.galvovex.cloudplatform.client.common.util.FXUtil;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Cursor;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.MouseEvent;

class PageBoxGuideLine extends PageBoxLine implements EventHandler<MouseEvent> {

    /**
     * Screen coordinate and point position recorded on mouse press; each drag measures from these
     * rather than adding up small steps.
     */
    private double pressedPositionInPixel;
    private double pressedPositionInPt;

    private static ContextMenu contextMenu = null;
    private static MenuItem editGuideLineMenuItem, removeGuideLineMenuItem;

    /**
     * Builds the menu once for all guide lines. Every call then points both items at the given
     * line, which the handlers read back.
     */
    private static ContextMenu getContextMenu(PageBoxGuideLine guideLine) {
        if (contextMenu == null) {
            editGuideLineMenuItem = new MenuItem("编辑");
            removeGuideLineMenuItem = new MenuItem("删除");
            contextMenu = new ContextMenu(editGuideLineMenuItem, removeGuideLineMenuItem);

            editGuideLineMenuItem.setOnAction(PageBoxGuideLine::onEditGuideLine);
            removeGuideLineMenuItem.setOnAction(PageBoxGuideLine::onRemoveGuideLine);

            // Clears both references when the menu closes, so the shared menu keeps no line after
            // use.
            contextMenu.setOnHidden(e->{
                editGuideLineMenuItem.setUserData(null);
                removeGuideLineMenuItem.setUserData(null);
            });
        }
        editGuideLineMenuItem.setUserData(guideLine);
        removeGuideLineMenuItem.setUserData(guideLine);

        return contextMenu;
    }

    private static void onEditGuideLine(ActionEvent e) {
        PageBoxGuideLine guideLine = (PageBoxGuideLine) editGuideLineMenuItem.getUserData();
        // If the line has been taken out of its parent, getParent gives null and nothing happens.
        PageBox pageBox = guideLine == null? null : (PageBox) guideLine.getParent();
        if (pageBox != null) {
            guideLine.addOrEditGuideLine(pageBox, false ,guideLine.getPosition());
        }
    }

    private static void onRemoveGuideLine(ActionEvent e) {
        // Reads the edit item's user data, which holds the same line as the remove item because
        // getContextMenu always sets both together.
        PageBoxGuideLine guideLine = (PageBoxGuideLine) editGuideLineMenuItem.getUserData();
        PageBox pageBox = guideLine == null? null : (PageBox) guideLine.getParent();
        if (pageBox != null) {
            pageBox.removeGuideLine(guideLine);
        }
    }

    public PageBoxGuideLine(boolean hor, double position) {
        super(hor, position);
        getStyleClass().add("guide_line");
        // A horizontal line moves up and down, hence the vertical resize cursor, and a vertical
        // line the reverse.
        setCursor(hor? Cursor.V_RESIZE: Cursor.H_RESIZE);
        // All four mouse event types go to handle(MouseEvent) and are consumed there.
        addEventHandler(MouseEvent.MOUSE_PRESSED, this);
        addEventHandler(MouseEvent.MOUSE_RELEASED, this);
        addEventHandler(MouseEvent.MOUSE_DRAGGED, this);
        addEventHandler(MouseEvent.MOUSE_CLICKED, this);

        addEventHandler(ContextMenuEvent.ANY, e->onContextMenu((ContextMenuEvent) e));
    }

    private void onContextMenu(ContextMenuEvent e) {
        ContextMenu contextMenu = getContextMenu(this);
        contextMenu.show(this, e.getScreenX(),e.getScreenY());
    }

    @Override
    public void handle(MouseEvent event) {
        // Assumes the parent is a PageBox; only the drag and click branches use it.
        PageBox pageBox = (PageBox) getParent();
        if (event.getEventType() == MouseEvent.MOUSE_PRESSED) {
            // A horizontal line follows screen Y and a vertical line follows screen X.
            pressedPositionInPixel = hor? event.getScreenY() : event.getScreenX();
            pressedPositionInPt = position;
            event.consume();
        } else if (event.getEventType() == MouseEvent.MOUSE_RELEASED) {
            FXUtil.removeStyleClassSafe("editing", this);
            event.consume();
        } else if (event.getEventType() == MouseEvent.MOUSE_DRAGGED) {
            // The editing style class stays on from the first drag event until release.
            FXUtil.addStyleClassSafe("editing", this);
            double newPositionInPixel = hor? event.getScreenY() : event.getScreenX();
            // Example: pressed at screenY 200 with the position at 100 pt and zoom 2, then dragged
            // to 260, gives 100 + 60 / 2 = 130 pt.
            position = pressedPositionInPt + (newPositionInPixel - pressedPositionInPixel) / pageBox.getZoomScale();
            layoutInPageBox(pageBox);
            event.consume();
        } else if (event.getEventType() == MouseEvent.MOUSE_CLICKED) {
            // A single click is consumed without action; two or more clicks open the edit dialog.
            if (event.getClickCount() >= 2) {
                addOrEditGuideLine(pageBox,false , getPosition());
            }
            event.consume();
        }
    }

    /**
     * With add true, cancelling removes the line. Otherwise cancelling restores the position the
     * line had when the dialog opened. OK applies the entered position through
     * pageBox.modifyGuideLinePosition, and both paths clear the editing style.
     */
    public void addOrEditGuideLine(PageBox pageBox, boolean add, double positionInContentPt) {
        double initialPosition = positionInContentPt;
        FXUtil.addStyleClassSafe("editing", this);
        GuidelinePositionInput posInput = new GuidelinePositionInput(pageBox, this, positionInContentPt);
        DialogBuilder.create().title(add? "添加辅助线": "编辑辅助线").content(posInput)
                .okButton(DialogBuilder.HideOption.HIDE_DIALOG_BEFORE_EVENT_HANDLER, e->{
                    double pos = posInput.getInputPosition();
                    pageBox.modifyGuideLinePosition(this, pos);
                    FXUtil.removeStyleClassSafe("editing", this);
                })
                .button(ButtonType.CANCEL, false, true, DialogBuilder.HideOption.HIDE_DIALOG_BEFORE_EVENT_HANDLER_NO_VALIDATE, e->{
                    FXUtil.removeStyleClassSafe("editing", this);
                    if (add) {
                        pageBox.removeGuideLine(this);
                    } else {
                        pageBox.modifyGuideLinePosition(this, initialPosition);
                    }
                }).build().showInWindow(getScene().getWindow());
    }
}
