/*
 * Logs the journal client into its main window and checks the header: which navigation toggles
 * show and in what order, which page is selected first, and that the page history starts with only
 * that page.
 */
package com.galvovex.cloudplatform.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.galvovex.cloudplatform.client.ui.common.main.UIMode;

import java.util.List;

import javafx.scene.control.ToggleButton;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

class JournalMainWindowTest extends ShellTestSupport {

    static {
        prepare("JournalClient");
    }

    @Test
    void headerShowsTheJournalPagesAndOpensTheHomePageFirst() throws Exception {
        Stage main = openMainWindow("journal", "journal-pass");

        // home page 4 (resource proofing) is moved to the front; the send-back centre is the journal's own
        assertEquals(List.of("typesetDistributionToggleButton", "typesetDesignToggleButton", "fileCheckToggleButton",
                "resourceProofToggleButton", "fileDownloadToggleButton", "sendBackFilesToggleButton"), visibleNavButtons(main));
        assertEquals(UIMode.PUBLISHER_REVISE, selectedMode(main));
        ToggleButton home = node(main, "resourceProofToggleButton");
        // The home page's toggle must be its parent's first child, which shows it was moved ahead
        // of the others and not merely shown.
        assertEquals(home, fx(() -> home.getParent().getChildrenUnmodifiable().get(0)));
        assertEquals(List.of(UIMode.PUBLISHER_REVISE), history(main));
    }
}
