/*
 * Shows a pop-up menu of actions on a proof file's report and lists a file record's comparison
 * reports as links inside a VBox. One static ContextMenu with four items is shared by every
 * caller. Each showReportContextMenu call sets which items are visible and installs handlers bound
 * to that report, and the menu's hidden handler clears them again. The export and download actions
 * pick a PDF file name in a folder, run a Task on a new thread behind a progress dialog, and on
 * success open the file with the desktop application and run the optional callback. Deleting a
 * report asks for confirmation, calls the revise service and rebuilds the list.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.compare.report;

import com.galvovex.cloudplatform.client.common.GlobalVars;
import com.galvovex.cloudplatform.client.common.control.CommonProgressDialog;
import com.galvovex.cloudplatform.client.common.download.DownloadStatus;
import com.galvovex.cloudplatform.client.common.download.FileDownloadManager;
import com.galvovex.cloudplatform.client.common.util.FXUtil;
import com.galvovex.cloudplatform.client.common.util.FileChooserManager;
import com.galvovex.cloudplatform.client.common.util.Util;
import com.galvovex.cloudplatform.client.service.ServiceFactory;
import com.galvovex.cloudplatform.client.ui.common.ResourceUrlUtil;
import com.galvovex.cloudplatform.client.ui.common.page.PageAnnotationTool;
import com.galvovex.cloudplatform.client.ui.common.revise.ReviseService;
import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;
import com.galvovex.mrp.web.jsonEntity.client.ProofFileReportJson;
import com.galvovex.mrp.web.jsonEntity.pageCompare.PageCompareType;
import com.galvovex.mrp.web.jsonEntity.proof.FileProofRecordJson;

import java.io.File;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.Window;

/**
 * 文件报告工具类
 * 对比报告与批注报告通用
 */
public class ProofFileReportUtil {
    /**
     * These items and the menu are static, so all anchors share one menu; only the handlers set in
     * showReportContextMenu tie an item to a particular report.
     */
    private static final MenuItem openHtmlReportMenuItem = new MenuItem("用浏览器打开");
    private static final MenuItem exportPdfReportMenuItem = new MenuItem("导出Pdf文件");
    private static final MenuItem downloadPdfReportMenuItem = new MenuItem("下载Pdf文件");
    private static final MenuItem customAnnotationReportMenuItem = new MenuItem("自定义设置");
    private static final ContextMenu reportContextMenu = new ContextMenu(
            openHtmlReportMenuItem,
            exportPdfReportMenuItem,
            downloadPdfReportMenuItem,
            customAnnotationReportMenuItem
    );

    static {
        // Clears every handler when the menu closes, so a handler built for one report stays
        // attached only until the menu closes; the next show installs fresh ones.
        reportContextMenu.setOnHidden(event -> {
            openHtmlReportMenuItem.setOnAction(null);
            exportPdfReportMenuItem.setOnAction(null);
            downloadPdfReportMenuItem.setOnAction(null);
            customAnnotationReportMenuItem.setOnAction(null);
        });
    }

    /**
     * Does nothing for a null report or an empty URL; otherwise the path is URL-encoded, turned
     * into an accessible resource URL and handed to the system browser.
     */
    private static void onOpenHtmlReport(ProofFileReportJson report) {
        if (report != null && !Util.isNullOrEmpty(report.getUrl())) {
            Util.openUrlInBrowser(ResourceUrlUtil.getResourceAccessibleUrl(Util.urlEncodePath(report.getUrl())));
        }
    }

    public static void showReportContextMenu(Node anchorNode,
                                             String proofVersionNo,
                                             String fileName,
                                             ProofFileReportJson reportJson,
                                             FileProofRecordJson file,
                                             Runnable reportOpenCallback) {
        // The shared menu may still be open on another anchor, so it is hidden first and then
        // shown again on this node.
        if (reportContextMenu.isShowing()) {
            reportContextMenu.hide();
        }
        // reportJson is dereferenced here without a null check. Exactly one of export and download
        // is visible: export when the server has no PDF URL (the HTML is converted locally),
        // download when it has one.
        exportPdfReportMenuItem.setVisible(Util.isNullOrEmpty(reportJson.getPdfUrl()));
        downloadPdfReportMenuItem.setVisible(!Util.isNullOrEmpty(reportJson.getPdfUrl()));
        // The custom settings item needs a file record and a report type of 10 or 11, the two
        // codes getReportTypeName names as annotation reports; updateCompareReportLink passes a
        // null file, so it never shows there.
        customAnnotationReportMenuItem.setVisible(
                file != null &&
                        (reportJson.getType() == 11 ||
                                reportJson.getType() == 10));
        // The browser handler is installed on every call; the callback runs right after the
        // browser is asked to open the report.
        openHtmlReportMenuItem.setOnAction(event -> {
            onOpenHtmlReport(reportJson);
            if (reportOpenCallback != null) {
                reportOpenCallback.run();
            }
        });
        // Handlers are only installed on visible items; hidden ones keep the null left by the
        // hidden handler.
        if (exportPdfReportMenuItem.isVisible()) {
            exportPdfReportMenuItem.setOnAction(event -> exportCompareReportPdfFile(anchorNode, reportJson, proofVersionNo, fileName, reportOpenCallback));
        }
        if (downloadPdfReportMenuItem.isVisible()) {
            downloadPdfReportMenuItem.setOnAction(event -> downloadPdfFile(anchorNode, reportJson, proofVersionNo, fileName, reportOpenCallback));
        }
        if (customAnnotationReportMenuItem.isVisible()) {
            customAnnotationReportMenuItem.setOnAction(event -> PageAnnotationTool.exportPageAnnotationReport(
                    FXUtil.getWindow(anchorNode),
                    proofVersionNo,
                    file,
                    Collections.emptyList(),
                    reportOpenCallback));
        }
        // Places the menu directly below the anchor node with no offset.
        reportContextMenu.show(anchorNode, Side.BOTTOM, 0, 0);
    }

    /**
     * Fetches the reports synchronously on the calling thread, then replaces all children of the
     * box, so calling it again refreshes the list in place.
     */
    public static void updateCompareReportLink(VBox compareReportListBox,
                                               String proofVersionNo,
                                               String fileName,
                                               int fileProofRecordId) {
        ReviseService reviseSvc = ServiceFactory.defaultInstance().getServiceImpl(ReviseService.class);
        // The type filter asks for codes 0, 1, 3 and 2, the comparison types in getReportTypeName;
        // the annotation codes 10 and 11 are left out.
        ClientResponse<List<ProofFileReportJson>> compareReportResp = reviseSvc.getProofFileReports(fileProofRecordId, "0,1,3,2");
        // A null response, a non-zero code or null data all count as failure and show the same
        // placeholder label as an empty list.
        boolean respInvalid = compareReportResp == null || compareReportResp.getCode() != 0 || compareReportResp.getData() == null;
        if (respInvalid || compareReportResp.getData().isEmpty()) {
            compareReportListBox.getChildren().setAll(new Label("无对比"));
        } else {
            compareReportListBox.getChildren().setAll(
                    compareReportResp.getData().stream().map(report -> {
                        PageCompareType compareType = PageCompareType.valueOf(report.getType());
                        String reportName = compareType.getDisplayName() + "报告";
                        Hyperlink link = new Hyperlink(reportName);
                        link.setPadding(Insets.EMPTY);
                        // Opens the menu with no file record and no callback, so the custom
                        // settings item stays hidden and nothing runs after an action.
                        link.setOnAction(event -> showReportContextMenu(link, proofVersionNo, fileName, report, null, null));
                        // Only reports whose user id equals the logged-in user get a delete button
                        // next to the link; other reports show the bare link.
                        if (report.getUserId() == GlobalVars.getLoginUserId()) {
                            Button deleteBtn = new Button();
                            deleteBtn.setTooltip(new Tooltip("删除"));
                            // Deleting passes this same box, so the list rebuilds itself after the
                            // server call.
                            deleteBtn.setOnAction(event -> deleteCompareReport(compareReportListBox, proofVersionNo, fileName, fileProofRecordId, report));
                            deleteBtn.getStyleClass().addAll("no_border_button", "delete_appendix_button");
                            deleteBtn.setTooltip(new Tooltip("删除对比报告"));
                            HBox box = new HBox(2, link, deleteBtn);
                            box.setAlignment(Pos.CENTER_LEFT);
                            return box;
                        }
                        return link;
                    }).collect(Collectors.toList())
            );
        }
    }

    /**
     * Cancelling the directory dialog returns null and ends the method without downloading
     * anything.
     */
    private static void downloadPdfFile (Node anchorNode, ProofFileReportJson report, String proofVersionNo, String fileName, Runnable reportOpenCallback) {
        Window window = FXUtil.getWindow(anchorNode);
        DirectoryChooser dirChooser = FileChooserManager.getInstance().getDirChooser("PdfExportDirChooser");
        File dir = dirChooser.showDialog(window);
        if (dir != null) {
            // Stores the chosen folder under the same chooser key, so the next export or download
            // opens there.
            FileChooserManager.getInstance().setInitialDirectory("PdfExportDirChooser", dir);
            File pdfFile = getPdfReportFile(dir, report, proofVersionNo, fileName);
            URL pdfReportUrlObj = Util.createUrl(ResourceUrlUtil.getResourceAccessibleUrl(Util.urlEncodePath(report.getPdfUrl())));
            // Progress comes from updateDownloadProgress, and the status message is the same text
            // for every status.
            Task<FileDownloadManager.DownloadResult> downloadTask = FileDownloadManager.getInstance().createDownloadFileTask(
                    pdfReportUrlObj,
                    pdfFile,
                    true,
                    false,
                    3,
                    ProofFileReportUtil::updateDownloadProgress,
                    downloadStatus -> "正在下载Pdf格式报告..."
            );
            CommonProgressDialog progressDialog = new CommonProgressDialog(window, "下载批注报告", downloadTask);
            progressDialog.delayedShow(500);
            new Thread(downloadTask).start();
            downloadTask.setOnSucceeded(event -> {
                Util.desktopOpen(pdfFile);
                if (reportOpenCallback != null) {
                    reportOpenCallback.run();
                }
            });
        }
    }

    /**
     * Builds "[version_]baseName_typeName[(n)].pdf" and raises n until no file of that name
     * exists. For example, version "3", base name "a" and type 0 first try "3_a_<type name>.pdf",
     * then "3_a_<type name>(1).pdf".
     */
    private static File getPdfReportFile(File dir, ProofFileReportJson report, String proofVersionNo, String fileName) {
        String reportTypeName = getReportTypeName(report.getType());
        String ext = Util.getFileExt(fileName, true);
        final String fileNameWithoutExt;
        // With no extension the whole file name is used; otherwise the extension's length is cut
        // from the end of the name.
        if (Util.isNullOrEmpty(ext)) {
            fileNameWithoutExt = fileName;
        } else {
            fileNameWithoutExt = fileName.substring(0, fileName.length() - ext.length());
        }
        // An empty or null version number leaves out both the number and its underscore.
        final String proofVersionNamePrefix = Util.isNullOrEmpty(proofVersionNo) ?
                "" :
                proofVersionNo + "_";
        File pdfFile;
        int i = 0;
        do {
            // The first try has no counter, so the numbers begin at (1) on the second try.
            String fileSn = i == 0 ? "" : ("(" + i + ")");
            pdfFile = new File(dir,
                    proofVersionNamePrefix +
                            fileNameWithoutExt + "_" + reportTypeName + fileSn + ".pdf");
            i ++;
        } while (pdfFile.exists());
        return pdfFile;
    }

    /**
     * Returns the fraction done, for example 512 of 2048 bytes giving 0.25, or null while the
     * total length is unknown or nothing has arrived yet.
     */
    private static Double updateDownloadProgress(DownloadStatus downloadStatus) {
        long totalLen = downloadStatus.getTotalLength();
        long completedLength = downloadStatus.getCompletedLength();
        if (totalLen > 0 && completedLength > 0) {
            return ((double) completedLength) / totalLen;
        }
        return null;
    }

    /**
     * Maps a report type code to the label used in PDF file names; an unknown code gives an empty
     * label, so the name ends in "_.pdf" before any counter.
     */
    private static String getReportTypeName(int reportType) {
        switch(reportType) {
            case 1:
                return "像素对比报告";
            case 2:
                return "大版对比报告";
            case 0:
                return "文本对比报告";
            case 11:
                return "批注修改报告";
            case 10:
                return "资源审查批注修改报告";
            case 3:
                return "原稿对比报告";
            default: {
                return "";
            }
        }
    }

    private static void exportCompareReportPdfFile(Node anchorNode,
                                                   ProofFileReportJson report,
                                                   String proofVersionNo,
                                                   String fileName,
                                                   Runnable reportOpenCallback) {
        Window window = FXUtil.getWindow(anchorNode);
        // A null result means the options dialog was cancelled, and nothing is exported.
        CompareReportOptions options = CompareReportOptionsController.showExportPdfOptionsDialog(window);
        if (options != null) {
            File outputPdfFile = getPdfReportFile(
                    new File(options.getPdfSaveFolder()),
                    report,
                    proofVersionNo,
                    fileName
            );
            // Converts the report's HTML, at its accessible URL, to a PDF using the page size and
            // orientation chosen in the dialog.
            HtmlCompareReportToPdfTask task = new HtmlCompareReportToPdfTask(
                    ResourceUrlUtil.getResourceAccessibleUrl(Util.urlEncodePath(report.getUrl())),
                    options.getPdfPageSize(),
                    options.getPdfPageOrientation(),
                    outputPdfFile
            );
            CommonProgressDialog pdfTaskProgressDialog = new CommonProgressDialog(window, "导出Pdf文件", task);
            pdfTaskProgressDialog.delayedShow(500);
            // The success handler is attached before the thread starts.
            task.setOnSucceeded(event -> {
                // 默认使用系统打开文件
                Util.desktopOpen(outputPdfFile);
                if (reportOpenCallback != null) {
                    reportOpenCallback.run();
                }
            });
            new Thread(task).start();
        }
    }

    /**
     * Takes the window from the list box's scene, so the box must be showing. The list is reloaded
     * from the server after the delete call, so it shows whatever reports remain.
     */
    private static void deleteCompareReport(VBox compareReportListBox, String proofVersionName, String fileName, int fileProofRecordId, ProofFileReportJson report) {
        Boolean confirmResult = FXUtil.showConfirm(compareReportListBox.getScene().getWindow(), "您确定要删除此对比报告吗?");
        if (confirmResult) {
            ReviseService reviseService = ServiceFactory.defaultInstance().getServiceImpl(ReviseService.class);
            reviseService.deleteFileCompareReport(fileProofRecordId, report.getUid());
            updateCompareReportLink(compareReportListBox, proofVersionName, fileName, fileProofRecordId);
        }
    }
}
