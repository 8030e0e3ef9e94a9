/*
 * Runs a font-to-path conversion as a client task. run hands the work to a shared background
 * thread, which submits a conversion job for each resource through Font2PathService. It then polls
 * OpFileApiService for the job's status until every entry is done or the task stops running. Each
 * poll result is folded into one 0–100 progress value and a TaskState, and state changes are sent
 * as TaskEvents fired on the JavaFX thread. The task's taskId is overwritten with each resource's
 * id as jobs are submitted, and it is persisted with the resources through saveProperties and
 * loadProperties.
 */
package com.galvovex.cloudplatform.client.ui.common.tasklist.task.font2path;

import com.galvovex.cloudplatform.client.common.event.EventBus;
import com.galvovex.cloudplatform.client.service.ServiceFactory;
import com.galvovex.cloudplatform.client.ui.common.font2path.Font2PathService;
import com.galvovex.cloudplatform.client.ui.common.tasklist.TaskEvent;
import com.galvovex.cloudplatform.client.ui.common.tasklist.task.Task;
import com.galvovex.cloudplatform.client.ui.common.tasklist.task.TaskState;
import com.galvovex.cloudplatform.client.ui.publisher.collect.OpFileApiService;
import com.galvovex.mrp.web.jsonEntity.FileProcessStatusJson;
import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;
import com.galvovex.mrp.web.jsonEntity.enumpackage.FileProcessStatus;
import com.galvovex.mrp.web.jsonEntity.font2path.Font2PathInfoJson;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.application.Platform;

public class Font2PathResourceTask extends Task<Font2PathResourceTaskResource> {
    Font2PathService font2PathService = ServiceFactory.defaultInstance().getServiceImpl(Font2PathService.class);
    private OpFileApiService fileSvc = ServiceFactory.defaultInstance().getServiceImpl(OpFileApiService.class);
    /**
     * Shared by every instance; threads are created on demand and named so that log output can be
     * traced to this work.
     */
    private static final ExecutorService fixedThreadPool = Executors.newCachedThreadPool(
            (r) -> new Thread(r, "Font2Path Process Thread"));
    /**
     * Remote task id; it is set from each resource in turn as jobs are submitted and is used when
     * asking for the converted file size.
     */
    private Integer taskId;
    private boolean skipEvent;
    private String actionName;
    private Integer number;
    private int logId;
	private int comId;

    public int getLogId() {
		return logId;
	}

	public Integer getTaskId() {
        return taskId;
    }

    public void setTaskId(Integer taskId) {
        this.taskId = taskId;
    }
    
    public Font2PathResourceTask() {
    }

    /**
     * Starts in FONT_2_PATH_NOT_STARTED; skipEvent, actionName, comId, number and logId are passed
     * unchanged into every job request.
     */
    public Font2PathResourceTask(String rootDisplayName, List<Font2PathResourceTaskResource> resources, File rootDir,boolean skipEvent,String actionName, int comId, int number,int logId) {
        super(rootDir, rootDisplayName, resources, null);
        this.skipEvent = skipEvent;
        this.actionName = actionName;
        this.comId = comId;
        this.number = number;
        this.logId = logId;
        setTaskState(TaskState.FONT_2_PATH_NOT_STARTED);
    }



    @Override
    protected void processResource(Font2PathResourceTaskResource resource) {

    }

    @Override
    protected void postProcessResource(Font2PathResourceTaskResource resource) {

    }

    /**
     * Fires TaskEvent 17 for finished, 18 for canceled and 19 for any other state that is neither
     * running nor paused, each posted with Platform.runLater so listeners run on the JavaFX
     * thread.
     */
    @Override
    protected void onTaskStateChange(TaskState oldState, TaskState newState) {
        if (newState == TaskState.FONT_2_PATH_FINISH) {
            Platform.runLater(() -> EventBus.getInstance().fireEvent(new TaskEvent(17, this)));
        }
        else if (newState == TaskState.FONT_2_PATH_CANCELED) {
            Platform.runLater(() -> EventBus.getInstance().fireEvent(new TaskEvent(18, this)));
        }
        else if (!(newState.isRunning() || newState.isPaused())) {
            Platform.runLater(() -> EventBus.getInstance().fireEvent(new TaskEvent(19, this)));
        }
    }


    /**
     * Writes the count before the resources so loadProperties can rebuild them by index. A null
     * taskId is saved as "null" and is read back as null.
     */
    @Override
    protected void saveProperties(Properties prop) {
        super.saveProperties(prop);
        prop.setProperty("resourceCount", String.valueOf(resources.size()));
        prop.setProperty("taskId", String.valueOf(taskId)); //远端返回任务id
        int n = 0;
        for (Font2PathResourceTaskResource res : resources) {
            res.saveProperties(prop, n++);
        }

    }

    /**
     * Replaces resources with a fresh list rebuilt for indexes 0 to resourceCount-1; parseInt
     * throws if resourceCount is missing, or if taskId is missing or is neither "null" nor a
     * number.
     */
    @Override
    protected void loadProperties(Properties prop) {
        super.loadProperties(prop);
        String savedTaskId = prop.getProperty("taskId");
        taskId = "null".equals(savedTaskId) ? null : Integer.parseInt(savedTaskId);
        this.resources = new ArrayList<>();
        int resCount = Integer.parseInt(prop.getProperty("resourceCount"));
        for (int i = 0; i < resCount; i++) {
            resources.add(new Font2PathResourceTaskResource(prop, i));
        }
    }


    @Override
    public String getNamePrefix() {
        return "F";
    }

    @Override
    public boolean isUpload() {
        return true;
    }

    /**
     * Returns at once if the task is not running; otherwise the blocking submit-and-poll work
     * moves to the pool so the calling thread is not held.
     */
    @Override
    public void run() {
        logger.info("上传任务开始运行，" + "rootDisplayName:" + rootDisplayName);
        if (!isTaskRunning()) {
            return;
        }
        logger.info("开始转曲");
        startFinishFont2pathTask();
    }

    private void startFinishFont2pathTask() {
        logger.info("Font2pathTaskId:" + taskId + "提交任务查询状态");
        fixedThreadPool.execute(this::finishFont2pathJob);
    }


    /**
     * Resources are handled one after another on a single pool thread. On a null response or code
     * -1 the task is marked failed and the next resource is tried; otherwise polling for that
     * resource blocks until it ends.
     */
    private void finishFont2pathJob() {
        logger.info("taskId:" + taskId + "任务开始查询合并状态，首先置为正在转曲");
        for (Font2PathResourceTaskResource resource : resources) {
            setTaskId(resource.getTaskId());
            Font2PathInfoJson font2PathInfoJson = new Font2PathInfoJson(resource.getTaskId(),
                    resource.getBookFsId(), actionName, number, comId,skipEvent,getLogId());
            ClientResponse<Font2PathInfoJson> resp = font2PathService.createFont2PathJob(font2PathInfoJson);
            if (resp == null || resp.getCode() == -1) {
                updateTaskState(TaskState.FONT_2_PATH_FAILED);
                continue;
            }
            List<Integer> list = new ArrayList<>();
            list.add(resource.getTaskId());////パラメータ追加（ID）
            waitForFileProcessFinish(list);
        }
    }


    /**
     * Polls every pollingTime ms, which is 10000 unless the server returns code 0 with another
     * value, sleeping before each request. Network exceptions and non-zero codes skip that round
     * and poll again.
     */
    private void waitForFileProcessFinish(List<Integer> list) {
        updateProgress(0, 100);
        // Indexes whose finish or cancel event has already been fired, so repeated polls that
        // return the same result fire the event only once.
        Set<Integer> resIndexSet = new HashSet<>();
        logger.info("更新进度0-100");
        int pollingTime = 10000;
        ClientResponse<Integer> pollTimeRe = fileSvc.getFileStatusPollTime();
        if (pollTimeRe.getCode() == 0) {
            pollingTime = pollTimeRe.getData();
        }
        while (isTaskRunning()) {
            try {
                Thread.sleep(pollingTime);
            } catch (Exception e) {
                logger.warning("线程睡眠失败(thread sleep err) " + e);
            }

            // Checked again after the sleep so that a cancel during the wait does not trigger
            // another request.
            if (!isTaskRunning()) {
                return;
            }
            ClientResponse<List<FileProcessStatusJson>> fileStatusRe;
            try {
                fileStatusRe = fileSvc.getFilesProcessStatusAndProgress(list, true);
            } catch (Exception e) {
                e.printStackTrace();
                logger.warning("可能是网络问题 造成的连接中断" + e.getMessage());
                continue;
            }

            if (fileStatusRe.getCode() != 0) {
                logger.warning("获取上传的校样文件状态失败(get file process status err) " + fileStatusRe.getMessage());
                continue;
            }

            // 如果转曲进度不一样 我们取最小值
            // 文件处理完成时：1>转曲状态为完成 2>上个恰好为100，或者没有预检的pdf
            //生成预览完成：1>转曲已经完成 2>生成预览进度为100，3>预检进度-1 或者 100
            //预检完成: 1>转曲已经完成 2>预检进度为100
            // 如果转曲是-1 预检和生成预览就不会开始下个步骤，直接不用看
            boolean flag = false;
            // Stays true only if every non-null entry is over or has a failed or canceled status,
            // since only other statuses clear it.
            boolean  finish = true;
            boolean startFont2fontFlag = false;
            int resIndex = 0;
            int preFlightNum = 0;
            int existFileNum = 0;
            int previewNum = 0;
            TaskState state = null;
            List<FileProcessStatusJson> statusList = fileStatusRe.getData();
            // Smallest positive per-file progress; for example, values 0, 30 and 70 give 30, and
            // all zeros give 0.
            int progress = statusList.stream()
                    .mapToInt(this::progress)
                    .filter(p -> p > 0)
                    .min()
                    .orElse(0);
            updateProgress(progress, 100);
            for (FileProcessStatusJson statusAndProgress : statusList) {
                if (statusAndProgress == null) {
                    resIndex++;
                    continue;
                }
                int status = statusAndProgress.getStatus();
                // A later entry's failure or cancel overwrites an earlier one, so the last such
                // entry in the list decides the state.
                if (status == FileProcessStatus.GEN_PREVIEW_FAILED.getValue()) {
                    state = TaskState.GENPREVIEW_FAILED;
                } else if (status == FileProcessStatus.CANCELED.getValue()) {
                    state = TaskState.FONT_2_PATH_CANCELED;
                } else if (status == FileProcessStatus.FILE_PROCESS_FAILED.getValue() || status == FileProcessStatus.FONT_TO_PATH_FAILED.getValue()) {
                    state = TaskState.FONT_2_PATH_FAILED;
                } else if (status != FileProcessStatus.FILE_PROCESS_OVER.getValue()) {
                    finish = false;
                }
                int preflightProgress = statusAndProgress.getPreflightProgress();
                int normalizeProgress = statusAndProgress.getNormalizeProgress();

                if (preflightProgress > -1) {
                    preFlightNum++;
                }
                if (statusAndProgress.getPreviewProgress() > -1) {
                    previewNum++;
                }

                // A value of -1 means conversion has not started for this entry, which later
                // forces FONT_2_PATH_NOT_STARTED; a value from 0 to 99 means the entry is still
                // converting, which forces FONT_2_PATHING.
                if (normalizeProgress == -1) {
                    startFont2fontFlag = true;
                }
                else if (normalizeProgress >= 0 && normalizeProgress < 100) {
                    flag = true;
                }
                else if (normalizeProgress == 100 && (preflightProgress == -1 || preflightProgress == 100)) {
                    // 这样做了，可能状态并不是完成状态，避免重复调用
                    if (!resIndexSet.contains(resIndex)) {
                        // Asks for the converted size using the task's current taskId and stores
                        // it on every resource; a failed request is logged and leaves that
                        // resource's size unchanged.
                        for (Font2PathResourceTaskResource resource : resources) {
                            try {
                                ClientResponse<Long> resp = font2PathService.getFileSize(taskId);
                                resource.setFileSize(resp.getData());
                            } catch (Exception e) {
                                logger.info("获取转曲文件的大小失败" + e.getMessage());
                            }
                        }
                        resIndexSet.add(resIndex);
                        Platform.runLater(() -> EventBus.getInstance().fireEvent(new TaskEvent(17, this)));
                    }
                }
                else if (state == TaskState.FONT_2_PATH_CANCELED) {
                    if (!resIndexSet.contains(resIndex)) {
                        resIndexSet.add(resIndex);
                        Platform.runLater(() -> EventBus.getInstance().fireEvent(new TaskEvent(18, this)));
                    }
                }
                resIndex++;
            }

            // With an empty status list both counts are 0, so the task ends as failed.
            if (existFileNum == statusList.size()) {
                state = TaskState.FONT_2_PATH_FAILED;
            }

            // 如果检测到这是最后一步了，我们就直接退出了 不走下面判断progress的代码了
            if (finish) {
                // When every entry is done, a failure or cancel found in this round takes
                // precedence over FINISH.
                updateTaskState(state == null ? TaskState.FONT_2_PATH_FINISH : state);
                break;
            }

            // Not everything is done, but something failed or was canceled: record that state and
            // keep polling only while the task is still running.
            if (state != null) {
                updateTaskState(state);
                continue;
            }

            // The limits split progress into conversion, preflight and preview stages: 25/50 with
            // both, 40/100 without preflight, 50/100 without preview, and 100/100 with neither.
            // For example, progress 60 without preflight reports GENERATING_PREVEW_IMAGES.
            int secondLimit = 50;
            int firstLimit = 25;
            // 判读有没预检，看预检的进度开启的时机(预检是0.1-0.5)
            // 如果没有预检，secondLimit 为降低进度 50-->100
            if (preFlightNum == 0) {
                firstLimit = 40;
                secondLimit = 100;
            }
            // 生成预览是0.5-1，没有生成预览 firstLimit 与 secondLimit 都要降低，firstLimit:40-->100,secondLimit:50-->100
            // 如果没有生成预览，把第一阶段的权重全部赋予给第三阶段
            if (previewNum == 0) {
                firstLimit = firstLimit == 40 ? 100 : 50;
                secondLimit = 100;
            }

            if (startFont2fontFlag) {
                updateTaskState(TaskState.FONT_2_PATH_NOT_STARTED);
            } else {
                // 0-0.25 转曲阶段 0.25-0.5 预检阶段 0.5-1 生成预览阶段
                if (progress < firstLimit || flag) {
                    updateTaskState(TaskState.FONT_2_PATHING);
                } else if (progress < secondLimit) {
                    updateTaskState(preFlightNum > 0 ? TaskState.PREFLIGHTING : TaskState.GENERATING_PREVEW_IMAGES);
                } else {
                    updateTaskState(TaskState.GENERATING_PREVEW_IMAGES);
                }
            }
        }
    }

    /**
     * Weights one file's stage progress, where a negative value means the stage is absent: 40/60
     * conversion/preview with no preflight, 50/50 conversion/preflight with no preview, 10% of
     * conversion with neither, otherwise 25/25/50. For example, conversion 100, preflight -1 and
     * preview 50 give 40 + 30 = 70.
     */
    private int progress(FileProcessStatusJson progress) {
        if (progress == null) {
            return 0;
        }

        int normalizeProgress = progress.getNormalizeProgress();
        int preflightProgress = progress.getPreflightProgress();
        int previewProgress = progress.getPreviewProgress();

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


    /**
     * Cancels using only the first resource's task id, so resources must not be empty. A null
     * response, a non-zero code or an IOException marks the task failed; success marks it canceled
     * and fires TaskEvent 18.
     */
    public void requestTaskCancel() {
        try {
            ClientResponse<String> resp = font2PathService.cancelFileFont2PAthJob(resources.get(0).getTaskId());
            if (resp == null || resp.getCode() != 0) {
                updateTaskState(TaskState.FONT_2_PATH_FAILED);
            } else {
                updateTaskState(TaskState.FONT_2_PATH_CANCELED);
                Platform.runLater(() -> EventBus.getInstance().fireEvent(new TaskEvent(18, this)));
            }
        } catch (IOException e) {
            logger.info("转曲失败" + e.getMessage());
            updateTaskState(TaskState.FONT_2_PATH_FAILED);
        }

    }
}
