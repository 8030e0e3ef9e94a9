/*
 * Works out where a proof file's normalized or preflight PDF is cached on disk, and builds a task
 * that downloads that PDF into the cache. A caller gets the path from getPdfFile, checks whether
 * the file exists, and runs the task only when it does not. The task downloads through
 * FileDownloadManager into a ".download" sibling file. It moves the result onto the cache path
 * only after a zero result code, so a cancelled or failed download never creates the final file.
 */
package com.galvovex.cloudplatform.client.ui.common.pdf;

import com.galvovex.cloudplatform.client.common.GlobalVars;
import com.galvovex.cloudplatform.client.common.download.FileDownloadManager;
import com.galvovex.cloudplatform.client.common.util.Util;
import com.galvovex.cloudplatform.client.service.ServiceFactory;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicReference;

import javafx.concurrent.Task;

/**
 * 下载校样文件的PDF: 打印、大版对比用的规范化PDF文件, 或预飞报告定位用的预飞PDF文件。
 * 下载的文件缓存在本地, 已存在时直接使用。
 */
public class DownloadPdfFileUtil {

    /** 规范化PDF文件下载接口, 参数bookFsId、fileId */
    private static final String NORMALIZED_PDF_FILE_PATH = "api/downloadNormalizedPdfFile.action";
    /** 预飞PDF文件下载接口, 参数bookFsId、fileId */
    private static final String PREFLIGHT_PDF_FILE_PATH = "api/preflightReportPdf.action";

    /**
     * 取得PDF文件在本地缓存中的位置, 文件可能还不存在
     *
     * @param bookFsId  文件ID
     * @param fileId    页面所属的文件版本ID
     * @param preflight true为预飞PDF, false为规范化PDF
     */
    public static File getPdfFile(int bookFsId, int fileId, boolean preflight) {
        // Preflight and normalized PDFs go to separate cache directories, so the same bookFsId and
        // fileId pair does not clash.
        File cacheDir = GlobalVars.getIsolatedDataDir(preflight ? GlobalVars.DataDirType.PREFLIGHT_REPORT_CACHE
                : GlobalVars.DataDirType.NORMALIZED_FILE_CACHE);
        // The directory is created here, so the task can write into it without checking; the
        // result of mkdirs is ignored.
        cacheDir.mkdirs();
        // Same naming as the preflight report XML, e.g. 12_3_Preflight.pdf or 12_3.pdf.
        return new File(cacheDir, bookFsId + "_" + fileId + (preflight ? "_Preflight" : "") + ".pdf");
    }

    /**
     * 创建下载PDF文件的任务。文件先下载到同目录的临时文件, 完成后才改名为pdfFile, 所以pdfFile存在即表示下载完整。
     * 下载失败时任务以异常结束, 取消任务时停止下载。
     */
    public static Task<Void> createDownloadPdfFileTask(File pdfFile, int bookFsId, int fileId, boolean preflight) {
        return new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                updateMessage(preflight ? "正在下载预飞PDF文件..." : "正在下载PDF文件...");
                // Keeps the parameters in insertion order, bookFsId then fileId.
                Map<String, Object> params = new LinkedHashMap<>();
                params.put("bookFsId", bookFsId);
                params.put("fileId", fileId);
                URL url = ServiceFactory.defaultInstance().getServiceUrl(
                        preflight ? PREFLIGHT_PDF_FILE_PATH : NORMALIZED_PDF_FILE_PATH, params);
                File partFile = new File(pdfFile.getParentFile(), pdfFile.getName() + ".download");

                // The progress callback has to cancel the download task, which exists only after
                // createDownloadFileTask returns; the reference gives the lambda access to it.
                AtomicReference<Task<FileDownloadManager.DownloadResult>> taskRef = new AtomicReference<>();
                taskRef.set(FileDownloadManager.getInstance().createDownloadFileTask(url, partFile, true, true, 3,
                        status -> {
                            // A cancel of the outer task reaches the download only at its next
                            // status callback. cancel(false) does not interrupt the download.
                            if (isCancelled()) {
                                taskRef.get().cancel(false);
                            }
                            long total = status.getTotalLength();
                            long completed = status.getCompletedLength();
                            // While the total length is unknown (0 or less), progress is left as
                            // it is rather than dividing by it.
                            if (total > 0) {
                                updateProgress(completed, total);
                            }
                            return null;
                        }, null));
                Task<FileDownloadManager.DownloadResult> downloadTask = taskRef.get();
                // run() executes the download on this thread, so the code below sees it finished,
                // failed or cancelled.
                downloadTask.run();

                // On a cancel nothing is moved, so pdfFile is not created.
                if (isCancelled() || downloadTask.isCancelled()) {
                    return null;
                }
                FileDownloadManager.DownloadResult result;
                try {
                    // An exception thrown by the download comes out as ExecutionException; its
                    // cause is rethrown inside an IOException.
                    result = downloadTask.get();
                } catch (ExecutionException e) {
                    throw new IOException("下载PDF文件失败!", e.getCause());
                }
                // A null result or a non-zero code counts as failure, and the log records the ids
                // and the code.
                if (result == null || result.getCode() != 0) {
                    Util.getLogger("DownloadPdfFile").warning("Download pdf file failed, bookFsId: " + bookFsId
                            + ", fileId: " + fileId + ", code: " + (result == null ? null : result.getCode()));
                    throw new IOException("下载PDF文件失败!");
                }
                // Replaces any existing file. Once this move is done, pdfFile is complete.
                Files.move(result.getFile().toPath(), pdfFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                updateProgress(1, 1);
                return null;
            }
        };
    }

    /**
     * Static methods only; no instances.
     */
    private DownloadPdfFileUtil() {
    }
}
