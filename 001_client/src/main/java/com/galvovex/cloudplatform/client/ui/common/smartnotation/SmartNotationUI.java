/*
 * Opens the camera dialog. The FXML view and its controller are loaded on the first call and kept
 * in static fields, and every later call reuses them. Each call builds a new dialog and gives the
 * shared controller that call's target pages, callback and dialog. Capture starts after the dialog
 * is shown, and capture stops and snapshots are cleared when it hides.
 */
package com.galvovex.cloudplatform.client.ui.common.smartnotation;

import com.galvovex.cloudplatform.client.common.dialog.DialogBuilder;
import com.galvovex.cloudplatform.client.common.util.FXMLHelper;
import com.galvovex.mrp.web.jsonEntity.client.FilePageJson;

import java.util.List;
import java.util.function.Consumer;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.scene.Node;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javafx.util.Duration;

public class SmartNotationUI {

    private static SmartNotationController controller;
    private static Node rootNode;

    public static void start(Window owner) {
        // Opens with no target pages and no callback, so the controller receives null for both.
        start(owner, null, null);
    }

    public static void start(Window owner, List<FilePageJson> pages, Consumer<List<SnapshotTask.PicResult>> callback) {
        // The load happens only once, so every dialog shows the same root node and talks to the
        // same controller.
        if (controller == null) {
            FXMLHelper.LoadResult result = FXMLHelper.loadFXML(SmartNotationController.class, "/fxml/takingpic/SmartNotation.fxml");
            rootNode = result.getNode();
            controller = (SmartNotationController) result.getController();
        }
        DialogBuilder.CustomDialog dialog = DialogBuilder.create()
                .title("拍照")
                .resizable(true)
                .content(rootNode)
                .build();
        // These are set on every call, so each opening replaces the previous call's pages,
        // callback and dialog in the shared controller.
        controller.setTargetPages(pages);
        controller.setCallback(callback);
        controller.setDialog(dialog);
        dialog.initStyle(StageStyle.DECORATED);
        // Start capturing a little after the dialog appears, if it is still open
        dialog.setOnShown(e -> {
            Timeline timer = new Timeline(new KeyFrame(Duration.seconds(2), timerEvent -> {
                if (dialog.isShowing()) {
                    controller.startCapture();
                }
            }));
            timer.play();
        });
        // Stopping and clearing on hide means the reused controller starts the next opening with
        // no capture running and no snapshots left.
        dialog.setOnHidden(e -> {
            controller.stopCapture();
            controller.clearSnapshots();
        });
        dialog.showInWindow(owner);
    }
}
