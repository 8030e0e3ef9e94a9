/*
 * Runs the share-association (共享关联) step of an upload. It asks the server, through
 * OpFileApiService, to process the files in uploadShareFileInfoJsonList, then polls the server
 * until that job reports 100 percent. run picks the batch path or the single-component path by
 * batchFlag. Both paths call transferStart, set the SHARE_CONTACT state, start the server job and
 * hand its id to waitForFileProcessFinish before calling transferStopped. The wait loop records
 * the outcome in shareContactSucceeded, and the batch path reads it afterwards to decide whether
 * to queue one follow-up UploadResourceTask per returned file.
 */
package com.galvovex.cloudplatform.client.ui.common.tasklist.task.upload;

import com.galvovex.cloudplatform.client.common.event.EventBus;
import com.galvovex.cloudplatform.client.common.util.Util;
import com.galvovex.cloudplatform.client.service.ServiceFactory;
import com.galvovex.cloudplatform.client.ui.common.tasklist.TaskEvent;
import com.galvovex.cloudplatform.client.ui.common.tasklist.task.TaskParam;
import com.galvovex.cloudplatform.client.ui.common.tasklist.task.TaskState;
import com.galvovex.cloudplatform.client.ui.publisher.collect.OpFileApiService;
import com.galvovex.mrp.web.jsonEntity.UploadShareFileInfoJson;
import com.galvovex.mrp.web.jsonEntity.UploadShareFileJson;
import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import javafx.application.Platform;

/**
 * 描述: 共享关联上传资源文件任务
 */
public class UploadShareResourceTask extends UploadResourceTask {
    /**
     * Service used for every server call in this class: starting the job, reading the poll
     * interval and reading job progress.
     */
    private OpFileApiService fileSvc = ServiceFactory.defaultInstance().getServiceImpl(OpFileApiService.class);
    protected static Logger logger = Util.getLogger("UploadShareResourceTask");
    /**
     * File descriptions sent to the server when the job starts; neither path changes them.
     */
    private List<UploadShareFileInfoJson> uploadShareFileInfoJsonList;
    /**
     * Only the batch constructor sets this; the batch path passes it to each follow-up
     * UploadResourceTask.
     */
    private String rootPath;
    private long bookId;// 书籍id
    private int componentId;
    private long bookFsId;
    private int distributeId;
    private boolean batchFlag;// 是否是批量上传发稿部件下的所有的文件
    private boolean shareUpload = true;// 是否共享关联上传
    /**
     * Set from the second element of the single-path server reply; the batch path leaves it
     * untouched.
     */
    private int fileTotal;// 出稿包文件总数
    private boolean isAutoSignCheck;//是否开启自动报错
    /**
     * Reset to false at the start of each wait and set to true only when the server reports
     * progress 100 with a progress flag of 0.
     */
    private boolean shareContactSucceeded;// 服务器处理是否成功完成

    public UploadShareResourceTask() {}

    /**
     * 共享批量关联任务
     *
     * @param uploadShareFileInfoJsonList
     * @param rootPath                    rootPath为本地该共享关联发稿部件根目录
     * @param resources
     */
    public UploadShareResourceTask(boolean isAutoSignCheck, List<UploadShareFileInfoJson> uploadShareFileInfoJsonList, String rootPath, boolean batchFlag,
                                   List<UploadTaskResource> resources) {
        // The parent receives a null TaskParam here, and bookId, componentId, bookFsId and
        // distributeId stay 0 because the batch path sends only the file list.
        super(rootPath, resources, null);
        this.shareUpload = true;
        this.uploadShareFileInfoJsonList = uploadShareFileInfoJsonList;
        this.rootPath = rootPath;
        this.batchFlag = batchFlag;
        this.isAutoSignCheck = isAutoSignCheck;
        setTaskState(TaskState.UPLOAD_NOT_STARTED);
    }

    /**
     * 共享关联任务
     *
     * @param bookId
     * @param componentId
     * @param bookFsId
     * @param distributeId
     * @param uploadShareFileInfoJsonList
     * @param rootPath                    rootPath为本地该共享关联发稿部件根目录
     * @param batchFlag                   是否是批量关联部件
     * @param resources
     * @param taskParam
     */
    public UploadShareResourceTask(long bookId, int componentId, long bookFsId, int distributeId, List<UploadShareFileInfoJson> uploadShareFileInfoJsonList,
                                   String rootPath, boolean batchFlag, List<UploadTaskResource> resources, TaskParam taskParam) {
        // This constructor leaves rootPath and isAutoSignCheck at their defaults; the single path
        // uses neither.
        super(rootPath, resources, taskParam);
        this.shareUpload = true;
        this.bookId = bookId;
        this.componentId = componentId;
        this.bookFsId = bookFsId;
        this.distributeId = distributeId;
        this.batchFlag = batchFlag;
        this.uploadShareFileInfoJsonList = uploadShareFileInfoJsonList;
        setTaskState(TaskState.UPLOAD_NOT_STARTED);
    }


    /**
     * 通知服务器进行共享关联，并等待服务器处理结束
     */
    @Override
    public void run() {
        // batchFlag also decides which progress endpoint the wait loop queries.
        if (batchFlag) {
            uploadBatchShareFileBookFsMethod(uploadShareFileInfoJsonList, batchFlag, rootPath, isAutoSignCheck);
        } else {
            uploadShareFileBookFsMethod(bookId, componentId, bookFsId, distributeId, uploadShareFileInfoJsonList, rootPath, batchFlag);
        }
    }

    /**
     * 批量上传文件（目前仅用于共享关联）
     *
     * @param uploadShareFileInfoJsonList
     * @param rootPath
     */
    private void uploadBatchShareFileBookFsMethod(List<UploadShareFileInfoJson> uploadShareFileInfoJsonList, boolean batchFlag, String rootPath, boolean isAutoSignCheck) {
        logger.info("批量上传文件任务开始运行");
        // A task that is not running at this point returns without touching progress or state, and
        // without calling transferStart or transferStopped.
        if (!isTaskRunning()) {
            return;
        }
        transferStart();
        updateProgress(0, 100);
        updateTaskState(TaskState.SHARE_CONTACT);
        // The reply maps a job id to the final-draft files that still need processing, as the
        // success log message below describes.
        ClientResponse<Map<Integer, List<UploadShareFileJson>>> resp = fileSvc.finishBatchShareContactFile(uploadShareFileInfoJsonList);
        if (resp.getCode() == 0) {
            logger.info("返回非终稿文件处理处理的JobID和要处理的终稿文件信息!");
            Map<Integer, List<UploadShareFileJson>> data = resp.getData();
            int batchContactFileJobId = 0;
            List<UploadShareFileJson> uploadShareFileJsonList = null;
            if (data != null && data.size() > 0) {
                // Each pass overwrites the id and the list, so with several entries only the last
                // one iterated is waited on and queued.
                for (Map.Entry<Integer, List<UploadShareFileJson>> entry : data.entrySet()) {
                    batchContactFileJobId = entry.getKey();
                    uploadShareFileJsonList = entry.getValue();
                }
                waitForFileProcessFinish(batchContactFileJobId, batchFlag);
                // Follow-up uploads are queued only when the wait ended successfully; a failed or
                // stopped wait leaves the returned list unused.
                if (shareContactSucceeded && uploadShareFileJsonList != null && uploadShareFileJsonList.size() > 0) {
                    for (UploadShareFileJson uploadShareFileJson : uploadShareFileJsonList) {
                        // A fresh list per file gives each follow-up task exactly one resource,
                        // built with the path-and-name constructor because the local file may not
                        // exist.
                        List<UploadTaskResource> uploadItems = new ArrayList<>();
                        uploadItems.add(new UploadTaskResource(uploadShareFileJson.getFilePath(), uploadShareFileJson.getFileName(), uploadShareFileJson.getShareDirId(), true));
                        // Task creation and the event are deferred to the JavaFX application
                        // thread; the lambda captures this iteration's list and file.
                        Platform.runLater(() -> {
                            UploadResourceTask task = new UploadResourceTask(rootPath, uploadItems, new UploadShareFileTaskParam(uploadShareFileJson.getBookId(), uploadShareFileJson.getComponentId(), uploadShareFileJson.getDistributeId(),isAutoSignCheck));
                            EventBus.getInstance().fireEvent(new TaskEvent(0, task));
                        });
                    }
                }
            }
        } else {
            logger.info("批量上传文件返回失败： code:" + resp.getCode() + ",message:" + resp.getMessage());
            // A non-zero code skips the wait entirely and shows the server message with the failed
            // state; transferStopped still runs below.
            updateTaskState(TaskState.SHARE_CONTACT_FAILED, resp.getMessage());
        }
        transferStopped();
        logger.info("批量上传文件任务完成");
    }

    /**
     * @param bookFsId
     * @param uploadShareFileInfoJsonList
     */
    private void uploadShareFileBookFsMethod(long bookId, int componentId, long bookFsId, int distributeId, List<UploadShareFileInfoJson> uploadShareFileInfoJsonList, String rootPath, boolean batchFlag) {
        logger.info("共享关联任务开始运行");
        if (!isTaskRunning()) {
            return;
        }
        transferStart();
        updateProgress(0, 100);
        updateTaskState(TaskState.SHARE_CONTACT);
        ClientResponse<List<Integer>> resp = fileSvc.finishShareContactFile(bookId, componentId, bookFsId, distributeId, uploadShareFileInfoJsonList);
        if (resp.getCode() == 0) {
            List<Integer> list = resp.getData();
            // The reply is a list whose element 0 is the job id polled below and whose element 1
            // is the total file count.
            int importFileBookLogId = list.get(0);
            fileTotal = list.get(1);
            waitForFileProcessFinish(importFileBookLogId, batchFlag);
        } else {
            logger.info("共享关联返回失败： code:" + resp.getCode() + ",message:" + resp.getMessage());
            updateTaskState(TaskState.SHARE_CONTACT_FAILED, resp.getMessage());
        }
        transferStopped();
        logger.info("共享关联任务任务完成");
    }

    /**
     * Blocks the calling thread, polling the job's progress until it reaches 100 or the task stops
     * running, then turns the final progress flag into SHARE_CONTACT_FINISHED or
     * SHARE_CONTACT_FAILED. Example: with the default 10000 ms interval, a job that reaches 100 on
     * the third poll returns after about 30 seconds.
     */
    private void waitForFileProcessFinish(int taskId, boolean batchFlag) {
        shareContactSucceeded = false;
        updateProgress(0, 100);
        int pollingTime = 10000;
        // The server can override the 10000 ms default; on a non-zero code the default stays.
        ClientResponse<Integer> pollTimeRe = fileSvc.getFileStatusPollTime();
        if (pollTimeRe.getCode() == 0) {
            pollingTime = pollTimeRe.getData();
        }
        ClientResponse<Map<String, Double>> resp;
        while (isTaskRunning()) {// 等待任务管理器设置任务暂停/停止
            // The sleep comes before each query, so the first progress request goes out one full
            // interval after the wait starts.
            Util.sleep(pollingTime, TimeUnit.MILLISECONDS);
            int progressInt = 0;
            int progressFlagInt = 0;
            // Re-checked after the sleep so that a task stopped in the meantime returns at once,
            // leaving shareContactSucceeded false and the state unchanged.
            if (!isTaskRunning()) {
                return;
            }
            if (progressInt == 100) {// 进度100 表示扫描并拷贝到本地完成，更新为拷贝完末认领状态
                if (progressFlagInt == 0) {
                    updateTaskState(TaskState.SHARE_CONTACT_FINISHED);
                } else {
                    updateTaskState(TaskState.SHARE_CONTACT_FAILED);
                }
                break;
            } else {
                resp = null;
                try {
                    if (batchFlag) {
                        resp = fileSvc.getBatchShareContactFileProgress(taskId);
                    } else {
                        resp = fileSvc.getShareContactFileProgress(taskId);
                    }
                } catch (Exception e) {
                    // A failed request is logged, and the loop tries again after the next
                    // interval.
                    logger.warning("可能是网络问题 造成的连接中断" + e.getMessage());
                    continue;
                }
                if (resp.getCode() == 0) {
                    Map<String, Double> progressMap = resp.getData();
                    double progress = 0;
                    double progressFlag = 0;
                    // An empty or null map leaves both progress and flag at 0.
                    if (progressMap != null && progressMap.size() > 0) {
                        progress = progressMap.get("progress");
                        progressFlag = progressMap.get("progressFlag");
                    }
                    // A progress of 0 or less is shown as 1; for example, a reported 0 or -1 moves
                    // the bar to 1 of 100.
                    if (progress <= 0) {
                        progress = 1;
                    }
                    // intValue truncates, so 99.9 becomes 99, and only a report from 100 up to but
                    // not including 101 ends the loop.
                    progressInt = new Double(progress).intValue();
                    updateProgress(progressInt, 100);
                    if (progressInt == 100) {// 进度100 表示扫描并拷贝到本地完成，更新为拷贝完末认领状态
                        // Flag 0 means success; any other value, for example 1, marks the job
                        // failed.
                        progressFlagInt = new Double(progressFlag).intValue();
                        if (progressFlagInt == 0) {
                            shareContactSucceeded = true;
                            updateTaskState(TaskState.SHARE_CONTACT_FINISHED);
                        } else {
                            updateTaskState(TaskState.SHARE_CONTACT_FAILED);
                        }
                        break;
                    }

                } else {
                    // A non-zero code is logged and polling continues with the next interval.
                    logger.warning("获取共享关联拷贝文件进度失败 " + resp.getMessage());
                }
            }
        }// end while
    }
}
