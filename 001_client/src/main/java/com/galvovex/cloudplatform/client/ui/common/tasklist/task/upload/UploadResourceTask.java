/*
 * Uploads a set of local files to the server as one upload job, then follows the server's
 * processing of them until a final state is reached. run either creates the job or, for a resumed
 * task, fetches the pieces the server already holds. Except for share uploads, it then runs the
 * base task, and the processResource override starts pooled threads that pull unfinished pieces
 * and send them through a FilePieceUploader. Once transfer ends with the task still running, a
 * separate thread asks the server to merge the job, optionally to decompress it, and then polls
 * per-file processing status to move the task through its processing states. The job id, flags,
 * upload config and resources are shared by all these threads, and they are written to and read
 * back from Properties so a task can be restored.
 */
package com.galvovex.cloudplatform.client.ui.common.tasklist.task.upload;

import com.galvovex.cloudplatform.client.common.GlobalVars;
import com.galvovex.cloudplatform.client.common.event.EventBus;
import com.galvovex.cloudplatform.client.common.util.FXUtil;
import com.galvovex.cloudplatform.client.common.util.Util;
import com.galvovex.cloudplatform.client.service.ServiceFactory;
import com.galvovex.cloudplatform.client.ui.common.revise.RefreshReviseOverviewEvent;
import com.galvovex.cloudplatform.client.ui.common.tasklist.TaskEvent;
import com.galvovex.cloudplatform.client.ui.common.tasklist.task.Task;
import com.galvovex.cloudplatform.client.ui.common.tasklist.task.TaskParam;
import com.galvovex.cloudplatform.client.ui.common.tasklist.task.TaskState;
import com.galvovex.cloudplatform.client.ui.publisher.collect.FilePiece;
import com.galvovex.cloudplatform.client.ui.publisher.collect.OpFileApiService;
import com.galvovex.mrp.web.jsonEntity.FileProcessStatusJson;
import com.galvovex.mrp.web.jsonEntity.FileUploadConfig;
import com.galvovex.mrp.web.jsonEntity.RedoUploadJobCheckResult;
import com.galvovex.mrp.web.jsonEntity.UploadFileInfoJson;
import com.galvovex.mrp.web.jsonEntity.UploadShareFileInfoJson;
import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;
import com.galvovex.mrp.web.jsonEntity.enumpackage.ComponentState;
import com.galvovex.mrp.web.jsonEntity.enumpackage.FileProcessStatus;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

import org.apache.http.HttpHost;
import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;

/**
 * Task over UploadTaskResource items; the fields below are read and changed from the task thread,
 * the piece threads and the finish or poll threads.
 */
public class UploadResourceTask extends Task<UploadTaskResource> {

    /**
     * Service from the default factory; every job-level call (create, progress, finish, poll,
     * cancel, redo) goes through it, while piece bodies may use a separate factory inside
     * HttpClientFilePieceUploader.
     */
    private final OpFileApiService fileSvc = ServiceFactory.defaultInstance().getServiceImpl(OpFileApiService.class);
    /**
     * Server-side job id; 0 means no job has been created yet, which is how run chooses between
     * creating a job and resuming one. It is filled from the first element of the create reply and
     * persisted by saveProperties.
     */
    private int uploadJobId = 0;
    /**
     * True only for tasks built with the constructor that takes no root directory; such tasks send
     * no piece data in run and go straight to status polling in finishUploadJob.
     */
    private boolean shareUpload = false;
    /**
     * Set by redo; while true, run skips fetching server progress for an existing job, so the
     * piece states that redo reset are kept.
     */
    private boolean reUploading = false;
    /**
     * Cleared each time run starts, and set when the failure came from a progress query error or
     * too many piece retries, so callers can tell this kind of failure apart through
     * canRetryUpload.
     */
    private boolean canRetryUpload = false;
    /**
     * Filled lazily by getUploadCfg, replaced by the server's config in createUploadJob, or
     * rebuilt by loadProperties; null means it is read again on next use.
     */
    private FileUploadConfig uploadCfg = null;
    protected static Logger logger = Util.getLogger("UploadResourceTask");
    /**
     * One cached pool shared by every upload task in the process: threads are made on demand and
     * reused when idle, and all carry the same name, so piece threads of different tasks cannot be
     * told apart by name.
     */
    private static final ExecutorService uploadPieceThreadPool = Executors.newCachedThreadPool(runnable
            -> new Thread(runnable, "Upload File Piece Thread"));

    /**
     * Leaves every field at its default; resources, job id and flags for a task made this way come
     * only from loadProperties.
     */
    public UploadResourceTask() {
    }

    /**
     * Builds a share upload. No root directory is passed and the resources keep the caller's
     * order, which matters because createUploadJob pairs the returned file ids with resources by
     * position.
     */
    public UploadResourceTask(String rootDisplayName, List<UploadTaskResource> resources, TaskParam taskParam) {
        super(null, rootDisplayName, resources, taskParam);
        this.shareUpload = true;
        setTaskState(TaskState.UPLOAD_NOT_STARTED);
    }

    public UploadResourceTask(File rootDir, String rootDisplayName, List<UploadTaskResource> resources, TaskParam
            taskParam) {
        super(rootDir, rootDisplayName, resources, taskParam);
        // Sorts the caller's list in place, oldest file time first, so job file ids are assigned
        // in that order; the list passed in is changed as well. rootDir must be non-null here
        // because its path is logged on the next line.
        resources.sort(Comparator.comparingLong(UploadTaskResource::getFileTime));
        logger.info("创建上传任务，rootDir:" + rootDir.getAbsolutePath() + " 文件个数:" + resources.size());
        setTaskState(TaskState.UPLOAD_NOT_STARTED);
    }

    /**
     * Synchronized so that concurrent piece threads load the config only once. A missing or
     * unreadable local FileUploadConfig.json yields a default-constructed config. After the first
     * load, the cached object is returned until loadProperties or the server fetch replaces it.
     */
    public synchronized FileUploadConfig getUploadCfg() {
        if (uploadCfg == null) {
            File fileUploadCfgFile = new File(GlobalVars.getLocalAppDataDir(), "FileUploadConfig.json");
            if (fileUploadCfgFile.exists()) {
                try {
                    uploadCfg = Util.getObjectMapper().readValue(fileUploadCfgFile, FileUploadConfig.class);
                } catch (IOException e) {
                    e.printStackTrace();
                    uploadCfg = new FileUploadConfig();
                }
            } else {
                uploadCfg = new FileUploadConfig();
            }
        }
        return uploadCfg;
    }

    public int getUploadJobId() {
        return uploadJobId;
    }

    /**
     * Maps a new state to at most one bus event, posted with Platform.runLater so listeners run on
     * the JavaFX thread. Finished and canceled are tested first, so they never also fire the stop
     * event. Any other state that is neither running nor paused, plus SHARE_CONTACT_FAILED, fires
     * the stop event.
     */
    @Override
    protected void onTaskStateChange(TaskState oldState, TaskState newState) {
        if (newState == TaskState.UPLOAD_FINISHED || newState == TaskState.SHARE_CONTACT_FINISHED) {
            // 上传完毕事件
            Platform.runLater(() -> {
                EventBus.getInstance().fireEvent(new TaskEvent(3, this));
            });
        } else if (newState == TaskState.UPLOAD_CANCELED) {
            // 上传取消事件
            Platform.runLater(() -> {
                EventBus.getInstance().fireEvent(new TaskEvent(5, this));
            });
        } else if (!newState.isRunning() && !newState.isPaused() || newState == TaskState.SHARE_CONTACT_FAILED) {
            // 任务不再运行，发出任务停止事件
            Platform.runLater(() -> {
                EventBus.getInstance().fireEvent(new TaskEvent(7, this));
            });
        }
    }

    /**
     * Extends the base record with the job id, flags, config and every resource. Each config value
     * is written as an empty string when no config has been loaded, which loadProperties reads as
     * "fetch again".
     */
    @Override
    protected void saveProperties(Properties prop) {
        super.saveProperties(prop);
        // 保存自己的属性
        prop.setProperty("uploadJobId", String.valueOf(uploadJobId));
        // loadProperties loops over resourceCount, so it must equal the number of indexed resource
        // entries written at the end of this method.
        prop.setProperty("resourceCount", String.valueOf(resources.size()));
        prop.setProperty("shareUpload", String.valueOf(shareUpload));
        prop.setProperty("canRetryUpload", String.valueOf(canRetryUpload));
        prop.setProperty("cfg_maxThreadCount", uploadCfg == null?"":String.valueOf(uploadCfg.getMaxThreadCount()));
        prop.setProperty("cfg_threadStartDelay", uploadCfg == null?"":String.valueOf(uploadCfg.getThreadStartDelay()));
        prop.setProperty("cfg_filePieceSizeInKB", uploadCfg == null?"":String.valueOf(uploadCfg
                .getFilePieceSizeInKB()));
        prop.setProperty("cfg_useSeparateConnection", uploadCfg == null?"":String.valueOf(uploadCfg
                .isUseSeparateConnection()));
        prop.setProperty("cfg_closeConnectionAfterEveryPiece", uploadCfg == null?"":String.valueOf(uploadCfg
                .isCloseConnectionAfterEveryPiece()));
        prop.setProperty("cfg_maxFailCount", uploadCfg == null?"":String.valueOf(uploadCfg.getMaxFailCount()));
        prop.setProperty("cfg_xorData", uploadCfg == null?"":String.valueOf(uploadCfg.isXorData()));
        prop.setProperty("cfg_curlLowSpeedTimeOut", uploadCfg == null?"":String.valueOf(uploadCfg
                .getCurlLowSpeedTimeOut()));
        prop.setProperty("cfg_curlLowSpeedLimit", uploadCfg == null?"":String.valueOf(uploadCfg
                .getCurlLowSpeedLimit()));

        // The running index gives each resource its own key slot 0..count-1; loadProperties
        // rebuilds the list with the same indexes and in the same order.
        int n = 0;
        for (UploadTaskResource res : resources) {
            res.saveProperties(prop, n++);
        }
    }

    /**
     * Reverses saveProperties. uploadJobId and resourceCount must be present and numeric, and so
     * must every cfg_ key when cfg_maxThreadCount is non-empty, or parseInt throws
     * NumberFormatException. Missing boolean keys read as false.
     */
    @Override
    protected void loadProperties(Properties prop) {
        super.loadProperties(prop);
        // 读取自己的属性
        this.uploadJobId = Integer.parseInt(prop.getProperty("uploadJobId"));
        this.shareUpload = Boolean.parseBoolean(prop.getProperty("shareUpload"));
        this.canRetryUpload = Boolean.parseBoolean(prop.getProperty("canRetryUpload"));
        // Only cfg_maxThreadCount is checked, because saveProperties writes the cfg_ keys either
        // all empty or all filled, so this one key decides for the whole set.
        String threadCountStr = prop.getProperty("cfg_maxThreadCount", "");
        if(Util.isNullOrEmpty(threadCountStr)){
            // 属性文件中没找到上传配置，则置为null，使用时重新获取
            this.uploadCfg = null;
        }else{
            uploadCfg = new FileUploadConfig();
            uploadCfg.setMaxThreadCount(Integer.parseInt(threadCountStr));
            uploadCfg.setThreadStartDelay(Integer.parseInt(prop.getProperty("cfg_threadStartDelay")));
            uploadCfg.setFilePieceSizeInKB(Integer.parseInt(prop.getProperty("cfg_filePieceSizeInKB")));
            uploadCfg.setUseSeparateConnection(Boolean.parseBoolean(prop.getProperty("cfg_useSeparateConnection")));
            uploadCfg.setCloseConnectionAfterEveryPiece(Boolean.parseBoolean(prop.getProperty("cfg_closeConnectionAfterEveryPiece")));
            uploadCfg.setMaxFailCount(Integer.parseInt(prop.getProperty("cfg_maxFailCount")));
            uploadCfg.setXorData(Boolean.parseBoolean(prop.getProperty("cfg_xorData")));
            uploadCfg.setCurlLowSpeedTimeOut(Integer.parseInt(prop.getProperty("cfg_curlLowSpeedTimeOut")));
            uploadCfg.setCurlLowSpeedLimit(Integer.parseInt(prop.getProperty("cfg_curlLowSpeedLimit")));
        }


        // The resource list is replaced, not merged, so any list set by the base load or a
        // constructor is dropped.
        this.resources = new ArrayList<>();
        int resCount = Integer.parseInt(prop.getProperty("resourceCount"));
        for (int i = 0; i < resCount; i++) {
            resources.add(new UploadTaskResource(prop, i));
        }
    }

    /**
     * Runs on the task thread, and the order of steps matters. The state becomes UPLOADING, then
     * the job is created or its progress restored, then transfer starts and the loop below waits.
     * The finish step starts only if the task is still running after transfer ends, so a paused or
     * canceled task never asks the server to merge.
     */
    @Override
    public void run() {
        logger.info("上传任务开始运行，rootDisplayName:" + rootDisplayName);
        if (!isTaskRunning()) {
            return;
        }
        updateTaskState(TaskState.UPLOADING);
        // Reset here so that a flag left by an earlier failed attempt does not carry over into
        // this run.
        canRetryUpload = false;

        // A job id of 0 or less means no job exists yet; createUploadJob sets its own failed state
        // on every failing route that has a message, so returning is enough here.
        if (uploadJobId <= 0) {
            // 首次上传
            logger.info("创建上传作业，rootDisplayName:" + rootDisplayName);
            if (!createUploadJob()) {
                return;
            }
        } else if (!shareUpload && !reUploading) {
            // 续传
            logger.info("续传上传作业 uploadJobId:" + uploadJobId + " 开始获取进度");
            // Resume path for a non-share task with an existing job: the server returns, for each
            // job file id, the indexes of the pieces it already has.
            ClientResponse<HashMap<Integer, Set<Integer>>> progressResp;
            try {
                progressResp = fileSvc.getUploadJobProgress(uploadJobId);
            } catch (Exception e) {
                e.printStackTrace();
                logger.info("获取上一次的上传进度失败，报错:" + e.getMessage());
                // 设置任务重新开始标记
                canRetryUpload = true;
                updateTaskState(TaskState.UPLOAD_FAILED, "查询进度信息失败，请检查网络！");
                return;
            }
            logger.info("获取到上传进度，code:" + progressResp.getCode() + " message:" + progressResp.getMessage());
            if (progressResp.getCode() == 0) {
                HashMap<Integer, Set<Integer>> jobFileId2FinishedPiecesMap = progressResp.getData();
                for (UploadTaskResource res : resources) {
                    Set<Integer> finishedPieces = jobFileId2FinishedPiecesMap.get(res.getJobFileId());
                    // A resource whose id is absent from the server map gets no finished pieces,
                    // so every piece of that file is sent again.
                    if (finishedPieces == null) {
                        finishedPieces = Collections.emptySet();
                    }
                    // A task restored from its record has no pieces yet: split them first.
                    res.getPieceCount(getUploadCfg().getFilePieceSizeInKB() * 1024);
                    res.setFinishedPieces(finishedPieces);
                }
            } else {
                updateTaskState(TaskState.UPLOAD_FAILED);
            }
        }

        transferStart();
        logger.info("开始上传，uploadJobId:" + uploadJobId);
        // Share uploads send no piece data from this task; only non-share tasks run the base
        // per-resource processing.
        if (!shareUpload) {
            super.run();
        }
        // 等待所有资源传输完成或者暂停
        logger.info("uploadJobId:" + uploadJobId + "等待所有资源传输完成or失败，或者任务暂停");
        // wait(2000) also returns after two seconds without a notify, so a change of task state or
        // of transfer progress is noticed within about that time.
        while (isTaskRunning() && !translateFinished()) {
            synchronized (lock) {
                logger.info("uploadJobId:" + uploadJobId + "资源还有未完成的，继续等待");
                try {
                    lock.wait(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        logger.info("uploadJobId:" + uploadJobId + "资源已传输结束or失败or暂停，继续执行");
        // 传输停止，结束所有文件
        super.transferStopped();
        // Still running here means the wait ended because transfer finished. The finish call runs
        // on its own thread, so run can return at once.
        if (isTaskRunning()) {
            logger.info("uploadJobId:" + uploadJobId + "任务还在running状态，继续结束上传任务");
            // 仍然处于运行状态，结束上传任务
            startFinishUploadJob();
        }
    }

    /**
     * Hands finishUploadJob to a new, unpooled thread, because it may keep repeating server calls
     * for as long as the task stays running.
     */
    private void startFinishUploadJob() {
        logger.info("uploadJobId:" + uploadJobId + "任务提交查询状态");
        new Thread(null, this::finishUploadJob, "Finish Upload Job Thread").start();
    }

    /**
     * For non-share tasks, asks the server to merge the uploaded pieces, choosing the call by the
     * kind of task parameter. A zero reply leads on to finished, decompression or status polling.
     * Other replies become a failed state, showing the server message for proof and type-compare
     * tasks. Share tasks have nothing to merge and go straight to polling.
     */
    private void finishUploadJob() {
        if (!shareUpload) {
            logger.info("uploadJobId:" + uploadJobId + "任务开始查询合并状态，首先置为正在验证！");
            updateTaskState(TaskState.UPLOAD_VERIFYING);
            // 结束上传
            ClientResponse<String> resp = null;
            try {
                // Retries while the reply is missing or a negative code other than -2, and only
                // while the task runs. Example: replies -1, -1, 0 give three calls and success; a
                // reply of -2, or any code of 0 or more, ends the loop at once.
                do {
                    try {
                        // Material tasks also send the folder, distribution id and same-file map;
                        // proof and type-compare tasks share one finish call.
                        if (taskParam instanceof UploadMaterialTaskParam) {
                            UploadMaterialTaskParam param = (UploadMaterialTaskParam) taskParam;
                            resp = fileSvc.finishUploadJob(param.getFolderBookFsId(), uploadJobId,
                                    param.getDistributeId(), param.getSameFileInfoMap());
                        } else if (taskParam instanceof UploadProofFileTaskParam) { // 校样文件上传完成
                            resp = fileSvc.finishProofFileUploadJob(uploadJobId);
                        } else if(taskParam instanceof UploadTypeCompareTaskParam){
                            // 上传大版样文件完成
                            resp = fileSvc.finishProofFileUploadJob(uploadJobId);
                        }else if(taskParam instanceof UploadPageRecombineTempFileTaskParam){
                            // 排版重组文件上传完成
                            resp = fileSvc.finishPageRecombineTempFileUploadJob(uploadJobId);
                        }
                        logger.info("uploadJobId:" + uploadJobId + "任务查询合并状态得到结果，code:" + resp.getCode() +
                                "，message" + resp.getMessage());
                    } catch (Exception e) {
                        e.printStackTrace();
                        logger.info("uploadJobId:" + uploadJobId + "任务查询合并状态过程中报错，原因:" + e.getMessage());
                    }
                } while ((resp == null || (resp.getCode() < 0 && resp.getCode() != -2)) && isTaskRunning());
                // A null response here can only come from leaving the loop because the task
                // stopped running. It leaves the state unchanged, as in finishDecompressJob.
                if (resp != null && resp.getCode() == 0) {
                    // Material and page-recombine jobs are done once merged. Proof and
                    // type-compare jobs go through decompression when any resource is an archive,
                    // and any other kind polls file processing.
                    if (taskParam instanceof UploadMaterialTaskParam) {
                        updateTaskState(TaskState.UPLOAD_FINISHED);
                    }
                    // 上传大版样
                    else if (taskParam instanceof UploadProofFileTaskParam
                            || taskParam instanceof UploadTypeCompareTaskParam) {
                        // A single compressed resource is enough to send the whole job through the
                        // decompress call.
                        boolean hasCompressFile = resources.stream().anyMatch(UploadTaskResource::isCompressFile);
                        if (hasCompressFile) {
                            finishDecompressJob();
                        } else {
                            waitForFileProcessFinish();
                        }
                    }else if(taskParam instanceof UploadPageRecombineTempFileTaskParam){//排版重组临时文件上传完成
                        updateTaskState(TaskState.UPLOAD_FINISHED);
                    } else {
                        waitForFileProcessFinish();
                    }
                } else if (resp != null) {
                    // 如果有错误信息
                    if ((taskParam instanceof UploadProofFileTaskParam
                            || taskParam instanceof UploadTypeCompareTaskParam)
                            && resp.getCode() != 1 && resp.getMessage() != null
                            && !resp.getMessage().equals("")) {
                        // Proof and type-compare failures that carry a non-empty message show it
                        // in the state. Code 1, or an empty message, falls to the IOException
                        // branch instead, which sets a plain UPLOAD_FAILED.
                        updateTaskState(TaskState.UPLOAD_FAILED, resp.getMessage());
                        // 如果是无效任务，刷新左侧单元显示
                        if (resp.getCode() == 3 || resp.getCode() == 4) {
                            // 发送校次刷新事件
                            Platform.runLater(() -> EventBus.getInstance().fireEvent(new RefreshReviseOverviewEvent
                                    (getProofVersionId())));
                        }
                    } else {
                        // Thrown only to reach the shared catch below, so every other non-zero
                        // reply ends in UPLOAD_FAILED with its message logged.
                        throw new IOException(resp.getMessage());
                    }
                }
            } catch (IOException e) {
                updateTaskState(TaskState.UPLOAD_FAILED);
                logger.info("uploadJobId:" + uploadJobId + "任务查询合并状态结果出现错误，将任务置为失败，原因:" + e.getMessage());
                e.printStackTrace();
            }
        } else {
            // 共享联系单上传
            waitForFileProcessFinish();
        }
    }

    /**
     * Asks the server to decompress the uploaded archives, with the same retry rule as
     * finishUploadJob: repeat while the reply is missing or negative other than -2 and the task
     * runs. A non-zero final code becomes DECOMPRESS_FAILED, with the server message when there is
     * one, and zero moves on to polling. A null reply can only remain when the task stopped
     * running, and it leaves the state as it is.
     */
    private void finishDecompressJob() {
        updateTaskState(TaskState.DECOMPRESSING);
        ClientResponse<String> resp = null;
        do {
            try {
                resp = fileSvc.finishDecompressUploadJob(uploadJobId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } while ((resp == null || (resp.getCode() < 0 && resp.getCode() != -2))
                && isTaskRunning());
        if (resp != null && resp.getCode() != 0) {
            if (resp.getMessage() != null && !resp.getMessage().equals("")) {
                updateTaskState(TaskState.DECOMPRESS_FAILED, resp.getMessage());
            } else {
                updateTaskState(TaskState.DECOMPRESS_FAILED);
            }
        } else if (resp != null) {
            waitForFileProcessFinish();
        }
    }

    /**
     * Runs the processing poll on a new thread of its own, independent of run and of the finish
     * thread.
     */
    public void startPollTaskState() {
        new Thread(null, this::waitForFileProcessFinish, "Wait For File Process Thread").start();
    }

    /**
     * Polls the server for the processing status of the typesetting files until all are finished
     * or failed, or the task stops running. Each round sleeps first, maps each file's status to a
     * candidate task state and derives a combined progress. It fires a per-file event once per
     * file, then either ends with a final state or sets an in-between processing state.
     */
    private void waitForFileProcessFinish() {
        updateProgress(0, 100);
        Set<Integer> resIndexSet = new HashSet<>();
        // The default gap between polls is 10000 ms; a zero reply code replaces it with the
        // server's value.
        int pollingTime = 10000;
        ClientResponse<Integer> pollTimeRe = fileSvc.getFileStatusPollTime();
        if(pollTimeRe.getCode() == 0){
            pollingTime = pollTimeRe.getData();
        }
        while (isTaskRunning()) {
            // Sleeping before the first query gives processing a head start, and the check after
            // it lets a pause or cancel during the sleep end the poll without another call.
            Util.sleep(pollingTime, TimeUnit.MILLISECONDS);
            if (!isTaskRunning()) {
                return;
            }
            // 获得所有校样文件的运行id列表
            List<Integer> uploadFileIdList = resources.stream().filter(UploadTaskResource::isTypeSettingFile)
                    .map(UploadTaskResource::getJobFileId).collect(Collectors.toList());
            // Only typesetting files are tracked; a job with none of them is marked finished as
            // soon as the first sleep ends.
            if (uploadFileIdList.isEmpty()) {
                updateTaskState(TaskState.UPLOAD_FINISHED, null);
                break;
            }
            ClientResponse<List<FileProcessStatusJson>> fileStatusRe;
            try {
                fileStatusRe = fileSvc.getFilesProcessStatusAndProgress(uploadFileIdList, false);
            } catch (Exception e) {
                e.printStackTrace();
                logger.warning("可能是网络问题 造成的连接中断" + e.getMessage());
                // A failed call or a non-zero code skips only this round; the loop keeps polling
                // while the task runs.
                continue;
            }
            if (fileStatusRe.getCode() != 0) {
                logger.warning("获取上传的校样文件状态失败(get file process status err) " + fileStatusRe.getMessage());
                continue;
            }

            String info = null;// 更新状态的注释信息
            // Entries are matched to files by position, and resIndex below counts every entry,
            // null ones included, so each index names the same list position from round to round.
            List<FileProcessStatusJson> statusList = fileStatusRe.getData();
            // 是否所有文件都已处理完成或失败
            boolean allFinishedOrFailed = true;
            // 最终的任务状态
            TaskState state = null;
            // 有预检测的文件个数
            int preFlightNum = 0;
            // 有预览图的文件个数
            int previewNum = 0;
            // 取各文件大于0的进度中的最小值作为任务进度
            int progress = statusList.stream().mapToInt(this::progress).filter(i -> i > 0).min().orElse(0);
            // Progress is the smallest positive per-file value, so files that have not started do
            // not hold it at 0. For per-file values 0, 30 and 70 it is 30; it is 0 only if no
            // value is positive.
            updateProgress(progress, 100);

            int resIndex = 0;
            // 该任务下的所有文件已存在数量
            int existFileNum = 0;
            // state and info are overwritten by each failing file in turn, so when several files
            // fail, the last one in the list decides the reported state and message.
            for (FileProcessStatusJson statusAndProgress : statusList) {
                if (statusAndProgress != null) {
                    int status = statusAndProgress.getStatus();
                    if (status == FileProcessStatus.VALIDATE_FAILED.getValue()) {
                        state = TaskState.UPLOAD_VERIFY_FAILED;
                    } else if (status == FileProcessStatus.UPLOAD_FAILED.getValue()) {
                        state = TaskState.UPLOAD_FAILED;
                    } else if (status == FileProcessStatus.NORMALIZE_FAILED.getValue()) {
                        state = TaskState.NORMALIZE_FAILED;
                    } else if (status == FileProcessStatus.GEN_PREVIEW_FAILED.getValue()) {
                        state = TaskState.GENPREVIEW_FAILED;
                    } else if (status == FileProcessStatus.PREFLIGHT_FAILED.getValue()) {
                        state = TaskState.PREFLIGHT_FAILED;
                    } else if (status == FileProcessStatus.CANCELED.getValue()) {
                        state = TaskState.UPLOAD_CANCELED;
                    } else if (status == FileProcessStatus.STATE_ERROR.getValue()) {
                        state = TaskState.UPLOAD_FAILED;
                        info = "该校次不在排版中，无法上传文件";
                    } else if (status == FileProcessStatus.VERSION_NOT_EXIST.getValue()) {
                        state = TaskState.UPLOAD_FAILED;
                        info = "该校次被删除，无法上传文件";
                    } else if (status == FileProcessStatus.FILE_PROCESS_FAILED.getValue()) {
                        state = TaskState.UPLOAD_FAILED;
                    } else if (status == FileProcessStatus.FILE_EXIST.getValue()) {
                        // A duplicate counts as done without setting a failed state; the check
                        // after the loop fails the task only when every entry is a duplicate.
                        info = "有重复文件";
                        existFileNum++;
                    } else if (status != FileProcessStatus.FILE_PROCESS_OVER.getValue()) {
                        // Any status other than the failure ones, the duplicate one or
                        // FILE_PROCESS_OVER means the file is still being processed, which keeps
                        // the poll going.
                        allFinishedOrFailed = false;
                    }

                    int normalizeProgress = statusAndProgress.getNormalizeProgress();
                    int preflightProgress = statusAndProgress.getPreflightProgress();
                    // 进度为-1表示该文件没有此处理步骤
                    if (preflightProgress > -1) {
                        preFlightNum += 1;
                    }
                    if (statusAndProgress.getPreviewProgress() > -1) {
                        previewNum += 1;
                    }
                    // 中间处理完成，但还未全部处理完成的文件发送完成事件
                    if (normalizeProgress == 100 && (preflightProgress == -1 || preflightProgress == 100) && !resIndexSet.contains(resIndex)) {
                        // resIndexSet remembers the positions already announced, so the event
                        // fires once per file across all rounds rather than on every poll. A file
                        // counts as ready when normalize is at 100 and preflight is either absent
                        // (-1) or at 100.
                        resIndexSet.add(resIndex);
                        Platform.runLater(() -> {
                            EventBus.getInstance().fireEvent(new TaskEvent(4, this));
                        });
                    } else if (state == TaskState.UPLOAD_CANCELED && !resIndexSet.contains(resIndex)) {
                        // This check uses the state gathered so far in this round, so once state
                        // is canceled, each later position not yet announced also fires the cancel
                        // event.
                        resIndexSet.add(resIndex);
                        Platform.runLater(() -> {
                            EventBus.getInstance().fireEvent(new TaskEvent(5, this));
                        });
                    }
                }
                resIndex++;
            }
            // An empty status list also passes this test (0 == 0), and since allFinishedOrFailed
            // stays true, it ends the task as UPLOAD_FAILED.
            if (existFileNum == statusList.size()) {
                state = TaskState.UPLOAD_FAILED;
            }
            // When every file is done or failed the poll ends: UPLOAD_FINISHED if no failure was
            // seen, otherwise the last failure state, together with any info message.
            if (allFinishedOrFailed) {
                updateTaskState(state == null ? TaskState.UPLOAD_FINISHED : state, info);
                break;
            } else if (state != null) {
                // A failure while other files are still running is reported, but the poll goes on,
                // so the state can change again in the next round.
                updateTaskState(state);
            } else {
                // 没有失败状态时，根据进度确定当前处理阶段
                // 获取进度的状态界限
                int firstLimit = 25;
                // Progress is split into phases. With preflight and preview present, below 25 is
                // normalizing, 25 to 49 is preflighting, and 50 and up is preview. Without
                // preflight the limits are 40/100, without preview 50/100, and without both
                // 100/100, so the task stays NORMALIZING. These match the weights in progress:
                // with no preflight, a fully normalized file scores 40.
                int secondLimit = 50;
                // 没有需要预检测的文件
                if (preFlightNum == 0) {
                    firstLimit = 40;
                    secondLimit = 100;
                }
                // 没有需要生成预览图的文件
                if (previewNum == 0) {
                    // firstLimit is 40 here only when preflight was also absent, so this tells the
                    // both-absent case (100) apart from the preview-only-absent case (50).
                    firstLimit = firstLimit == 40 ? 100 : 50;
                    secondLimit = 100;
                }
                if (progress < firstLimit) {
                    updateTaskState(TaskState.NORMALIZING);
                } else if (progress < secondLimit) {
                    // Type-compare tasks skip the preflight label even when some file has
                    // preflight progress.
                    if(taskParam instanceof UploadTypeCompareTaskParam){
                        // 大版样直接显示生成预览图状态
                        updateTaskState(TaskState.GENERATING_PREVEW_IMAGES);
                    }else{
                        updateTaskState(preFlightNum > 0 ? TaskState.PREFLIGHTING : TaskState.GENERATING_PREVEW_IMAGES);
                    }
                } else {
                    updateTaskState(TaskState.GENERATING_PREVEW_IMAGES);
                }
            }
        }
    }

    /**
     * Combines one file's step progresses into a value from 0 to 100, where a step is absent when
     * its value is -1. Weights are normalize 40% and preview 60% without preflight, 50/50
     * normalize and preflight without preview, normalize alone scaled to 10% without both, and
     * otherwise 25/25/50. Example: normalize 100, preflight -1, preview 50 gives 40 + 30 = 70. A
     * null status counts as 0.
     */
    private int progress(FileProcessStatusJson statusAndProgress) {
        if (statusAndProgress == null) {
            return 0;
        } else {
            int normalizeProgress = statusAndProgress.getNormalizeProgress();
            int preflightProgress = statusAndProgress.getPreflightProgress();
            int previewProgress = statusAndProgress.getPreviewProgress();
            if (preflightProgress < 0 && previewProgress > 0) {
                return (int) (normalizeProgress * 0.4 + previewProgress * 0.6);
            } else if (preflightProgress > 0 && previewProgress < 0) {
                return (int) (normalizeProgress * 0.5 + preflightProgress * 0.5);
            } else if (preflightProgress < 0 && previewProgress < 0) {
                return (int) (normalizeProgress * 0.1);
            } else {
                return (int) (normalizeProgress * 0.25 + preflightProgress * 0.25 + previewProgress * 0.5);
            }
        }
    }

    /**
     * Creates the server job, binds server ids to resources, and returns true only when both
     * worked. Share jobs send the path, name and share root of each file. Other jobs first refresh
     * the config and send size and piece count. On success the reply holds the job id followed by
     * one file id per resource in list order. For example, 3 resources need [job, f1, f2, f3]; any
     * other length fails the task.
     */
    private boolean createUploadJob() {
        int proofVersionId = getProofVersionId();
        int componentId = getComponentId();
        long bookId = getBookId();
        boolean isAutoSign = getIsAutoSign();

        // 创建上传作业
        if (shareUpload) {
            // 共享上传
            List<UploadShareFileInfoJson> files = new ArrayList<>();
            for (UploadTaskResource resource : resources) {
                files.add(new UploadShareFileInfoJson(resource.getFileRelativePath(), resource.getFileName(),
                        resource.getShareRootId(), resource.isTypeSettingFile()));
            }
            try {
                ClientResponse<List<Integer>> resp = fileSvc.createUploadFileShareJob(bookId, componentId,
                        proofVersionId, isAutoSign, files);

                if (resp.getCode() != 0) {
                    logger.info("创建上传作业失败 code:" + resp.getCode() + ",message:" + resp.getMessage() + ""
                            + " rootDisplayName:" + rootDisplayName);
                    // 如果是无效任务，刷新左侧显示
                    if (resp.getCode() == 3 || resp.getCode() == 2) {
                        // Codes 2 and 3 post a refresh of the overview for this proof version, on
                        // both the share and the non-share path.
                        Platform.runLater(() ->
                        {
                            EventBus.getInstance().fireEvent(new RefreshReviseOverviewEvent(proofVersionId));
                        });
                    }
                    // The state changes to failed only when the server sent a message; with no
                    // message the method still returns false but leaves the state as it was.
                    if (resp.getMessage() != null && !resp.getMessage().equals("")) {
                        updateTaskState(TaskState.UPLOAD_FAILED, resp.getMessage());
                    }
                    return false;
                } else {
                    logger.info("创建上传作业成功 uploadJobId:" + uploadJobId + "，rootDisplayName:" + rootDisplayName);
                    // 得到服务端返回的数据
                    List<Integer> jobAndFileIdList = resp.getData();

                    if (jobAndFileIdList == null || jobAndFileIdList.size() != resources.size() + 1) {
                        // 上传的任务或者文件不存在
                        updateTaskState(TaskState.UPLOAD_FAILED);
                        return false;
                    }
                    // 得到服务端返回的上传作业id
                    uploadJobId = jobAndFileIdList.get(0);
                    // 给每个待上传资源分别设置对应的运行id
                    Iterator<UploadTaskResource> resIter = resources.iterator();
                    // The sublist after the job id is walked alongside the resource iterator; the
                    // length check above ensures next() never runs out.
                    for (int jobFileId : jobAndFileIdList.subList(1, jobAndFileIdList.size())) {
                        resIter.next().setJobFileId(jobFileId);
                    }
                    // Only the share path moves to NORMALIZING on success; the other path leaves
                    // the task in UPLOADING.
                    updateTaskState(TaskState.NORMALIZING);
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                logger.info("创建上传作业失败 接口执行有问题，报错信息:" + e.getMessage());
                updateTaskState(TaskState.UPLOAD_FAILED, "创建上传任务失败");
                return false;
            }
        } else {
            // 分发文件上传或者大版样文件上传
            getFileUploadConfigFromServer();
            // The server config, when fetched, replaces the cached one before the piece size is
            // read, so the piece counts sent here and the pieces cut later in uploadResource use
            // the same size. For example, 512 KB gives pieces of 524288 bytes.
            FileUploadConfig uploadCfg = getUploadCfg();
            int pieceSize = uploadCfg.getFilePieceSizeInKB() * 1024;

            List<UploadFileInfoJson> files = new ArrayList<>();
            for (UploadTaskResource resource : resources) {
                // Decompression is requested only for compressed files of proof and type-compare
                // tasks.
                boolean needDecompress = (taskParam instanceof UploadProofFileTaskParam
                        || taskParam instanceof UploadTypeCompareTaskParam) && resource.isCompressFile();
                files.add(new UploadFileInfoJson(resource.getFileRelativePath(), resource.getFileSize(),
                        resource.getFile().getName(), resource.isTypeSettingFile(), resource.getPieceCount(pieceSize),needDecompress));
            }

            try {
                ClientResponse<List<Integer>> resp = fileSvc.createUploadJob(componentId, proofVersionId, bookId,
                        files);
                if (resp.getCode() != 0) {
                    // 无效任务处理
                    if (resp.getCode() == 3 || resp.getCode() == 2) {
                        Platform.runLater(() -> {
                            EventBus.getInstance().fireEvent(new RefreshReviseOverviewEvent(proofVersionId));
                        });
                    }
                    if (resp.getMessage() != null && !resp.getMessage().equals("")) {
                        updateTaskState(TaskState.UPLOAD_FAILED, resp.getMessage());
                    }
                } else {
                    // 得到服务端返回的数据
                    List<Integer> jobAndFileIdList = resp.getData();
                    if (jobAndFileIdList == null || jobAndFileIdList.size() != resources.size() + 1) {
                        updateTaskState(TaskState.UPLOAD_FAILED);
                    } else {
                        // 得到服务端返回的上传作业id
                        uploadJobId = jobAndFileIdList.get(0);
                        // 给每个待上传资源分别设置对应的运行id
                        Iterator<UploadTaskResource> resIter = resources.iterator();
                        for (int jobFileId : jobAndFileIdList.subList(1, jobAndFileIdList.size())) {
                            resIter.next().setJobFileId(jobFileId);
                        }
                        return true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                updateTaskState(TaskState.UPLOAD_FAILED, "创建上传任务失败");
            }
            // Every non-success route of the non-share path ends here, whether or not a state was
            // set.
            return false;
        }
    }

    /**
     * Auto-sign applies only to share-file parameters; every other kind sends false.
     */
    private boolean getIsAutoSign() {
        if (taskParam instanceof UploadShareFileTaskParam) {
            UploadShareFileTaskParam param = (UploadShareFileTaskParam) taskParam;
            return param.getIsAutoSign();
        } else {
            return false;
        }
    }

    /**
     * Best effort: a failed call or a non-zero code keeps the current config, and the error is
     * only logged.
     */
    private void getFileUploadConfigFromServer() {
        try {
            ClientResponse<FileUploadConfig> resp = fileSvc.getFileUploadConfig();
            if (resp != null && resp.getCode() == 0) {
                uploadCfg = resp.getData();
            }
        } catch (Exception e) {
            logger.warning("getFileUploadConfigFromServer failed. errMsg=" + e.getMessage());
        }
    }

    /**
     * Takes the proof version id from whichever parameter kind carries one; material tasks and
     * unlisted kinds give 0.
     */
    private int getProofVersionId() {
        if (taskParam instanceof UploadMaterialTaskParam) {
            return 0;
        } else if(taskParam instanceof UploadTypeCompareTaskParam){
            UploadTypeCompareTaskParam param = (UploadTypeCompareTaskParam) taskParam;
            return param.getProofVersionId();
        }else if (taskParam instanceof UploadProofFileTaskParam) {
            UploadProofFileTaskParam param = (UploadProofFileTaskParam) taskParam;
            return param.getProofVersionId();
        } else if (taskParam instanceof UploadShareFileTaskParam) {
            UploadShareFileTaskParam param = (UploadShareFileTaskParam) taskParam;
            return param.getProofVersionId();
        } else {
            return 0;
        }
    }

    /**
     * Component id from type-compare, proof or share parameters; 0 for any other kind, material
     * tasks included.
     */
    private int getComponentId() {
        if(taskParam instanceof UploadTypeCompareTaskParam){
            return ((UploadTypeCompareTaskParam) taskParam).getComponentId();
        }else if (taskParam instanceof UploadProofFileTaskParam) {
            UploadProofFileTaskParam param = (UploadProofFileTaskParam) taskParam;
            return param.getComponentId();
        } else if (taskParam instanceof UploadShareFileTaskParam) {
            UploadShareFileTaskParam param = (UploadShareFileTaskParam) taskParam;
            return param.getComponentId();
        } else {
            return 0;
        }
    }

    /**
     * Book id exists only on material and share parameters; the other kinds send 0.
     */
    private long getBookId() {
        if (taskParam instanceof UploadMaterialTaskParam) {
            UploadMaterialTaskParam param = (UploadMaterialTaskParam) taskParam;
            return param.getBookId();
        } else if (taskParam instanceof UploadShareFileTaskParam) {
            UploadShareFileTaskParam param = (UploadShareFileTaskParam) taskParam;
            return param.getBookId();
        } else {
            return 0L;
        }
    }

    /**
     * Blocks until this resource is fully uploaded, fails, or the task stops. It starts min(piece
     * count, maxThreadCount) pooled threads, each delayed by its index times threadStartDelay
     * seconds, and all of them draw pieces from the same resource. Example: 5 pieces, at most 3
     * threads and a 2-second delay give threads starting at 0, 2 and 4 seconds.
     */
    @Override
    protected void processResource(UploadTaskResource resource) {
        FileUploadConfig uploadCfg = getUploadCfg();
        int pieceSize =uploadCfg.getFilePieceSizeInKB()* 1024;
        int maxThreadCount = uploadCfg.getMaxThreadCount();// 最大并发线程数
        int threadStartDelay = uploadCfg.getThreadStartDelay();// 各线程启动时间间隔(秒)
        // 线程数不超过文件的piece个数
        int threadCount = Math.min(resource.getPieceCount(pieceSize), maxThreadCount);
        logger.info("为一个资源文件，开启多个上传文件片的线程，线程数:" + threadCount + " uploadJobFileId:" + resource
                .getJobFileId());
        // A fresh lock for each resource; each thread notifies it when its upload loop ends, which
        // wakes the wait below to check again.
        Object resourceLock = new Object();
        for (int i = 0; i < threadCount; i++) {
            int waitSeconds = i * threadStartDelay;
            uploadPieceThreadPool.submit(() -> {
                Util.sleep(waitSeconds, TimeUnit.SECONDS);
                // A thread whose delay ends after the resource is already done skips the work and
                // sends no notify.
                if (!resource.isTransferFinished()) {
                    logger.info("上传文件片线程开始执行， uploadJobFileId:" + resource.getJobFileId());
                    uploadResource(resource);
                    synchronized (resourceLock) {
                        logger.info("上传文件片线程结束上传片， uploadJobFileId:" + resource.getJobFileId());
                        resourceLock.notifyAll();
                    }
                }
            });
        }
        // 等待所有资源传输完成或者暂停
        logger.info("uploadJobFileId:" + resource.getJobFileId() + "等待所有片传输完成or失败，或者任务暂停");
        synchronized (resourceLock) {
            // The wait has no timeout, so only a notify from a finishing piece thread makes it
            // check these conditions again.
            while (isTaskRunning() && !resource.isAllPieceUploaded() && !resource.isFailed()) {
                try {
                    logger.info("uploadJobFileId:" + resource.getJobFileId() + "传输还未结束");
                    resourceLock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        logger.info("uploadJobFileId:" + resource.getJobFileId() + "所有片传输完成or失败，或者任务暂停了，继续执行下面的方法");
    }

    /**
     * Uses the curl-based uploader whenever isSupported reports true, passing the config's
     * low-speed limit and timeout; otherwise it falls back to the HttpClient uploader.
     */
    private FilePieceUploader createUploadImpl() {
        if (LibCurlFilePieceUploader.isSupported()) {
            FileUploadConfig uploadCfg = getUploadCfg();
            logger.info("create LibCurlFilePieceUploader");
            return new LibCurlFilePieceUploader(uploadCfg.getCurlLowSpeedLimit(), uploadCfg.getCurlLowSpeedTimeOut());
        } else {
            logger.info("create HttpClientFilePieceUploader");
            return new HttpClientFilePieceUploader();
        }
    }

    /**
     * Body of one piece thread; it sends the resource's unfinished pieces one at a time until none
     * is left, the task stops running, or a piece reaches maxFailCount. A reply with the
     * VALIDATE_FAILED or UPLOAD_FAILED code, or an IOException, puts the piece back to WAITING. A
     * negative code fails the whole task, and any other code marks the piece UPLOADED. The finally
     * block always stops the resource's transfer and closes any uploader still held.
     */
    private void uploadResource(UploadTaskResource resource) {
        resource.transferStart();
        logger.info("上传文件片线程通过HTTP开始上传片， uploadJobFileId:" + resource.getJobFileId());

        FileUploadConfig uploadCfg = getUploadCfg();
        int maxFailCount = uploadCfg.getMaxFailCount();
        int pieceSize = uploadCfg.getFilePieceSizeInKB()* 1024;
        // 只有使用单独连接时，才会在每片传输完后断开连接
        boolean closeConnectionAfterEveryPiece = uploadCfg.isUseSeparateConnection() && uploadCfg
                .isCloseConnectionAfterEveryPiece();
        // 文件片上传器，按需创建
        FilePieceUploader filePieceUploader = null;
        try {
            // 获取下一个piece，如果为null则表示所有piece上传完毕
            FilePiece piece;
            // getNextUnFinishedPiece returns null once no piece is left to send, which ends the
            // loop.
            while (isTaskRunning() && (piece = resource.getNextUnFinishedPiece(pieceSize)) != null) {
                try {
                    // Created lazily, and again after each close, so a thread that finds no piece
                    // never opens a connection.
                    if (filePieceUploader == null) {
                        filePieceUploader = createUploadImpl();
                    }
                    logger.info("上传文件片" + piece.getPieceIndex() + "， uploadJobFileId:" + resource.getJobFileId());
                    int pieceCount = resource.getPieceCount(pieceSize);
                    // 上传该piece
                    ClientResponse<String> resp = filePieceUploader.doUpload(uploadJobId, resource, piece, pieceCount);
                    logger.info("uploadJobFileId:" + resource.getJobFileId() + "上传文件片" + piece.getPieceIndex() + "返回结果，code"
                            + ":" + resp.getCode() + "，message:" + resp.getMessage());
                    // These two FileProcessStatus values, used here as reply codes, reject only
                    // this piece, so it is retried rather than failing the task.
                    if (resp.getCode() == FileProcessStatus.VALIDATE_FAILED.getValue()
                            || resp.getCode() == FileProcessStatus.UPLOAD_FAILED.getValue()) {
                        logger.info("uploadJobFileId:" + resource.getJobFileId() + "上传文件片" + piece.getPieceIndex()
                                + "失败，重置该片状态为等待");
                        // Uploaders that count progress while streaming (progressAfterPieceUpload
                        // false) have already added this piece's bytes, so they are taken back
                        // from the resource total.
                        if (!filePieceUploader.progressAfterPieceUpload()) {
                            resource.increaseTransfered(-piece.getTransfered());
                            updateProgress();
                        }
                        // 设状态为等待
                        piece.setState(FilePiece.PieceState.WAITING);
                        // With XOR masking on, a retried piece gets a new random mask instead of
                        // the one it was last sent with.
                        if (uploadCfg.isXorData()) {
                            piece.setXorMask(createRandomMask());
                        }
                        // 设置重置失败的次数
                        if (piece.increaseFailCount(maxFailCount)) {
                            logger.info("uploadJobFileId:" + resource.getJobFileId() + "上传文件片" + piece.getPieceIndex()
                                    + "失败，重置次数太多，任务失败");
                            // 设置任务重新开始标记
                            canRetryUpload = true;
                            updateTaskState(TaskState.UPLOAD_FAILED, "上传文件重置次数太多，任务失败");
                            break;
                        }
                        if (closeConnectionAfterEveryPiece) {
                            filePieceUploader.close();
                            filePieceUploader = null;
                        }
                    } else if (resp.getCode() < 0) {
                        // 服务端未查询到该上传任务
                        updateTaskState(TaskState.UPLOAD_FAILED, "未查询到上传任务，可能由于服务器更新所致，请重新上传");
                        // A negative code is taken to mean the server has no such job, so the
                        // whole task fails and this thread returns without changing the piece.
                        return;
                    } else {
                        // Uploaders that count only after a piece completes add its full size now;
                        // the HttpClient uploader skips this because ResourceInputStream has
                        // already counted the bytes.
                        if (filePieceUploader.progressAfterPieceUpload()) {
                            piece.increaseTransfered(piece.getPieceSize());
                            resource.increaseTransfered(piece.getPieceSize());
                            updateProgress();
                        }
                        logger.info("uploadJobFileId:" + resource.getJobFileId() + "上传文件片" + piece.getPieceIndex() +
                                "上传成功");
                        piece.setState(FilePiece.PieceState.UPLOADED);
                        // 如果需要设置每次上传完都断开网络连接
                        if (closeConnectionAfterEveryPiece) {
                            filePieceUploader.close();// 断开网络连接
                            filePieceUploader = null;
                        }
                        // The mask is dropped once the piece is stored on the server.
                        piece.setXorMask(null);
                    }

                    // 如果当前任务的状态发生改变，则不再继续进行当前任务的上传工作
                    TaskState taskState = getTaskState();
                    // Checked after every piece, so a pause or cancel stops this thread between
                    // pieces and leaves the cleanup to the finally block.
                    if (taskState == TaskState.UPLOAD_CANCELED || taskState == TaskState.UPLOAD_PAUSED) {
                        logger.info("uploadJobFileId:" + resource.getJobFileId() + "上传被取消或暂停，停止传输");
                        // 在此处进行退出，认为该任务已经被暂停或取消，在finally中进行收尾工作
                        return;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // Same rollback as for a rejected piece. The interrupt check below lets an
                    // interrupted thread leave without counting a failure.
                    if (!filePieceUploader.progressAfterPieceUpload()) {
                        resource.increaseTransfered(-piece.getTransfered());
                        updateProgress();
                    }
                    if (uploadCfg.isXorData()) {
                        piece.setXorMask(createRandomMask());
                    }
                    logger.info("uploadJobFileId:" + resource.getJobFileId() + "，piece:" + piece.getPieceIndex() +
                            "传输过程中发生IO错误，重新开始上传");
                    piece.setState(FilePiece.PieceState.WAITING);

                    // 线程被中断则退出
                    if (Thread.currentThread().isInterrupted()) {
                        return;
                    }

                    if (piece.increaseFailCount(maxFailCount)) {
                        logger.info("uploadJobFileId:" + resource.getJobFileId() + "，piece:" + piece.getPieceIndex() +
                                "传输过程中发生IO错误次数太多，上传失败");
                        canRetryUpload = true;
                        updateTaskState(TaskState.UPLOAD_FAILED, "传输过程中发生IO错误次数太多，上传失败");
                    }
                    if (closeConnectionAfterEveryPiece) {
                        filePieceUploader.close();// 断开网络连接
                        filePieceUploader = null;
                    }
                }
            }
        } catch (InterruptedException e) {
            // 线程被打断，退出
            logger.info("uploadJobFileId:" + resource.getJobFileId() + "上传被打断");
        } catch (Exception e) {
            // Any other exception fails the whole task with a generic message.
            e.printStackTrace();
            logger.info("uploadJobFileId:" + resource.getJobFileId() + "上传过程中失败，原因:" + e.getMessage());
            updateTaskState(TaskState.UPLOAD_FAILED, "传输文件出错");
        } finally {
            resource.transferStopped();
            if (filePieceUploader != null) {
                filePieceUploader.close();
            }
        }
    }

    /**
     * Builds a fresh mask from the 32 hex digits of a random UUID with its dashes removed.
     */
    private byte[] createRandomMask() {
        return Util.decodeHexString(UUID.randomUUID().toString().replace("-", ""));
    }

    @Override
    public boolean isUpload() {
        return true;
    }

    @Override
    public String getNamePrefix() {
        return "U";
    }

    /**
     * Wraps one piece's input stream for the HttpClient uploader. As bytes are read it XORs them
     * with the piece mask when there is one and adds each count to both the piece and the resource
     * totals. It ends the stream early once the task is paused or canceled.
     */
    class ResourceInputStream extends FilterInputStream {
        private final UploadTaskResource resource;
        private final FilePiece piece;
        private final byte[] mask;
        private final int maskLen;
        /**
         * Bytes read so far; keeps the mask position continuous across calls to either read
         * method.
         */
        private int readCount = 0;
        /**
         * Set by close; any later read returns -1, so the request body ends there.
         */
        private boolean closed = false;

        ResourceInputStream(FilePiece piece, UploadTaskResource resource, byte[] mask) throws IOException {
            super(piece.getPieceInputStream());
            this.piece = piece;
            this.resource = resource;
            this.mask = mask;
            // maskLen is 0 when there is no mask; the modulo that uses it runs only when a mask
            // exists.
            this.maskLen = mask == null ? 0 : mask.length;
        }

        public int read() throws IOException {
            if (closed) {
                return -1;
            }
            int r = in.read();
            if (r != -1) {
                if (mask != null) {
                    r = r ^ mask[readCount % maskLen];
                }
                readCount++;
                progress(1);
            }
            return r;
        }

        public int read(byte b[], int off, int len) throws IOException {
            if (closed) {
                return -1;
            }
            int r = super.read(b, off, len);
            if (r != -1) {
                if (mask != null) {
                    for (int i = 0; i < r; i++) {
                        // Adding readCount keeps the mask aligned across calls. Example: with a
                        // 16-byte mask, readCount 14 and 4 bytes read, the bytes use mask[14],
                        // mask[15], mask[0] and mask[1].
                        b[i + off] = (byte) (b[i + off] ^ mask[(i + readCount) % maskLen]);
                    }
                }
                readCount += r;
                progress(r);
            }
            return r;
        }

        /**
         * Checks the task state on every read. On pause or cancel it closes the stream so the next
         * read returns -1, but it still counts the bytes just read.
         */
        private void progress(long size) throws IOException {
            TaskState taskState = UploadResourceTask.this.getTaskState();
            if (taskState == TaskState.UPLOAD_CANCELED || taskState == TaskState.UPLOAD_PAUSED) {
                close();
            }
            resource.increaseTransfered(size);
            piece.increaseTransfered(size);
            UploadResourceTask.this.updateProgress();
        }

        /**
         * Idempotent: the wrapped stream is closed at most once, whether close comes from progress
         * or from try-with-resources.
         */
        public void close() throws IOException {
            if (!closed) {
                super.close();
                closed = true;
            }
        }
    }

    /**
     * Sends one piece and returns the server reply. progressAfterPieceUpload tells uploadResource
     * who counts progress: true means the caller adds the whole piece size after a good reply.
     * False means the bytes were counted while streaming and must be taken back on failure. close
     * releases any connection the uploader holds.
     */
    interface FilePieceUploader {
        ClientResponse<String> doUpload(int uploadJobId, UploadTaskResource resource, FilePiece piece, int
                pieceCount) throws
                IOException, InterruptedException;

        boolean progressAfterPieceUpload();

        void close();
    }

    /**
     * Sends pieces through the OpFileApiService of either the default factory or a factory of its
     * own that has a separate HttpClient.
     */
    class HttpClientFilePieceUploader implements FilePieceUploader {
        /**
         * Chosen once, when the uploader is built, from the config at that moment.
         */
        private ServiceFactory serviceFactory = getServiceFactory();

        /**
         * With useSeparateConnection, builds a derived factory whose HttpClient copies the default
         * proxy and cookie store, does not retry automatically, and uses a
         * BasicHttpClientConnectionManager, which manages a single connection. Otherwise the
         * default factory is shared.
         */
        private ServiceFactory getServiceFactory() {
            ServiceFactory defServiceFactory = ServiceFactory.defaultInstance();
            if (getUploadCfg().isUseSeparateConnection()) {
                // 创建新的ServiceFactory，使用单独的HttpClient，沿用默认的代理和cookies
                HttpHost proxy = null;
                InetSocketAddress address = defServiceFactory.getProxyInetSocketAddress();
                if (address != null) {
                    proxy = new HttpHost(address.getHostString(), address.getPort());
                }
                HttpClientBuilder httpClientBuilder = HttpClientBuilder.create()
                        .useSystemProperties().disableAutomaticRetries();

                httpClientBuilder.setProxy(proxy);
                // Reusing the cookie store means cookies held by the default client are also sent
                // with piece requests.
                CookieStore cookieStore = defServiceFactory.getCookieStore();
                if (cookieStore != null) {
                    httpClientBuilder.setDefaultCookieStore(cookieStore);
                }
                httpClientBuilder.setConnectionManager(new BasicHttpClientConnectionManager());
                ServiceFactory serviceFactory = defServiceFactory.derive(defServiceFactory.getTarget());
                serviceFactory.setHttpClient(httpClientBuilder.build());
                return serviceFactory;
            } else {
                return defServiceFactory;
            }
        }

        public HttpClientFilePieceUploader() {

        }

        @Override
        public ClientResponse<String> doUpload(int uploadJobId, UploadTaskResource resource, FilePiece piece,
                                               int pieceCount)
                throws IOException, InterruptedException {
            // The mask is sent as hex alongside the masked body, or as an empty string when there
            // is none.
            byte[] mask = piece.getXorMask();
            OpFileApiService fileSvc = serviceFactory.getServiceImpl(OpFileApiService.class);
            // try-with-resources closes the piece stream after each request, whether it returned
            // or threw.
            try (ResourceInputStream resInputStream = new ResourceInputStream(piece, resource, mask)) {
                ClientResponse<String> resp = fileSvc.uploadFilePiece(true, uploadJobId,
                        resource.getJobFileId(), piece.getPieceIndex(), piece.getStartOffset(),
                        piece.getPieceSize(), pieceCount, mask == null ? "" : Util.toHexString(mask),
                        resInputStream, piece.getPieceMD5InputStream());
                return resp;
            }
        }

        @Override
        public boolean progressAfterPieceUpload() {
            // False because ResourceInputStream counts bytes as they are read.
            return false;
        }

        @Override
        public void close() {
            // Only a derived factory's client is closed, leaving the shared default client open.
            // The field is then nulled, so a later close does nothing.
            if (serviceFactory != null && serviceFactory != ServiceFactory.defaultInstance()) {
                try {
                    serviceFactory.getHttpClient().close();
                    serviceFactory = null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Asks the server to cancel the job. A zero reply sets UPLOAD_CANCELED and posts the cancel
     * event on the JavaFX thread; a failed reply or an IOException marks the task failed instead.
     */
    public void requestTaskCancel() {
        try {
            ClientResponse<String> resp = fileSvc.cancelFileUploadJob(uploadJobId);
            if (resp != null && resp.getCode() == 0) {
                updateTaskState(TaskState.UPLOAD_CANCELED);
                Platform.runLater(() -> {
                    EventBus.getInstance().fireEvent(new TaskEvent(5, this));
                });
            } else {
                updateTaskState(TaskState.UPLOAD_FAILED);
            }
        } catch (IOException e) {
            e.printStackTrace();
            updateTaskState(TaskState.UPLOAD_FAILED);
        }
    }

    /**
     * Redo is offered only for proof and type-compare tasks whose state allows it; a null state
     * gives false.
     */
    @Override
    public boolean canRedo() {
        TaskState taskState = getTaskState();
        return taskState != null && taskState.canRedo() && (getTaskParam() instanceof UploadProofFileTaskParam
                || getTaskParam() instanceof UploadTypeCompareTaskParam);
    }

    public boolean canRetryUpload() {
        return this.canRetryUpload;
    }

    /**
     * Shows dialogs, so it must be called on the JavaFX thread. It asks the server whether the job
     * can be redone, checks the book, component and proof version, confirms with the user, and
     * resubmits the job when one exists. It then resets the resources and puts the task back to
     * UPLOAD_NOT_STARTED so it can run again.
     */
    @Override
    public void redo(Window window) {

        // Keys are the job file id when the resource has one and the file name otherwise, so the
        // map mixes Integer and String keys; each value is that file's MD5.
        Map<Object, String> fileIdMd5Map = new HashMap<>();
        for (UploadTaskResource uploadTaskResource : resources) {
            if (uploadTaskResource.getJobFileId() != null) {
                fileIdMd5Map.put(uploadTaskResource.getJobFileId(), uploadTaskResource.getMd5());
            } else {
                fileIdMd5Map.put(uploadTaskResource.getFile().getName(), uploadTaskResource.getMd5());
            }
        }

        TaskParam taskParam = this.getTaskParam();
        ClientResponse<RedoUploadJobCheckResult> resp = fileSvc.redoUploadJobCheck(this.uploadJobId, getComponentId(),
                fileIdMd5Map);


        // A missing reply shows a generic message, and a non-zero code shows the server's message.
        if (resp != null && resp.getCode() == 0) {
            RedoUploadJobCheckResult checkResult = resp.getData();
            if (checkResult.getBookName() == null || checkResult.getComponentName() == null) {
                FXUtil.showAlert(Alert.AlertType.ERROR, window, GlobalVars.replaceCustomName("没有找到上传文件的书刊或${selfDefinedComponent}！"));
                return;
            }

            if (checkResult.getProofVersionName() == null) {
                FXUtil.showAlert(Alert.AlertType.ERROR, window, "没有找到可上传文件的校次！");
                return;
            }

            // Redo is allowed only while the target proof version is in TYPESETTING or
            // BEFORE_TYPESETTING.
            if (checkResult.getProofVersionStatus() != ComponentState.TYPESETTING.getValue() && checkResult
                    .getProofVersionStatus() != ComponentState.BEFORE_TYPESETTING.getValue()) {
                FXUtil.showAlert(Alert.AlertType.ERROR, window, checkResult.getBookName() + " / " + checkResult
                        .getComponentName() + " / " + checkResult.getProofVersionName() + "没有校次处于排版状态!");
                return;
            }

            List<Integer> filesNeedToReUpload = checkResult.getFilesToUpload();

            CheckBox reUploadFilesCheckBox = new CheckBox("重新上传文件");
            reUploadFilesCheckBox.setSelected(true);
            // Shown only when a job exists and the server lists no files to upload. When hidden it
            // stays selected, so in every other case files are re-uploaded.
            reUploadFilesCheckBox.setVisible(this.uploadJobId > 0 && filesNeedToReUpload.isEmpty());
            // Unmanaged while hidden, so the dialog reserves no space for it.
            reUploadFilesCheckBox.setManaged(reUploadFilesCheckBox.isVisible());

            VBox contentBox = new VBox(10, new Label("重新处理后, 审校文件将保存在 \"" + checkResult
                    .getBookName() + " / " + checkResult.getComponentName() + " / " + checkResult
                    .getProofVersionName() + "\", 您确定要重新处理吗?"), reUploadFilesCheckBox);

            boolean r = FXUtil.showConfirm(window, "", contentBox);
            if (!r) {
                return;
            }

            boolean reUploadFiles = reUploadFilesCheckBox.isSelected();

            // 提交重新上传
            if (this.uploadJobId > 0) {
                // File info is resent with piece counts from the current config; here
                // decompression is flagged only for proof-file parameters.
                int pieceSize = getUploadCfg().getFilePieceSizeInKB() * 1024;
                // 已创建上传作业时，提交各文件信息
                Map<Integer, UploadFileInfoJson> uploadJobFileIdSizeMap = new HashMap<>();
                for (UploadTaskResource resource : resources) {
                    uploadJobFileIdSizeMap.put(resource.getJobFileId(),
                            new UploadFileInfoJson(resource.getFileRelativePath(), resource.getFileSize(),
                                    resource.getFile().getName(), resource.isTypeSettingFile(),
                                    resource.getPieceCount(pieceSize),taskParam instanceof UploadProofFileTaskParam
                                    && resource.isCompressFile() ));
                }
                ClientResponse<String> resp1 = fileSvc.redoUploadJob(this.uploadJobId, checkResult
                        .getProofVersionId(), reUploadFiles, uploadJobFileIdSizeMap);
                // A failed resubmission returns before any local state changes.
                if (resp1 == null || resp1.getCode() != 0) {
                    FXUtil.showAlert(Alert.AlertType.ERROR, window, "提交重新处理失败！");
                    return;
                }
            }

            // 更新当前上传任务参数
            UploadProofFileTaskParam param = (UploadProofFileTaskParam) this.getTaskParam();
            // The parameter takes the proof version id returned by the check, so later calls use
            // that version.
            param.setProofVersionId(checkResult.getProofVersionId());

            // All resources are reset in this pass whether or not files are re-sent; only the
            // re-send case also clears their finished pieces.
            for (UploadTaskResource res : resources) {
                res.resetForRedoUploadJob(reUploadFiles);
                if (reUploadFiles) {
                    // its pieces are sent again too
                    res.setFinishedPieces(Collections.emptySet());
                }
            }

            // Marks the redo so that the next run does not overwrite these piece states with the
            // server's stored progress.
            this.reUploading = true;
            updateTaskState(TaskState.UPLOAD_NOT_STARTED);

        } else {
            FXUtil.showAlert(Alert.AlertType.ERROR, window, (resp == null) ?
                    "重新上传操作失败!" : resp.getMessage());
        }
    }

    public boolean isShareUpload() {
        return shareUpload;
    }
}
