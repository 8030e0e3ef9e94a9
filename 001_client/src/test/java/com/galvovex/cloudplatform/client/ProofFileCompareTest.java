package com.galvovex.cloudplatform.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.PageAnnotation;
import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.RectangleAnnotation;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.ContrastViewController;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.DiffBoxWrapper;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.PageBox;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.compare.ComparePageListController;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.compare.PagePair;
import com.galvovex.cloudplatform.client.ui.common.filepageview.prooffile.FileCompareParamManager;
import com.galvovex.cloudplatform.client.ui.common.filepageview.prooffile.ProofFileController;
import com.galvovex.cloudplatform.client.ui.common.main.UIMode;
import com.galvovex.cloudplatform.client.common.GlobalVars;
import com.galvovex.cloudplatform.client.common.control.UnitValueField;
import com.galvovex.cloudplatform.client.common.util.Unit;
import com.galvovex.cloudplatform.client.common.util.UnitValue;
import com.galvovex.cloudplatform.client.common.util.Util;
import com.galvovex.cloudplatform.client.common.util.WebResourceCache;
import com.galvovex.cloudplatform.client.service.ServiceFactory;
import com.galvovex.cloudplatform.client.ui.common.ResourceUrlUtil;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.compare.report.CompareReportOptions;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.compare.report.HtmlCompareReportTask;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.compare.report.HtmlCompareReportToPdfTask;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.compare.report.ModelToPdfReportTask;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.compare.report.ProofFileReportUtil;
import com.galvovex.cloudplatform.client.ui.common.revise.ReviseService;
import com.galvovex.cloudplatform.stub.server.Hold;
import com.galvovex.mrp.web.jsonEntity.client.BookFsApiJson;
import com.galvovex.mrp.web.jsonEntity.client.ProofFileReportJson;
import com.galvovex.mrp.web.jsonEntity.pageCompare.PageCompareType;
import com.galvovex.mrp.web.jsonEntity.proof.FileProofRecordJson;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.stream.Collectors;
import java.nio.file.Files;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.event.Event;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Text;
import javafx.stage.Stage;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;

import org.junit.jupiter.api.Test;

/**
 * The compare view of the proof-file window, opened on the stand-in's file 400 (version 1 of the
 * main text) against file 402 of the draft version before it: pages 1 and 2 differ in the file
 * name of their first line, and page 3 is only in the draft.
 */
class ProofFileCompareTest extends ProofFileSupport {


    static {
        prepare("PublisherClient");
    }

    static ContrastViewController contrast(ProofFileController controller) {
        return (ContrastViewController) controller.contrastView.getContentController();
    }

    static ComparePageListController pageList(ProofFileController controller) throws Exception {
        return field(controller, "comparePageListController");
    }

    static List<PagePair> pairs(ProofFileController controller) throws Exception {
        List<PagePair> pairs = field(pageList(controller), "allPagePairs");
        return fx(() -> List.copyOf(pairs));
    }

    /** A package-private accessor of the compare classes (PagePair's result, CompareResult's values). */
    static Object call(Object target, String method) throws Exception {
        java.lang.reflect.Method m = target.getClass().getDeclaredMethod(method);
        m.setAccessible(true);
        return m.invoke(target);
    }

    /** The pair's compare result value (1 right only, 2 left only, 3 same, 4 differing, 5 error), or null. */
    static Integer resultValue(PagePair pair) throws Exception {
        Object result = call(pair, "getCompareResult");
        return result == null ? null : (Integer) call(result, "getValue");
    }

    static double rightDiff(PagePair pair) throws Exception {
        return ((Number) call(call(pair, "getCompareResult"), "getRightPageDiffCount")).doubleValue();
    }

    static List<Integer> resultValues(ProofFileController controller) throws Exception {
        List<Integer> values = new java.util.ArrayList<>();
        for (PagePair pair : pairs(controller)) {
            values.add(resultValue(pair));
        }
        return values;
    }

    /** Chooses a compare mode from the toolbar's compare menu and waits for both files. */
    static ContrastViewController chooseMode(Stage window, ProofFileController controller, String menuItemId) throws Exception {
        javafx.scene.control.MenuButton menu = node(window, "pageCompareBtn");
        fx(() -> {
            MenuItem item = menu.getItems().stream().filter(i -> menuItemId.equals(i.getId())).findFirst().orElseThrow();
            item.fire();
            return null;
        });
        ContrastViewController contrast = contrast(controller);
        waitFor(() -> fx(() -> contrast.getLeftFile() != null && contrast.getRightFile() != null));
        return contrast;
    }

    /** The text the combo box's button cell shows, once laid out (an ellipsis where it is cut); call on the FX thread. */
    static String shownText(ComboBox<?> box) {
        box.getScene().getRoot().layout();
        return box.lookupAll(".list-cell").stream().filter(cell -> cell.getParent() == box).findFirst()
                .map(cell -> ((Text) cell.lookup(".text")).getText()).orElse(null);
    }

    @Test
    void pixelCompareFindsTheChangedFirstLinesAndThePageOnlyInTheDraft() throws Exception {
        Stage window = openProofFile("editor", UIMode.REVISE_OVERVIEW_PUBLISHER_REVISE, 300, 400, 1);
        ProofFileController controller = controller(window);
        waitFor(() -> fx(() -> controller.getSelectedPage() != null));
        ContrastViewController contrast = chooseMode(window, controller, "splitContrastBtn");
        assertEquals(402, fx(() -> ((FileProofRecordJson) contrast.getLeftFile()).getId()));
        assertEquals(400, fx(() -> contrast.getRightFile().getId()));
        // the compare bar's version boxes show the versions' names, not an ellipsis
        ComboBox<?> leftVersion = node(window, "leftProofVersionComboBox");
        ComboBox<?> rightVersion = node(window, "rightProofVersionComboBox");
        assertEquals(List.of("初稿", "一校一次"), fx(() -> List.of(shownText(leftVersion), shownText(rightVersion))));
        // and its component and file boxes show theirs in full (Main text, chapter-1-draft.pdf), inside the window
        assertEquals(List.of(), fx(() -> cutTexts(window.getScene().lookup(".contrast_file_bar"))));
        for (String id : List.of("leftComponentComboBox", "leftFileComboBox", "rightComponentComboBox", "rightFileComboBox", "rightPageNoField")) {
            Node box = node(window, id);
            assertTrue(fx(() -> box.localToScene(box.getLayoutBounds()).getMaxX() <= window.getScene().getWidth()), id);
        }
        waitFor(() -> pairs(controller).size() == 3);

        fire((Button) node(window, "startCompareButton"));
        // pages 1 and 2 differ (4), page 3 is only on the left (2)
        waitFor(() -> resultValues(controller).equals(List.of(4, 4, 2)));
        assertTrue(rightDiff(pairs(controller).get(0)) > 0);
        assertNull(pairs(controller).get(2).getRightPage());
        Label total = node(window, "diffStatTotalLabel");
        waitFor(() -> fx(total::getText).startsWith("差异合计"));
        // at the window's default size the pixel bar's first row (对齐 choices, offsets, 重置, 应用于
        // 当前页/全部页面) shows its texts in full, and the toolbar's last buttons are inside the window
        assertEquals(List.of(), fx(() -> cutTexts(shown(window, "xOffsetField").getParent())));
        for (String id : List.of("bottomBarToggleBtn", "rightSideBarToggleBtn")) {
            Node button = node(window, id);
            assertTrue(fx(() -> button.localToScene(button.getLayoutBounds()).getMaxX() <= window.getScene().getWidth()), id);
        }
    }

    @Test
    void textCompareListsTheDraftsExtraWordsAndTurnsToThem() throws Exception {
        Stage window = openProofFile("editor", UIMode.REVISE_OVERVIEW_PUBLISHER_REVISE, 300, 400, 1);
        // started by its button, or run again by itself when an earlier test started it in this window
        ProofFileController controller = compared(window, "textSplitContrastBtn", 3);
        waitFor(() -> resultValues(controller).equals(List.of(4, 4, 4)));
        // one difference on each new page: the draft's "-draft" is missing from it
        assertEquals(1.0, rightDiff(pairs(controller).get(0)));
        // the page list's header and cells show their texts in full: 一校一次, 第 1 页 (1)
        assertEquals(List.of(), fx(() -> cutTexts(shown(window, "pagePairTableView"))));

        TabPane tabs = node(window, "tabPane");
        Tab listTab = fx(() -> tabs.getTabs().stream().filter(t -> "diffTextListTab".equals(t.getId())).findFirst().orElseThrow());
        fx(() -> {
            tabs.getSelectionModel().select(listTab);
            return null;
        });
        TableView<DiffBoxWrapper> list = node(window, "diffTableView");
        TableView<PagePair> pairTable = node(window, "pagePairTableView");
        fx(() -> {
            pairTable.getSelectionModel().select(1);
            return null;
        });
        waitFor(() -> fx(() -> list.getItems().size()) == 1);
        DiffBoxWrapper diff = fx(() -> list.getItems().get(0));
        assertEquals("-draft", diff.getOldFileDiffTextBox().getDiffText());
        assertEquals("", diff.getNewFileDiffTextBox().getDiffText());
        assertEquals(2, diff.getNewFileDiffTextBox().getPageNo());
        assertEquals(-1, diff.getNewFileDiffTextBox().getType());
    }

    /** Runs the compare of the mode's menu item unless the view has run it, and waits for the pairs' results. */
    static ProofFileController compared(Stage window, String menuItemId, int pairCount) throws Exception {
        ProofFileController controller = controller(window);
        ContrastViewController contrast = chooseMode(window, controller, menuItemId);
        waitFor(() -> pairs(controller).size() == pairCount);
        if (fx(() -> !contrast.isCompareStarted())) {
            fire((Button) node(window, "startCompareButton"));
        }
        waitFor(() -> !resultValues(controller).contains(null));
        return controller;
    }

    /** Runs the pixel compare of the files the view chose (the results come again from the client's cache). */
    static ProofFileController comparedPixels(Stage window) throws Exception {
        return compared(window, "overlayContrastBtn", 3);
    }

    /**
     * Makes the report of the view's compare with the files, names and ids 生成报告 gives it
     * (ComparePageListController.onCreateReport), on all pages, saved or not, and its PDF in the folder.
     */
    static HtmlCompareReportTask report(ProofFileController controller, PageCompareType type, boolean save, File folder) throws Exception {
        ContrastViewController contrast = contrast(controller);
        String[] names = fx(contrast::getContrastFileComponentVersionInfo);
        Object left = fx(contrast::getLeftFile);
        int otherFileId = left instanceof FileProofRecordJson ? ((FileProofRecordJson) left).getId() : (int) ((BookFsApiJson) left).getId();
        CompareReportOptions options = new CompareReportOptions(CompareReportOptions.ALL_PAGES, "", null,
                CompareReportOptions.PREV_IMG_QUALITY_MIDDLE, save, true, "A4", "Portrait", folder.getPath());
        HtmlCompareReportTask task = new HtmlCompareReportTask(options, Color.RED, fx(() -> contrast.getRightFile().getId()), otherFileId,
                controller.getFileParam().getProofVersionJson().getBookName(), names[0], names[1], names[2], names[3], names[4], names[5],
                pairs(controller), type);
        task.run();
        task.get();
        ModelToPdfReportTask pdfTask = new ModelToPdfReportTask(task.getModel(), "A4", "Portrait", pdf(task, folder));
        pdfTask.run();
        pdfTask.get();
        return task;
    }

    static File pdf(HtmlCompareReportTask task, File folder) {
        return new File(folder, (String) task.getModel().get("pdfFileName"));
    }

    static int pageCount(File pdf) throws Exception {
        try (PDDocument doc = Loader.loadPDF(pdf)) {
            return doc.getNumberOfPages();
        }
    }

    @Test
    void compareReportIsWrittenSavedListedExportedAsPdfAndDeleted() throws Exception {
        ProofFileController controller = comparedPixels(openProofFile("editor", UIMode.REVISE_OVERVIEW_PUBLISHER_REVISE, 300, 400, 1));
        File folder = Files.createTempDirectory("compare-report").toFile();
        HtmlCompareReportTask task = report(controller, PageCompareType.PIXEL, true, folder);
        // the two differing pairs are in the report's model; the PDF is made from it
        assertEquals(2, task.getModel().get("diffPageCount"));
        assertTrue(pageCount(pdf(task, folder)) >= 2);
        // the new and old file tables' 分册类型 cells name the files' components
        try (PDDocument doc = Loader.loadPDF(pdf(task, folder))) {
            PDFTextStripper stripper = new PDFTextStripper();
            stripper.setEndPage(1);
            String firstPage = stripper.getText(doc);
            for (String component : List.of("newFileComponentName", "oldFileComponentName")) {
                assertTrue(firstPage.contains("类型 " + task.getModel().get(component)), firstPage);
            }
        }

        // the saved report is listed under the file, with a delete button for its author
        VBox links = fx(() -> {
            VBox box = new VBox();
            ProofFileReportUtil.updateCompareReportLink(box, "1", "chapter-1.pdf", 400);
            return box;
        });
        HBox row = fx(() -> (HBox) links.getChildren().get(0));
        assertEquals("像素对比报告", fx(() -> ((Hyperlink) row.getChildren().get(0)).getText()));
        List<ProofFileReportJson> reports = ServiceFactory.defaultInstance().getServiceImpl(ReviseService.class)
                .getProofFileReports(400, "0,1,3,2").getData();
        assertEquals(1, reports.size());

        // exporting the saved HTML report as a PDF reads the page back
        File exported = new File(folder, "exported.pdf");
        String reportUrl = ResourceUrlUtil.getResourceAccessibleUrl(Util.urlEncodePath(reports.get(0).getUrl()));
        HtmlCompareReportToPdfTask export = new HtmlCompareReportToPdfTask(reportUrl, "A4", "Landscape", exported);
        export.run();
        export.get();
        waitFor(() -> exported.isFile() && exported.length() > 0);

        // an export cancelled while the report is still downloading writes no PDF
        byte[] html = Files.readAllBytes(WebResourceCache.getInstance().getResourceFile(reportUrl));
        CountDownLatch asked = new CountDownLatch(1);
        CountDownLatch cancelled = new CountDownLatch(1);
        HttpServer slowServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        slowServer.createContext("/", exchange -> {
            asked.countDown();
            try {
                cancelled.await(30, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.sendResponseHeaders(200, html.length);
            exchange.getResponseBody().write(html);
            exchange.close();
        });
        slowServer.start();
        File notExported = new File(folder, "cancelled.pdf");
        HtmlCompareReportToPdfTask cancelledExport = new HtmlCompareReportToPdfTask(
                "http://127.0.0.1:" + slowServer.getAddress().getPort() + "/report.html", "A4", "Landscape", notExported);
        Thread exporting = new Thread(cancelledExport);
        exporting.start();
        try {
            assertTrue(asked.await(30, TimeUnit.SECONDS));
            cancelledExport.cancel();
        } finally {
            cancelled.countDown();
            exporting.join(30_000);
            slowServer.stop(0);
        }
        assertFalse(notExported.exists());

        // deleting it, confirmed, empties the list
        Button delete = fx(() -> {
            new javafx.scene.Scene(links);
            return (Button) row.getChildren().get(1);
        });
        javafx.scene.control.DialogPane confirm = dialogOpenedBy(delete::fire);
        fire((Button) fx(() -> confirm.lookupButton(javafx.scene.control.ButtonType.OK)));
        waitFor(() -> fx(() -> links.getChildren().size() == 1 && links.getChildren().get(0) instanceof Label));
        assertEquals(0, ServiceFactory.defaultInstance().getServiceImpl(ReviseService.class)
                .getProofFileReports(400, "0,1,3,2").getData().size());
    }

    @Test
    void textAndMaterialReportsWithNoTextOptionTickedGoOnPastTheSummaryToTheirDifferingPages() throws Exception {
        Stage window = openProofFile("editor", UIMode.REVISE_OVERVIEW_PUBLISHER_REVISE, 300, 400, 1);
        File folder = Files.createTempDirectory("compare-report").toFile();
        // the text report: all three pairs differ; no option, so the summary's parameter cell is empty
        HtmlCompareReportTask text = report(compared(window, "textSplitContrastBtn", 3), PageCompareType.TEXT, false, folder);
        assertEquals("", text.getModel().get("compareParams"));
        assertEquals(3, text.getModel().get("diffPageCount"));
        assertTrue(pageCount(pdf(text, folder)) > 1);
        // the material report: the manuscript's page 2 says "two", where the file says "2"
        HtmlCompareReportTask material = report(compared(window, "materialSplitContrastBtn", 2), PageCompareType.MATERIAL, false, folder);
        assertEquals(1, material.getModel().get("diffPageCount"));
        assertTrue(pageCount(pdf(material, folder)) > 1);
    }

    @Test
    void pixelReportLeavesOutThePageWhoseDifferencesAllLieOutsideItsCompareArea() throws Exception {
        Stage window = openProofFile("editor", UIMode.REVISE_OVERVIEW_PUBLISHER_REVISE, 300, 400, 1);
        ProofFileController controller = comparedPixels(window);
        // on page 1, whichever page an earlier test left the window on
        TableView<PagePair> pairTable = node(window, "pagePairTableView");
        fx(() -> {
            pairTable.getSelectionModel().clearAndSelect(0);
            return null;
        });
        javafx.scene.control.DialogPane dialog = areaDialogInStep(window);
        // page 1's areas, kept in step, are dragged 200 pt down, off its first line
        PageBox left = fx(() -> (PageBox) dialog.getContent().lookup("#leftPageBox"));
        // the press lands on the area once the dialog has shown page 1 and placed the area over it
        waitFor(() -> fx(() -> left.getTopPage() != null && left.lookup(".compare_rect_fill").getBoundsInParent().contains(200, 300)));
        dragAreaDownAndApply(dialog, left, "应用到当前页面");
        try {
            // the started compare runs again with the area: the page list shows page 1 as same
            waitFor(() -> resultValues(controller).equals(List.of(3, 4, 2)));
            // and the report counts and marks page 2 only
            HtmlCompareReportTask task = report(controller, PageCompareType.PIXEL, false, Files.createTempDirectory("compare-report").toFile());
            assertEquals(1, task.getModel().get("diffPageCount"));
            assertEquals(List.of(2), ((List<?>) task.getModel().get("diffPageList")).stream()
                    .map(p -> ((com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.compare.report.PageDiffInfo) p).getPageNo())
                    .collect(Collectors.toList()));
        } finally {
            FileCompareParamManager.getInstance().removeFileCompareParams(400, 0, 0, 0, 10);
            FileCompareParamManager.getInstance().removeFileCompareParams(402, 0, 0, 0, 10);
        }
    }

    @Test
    void autoPairingPairsThePagesByTheirDigestsAndKeepsTheDigestsCached() throws Exception {
        Stage window = openProofFile("editor", UIMode.REVISE_OVERVIEW_PUBLISHER_REVISE, 300, 400, 1);
        ProofFileController controller = comparedPixels(window);
        List<PagePair> before = pairs(controller);
        fire((Button) node(window, "autoPairingButton"));
        waitFor(() -> pairs(controller).size() == 3 && pairs(controller).stream().noneMatch(before::contains)
                && !resultValues(controller).contains(null));
        // the pages all look alike (one line of text each), so their digests match: the two new
        // pages keep their order against the draft's three, and one draft page stays alone
        assertEquals(List.of(1, 2, 3), pairs(controller).stream().map(PagePair::getLeftPageNo).collect(Collectors.toList()));
        assertEquals(java.util.Arrays.asList(1, 2, null), pairs(controller).stream().map(PagePair::getRightPageNo).collect(Collectors.toList()));
        assertEquals(List.of(2), resultValues(controller).stream().filter(v -> v != 4).collect(Collectors.toList()));
        File digests = GlobalVars.getIsolatedDataDir(GlobalVars.DataDirType.PREVIEW_IMAGE_DIGEST_CACHE);
        for (String page : List.of("500/1.digest", "500/2.digest", "502/1.digest", "502/2.digest")) {
            // width, height, MD5 and pHash, as downloaded
            assertEquals(4 + 4 + 16 + 8, new File(digests, page).length(), page);
        }
        // back to the pairs by page order the view starts with
        fx(() -> {
            controller.compareFileSelectionChanged();
            return null;
        });
    }

    @Test
    void materialCompareListsTheManuscriptsDifferenceUnderTheJobsFile() throws Exception {
        Stage window = openProofFile("editor", UIMode.REVISE_OVERVIEW_PUBLISHER_REVISE, 300, 400, 1);
        ProofFileController controller = controller(window);
        ContrastViewController contrast = chooseMode(window, controller, "materialSplitContrastBtn");
        // the component's material file, chosen by its name
        assertEquals("chapter-1.docx", fx(() -> ((BookFsApiJson) contrast.getLeftFile()).getName()));
        waitFor(() -> pairs(controller).size() == 2);
        if (fx(() -> !contrast.isCompareStarted())) {
            fire((Button) node(window, "startCompareButton"));
        }
        // the manuscript's pages take the left side; page 1 is the same, page 2 says "two"
        waitFor(() -> resultValues(controller).equals(List.of(3, 4)));
        assertEquals(List.of(1, 2), pairs(controller).stream().map(PagePair::getLeftPageNo).collect(Collectors.toList()));

        TabPane tabs = node(window, "tabPane");
        TableView<PagePair> pairTable = node(window, "pagePairTableView");
        fx(() -> {
            tabs.getSelectionModel().select(tabs.getTabs().stream().filter(t -> "diffTextListTab".equals(t.getId())).findFirst().orElseThrow());
            pairTable.getSelectionModel().select(1);
            return null;
        });
        TableView<DiffBoxWrapper> list = node(window, "diffTableView");
        waitFor(() -> fx(() -> list.getItems().size()) == 1);
        DiffBoxWrapper diff = fx(() -> list.getItems().get(0));
        assertEquals("two", diff.getOldFileDiffTextBox().getDiffText());
        assertEquals("2", diff.getNewFileDiffTextBox().getDiffText());
        assertEquals(2, diff.getNewFileDiffTextBox().getPageNo());
    }

    /**
     * How far the rectangle mark on page 1 of file 400 stands off the point of its page image its
     * position in pt gives, in px (x, y), once the window is laid out again: a pixel or two at
     * most, as the marks and the page are snapped to pixels apart (the scroll pane's border).
     */
    static double[] markOffItsPage(Stage window, PageBox box) throws Exception {
        Region page = field(box, "topImageBackground");
        // the page box gets its marks once they are loaded
        Callable<Optional<RectangleAnnotation>> loaded = () -> Optional.ofNullable((List<PageAnnotation>) field(box, "pageAnnotations"))
                .flatMap(marks -> marks.stream().filter(m -> m instanceof RectangleAnnotation && m.getPageNo() == 1
                        && m.getFileProofRecordId() == 400).map(RectangleAnnotation.class::cast).findFirst());
        waitFor(() -> fx(loaded).isPresent());
        RectangleAnnotation mark = fx(loaded).get();
        Rectangle rect = field(mark, "rect");
        return fx(() -> {
            window.getScene().getRoot().layout();
            Bounds bounds = page.localToScene(page.getLayoutBounds());
            Point2D at = rect.localToScene(rect.getX(), rect.getY());
            double scale = bounds.getWidth() / box.getTopPage().getPageWidthInPt();
            return new double[]{at.getX() - bounds.getMinX() - mark.getX() * scale, at.getY() - bounds.getMinY() - mark.getY() * scale};
        });
    }

    @Test
    void annotationsStayOnTheirPageInTheSplitViewAfterTurningToADifferenceAndInTheOverlayView() throws Exception {
        Stage window = openProofFile("editor", UIMode.REVISE_OVERVIEW_PUBLISHER_REVISE, 300, 400, 1);
        ProofFileController controller = compared(window, "textSplitContrastBtn", 3);
        TabPane tabs = node(window, "tabPane");
        fx(() -> {
            tabs.getSelectionModel().select(tabs.getTabs().stream().filter(t -> "diffTextListTab".equals(t.getId())).findFirst().orElseThrow());
            return null;
        });
        // 下一处 turns to the first difference, on page 1, where the right page box has its marks
        // (its tab, in the view just shown, holds it once the tab pane has had its first pulse)
        Callable<Button> next = () -> (Button) window.getScene().getRoot().lookupAll(".button").stream()
                .filter(b -> "下一处".equals(((Button) b).getText()) && shown(b)).findFirst().orElse(null);
        waitFor(() -> fx(next) != null);
        fire(fx(next));
        TableView<DiffBoxWrapper> list = node(window, "diffTableView");
        waitFor(() -> fx(() -> list.getSelectionModel().getSelectedIndex() == 0));
        waitFor(() -> fx(() -> shown(window, "rightPageBox") != null));
        assertArrayEquals(new double[]{0, 0}, markOffItsPage(window, fx(() -> (PageBox) shown(window, "rightPageBox"))), 3);

        chooseMode(window, controller, "overlayContrastBtn");
        waitFor(() -> fx(() -> shown(window, "pageBox") != null));
        assertArrayEquals(new double[]{0, 0}, markOffItsPage(window, fx(() -> (PageBox) shown(window, "pageBox"))), 3);
    }

    /** Waits for the dialog the action opens (a Dialog's window) and returns its pane. */
    static javafx.scene.control.DialogPane dialogOpenedBy(Runnable action) throws Exception {
        List<javafx.stage.Window> before = fx(() -> new java.util.ArrayList<>(javafx.stage.Window.getWindows()));
        javafx.application.Platform.runLater(action);
        Stage dialog = waitForStage(s -> !before.contains(s) && s.getScene() != null
                && s.getScene().getRoot() instanceof javafx.scene.control.DialogPane);
        return fx(() -> (javafx.scene.control.DialogPane) dialog.getScene().getRoot());
    }

    /** Opens the compare area dialog from the page list's button, its two areas kept in step. */
    static javafx.scene.control.DialogPane areaDialogInStep(Stage window) throws Exception {
        Button rects = fx(() -> (Button) shown(window, "selectCompareRectButton"));
        javafx.scene.control.DialogPane dialog = dialogOpenedBy(rects::fire);
        fx(() -> {
            ((javafx.scene.control.CheckBox) dialog.getContent().lookup("#syncCheckBox")).setSelected(true);
            return null;
        });
        return dialog;
    }

    /** Drags the left page's area 200 pt down (from y 300), applies it with the named button and closes the dialog. */
    static void dragAreaDownAndApply(javafx.scene.control.DialogPane dialog, PageBox left, String applyButton) throws Exception {
        fx(() -> {
            mouse(left, MouseEvent.MOUSE_PRESSED, 200, 300);
            mouse(left, MouseEvent.MOUSE_DRAGGED, 200, 500);
            mouse(left, MouseEvent.MOUSE_RELEASED, 200, 500);
            dialog.getButtonTypes().stream().filter(t -> t.getText().equals(applyButton)).findFirst()
                    .map(dialog::lookupButton).map(Button.class::cast).orElseThrow().fire();
            ((Button) dialog.lookupButton(javafx.scene.control.ButtonType.CLOSE)).fire();
            return null;
        });
    }

    @Test
    void pagesChosenByHandAreThePairsThePixelCompareDoes() throws Exception {
        Stage window = openProofFile("editor", UIMode.REVISE_OVERVIEW_PUBLISHER_REVISE, 300, 400, 1);
        ProofFileController controller = comparedPixels(window);
        Button pageSelect = node(window, "pageSelectButton");
        javafx.scene.control.DialogPane dialog = dialogOpenedBy(pageSelect::fire);
        // the draft's page 2 is left out: its row highlighted, the space key unticks it
        TableView<?> left = fx(() -> (TableView<?>) dialog.getContent().lookup("#leftFileTableView"));
        fx(() -> {
            left.getSelectionModel().clearAndSelect(1);
            Event.fireEvent(left, new KeyEvent(KeyEvent.KEY_PRESSED, " ", " ", KeyCode.SPACE, false, false, false, false));
            ((Button) dialog.lookupButton(javafx.scene.control.ButtonType.OK)).fire();
            return null;
        });
        waitFor(() -> pairs(controller).size() == 2 && !resultValues(controller).contains(null));
        assertEquals(List.of(1, 3), pairs(controller).stream().map(PagePair::getLeftPageNo).collect(Collectors.toList()));
        assertEquals(List.of(1, 2), pairs(controller).stream().map(PagePair::getRightPageNo).collect(Collectors.toList()));
        // the compare job did the new pair: draft page 3 against page 2, and they differ
        assertEquals(List.of(4, 4), resultValues(controller));
        File cache = GlobalVars.getIsolatedDataDir(GlobalVars.DataDirType.PAGE_COMPARE_RESULT_CACHE);
        assertTrue(new File(cache, "PixelCompareResult_File[502,500]_Page[3,2]_Align[CENTER]_Offset[0,0].dat").isFile());
        fx(() -> {
            controller.compareFileSelectionChanged();
            return null;
        });
    }

    @Test
    void compareAreasSetInTheirDialogKeepTheTextCompareToThem() throws Exception {
        Stage window = openProofFile("editor", UIMode.REVISE_OVERVIEW_PUBLISHER_REVISE, 300, 400, 1);
        ProofFileController controller = controller(window);
        ContrastViewController contrast = chooseMode(window, controller, "textSplitContrastBtn");
        waitFor(() -> pairs(controller).size() == 3 && fx(() -> controller.getSelectedPage() != null));
        waitFor(() -> fx(() -> shown(window, "selectCompareRectButton") != null));
        javafx.scene.control.DialogPane dialog = areaDialogInStep(window);
        // both areas, kept in step, are dragged 200 pt down, off the pages' first lines
        PageBox left = fx(() -> (PageBox) dialog.getContent().lookup("#leftPageBox"));
        waitFor(() -> fx(() -> left.getWidth() > 0));
        // 整页 draws each area over its whole page image
        fire(fx(() -> (Button) dialog.getContent().lookupAll(".button").stream().filter(b -> "整页".equals(((Button) b).getText()))
                .findFirst().orElseThrow()));
        assertArrayEquals(new double[]{0, 0, 0, 0}, areaOffItsPage(left), 2);
        assertArrayEquals(new double[]{0, 0, 0, 0}, areaOffItsPage(fx(() -> (PageBox) dialog.getContent().lookup("#rightPageBox"))), 2);
        dragAreaDownAndApply(dialog, left, "应用到全部页面");
        try {
            waitFor(() -> fx(() -> !contrast.isCompareStarted()));
            fire((Button) node(window, "startCompareButton"));
            // the first lines, where the files differ, are outside the areas
            waitFor(() -> resultValues(controller).equals(List.of(3, 3, 3)));
            float[] area = fx(() -> FileCompareParamManager.getInstance().getFileCompareRects(contrast.getRightFile()).getCompareRectOfPage(2));
            assertEquals(200, area[1], 1);
            // with the pointer on 比较区域 the page shows its area, see-through
            PageBox right = fx(() -> (PageBox) shown(window, "rightPageBox"));
            fx(() -> {
                Event.fireEvent(shown(window, "selectCompareRectButton"), new MouseEvent(MouseEvent.MOUSE_ENTERED, 1, 1, 1, 1, MouseButton.NONE, 0,
                        false, false, false, false, false, false, false, false, false, false, null));
                return null;
            });
            waitFor(() -> fx(() -> right.lookup(".page_compare_rect_shape") != null));
            Rectangle shape = fx(() -> (Rectangle) right.lookup(".page_compare_rect_shape"));
            fx(() -> {
                shape.applyCss();
                return null;
            });
            assertTrue(fx(shape::isVisible));
            assertTrue(fx(() -> shape.getFill() instanceof Color && ((Color) shape.getFill()).getOpacity() < 1), fx(() -> String.valueOf(shape.getFill())));
        } finally {
            FileCompareParamManager.getInstance().removeFileCompareParams(400, 0, 0, 0, 10);
            FileCompareParamManager.getInstance().removeFileCompareParams(402, 0, 0, 0, 10);
        }
    }

    /**
     * How far the area the compare-area dialog draws on the page box stands off the page image,
     * in px (left, top, right and bottom edge); a pixel or so for an area of the whole page.
     */
    static double[] areaOffItsPage(PageBox box) throws Exception {
        Region page = field(box, "topImageBackground");
        return fx(() -> {
            box.getScene().getRoot().layout();
            Node fill = box.lookup(".compare_rect_fill");
            Bounds area = fill.localToScene(fill.getBoundsInLocal());
            Bounds bounds = page.localToScene(page.getLayoutBounds());
            return new double[]{area.getMinX() - bounds.getMinX(), area.getMinY() - bounds.getMinY(),
                    area.getMaxX() - bounds.getMaxX(), area.getMaxY() - bounds.getMaxY()};
        });
    }

    /** The x offset the pixel control bar shows for a page pair of the table, in pt. */
    static double xOffsetShownFor(Stage window, int row) throws Exception {
        TableView<PagePair> pairTable = node(window, "pagePairTableView");
        return fx(() -> {
            pairTable.getSelectionModel().clearAndSelect(row);
            return ((UnitValueField) shown(window, "xOffsetField")).getValue().toPtValue();
        });
    }

    @Test
    void pixelParametersSetForOnePagePairAreShownByTheNextCompareView() throws Exception {
        Stage window = openProofFile("editor", UIMode.REVISE_OVERVIEW_PUBLISHER_REVISE, 300, 400, 1);
        comparedPixels(window);
        xOffsetShownFor(window, 0);
        fx(() -> {
            ((javafx.scene.control.RadioButton) shown(window, "applyToCurrentPageRadioButton")).setSelected(true);
            ((UnitValueField) shown(window, "xOffsetField")).setValue(new UnitValue(3, Unit.PT).toSysUnitValue());
            return null;
        });
        FileCompareParamManager.FileCompareParamService params = ServiceFactory.defaultInstance()
                .getServiceImpl(FileCompareParamManager.FileCompareParamService.class);
        try {
            // kept by the stand-in for the first pair of the file 400 against the draft 402
            waitFor(() -> {
                for (com.galvovex.mrp.web.jsonEntity.client.FileCompareParamJson p : params.getFileCompareParams(400, 402, 6).getData()) {
                    if (p.getPageNo() == 1 && p.getOtherPageNo() == 1 && Math.abs(Util.getObjectMapper()
                            .readValue(p.getParams(), com.galvovex.mrp.web.jsonEntity.pageCompare.PixelCompareParams.class).getPageXOffset() - 3) < 0.01) {
                        return true;
                    }
                }
                return false;
            });

            // the window closed and the client's cache gone (as at a new start), the next view reads them back
            fx(() -> {
                window.hide();
                return null;
            });
            Map<?, ?> cache = field(FileCompareParamManager.getInstance(), "cache");
            synchronized (FileCompareParamManager.getInstance()) {
                cache.clear();
            }
            Stage next = openProofFile("editor", UIMode.REVISE_OVERVIEW_PUBLISHER_REVISE, 300, 400, 1);
            comparedPixels(next);
            assertEquals(3, xOffsetShownFor(next, 0), 0.01);
            assertEquals(0, xOffsetShownFor(next, 1), 0.01);
        } finally {
            FileCompareParamManager.getInstance().removeFileCompareParams(400, 402, 1, 1, 6);
        }
    }

    /** Deletes the pixel results of the draft (file 502) against file 400 (file 500): the client's cache and the stand-in's. */
    static void forgetPixelResults(Object compares) throws Exception {
        File cache = GlobalVars.getIsolatedDataDir(GlobalVars.DataDirType.PAGE_COMPARE_RESULT_CACHE);
        File[] cached = cache.listFiles((d, n) -> n.startsWith("PixelCompareResult_File[502,500]"));
        for (File f : cached == null ? new File[0] : cached) {
            Files.delete(f.toPath());
        }
        for (File f : standInPixelResults(compares)) {
            Files.delete(f.toPath());
        }
    }

    static List<File> standInPixelResults(Object compares) throws Exception {
        File[] files = new File((File) field(compares, "previewRoot"), "compare/pixel/502_500").listFiles();
        return files == null ? List.of() : List.of(files);
    }

    static List<Object> standInPixelTasks(Object compares) throws Exception {
        Map<?, ?> tasks = field(compares, "pixelTasks");
        synchronized (compares) {
            return new java.util.ArrayList<>(tasks.values());
        }
    }

    @Test
    void pixelCompareJobShowsItsProgressAndIsCancelledFromItsProgressDialog() throws Exception {
        Object compares = field(server.getState(), "compares");
        Hold hold = server.getState().compares.pixelHold;
        // a window of its own (the one another test left open is closed), its compare not started
        Stage earlier = openProofFile("editor", UIMode.REVISE_OVERVIEW_PUBLISHER_REVISE, 300, 400, 1);
        fx(() -> {
            earlier.hide();
            return null;
        });
        Stage window = openProofFile("editor", UIMode.REVISE_OVERVIEW_PUBLISHER_REVISE, 300, 400, 1);
        try {
            hold.after(1);
            forgetPixelResults(compares);
            ProofFileController controller = controller(window);
            ContrastViewController contrast = chooseMode(window, controller, "overlayContrastBtn");
            waitFor(() -> pairs(controller).size() == 3 && fx(() -> controller.getSelectedPage() != null));
            if (fx(() -> !contrast.isCompareStarted())) {
                fire((Button) node(window, "startCompareButton"));
            }
            // the job on the stand-in does one pair after the other: the bar shows the first
            // pair and the page only in the draft done while the second is held
            javafx.scene.control.ProgressBar bar = field(pageList(controller), "compareProgressBar");
            waitFor(() -> java.util.Arrays.asList(4, null, 2).equals(resultValues(controller)) && hold.held() == 1);
            assertTrue(fx(bar::isVisible));
            assertEquals(2 / 3.0, fx(bar::getProgress), 0.01);
            hold.off();
            waitFor(() -> !resultValues(controller).contains(null) && fx(() -> !bar.isVisible()));

            // pages chosen one by one (sync off), the next pair is compared again under a
            // progress dialog whose cancel stops the job on the stand-in
            forgetPixelResults(compares);
            hold.after(0);
            TableView<PagePair> pairTable = node(window, "pagePairTableView");
            fx(() -> {
                pairTable.getSelectionModel().clearAndSelect(0);
                return null;
            });
            fire((javafx.scene.control.CheckBox) node(window, "pagePairSyncCheckBox"));
            fx(() -> {
                Event.fireEvent(pairTable, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.DOWN, false, false, false, false));
                return null;
            });
            Stage progress = waitForStage(s -> "页面比较".equals(s.getTitle()));
            javafx.scene.control.DialogPane dialog = fx(() -> (javafx.scene.control.DialogPane) progress.getScene().getRoot());
            waitFor(() -> fx(() -> "正在进行页面比较...".equals(((Label) dialog.getContent().lookup(".label")).getText())));
            waitFor(() -> standInPixelTasks(compares).size() == 1 && hold.held() == 1);
            Object job = standInPixelTasks(compares).get(0);
            fire((Button) fx(() -> dialog.lookupButton(javafx.scene.control.ButtonType.CANCEL)));
            waitFor(() -> fx(() -> !progress.isShowing()));
            waitFor(() -> (Boolean) field(job, "cancelled") && standInPixelTasks(compares).isEmpty());
            // let go, the held pair is not compared
            hold.off();
            waitFor(() -> hold.held() == 0);
            Thread.sleep(300);
            // nothing compared nor shown
            assertEquals(List.of(), standInPixelResults(compares));
            assertEquals(java.util.Arrays.asList(null, null, null), resultValues(controller));
            List<PagePair> compared = field(field(pageList(controller), "pageListCompareTask"), "pagePairsToCompare");
            assertEquals(2, compared.get(0).getRightPageNo());
            assertNull(resultValue(compared.get(0)));
        } finally {
            hold.off();
            // the next test opens a window of its own, with pages paired in step
            fx(() -> {
                window.hide();
                return null;
            });
        }
    }
}
