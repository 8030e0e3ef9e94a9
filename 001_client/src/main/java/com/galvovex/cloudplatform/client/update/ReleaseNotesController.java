/*
 * Shows the application's release notes in a dialog, where a version combo box picks which bundled
 * HTML page the WebView loads. showCurrentVersionReleaseNotes shows the notes once per version and
 * records that in preferences. It then retries every second until the given node sits in a showing
 * window, and only then opens the dialog there. When the dialog's FXML loads, initialize fills the
 * combo box from ReleaseInfo, preselects the current version and loads its page.
 */
package com.galvovex.cloudplatform.client.update;

import com.galvovex.cloudplatform.client.common.PreferenceManager;
import com.galvovex.cloudplatform.client.common.dialog.DialogBuilder;
import com.galvovex.cloudplatform.client.common.util.FXMLHelper;
import com.galvovex.cloudplatform.client.common.util.FXUtil;
import com.galvovex.cloudplatform.client.common.util.Util;

import java.util.UUID;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.ComboBox;
import javafx.scene.web.WebView;
import javafx.stage.Window;

public class ReleaseNotesController {
    @FXML
    WebView webView;
    @FXML
    ComboBox<ReleaseNote> versionComboBox;

    /**
     * The dialog content comes from ReleaseNotes.fxml, whose controller is this class. The OK
     * button hides the dialog and runs no handler of its own.
     */
    public static void showDialog(Window owner) {
        DialogBuilder.create()
                .title("版本更新说明")
                .content(FXMLHelper.loadFXML(ReleaseNotesController.class, "/fxml/update/ReleaseNotes.fxml").getNode())
                .okButton(DialogBuilder.HideOption.HIDE_DIALOG_BEFORE_EVENT_HANDLER, null)
                .build()
                .showInWindow(owner);
    }

    public static void showCurrentVersionReleaseNotes(Node node) {
        ReleaseInfo releaseInfo = ReleaseInfo.getReleaseInfo();
        if (releaseInfo != null) {
            String curVer = releaseInfo.getCurrentVersion();
            // The preference key is "ReleaseNotesDisplayed_" plus the current version, so each new
            // version shows its notes once. The flag is written before the dialog appears, so a
            // window that never shows means the notes are not offered again.
            boolean releaseNotesDisplayed = PreferenceManager.settingNode().getBoolean("ReleaseNotesDisplayed_" + curVer, false);
            if (!releaseNotesDisplayed) {
                PreferenceManager.settingNode().putBoolean("ReleaseNotesDisplayed_" + curVer, true);
                // One random key is made per call and passed unchanged to every retry.
                String delayExecKey = UUID.randomUUID().toString();
                Util.requestDelayExecute(delayExecKey, 1000, true, () -> {
                    showCurrentVersionReleaseNotesImpl(delayExecKey, node);
                });
            }
        }
    }

    // Retries until the node belongs to a showing window, then opens the dialog there.
    private static void showCurrentVersionReleaseNotesImpl(String delayExecKey, Node node) {
        Scene scene = node.getScene();
        if (scene != null) {
            Window window = scene.getWindow();
            if (window != null && window.isShowing()) {
                showDialog(window);
                return;
            }
        }
        // There is no retry limit: while the node has no showing window, this keeps rescheduling
        // itself every 1000 ms.
        Util.requestDelayExecute(delayExecKey, 1000, true, () -> {
            showCurrentVersionReleaseNotesImpl(delayExecKey, node);
        });
    }

    @FXML
    void initialize() {
        versionComboBox.setConverter(FXUtil.createStringConverter(ReleaseNote::getVersion));
        ReleaseInfo releaseInfo = ReleaseInfo.getReleaseInfo();
        if (releaseInfo != null) {
            versionComboBox.getItems().setAll(releaseInfo.getReleaseNotes());
            // Matches the note whose version string equals the current version. If none matches,
            // the value is null and an empty page is shown.
            ReleaseNote curVerReleaseNote = releaseInfo.getReleaseNotes().stream().filter(n -> n.getVersion().equals(releaseInfo.getCurrentVersion())).findFirst().orElse(null);
            versionComboBox.setValue(curVerReleaseNote);
            // Loads the page for the initial selection; the handler never reads its event
            // argument, so null works.
            onVersionChange(null);
        }
    }

    public void onVersionChange(ActionEvent actionEvent) {
        ReleaseNote curVerReleaseNote = versionComboBox.getValue();
        if (curVerReleaseNote != null) {
            // Resolves the note's file name under /html/ on the classpath and loads it as a URL.
            webView.getEngine().load(ReleaseNotesController.class.getResource("/html/" + curVerReleaseNote.getFileName()).toExternalForm());
        } else {
            webView.getEngine().loadContent("<html></html>", "text/html");
        }
    }
}
