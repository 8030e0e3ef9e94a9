/*
 * Polls in the background until a file has finished processing, with at most one registered task
 * for each bookFsId in a static map. startPoll stops any earlier task for the id and starts a new
 * thread. That thread reads the poll interval, then alternates sleeping with status requests. On a
 * success code it stops and fires FileProcessFinishedEvent on the FX thread with the new record.
 * stopPoll clears a task's flag and drops its map entry, and it can fire the same event with a
 * null record.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.prooffile;

import com.galvovex.cloudplatform.client.common.event.EventBus;
import com.galvovex.cloudplatform.client.service.ServiceFactory;
import com.galvovex.cloudplatform.client.ui.publisher.collect.OpFileApiService;
import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;
import com.galvovex.mrp.web.jsonEntity.proof.FileProofRecordJson;

import java.util.HashMap;
import java.util.Map;

import javafx.application.Platform;

/**
 * 轮询跟踪文件状态的定时任务
 */
public class PollFileStatusTask implements Runnable{
	
	/** 其它类型 */
	public static final int TYPE_OTHER = 0;
	
	/**
	 * Guarded by the class lock, which the static synchronized methods and the block in run both
	 * hold.
	 */
	private static Map<Long, PollFileStatusTask> bookFsIdTaskMap = new HashMap<>();

	public synchronized static void startPoll(long bookFsId, int type, Object param) {
		// 先停止现有的
		stopPoll(bookFsId, false);
		// 启动新的
		PollFileStatusTask task = new PollFileStatusTask(bookFsId, type, param);
		bookFsIdTaskMap.put(bookFsId, task);
		new Thread(task, "Poll File StatusTask, bookFsId=" + bookFsId).start();
	}
	
	/**
	 * With fireEvent true the null-record event fires even when no task is running; a stopped
	 * thread finishes its current sleep before it sees the cleared flag.
	 */
	public synchronized static void stopPoll(long bookFsId, boolean fireEvent) {
		// 启动一个消息，作为停止的结果
		if (fireEvent) {
			Platform.runLater(() -> {
				EventBus.getInstance().fireEvent(new FileProcessFinishedEvent(bookFsId, null));
			});
		}
		
		PollFileStatusTask task = bookFsIdTaskMap.get(bookFsId);
		if (task != null) {
			task.setIsPoll(false);
			removeTask(bookFsId);
		}
	}

	private synchronized static void removeTask(long bookFsId) {
		bookFsIdTaskMap.remove(bookFsId);
	}
	
	private FileService fileSvc = ServiceFactory.defaultInstance().getServiceImpl(FileService.class);
	private OpFileApiService fileApiSvc = ServiceFactory.defaultInstance().getServiceImpl(OpFileApiService.class);
	
	private long bookFsId;
	private boolean isPoll = true;
	private final int type;
	private final Object param;
	
	public PollFileStatusTask(long bookFsId, int type, Object param) {
		this.bookFsId = bookFsId;
		this.type = type;
		this.param = param;
	}

	@Override
	public void run() {
		// 默认10秒
		int pollingTime = 10000;
		ClientResponse<Integer> pollTimeRe = fileApiSvc.getFileStatusPollTime();
		// A code of 0 means success; any other code keeps the default, while code 0 with data 5000
		// polls every 5 seconds.
		if (pollTimeRe.getCode() == 0) {
			pollingTime = pollTimeRe.getData();
		}
		
		// The first status request comes only after the first sleep.
		while (getIsPoll()) {
			try {
				Thread.sleep(pollingTime);
			} catch (Exception e) {
				
			}
			ClientResponse<FileProofRecordJson> resp = fileSvc.getFileProcessStatus(bookFsId);
			// Non-zero codes keep the loop going until stopPoll clears the flag.
			if (resp.getCode() == 0) {
				setIsPoll(false);
				FileProofRecordJson newFile = resp.getData();
				// 主线程通知文件生成完毕
				Platform.runLater(() -> {
					EventBus.getInstance().fireEvent(new FileProcessFinishedEvent(bookFsId, newFile));
				});
			}
		}
		// Removes the entry only if it still maps to this task, so a newer task for the same
		// bookFsId stays registered.
		synchronized (PollFileStatusTask.class) {
			bookFsIdTaskMap.remove(bookFsId, this);
		}
	}
	
	/**
	 * Synchronized so that a flag cleared by stopPoll on another thread is seen by the polling
	 * loop.
	 */
	private synchronized boolean getIsPoll() {
		return isPoll;
	}

	public synchronized void setIsPoll(boolean isPoll) {
		this.isPoll = isPoll;
	}

	public Object getParam() {
		return param;
	}

	public int getType() {
		return type;
	}
}
