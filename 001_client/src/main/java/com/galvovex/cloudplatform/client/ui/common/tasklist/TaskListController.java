/*
 * Runs the slide-in task panel: it shows running, finished and failed tasks in three tabbed lists
 * and feeds waiting tasks to background worker pools. Tasks arrive from saved records at login or
 * from TaskEvents on the event bus, and a listener on each task's state sends every change through
 * onTaskStateChange. That method moves the task between the lists and puts waiting tasks on one of
 * four blocking deques (upload, download, in-storage, font-to-path), which worker threads take
 * from and run. Pools are sized from preferences and stopped by pushing EndThreadTask markers to
 * the head of a deque. endAllWorkingThreads then waits on a lock condition until every pool and
 * the progress thread have exited.
 */
package com.galvovex.cloudplatform.client.ui.common.tasklist;

import com.galvovex.cloudplatform.client.common.GlobalVars;
import com.galvovex.cloudplatform.client.common.PreferenceManager;
import com.galvovex.cloudplatform.client.common.event.EventBus;
import com.galvovex.cloudplatform.client.common.event.EventListenerOwnerDefaultImpl;
import com.galvovex.cloudplatform.client.common.util.FXUtil;
import com.galvovex.cloudplatform.client.common.util.Util;
import com.galvovex.cloudplatform.client.ui.common.login.LoginEvent;
import com.galvovex.cloudplatform.client.ui.common.login.LogoutEvent;
import com.galvovex.cloudplatform.client.ui.common.main.header.ToggleTaskListEvent;
import com.galvovex.cloudplatform.client.ui.common.revise.alert.RedoUploadTaskEvent;
import com.galvovex.cloudplatform.client.ui.common.setting.SystemSettingChangedEvent;
import com.galvovex.cloudplatform.client.ui.common.tasklist.task.Task;
import com.galvovex.cloudplatform.client.ui.common.tasklist.task.TaskState;
import com.galvovex.cloudplatform.client.ui.common.tasklist.task.download.DownloadResourceTask;
import com.galvovex.cloudplatform.client.ui.common.tasklist.task.font2path.Font2PathResourceTask;
import com.galvovex.cloudplatform.client.ui.common.tasklist.task.instorge.ResourceInStorgeTask;
import com.galvovex.cloudplatform.client.ui.common.tasklist.task.upload.UploadResourceTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Logger;
import java.util.prefs.Preferences;
import java.util.stream.Stream;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Region;
import javafx.util.Duration;

/**
 * 任务列表弹出层
 */
public class TaskListController extends EventListenerOwnerDefaultImpl {
    /**
     * Guards resizing and stopping of the pools. Each exiting worker, and the progress thread,
     * signals noWorkingThreads so that endAllWorkingThreads can recheck whether all threads are
     * gone.
     */
    private ReentrantLock lock = new ReentrantLock();
    private final Condition noWorkingThreads = lock.newCondition();
    /**
     * Deques rather than plain queues, so resumed paused tasks and EndThreadTask markers can be
     * pushed to the front and served before tasks already waiting.
     */
    private BlockingDeque<Task<?>> uploadQueue = new LinkedBlockingDeque<>();
    private BlockingDeque<Task<?>> downloadQueue = new LinkedBlockingDeque<>();
    private BlockingDeque<Task<?>> inStorgeQueue = new LinkedBlockingDeque<>();
    private BlockingDeque<Task<?>> font2pathQueue = new LinkedBlockingDeque<>();

    private Logger logger = Util.getLogger("TaskList");

    @FXML
    private ContextMenu finishedTaskListContextMenu;

    @FXML
    private ContextMenu failedTaskListContextMenu;

    @FXML
    private GridPane taskListRoot;

    @FXML
    private TabPane tabPane;

    @FXML
    private Region divider;

    @FXML
    private Tab runningTaskTab;

    @FXML
    private Tab finishedTaskTab;

    @FXML
    private Tab failedTaskTab;

    @FXML
    private ListView<Task<?>> runningTaskList;

    @FXML
    private ListView<Task<?>> finishedTaskList;

    @FXML
    private ListView<Task<?>> failedTaskList;

    /**
     * Screen X of the pointer and tab pane width captured when a divider drag starts; each drag
     * event computes the new width from these two values, not from the previous event.
     */
    private double dividerStartX;

    private double slideStartWid;

    /**
     * Tasks counted in the overall progress figure. A task joins when it enters a not-started
     * state and leaves on pause, cancel, finish or failure; the progress loop clears the whole
     * batch once everything in it is transferred.
     */
    private List<Task<?>> batchRunningTasks = new ArrayList<>();
    /**
     * Synchronized because workers remove themselves in endCurrentThread while other threads read
     * the sizes and emptiness of these lists.
     */
    private List<Thread> uploadThreads = Collections.synchronizedList(new ArrayList<>());
    private List<Thread> downloadThreads = Collections.synchronizedList(new ArrayList<>());
    private List<Thread> inStorgeThreads = Collections.synchronizedList(new ArrayList<>());
    private List<Thread> font2pathThreads = Collections.synchronizedList(new ArrayList<>());
    /**
     * Volatile because the progress thread sets it to null itself as it ends, and
     * endAllWorkingThreads reads it in its wait loop on another thread.
     */
    private volatile Thread updateTaskInfoThread;
    /**
     * Maps a task to the worker running it; the entry is put just before run and removed in the
     * worker's finally block.
     */
    private Map<Task<?>, Thread> taskThreadMap = Collections.synchronizedMap(new HashMap<>());

    @FXML
    void initialize() {
        runningTaskList.setCellFactory(listView -> new TaskCell());
        finishedTaskList.setCellFactory(listView -> new TaskCell());
        failedTaskList.setCellFactory(listView -> new TaskCell());

        // Multiple selection lets the remove actions delete every selected task; open-folder and
        // redo act only on the first selected one.
        runningTaskList.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        finishedTaskList.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        failedTaskList.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

        EventBus.getInstance().addEventListener(RedoUploadTaskEvent.class, event -> {
            // Searches finished tasks first, then failed ones, for the first redo-capable task
            // with the event's upload job id. The cast requires every task whose canRedo is true
            // to be an UploadResourceTask.
            Optional<UploadResourceTask> taskOptional = Stream.concat(finishedTaskList.getItems().stream(), failedTaskList.getItems().stream())
                    .filter(Task::canRedo)
                    .map(task -> (UploadResourceTask) task)
                    .filter(task -> task.getUploadJobId() == event.getUploadJobId())
                    .findFirst();
            if (!taskOptional.isPresent()) {
                FXUtil.showAlert(Alert.AlertType.ERROR, event.getWindow(), "没有找到上传任务!");
            } else {
                taskOptional.get().redo(event.getWindow());
            }
        }, this);

        EventBus.getInstance().addEventListener(TaskEvent.class, event -> {
            int eventType = event.getEventType();
            Task<?> task = event.getTask();
            // For these event types the task gets its state listener, and onTaskStateChange runs
            // once with a null old state so the task is placed at once. A null old state means a
            // not-started task goes to the back of its deque. The tab counts are refreshed for
            // every event type.
            if (eventType == 0 || eventType == 1
                    || eventType == 15 || eventType == 16) {
                task.taskStateProperty().addListener(((observable, oldValue, newValue) -> onTaskStateChange(task, oldValue, newValue)));
                onTaskStateChange(task, null, task.getTaskState());
                // Deferred with runLater so the panel is shown after the current event has been
                // handled.
                Platform.runLater(() -> EventBus.getInstance().fireEvent(new ToggleTaskListEvent(true)));
            }
            updateTaskCount();
        }, this);

        EventBus.getInstance().addEventListener(SystemSettingChangedEvent.class, event -> {
            // Any other change code is ignored; code 0 resizes the pools from the current
            // preferences.
            if (event.getChanged() == 0) {
                updateWorkingThreads();
            }
        }, this);

        // 退出登录后清空界面任务列表信息
        EventBus.getInstance().addEventListener(LogoutEvent.class, event -> {
            // Only the three visible lists are cleared; the deques, worker threads and batch list
            // are left unchanged.
            runningTaskList.getItems().clear();
            finishedTaskList.getItems().clear();
            failedTaskList.getItems().clear();
        }, this);

        // 登陆成功后加载任务记录, 初始化任务线程
        EventBus.getInstance().addEventListener(LoginEvent.class, event -> {
            // A failure while loading is printed and does not stop the pools from starting.
            try {
                loadTaskHistory();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // History is loaded first, so restored tasks already wait in the deques when the
            // workers start. The progress thread starts last because it ends itself as soon as all
            // four pools are empty; started earlier, it would quit at once.
            updateWorkingThreads();
            updateTaskInfoThread = new Thread(this::updateTaskInfoProcess, "Task Update Thread");
            updateTaskInfoThread.start();
        }, this);
    }

    /**
     * Brings each pool to its configured size, with a default of 1 when a setting is absent. For
     * example, a setting of 3 with 1 upload thread gives a delta of 2 and starts two threads; a
     * setting of 1 with 3 threads gives -2 and pushes two end markers. Lists shrink only when a
     * worker takes its marker and exits, so a pool still draining markers is counted at its old
     * size.
     */
    private void updateWorkingThreads() {
        Preferences settingNode = PreferenceManager.settingNode();
        int uploadThreadCount = settingNode.getInt("UploadConcurrentTask", 1);
        int downloadThreadCount = settingNode.getInt("DownloadConcurrentTask", 1);

        ReentrantLock lock = this.lock;
        lock.lock();
        try {
            int uploadDelta = uploadThreadCount - uploadThreads.size();
            if (uploadDelta > 0) {
                for (int i = 0; i < uploadDelta; i++) {
                    startAWorkingThread(uploadQueue);
                }
            } else if (uploadDelta < 0) {
                endWorkingThreads(-uploadDelta, uploadQueue);
            }
            int downloadDelta = downloadThreadCount - downloadThreads.size();
            if (downloadDelta > 0) {
                for (int i = 0; i < downloadDelta; i++) {
                    startAWorkingThread(downloadQueue);
                }
            } else if (downloadDelta < 0) {
                endWorkingThreads(-downloadDelta, downloadQueue);
            }
            // The in-storage and font-to-path pools are sized from the download setting and only
            // grow up to that count; their existing size is subtracted.
            int inStorgeDelta = downloadThreadCount - inStorgeThreads.size();
            for (int i=0;i<inStorgeDelta;i++){
                startAWorkingThread(inStorgeQueue);
            }
            int font2pathDelta = downloadThreadCount - font2pathThreads.size();
            for (int i=0;i<font2pathDelta;i++){
                startAWorkingThread(font2pathQueue);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            lock.unlock();
        }
    }

    /**
     * The in-storage and font-to-path pools share one thread name; the list the thread joins is
     * chosen by comparing the deque by identity.
     */
    private void startAWorkingThread(BlockingDeque<Task<?>> queue) {
        String threadName;
        if (queue == uploadQueue) {
            threadName = "Resource Upload Thread";
        } else if(queue == downloadQueue) {
            threadName = "Resource Download Thread";
        } else {
            threadName = "Merge File Thread";
        }
        Thread thread = new Thread(() -> threadProcess(queue), threadName);
        List<Thread> threadList;
        if (queue == uploadQueue) {
            threadList = uploadThreads;
        } else if (queue == downloadQueue) {
            threadList = downloadThreads;
        } else if (queue == inStorgeQueue){
            threadList = inStorgeThreads;
        } else {
            threadList = font2pathThreads;
        }
        // Added before start so the next size check already counts the new thread, and so the
        // thread can find itself in the list when it removes itself on exit.
        threadList.add(thread);
        thread.start();
    }

    /**
     * Worker loop: take blocks until a task or an end marker arrives. Exceptions from a task are
     * printed and the worker carries on with the next task. An interrupt while blocked ends the
     * loop.
     */
    private void threadProcess(BlockingDeque<Task<?>> taskQueue) {
        while (!Thread.currentThread().isInterrupted()) {
            Task<?> task = null;
            try {
                task = taskQueue.take();
                // 收到结束标记, 结束当前工作线程
                if (task instanceof EndThreadTask) {
                    // Cleared so the finally block does not try to remove the marker from
                    // taskThreadMap.
                    task = null;
                    endCurrentThread();
                    return;
                }
                taskThreadMap.put(task, Thread.currentThread());
                try {
                    task.run();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (InterruptedException e) {
                return;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (task != null) {
                    taskThreadMap.remove(task);
                }
            }
        }
    }

    /**
     * Removes the calling thread from whichever pool holds it; the short-circuit stops at the
     * first match. The progress thread also calls this; it is in no pool, so nothing is removed,
     * but it still signals waiters.
     */
    private void endCurrentThread() {
        ReentrantLock lock = this.lock;
        lock.lock();
        try {
            if (uploadThreads.remove(Thread.currentThread())
                    || downloadThreads.remove(Thread.currentThread())
                    || inStorgeThreads.remove(Thread.currentThread())) {
                // 成功移除线程
            } else {
                font2pathThreads.remove(Thread.currentThread());
            }
            // 通知等待工作线程退出的一方
            noWorkingThreads.signalAll();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Once a second, schedules a UI refresh on the FX thread until all four pools are empty. The
     * field is set to null before endCurrentThread signals, so a woken waiter already sees this
     * thread as gone.
     */
    private void updateTaskInfoProcess() {
        while (true) {
            if (uploadThreads.isEmpty() && downloadThreads.isEmpty() && inStorgeThreads.isEmpty() && font2pathThreads.isEmpty()) {
                updateTaskInfoThread = null;
                endCurrentThread();
                break;
            }
            // The UI refresh runs on the FX thread: it refreshes the message of each unpaused
            // running task, then sums the sizes of unpaused batch tasks into one progress value.
            Platform.runLater(()-> {
                long totalSize = 0;
                long transfered = 0;

                for (Task<?> task : runningTaskList.getItems()) {
                    if (!task.getTaskState().isPaused()) {
                        task.updateMessage();
                    }
                }

                for (Task<?> task : batchRunningTasks) {
                    if (!task.getTaskState().isPaused()) {
                        Task.TaskStat taskStat = task.taskStat();
                        totalSize += taskStat.getTotalSize();
                        transfered += taskStat.getTransfered();
                    }
                }

                // With no known total the value is -1. For example, 30 transferred of 120 total
                // gives 0.25.
                double progress = totalSize == 0 ? -1 : (double) transfered / (double) totalSize;

                EventBus.getInstance().fireEvent(new TaskProgressChangeEvent(progress));

                // Also true when both sums are 0, so an empty or sizeless batch is cleared and the
                // next added task starts a fresh batch.
                if (transfered >= totalSize) {
                    batchRunningTasks.clear();
                }
            });

            try {
                // An interrupt only shortens this sleep; the loop ends only when the pools are
                // empty.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // ignore
            }
        }
    }

    /**
     * The running count leaves out paused tasks, while the finished and failed counts are plain
     * list sizes. Only the running count is broadcast.
     */
    private void updateTaskCount() {
        int runningTaskCount = getRunningTaskCount();
        int finishedTaskCount = finishedTaskList.getItems().size();
        int failedTaskCount = failedTaskList.getItems().size();

        setTabTaskCount(runningTaskTab, runningTaskCount);
        setTabTaskCount(finishedTaskTab, finishedTaskCount);
        setTabTaskCount(failedTaskTab, failedTaskCount);

        EventBus.getInstance().fireEvent(new TaskCountChangeEvent(runningTaskCount));
    }

    /**
     * Hides the count badge at zero by removing the tab graphic, and keeps the label in the tab's
     * properties so it can be restored later. Each tab must start with a Label graphic; otherwise
     * the first call finds no cached label.
     */
    private void setTabTaskCount(Tab tab, int count) {
        // graphic 被清空后, 从 properties 中取回缓存的计数标签
        Label countLabel = (Label) tab.getGraphic();
        if (countLabel != null) {
            tab.getProperties().put("countLabel", countLabel);
        } else {
            countLabel = (Label) tab.getProperties().get("countLabel");
        }
        if (count > 0) {
            tab.setGraphic(countLabel);
            countLabel.setText(String.valueOf(count));
        } else {
            countLabel.setText("");
            tab.setGraphic(null);
        }
    }

    /**
     * Loads saved tasks from the tasks data directory. The file name prefix picks the type: U_
     * upload, D_ download, F_ font-to-path, I_ in-storage; other files are skipped. Records older
     * than two months are deleted, and a failure on one file is logged without stopping the rest.
     */
    private void loadTaskHistory() {
        File tasksDir = GlobalVars.getIsolatedDataDir(GlobalVars.DataDirType.TASKS);
        File[] taskFiles = tasksDir.listFiles();
        // listFiles gives null when the directory is missing or unreadable; nothing is loaded
        // then, and the tab counts are not refreshed.
        if (taskFiles == null) {
            return;
        }
        // The cutoff is the current time minus two calendar months, compared against each task's
        // saved creation time.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MONTH, -2);
        long twoMonthAgo = cal.getTimeInMillis();

        List<Task<?>> tasks = new ArrayList<>();
        for (File taskFile : taskFiles) {
            String id = taskFile.getName();
            try {
                Task<?> task;
                if (id.startsWith("U_")) {
                    task = new UploadResourceTask();
                } else if (id.startsWith("D_")) {
                    task = new DownloadResourceTask();
                }else if (id.startsWith("F_")) {
                    task = new Font2PathResourceTask();
                } else if (id.startsWith("I_")) {
                    task = new ResourceInStorgeTask();
                } else {
                    continue;
                }
                // The record has to be loaded before the age check, because the creation time
                // comes from the file.
                task.loadTask(taskFile);
                if (task.getCreateTime() < twoMonthAgo) {
                    // 历史记录最多保存2个月
                    taskFile.delete();
                } else {
                    tasks.add(task);
                }
            } catch (Exception e) {
                e.printStackTrace();
                logger.warning("加载任务记录文件失败! TaskId=" + id);
            }
        }

        // Newest first, so each list shows the most recent tasks at the top, in the same order
        // that onTaskStateChange adds them.
        tasks.sort((t1, t2)  -> Long.compare(t2.getCreateTime(), t1.getCreateTime()));

        // Each task's title, message and progress are refreshed and its listener attached. It is
        // then placed directly by its saved state, without calling onTaskStateChange, so restored
        // tasks do not join the progress batch.
        for (Task<?> task : tasks) {
            task.updateTitle();
            task.updateMessage();
            task.updateProgress();
            task.taskStateProperty().addListener(((observable, oldValue, newValue) -> onTaskStateChange(task, oldValue, newValue)));
            switch (task.getTaskState()) {
                case UPLOAD_NOT_STARTED:
                    runningTaskList.getItems().add(task);
                    // Not-started tasks go to the back of their deque and start once workers
                    // exist.
                    uploadQueue.add(task);
                    break;
                case DOWNLOAD_NOT_STARTED:
                    runningTaskList.getItems().add(task);
                    downloadQueue.add(task);
                    break;
                case FONT_2_PATH_NOT_STARTED:
                    runningTaskList.getItems().add(task);
                    font2pathQueue.add(task);
                    break;
                case INSTORGE_NOT_STARTED:
                    runningTaskList.getItems().add(task);
                    inStorgeQueue.add(task);
                    break;
                case UPLOADING:
                case UPLOAD_VERIFYING:
                case DECOMPRESSING:
                case NORMALIZING:
                case PREFLIGHTING:
                case GENERATING_PREVEW_IMAGES:
                    // Font-to-path tasks in these states are put in no list; other tasks show as
                    // running without being queued. Upload tasks instead poll their state.
                    if(! (task instanceof Font2PathResourceTask)){
                        runningTaskList.getItems().add(task);
                    }
                    if (task instanceof UploadResourceTask) {
                        ((UploadResourceTask) task).startPollTaskState();
                    }
                    break;
                case DOWNLOAD_PAUSED:
                case DOWNLOAD_VERIFYING:
                case DOWNLOADING:
                    // Downloads that were running, verifying or paused are queued again, so a
                    // worker picks them up after login.
                    runningTaskList.getItems().add(task);
                    downloadQueue.add(task);
                    break;
                case UPLOAD_PAUSED:
                    // Shown but not queued; the task is queued only when its state later changes
                    // back to not-started.
                    runningTaskList.getItems().add(task);
                    break;
                case UPLOAD_FAILED:
                case DECOMPRESS_FAILED:
                case UPLOAD_VERIFY_FAILED:
                case FONT_2_PATH_FAILED:
                case SHARE_CONTACT_FAILED:
                case NORMALIZE_FAILED:
                case PREFLIGHT_FAILED:
                case GENPREVIEW_FAILED:
                    failedTaskList.getItems().add(task);
                    break;
                case UPLOAD_FINISHED:
                case FONT_2_PATH_FINISH:
                case SHARE_CONTACT_FINISHED:
                    finishedTaskList.getItems().add(task);
                    break;
                case DOWNLOAD_FAILED:
                case DOWNLOAD_VERIFY_FAILED:
                case INSTORGE_FAILED:
                    failedTaskList.getItems().add(task);
                    break;
                case DOWNLOAD_FINISHED:
                case INSTORGE_FINISHED:
                    finishedTaskList.getItems().add(task);
                    break;
                // Any other saved state, such as canceled, leaves the task out of every list and
                // deque.
                default:
            }
        }

        // Counts are refreshed once, after every task has been placed.
        updateTaskCount();
    }

    @FXML
    void onHideRegionMousePressed(MouseEvent event) {
        EventBus.getInstance().fireEvent(new ToggleTaskListEvent(false));
    }

    @FXML
    void onDividerMousePressed(MouseEvent event) {
        dividerStartX = event.getScreenX();
        slideStartWid = tabPane.getWidth();
    }

    @FXML
    void onDividerMouseDragged(MouseEvent event) {
        // Dragging left makes dx positive and widens the panel. The width is kept at least 350 and
        // at most 80% of the root; the cap is applied last, so it wins on narrow windows. Example:
        // start width 400, drag 100 px left in a 1000 px root → 500; in a 400 px root the cap is
        // 320.
        double dx = dividerStartX - event.getScreenX();
        tabPane.setPrefWidth(Math.min(taskListRoot.getWidth() * 0.8, Math.max(350, slideStartWid + dx)));
    }

    public void slideIn() {
        // The root is made visible before the fade starts. The divider stays hidden for the 200 ms
        // slide and reappears when the timeline finishes.
        taskListRoot.setVisible(true);
        divider.setVisible(false);

        // Sliding starts one full panel width off to the right and ends at 0, so the panel enters
        // from the right edge.
        double width = tabPane.getWidth();
        Timeline timeline = new Timeline();
        timeline.getKeyFrames().addAll(
                new KeyFrame(Duration.millis(0),
                        new KeyValue(taskListRoot.opacityProperty(), 0),
                        new KeyValue(tabPane.translateXProperty(), width, FXUtil.WEB_EASE)),
                new KeyFrame(Duration.millis(200),
                        new KeyValue(taskListRoot.opacityProperty(), 1),
                        new KeyValue(tabPane.translateXProperty(), 0, FXUtil.WEB_EASE)));
        timeline.setOnFinished(e -> divider.setVisible(true));
        timeline.play();
    }

    public void slideOut() {
        divider.setVisible(false);

        double width = tabPane.getWidth();
        Timeline timeline = new Timeline();
        timeline.getKeyFrames().addAll(
                new KeyFrame(Duration.millis(0),
                        new KeyValue(taskListRoot.opacityProperty(), 1),
                        new KeyValue(tabPane.translateXProperty(), 0, FXUtil.WEB_EASE)),
                new KeyFrame(Duration.millis(200),
                        new KeyValue(taskListRoot.opacityProperty(), 0),
                        new KeyValue(tabPane.translateXProperty(), width, FXUtil.WEB_EASE)));
        // The root is hidden only after the fade, so the animation stays visible and the panel
        // takes input until it ends.
        timeline.setOnFinished(e -> {
            divider.setVisible(true);
            taskListRoot.setVisible(false);
        });
        timeline.play();
    }

    @FXML
    void onFinishedTaskListMousePressed(MouseEvent event) {
        // A right click shows the menu at the pointer; any other button hides a menu that is
        // already open.
        if (event.getButton() == MouseButton.SECONDARY) {
            finishedTaskListContextMenu.show(finishedTaskList, event.getScreenX(), event.getScreenY());
        } else {
            finishedTaskListContextMenu.hide();
        }
    }

    @FXML
    void onFailedTaskListMousePressed(MouseEvent event) {
        if (event.getButton() == MouseButton.SECONDARY) {
            failedTaskListContextMenu.show(failedTaskList, event.getScreenX(), event.getScreenY());
        } else {
            failedTaskListContextMenu.hide();
        }
    }

    @FXML
    void onRemoveFinishedTaskFromHistory(ActionEvent event) {
        // The list is not edited here; tasks leave it only through whatever state change their
        // delete causes.
        finishedTaskList.getSelectionModel().getSelectedItems().forEach(task -> task.delete());
        finishedTaskList.getSelectionModel().clearSelection();
    }

    @FXML
    void onRemoveFailedTaskFromHistory(ActionEvent event) {
        failedTaskList.getSelectionModel().getSelectedItems().forEach(task -> task.delete());
        failedTaskList.getSelectionModel().clearSelection();
    }

    @FXML
    void onOpenFinishedTaskContainingFolder(ActionEvent event) {
        ObservableList<Task<?>> selectedTasks = finishedTaskList.getSelectionModel().getSelectedItems();
        if (selectedTasks.size() > 0) {
            // Only the first selected task is used, even when several are selected.
            Task<?> task = selectedTasks.get(0);
            task.openFolder();
        }
    }

    @FXML
    void onOpenFailedTaskContainingFolder(ActionEvent event) {
        ObservableList<Task<?>> selectedTasks = failedTaskList.getSelectionModel().getSelectedItems();
        if (selectedTasks.size() > 0) {
            Task<?> task = selectedTasks.get(0);
            task.openFolder();
        }
    }

    @FXML
    void onRedoFinishedTask(ActionEvent event) {
        ObservableList<Task<?>> selectedTasks = finishedTaskList.getSelectionModel().getSelectedItems();
        if (selectedTasks.size() > 0) {
            Task<?> task = selectedTasks.get(0);
            if (task.canRedo()) {
                // Redo is offered to the task only if it allows it, with the panel's window as the
                // owner for any dialog.
                task.redo(taskListRoot.getScene().getWindow());
            }
        }
    }

    @FXML
    void onRedoFailedTask(ActionEvent event) {
        ObservableList<Task<?>> selectedTasks = failedTaskList.getSelectionModel().getSelectedItems();
        if (selectedTasks.size() > 0) {
            Task<?> task = selectedTasks.get(0);
            if (task.canRedo()) {
                task.redo(taskListRoot.getScene().getWindow());
            }
        }
    }

    @FXML
    void onClearFinishedTaskHistory(ActionEvent event) {
        // Iterates over a copy, so the loop is not disturbed if deleting a task changes the list.
        new ArrayList<>(finishedTaskList.getItems()).forEach(task -> task.delete());
        finishedTaskList.getSelectionModel().clearSelection();
    }

    @FXML
    void onClearFailedTaskHistory(ActionEvent event) {
        new ArrayList<>(failedTaskList.getItems()).forEach(task -> task.delete());
        failedTaskList.getSelectionModel().clearSelection();
    }

    public int getRunningTaskCount() {
        // Paused tasks are left out; this is the same figure broadcast in TaskCountChangeEvent.
        return runningTaskList.getItems().filtered(task -> !task.getTaskState().isPaused()).size();
    }

    public int getRunningDownloadTaskCount() {
        int count = 0;
        for (Task<?> task : runningTaskList.getItems()) {
            // Counts non-upload tasks that are neither paused nor in a state that reports
            // canClientExit.
            if (!task.isUpload() && !task.getTaskState().isPaused() && !task.getTaskState().canClientExit()) {
                count++;
            }
        }
        return count;
    }

    public int getRunningUploadTaskCount() {
        int count = 0;
        for (Task<?> task : runningTaskList.getItems()) {
            if (task.isUpload() && !task.getTaskState().isPaused() && !task.getTaskState().canClientExit()) {
                count++;
            }
        }
        return count;
    }

    public void cancelAllRunningTasks() {
        // Iterates over a copy, since cancelling moves tasks out of the running list through their
        // state listener.
        new ArrayList<>(runningTaskList.getItems()).forEach(task -> task.cancel());
    }

    public void pauseAllRunningTasks() {
        new ArrayList<>(runningTaskList.getItems())
                .stream()
                .filter(task -> task.getTaskState().canPause())
                .forEach(task -> task.pause());
    }

    /**
     * Sizes are snapshotted and one marker per thread is pushed to the front of each deque, so
     * each worker exits after its current task. The await releases the lock, letting workers call
     * endCurrentThread. Interrupts are printed and the wait resumes. The callback runs after
     * unlock, even if an exception occurred.
     */
    public void endAllWorkingThreads(Runnable callback) {
        int uploadThreadCount = uploadThreads.size();
        int downloadThreadCount = downloadThreads.size();
        int instorgeThreadCount = inStorgeThreads.size();
        int font2pathThreadCount = font2pathThreads.size();

        ReentrantLock lock = this.lock;
        lock.lock();
        try {
            endWorkingThreads(uploadThreadCount, uploadQueue);
            endWorkingThreads(downloadThreadCount, downloadQueue);
            endWorkingThreads(instorgeThreadCount,inStorgeQueue);
            endWorkingThreads(font2pathThreadCount, font2pathQueue);
            while (!uploadThreads.isEmpty() ||
                    !downloadThreads.isEmpty() ||
                    !inStorgeThreads.isEmpty() ||
                    updateTaskInfoThread != null ||
                    !font2pathThreads.isEmpty()) {
                // 等待所有工作线程退出
                try {
                    noWorkingThreads.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            lock.unlock();
            if (callback != null) {
                callback.run();
            }
        }
    }

    private void endWorkingThreads(int threadCount, BlockingDeque<Task<?>> queueName) {
        for (int i = 0; i < threadCount; i++) {
            // addFirst puts each marker ahead of waiting tasks, which stay in the deque and do not
            // run.
            queueName.addFirst(new EndThreadTask());
        }
    }

    /**
     * Moves a task between the lists, the deques and the progress batch according to its new
     * state. The contains checks keep a state reported twice from adding the task twice.
     */
    private void onTaskStateChange(Task<?> task, TaskState oldState, TaskState newState) {
        if (newState == TaskState.UPLOAD_NOT_STARTED
                || newState == TaskState.DOWNLOAD_NOT_STARTED
                || newState == TaskState.INSTORGE_NOT_STARTED
                ||newState == TaskState.FONT_2_PATH_NOT_STARTED) {
            // 任务被添加
            if (!batchRunningTasks.contains(task)) {
                batchRunningTasks.add(task);
            }
            if (!runningTaskList.getItems().contains(task)) {
                runningTaskList.getItems().add(task);
            }
            finishedTaskList.getItems().remove(task);
            failedTaskList.getItems().remove(task);
            // A task resumed from pause goes to the front of its deque so it continues before
            // newer tasks. Font-to-path tasks always go to the back.
            if (task instanceof UploadResourceTask) {
                if (oldState == TaskState.UPLOAD_PAUSED) {
                    uploadQueue.addFirst(task);
                } else {
                    uploadQueue.add(task);
                }
            } else if (task instanceof DownloadResourceTask) {
                if (oldState == TaskState.DOWNLOAD_PAUSED) {
                    downloadQueue.addFirst(task);
                } else {
                    downloadQueue.add(task);
                }
            } else if (task instanceof ResourceInStorgeTask){
                if (oldState == TaskState.INSTORGE_PAUSED) {
                    inStorgeQueue.addFirst(task);
                } else {
                    inStorgeQueue.add(task);
                }
            } else if (task instanceof Font2PathResourceTask) {
                font2pathQueue.add(task);
            }

            // Switches to the running tab so the newly queued task is visible.
            tabPane.getSelectionModel().select(runningTaskTab);
        } else if (newState == TaskState.UPLOAD_CANCELED
                || newState == TaskState.DOWNLOAD_CANCELED
                || newState == TaskState.UPLOAD_TASK_DELETED
                || newState == TaskState.DOWNLOAD_TASK_DELETED
                || newState == TaskState.FONT_2_PATH_CANCELED) {
            // 任务被取消或删除
            runningTaskList.getItems().remove(task);
            finishedTaskList.getItems().remove(task);
            failedTaskList.getItems().remove(task);
            batchRunningTasks.remove(task);
            uploadQueue.remove(task);
            downloadQueue.remove(task);
            font2pathQueue.remove(task);
        } else if (newState == TaskState.UPLOAD_PAUSED || newState == TaskState.DOWNLOAD_PAUSED) {
            // 任务被暂停
            if (!runningTaskList.getItems().contains(task)) {
                // Stays visible as running but leaves the batch and the upload and download
                // deques, so no worker picks it up while paused.
                runningTaskList.getItems().add(task);
            }
            batchRunningTasks.remove(task);
            uploadQueue.remove(task);
            downloadQueue.remove(task);
        } else if (newState == TaskState.UPLOAD_FINISHED
                || newState == TaskState.DOWNLOAD_FINISHED
                || newState == TaskState.INSTORGE_FINISHED
                || newState == TaskState.FONT_2_PATH_FINISH
                || newState == TaskState.SHARE_CONTACT_FINISHED) {
            // 任务完成
            runningTaskList.getItems().remove(task);
            if (!finishedTaskList.getItems().contains(task)) {
                // Inserted at index 0, so the most recent result is at the top of the list.
                finishedTaskList.getItems().add(0, task);
            }
            batchRunningTasks.remove(task);
        } else if (newState == TaskState.UPLOAD_VERIFY_FAILED
                || newState == TaskState.DOWNLOAD_VERIFY_FAILED
                || newState == TaskState.UPLOAD_FAILED
                || newState == TaskState.DOWNLOAD_FAILED
                || newState == TaskState.DECOMPRESS_FAILED
                || newState == TaskState.NORMALIZE_FAILED
                || newState == TaskState.PREFLIGHT_FAILED
                || newState == TaskState.GENPREVIEW_FAILED
                || newState == TaskState.INSTORGE_FAILED
                || newState == TaskState.FONT_2_PATH_FAILED
                || newState == TaskState.SHARE_CONTACT_FAILED) {
            // 任务失败
            runningTaskList.getItems().remove(task);
            if (!failedTaskList.getItems().contains(task)) {
                failedTaskList.getItems().add(0, task);
            }
            batchRunningTasks.remove(task);
            // Switches to the failed tab so the failure is seen.
            tabPane.getSelectionModel().select(failedTaskTab);
        }
        updateTaskCount();
    }

    public void saveTaskRecords() {
        // Saves every task in the three lists; tasks that are in no list are not saved here.
        runningTaskList.getItems().forEach(Task::saveTaskRecord);
        finishedTaskList.getItems().forEach(Task::saveTaskRecord);
        failedTaskList.getItems().forEach(Task::saveTaskRecord);
    }
}
