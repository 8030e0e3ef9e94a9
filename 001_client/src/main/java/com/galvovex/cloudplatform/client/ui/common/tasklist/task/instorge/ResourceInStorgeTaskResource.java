/*
 * Holds one file to be stored, with its order ID and bookFsId added to the base resource's size,
 * md5, file and display path. Both IDs are saved to and read from Properties under index-suffixed
 * keys, so index 2 uses "orderId2" and "bookFsId2". hasFbd is not saved, so a reloaded resource
 * reports false.
 */
package com.galvovex.cloudplatform.client.ui.common.tasklist.task.instorge;

import com.galvovex.cloudplatform.client.ui.common.tasklist.task.TaskResource;
import com.galvovex.cloudplatform.client.ui.common.tasklist.task.TaskState;

import java.io.File;
import java.util.Properties;

public class ResourceInStorgeTaskResource extends TaskResource{
	private long orderId;//所属作业ID
	private long bookFsId;//书目ID
	private boolean hasFbd;//是否带版式节点
	public ResourceInStorgeTaskResource(Properties prop, int index) {
		super(prop, index);
		// A missing key makes parseLong throw NumberFormatException.
		this.orderId = Long.parseLong(prop.getProperty("orderId"+index));
		this.bookFsId = Long.parseLong(prop.getProperty("bookFsId"+index));
	}

	public ResourceInStorgeTaskResource(long orderId, long bookFsId, long fileSize, String md5, File file, String fileDisplayPath, boolean hasFBD) {
		super(fileSize, md5, file, fileDisplayPath);
		this.orderId = orderId;
		this.bookFsId = bookFsId;
		// A new resource starts in INSTORGE_NOT_STARTED, while the Properties constructor leaves
		// the state to the base.
		this.resourceState = TaskState.INSTORGE_NOT_STARTED;
		this.hasFbd = hasFBD;
	}

	public long getOrderId() {
		return orderId;
	}
	
	public long getBookFsId() {
		return bookFsId;
	}
	
	@Override
	public void saveProperties(Properties prop, int index) {
		super.saveProperties(prop, index);
		prop.setProperty("orderId"+index, String.valueOf(this.orderId));
		prop.setProperty("bookFsId"+index, String.valueOf(this.bookFsId));
	}

	public boolean hasFbd() {
		return hasFbd;
	}

	public void setFile(File file) {
		this.file = file;
	}
}
