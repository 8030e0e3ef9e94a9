/*
 * Runs the report export as a JavaFX Task. It asks the revise service to build the report. If PDF
 * output was not requested, it opens the HTML report. Otherwise it polls the PDF conversion,
 * downloads the PDF into the chosen folder, and opens both files. A failure at any PDF step shows
 * an error through Platform.runLater and still opens the HTML report. Cancelling the task tells
 * the service to stop, but only once the service has returned a task key.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.report;

import com.galvovex.cloudplatform.client.common.download.DownloadStatus;
import com.galvovex.cloudplatform.client.common.download.FileDownloadManager;
import com.galvovex.cloudplatform.client.common.util.FXUtil;
import com.galvovex.cloudplatform.client.common.util.Util;
import com.galvovex.cloudplatform.client.service.ServiceFactory;
import com.galvovex.cloudplatform.client.ui.common.revise.ReviseService;
import com.galvovex.mrp.web.jsonEntity.AnnotationReportOptions;
import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;

import java.io.File;
import java.net.URL;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.scene.control.Alert;
import javafx.stage.Window;

public class ClientAnnotationReportTask extends Task<Void> {

    private final AnnotationReportOptions options;
    private final String fileName;
    private final Window window;
    private final int fileProofRecordId;
    private final String proofVersionName;
    /**
     * Set only after the report request succeeds with PDF export. Until then, cancelling has
     * nothing to pass to the service.
     */
    private String taskKey;

    public ClientAnnotationReportTask(Window window, int fileProofRecordId, AnnotationReportOptions options,
                                      String proofVersionName, String fileName) {
        this.window = window;
        this.fileProofRecordId = fileProofRecordId;
        this.proofVersionName = proofVersionName;
        this.options = options;
        this.fileName = fileName;
        setOnCancelled(event -> onCancel(event));
    }

    private void onCancel(WorkerStateEvent workerStateEvent) {
        if (taskKey != null) {
            ReviseService reviseService = ServiceFactory.defaultInstance().getServiceImpl(ReviseService.class);
            reviseService.cancelFileAnnotationReportProcess(taskKey);
        }
    }


    @Override
    protected Void call() {
        // A negative progress value marks progress as indeterminate while the blocking report
        // request runs.
        updateProgress(-1, 1);
        updateMessage("正在生成报告...");
        ReviseService reviseService = ServiceFactory.defaultInstance().getServiceImpl(ReviseService.class);
        ClientResponse<List<String>> resp = reviseService.createFileAnnotationReport(fileProofRecordId, options);
        // Checked after the blocking call returns, so a cancel made during the request skips all
        // the steps that follow.
        if (isCancelled()) {
            return null;
        }
        // Entry 0 is the HTML report URL. When PDF is exported, entries 1 and 2 are the PDF URL
        // and the task key used for polling and cancelling.
        if (resp != null && resp.getCode() == 0 && resp.getData() != null && !resp.getData().isEmpty()) {
            String htmlReportUrl = resp.getData().get(0);
            if (!options.isExportPdf()) {
                Util.openUrlInBrowser(htmlReportUrl);
                return null;
            }
            String pdfReportUrl = resp.getData().get(1);
            taskKey = resp.getData().get(2);
            updateMessage("正在生成Pdf格式报告...");
            updateProgress(0, 1);

            // Polls every 2 seconds until the progress reaches 100, an error is reported, or the
            // task is cancelled.
            while (!isCancelled()) {
                ClientResponse<Integer> progressResp = reviseService.getFileAnnotationPdfReportProgress(taskKey);
                if (progressResp == null || progressResp.getCode() != 0 || progressResp.getData() == null) {
                    Platform.runLater(() -> {
                        FXUtil.showAlert(Alert.AlertType.ERROR, window, "生成Pdf格式报告失败!");
                        Util.openUrlInBrowser(htmlReportUrl);
                    });
                    return null;
                }
                int progress = progressResp.getData();
                // A negative progress value means failure: -1 gets the conversion failure message,
                // and any other negative value gets the generation failure message.
                if (progress < 0) {
                    String errMsg;
                    if (progress == -1) {
                        errMsg = "转换Pdf报告文件失败!";
                    } else {
                        errMsg = "生成Pdf报告文件失败!";
                    }
                    Platform.runLater(() -> {
                        FXUtil.showAlert(Alert.AlertType.ERROR, window, errMsg);
                        Util.openUrlInBrowser(htmlReportUrl);
                    });
                    return null;
                }
                updateProgress(progress, 100);
                if (progress == 100) {
                    Util.sleep(1, TimeUnit.SECONDS);
                    break;
                }
                Util.sleep(2, TimeUnit.SECONDS);
            }
            if (isCancelled()) {
                return null;
            }

            // 下载Pdf
            updateMessage("正在下载Pdf格式报告...");
            updateProgress(0, 1);
            // For version "V2" and file "book.docx", this builds "批注报告_V2_book.docx.pdf". The
            // ".pdf" suffix is added only when the name does not already end with it, in any
            // letter case.
            String versionNoPrefix = Util.isNullOrEmpty(proofVersionName) ? "" : proofVersionName + "_";
            String pdfFileName = "批注报告_" + versionNoPrefix + fileName;
            if (!pdfFileName.toLowerCase().endsWith(".pdf")) {
                pdfFileName += ".pdf";
            }
            String pdfSaveFolder = options.getPdfSaveFolder();
            File pdfFile = new File(pdfSaveFolder, pdfFileName);
            URL pdfReportUrlObj = Util.createUrl(pdfReportUrl);
            // The first callback mirrors the byte counts into this task's progress. The second
            // supplies the fixed status message.
            Task<FileDownloadManager.DownloadResult> downloadTask = FileDownloadManager.getInstance().createDownloadFileTask(
                    pdfReportUrlObj, pdfFile, true, false, 3,
                    downloadStatus -> updateDownloadProgress(downloadStatus),
                    downloadStatus -> {
                        return "正在下载Pdf格式报告...";
                    });

            // run() executes the download on this worker thread, so get() below returns at once
            // with its result or exception.
            downloadTask.run();
            FileDownloadManager.DownloadResult downloadResult = null;
            try {
                // An exception is printed and leaves downloadResult null, which sends the code
                // into the failure branch below.
                downloadResult = downloadTask.get();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A failed download ends with a non-zero code, a cancelled one with no result.
            if (downloadResult == null || downloadResult.getCode() != 0) {
                Platform.runLater(() -> {
                    FXUtil.showAlert(Alert.AlertType.ERROR, window, "下载Pdf格式报告失败!");
                    Util.openUrlInBrowser(htmlReportUrl);
                });
                return null;
            }
            updateProgress(100, 100);
            Util.sleep(1, TimeUnit.SECONDS);
            if (isCancelled()) {
                return null;
            }

            // 下载完成，打开html报告和pdf报告
            Util.openUrlInBrowser(htmlReportUrl);
            // The PDF file is opened only after a successful download and a final cancel check,
            // and after the HTML report has been opened.
            Util.desktopOpen(pdfFile);
        } else {
            // A null response, a non-zero code, or empty data all end up here with a single
            // generic error.
            Platform.runLater(() -> FXUtil.showAlert(Alert.AlertType.ERROR, window, "生成报告失败!"));
        }

        return null;
    }

    /**
     * Returns null, and leaves the progress as it was, while the total or completed length is not
     * yet positive. Otherwise it returns the completed fraction, for example 512 of 2048 bytes
     * gives 0.25.
     */
    private Double updateDownloadProgress(DownloadStatus downloadStatus) {
        long totalLen = downloadStatus.getTotalLength();
        long completedLength = downloadStatus.getCompletedLength();
        if (totalLen <= 0 || completedLength <= 0) {
            return null;
        }
        updateProgress(completedLength, totalLen);
        return (double) completedLength / (double) totalLen;
    }
}
