package com.galvovex.cloudplatform.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvovex.cloudplatform.client.common.event.EventBus;
import com.galvovex.cloudplatform.client.common.util.FXMLHelper;
import com.galvovex.cloudplatform.client.ui.common.main.UIMode;
import com.galvovex.cloudplatform.client.ui.common.main.header.UINavigationEvent;
import com.galvovex.cloudplatform.client.ui.common.revise.ReviseOverviewController;
import com.galvovex.cloudplatform.client.ui.common.revise.ReviseParam;
import com.galvovex.mrp.web.jsonEntity.proof.FileProofRecordJson;
import com.galvovex.mrp.web.jsonEntity.proof.ProofVersionJson;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.TabPane;
import javafx.scene.control.ToggleButton;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The revise overview from the program's start: opened with its ReviseParam as the header's page
 * switch does, against the server stand-in.
 */
class ReviseOverviewTest extends ShellTestSupport {

    static {
        prepare("PublisherClient");
    }

    private static Stage main;

    @BeforeAll
    static void openMain() throws Exception {
        main = openMainWindow("editor", "editor-pass");
    }

    /** Opens the overview of the mode for component 200, as the list pages do. */
    private static ReviseOverviewController open(UIMode mode) throws Exception {
        fx(() -> {
            EventBus.getInstance().fireEvent(new UINavigationEvent(mode, new ReviseParam(200, null)));
            return null;
        });
        return overview(mode);
    }

    private static ReviseOverviewController overview(UIMode mode) throws Exception {
        Map<UIMode, Node> pages = field(mainController(main), "uiModeNodeMap");
        waitFor(() -> fx(() -> pages.get(mode) != null && pages.get(mode).getScene() != null));
        ReviseOverviewController controller = (ReviseOverviewController) pages.get(mode).getProperties().get(FXMLHelper.CONTROLLER_KEY);
        waitFor(() -> fx(() -> !controller.getAllFiles().isEmpty() || controller.getCurrentVersion() != null));
        return controller;
    }

    private static <T> T in(ReviseOverviewController controller, String id) throws Exception {
        return field(controller, id);
    }

    private static List<String> tabs(ReviseOverviewController controller) throws Exception {
        TabPane tabs = in(controller, "proofVersionSwitcher");
        return fx(() -> tabs.getTabs().stream().map(t -> t.getText()).collect(Collectors.toList()));
    }

    @Test
    void overviewShowsVersionTabsFilesAndPagesWithStateFiltersAndReopensOnBack() throws Exception {
        ReviseOverviewController overview = open(UIMode.REVISE_OVERVIEW_PUBLISHER_REVISE);
        waitFor(() -> fx(() -> overview.getAllFiles().size() == 1));

        assertEquals(List.of("1"), tabs(overview));
        FileProofRecordJson file = fx(() -> overview.getAllFiles().get(0));
        assertEquals("chapter-1.pdf", file.getBookfsName());
        assertEquals(2, fx(() -> overview.getPages(file).size()));
        ToggleButton all = in(overview, "stateAllToggleButton");
        ToggleButton passed = in(overview, "statePassedButton");
        assertEquals("全部 (2)", fx(all::getText));
        assertEquals("正确 (0)", fx(passed::getText));
        // the state filter: no page is passed yet
        fire(passed);
        assertEquals(0, fx(() -> overview.getPages(file).size()));
        fire(all);

        // the back action from another page hands the overview a null param
        fx(() -> {
            EventBus.getInstance().fireEvent(new UINavigationEvent(UIMode.PUBLISHER_REVISE));
            return null;
        });
        waitFor(() -> history(main).get(history(main).size() - 1) == UIMode.PUBLISHER_REVISE);
        fx(() -> {
            EventBus.getInstance().fireEvent(new UINavigationEvent(null));
            return null;
        });
        waitFor(() -> history(main).get(history(main).size() - 1) == UIMode.REVISE_OVERVIEW_PUBLISHER_REVISE);
        waitFor(() -> fx(() -> overview.getAllFiles().size() == 1));
        assertEquals(List.of("1"), tabs(overview));
    }
}
