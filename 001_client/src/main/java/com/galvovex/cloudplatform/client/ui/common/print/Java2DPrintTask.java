/*
 * call() first checks which pages have print images for this mode and reports the missing ones. It
 * drops those pages, pre-downloads page images, moves the layout box to the scene origin and names
 * the job. It then hands control to printerJob.print(), which pulls each page back through
 * getNumberOfPages, getPageFormat and getPrintable. getPrintable lays out the single shared
 * controller for the requested page and wraps it in a new PrintPage. Cancelling the task cancels
 * the printer job, and any later getPrintable call returns a printable that has no page.
 */
package com.galvovex.cloudplatform.client.ui.common.print;

import com.galvovex.cloudplatform.client.common.control.CommonProgressDialog;
import com.galvovex.cloudplatform.client.common.util.Util;
import com.galvovex.cloudplatform.client.ui.common.print.printsetting.PrintMode;
import com.galvovex.cloudplatform.client.ui.common.print.printsetting.PrintPageController;
import com.galvovex.cloudplatform.client.ui.common.print.printsetting.PrintSetting;
import com.galvovex.mrp.web.jsonEntity.client.FilePageJson;
import com.galvovex.mrp.web.jsonEntity.proof.FileProofRecordJson;
import com.galvovex.mrp.web.jsonEntity.proof.ProofVersionJson;

import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.awt.print.PrinterAbortException;
import java.awt.print.PrinterJob;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.layout.HBox;
import javafx.scene.transform.Transform;
import javafx.util.Pair;

/**
 * 通过JDK的PrinterJob打印(缺省打印方式)。任务本身作为Pageable交给PrinterJob, 每页由PrintPage用Java2D绘制
 * 页面图像、裁切线、二维码及页面信息。
 * <p>打印前须设置printerJob及pageFormat。</p>
 */
public class Java2DPrintTask extends AbstractPrintTask implements Pageable {
    /**
     * Created with the task and reused for every page, so pages must be laid out one at a time.
     */
    private final PrintPageController printPageController = loadPrintPage(false);
    /**
     * Null until setPrinterJob is called. cancelled() checks for null, but call() and getPrintable
     * do not.
     */
    private PrinterJob printerJob;

    public Java2DPrintTask(ProofVersionJson proofVersion, LinkedHashMap<FileProofRecordJson, List<FilePageJson>> filesAndPages,
                           PrintSetting printSetting, PageFormat pageFormat, CommonProgressDialog printProgressDialog) {
        super(filesAndPages, printProgressDialog, proofVersion, printSetting, pageFormat);
    }

    public void setPrinterJob(PrinterJob printerJob) {
        this.printerJob = printerJob;
    }

    /**
     * Sets the inherited field that the constructor also fills; it may stay null until the print
     * dialog picks the paper.
     */
    public void setPageFormat(PageFormat pageFormat) {
        this.pageFormat = pageFormat;
    }

    @Override
    protected PrintMode getPrintMode() {
        return PrintMode.DEFAULT;
    }

    /**
     * Task calls this when the task is cancelled. It stops a running job, and a null job means
     * printing was never set up.
     */
    @Override
    protected void cancelled() {
        if (printerJob != null) {
            printerJob.cancel();
        }
    }

    @Override
    protected Void call() throws Exception {
        // The total here counts pages before the missing ones are removed.
        updateProgress(0, pages.size());
        updateMessage("正在检查页面打印图...");

        List<Pair<FileProofRecordJson, FilePageJson>> missingPages = checkFiles(getPrintMode());
        if (isCancelled()) return null;
        showMissingPagesMessage(missingPages);

        if (!missingPages.isEmpty()) {
            // Pages are compared by identity, so only the very page objects reported as missing
            // are dropped.
            pages = pages.stream().filter(page -> missingPages.stream().noneMatch(pair -> pair.getValue() == page)).collect(Collectors.toList());
        }
        preDownloadPageImageFiles(pages);
        // If every page was missing, nothing is printed and the job is never started.
        if (isCancelled() || pages.isEmpty()) return null;

        // PrintPage translates to the imageable area itself, so the layout box sits at the scene
        // origin without padding and scene coordinates are coordinates in the imageable area.
        HBox pageLayoutBox = printProgressDialog.getLayoutBox();
        // The translation is reset to zero before measuring, so the measured offset leaves out any
        // old shift. For example, if the box sits at scene (12,30), it is moved by (-12,-30). The
        // step is queued before any page layout, so it runs on the FX thread first.
        Platform.runLater(() -> {
            pageLayoutBox.setPadding(Insets.EMPTY);
            pageLayoutBox.setTranslateX(0);
            pageLayoutBox.setTranslateY(0);
            Transform transform = pageLayoutBox.getLocalToSceneTransform();
            pageLayoutBox.setTranslateX(-transform.getTx());
            pageLayoutBox.setTranslateY(-transform.getTy());
        });

        // The job name comes from the file of the first remaining page, for example "book - comp -
        // 3 - file", or just the file name when there is no proof version.
        FileProofRecordJson file = findFileOfPage(pages.get(0));
        String jobName;
        if (proofVersion == null) {
            jobName = file.getBookfsName();
        } else {
            jobName = proofVersion.getBookName() + " - " + proofVersion.getCompName() + " - " + proofVersion.getVersionNo() + " - " + file.getBookfsName();
        }
        printerJob.setJobName(jobName);

        Util.getLogger("PrintTask").info("PrintTask Java2D print, pages: " + pages.size());
        try {
            // Pages are requested one by one through getPrintable on this thread.
            printerJob.print();
        } catch (PrinterAbortException e) {
            // An aborted job ends the task normally, without the final progress update.
            Util.getLogger("PrintTask").info("PrintTask Java2D print cancelled");
            return null;
        }
        updateProgress(pages.size(), pages.size());
        return null;
    }

    @Override
    public int getNumberOfPages() {
        // Uses the filtered list, so PrinterJob asks only for pages that have print images.
        return pages.size();
    }

    @Override
    public PageFormat getPageFormat(int pageIndex) throws IndexOutOfBoundsException {
        if (pageIndex < 0 || pageIndex >= pages.size()) {
            throw new IndexOutOfBoundsException("pageIndex: " + pageIndex);
        }
        // The print dialog may ask before the page format of the chosen paper is set.
        return pageFormat != null ? pageFormat : new PageFormat();
    }

    @Override
    public Printable getPrintable(int pageIndex) throws IndexOutOfBoundsException {
        if (pageIndex < 0 || pageIndex >= pages.size()) {
            throw new IndexOutOfBoundsException("pageIndex: " + pageIndex);
        }
        // Cancels the job and returns a printable that answers NO_SUCH_PAGE, which PrinterJob
        // takes as no page to print.
        if (isCancelled()) {
            printerJob.cancel();
            return (graphics, pageFormat, index) -> Printable.NO_SUCH_PAGE;
        }
        FilePageJson page = pages.get(pageIndex);
        FileProofRecordJson proofFile = findFileOfPage(page);
        updateMessage("正在打印 " + proofFile.getBookfsName() + " 第" + page.getPageNo() + "页");
        // Progress counts pages started, so page index 0 shows 0 of n.
        updateProgress(pageIndex, pages.size());

        // The layout is queued to the FX thread before PrintPage queues its own layout pass, so
        // the page is drawn with this page's content and marks.
        updatePrintPage(printPageController, proofFile, page);
        // A new PrintPage is made for each request, sharing the controller and layout box; gray or
        // colour follows the print setting.
        return new PrintPage(page, printPageController, printProgressDialog.getLayoutBox(), printSetting.isPrintInGrayscale());
    }
}
