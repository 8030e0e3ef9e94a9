/*
 * Prints chosen pages of a file's PDF. On the FX thread it checks the selection, resolves the
 * local PDF path and starts a background task that a progress dialog tracks. The task downloads
 * the PDF when it is missing, copies the requested pages into a temporary file with PdfStamper,
 * and can draw page info laid out in the dialog's hidden box. It then prints the result through
 * AcrobatUtil on Windows or through the default JDK print service elsewhere. Cancelling the task
 * also cancels the nested download, and failures are logged and shown in an alert.
 */
package com.galvovex.cloudplatform.client.ui.common.print;

import com.galvovex.cloudplatform.client.common.GlobalVars;
import com.galvovex.cloudplatform.client.common.control.CommonProgressDialog;
import com.galvovex.cloudplatform.client.common.util.AcrobatUtil;
import com.galvovex.cloudplatform.client.common.util.FXUtil;
import com.galvovex.cloudplatform.client.common.util.Util;
import com.galvovex.cloudplatform.client.ui.common.pdf.AddWaterMarkToPdfTask;
import com.galvovex.cloudplatform.client.ui.common.pdf.DownloadPdfFileUtil;
import com.galvovex.cloudplatform.client.ui.common.print.printsetting.PdfDownloadSettingController;
import com.galvovex.cloudplatform.client.ui.common.print.printsetting.PdfPrintSetting;
import com.galvovex.cloudplatform.client.ui.common.print.printsetting.PrintPageController;
import com.galvovex.cloudplatform.client.ui.common.print.printsetting.PrintSetting;
import com.galvovex.mrp.web.jsonEntity.client.FilePageJson;
import com.galvovex.mrp.web.jsonEntity.proof.FileProofRecordJson;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Alert;
import javafx.scene.layout.HBox;
import javafx.scene.transform.Transform;
import javafx.stage.Window;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.JobName;
import javax.print.attribute.standard.MediaSize;
import javax.print.attribute.standard.MediaSizeName;

/**
 * 打印PDF: 下载文件的PDF, 取出选中的页面并加上页面信息, 再交给打印机打印。
 * Windows下由AcrobatUtil打印, 其他系统经JDK的打印服务送到默认打印机。
 */
public class PdfPrinting {

    /**
     * 下载并打印PDF文件的指定页面, 须在FX线程中调用。
     *
     * @param owner              父窗口
     * @param setting            PDF打印设置
     * @param file               待打印的文件
     * @param printPageNoList    待打印的页码
     * @param pageAnnotationsMap 文件各页面的页面信息
     */
    public static void downloadAndPrint(Window owner, PdfPrintSetting setting, FileProofRecordJson file,
                                        List<Integer> printPageNoList, Map<FilePageJson, List<String>> pageAnnotationsMap) {
        // An empty map or page list stops here with an alert, before anything is downloaded. The
        // map must be non-empty because the file id below is read from its first key.
        if (pageAnnotationsMap.isEmpty() || printPageNoList.isEmpty()) {
            FXUtil.showAlert(Alert.AlertType.ERROR, owner, "请选择要打印的页面!");
            return;
        }
        int bookFsId = file.getBookfsId();
        // All pages of the file share the file id its PDF is kept under.
        int fileId = pageAnnotationsMap.keySet().iterator().next().getFileId();
        // The path is resolved here on the FX thread. Whether the file exists is checked later, in
        // the worker, which downloads it only when it is missing.
        File pdfFile = DownloadPdfFileUtil.getPdfFile(bookFsId, fileId, false);
        // Pages are printed once each, in page order.
        List<Integer> pageNos = printPageNoList.stream().distinct().sorted().collect(Collectors.toList());

        CommonProgressDialog progressDialog = new CommonProgressDialog(owner, "打印PDF", null, true, true);
        // The dialog's layout box is captured so the worker can lay out page info in it while
        // stamping.
        HBox pageLayoutBox = progressDialog.getLayoutBox();

        Task<Void> task = new Task<Void>() {
            // call() assigns this on the worker thread, while cancelled() reads it on the FX
            // application thread, hence volatile.
            private volatile Task<Void> downloadTask;

            @Override
            protected void cancelled() {
                // A cancel before the download starts finds null and has nothing to stop. A cancel
                // during the download stops the nested task, and its run() then returns.
                if (downloadTask != null) {
                    downloadTask.cancel();
                }
            }

            @Override
            protected Void call() throws Exception {
                // A file already present is reused as it is; only a missing one is downloaded.
                if (!pdfFile.exists()) {
                    updateMessage("正在下载文件: " + file.getBookfsName());
                    downloadTask = DownloadPdfFileUtil.createDownloadPdfFileTask(pdfFile, bookFsId, fileId, false);
                    // The nested task's fractional progress is forwarded with a maximum of 1, so a
                    // download at 0.4 shows as 40%.
                    downloadTask.progressProperty().addListener((observable, oldValue, newValue) ->
                            updateProgress(newValue.doubleValue(), 1));
                    // run() executes the download synchronously on this worker thread, so the
                    // checks below see its outcome.
                    downloadTask.run();
                    // Either cancel ends the task quietly, with no printing and no error.
                    if (isCancelled() || downloadTask.isCancelled()) {
                        return null;
                    }
                    try {
                        downloadTask.get();
                    } catch (ExecutionException e) {
                        // get() rethrows a download failure wrapped in ExecutionException.
                        // Unwrapping it lets the failure alert show the download's own message.
                        throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
                    }
                }

                updateMessage("正在生成打印文件: " + file.getBookfsName());
                // Progress restarts at 0 of the page count and advances once for each stamped page
                // in createPrintFile.
                updateProgress(0, pageNos.size());
                // The unique id keeps two prints of the same file from sharing one temporary file.
                File printFile = new File(GlobalVars.getIsolatedDataDir(GlobalVars.DataDirType.TEMP_FILE_DIR),
                        "Print_" + bookFsId + "_" + Util.generateUniqueId() + ".pdf");
                // The temp directory is created on first use so that the FileOutputStream in
                // createPrintFile can open the file.
                printFile.getParentFile().mkdirs();
                try {
                    int printFilePageCount = createPrintFile(printFile);
                    // -1 means the task was cancelled during stamping. Nothing is printed, and the
                    // finally block still removes the partial file.
                    if (printFilePageCount < 0) {
                        return null;
                    }
                    updateMessage("正在打印: " + file.getBookfsName());
                    printFile(printFile, file.getBookfsName(), printFilePageCount);
                } finally {
                    // On Windows Acrobat reads the file after this returns, so it is removed on exit.
                    if (Util.isWindows()) {
                        printFile.deleteOnExit();
                    } else {
                        printFile.delete();
                    }
                }
                return null;
            }

            /**
             * Copies the chosen pages into printFile and draws the page info on them.
             *
             * @return the number of pages in printFile, or -1 if cancelled
             */
            private int createPrintFile(File printFile) throws Exception {
                // Page info is drawn only when page text or a QR code is requested. Otherwise the
                // FXML page template is not loaded and the controller stays null.
                boolean addPageInfo = setting.isPrintPageInfo() || setting.isPrintQrCode();
                PrintSetting printSetting = PdfDownloadSettingController.convertPdfPrintSettingToPrintSetting(setting);
                PrintPageController controller = addPageInfo ? loadPrintPage() : null;

                PdfReader reader = new PdfReader(pdfFile.getAbsolutePath());
                try (OutputStream output = new FileOutputStream(printFile)) {
                    int pdfPageCount = reader.getNumberOfPages();
                    // Page numbers outside 1..page count are dropped. For example, requesting [2,
                    // 5, 9] from a 6-page PDF leaves [2, 5]; if none remain, the task fails with
                    // an error.
                    List<Integer> printPageNos = pageNos.stream().filter(n -> n >= 1 && n <= pdfPageCount)
                            .collect(Collectors.toList());
                    if (printPageNos.isEmpty()) {
                        throw new IOException("PDF文件中没有要打印的页面!");
                    }
                    // After selectPages the reader holds only these pages, numbered 1..n in the
                    // same order. That is why the stamper is given page i + 1 rather than the
                    // original page number.
                    reader.selectPages(printPageNos);
                    PdfStamper stamper = new PdfStamper(reader, output);
                    for (int i = 0; i < printPageNos.size(); i++) {
                        // On cancel the stamper is closed before returning, and the caller then
                        // deletes the partly written file.
                        if (isCancelled()) {
                            stamper.close();
                            return -1;
                        }
                        int pageNo = printPageNos.get(i);
                        // The map key is found by the original page number. A selected page with
                        // no key is copied without page info.
                        FilePageJson page = pageAnnotationsMap.keySet().stream()
                                .filter(p -> p.getPageNo() == pageNo).findFirst().orElse(null);
                        if (addPageInfo && page != null) {
                            List<String> pageInfoList = pageAnnotationsMap.getOrDefault(page, Collections.emptyList());
                            AddWaterMarkToPdfTask.addWaterMark(stamper, i + 1, controller, pageLayoutBox,
                                    printSetting, page, pageInfoList);
                        }
                        updateProgress(i + 1, printPageNos.size());
                    }
                    // Closing the stamper writes the finished PDF to the output before
                    // try-with-resources closes the stream.
                    stamper.close();
                    return printPageNos.size();
                } finally {
                    // The reader is closed whether stamping finished, was cancelled or threw.
                    reader.close();
                }
            }
        };

        // The failure handler runs on the FX thread. It logs the exception and defers the alert
        // with runLater.
        task.setOnFailed(event -> {
            Throwable e = task.getException();
            Util.getLogger("PdfPrinting").warning("Print pdf file failed: " + e);
            // Shown after the progress dialog has closed on this same event.
            Platform.runLater(() -> FXUtil.showAlert(Alert.AlertType.ERROR, owner,
                    "打印PDF文件失败! " + Objects.toString(e.getMessage(), "")));
        });

        progressDialog.setTask(task);
        progressDialog.show();
        // Page info is laid out in the dialog's hidden box; placing that box at the scene origin
        // makes scene coordinates page coordinates.
        pageLayoutBox.setTranslateX(0);
        pageLayoutBox.setTranslateY(0);
        // The local-to-scene transform, taken with the translation reset to zero, gives the box's
        // offset in the scene. Translating by its negative puts the box's origin at scene (0, 0);
        // for example, a box at (20, 45) gets a translation of (-20, -45).
        Transform transform = pageLayoutBox.getLocalToSceneTransform();
        pageLayoutBox.setTranslateX(-transform.getTx());
        pageLayoutBox.setTranslateY(-transform.getTy());

        // The task runs on its own named thread; the dialog only observes it.
        new Thread(task, "PdfPrinting Thread").start();
    }

    /**
     * Loads the PrintPage FXML afresh on each call and returns its controller with text-to-image
     * conversion turned off.
     */
    private static PrintPageController loadPrintPage() throws IOException {
        FXMLLoader loader = new FXMLLoader(PrintPageController.class.getResource("/fxml/print/PrintPage.fxml"));
        loader.load();
        PrintPageController controller = loader.getController();
        controller.setConvertTextToImage(false);
        return controller;
    }

    /**
     * On Windows the full page list of the temporary file is passed, for example [1, 2, 3] for 3
     * pages, because that file holds only the selected pages.
     */
    private static void printFile(File printFile, String title, int pageCount) throws Exception {
        if (Util.isWindows()) {
            AcrobatUtil.printPDFFile(printFile.getAbsolutePath(), title,
                    IntStream.rangeClosed(1, pageCount).boxed().collect(Collectors.toList()));
            return;
        }

        // With no default printer an IOException is thrown, which fails the task and shows the
        // alert.
        PrintService printService = PrintServiceLookup.lookupDefaultPrintService();
        if (printService == null) {
            throw new IOException("没有找到打印机!");
        }
        DocFlavor flavor;
        // The PDF flavor is preferred. AUTOSENSE is the fallback and leaves format detection to
        // the print service; a printer with neither fails with a message naming it.
        if (printService.isDocFlavorSupported(DocFlavor.INPUT_STREAM.PDF)) {
            flavor = DocFlavor.INPUT_STREAM.PDF;
        } else if (printService.isDocFlavorSupported(DocFlavor.INPUT_STREAM.AUTOSENSE)) {
            flavor = DocFlavor.INPUT_STREAM.AUTOSENSE;
        } else {
            throw new IOException("打印机\"" + printService.getName() + "\"不支持打印PDF文件!");
        }
        Util.getLogger("PdfPrinting").info("Print pdf file, printer: " + printService.getName()
                + ", flavor: " + flavor + ", file: " + printFile);
        PrintRequestAttributeSet attributes = new HashPrintRequestAttributeSet();
        attributes.add(new JobName(title, null));
        // Paper of the first page's own size, so the page and its info are not cut by the
        // printer's default paper.
        MediaSizeName mediaSizeName = findMediaOfFirstPage(printFile);
        // The paper size is requested only when the printer supports it for this flavor. Otherwise
        // the printer's default paper is used.
        if (mediaSizeName != null && printService.isAttributeValueSupported(mediaSizeName, flavor, null)) {
            attributes.add(mediaSizeName);
        }
        DocPrintJob printJob = printService.createPrintJob();
        try (InputStream input = new FileInputStream(printFile)) {
            Doc doc = new SimpleDoc(input, flavor, null);
            // The job is spooled before print returns, so the file can be removed afterwards.
            printJob.print(doc, attributes);
        }
    }

    /**
     * Returns the standard paper that matches the visible size of the first page within 3 pt, or
     * null for a page of no standard size.
     */
    private static MediaSizeName findMediaOfFirstPage(File pdfFile) throws IOException {
        PdfReader reader = new PdfReader(pdfFile.getAbsolutePath());
        try {
            com.lowagie.text.Rectangle cropBox = reader.getCropBox(1);
            // A rotation of 90 or 270 degrees swaps the visible sides. For example, a crop box of
            // 842 x 595 rotated by 90 is seen as 595 x 842.
            boolean swapSides = reader.getPageRotation(1) % 180 != 0;
            float width = swapSides ? cropBox.getHeight() : cropBox.getWidth();
            float height = swapSides ? cropBox.getWidth() : cropBox.getHeight();
            // Paper sizes are given portrait.
            float shortSide = Math.min(width, height) / 72f;
            // Points are converted to inches at 72 per inch, so 595 pt is about 8.26 in.
            float longSide = Math.max(width, height) / 72f;
            // findMedia returns the closest standard size, which may still be far from the page,
            // so the result is checked against a tolerance below.
            MediaSizeName mediaSizeName = MediaSize.findMedia(shortSide, longSide, MediaSize.INCH);
            MediaSize mediaSize = mediaSizeName == null ? null : MediaSize.getMediaSizeForName(mediaSizeName);
            // Both sides must lie within 3 pt. A4 is about 595.3 x 841.9 pt, so a 595 x 842 page
            // matches it, while a custom-size page returns null.
            if (mediaSize != null && Math.abs(mediaSize.getX(MediaSize.INCH) - shortSide) * 72 <= 3
                    && Math.abs(mediaSize.getY(MediaSize.INCH) - longSide) * 72 <= 3) {
                return mediaSizeName;
            }
            return null;
        } finally {
            reader.close();
        }
    }

    /**
     * Only static helpers exist, so the class is not instantiated.
     */
    private PdfPrinting() {
    }
}
