/*
 * Launches the publisher client through a launch URL that carries a portal session, then waits for
 * the update dialog. The test checks the dialog's two choices, picks the second, and asserts that
 * the dialog closes and no exit was recorded. It then writes a build number into
 * update/buildnumber, after which a direct doCheck call reports nothing to offer.
 */
package com.galvovex.cloudplatform.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.galvovex.cloudplatform.client.common.GlobalVars;
import com.galvovex.cloudplatform.client.update.UpdateThread;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

/**
 * The hourly update check: the stand-in's build is higher than the installed one, so the main
 * window offers the restart; with that build installed there is nothing to offer.
 */
class UpdateCheckTest extends ClientStartSupport {

    static {
        prepare("PublisherClient");
        prepareLaunchCommand(10007500);
    }

    private static final String UPDATE_TEXT = "检测到客户端更新，请重新启动！";

    @Test
    void aHigherBuildOffersTheRestart() throws Exception {
        launch("fcpc://127.0.0.1:" + server.getPort() + "/PodCloud?action=openclient&cookie="
                + portalSession("editor", "editor-pass"));

        // The dialog is found among open stages by its exact content text.
        Stage dialog = waitForStage(stage -> stage.getScene().getRoot() instanceof DialogPane
                && UPDATE_TEXT.equals(((DialogPane) stage.getScene().getRoot()).getContentText()));
        DialogPane pane = (DialogPane) dialog.getScene().getRoot();
        List<String> choices = fx(() -> pane.getButtonTypes().stream().map(ButtonType::getText).collect(Collectors.toList()));
        assertEquals(List.of("立即重启", "10分钟后再提醒"), choices);
        // Index 1 is the second choice, the later reminder. It closes the dialog without a
        // restart.
        fire((Button) fx(() -> pane.lookupButton(pane.getButtonTypes().get(1))));
        waitFor(() -> !fx(dialog::isShowing));
        // An empty exits list means the client requested no exit.
        assertEquals(List.of(), exits);

        File buildNumber = new File(new File(GlobalVars.getLocalAppDataDir(), "update"), "buildnumber");
        // With 10007600 recorded in the update folder's buildnumber file, doCheck returns false.
        Files.writeString(buildNumber.toPath(), "10007600");
        assertFalse(new UpdateThread().doCheck());
    }
}
