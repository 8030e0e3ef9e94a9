/*
 * Small utility window with OK and Cancel buttons that runs the confirm or cancel callback given
 * to its constructor; closing the window also counts as cancel. show(Node) places it just inside a
 * node's top-left corner on screen.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.ui;

import com.galvovex.cloudplatform.client.common.util.FXUtil;

import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.layout.HBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

class ConfirmDialog extends Stage {

    public ConfirmDialog(Window ownerWindow, Runnable confirmCallback, Runnable cancelCallback) {
        initOwner(ownerWindow);
        // Without modality the owner window keeps taking input, so handles can still be dragged
        // while the dialog is open.
        initModality(Modality.NONE);
        initStyle(StageStyle.UTILITY);

        this.setTitle("调整批注");
        Button okButton = new Button("确定");
        Button cancelButton = new Button("取消");
        // As the default button, OK also fires on Enter.
        okButton.setDefaultButton(true);

        HBox buttonBox = new HBox(20, okButton, cancelButton);
        buttonBox.setPadding(new Insets(20));

        setScene(new Scene(buttonBox));
        setResizable(false);

        FXUtil.addGlobalStyleSheet(this);

        okButton.setOnAction(e -> confirmCallback.run());
        cancelButton.setOnAction(e -> cancelCallback.run());
        // Closing the window runs the cancel path, so the adjustment is reverted just as with the
        // Cancel button.
        setOnCloseRequest(e -> cancelCallback.run());
    }

    public void show(Node ownerNode) {
        // The node's local bounds are converted to screen coordinates, and the dialog is placed 10
        // px right of and below their top-left corner.
        Bounds bounds = ownerNode.localToScreen(ownerNode.getBoundsInLocal());
        this.setX(bounds.getMinX() + 10);
        this.setY(bounds.getMinY() + 10);
        show();
    }

}
