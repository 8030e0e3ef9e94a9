/*
 * Runs a background job over a list of resources and mirrors its state into JavaFX properties for
 * the UI. run() hands each unfinished resource to a shared daemon thread pool, where subclass
 * hooks processResource and postProcessResource do the work, and each worker calls notifyAll on
 * lock when it finishes. State changes go through the synchronized taskState field and are pushed
 * to the state, title, message and progress properties on the FX Application Thread with
 * Platform.runLater. Title, message and progress are computed from taskStat(), which sums sizes
 * and transferred bytes over all resources. saveTaskRecord and loadTask persist the task as an XML
 * properties file in the tasks data directory, and the constructor and the property readers must
 * be called on the FX thread.
 */
package com.galvovex.cloudplatform.client.ui.common.tasklist.task;

import com.galvovex.cloudplatform.client.common.GlobalVars;
import com.galvovex.cloudplatform.client.common.dialog.DialogBuilder;
import com.galvovex.cloudplatform.client.common.util.FXMLHelper;
import com.galvovex.cloudplatform.client.common.util.FXUtil;
import com.galvovex.cloudplatform.client.common.util.Util;
import com.galvovex.cloudplatform.client.ui.common.tasklist.task.download.DownloadResourceTask;
import com.galvovex.cloudplatform.client.ui.common.tasklist.task.download.DownloadTaskResource;
import com.galvovex.cloudplatform.client.ui.common.tasklist.task.font2path.Font2PathResourceTask;
import com.galvovex.cloudplatform.client.ui.common.tasklist.task.instorge.ResourceInStorgeTaskResource;
import com.galvovex.cloudplatform.client.ui.common.tasklist.task.upload.UploadMaterialTaskParam;
import com.galvovex.cloudplatform.client.ui.common.tasklist.task.upload.UploadProofFileTaskParam;
import com.galvovex.cloudplatform.client.ui.common.tasklist.task.upload.UploadResourceTask;
import com.galvovex.cloudplatform.client.ui.common.tasklist.task.upload.UploadTaskResource;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.beans.property.ReadOnlyIntegerProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.Node;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.stage.Window;

/**
 * Description: 处理后台任务的抽象类
 */
public abstract class Task<R extends TaskResource> implements Runnable {
	/**
	 * Passed as the extra argument of processResource only for ResourceInStorgeTaskResource
	 * resources; worker threads read it when each resource starts.
	 */
	private int ant = 0;
	protected static Logger logger = Util.getLogger("Task");
	/**
	 * Per-thread because DecimalFormat is not thread-safe; the pattern keeps at most one decimal,
	 * e.g. 2048 / 1024.0 gives "2" and 1536 / 1024.0 gives "1.5".
	 */
	private ThreadLocal<DecimalFormat> sizeFormat = ThreadLocal.withInitial(() -> new DecimalFormat("0.#"));

	/**
	 * Static, so resources of all tasks share one pool sized to the CPU count; extra resources
	 * wait in its queue. The threads are daemons, so they do not keep the JVM alive at exit.
	 */
	private static ExecutorService uploadThreadPool = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors(), runnable -> {
		Thread uploadThread = new Thread(runnable, "Update Task State Thread - " + runnable.hashCode());
		uploadThread.setDaemon(true);
		return uploadThread;
	});

	/** 任务创建时间 */
	private long createTime;

	/** 资源的总目录 */
	private File rootDir;
	/** 任务id */
	protected String id;
	/** 资源的总目录的显示名 */
	protected String rootDisplayName;
	/** 所有资源 */
	protected List<R> resources;
	/** 任务参数 */
	protected TaskParam taskParam;

	/** 任务结束时间 */
	private long finishTime = 0;

	/** 多线程锁 */
	protected final Object lock = new Object();

	/** 实际传输消耗的时间，毫秒。传输中暂停后恢复继续累计 */
	private long transferTime = 0;
	/** 实际传输开始时间，毫秒 */
	private long transferStartTime = 0;

	private final StringProperty title = new SimpleStringProperty(this, "title", "");
	private final StringProperty message = new SimpleStringProperty(this, "message", "");
	/**
	 * Holds the latest progress posted from a worker thread that the FX thread has not yet
	 * applied; null means no update is pending.
	 */
	private AtomicReference<ProgressUpdate> progressUpdate = new AtomicReference<>();
	/**
	 * -1 marks progress as indeterminate until the first updateProgress call.
	 */
	private final DoubleProperty progress = new SimpleDoubleProperty(this, "progress", -1);

	// 不要设置默认值，有用到它做判断
	private TaskState taskState = null;
	/**
	 * UI copy of taskState, written only on the FX thread, so it can briefly lag behind the field.
	 */
	private final SimpleObjectProperty<TaskState> taskStateProp = new SimpleObjectProperty<TaskState>(this,
			"taskState", null);
	private final SimpleIntegerProperty failedResourceNum = new SimpleIntegerProperty(0);

	/**
	 * Detail text from the last updateTaskState call; it appears in messages and logs and is saved
	 * as taskStateMsg.
	 */
	private String detailMsg;

	public int getAnt() {
		return ant;
	}

	public void setAnt(int ant) {
		this.ant = ant;
	}

	/** 获取任务id */
	public String getId() {
		return id;
	}

	/**
	 * Each public property reader calls checkThread and throws IllegalStateException when called
	 * off the FX thread.
	 */
	public final String getTitle() {
		checkThread();
		return title.get();
	}

	public final ReadOnlyStringProperty titleProperty() {
		checkThread();
		return title;
	}

	public final String getMessage() {
		checkThread();
		return message.get();
	}

	public final ReadOnlyStringProperty messageProperty() {
		checkThread();
		return message;
	}

	private void setProgress(double progress) {
		checkThread();
		this.progress.set(progress);
	}

	/**
	 * Gets the fraction of work that has been completed by this Task, and if not
	 * equal to -1, should be a fraction value between 0 and 1.
	 *
	 * @return The fraction of work completed, or -1 if progress is indeterminate.
	 */
	public final double getProgress() {
		checkThread();
		return progress.get();
	}

	/**
	 * 0-1，方便外部监听显示
	 */
	public final ReadOnlyDoubleProperty progressProperty() {
		checkThread();
		return progress;
	}

	/**
	 * 任务状态变化时的通知
	 */
	public final ReadOnlyObjectProperty<TaskState> taskStateProperty() {
		checkThread();
		return taskStateProp;
	}

	/**
	 * 失败资源数量
	 */
	public final ReadOnlyIntegerProperty failedResourceNumProperty() {
		checkThread();
		return failedResourceNum;
	}

	/**
	 * Does not call checkThread; loadProperties uses it when restoring a task.
	 */
	protected void setFailedResourceNum(int failedResourceNum) {
		this.failedResourceNum.set(failedResourceNum);
	}

	/**
	 * Leaves every field at its default; loadTask later fills id and the saved properties, while
	 * resources stays null.
	 */
	protected Task() {
	}

	/**
	 * Must run on the FX thread because of checkThread; each new task gets a random UUID id.
	 */
	public Task(File rootDir, String rootDisplayName, List<R> resources, TaskParam taskParam) {
		checkThread();
		this.createTime = System.currentTimeMillis();
		this.rootDir = rootDir;
		this.id = UUID.randomUUID().toString();
		this.rootDisplayName = rootDisplayName;
		this.resources = resources;
		this.taskParam = taskParam;
		// taskState is still null here, so updateTitle treats it as not-started, which has no
		// prefix, and the title is only the name.
		updateTitle();
	}

	public long getCreateTime() {
		return createTime;
	}

	public TaskParam getTaskParam() {
		return taskParam;
	}

	public File getRootDir() {
		return rootDir;
	}

	public String getRootDispalyName() {
		return rootDisplayName;
	}

	/**
	 * 打开文件夹，如果是共享上传，则什么都不干
	 */
	public void openFolder() {
		// A share upload has no local folder to open, so the call returns without doing anything.
		if (this instanceof UploadResourceTask && ((UploadResourceTask) this).isShareUpload()) {
			return;
		}
		Util.desktopOpen(rootDir);
	}

	/**
	 * @Description: 日志输出
	 * @param state
	 */
	private void addLog(TaskState state) {
		Date date = new Date();
		// A new formatter on each call, because addLog runs inside the synchronized
		// updateTaskState on any thread.
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String time = dateFormat.format(date);
		StringJoiner files = new StringJoiner(",");
		if (null != this.resources) {
			for (R res : this.resources) {
				// Upload resources without a local file are listed by file name and download
				// resources by their file's name; other resources are left out of the log line.
				if (null == res.getFile() && res instanceof UploadTaskResource) {
					files.add(((UploadTaskResource) res).getFileName());
				} else if (res instanceof DownloadTaskResource && null != res.getFile()) {
					files.add(res.getFile().getName());
				}
			}
		}
		logger.warning(
				state.toString() + ",time:" + time + ",info:" + getDetailMsg() + ",files:" + files.toString());
	}

	/**
	 * @Description: 读取(打开)任务
	 * @param taskFile
	 */
	public void loadTask(File taskFile) {
		if (taskFile != null) {
			// The id is the file name without its first two characters; the remaining fields come
			// from the file's properties.
			id = taskFile.getName().substring(2);
			loadTaskFile(taskFile);
		}
	}

	/**
	 * 状态更改时的回调，在FX应用线程中执行
	 */
	protected abstract void onTaskStateChange(TaskState oldState, TaskState newState);

	private void checkThread() {
		if (!Platform.isFxApplicationThread())
			throw new IllegalStateException("Task must only be used from the FX Application Thread");
	}

	/**
	 * 任务文件名的前缀
	 */
	public abstract String getNamePrefix();

	/**
	 * 是否是上传任务，false为下载任务
	 */
	public abstract boolean isUpload();

	/**
	 * 根据已有的任务文件，加载任务属性
	 */
	private void loadTaskFile(File taskFile) {
		// Reads the XML format written by saveTaskRecord; a read or parse error is only printed,
		// and fields keep their previous values.
		Properties prop = new Properties();
		try (BufferedInputStream input = new BufferedInputStream(
				Files.newInputStream(taskFile.toPath(), StandardOpenOption.READ))) {
			prop.loadFromXML(input);
			loadProperties(prop);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void run() {
		// A task whose state is null or not running submits nothing.
		if (!isTaskRunning()) {
			return;
		}
		// Submits the resources in list order and returns without waiting; completion is signalled
		// per resource through lock.
		for (R resource : resources) {
			// Breaking here only stops further submissions; resources already queued re-check the
			// state on their own thread.
			if (!isTaskRunning()) {
				if (resource instanceof UploadTaskResource) {
					logger.info("任务状态不是running，停止传输，uploadJobFileId:" + ((UploadTaskResource) resource).getJobFileId());
				}
				break;
			}
			if (resource instanceof UploadTaskResource) {
				logger.info("开始任务传输，uploadJobFileId:" + ((UploadTaskResource) resource).getJobFileId());
			}
			// Resources already marked finished, such as those done before a resume, are not
			// submitted again.
			if (resource.isProcessFinished()) {
				if (resource instanceof UploadTaskResource) {
					logger.info("资源已传输完毕，不再另行传输，uploadJobFileId:" + ((UploadTaskResource) resource).getJobFileId());
				}
				continue;
			}
			if (resource instanceof UploadTaskResource) {
				logger.info("为资源创建新的上传线程，uploadJobFileId:" + ((UploadTaskResource) resource).getJobFileId());
			} else if (resource instanceof DownloadTaskResource && resource.getFileSize() == 0) {
				try {
					resource.getFile().createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// The state is checked again on the pool thread because the task may have been paused
			// or cancelled while the resource waited in the queue.
			uploadThreadPool.execute(() -> {
				if (resource instanceof UploadTaskResource) {
					logger.info("资源线程开始执行，uploadJobFileId:" + ((UploadTaskResource) resource).getJobFileId());
				}
				if (isTaskRunning()) {
					if (resource instanceof ResourceInStorgeTaskResource) {
						processResource(resource, ant);
					} else {
						processResource(resource);
					}
				}
				// 调用后处理
				if (isTaskRunning() && !resource.isFailed()) {
					postProcessResource(resource);
				}
				// 处理结束后，通知被等待的线程
				synchronized (lock) {
					lock.notifyAll();
				}
			});
		}
	}

	/**
	 * True once every resource has either finished transfer or failed; an empty list returns true.
	 */
	protected boolean translateFinished() {
		for (R resource : resources) {
			if (!resource.isTransferFinished() && !resource.isFailed()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Counts resources whose resourceState is INSTORGE_FINISHED; an empty list gives 0 == 0, which
	 * is true.
	 */
	protected boolean inStorgeFinished() {
		int finishNo = 0;
		for (R resource : resources) {
			if (resource.resourceState == TaskState.INSTORGE_FINISHED) {
				finishNo++;
			}
		}
		return finishNo == resources.size();
	}

	private void updateTitle(final String title) {
		if (Platform.isFxApplicationThread()) {
			this.title.set(title);
		} else {
			// A deferred title is applied only if the task is still running by then, so a queued
			// update cannot overwrite the title of a paused, failed or finished task.
			Platform.runLater(() -> {
				if (taskState.isRunning()) {
					this.title.set(title);
				}
			});
		}
	}

	private void updateMessage(final String message) {
		if (Platform.isFxApplicationThread()) {
			this.message.set(message);
		} else {
			Platform.runLater(() -> {
				if (taskState.isRunning()) {
					this.message.set(message);
				}
			});
		}
	}

	/**
	 * 获取当前任务状态
	 * 
	 * @return
	 */
	public final synchronized TaskState getTaskState() {
		// Synchronized with the state setters so pool threads read the latest state.
		return taskState;
	}

	/**
	 * 更新任务状态(只更新，不保存)
	 * 
	 * @param newState
	 */
	protected synchronized void setTaskState(TaskState newState) {
		// Only records the state and updates the property; unlike updateTaskState it does not set
		// finishTime, call addLog, refresh title or message, or call onTaskStateChange.
		if (taskState != newState) {
			logger.info("上传任务状态变更：" + (taskState == null ? "无" : taskState.name()) + "变为" + newState.name() + " rootDisplayName：" + rootDisplayName);
			taskState = newState;
			if (Platform.isFxApplicationThread()) {
				taskStateProp.set(newState);
			} else {
				Platform.runLater(() -> {
					taskStateProp.set(newState);
				});
			}
		}
	}

	protected synchronized void updateTaskState(TaskState newState, String msg) {
		// Main state transition. A repeated state is ignored except for UPLOADING, FONT_2_PATHING
		// and SHARE_CONTACT, which are set again to refresh the display.
		TaskState oldState = taskState;
		// 状态相同时不更新，但上传、拆分、关联过程中的状态每次都重新设置以刷新显示
		if (taskState != newState
				|| newState == TaskState.UPLOADING
				|| newState == TaskState.FONT_2_PATHING
				|| newState == TaskState.SHARE_CONTACT) {
			if (!newState.isRunning()) {
				// finishTime is stamped on each transition into a non-running state, and failure
				// and finish messages display it.
				finishTime = System.currentTimeMillis();
			}
			addLog(newState);
			taskState = newState;
			detailMsg = msg;
			// Always deferred, even on the FX thread. Title and message are refreshed and
			// onTaskStateChange runs before the property changes, so property listeners see the
			// new text.
			Platform.runLater(() -> {
				updateTitle();
				updateMessage();
				onTaskStateChange(oldState, newState);
				taskStateProp.set(newState);
			});
		}
	}

	protected synchronized void updateTaskState(TaskState newState) {
		updateTaskState(newState, "");
	}

	/**
	 * 更新任务的完成进度，范围0-1.
	 *
	 * 非FX应用程序线程上的调用会合并，并在FX应用程序线程上执行.
	 *
	 * @param workDone 已完成的的处理量。
	 * @param max 总处理量。
	 */
	protected void updateProgress(long workDone, long max) {
		// Clamps overshoot, e.g. 120 of 100 becomes 1.0.
		if (workDone > max) {
			workDone = max;
		}

		if (Platform.isFxApplicationThread()) {
			setProgress((double) workDone / (double) max);
		} else {
			// Merges updates from worker threads: only the caller that finds no pending update
			// schedules a runLater, and that runnable applies whatever is latest. For example,
			// updates of 10, 20 and 30 posted before the FX thread runs produce one runLater that
			// sets 30 / max.
			ProgressUpdate updateData = progressUpdate.getAndSet(new ProgressUpdate(workDone, max));
			if (updateData == null) {
				Platform.runLater(() -> {
					ProgressUpdate update = progressUpdate.getAndSet(null);
					setProgress(update.workDone / update.totalWork);
				});
			}
		}
	}

	protected boolean isTaskRunning() {
		// An interrupted pool thread counts as not running, so its work stops; isInterrupted
		// leaves the flag set.
		if (Thread.currentThread().isInterrupted()) {
			return false;
		}
		TaskState state = getTaskState();
		return state != null && state.isRunning();
	}

	/**
	 * 后处理，待子类重写【资源理完成之后的后处理】
	 * 额外的处理
	 * 
	 * @param resource
	 */
	protected void postProcessResource(R resource) {
	}

	/**
	 * 资源的处理，待子类重写
	 * 
	 * @param resource
	 */
	protected void processResource(R resource) {
	}

	/**
	 * Variant used in run() for ResourceInStorgeTaskResource resources, receiving ant.
	 */
	protected void processResource(R resource, int ant) {
	}

	// 计算文件的md5值，任务取消或暂停时返回null，出错时返回空串
	protected String calcMD5(File file) {
		try (InputStream input = Files.newInputStream(file.toPath(), StandardOpenOption.READ)) {
			MessageDigest md5Algorithm = MessageDigest.getInstance("MD5");
			int len;
			byte[] buf = new byte[8192];
			// read returns -1 at end of stream, which ends the loop.
			while ((len = input.read(buf)) > 0) {
				md5Algorithm.update(buf, 0, len);
				// The state is checked after each 8 KB block, so only the four upload and download
				// paused or cancelled states stop the hash early.
				TaskState taskState = getTaskState();
				// 任务已取消或暂停时中止计算
				if (taskState == TaskState.DOWNLOAD_CANCELED || taskState == TaskState.DOWNLOAD_PAUSED
						|| taskState == TaskState.UPLOAD_CANCELED || taskState == TaskState.UPLOAD_PAUSED) {
					return null;
				}
			}
			// Hex text of the 16-byte MD5 digest.
			return Util.toHexString(md5Algorithm.digest());
		} catch (IOException | NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		return "";
	}

	/**
	 * @Description: 获取详情
	 * @return
	 */
	private String getDetailMsg() {
		return detailMsg;
	}

	public synchronized void updateProgress() {
		// Progress is the total transferred bytes over the total size across all resources.
		TaskStat stat = taskStat();
		updateProgress(stat.transfered, stat.totalSize);
	}

	public void updateTitle() {
		TaskState taskState = getTaskState();
		// A null state is shown as not-started, and states without a case below get no prefix.
		if (taskState == null) {
			taskState = isUpload() ? TaskState.UPLOAD_NOT_STARTED : TaskState.DOWNLOAD_NOT_STARTED;
		}
		String prefix = null;
		switch (taskState) {
			case DOWNLOADING:
				prefix = "正在下载文件: ";
				break;
			case DOWNLOAD_PAUSED:
				prefix = "下载暂停: ";
				break;
			case UPLOAD_VERIFYING:
			case DOWNLOAD_VERIFYING:
				prefix = "正在保存文件: ";
				break;
			case DOWNLOAD_ADDING_WATER_MARK:
				prefix = "正在添加水印: ";
				break;
			case UPLOADING:
				prefix = "正在上传文件: ";
				break;
			case SHARE_CONTACT:
				prefix = "正在关联文件: ";
				break;
			case UPLOAD_PAUSED:
				prefix = "上传暂停: ";
				break;
			case UPLOAD_CANCELED:
				prefix = "上传取消: ";
				break;
			case DOWNLOAD_CANCELED:
				prefix = "下载取消: ";
				break;
		}

		String displayName = prefix == null ? "" : prefix;
		// No resource list shows the root name, one resource shows the root joined with its
		// display path, and several show a count, e.g. root "A" with 3 resources gives "A
		// (共3个文件)".
		if (resources == null) {
			displayName += rootDisplayName;
		} else if (resources.size() == 1) {

			displayName += joinFileName(rootDisplayName, resources.get(0).getFileDisplayPath());
		} else {
			displayName += rootDisplayName + " (共" + resources.size() + "个文件)";
		}

		updateTitle(displayName);
	}

	/**
	 * Joins the two parts with exactly one slash, e.g. "docs\" and "/a.pdf" become "docs/a.pdf",
	 * then converts slashes to the platform separator.
	 */
	private String joinFileName(String path1, String path2) {
		path1 = path1.replace('\\', '/');
		path2 = path2.replace('\\', '/');
		String ret;
		boolean b1 = path1.endsWith("/");
		boolean b2 = path2.startsWith("/");
		if (b1 && b2) {
			ret = path1 + path2.substring(1); // skip one
		} else if (!b1 && !b2) {
			ret = path1 + '/' + path2; // add my own
		} else {
			ret = path1 + path2;
		}

		return ret.replace('/', File.separatorChar);
	}

	public void updateMessage() {
		TaskState taskState = getTaskState();
		TaskStat stat = taskStat();
		// A null state makes this switch throw NullPointerException, so it is only reached after a
		// state has been set.
		switch (taskState) {
			case DOWNLOADING:
			case DOWNLOAD_VERIFYING:
			case UPLOAD_VERIFYING:
			case UPLOADING:
				StringBuilder msgBuf = new StringBuilder();
				String speedStr = null, timeRemainingStr = null;
				// Speed is shown only after more than 5 s of transfer time. For example,
				// 12,582,912 bytes in 6000 ms gives 2,097,152 B/s, shown as "2 MB / 秒"; with a
				// total of 25,165,824 bytes, 6 s remain, shown as "6 秒".
				if (stat.transferTime > 5000) {
					// 速度只需要计算传输时间，不需要计算处理时间
					int transferSpeed = (int) (stat.transfered / (stat.transferTime / 1000.0));
					int allProcessSpeed = (int) (stat.transfered / (stat.transferTime / 1000.0));
					speedStr = formatSize(transferSpeed) + " / 秒";
					if (allProcessSpeed > 0) {
						// Integer seconds; a result of 0 leaves the remaining-time part out.
						int secondsRemain = (int) ((stat.totalSize - stat.transfered) / allProcessSpeed);
						timeRemainingStr = secondsRemain == 0 ? null : calcTimeRemains(secondsRemain);
					}
				}

				String progressStr = null;
				if (stat.transfered > 0) {
					progressStr = formatSize(stat.transfered) + " / " + formatSize(stat.totalSize);
				}

				// Parts are joined in the order remaining time, progress, speed; with none
				// available the message becomes empty.
				if (timeRemainingStr != null || speedStr != null || progressStr != null) {
					if (timeRemainingStr != null) {
						msgBuf.append("剩余 ").append(timeRemainingStr).append("  —  ");
					}
					if (progressStr != null) {
						msgBuf.append(progressStr);
					}
					if (speedStr != null) {
						msgBuf.append(" (").append(speedStr).append(")");
					}
				}
				updateMessage(msgBuf.toString());
				break;
			case DOWNLOAD_PAUSED:
			case UPLOAD_PAUSED:
				// Paused message: the state, the detail text if there is one, then transferred and
				// total size.
				updateMessage(taskState + ((getDetailMsg() == null || getDetailMsg().equals("")) ? "" : "  —  " + getDetailMsg()) + "  —  "
						+ formatSize(stat.transfered) + " / " + formatSize(stat.totalSize));
				break;
			case UPLOAD_CANCELED:
			case UPLOAD_FAILED:
			case DOWNLOAD_FAILED:
			case NORMALIZE_FAILED:
			case PREFLIGHT_FAILED:
			case GENPREVIEW_FAILED:
			case DOWNLOAD_VERIFY_FAILED:
			case FONT_2_PATH_FAILED:
			case UPLOAD_VERIFY_FAILED:
				// Failure message: the state, the detail text if there is one, then finishTime in
				// the UI date format.
				updateMessage(taskState + ((getDetailMsg() == null || getDetailMsg().equals("")) ? "" : "  —  " + getDetailMsg()) + "  —  "
						+ LocalDateTime.ofInstant(new Date(finishTime).toInstant(), ZoneId.systemDefault())
						.format(FXUtil.DEFAULT_UI_DATE_TIME_FORMATTER));
				break;
			case UPLOAD_FINISHED:
			case DOWNLOAD_FINISHED:
				String msg;
				// Without detail text the finished message shows the file count and total size;
				// with detail text it shows transferred and total size instead.
				if (getDetailMsg() == null || getDetailMsg().equals("")) {
					msg = taskState + "  —  " + resources.size() + "个文件  —  " + formatSize(stat.totalSize);
				} else {
					msg = taskState + "  —  " + getDetailMsg() + "  —  " + formatSize(stat.transfered) + " / "
							+ formatSize(stat.totalSize);
				}
				msg += "  —  "
						+ LocalDateTime.ofInstant(new Date(finishTime).toInstant(), ZoneId.systemDefault())
						.format(FXUtil.DEFAULT_UI_DATE_TIME_FORMATTER);
				updateMessage(msg);
				break;
			case SHARE_CONTACT_FAILED:
			case SHARE_CONTACT_FINISHED:
				String shareMsg;
				if (getDetailMsg() == null || getDetailMsg().equals("")) {
					shareMsg = taskState + "  —  " + resources.size() + "个文件夹";
				} else {
					shareMsg = taskState + "  —  " + getDetailMsg() + "  —  " + formatSize(stat.transfered) + " / "
							+ formatSize(stat.totalSize);
				}
				shareMsg += "  —  "
						+ LocalDateTime.ofInstant(new Date(finishTime).toInstant(), ZoneId.systemDefault())
						.format(FXUtil.DEFAULT_UI_DATE_TIME_FORMATTER);
				updateMessage(shareMsg);
				break;
			case FONT_2_PATH_FINISH:
				String message;
				if (getDetailMsg() == null || getDetailMsg().equals("")) {
					message = taskState + "  — " + resources.size() + "个文件  —  "
							+ formatSize(stat.totalSize);
				} else {
					message = taskState + "  —  " + getDetailMsg() + "  —  "
							+ formatSize(stat.transfered) + " / " + formatSize(stat.totalSize);
				}

				message += "  —  " + LocalDateTime.ofInstant(new Date(finishTime).toInstant(),
						ZoneId.systemDefault()).format(FXUtil.DEFAULT_UI_DATE_TIME_FORMATTER);
				updateMessage(message);
				break;
			case FONT_2_PATHING:
				// 拆分过程中只显示状态
				String font2path = taskState.toString();
				updateMessage(font2path);
				break;
			default:
				updateMessage(taskState.toString());
		}
	}

	/**
	 * For example, 45 gives "45 秒", 120 gives "2 分", 125 gives "2 分 5 秒", and 5400 gives 1.5 and
	 * "1.5 小时".
	 */
	private String calcTimeRemains(int secondsRemain) {
		if (secondsRemain < 60) {
			return secondsRemain + " 秒";
		} else if (secondsRemain < 60 * 60) {
			int min = secondsRemain / 60;
			int sec = secondsRemain % 60;
			if (sec == 0) {
				return min + " 分";
			}
			return min + " 分 " + sec + " 秒";
		} else {
			return sizeFormat.get().format(secondsRemain / 3600.0) + " 小时";
		}
	}

	/**
	 * Binary units with no GB step, e.g. 1023 gives "1023 字节", 1536 gives "1.5 KB", and 5 GiB
	 * gives "5120 MB".
	 */
	private String formatSize(long size) {
		if (size < 1024) {
			return size + " 字节";
		} else if (size < 1024 * 1024) {
			return sizeFormat.get().format(size / 1024.0) + " KB";
		} else {
			return sizeFormat.get().format(size / 1024.0 / 1024) + " MB";
		}
	}

	public synchronized TaskStat taskStat() {
		TaskStat stat = new TaskStat();
		try {
			// A null list is replaced by an empty one, after which updateTitle shows a count of 0
			// instead of only the root name. An exception from a resource getter is printed and
			// the partial sums are returned.
			if (resources == null) {
				resources = new ArrayList<>();
			} else {
				stat.transferTime = getTransferTime();
				for (R res : resources) {
					stat.totalSize += res.getFileSize();
					stat.transfered += res.getTransfered();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return stat;
	}

	/**
	 * The outer class reads the fields directly; transferTime has no getter.
	 */
	public static class TaskStat {
		private long totalSize = 0;
		private long transfered = 0;
		private long transferTime = 0;

		public long getTotalSize() {
			return totalSize;
		}

		public long getTransfered() {
			return transfered;
		}
	}

	/**
	 * 删除任务记录
	 */
	private void deleteTaskRecord() {
		File tasksDir = GlobalVars.getIsolatedDataDir(GlobalVars.DataDirType.TASKS);
		// Same file name as saveTaskRecord, the name prefix followed by "_" and the id.
		File taskFile = new File(tasksDir, getNamePrefix() + "_" + id);
		if (taskFile.exists()) {
			taskFile.delete();
		}
	}

	/**
	 * 保存任务记录
	 */
	public void saveTaskRecord() {
		File tasksDir = GlobalVars.getIsolatedDataDir(GlobalVars.DataDirType.TASKS);
		File taskFile = new File(tasksDir, getNamePrefix() + "_" + id);
		// 保存任务文件
		Properties prop = new Properties();
		saveProperties(prop);
		try (BufferedOutputStream output = new BufferedOutputStream(
				Files.newOutputStream(taskFile.toPath(), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING))) {
			prop.storeToXML(output, null, "UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			logger.warning("保存任务信息失败! TaskId=" + id);
		}
	}

	/**
	 * 任务信息保存至Properties
	 */
	protected void saveProperties(Properties prop) {
		prop.setProperty("createTime", String.valueOf(this.createTime));
		prop.setProperty("rootDir", rootDir == null ? "" : rootDir.getAbsolutePath());
		// Requires a non-null state, because name() is called on it.
		prop.setProperty("taskState", getTaskState().name());
		prop.setProperty("taskStateMsg", getDetailMsg() == null ? "" : getDetailMsg());
		prop.setProperty("rootDisplayName", rootDisplayName);
		prop.setProperty("finishTime", String.valueOf(finishTime));
		prop.setProperty("transferTime", String.valueOf(transferTime));
		prop.setProperty("failedResourceNum", String.valueOf(failedResourceNum.get()));
		if (taskParam != null) {
			prop.setProperty("taskParamType", taskParam.getClass().getSimpleName());
			taskParam.saveProperties(prop);
		}
	}

	protected void loadProperties(Properties prop) {
		try {
			// A missing rootDir, taskState, finishTime or failedResourceNum key makes its step
			// throw; the catch prints it, and the fields after that step are left unset.
			rootDir = new File(prop.getProperty("rootDir"));
			// setTaskState rather than updateTaskState, so loading does not log, stamp finishTime
			// or call onTaskStateChange.
			setTaskState(TaskState.valueOf(prop.getProperty("taskState")));
			detailMsg = prop.getProperty("taskStateMsg");
			rootDisplayName = prop.getProperty("rootDisplayName");
			finishTime = Long.parseLong(prop.getProperty("finishTime"));
			// Older records without transferTime default to 0, and createTime falls back to
			// finishTime.
			transferTime = Long.parseLong(prop.getProperty("transferTime", "0"));
			createTime = Long.parseLong(prop.getProperty("createTime", String.valueOf(finishTime)));
			setFailedResourceNum(Integer.parseInt(prop.getProperty("failedResourceNum")));

			taskParam = createTaskParam(prop);
			if (taskParam != null) {
				taskParam.loadProperties(prop);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private TaskParam createTaskParam(Properties prop) {
		// Matches the simple class name written by saveProperties; any other name leaves taskParam
		// null.
		String taskParamType = prop.getProperty("taskParamType", "");
		switch (taskParamType) {
			case "UploadMaterialTaskParam":
				return new UploadMaterialTaskParam();
			case "UploadProofFileTaskParam":
				return new UploadProofFileTaskParam();
		}
		return null;
	}

	// --------------------- 操作方法 -------------------

	public void delete() {
		// Moves to the deleted state, then removes the saved record.
		updateTaskState(isUpload()
				? TaskState.UPLOAD_TASK_DELETED
				: TaskState.DOWNLOAD_TASK_DELETED);
		deleteTaskRecord();
	}

	public void pause() {
		updateTaskState(isUpload()
				? TaskState.UPLOAD_PAUSED
				: TaskState.DOWNLOAD_PAUSED);
	}

	public void cancel() {
		// The upload branch sets the state before requesting cancel, and the font-to-path branch
		// requests cancel first; other subclasses only have their record deleted.
		if (this instanceof UploadResourceTask) {
			updateTaskState(TaskState.UPLOAD_CANCELED);
			((UploadResourceTask) this).requestTaskCancel();
		} else if (this instanceof DownloadResourceTask) {
			updateTaskState(TaskState.DOWNLOAD_CANCELED);
		} else if (this instanceof Font2PathResourceTask) {
			((Font2PathResourceTask) this).requestTaskCancel();
			updateTaskState(TaskState.FONT_2_PATH_CANCELED);
		}
		deleteTaskRecord();
	}

	public void resume() {
		// Only resets the state to not-started; it does not call run().
		updateTaskState(isUpload()
				? TaskState.UPLOAD_NOT_STARTED
				: TaskState.DOWNLOAD_NOT_STARTED);
	}

	/**
	 * 是否可重做
	 */
	public boolean canRedo() {
		return false;
	}

	/**
	 * 重做(重传、重下载)
	 */
	public void redo(Window window) {
	}

	// ---------------------------------

	protected void transferStart() {
		// transferStart and transferStopped bracket each transfer span, e.g. a start at 1000 ms
		// and a stop at 4000 ms add 3000 ms; a second stop adds nothing because the start is reset
		// to 0.
		transferStartTime = System.currentTimeMillis();
	}

	protected void transferStopped() {
		if (transferStartTime > 0) {
			transferTime += System.currentTimeMillis() - transferStartTime;
			transferStartTime = 0;
		}
	}

	private long getTransferTime() {
		// Includes the span still in progress, so speeds computed during a transfer count it.
		if (transferStartTime > 0) {
			return transferTime + (System.currentTimeMillis() - transferStartTime);
		} else {
			return transferTime;
		}
	}

	// ------------------------------------

	public void openResourceDetail(Window window) {
		// Opens a dialog listing failed resources; its two buttons call redoAll or redoChecked and
		// hide the dialog after the handler.
		FXMLHelper.LoadResult result = FXMLHelper.loadFXML(TaskDetailListController.class, "/fxml/tasklist/TaskDetailList.fxml");
		Node list = result.getNode();
		TaskDetailListController listController = (TaskDetailListController) result.getController();
		listController.refreshTable(this);
		DialogBuilder.create()
				.title("失败文件列表")
				.contentMinWidth(800)
				.content(list)
				.button(new ButtonType("全部重新下载", ButtonBar.ButtonData.APPLY), false, false, DialogBuilder.HideOption.HIDE_DIALOG_AFTER_EVENT_HANDLER,
						event -> listController.redoAll())
				.button(new ButtonType("重新下载选中文件", ButtonBar.ButtonData.APPLY), false, false, DialogBuilder.HideOption.HIDE_DIALOG_AFTER_EVENT_HANDLER,
						event -> listController.redoChecked())
				.closeButton().build().showInWindow(window);
	}

	/**
	 * Package-private access to the live list, not a copy.
	 */
	List<R> getTaskResources() {
		return resources;
	}

	// -------------------------------------------------------

	// 用于合并进度刷新
	private static final class ProgressUpdate {
		/**
		 * Kept as doubles so the division applied on the FX thread is floating point.
		 */
		private final double workDone;
		private final double totalWork;

		private ProgressUpdate(double workDone, double totalWork) {
			this.workDone = workDone;
			this.totalWork = totalWork;
		}
	}
}
