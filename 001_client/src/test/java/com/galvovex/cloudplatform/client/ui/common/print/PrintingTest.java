/*
 * Drives the printing dialogs and calls as the proof-file and overview windows do, answers the JDK
 * print dialog through Swing, and reads back the PDFs the printer writes to ~/PDF. Setup signs in,
 * stores the login globally, reads the first seeded version and file from stub-server-data.json,
 * and shows an owner stage. Each printing test takes a listing of the output folder first, then
 * waits for a new PDF with the expected page count. The checks cover pages, QR page ids, page info
 * text and where marks fall. The helpers poll with timeouts rather than block, and a lock file
 * keeps concurrent runs on one machine from sharing the folder.
 */
package com.galvovex.cloudplatform.client.ui.common.print;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.galvovex.cloudplatform.client.StubServerSupport;
import com.galvovex.cloudplatform.client.common.GlobalVars;
import com.galvovex.cloudplatform.client.common.control.UnitValueField;
import com.galvovex.cloudplatform.client.common.print.BarCodeUtil;
import com.galvovex.cloudplatform.client.common.util.FXMLHelper;
import com.galvovex.cloudplatform.client.common.util.Util;
import com.galvovex.cloudplatform.client.ui.common.filepageview.toptoolbar.ProofFileToolbarController;
import com.galvovex.cloudplatform.client.ui.common.main.UIMode;
import com.galvovex.cloudplatform.client.ui.common.print.printsetting.PdfDownloadSettingController;
import com.galvovex.cloudplatform.client.ui.common.print.printsetting.PdfPrintSetting;
import com.galvovex.cloudplatform.client.ui.common.print.printsetting.PdfPrintSettingController;
import com.galvovex.cloudplatform.client.ui.common.print.printsetting.PrintSettingController;
import com.galvovex.cloudplatform.client.ui.common.smartnotation.SnapshotTask;
import com.galvovex.mrp.web.jsonEntity.client.FilePageJson;
import com.galvovex.mrp.web.jsonEntity.proof.FileProofRecordJson;
import com.galvovex.mrp.web.jsonEntity.proof.PageInfo;
import com.galvovex.mrp.web.jsonEntity.proof.ProofVersionJson;
import com.google.zxing.Result;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Printing from the proof-file window, the revise overview and the file overview, as those windows
 * call it: dot-matrix printing in the default mode through the print settings dialog onto the
 * machine's CUPS PDF printer, PDF printing, and the PDF download settings. The printer writes its
 * PDFs to ~/PDF (cups-pdf), where the tests read them back; another test run on the machine waits
 * for this one's printing to end, so that no PDF of its own is taken for one of these.
 */
class PrintingTest extends StubServerSupport {

    /**
     * Built from HOME; if HOME is unset, File treats the null parent as absent and PDF becomes a
     * relative path.
     */
    private static final File PRINTER_OUTPUT_DIR = new File(System.getenv("HOME"), "PDF");

    /**
     * The first seeded version, used with the file to build what the print calls need.
     */
    private static ProofVersionJson version;
    /**
     * The first seeded file; its pages, id and name drive every test.
     */
    private static FileProofRecordJson file;
    /**
     * A plain shown stage that the dialogs under test take as their owner.
     */
    private static Stage owner;
    /** Held until this JVM ends. */
    private static FileLock printerLock;

    @BeforeAll
    static void signInAndReadTheSeededFile() throws Exception {
        // lock() blocks while another process holds the lock on this file, so a second run waits
        // here; no code releases it, and it ends with the JVM.
        printerLock = FileChannel.open(Path.of(System.getProperty("java.io.tmpdir"), "cups-pdf-tests.lock"),
                StandardOpenOption.CREATE, StandardOpenOption.WRITE).lock();
        // Storing the sign-in result globally with the login URL lets the client code under test
        // find a signed-in user.
        GlobalVars.setLoginInfo(server.getLoginUrl(), signIn("editor", "editor-pass").getData());
        try (InputStream in = PrintingTest.class.getResourceAsStream("/stub-server-data.json")) {
            JsonNode seed = Util.getObjectMapper().readTree(in);
            version = Util.getObjectMapper().treeToValue(seed.get("versions").get(0), ProofVersionJson.class);
            file = Util.getObjectMapper().treeToValue(seed.get("files").get(0), FileProofRecordJson.class);
        }
        // The owner stage must be created and shown on the FX thread; it is returned from fx for
        // the tests to use.
        owner = fx(() -> {
            Stage stage = new Stage();
            stage.setTitle("proof file");
            stage.setScene(new Scene(new StackPane(), 300, 200));
            stage.show();
            return stage;
        });
    }

    /**
     * 点阵打印 of two pages in the default mode: a document with those pages, each with its QR page id and cut lines;
     * the page id read back from a printed page is looked up as the camera window does.
     */
    @Test
    void dotPrintOfTwoPagesInDefaultModeGivesThosePagesWithTheirMarks() throws Exception {
        // Listing taken before printing, so that the new PDF can be told apart from older ones.
        Set<String> before = printerOutput();
        LinkedHashMap<FileProofRecordJson, List<FilePageJson>> selected = new LinkedHashMap<>();
        // Both seeded pages of the one file are selected, keyed by file in insertion order.
        selected.put(file, file.getPages());

        // printConfirm runs on the FX thread through runLater, so this thread can go on to find
        // the settings dialog it opens.
        Platform.runLater(() -> ProofFileToolbarController.printConfirm(owner, UIMode.REVISE_OVERVIEW_PUBLISHER_REVISE, selected, version));
        DialogPane settings = waitForDialog("点阵打印设置");
        fx(() -> {
            // check fires a box only when its state differs, so these settings hold whatever the
            // dialog's defaults are.
            check(settings, "#printQrCodeCheckBox", true);
            check(settings, "#printPageInfoCheckBox", true);
            // OUTER is the cut-line choice whose marks the corner check below looks for outside
            // the page.
            combo(settings, "#cutLineComboBox").setValue("OUTER");
            return null;
        });
        press(settings, "打印");
        approveJavaPrintDialog();

        // Waits for the complete two-page PDF; all checks on both pages use this one loaded
        // document.
        try (PDDocument document = Loader.loadPDF(waitForNewPrinterOutput(before, 2))) {
            for (int i = 0; i < 2; i++) {
                FilePageJson page = file.getPages().get(i);
                // At 200 dpi one point is 200/72, about 2.78 pixels, the factor the corner
                // positions below use.
                BufferedImage image = new PDFRenderer(document).renderImageWithDPI(i, 200, ImageType.RGB);
                // The page must hold exactly one code, equal to what encodePageId gives for the
                // page number and the file id.
                assertEquals(List.of(AbstractPrintTask.encodePageId(String.valueOf(page.getPageNo()), String.valueOf(file.getId()))),
                        qrCodes(image), "QR page id on printed page " + (i + 1));
                // The decoded id is resolved back to its page details, compared in the order book,
                // component, version, file name and page number.
                PageInfo info = SnapshotTask.getPageInfo(qrCodes(image).get(0));
                assertEquals(List.of("Tides of the Northern Sea", "Main text", "一校一次", "chapter-1.pdf", page.getPageNo()),
                        List.of(info.getBookName(), info.getComponentName(), info.getVersionNo(), info.getFileName(), info.getPageNumber()),
                        "page the camera window looks up from the printed page id");
                PDFTextStripper stripper = new PDFTextStripper();
                // PDFTextStripper counts pages from 1, so loop index i is page i + 1.
                stripper.setStartPage(i + 1);
                stripper.setEndPage(i + 1);
                assertTrue(stripper.getText(document).contains("Tides of the Northern Sea"), "page info on printed page " + (i + 1));
                // The A5 page content is centred on the A4 paper, its outer cut lines 3 mm outside its corners.
                int left = (int) Math.round((595.28 - page.getPageWidthInPt()) / 2 / 72 * 200);
                // The same for the height on 841.89 pt A4: for an A5 page 595.28 pt high, (841.89
                // - 595.28) / 2 = 123.3 pt, about 343 px.
                int top = (int) Math.round((841.89 - page.getPageHeightInPt()) / 2 / 72 * 200);
                // 3 mm is about 24 px at 200 dpi, so the box from 60 px above and left of the
                // corner to 2 px past it should hold cut-line ink; more than 20 dark pixels count
                // as present.
                assertTrue(darkPixels(image, left - 60, top - 60, left + 2, top + 2) > 20, "cut lines at the top left corner");
                // The page area inset by 20 px on every side must hold over 300 dark pixels of
                // content; the right and bottom bounds mirror left and top because the page is
                // centred.
                assertTrue(darkPixels(image, left + 20, top + 20, image.getWidth() - left - 20, image.getHeight() - top - 20) > 300,
                        "page content printed");
            }
        }
    }

    /** Pages whose print image the server has not made are left out when the user goes on with the others. */
    @Test
    void pageWithoutPrintImageIsLeftOutWhenTheUserGoesOn() throws Exception {
        Set<String> before = printerOutput();
        // A deep copy through a JSON tree, so changing its page number and UUID leaves the seeded
        // page untouched.
        FilePageJson missing = Util.getObjectMapper().convertValue(Util.getObjectMapper().valueToTree(file.getPages().get(1)), FilePageJson.class);
        missing.setPageNo(3);
        // The stub server has no print image for this UUID, which brings up the question about
        // going on without this page.
        missing.setPageUUID("not-rendered");
        LinkedHashMap<FileProofRecordJson, List<FilePageJson>> selected = new LinkedHashMap<>();
        // The page with no image comes first and seeded page 1 second; Arrays.asList keeps that
        // order.
        selected.put(file, Arrays.asList(missing, file.getPages().get(0)));

        Platform.runLater(() -> ProofFileToolbarController.printConfirm(owner, UIMode.REVISE_OVERVIEW_PUBLISHER_REVISE, selected, version));
        DialogPane settings = waitForDialog("点阵打印设置");
        fx(() -> {
            check(settings, "#printQrCodeCheckBox", true);
            return null;
        });
        press(settings, "打印");
        approveJavaPrintDialog();
        // Found by its content text, which gives the count of remaining pages, one here.
        DialogPane question = waitForDialogWith("要继续打印其余的1个页面吗?");
        // The question names the left-out page by file name and page 3, the number set on the
        // copy.
        assertTrue(fx(() -> question.getContentText().contains("chapter-1.pdf / 第3页")));
        press(question, ButtonType.OK.getText());

        // Only one page comes out, and its QR id is that of seeded page 1.
        List<BufferedImage> pages = renderNewPrinterOutput(before, 1);
        assertEquals(List.of(AbstractPrintTask.encodePageId("1", String.valueOf(file.getId()))), qrCodes(pages.get(0)));
    }

    /** 打印PDF: the file's PDF is downloaded and only the chosen page is printed, with its page info. */
    @Test
    void pdfPrintPrintsTheChosenPagesWithTheirPageInfo() throws Exception {
        Set<String> before = printerOutput();
        // Annotations per page, built from the version and the file's pages before the dialog
        // opens, as the print call takes them.
        Map<FilePageJson, List<String>> pageAnnotations = AbstractPrintTask.getPrintPageAnnotations(version, file, file.getPages());
        // Page numbers to print: page 2 only.
        List<Integer> printPageNos = List.of(2);

        CompletableFuture<PdfPrintSetting> chosen = new CompletableFuture<>();
        // The dialog's return value completes the future, which is read once OK has been pressed.
        Platform.runLater(() -> chosen.complete(PdfPrintSettingController.showPdfPrintSettingDialog(owner, file.getBookfsName())));
        DialogPane confirm = waitForDialogWith("您确定要打印文件 \"chapter-1.pdf\" 吗?");
        fx(() -> {
            check(confirm, "#printPageInfoCheckBox", true);
            combo(confirm, "#pageInfoPositionComboBox").setValue("TOP");
            // This combo holds Integer values, while the position combo holds strings.
            combo(confirm, "#pageInfoFontSizeComboBox").setValue(8);
            ((UnitValueField) confirm.lookup("#pageInfoOffsetXField")).setPtValue(6);
            ((UnitValueField) confirm.lookup("#pageInfoOffsetYField")).setPtValue(6);
            return null;
        });
        press(confirm, ButtonType.OK.getText());
        // Read with a timeout; a null result fails the next assertion.
        PdfPrintSetting setting = chosen.get(10, TimeUnit.SECONDS);
        assertNotNull(setting);
        fx(() -> {
            // The download and print are started on the FX thread, as the windows call them.
            PdfPrinting.downloadAndPrint(owner, setting, file, printPageNos, pageAnnotations);
            return null;
        });

        File printed = waitForNewPrinterOutput(before, 1);
        try (PDDocument document = Loader.loadPDF(printed)) {
            String text = new PDFTextStripper().getText(document);
            assertTrue(text.contains("chapter-1.pdf - page 2"), text);
            // No page 1 text may appear, showing that the first page was not printed.
            assertFalse(text.contains("page 1"), text);
            // The page info block sits 6 pt from the top, above the page's own text (45 pt down).
            BufferedImage image = new PDFRenderer(document).renderImage(0, 2f, ImageType.RGB);
            assertEquals(0, darkPixels(image, 0, 0, image.getWidth(), 10), "nothing above the page info");
            assertTrue(darkPixels(image, 0, 12, image.getWidth(), 80) > 300, "page info printed at the top");
        }
    }

    /** PDF下载设置 of the revise overview's batch download gives back what was chosen. */
    @Test
    void downloadSettingsGiveBackWhatWasChosen() throws Exception {
        LinkedHashMap<FileProofRecordJson, List<FilePageJson>> filePages = new LinkedHashMap<>();
        // The whole file with all its pages is offered for download.
        filePages.put(file, file.getPages());
        CompletableFuture<PdfPrintSetting> chosen = new CompletableFuture<>();
        Platform.runLater(() -> {
            FXMLHelper.LoadResult loaded = FXMLHelper.loadFXML(PrintSettingController.class, "/fxml/print/PdfDownloadSetting.fxml");
            PdfDownloadSettingController controller = (PdfDownloadSettingController) loaded.getController();
            chosen.complete(controller.showPdfPrintSettingDialog(owner, version, filePages));
        });
        DialogPane dialog = waitForDialog("PDF下载设置");
        // All values are set on the FX thread, and the next-page button is fired before download,
        // after which the returned setting must still hold every chosen value.
        fx(() -> {
            check(dialog, "#printQrCodeCheckBox", true);
            check(dialog, "#printPageInfoCheckBox", false);
            combo(dialog, "#pageInfoPositionComboBox").setValue("BOTTOM");
            combo(dialog, "#pageInfoFontSizeComboBox").setValue(12);
            ((UnitValueField) dialog.lookup("#pageInfoOffsetXField")).setPtValue(20);
            ((UnitValueField) dialog.lookup("#pageInfoOffsetYField")).setPtValue(30);
            ((Button) dialog.lookup("#nextPageButton")).fire();
            return null;
        });
        // The dialog's return value comes back through the future.
        press(dialog, "下载");

        PdfPrintSetting setting = chosen.get(10, TimeUnit.SECONDS);
        assertNotNull(setting);
        assertTrue(setting.isPrintQrCode());
        assertFalse(setting.isPrintPageInfo());
        assertEquals("BOTTOM", setting.getPageInfoPosition());
        assertEquals(12, setting.getPageInfoFontSize());
        // Offsets are doubles, compared within 0.01.
        assertEquals(20, setting.getPageInfoOffsetX(), 0.01);
        assertEquals(30, setting.getPageInfoOffsetY(), 0.01);
    }

    // ---- helpers ----

    private static void check(DialogPane pane, String id, boolean selected) {
        // fire() toggles the box and fires its action as a user click does, unlike setSelected; it
        // is fired only when the state differs.
        CheckBox box = (CheckBox) pane.lookup(id);
        if (box.isSelected() != selected) {
            box.fire();
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> ComboBox<T> combo(DialogPane pane, String id) {
        // Unchecked cast; the caller's T must match the combo's item type.
        return (ComboBox<T>) pane.lookup(id);
    }

    /** Presses the dialog button with this text. */
    private static void press(DialogPane pane, String text) throws Exception {
        fx(() -> {
            // orElseThrow fails with NoSuchElementException when no button has this text.
            ButtonType type = pane.getButtonTypes().stream().filter(t -> t.getText().equals(text)).findFirst().orElseThrow();
            // The fire is queued, so fx returns before the press runs, whatever the press then
            // opens.
            Platform.runLater(((Button) pane.lookupButton(type))::fire);
            return null;
        });
    }

    private static DialogPane waitForDialog(String title) throws Exception {
        // Matches on the title of the window that holds the pane.
        return waitForDialogPane(pane -> title.equals(((Stage) pane.getScene().getWindow()).getTitle()));
    }

    private static DialogPane waitForDialogWith(String text) throws Exception {
        // The header must match exactly, while the content need only contain the text.
        return waitForDialogPane(pane -> text.equals(pane.getHeaderText()) || pane.getContentText() != null && pane.getContentText().contains(text));
    }

    private static DialogPane waitForDialogPane(java.util.function.Predicate<DialogPane> predicate) throws Exception {
        // Checks every showing FX window whose scene root is a DialogPane and returns the first
        // pane that matches. The check runs on the FX thread every 100 ms for up to 20 seconds.
        return waitFor(() -> fx(() -> Window.getWindows().stream()
                .filter(w -> w.isShowing() && w.getScene() != null && w.getScene().getRoot() instanceof DialogPane)
                .map(w -> (DialogPane) w.getScene().getRoot())
                .filter(predicate).findFirst().orElse(null)), 20);
    }

    /** The JDK's print dialog that the default mode opens: its print button. */
    private static void approveJavaPrintDialog() throws Exception {
        // Searches the AWT windows for a showing Swing dialog with a default button, which is then
        // clicked on the Swing event thread.
        JButton approve = waitFor(() -> Arrays.stream(java.awt.Window.getWindows())
                .filter(w -> w.isShowing() && w instanceof JDialog && ((JDialog) w).getRootPane() != null)
                .map(w -> ((JDialog) w).getRootPane().getDefaultButton())
                .filter(b -> b != null).findFirst().orElse(null), 20);
        SwingUtilities.invokeLater(approve::doClick);
    }

    private static <T> T waitFor(Callable<T> found, int seconds) throws Exception {
        // Calls found every 100 ms until it gives non-null, then throws AssertionError at the
        // deadline; an exception thrown by found ends the wait at once.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            T value = found.call();
            if (value != null) {
                return value;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("not found in " + seconds + " s");
    }

    private static Set<String> printerOutput() {
        // list() gives null when the folder is missing or unreadable, which counts as no files.
        String[] names = PRINTER_OUTPUT_DIR.list();
        return names == null ? new HashSet<>() : new HashSet<>(Arrays.asList(names));
    }

    /** The printer's new PDF, once complete with the given number of pages. */
    private static File waitForNewPrinterOutput(Set<String> before, int pageCount) throws Exception {
        return waitFor(() -> {
            for (String name : printerOutput()) {
                // Only names missing from the earlier listing and ending in .pdf are considered.
                if (!before.contains(name) && name.endsWith(".pdf")) {
                    File pdf = new File(PRINTER_OUTPUT_DIR, name);
                    // A PDF that cannot be parsed yet is skipped this round; once it loads, a
                    // wrong page count fails the test at once rather than waiting on.
                    try (PDDocument document = Loader.loadPDF(pdf)) {
                        assertEquals(pageCount, document.getNumberOfPages(), "pages printed");
                        return pdf;
                    } catch (java.io.IOException e) {
                        // still being written
                    }
                }
            }
            return null;
        }, 60);
    }

    private static List<BufferedImage> renderNewPrinterOutput(Set<String> before, int pageCount) throws Exception {
        // Renders the first pageCount pages at 200 dpi and closes the document afterwards.
        try (PDDocument document = Loader.loadPDF(waitForNewPrinterOutput(before, pageCount))) {
            PDFRenderer renderer = new PDFRenderer(document);
            List<BufferedImage> images = new ArrayList<>();
            for (int i = 0; i < pageCount; i++) {
                images.add(renderer.renderImageWithDPI(i, 200, ImageType.RGB));
            }
            return images;
        }
    }

    private static List<String> qrCodes(BufferedImage page) {
        // Texts of all codes BarCodeUtil finds on the page, in the order it returns them.
        return BarCodeUtil.decode(page, null).stream().map(Result::getText).collect(Collectors.toList());
    }

    /**
     * Counts pixels in [x0, x1) by [y0, y1), clipped at the right and bottom edges, whose R+G+B
     * sum is below 300; black (0) counts, mid grey (3 × 128 = 384) does not.
     */
    private static int darkPixels(BufferedImage image, int x0, int y0, int x1, int y1) {
        int n = 0;
        for (int y = y0; y < Math.min(y1, image.getHeight()); y++) {
            for (int x = x0; x < Math.min(x1, image.getWidth()); x++) {
                int rgb = image.getRGB(x, y);
                if (((rgb >> 16) & 0xff) + ((rgb >> 8) & 0xff) + (rgb & 0xff) < 300) {
                    n++;
                }
            }
        }
        return n;
    }
}
