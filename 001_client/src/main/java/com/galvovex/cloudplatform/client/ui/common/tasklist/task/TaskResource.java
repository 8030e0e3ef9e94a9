/*
 * Holds one file of a transfer task: its identity (file, size, MD5, display path), a byte counter,
 * two elapsed-time accounts and its final state and message. Each time account pairs a total with
 * a start timestamp, where zero means no interval is open. The start methods stamp the current
 * time, the stop methods fold the open interval into the total, and the getters add a still-open
 * interval to the total. saveProperties and the Properties constructor round-trip all of this
 * under keys suffixed with the resource's index, and selectProperty carries the UI selection.
 */
package com.galvovex.cloudplatform.client.ui.common.tasklist.task;

import java.io.File;
import java.util.Properties;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

//Task中的资源
public abstract class TaskResource {

	// 文件信息
	protected File file;

	/**
	 * Expected byte count; isTransferFinished compares transfered against it.
	 */
	private long fileSize;

	protected String md5;

	private String fileDisplayPath;

	// 任务进度
	protected volatile long transfered = 0;

	/**
	 * Milliseconds from closed transfer intervals only; getTransferTime adds any interval still
	 * open.
	 */
	private volatile long transferTime = 0;

	/**
	 * Zero means no transfer interval is open; every time method uses a value above zero as the
	 * running flag.
	 */
	private volatile long transferStartTime = 0;

	private volatile long otherProcessTime = 0;

	private volatile long otherProcessStartTime = 0;

	private volatile boolean processFinished = false;
	
	// 任务最终结果
	protected TaskState resourceState;
	protected String detailMsg;

	/**
	 * Selection flag for the failed-resources table, where it is bound to a row checkbox.
	 */
	private BooleanProperty selectProperty = new SimpleBooleanProperty(false);


	public TaskResource(long fileSize, String md5, File file, String fileDisplayPath) {
		this.fileSize = fileSize;
		this.md5 = md5;
		this.file = file;
		this.fileDisplayPath = fileDisplayPath;
	}

	/**
	 * Reads the keys saveProperties writes for the same index, e.g. index 3 reads "file3" and
	 * "fileSize3"; a missing numeric key makes parseLong throw NumberFormatException, and restored
	 * start stamps above zero keep counting from their saved time.
	 */
	protected TaskResource(Properties prop, int index) {
		this.file = new File(prop.getProperty("file" + index));

		this.fileSize = Long.parseLong(prop.getProperty("fileSize" + index));
		this.md5 = prop.getProperty("md5" + index);
		this.fileDisplayPath = prop.getProperty("fileDisplayPath" + index);

		this.transfered = Long.parseLong(prop.getProperty("transfered" + index));
		this.transferTime = Long.parseLong(prop.getProperty("transferTime" + index));
		this.transferStartTime = Long.parseLong(prop.getProperty("transferStartTime" + index));
		this.otherProcessTime = Long.parseLong(prop.getProperty("otherProcessTime" + index));
		this.otherProcessStartTime = Long.parseLong(prop.getProperty("otherProcessStartTime" + index));
		this.processFinished = Boolean.parseBoolean(prop.getProperty("processFinished" + index));

		// A blank value, as saveProperties writes for a null state, restores null; other text must
		// be an exact TaskState constant name or valueOf throws IllegalArgumentException.
		this.resourceState = prop.getProperty("resourceState" + index).equals("") ? null
				: TaskState.valueOf(prop.getProperty("resourceState" + index));
		this.detailMsg = prop.getProperty("resourceStateMsg" + index);
	}

	public BooleanProperty getSelectProperty() {
		return selectProperty;
	}

	public void saveProperties(Properties prop, int index) {
		// A null file is saved blank, and the restoring constructor then builds new File("")
		// rather than null.
		prop.setProperty("file" + index, this.file == null ? "" : this.file.getAbsolutePath());
		prop.setProperty("fileSize" + index, String.valueOf(this.fileSize));
		prop.setProperty("md5" + index, this.md5 == null ? "" : this.md5);
		// There is no null guard here, so fileDisplayPath must be non-null; Properties rejects
		// null values with NullPointerException.
		prop.setProperty("fileDisplayPath" + index, this.fileDisplayPath);

		prop.setProperty("transfered" + index, String.valueOf(this.transfered));

		prop.setProperty("transferTime" + index, String.valueOf(this.transferTime));
		prop.setProperty("transferStartTime" + index, String.valueOf(this.transferStartTime));
		prop.setProperty("otherProcessTime" + index, String.valueOf(this.otherProcessTime));
		prop.setProperty("otherProcessStartTime" + index, String.valueOf(this.otherProcessStartTime));

		prop.setProperty("processFinished" + index, String.valueOf(this.processFinished));

		prop.setProperty("resourceState" + index, this.resourceState == null ? "" : this.resourceState.name());
		prop.setProperty("resourceStateMsg" + index, this.detailMsg == null ? "" : this.detailMsg);
	}

	public File getFile() {
		return file;
	}


	public String getFileDisplayPath() {
		return fileDisplayPath;
	}

	public String getMd5() {
		return md5;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public long getTransfered() {
		return transfered;
	}

	public boolean isTransferFinished() {
		// True only on exact equality, e.g. 1000 of 1000 bytes; a zero-size file counts as
		// finished before any transfer.
		return this.transfered == this.fileSize;
	}

	/**
	 * Synchronized so concurrent increments are not lost; readers see the sum through the volatile
	 * field without locking.
	 */
	public synchronized void increaseTransfered(long size) {
		this.transfered += size;
	}


	public boolean isProcessFinished() {
		return processFinished;
	}

	/**
	 * The start stamps are cleared without adding their open intervals to the totals, so the stop
	 * methods must be called first to keep that time.
	 */
	public void processFinished() {
		this.processFinished = true;
		this.transferStartTime = 0;
		this.otherProcessStartTime = 0;
	}

	public void transferStart() {
		this.transferStartTime = System.currentTimeMillis();
	}

	public void otherProcessStart() {
		this.otherProcessStartTime = System.currentTimeMillis();
	}

	/**
	 * Does nothing if no interval is open, so repeated calls do not double count; started at 1000
	 * ms and stopped at 4000 ms adds 3000.
	 */
	public void transferStopped() {
		if (this.transferStartTime > 0) {
			this.transferTime += (System.currentTimeMillis() - this.transferStartTime);
			this.transferStartTime = 0;
		}
	}

	public void otherProcessStopped() {
		if (this.otherProcessStartTime > 0) {
			this.otherProcessTime += (System.currentTimeMillis() - this.otherProcessStartTime);
			this.otherProcessStartTime = 0;
		}
	}

	/**
	 * Includes a running interval, e.g. a total of 5000 ms plus a transfer started 2000 ms ago
	 * returns 7000.
	 */
	public long getTransferTime() {
		if (this.transferStartTime > 0) {
			return this.transferTime + (System.currentTimeMillis() - this.transferStartTime);
		}
		return this.transferTime;
	}

	public long getOtherProcessTime() {
		if (this.otherProcessStartTime > 0) {
			return this.otherProcessTime + (System.currentTimeMillis() - this.otherProcessStartTime);
		}
		return this.otherProcessTime;
	}

	@SuppressWarnings("Duplicates")
	public void resetForRedoUploadJob(boolean reUpload) {
		//重做上传作业
		if (reUpload) {
			this.fileSize = this.file.length();
			this.md5 = "";
			this.transfered = 0;
			this.transferTime = 0;
			this.transferStartTime = 0;
			this.otherProcessTime = 0;
			this.otherProcessStartTime = 0;
		}
		
		this.processFinished = false;
	}

	public String getStatus() {
		// resourceState must be set first, because a null state throws NullPointerException here.
		return resourceState.toString();
	}

	public String getDetailMsg() {
		return detailMsg;
	}

	public void setResourceState(TaskState newState, String msg) {
		this.resourceState = newState;
		this.detailMsg = msg;
	}
	
	public void setResourceState(TaskState newState) {
		// Stores an empty message so the table's info column shows blank rather than a stale
		// message.
		setResourceState(newState, "");
	}
	
	/**
	 * These failure states decide which resources appear in the failed-resources table.
	 */
	public boolean isFailed() {
		return resourceState == TaskState.DOWNLOAD_FAILED || 
				resourceState == TaskState.DOWNLOAD_VERIFY_FAILED ||
				resourceState == TaskState.UPLOAD_FAILED ||
				resourceState == TaskState.UPLOAD_VERIFY_FAILED ||
				resourceState == TaskState.INSTORGE_FAILED ||
				resourceState == TaskState.INSTORGE_VERIFY_FAILED ||
				resourceState == TaskState.FONT_2_PATH_FAILED;
	}

}
