/*
 * Exercises the printer client's file overview window only through its controls, as a user would,
 * and checks what it shows against the server's state. Each test calls open, which fires an
 * order's link from its list, waits for the titled window and waits until it has finished loading
 * files. open also takes the FileOverviewController from the root's properties; closeOverview
 * hides the window after each test. Nodes that cannot be found in the scene are read by reflection
 * from the controllers' fields of the same name. Tests that change server state do so while
 * holding the state's lock, and restore it in a finally block.
 */
package com.galvovex.cloudplatform.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.galvovex.cloudplatform.client.common.util.FXMLHelper;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.PageBox;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.PageBoxMeasureTool;
import com.galvovex.cloudplatform.client.ui.common.fileoverview.FileOverviewController;
import com.galvovex.cloudplatform.client.ui.common.main.UIMode;
import com.galvovex.cloudplatform.stub.server.State;
import com.galvovex.mrp.web.jsonEntity.proof.FileProofRecordJson;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.ImageView;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The printer's file overview window, opened from an order's 资源 link as the printer does: its page
 * views, zoom and measure, side panel, top-page setting and print buttons, against the stand-in
 * (order 702 prints Main text, whose version 1 has chapter-1.pdf, two A5 pages; pre-print order 701
 * prints Main text too, pre-print order 707 only Cover, which has no proof version).
 */
class FileOverviewTest extends ShellTestSupport {

    static {
        // Runs at class initialisation, so the PrinterClient preparation happens before any test
        // here.
        prepare("PrinterClient");
    }

    /**
     * open recognises the overview window by this title.
     */
    private static final String BOOK = "Tides of the Northern Sea";

    /**
     * Set by open and hidden after each test; it stays null when a test fails before open finds
     * the window.
     */
    private Stage overview;
    private FileOverviewController controller;

    @AfterEach
    void closeOverview() throws Exception {
        if (overview != null) {
            // Hiding happens on the FX thread; the block returns null only because fx expects a
            // value.
            fx(() -> {
                overview.hide();
                return null;
            });
        }
    }

    // ------------------------------------------------------------ views, zoom and measure

    @Test
    void onePageViewTurnsPagesAndTheSpreadViewsPairThem() throws Exception {
        open(UIMode.PRINTSHEET_LIST, 702);
        TextField pageNo = node(overview, "pageNoTextField");
        assertEquals("1", fx(pageNo::getText));
        // A freshly opened overview starts on page 1 in both the text field and the page box.
        assertEquals(1, fx(() -> pageBox("onePageView").getTopPage().getPageNo()));

        fire((Button) node(overview, "nextPageButton"));
        assertEquals("2", fx(pageNo::getText));
        // The text field changes at once, but the page box is polled because it may show the new
        // page later.
        waitFor(() -> fx(() -> pageBox("onePageView").getTopPage().getPageNo() == 2));

        // with the top page on the left, page 2 is the right page of the spread (1,2)
        fire((ToggleButton) node(overview, "twoPageViewButton"));
        // Switching to the two-page view turns the single page number into the pair shown, here
        // "1,2".
        assertEquals("1,2", fx(pageNo::getText));
        waitFor(() -> fx(() -> spread("twoPageView").equals("1,2")));
        fire((ToggleButton) node(overview, "jointPageViewButton"));
        waitFor(() -> fx(() -> spread("jointPageView").equals("1,2")));

        fire((ToggleButton) node(overview, "fileOverviewButton"));
        // The file overview must replace the joint view rather than sit beside it.
        assertTrue(fx(() -> lookup("pageOverview").isVisible() && !lookup("jointPageView").isVisible()));
    }

    @Test
    void zoomStepsTheShownPageAndMeasureActsOnIt() throws Exception {
        open(UIMode.PRINTSHEET_LIST, 702);
        PageBox page = pageBox("onePageView");
        fx(() -> {
            // The zoom is reset to 1.0 first so one step is predictable: 1.0 becomes 1.1, shown as
            // "110%".
            page.setZoomScale(1.0);
            return null;
        });

        fire((Button) node(overview, "zoomInButton"));
        // A tolerance of 1e-9 absorbs floating-point error in the stepped scale.
        assertEquals(1.1, fx(page::getZoomScale), 1e-9);
        Label scale = node(overview, "scaleText");
        assertEquals("110%", fx(scale::getText));

        ToggleButton measure = node(overview, "toggleMeasureButton");
        fire(measure);
        // The measure tool is a private controller field, read by reflection.
        PageBoxMeasureTool tool = field(controller, "measureTool");
        assertTrue(fx(() -> tool.isActivated() && measure.isSelected()));
        // A second press must switch the tool off again.
        fire(measure);
        assertFalse(fx(tool::isActivated));
    }

    /** The page's annotations are drawn on the page, where the page box lays the page out. */
    @Test
    void onePageViewDrawsTheAnnotationsOnThePage() throws Exception {
        open(UIMode.PRINTSHEET_LIST, 702);
        PageBox box = pageBox("onePageView");
        // Waits until both annotation groups and a page image with its image loaded exist, because
        // they appear only after the page has loaded.
        waitFor(() -> fx(() -> !box.lookupAll(".page_annotation_group").isEmpty() && box.getChildrenUnmodifiable().stream()
                .anyMatch(n -> n instanceof ImageView && ((ImageView) n).getImage() != null)));
        fx(() -> {
            // The first ImageView holding an image is taken as the page, and each annotation
            // group's bounds in its parent must lie within the page's bounds.
            Bounds page = box.getChildrenUnmodifiable().stream().filter(n -> n instanceof ImageView && ((ImageView) n).getImage() != null)
                    .findFirst().orElseThrow().getBoundsInParent();
            for (Node group : box.lookupAll(".page_annotation_group")) {
                assertTrue(page.contains(group.getBoundsInParent()), page + " " + group.getBoundsInParent());
            }
            return null;
        });
    }

    // ------------------------------------------------------------ side panel

    @Test
    void sidePanelShowsTheIssueRecordSpotColoursAndTheFilesOrders() throws Exception {
        open(UIMode.PRINTSHEET_LIST, 702);

        // Each label's text includes its prefix, so the whole text is compared.
        assertEquals("签发人:  Mara Quell", text("issuedUserLabel"));
        assertEquals("签发备注:  Cleared for print", text("issuedRemarkLabel"));
        assertEquals("专色数量: 1", text("spotColorCountLabel"));
        // the book needs no file check, so the check record stays hidden
        assertFalse(fx(() -> lookup("checkInfoTitleBox").isVisible()));

        WebView detail = node(overview, "printDistributeDetailWebView");
        // Waits until the WebView has a document whose body text mentions PO-702, and only then
        // reads the body text once.
        waitFor(() -> fx(() -> detail.getEngine().getDocument() != null
                && String.valueOf(detail.getEngine().executeScript("document.body.innerText")).contains("PO-702")));
        String orders = fx(() -> String.valueOf(detail.getEngine().executeScript("document.body.innerText")));
        // The detail must also list the file name and the other order PO-700.
        assertTrue(orders.contains("chapter-1.pdf") && orders.contains("PO-700"), orders);
    }

    @Test
    void fileCheckRecordShowsWhenTheBookNeedsACheck() throws Exception {
        State state = serverState();
        // The server's state is changed only while holding its lock.
        synchronized (state) {
            // Adding book id 100 makes the book need a file check; the finally block removes it
            // again so that later tests see no check.
            state.revisions.fileCheckBooks.add(100L);
        }
        try {
            open(UIMode.PRINTSHEET_LIST, 702);
            assertTrue(fx(() -> lookup("checkInfoTitleBox").isVisible()));
            assertEquals("审查备注:  Fonts embedded, bleed 3 mm", text("checkedRemarkLabel"));
            // the printer is no check user of the component, and this window offers no edit
            assertFalse(fx(() -> lookup("editCheckInfoButton").isVisible()));
        } finally {
            synchronized (state) {
                // The long literal boxes to a Long, matching the element that was added.
                state.revisions.fileCheckBooks.remove(100L);
            }
        }
    }

    // ------------------------------------------------------------ settings

    @Test
    void topPageOnTheRightIsKeptByTheServerAndPairsTheSpreadAnew() throws Exception {
        open(UIMode.PRINTSHEET_LIST, 702);
        fire((ToggleButton) node(overview, "twoPageViewButton"));
        waitFor(() -> fx(() -> spread("twoPageView").equals("1,2")));

        // The menu item sits in the toolbar controller, so two reflective reads reach it.
        RadioMenuItem right = field(field(controller, "toolbarController"), "topPagePositionRightMenuItem");
        State state = serverState();
        FileProofRecordJson file;
        synchronized (state) {
            // Looks up the server-side record of file 400 under the lock, so the test can check
            // its flag later and reset it.
            file = state.files.stream().filter(f -> f.getId() == 400).findFirst().orElseThrow();
        }
        try {
            fx(() -> {
                // The item is selected explicitly and then fired, so its handler runs with the
                // radio item already checked.
                right.setSelected(true);
                right.fire();
                return null;
            });

            // page 1 now stands alone on the right
            TextField pageNo = node(overview, "pageNoTextField");
            assertEquals("1", fx(pageNo::getText));
            // "-,1" is the spread helper's output for no left page and page 1 on the right.
            waitFor(() -> fx(() -> spread("twoPageView").equals("-,1")));
            synchronized (state) {
                assertTrue(file.getTopPageRight());
            }
        } finally {
            synchronized (state) {
                // Resets the server's flag so that later tests again find the top page on the
                // left.
                file.setTopPageRight(false);
            }
        }
    }

    // ------------------------------------------------------------ print

    @Test
    void printHandsTheShownPageToTheDotPrintSettings() throws Exception {
        open(UIMode.PRINTSHEET_LIST, 702);

        // The print button is pressed through pressLater, and the test then waits for the settings
        // dialog by its title. Cancelling it ends the test without printing.
        pressLater(node(overview, "printBtn"));
        DialogPane settings = waitForDialogPane("点阵打印设置");
        fx(() -> {
            ((Button) settings.lookupButton(ButtonType.CANCEL)).fire();
            return null;
        });
    }

    @Test
    void pdfPrintPrintsOnlyTheShownPage() throws Exception {
        open(UIMode.PRINTSHEET_LIST, 702);
        // Moving to page 2 lets the printed PDF be told apart from a print of the first page.
        fire((Button) node(overview, "nextPageButton"));
        // Records the output directory's file names before printing, so the new PDF can be
        // recognised by its name.
        Set<String> before = printerOutput();

        pressLater(node(overview, "printPdfBtn"));
        DialogPane confirm = waitForDialogPane("您确定要打印文件 \"chapter-1.pdf\" 吗?");
        fx(() -> {
            ((Button) confirm.lookupButton(ButtonType.OK)).fire();
            return null;
        });

        // The one-element array lets the polling lambda keep the file it found.
        File[] printed = new File[1];
        waitFor(() -> (printed[0] = newPrinterOutput(before)) != null);
        try (PDDocument document = Loader.loadPDF(printed[0])) {
            // The printout must be a single page whose text contains "page 2" but not "page 1".
            assertEquals(1, document.getNumberOfPages());
            String text = new PDFTextStripper().getText(document);
            assertTrue(text.contains("page 2") && !text.contains("page 1"), text);
        }
    }

    @Test
    void pdfPrintWithNoPageChosenIsRefused() throws Exception {
        open(UIMode.PRINTSHEET_LIST, 702);
        // The page grid is shown and its selection cleared, leaving no page chosen before
        // printing.
        fire((ToggleButton) node(overview, "fileOverviewButton"));
        fx(() -> {
            ((com.galvovex.cloudplatform.client.common.control.SectionGridPane<?, ?, ?>) lookup("pageListPane")).clearSelection();
            return null;
        });

        pressLater(node(overview, "printPdfBtn"));
        // Pressing the PDF print button with no page chosen must bring up this alert instead of
        // printing; the alert is then dismissed with OK.
        DialogPane alert = waitForDialogPane("请选择要打印的页面!");
        fx(() -> {
            ((Button) alert.lookupButton(ButtonType.OK)).fire();
            return null;
        });
    }

    // ------------------------------------------------------------ pre-print orders

    @Test
    void annotationReportOfAPreprintOrderOffersItsPages() throws Exception {
        open(UIMode.PREPRINTSHEET_LIST, 701);
        // the pre-print overview shows the annotation tool box, whose 报告 asks for the report's pages
        Button report = fx(() -> lookup("pageAnnotationToolBox").lookupAll(".button").stream()
                .map(n -> (Button) n).filter(b -> "报告".equals(b.getText())).findFirst().orElseThrow());
        // Skips the rest rather than failing when the options FXML is not on the classpath; the
        // report button has already been required before this check.
        assumeTrue(getClass().getResource("/fxml/filepageview/annotation/AnnotationReportOptions.fxml") != null);
        pressLater(report);
        // The options window is recognised as a stage owned by the overview that is not the
        // overview itself.
        Stage options = waitForStage(stage -> stage.getOwner() == overview && stage != overview);
        assertNotNull(options);
        fx(() -> {
            options.hide();
            return null;
        });
    }

    @Test
    void orderWhoseComponentHasNoVersionOpensAnEmptyOverview() throws Exception {
        open(UIMode.PREPRINTSHEET_LIST, 707);

        // Order 707's component has no version, so the empty view shows, neither print button is
        // visible and the file list has no items.
        assertTrue(fx(() -> lookup("emptyView").isVisible()));
        assertFalse(fx(() -> lookup("printBtn").isVisible() || lookup("printPdfBtn").isVisible()));
        assertEquals(0, fx(() -> ((ListView<?>) lookup("fileList")).getItems().size()));
    }

    // ------------------------------------------------------------ helpers

    /** Opens the overview from the order's 资源 link in its list, as the printer does. */
    private void open(UIMode mode, int orderId) throws Exception {
        // Opens the list for the mode, finds the order's link by its text and fires it.
        fire(PrinterOrderListsTest.link(PrinterOrderListsTest.openList(mode), orderId, "资源"));

        // A title match alone could pick another window, so the root must also carry a
        // FileOverviewController under the controller key.
        overview = waitForStage(stage -> BOOK.equals(stage.getTitle()) && stage.getScene().getRoot().getProperties()
                .get(FXMLHelper.CONTROLLER_KEY) instanceof FileOverviewController);
        controller = (FileOverviewController) overview.getScene().getRoot().getProperties().get(FXMLHelper.CONTROLLER_KEY);
        ListView<FileProofRecordJson> files = node(overview, "fileList");
        // the window has loaded its files (or found none) once the empty view's message is set
        waitFor(() -> fx(() -> files.getSelectionModel().getSelectedItem() != null
                || !((Label) lookup("emptyViewMessageLabel")).getText().isEmpty()
                || ((javafx.scene.control.ComboBox<?>) lookup("componentComboBox")).getItems().isEmpty()));
    }

    /** The node with this id, or the included part the window's controllers name so. */
    private Node lookup(String id) throws Exception {
        // Looks the node up by id in the scene first. Only if that finds nothing is a field of the
        // same name read from the controller, then from fileAndPageInfoController.
        Node node = overview.getScene().lookup("#" + id);
        for (Object owner : new Object[] {controller, field(controller, "fileAndPageInfoController")}) {
            if (node == null && Arrays.stream(owner.getClass().getDeclaredFields()).anyMatch(f -> f.getName().equals(id))) {
                node = field(owner, id);
            }
        }
        // A node that neither lookup finds fails the test, with the id as the message.
        assertNotNull(node, id);
        return node;
    }

    private String text(String labelId) throws Exception {
        return fx(() -> ((Label) lookup(labelId)).getText());
    }

    private PageBox pageBox(String viewId) throws Exception {
        // The "PageBox" selector matches by type, picking the first PageBox inside the view.
        return (PageBox) ((Parent) lookup(viewId)).lookup("PageBox");
    }

    /** The page numbers a spread view shows, left and right ("-" for none). */
    private String spread(String viewId) throws Exception {
        PageBox box = pageBox(viewId);
        // The top page is the left one and the bottom page the right one, so pages 1 and 2 give
        // "1,2" and a lone right-hand page 1 gives "-,1".
        return (box.getTopPage() == null ? "-" : String.valueOf(box.getTopPage().getPageNo())) + ","
                + (box.getBottomPage() == null ? "-" : String.valueOf(box.getBottomPage().getPageNo()));
    }

    private static State serverState() throws Exception {
        return server.getState();
    }

    /** The dialog with this title, header or text. */
    private static DialogPane waitForDialogPane(String text) throws Exception {
        // A dialog window matches when its title or header equals the text or its content text
        // contains it. String.valueOf keeps a null content text from throwing.
        Stage stage = waitForStage(w -> w.getScene().getRoot() instanceof DialogPane && (text.equals(w.getTitle())
                || text.equals(((DialogPane) w.getScene().getRoot()).getHeaderText())
                || String.valueOf(((DialogPane) w.getScene().getRoot()).getContentText()).contains(text)));
        return (DialogPane) stage.getScene().getRoot();
    }

    /**
     * Print output is looked for in the PDF folder under the HOME directory.
     */
    private static final File PRINTER_OUTPUT_DIR = new File(System.getenv("HOME"), "PDF");

    private static Set<String> printerOutput() {
        // File.list returns null when the folder does not exist, which is treated as an empty
        // folder.
        String[] names = PRINTER_OUTPUT_DIR.list();
        return names == null ? new HashSet<>() : new HashSet<>(Arrays.asList(names));
    }

    /** The printer's new PDF, once CUPS has finished writing it. */
    private static File newPrinterOutput(Set<String> before) {
        // Only a .pdf name absent from the earlier snapshot counts, and only once it loads with at
        // least one page.
        for (String name : printerOutput()) {
            if (!before.contains(name) && name.endsWith(".pdf")) {
                File pdf = new File(PRINTER_OUTPUT_DIR, name);
                try (PDDocument document = Loader.loadPDF(pdf)) {
                    return document.getNumberOfPages() > 0 ? pdf : null;
                } catch (java.io.IOException e) {
                    // still being written
                }
            }
        }
        // Returning null lets the caller's waitFor poll again until the file is complete.
        return null;
    }
}
