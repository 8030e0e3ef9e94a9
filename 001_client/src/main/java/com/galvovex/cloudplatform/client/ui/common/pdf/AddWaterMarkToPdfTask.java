/*
 * Stamps each page of a downloaded PDF with that page's QR code and page info text, laid out by a
 * print page controller as the PDF download settings say. call() converts the PDF settings to a
 * print setting and loads one controller for the whole run. It then walks the PDF pages from 1 to
 * n and matches each to a FilePageJson by page number; a PDF page with no match is copied
 * unchanged. For each match, addWaterMark queues the layout on the FX thread and then draws the
 * marks, without the page image, onto the stamper's over-content. The stamped copy goes to a
 * ".watermark" sibling file, and that file is removed again whether the run succeeds, is cancelled
 * or fails.
 */
package com.galvovex.cloudplatform.client.ui.common.pdf;

import com.galvovex.cloudplatform.client.ui.common.print.AbstractPrintTask;
import com.galvovex.cloudplatform.client.ui.common.print.PrintPage;
import com.galvovex.cloudplatform.client.ui.common.print.printsetting.PdfDownloadSettingController;
import com.galvovex.cloudplatform.client.ui.common.print.printsetting.PdfPrintSetting;
import com.galvovex.cloudplatform.client.ui.common.print.printsetting.PrintPageController;
import com.galvovex.cloudplatform.client.ui.common.print.printsetting.PrintSetting;
import com.galvovex.mrp.web.jsonEntity.client.FilePageJson;
import com.galvovex.mrp.web.jsonEntity.proof.FileProofRecordJson;
import com.galvovex.mrp.web.jsonEntity.proof.ProofVersionJson;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;

import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.List;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.fxml.FXMLLoader;
import javafx.scene.layout.HBox;

/**
 * 给下载的PDF文件的每页加上二维码及页面信息(水印), 位置及字号等按PDF下载设置。
 * 任务在非FX线程中运行, 页面信息在pageLayoutBox中布局, pageLayoutBox须在显示中的场景里且位于场景原点。
 */
public class AddWaterMarkToPdfTask extends Task<Void> {
    /**
     * Read by the stamper and then replaced in place by the stamped copy, so callers keep using
     * the same path.
     */
    private final File pdfFile;
    /**
     * May be null; it is checked before the compare-version test and otherwise passed on as it is
     * to the page info builder.
     */
    private final ProofVersionJson proofVersion;
    private final FileProofRecordJson proofFile;
    private final PdfPrintSetting pdfPrintSetting;
    /**
     * Each page's PrintPage uses this same box, so pages are laid out one after another and never
     * at the same time.
     */
    private final HBox pageLayoutBox;

    public AddWaterMarkToPdfTask(File pdfFile, ProofVersionJson proofVersion, FileProofRecordJson proofFile,
                                 PdfPrintSetting pdfPrintSetting, HBox pageLayoutBox) {
        this.pdfFile = pdfFile;
        this.proofVersion = proofVersion;
        this.proofFile = proofFile;
        this.pdfPrintSetting = pdfPrintSetting;
        this.pageLayoutBox = pageLayoutBox;
    }

    @Override
    protected Void call() throws Exception {
        updateMessage("正在添加水印, " + proofFile.getBookfsName());
        PrintSetting printSetting = PdfDownloadSettingController.convertPdfPrintSettingToPrintSetting(pdfPrintSetting);
        PrintPageController controller = loadPrintPage();
        // A null page list acts as an empty one: no PDF page is stamped, but the unchanged copy is
        // still written and moved over the original.
        List<FilePageJson> pages = proofFile.getPages() == null ? Collections.emptyList() : proofFile.getPages();

        // The stamped copy replaces the file only when every page is done.
        File tempFile = new File(pdfFile.getParentFile(), pdfFile.getName() + ".watermark");
        // Only cancellation sets this to false. An exception skips the move because it propagates
        // past the move.
        boolean completed = true;
        try {
            // The reader is closed in the inner finally, after the stamper has written its output
            // and after the output stream is closed.
            PdfReader reader = new PdfReader(pdfFile.getAbsolutePath());
            try (OutputStream output = new FileOutputStream(tempFile)) {
                PdfStamper stamper = new PdfStamper(reader, output);
                int pageCount = reader.getNumberOfPages();
                for (int pageIndex = 1; pageIndex <= pageCount; pageIndex++) {
                    if (isCancelled()) {
                        completed = false;
                        break;
                    }
                    int pageNo = pageIndex;
                    // Linear search for each PDF page, so PDF page 3 takes the first FilePageJson
                    // whose page number is 3; with duplicate numbers, only the first one is used.
                    FilePageJson page = pages.stream().filter(p -> p.getPageNo() == pageNo).findFirst().orElse(null);
                    if (page != null) {
                        // File compare versions carry no page info text, as the download settings
                        // preview shows.
                        List<String> pageInfoList = proofVersion != null && proofVersion.getIsTypeFileCompare()
                                ? Collections.emptyList()
                                : AbstractPrintTask.getPageInfoStringList(proofVersion, proofFile, page);
                        addWaterMark(stamper, pageIndex, controller, pageLayoutBox, printSetting, page, pageInfoList);
                    }
                    // Progress counts PDF pages, including pages that had no match and got no
                    // mark.
                    updateProgress(pageIndex, pageCount);
                }
                // Closing the stamper writes the whole document to the temp file. This also
                // happens on cancel, but that file is then only deleted.
                stamper.close();
            } finally {
                reader.close();
            }
            if (completed) {
                // After the move the temp path no longer exists, so the delete in the finally
                // finds nothing.
                Files.move(tempFile.toPath(), pdfFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            // Removes a partial or unused copy after a cancel or an exception.
            Files.deleteIfExists(tempFile.toPath());
        }
        return null;
    }

    /**
     * 在PDF的一页上绘制该页的二维码及页面信息(不含页面图像), 坐标以页面可见区域(CropBox, 按页面旋转后)左上角为原点。
     * 布局在FX线程中进行, 本方法等待布局完成, 所以不能在FX线程中调用。
     *
     * @param stamper       待修改的PDF
     * @param pageIndex     PDF页序号, 从1开始
     * @param controller    用于布局的打印页面
     * @param pageLayoutBox 布局用的容器
     * @param printSetting  页面信息设置
     * @param page          页面, 用于生成二维码
     * @param pageInfoList  页面信息文字
     */
    public static void addWaterMark(PdfStamper stamper, int pageIndex, PrintPageController controller, HBox pageLayoutBox,
                                    PrintSetting printSetting, FilePageJson page, List<String> pageInfoList) {
        PdfReader reader = stamper.getReader();
        Rectangle cropBox = reader.getCropBox(pageIndex);
        int rotation = reader.getPageRotation(pageIndex);
        // A page rotated by 90 or 270 is shown on its side. For example, a 595x842 crop box
        // rotated 90 becomes a 842 wide, 595 high layout area.
        boolean swapSides = rotation % 180 != 0;
        float width = swapSides ? cropBox.getHeight() : cropBox.getWidth();
        float height = swapSides ? cropBox.getWidth() : cropBox.getHeight();

        // The imageable area is the whole visible page, so the only margins come from the print
        // setting used by the layout.
        PageFormat pageFormat = new PageFormat();
        pageFormat.setOrientation(PageFormat.PORTRAIT);
        Paper paper = new Paper();
        paper.setSize(width, height);
        paper.setImageableArea(0, 0, width, height);
        pageFormat.setPaper(paper);

        // The QR code carries this page's number and its file proof record id.
        String qrCode = AbstractPrintTask.encodePageId(String.valueOf(page.getPageNo()),
                String.valueOf(page.getFileProofRecordId()));
        // The lambda captures this page's sizes, code and info text. It is queued before the print
        // below, so later FX-thread work sees this page's layout.
        Platform.runLater(() -> controller.layout(printSetting, pageFormat, width, height, null, qrCode, pageInfoList));

        // The last argument is the grayscale flag that Java2DPrintTask takes from its print
        // setting; here it is always false.
        PrintPage printPage = new PrintPage(page, controller, pageLayoutBox, false);
        // Only marks are drawn, because the page content is already in the PDF.
        printPage.setExcludeImages(true);

        // The rotation is applied here rather than by the stamper, so the graphics see the page as
        // it is shown: origin at the top-left of the visible area, y going down.
        stamper.setRotateContents(false);
        PdfContentByte cb = stamper.getOverContent(pageIndex);
        cb.saveState();
        float llx = cropBox.getLeft();
        float lly = cropBox.getBottom();
        float urx = cropBox.getRight();
        float ury = cropBox.getTop();
        // The CTM moves the origin to the displayed bottom-left corner, and createGraphicsShapes
        // then flips y. With rotation 0 and crop (0,0,595,842), graphics point (0,0) lands at PDF
        // (0,842), the top-left; with 90 it lands at the crop box's lower-left, which is shown at
        // the top-left. Any other rotation value uses the unrotated mapping.
        switch (rotation) {
            case 90:
                cb.concatCTM(0, 1, -1, 0, urx, lly);
                break;
            case 180:
                cb.concatCTM(-1, 0, 0, -1, urx, ury);
                break;
            case 270:
                cb.concatCTM(0, -1, 1, 0, llx, ury);
                break;
            default:
                cb.concatCTM(1, 0, 0, 1, llx, lly);
                break;
        }
        // Text is drawn as outlines, so Chinese page info needs no PDF font.
        Graphics2D g2d = cb.createGraphicsShapes(width, height);
        try {
            // PrintPage takes a zero-based page index, so PDF page 1 is index 0.
            printPage.print(g2d, pageFormat, pageIndex - 1);
        } finally {
            g2d.dispose();
        }
        // Undoes the concatCTM, so content added to this page after the marks is not shifted.
        cb.restoreState();
    }

    /**
     * Called once for each run of call(); the one controller it returns is laid out again for
     * every page.
     */
    private static PrintPageController loadPrintPage() throws IOException {
        FXMLLoader loader = new FXMLLoader(PrintPageController.class.getResource("/fxml/print/PrintPage.fxml"));
        loader.load();
        PrintPageController controller = loader.getController();
        // Labels stay text, so they are drawn as text shapes and not as images.
        controller.setConvertTextToImage(false);
        return controller;
    }
}
