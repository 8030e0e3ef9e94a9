/*
 * Controller for a row of window buttons loaded from FXML. In initialize it ties each button's
 * layout space to its visibility, then waits until the box is attached to a window before it
 * starts listening to that stage's maximized state. On each change it toggles a root style class
 * and swaps the maximize and restore buttons. Menu, setting and close clicks are not handled here:
 * they are published on the EventBus as event objects for subscribers to act on. Minimize,
 * maximize and restore act on the window directly, and public setters let the hosting view hide
 * individual buttons.
 */
package com.galvovex.cloudplatform.client.common.control;

import com.galvovex.cloudplatform.client.common.event.EventBus;
import com.galvovex.cloudplatform.client.common.util.FXUtil;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;
import javafx.stage.Window;

public class WindowButtonsController {

    @FXML private HBox windowButtonBox;

    @FXML private Button menuButton;
    @FXML private Button settingButton;
    @FXML private Button minButton;
    @FXML private Button maxButton;
    @FXML private Button restoreButton;
    @FXML private Button closeButton;

    @FXML
    void initialize() {
        // Binding managed to visible means a button hidden through the setters below also leaves
        // the HBox layout, so the remaining buttons close the gap instead of leaving an empty
        // slot.
        menuButton.managedProperty().bind(menuButton.visibleProperty());
        settingButton.managedProperty().bind(settingButton.visibleProperty());
        minButton.managedProperty().bind(minButton.visibleProperty());
        maxButton.managedProperty().bind(maxButton.visibleProperty());
        restoreButton.managedProperty().bind(restoreButton.visibleProperty());
        closeButton.managedProperty().bind(closeButton.visibleProperty());

        // The stage is looked up inside the callback rather than here, and it is cast to Stage, so
        // the box must end up inside a Stage for this code to work.
        FXUtil.nodeAddToWindowEvent(windowButtonBox, () -> {
            Stage stage = (Stage) windowButtonBox.getScene().getWindow();
            // The listener reacts only to changes, so until the first maximize or restore the max
            // and restore buttons keep whatever visibility they already had.
            FXUtil.getWindowMaximizedProperty(stage).addListener(e -> {
                if (FXUtil.isWindowMaximized(stage)) {
                    FXUtil.addStyleClassSafe("window_root_maximized", stage.getScene().getRoot());
                    maxButton.setVisible(false);
                    restoreButton.setVisible(true);
                } else {
                    FXUtil.removeStyleClassSafe("window_root_maximized", stage.getScene().getRoot());
                    maxButton.setVisible(true);
                    restoreButton.setVisible(false);
                }
            });
        });
    }

    @FXML
    void onMenuButtonClicked(ActionEvent e) {
        // No action is taken here; subscribers receive both the window and the button that was
        // clicked.
        Window window = menuButton.getScene().getWindow();
        EventBus.getInstance().fireEvent(new WindowMenuButtonActionEvent(window, menuButton));
    }

    @FXML
    void onSettingButtonClicked(ActionEvent e) {
        Window window = settingButton.getScene().getWindow();
        EventBus.getInstance().fireEvent(new WindowSettingButtonActionEvent(window, settingButton));
    }

    @FXML
    void onCloseButtonClicked(ActionEvent e) {
        // Only an exit event is fired; closing the window is left to whatever subscribes to
        // WindowExitButtonActionEvent.
        Window window = settingButton.getScene().getWindow();
        EventBus.getInstance().fireEvent(new WindowExitButtonActionEvent(window));
    }

    /**
     * Resolves the window from the event source, so the source must be a Node that is already in a
     * scene.
     */
    private Window getWindow(ActionEvent e) {
        Node source = (Node) e.getSource();
        Window window = source.getScene().getWindow();
        return window;
    }

    @FXML
    void onMinButtonClicked(ActionEvent e) {
        Window window = getWindow(e);
        // Iconifying only exists on Stage, so any other kind of Window is silently ignored.
        if (window instanceof Stage) {
            ((Stage) window).setIconified(true);
        }
    }

    @FXML
    void onMaxButtonClicked(ActionEvent e) {
        Window window = getWindow(e);
        // Goes through FXUtil, whose maximized property the listener in initialize watches, so the
        // max and restore buttons swap as a result of this call.
        FXUtil.setWindowMaximized(window, true);
    }

    @FXML
    void onRestoreButtonClicked(ActionEvent e) {
        Window window = getWindow(e);
        FXUtil.setWindowMaximized(window, false);
    }

    /**
     * The maximized listener also sets this button's visibility, so a value set here can be
     * overwritten on the next maximize or restore.
     */
    public void setMaximizeButtonVisible(boolean visible) {
        maxButton.setVisible(visible);
    }

    public void setMinimizeButtonVisible(boolean visible) {
        minButton.setVisible(visible);
    }

    public void setMenuButtonVisible(boolean visible) {
        menuButton.setVisible(visible);
    }

    public void setSettingButtonVisible(boolean visible) {
        settingButton.setVisible(visible);
    }

    public void setCloseButtonVisible(boolean visible) {
        closeButton.setVisible(visible);
    }

}
