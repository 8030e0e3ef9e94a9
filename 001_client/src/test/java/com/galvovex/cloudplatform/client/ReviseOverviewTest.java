/*
 * Drives the revise overview page through the main window's event bus and checks what it shows
 * against the test server's data. Each test fires a UINavigationEvent that carries a ReviseParam.
 * It then takes the page's controller out of the main controller's uiModeNodeMap and reads private
 * fields to inspect version tabs, files, pages and toolbar buttons. Dialogs that button actions
 * open are answered through press and answer, which compare the open windows before and after the
 * press. The tests run in a fixed order because they share one main window and the server's state,
 * and the last one moves component 202 out of typesetting.
 */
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
import com.galvovex.cloudplatform.client.ui.common.revise.ReviseService;
import com.galvovex.cloudplatform.client.service.ServiceFactory;
import com.galvovex.mrp.web.jsonEntity.proof.FileProofRecordJson;
import com.galvovex.mrp.web.jsonEntity.proof.ProofVersionJson;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Tab;
import javafx.scene.control.Button;
import javafx.scene.control.TabPane;
import javafx.scene.control.ToggleButton;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The revise overview from the program's start: opened with its ReviseParam as the header's page
 * switch does, against the server stand-in.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ReviseOverviewTest extends ShellTestSupport {

    static {
        // Runs once, when the class loads, before the @BeforeAll method opens the main window.
        prepare("PublisherClient");
    }

    /**
     * The one main window that every test shares; openMain sets it, and overview and the history
     * checks read it.
     */
    private static Stage main;

    @BeforeAll
    static void openMain() throws Exception {
        // Signs in as the editor account, and all the tests below reuse this session.
        main = openMainWindow("editor", "editor-pass");
    }

    /** Opens the overview of the mode for component 200, as the list pages do. */
    private static ReviseOverviewController open(UIMode mode) throws Exception {
        return open(mode, 200);
    }

    private static ReviseOverviewController open(UIMode mode, int componentId) throws Exception {
        fx(() -> {
            EventBus.getInstance().fireEvent(new UINavigationEvent(mode, new ReviseParam(componentId, null)));
            return null;
        });
        // Returns only after the page is attached and holds data, so callers never read an empty
        // controller.
        return overview(mode);
    }

    private static ReviseOverviewController overview(UIMode mode) throws Exception {
        // The main controller's private map from mode to page node, read by reflection; the wait
        // below polls it until the mode's node exists.
        Map<UIMode, Node> pages = field(mainController(main), "uiModeNodeMap");
        // Both checks are needed because a node can be in the map before it is attached to a
        // scene.
        waitFor(() -> fx(() -> pages.get(mode) != null && pages.get(mode).getScene() != null));
        // The controller is taken from the page node's properties under FXMLHelper.CONTROLLER_KEY
        // rather than looked up by type.
        ReviseOverviewController controller = (ReviseOverviewController) pages.get(mode).getProperties().get(FXMLHelper.CONTROLLER_KEY);
        // Either condition counts as loaded, so a freshly created version with no files still ends
        // the wait.
        waitFor(() -> fx(() -> !controller.getAllFiles().isEmpty() || controller.getCurrentVersion() != null));
        return controller;
    }

    /**
     * Reads a private field by name; the generic return type lets callers assign it to Button,
     * TabPane or ToggleButton without a cast.
     */
    private static <T> T in(ReviseOverviewController controller, String id) throws Exception {
        return field(controller, id);
    }

    private static List<String> tabs(ReviseOverviewController controller) throws Exception {
        TabPane tabs = in(controller, "proofVersionSwitcher");
        // Tab texts come back in tab order, which the assertions treat as newest first.
        return fx(() -> tabs.getTabs().stream().map(t -> t.getText()).collect(Collectors.toList()));
    }

    @Test
    @Order(1)
    void overviewShowsVersionTabsFilesAndPagesWithStateFiltersAndReopensOnBack() throws Exception {
        ReviseOverviewController overview = open(UIMode.REVISE_OVERVIEW_PUBLISHER_REVISE);
        // overview() only waits for some data, and this waits for exactly the one file component
        // 200 has.
        waitFor(() -> fx(() -> overview.getAllFiles().size() == 1));

        assertEquals(List.of("一校一次", "初稿"), tabs(overview));
        FileProofRecordJson file = fx(() -> overview.getAllFiles().get(0));
        assertEquals("chapter-1.pdf", file.getBookfsName());
        // getPages gives only the pages the current state filter lets through, so with the "all"
        // filter it returns both.
        assertEquals(2, fx(() -> overview.getPages(file).size()));
        ToggleButton all = in(overview, "stateAllToggleButton");
        ToggleButton passed = in(overview, "statePassedButton");
        // Each state toggle shows its count in parentheses: two pages under all and none under
        // passed.
        assertEquals("全部 (2)", fx(all::getText));
        assertEquals("正确 (0)", fx(passed::getText));
        // the state filter: no page is passed yet
        fire(passed);
        assertEquals(0, fx(() -> overview.getPages(file).size()));
        // Resets the filter to all before the page is left and reopened below.
        fire(all);

        // the back action from another page hands the overview a null param
        fx(() -> {
            // Moves to another page first, so that the null-mode event below has a page to go back
            // from.
            EventBus.getInstance().fireEvent(new UINavigationEvent(UIMode.PUBLISHER_REVISE));
            return null;
        });
        // The last entry of the main window's history is the page now shown.
        waitFor(() -> history(main).get(history(main).size() - 1) == UIMode.PUBLISHER_REVISE);
        fx(() -> {
            // A null mode is the back action; it must bring back the same component's files and
            // version tabs even though no ReviseParam is given.
            EventBus.getInstance().fireEvent(new UINavigationEvent(null));
            return null;
        });
        waitFor(() -> history(main).get(history(main).size() - 1) == UIMode.REVISE_OVERVIEW_PUBLISHER_REVISE);
        waitFor(() -> fx(() -> overview.getAllFiles().size() == 1));
        assertEquals(List.of("一校一次", "初稿"), tabs(overview));
    }

    /** The windows open before the last press: dialogs of other pages, left alone. */
    private static List<Window> before = List.of();

    /** Presses the button later, as its action waits in dialogs the test answers. */
    private static void press(Button button) throws Exception {
        // The snapshot lets answer skip dialogs that were already open before this press.
        before = fx(() -> new ArrayList<>(Window.getWindows()));
        // The press is queued instead of run here, because its action waits in dialogs that this
        // thread still has to answer.
        pressLater(button);
    }

    /** Waits for a dialog the last press opened and presses its button of the type. */
    private static void answer(ButtonType type) throws Exception {
        // Matches a new stage whose root is a DialogPane offering a button of the wanted type;
        // stages in before are ignored.
        Stage dialog = waitForStage(stage -> !before.contains(stage) && stage.getScene() != null
                && stage.getScene().getRoot() instanceof DialogPane
                && ((DialogPane) stage.getScene().getRoot()).lookupButton(type) != null);
        fire(button(dialog, type));
        // Waiting for the close keeps the next answer call from matching the same dialog a second
        // time.
        waitClosed(dialog);
    }

    private static String statusOf(int versionId) throws Exception {
        // Reads the version through the client's ReviseService and not from the page, so the check
        // sees the status stored on the server.
        ProofVersionJson version = ServiceFactory.defaultInstance().getServiceImpl(ReviseService.class)
                .getProofVersionJsonById(versionId).getData();
        // String.valueOf gives the same text whatever type getStatus returns, and "null" if it
        // returns null.
        return String.valueOf(version.getStatus());
    }

    @Test
    @Order(2)
    void versionsAreCreatedWithTheNextNameAndTheNewestDeleted() throws Exception {
        // Component 202 starts with a single typesetting version, so the wait below expects one
        // tab.
        ReviseOverviewController overview = open(UIMode.REVISE_OVERVIEW_PUBLISHER_TYPESET, 202);
        waitFor(() -> tabs(overview).equals(List.of("一校一次")));
        Button add = in(overview, "addRevisionButton");
        // The add button has to be visible in this mode before the test presses it.
        assertTrue(fx(add::isVisible));

        press(add);
        answer(ButtonType.OK);
        // the new version, named the next 次, is on the first tab and selected
        waitFor(() -> tabs(overview).equals(List.of("一校二次", "一校一次")));
        assertEquals("一校二次", fx(() -> overview.getCurrentVersion().getVersionNo()));
        // The new version has no files yet, so the file list empties once it is selected.
        waitFor(() -> fx(() -> overview.getAllFiles().isEmpty()));

        // closing the newest tab asks to delete it
        TabPane tabPane = in(overview, "proofVersionSwitcher");
        // The snapshot is taken by hand because this close request does not go through press.
        before = fx(() -> new ArrayList<>(Window.getWindows()));
        // Calls the first tab's close handler with a synthetic TAB_CLOSE_REQUEST_EVENT, queued on
        // the FX thread so this thread stays free to answer the delete dialog.
        Platform.runLater(() -> {
            Tab first = tabPane.getTabs().get(0);
            first.getOnCloseRequest().handle(new javafx.event.Event(Tab.TAB_CLOSE_REQUEST_EVENT));
        });
        answer(ButtonType.OK);
        // After the deletion only the original version is left.
        waitFor(() -> tabs(overview).equals(List.of("一校一次")));
    }

    /** Runs last: component 202 leaves typesetting. */
    @Test
    @Order(3)
    void submitMovesOnToReviseAndPrintCheckRefuseBackToItsList() throws Exception {
        ReviseOverviewController typeset = open(UIMode.REVISE_OVERVIEW_PUBLISHER_TYPESET, 202);
        // Version 301 is the one this test moves through the workflow, so the test waits until it
        // is current.
        waitFor(() -> fx(() -> typeset.getCurrentVersion() != null && typeset.getCurrentVersion().getId() == 301));
        // The submit button belongs to the page's toolbar controller, which is itself a private
        // field of the page.
        Button submit = field(field(typeset, "toolbarController"), "typesetSubmitToReviseButton");
        press(submit);
        answer(ButtonType.OK);   // 您确认要提交吗?
        answer(ButtonType.OK);   // 提交成功
        // the book needs no file check: on to revise, and the typeset overview moves on there
        assertEquals("5", statusOf(301));
        // The typeset page moves on to the revise overview by itself; the test waits for that in
        // history and does not open it.
        waitFor(() -> history(main).get(history(main).size() - 1) == UIMode.REVISE_OVERVIEW_PUBLISHER_REVISE);
        // Fires no navigation; it only reads the page the previous step opened.
        ReviseOverviewController revise = overview(UIMode.REVISE_OVERVIEW_PUBLISHER_REVISE);
        waitFor(() -> fx(() -> revise.getCurrentVersion() != null && revise.getCurrentVersion().getId() == 301));

        Object reviseBar = field(revise, "toolbarController");
        Button toPrintCheck = field(reviseBar, "reviseToPrintCheckButton");
        // In revise mode the print-check button must be both visible and enabled for version 301.
        assertTrue(fx(() -> toPrintCheck.isVisible() && !toPrintCheck.isDisabled()));
        press(toPrintCheck);
        answer(ButtonType.OK);
        answer(ButtonType.OK);   // 提交印前审查成功
        assertEquals("8", statusOf(301));

        // Unlike revise, the print-check overview is opened explicitly for component 202.
        ReviseOverviewController printCheck = open(UIMode.REVISE_OVERVIEW_PRINT_CHECK, 202);
        waitFor(() -> fx(() -> printCheck.getCurrentVersion() != null && printCheck.getCurrentVersion().getId() == 301));
        Button refuse = field(field(printCheck, "toolbarController"), "printCheckRefuseButton");
        // Polled, because the toolbar's buttons can settle after the current version is set.
        waitFor(() -> fx(() -> refuse.isVisible() && !refuse.isDisabled()));
        press(refuse);
        answer(ButtonType.OK);
        // back in revise, and the page moves on to the print-check list
        waitFor(() -> "5".equals(statusOf(301)));
        waitFor(() -> history(main).get(history(main).size() - 1) == UIMode.PRINT_CHECK);
    }
}
