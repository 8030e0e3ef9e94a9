/*
 * Downloads a list of file resources for the task list. run walks the resources in order;
 * processResource downloads each one, or skips files already present, and checks the MD5. download
 * drives a FileDownloadManager task synchronously and mirrors its progress. Task and resource
 * states are updated at each step, and finished or failed states fire events on the FX thread.
 * Resources are saved to and restored from Properties by index.
 */
package com.galvovex.cloudplatform.client.ui.common.tasklist.task.download;

import com.galvovex.cloudplatform.client.common.download.FileDownloadManager;
import com.galvovex.cloudplatform.client.common.event.EventBus;
import com.galvovex.cloudplatform.client.common.util.Util;
import com.galvovex.cloudplatform.client.service.ServiceFactory;
import com.galvovex.cloudplatform.client.ui.common.tasklist.TaskEvent;
import com.galvovex.cloudplatform.client.ui.common.tasklist.task.Task;
import com.galvovex.cloudplatform.client.ui.common.tasklist.task.TaskResource;
import com.galvovex.cloudplatform.client.ui.common.tasklist.task.TaskState;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;

import javafx.application.Platform;

/**
 * 下载任务：从服务器下载各个文件资源(有aria2时经FileDownloadManager由aria2下载，否则由客户端的HttpClient下载)，校验md5。
 */
public class DownloadResourceTask extends Task<DownloadTaskResource> {

    /** 文件下载接口，参数bookFsId、orderId(非印制单文件为-1) */
    private static final String DOWNLOAD_FILE_PATH = "api/downloadFile.action";

    protected static Logger logger = Util.getLogger("DownloadResourceTask");

    public DownloadResourceTask() {
    }

    public DownloadResourceTask(String rootDisplayName, List<DownloadTaskResource> resources, File rootDir) {
        super(rootDir, rootDisplayName, resources, null);
        logger.info("创建下载任务，rootDir:" + rootDir.getAbsolutePath() + " 文件个数:" + resources.size());
        // DOWNLOAD_NOT_STARTED is a running state in TaskState, so a new task qualifies to run.
        setTaskState(TaskState.DOWNLOAD_NOT_STARTED);
    }

    @Override
    protected void onTaskStateChange(TaskState oldState, TaskState newState) {
        // State changes can happen on the download thread, so the events are posted to the FX
        // thread. DOWNLOAD_FINISHED is also reached when only some files failed.
        if (newState == TaskState.DOWNLOAD_FINISHED) {
            // 下载完毕事件
            Platform.runLater(() -> EventBus.getInstance().fireEvent(new TaskEvent(2, this)));
        } else if (newState == TaskState.DOWNLOAD_FAILED || newState == TaskState.DOWNLOAD_VERIFY_FAILED) {
            // 下载失败事件
            Platform.runLater(() -> EventBus.getInstance().fireEvent(new TaskEvent(6, this)));
        }
    }

    @Override
    protected void saveProperties(Properties prop) {
        super.saveProperties(prop);
        // The count is written first, and then each resource under its index 0..n-1;
        // loadProperties reads the same count back.
        prop.setProperty("resourceCount", String.valueOf(resources.size()));
        int n = 0;
        for (DownloadTaskResource res : resources) {
            res.saveProperties(prop, n++);
        }
    }

    @Override
    protected void loadProperties(Properties prop) {
        super.loadProperties(prop);
        this.resources = new ArrayList<>();
        // A record without resourceCount makes parseInt throw a NumberFormatException.
        int resCount = Integer.parseInt(prop.getProperty("resourceCount"));
        for (int i = 0; i < resCount; i++) {
            resources.add(new DownloadTaskResource(prop, i));
        }
    }

    /**
     * Resources are downloaded one after another on the calling download thread, each followed by
     * its post-processing, so the task ends only after the last post-processing. A pause or cancel
     * stops it; finished resources are skipped when it runs again.
     */
    @Override
    public void run() {
        // Only a task in a running state starts; a paused or ended one returns at once.
        if (!isTaskRunning()) {
            return;
        }
        logger.info("下载任务开始运行，rootDisplayName:" + rootDisplayName);
        updateTaskState(TaskState.DOWNLOADING);
        transferStart();
        for (DownloadTaskResource resource : resources) {
            if (!isTaskRunning()) {
                break;
            }
            // Resources already done or failed are skipped, so a resumed run goes on with the rest
            // and failed ones stay failed.
            if (resource.isProcessFinished() || resource.isFailed()) {
                continue;
            }
            processResource(resource);
            // 调用后处理
            if (isTaskRunning() && !resource.isFailed()) {
                // Post-processing runs only after a successful download while the task is still
                // running. processFinished is set only if the task is still running afterwards, so
                // an interrupted post-processing is repeated on the next run.
                postProcessResource(resource);
                if (isTaskRunning()) {
                    resource.processFinished();
                }
            }
        }
        transferStopped();
        // After a pause or cancel, the state set by that action is kept and no result is computed.
        if (isTaskRunning()) {
            // The count covers all resources, including ones that failed on earlier runs.
            int failedNum = (int) resources.stream().filter(TaskResource::isFailed).count();
            Platform.runLater(() -> setFailedResourceNum(failedNum));
            // For example, 3 of 3 failed gives DOWNLOAD_FAILED, and 1 of 3 gives DOWNLOAD_FINISHED
            // with "1个文件下载失败，共3个". An empty list counts 0 failures and finishes normally.
            if (failedNum > 0 && failedNum == resources.size()) {
                updateTaskState(TaskState.DOWNLOAD_FAILED, failedNum + "个文件下载失败");
            } else if (failedNum > 0) {
                updateTaskState(TaskState.DOWNLOAD_FINISHED, failedNum + "个文件下载失败，共" + resources.size() + "个");
            } else {
                updateTaskState(TaskState.DOWNLOAD_FINISHED);
            }
        }
    }

    @Override
    protected void processResource(DownloadTaskResource resource) {
        updateTaskState(TaskState.DOWNLOADING);
        resource.setResourceState(TaskState.DOWNLOADING);
        File file = resource.getFile();
        try {
            // A zero-size file is written directly, with its parent directories created, and no
            // transfer is made.
            if (resource.getFileSize() == 0) {
                file.getParentFile().mkdirs();
                Files.write(file.toPath(), new byte[0]);
            } else if (!resource.isTransferFinished() || file.length() != resource.getFileSize()) {
                resource.transferStart();
                try {
                    if (!download(resource)) {
                        // false means cancel, pause or server error. The state has already been
                        // set by download or by the task, so the resource is left unfinished.
                        return;
                    }
                } finally {
                    // The transfer is marked stopped even when the download throws.
                    resource.transferStopped();
                }
            }

            // The MD5 is checked only when the resource has one, and the comparison ignores hex
            // case.
            if (!Util.isNullOrEmpty(resource.getMd5())) {
                updateTaskState(TaskState.DOWNLOAD_VERIFYING);
                resource.setResourceState(TaskState.DOWNLOAD_VERIFYING);
                resource.otherProcessStart();
                String md5 = calcMD5(file);
                resource.otherProcessStopped();
                if (md5 == null) {
                    // 任务已暂停或取消
                    return;
                }
                if (!md5.equalsIgnoreCase(resource.getMd5())) {
                    logger.warning("文件校验失败，bookFsId:" + resource.getBookFsId() + " file:" + file);
                    resource.setResourceState(TaskState.DOWNLOAD_VERIFY_FAILED, "文件校验失败");
                    return;
                }
            }
            resource.setResourceState(TaskState.DOWNLOAD_FINISHED);
        } catch (Exception e) {
            e.printStackTrace();
            logger.warning("下载文件失败，bookFsId:" + resource.getBookFsId() + " 原因:" + e.getMessage());
            resource.setResourceState(TaskState.DOWNLOAD_FAILED, "下载文件出错");
        }
    }

    /**
     * Downloads one resource into its file, keeping the transferred size in step with the download
     * status. A partly downloaded file is resumed by the next run; a cancel deletes it.
     *
     * @return true when the file has been downloaded
     */
    private boolean download(DownloadTaskResource resource) throws InterruptedException, IOException {
        File file = resource.getFile();
        // LinkedHashMap keeps the parameters in insertion order.
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("bookFsId", resource.getBookFsId());
        params.put("orderId", resource.getOrderId());
        URL url = ServiceFactory.defaultInstance().getServiceUrl(DOWNLOAD_FILE_PATH, params);

        // The status callback needs the task it belongs to, which does not exist yet when the
        // lambda is created, so the task is passed through this reference.
        AtomicReference<javafx.concurrent.Task<FileDownloadManager.DownloadResult>> taskRef = new AtomicReference<>();
        taskRef.set(FileDownloadManager.getInstance().createDownloadFileTask(url, file, true, false, 3,
                status -> {
                    if (status.getStatus() != null) {
                        // The difference between the completed length and the amount already
                        // counted is added. For example, counted 4 MB with 6 MB completed adds 2
                        // MB, keeping the transferred size equal to the completed length across
                        // resumes.
                        resource.increaseTransfered(status.getCompletedLength() - resource.getTransfered());
                        updateProgress();
                    }
                    // 任务暂停或取消时停止下载
                    if (!isTaskRunning()) {
                        // cancel(false) does not interrupt the thread; the download ends and run()
                        // returns with the task cancelled.
                        taskRef.get().cancel(false);
                    }
                    return null;
                }, null));
        javafx.concurrent.Task<FileDownloadManager.DownloadResult> downloadTask = taskRef.get();
        // run() executes the download synchronously on this thread.
        downloadTask.run();

        if (downloadTask.isCancelled()) {
            // Only a cancel deletes the file and its .aria2 control file. A pause keeps both so
            // that the next run can resume.
            if (getTaskState() == TaskState.DOWNLOAD_CANCELED) {
                Files.deleteIfExists(file.toPath());
                Files.deleteIfExists(new File(file.getPath() + ".aria2").toPath());
            }
            return false;
        }
        FileDownloadManager.DownloadResult result;
        try {
            result = downloadTask.get();
        } catch (ExecutionException e) {
            // The failure is rethrown as an IOException, which processResource catches and records
            // as a failed resource.
            throw new IOException(e.getCause());
        }
        // A missing result or a non-zero code marks the resource failed, with the code in its
        // message.
        if (result == null || result.getCode() != 0) {
            logger.warning("下载文件失败，bookFsId:" + resource.getBookFsId() + " code:" + (result == null ? null : result.getCode()));
            resource.setResourceState(TaskState.DOWNLOAD_FAILED, "下载失败，错误码: " + (result == null ? "" : result.getCode()));
            return false;
        }
        return true;
    }

    @Override
    public boolean isUpload() {
        return false;
    }

    @Override
    public String getNamePrefix() {
        return "D";
    }
}
