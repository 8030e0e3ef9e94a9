/*
 * Logs in as the editor in the publisher client and checks the main window's header. It checks
 * which navigation buttons show, that the home page opens first, and how the navigation history
 * grows and shrinks. Pages are found through the main controller's uiModeNodeMap, read by
 * reflection, and matched by identity against the content pane's children.
 */
package com.galvovex.cloudplatform.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvovex.cloudplatform.client.common.event.EventBus;
import com.galvovex.cloudplatform.client.ui.common.main.UIMode;
import com.galvovex.cloudplatform.client.ui.common.main.header.UINavigationEvent;

import java.util.List;
import java.util.Map;

import javafx.scene.Node;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

class PublisherMainWindowTest extends ShellTestSupport {

    static {
        prepare("PublisherClient");
    }

    @Test
    void headerShowsThePermittedPagesOpensTheHomePageAndKeepsTheBackHistory() throws Exception {
        Stage main = openMainWindow("editor", "editor-pass");

        assertEquals(List.of("typesetDistributionToggleButton", "typesetDesignToggleButton", "fileCheckToggleButton",
                "resourceProofToggleButton", "printCheckButton", "printDistributionToggleButton", "materialManageToggleButton",
                "fileDownloadToggleButton", "processMonitorToggleButton"), visibleNavButtons(main));
        // home page 1; navigated once, so it is in the history once
        assertEquals(UIMode.TYPESETTING_DISTRIBUTION, selectedMode(main));
        assertEquals(List.of(UIMode.TYPESETTING_DISTRIBUTION), history(main));
        assertTrue(node(main, "taskListButton").isVisible());

        fire((ToggleButton) node(main, "resourceProofToggleButton"));
        fire((ToggleButton) node(main, "fileCheckToggleButton"));
        // Each toggle click appends its mode: the resource proof button leads to PUBLISHER_REVISE
        // and the file check button to FILE_CHECK.
        assertEquals(List.of(UIMode.TYPESETTING_DISTRIBUTION, UIMode.PUBLISHER_REVISE, UIMode.FILE_CHECK), history(main));
        assertEquals(UIMode.FILE_CHECK, shownPage(main));

        // the pages' back buttons fire a navigation without a page
        back();
        // Each back removes the newest entry, so two backs return to the home page and leave it as
        // the history's only entry.
        waitFor(() -> selectedMode(main) == UIMode.PUBLISHER_REVISE && shownPage(main) == UIMode.PUBLISHER_REVISE);
        back();
        waitFor(() -> selectedMode(main) == UIMode.TYPESETTING_DISTRIBUTION && shownPage(main) == UIMode.TYPESETTING_DISTRIBUTION);
        assertEquals(List.of(UIMode.TYPESETTING_DISTRIBUTION), history(main));
    }

    private static void back() throws Exception {
        fx(() -> {
            // Fired inside fx and not waited for here; the callers wait for the selected mode and
            // the shown page to change.
            EventBus.getInstance().fireEvent(new UINavigationEvent(null));
            return null;
        });
    }

    /** The mode of the page on top of the content pane. */
    private static UIMode shownPage(Stage main) throws Exception {
        Map<UIMode, Node> pages = field(mainController(main), "uiModeNodeMap");
        StackPane content = node(main, "contentPane");
        return fx(() -> {
            List<Node> children = content.getChildren();
            // The StackPane draws its last child on top, so the search runs from the end. The
            // first child that is one of the mapped pages gives the mode, and null means no mapped
            // page is in the pane.
            for (int i = children.size() - 1; i >= 0; i--) {
                for (Map.Entry<UIMode, Node> page : pages.entrySet()) {
                    if (page.getValue() == children.get(i)) {
                        return page.getKey();
                    }
                }
            }
            return null;
        });
    }
}
