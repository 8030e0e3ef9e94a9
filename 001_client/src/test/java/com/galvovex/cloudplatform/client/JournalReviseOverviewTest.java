/*
 * Drives the journal client's revise overview through one main window opened before all tests, in
 * a fixed order because the tests share that window and the server's data. The first opens an
 * issue's overview from the typeset list, the second sends a file back, reuses it from the
 * send-back centre and uploads and submits a new PDF, and the third sends a file back from its
 * row. Pages come from the main controller's uiModeNodeMap and page controllers from the node
 * properties under FXMLHelper.CONTROLLER_KEY.
 */
package com.galvovex.cloudplatform.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvovex.cloudplatform.client.common.event.EventBus;
import com.galvovex.cloudplatform.client.common.util.FXMLHelper;
import com.galvovex.cloudplatform.client.service.ServiceFactory;
import com.galvovex.cloudplatform.client.ui.common.main.UIMode;
import com.galvovex.cloudplatform.client.ui.common.main.header.UINavigationEvent;
import com.galvovex.cloudplatform.client.ui.common.revise.ReviseOverviewController;
import com.galvovex.cloudplatform.client.ui.common.revise.ReviseParam;
import com.galvovex.cloudplatform.client.ui.common.revise.ReviseService;
import com.galvovex.mrp.web.jsonEntity.enumpackage.FileProofState;
import com.galvovex.mrp.web.jsonEntity.proof.FileProofRecordJson;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import javafx.concurrent.Worker;
import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.TableView;
import javafx.scene.control.ToggleButton;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The journal client's revise overview from the program's start, against the server stand-in. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class JournalReviseOverviewTest extends ShellTestSupport {

    static {
        prepare("JournalClient");
    }

    /**
     * Set once before all tests and shared by them, so each test starts from whatever page the
     * previous one left showing.
     */
    private static Stage main;

    @BeforeAll
    static void openMainWindow() throws Exception {
        main = openMainWindow("journal", "journal-pass");
    }

    @Test
    @Order(1)
    void openOnTheMagazineInTheTypesetListOpensTheOverviewOfItsIssue() throws Exception {
        ReviseOverviewController overview = (ReviseOverviewController) openIssue("typesetDesignToggleButton",
                UIMode.PUBLISHER_TYPESET, UIMode.REVISE_OVERVIEW_PUBLISHER_TYPESET).getProperties().get(FXMLHelper.CONTROLLER_KEY);
        // Files arrive after the page is shown, so the issue's single file is awaited before it is
        // read.
        waitFor(() -> fx(() -> overview.getAllFiles().size() == 1));
        FileProofRecordJson file = fx(() -> overview.getAllFiles().get(0));
        assertEquals("issue-4.pdf", file.getBookfsName());
        assertEquals(310, (int) fx(() -> overview.getCurrentVersion().getId()));
        assertEquals(2, fx(() -> overview.getPages(file).size()));
    }

    /** Opens the magazine from the list page of the header's button, then its one issue: the overview page. */
    private static Node openIssue(String button, UIMode list, UIMode overview) throws Exception {
        fire((ToggleButton) node(main, button));
        // Maps each UI mode to its page once that page is built; polling it for a non-null entry
        // is how the test knows the page exists.
        Map<UIMode, Node> pages = field(mainController(main), "uiModeNodeMap");
        waitFor(() -> fx(() -> pages.get(list) != null));
        openFirstRow(fx(() -> (TableView<?>) pages.get(list).lookup("#tableView")));
        // the magazine's issues: its one issue opens the overview of that issue
        Stage issues = waitForStage(stage -> stage.getTitle() != null && stage.getTitle().endsWith(" - Harbour Quarterly 2026 No. 4"));
        openFirstRow(fx(() -> (TableView<?>) issues.getScene().getRoot().lookup(".table-view")));
        waitFor(() -> fx(() -> pages.get(overview) != null));
        return pages.get(overview);
    }

    /** Fires the 打开 link of the table's first row, once the row is shown. */
    private static void openFirstRow(TableView<?> table) throws Exception {
        // Each attempt looks for the link and fires it in the same pass, so the wait ends on the
        // attempt that fired it and the link is fired once; invisible links are skipped.
        waitFor(() -> fx(() -> {
            Hyperlink open = table.lookupAll(".hyperlink").stream().map(n -> (Hyperlink) n)
                    .filter(l -> "打开".equals(l.getText()) && l.isVisible()).findFirst().orElse(null);
            if (open != null) {
                open.fire();
            }
            return open != null;
        }));
    }

    @Test
    @Order(2)
    void sentBackFileIsReusedIntoTheVersionFromTheSendBackCentre() throws Exception {
        // the draft of component 200 (version 初稿) is sent back, as the journal's file action does
        assertEquals(0, ServiceFactory.defaultInstance().getServiceImpl(ReviseService.class)
                .sendBackPeriodicalVersion(List.of(402)).getCode());
        // Navigates by an event on the EventBus instead of a header button, with a ReviseParam
        // naming component 200, so the overview opens on that component's version.
        fx(() -> {
            EventBus.getInstance().fireEvent(new UINavigationEvent(UIMode.REVISE_OVERVIEW_PUBLISHER_TYPESET, new ReviseParam(200, null)));
            return null;
        });
        Map<UIMode, Node> pages = field(mainController(main), "uiModeNodeMap");
        waitFor(() -> fx(() -> pages.get(UIMode.REVISE_OVERVIEW_PUBLISHER_TYPESET) != null));
        ReviseOverviewController overview = (ReviseOverviewController) pages.get(UIMode.REVISE_OVERVIEW_PUBLISHER_TYPESET)
                .getProperties().get(FXMLHelper.CONTROLLER_KEY);
        waitFor(() -> fx(() -> overview.getAllFiles().size() == 1));
        // reUseFromSendBackFilesLink is the controller's private link to the send-back centre; it
        // must be visible before the test fires it.
        Hyperlink reuse = field(overview, "reUseFromSendBackFilesLink");
        assertTrue(fx(reuse::isVisible));

        fire(reuse);
        Stage centre = dialog("退稿中心");
        WebView view = fx(() -> (WebView) centre.getScene().getRoot().lookup(".web-view"));
        // A finished load alone is not enough: the wait also needs the reuse-402 element, the
        // entry for record 402 that was sent back at the start of this test.
        waitFor(() -> fx(() -> view.getEngine().getLoadWorker().getState() == Worker.State.SUCCEEDED
                && view.getEngine().getDocument().getElementById("reuse-402") != null));
        fx(() -> view.getEngine().executeScript("document.getElementById('reuse-402').click()"));

        // the overview reloads its version: the draft is a new file of it, with its three pages
        waitFor(() -> fx(() -> overview.getAllFiles().size() == 2));
        FileProofRecordJson reused = fx(() -> overview.getAllFiles().stream()
                .filter(f -> f.getBookfsName().equals("chapter-1-draft.pdf")).findFirst().orElseThrow());
        // The reused file must carry the versionId of the version the overview now shows.
        assertEquals(fx(() -> overview.getCurrentVersion().getId()), reused.getVersionId());
        assertEquals(3, fx(() -> overview.getPages(reused).size()));
        // and the centre lists it no more
        waitFor(() -> fx(() -> view.getEngine().getLoadWorker().getState() == Worker.State.SUCCEEDED
                && view.getEngine().getDocument().getElementById("empty") != null));

        // a PDF uploaded into the version (上传) is not submitted yet: its row offers 提交审校
        File pdf = new File(Files.createTempDirectory("journal-upload").toFile(), "chapter-5.pdf");
        try (PDDocument doc = new PDDocument()) {
            doc.addPage(new PDPage());
            doc.save(pdf);
        }
        // uploadFileListNameCheck is private, so it is invoked by reflection after setAccessible,
        // with the PDF in a list, the reused file's version id and false.
        Method upload = ReviseOverviewController.class.getDeclaredMethod("uploadFileListNameCheck", List.class, int.class, boolean.class);
        upload.setAccessible(true);
        fx(() -> upload.invoke(overview, List.of(pdf), reused.getVersionId(), false));
        ButtonBase submit = rowButton(overview, "chapter-5.pdf", "submitFileLink");
        waitFor(() -> fx(submit::isVisible));
        // runLater returns at once, so the test thread stays free to answer the 提交审校 dialog the
        // button opens.
        javafx.application.Platform.runLater(submit::fire);
        submitToFirstReceiver(dialog("提交审校"));
        waitFor(() -> fx(() -> overview.getAllFiles().stream().anyMatch(f -> f.getBookfsName().equals("chapter-5.pdf")
                && f.getFileStatus() == FileProofState.PROOFREADED.getValue())));
    }

    @Test
    @Order(3)
    void fileSentBackFromItsRowInTheReviseOverview() throws Exception {
        // Reaches the same issue through the resource proofing list, which opens the
        // REVISE_OVERVIEW_PUBLISHER_REVISE page instead of the typeset one.
        Node overview = openIssue("resourceProofToggleButton", UIMode.PUBLISHER_REVISE, UIMode.REVISE_OVERVIEW_PUBLISHER_REVISE);

        // the journal may send a file back (permission 335): the row of the file waiting for it offers 退稿
        waitFor(() -> fx(() -> overview.lookupAll(".hyperlink").stream().anyMatch(n -> "退稿".equals(((Hyperlink) n).getText()) && n.isVisible())));
        Hyperlink sendBack = fx(() -> (Hyperlink) overview.lookupAll(".hyperlink").stream()
                .filter(n -> "退稿".equals(((Hyperlink) n).getText()) && n.isVisible()).findFirst().orElseThrow());
        javafx.application.Platform.runLater(sendBack::fire);
        // The confirmation is matched by its quoted file name; String.valueOf turns a null content
        // text into the text null, so other dialogs are skipped without an exception.
        Stage confirm = waitForStage(stage -> stage.getScene().getRoot() instanceof javafx.scene.control.DialogPane
                && String.valueOf(((javafx.scene.control.DialogPane) stage.getScene().getRoot()).getContentText()).contains("\"issue-4.pdf\"  退稿吗"));
        fire(button(confirm, javafx.scene.control.ButtonType.OK));
        // Checked through the service at the server, not in the view: the first record of version
        // 310 must reach the SENDBACK status.
        waitFor(() -> ServiceFactory.defaultInstance().getServiceImpl(ReviseService.class).getFileProofRecord(310, 0).getData().get(0)
                .getFileStatus() == com.galvovex.mrp.web.jsonEntity.enumpackage.FileProofState.SENDBACK.getValue());
    }
}
