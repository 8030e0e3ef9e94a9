/*
 * Uploads a batch of files into a resource library whose type is fetched from the server each time
 * it is needed. Types "1" and "3" go through FTP and then upload an XML descriptor and ask the
 * server to import it. Type "2" goes through uploadFileByFtpOrSmb, with a start message and a
 * finish message around the batch. run() sends the start message, hands control to the base
 * Task.run, blocks on lock until the task stops or storage finishes, and then derives the task
 * state from each resource's failure flag. Task state is saved to Properties as a resourceCount
 * key plus per-index keys written by each resource.
 */
package com.galvovex.cloudplatform.client.ui.common.tasklist.task.instorge;

import com.galvovex.cloudplatform.client.service.RequestAndEntity;
import com.galvovex.cloudplatform.client.service.ServiceFactory;
import com.galvovex.cloudplatform.client.ui.common.resinfo.FileService;
import com.galvovex.cloudplatform.client.ui.common.systemparameter.SystemParameterService;
import com.galvovex.cloudplatform.client.ui.common.tasklist.task.Task;
import com.galvovex.cloudplatform.client.ui.common.tasklist.task.TaskState;
import com.galvovex.cloudplatform.client.ui.printer.orderlist.OrderClientService;
import com.galvovex.mrp.web.jsonEntity.AbutmentJson;
import com.galvovex.mrp.web.jsonEntity.FTPAddressJson;
import com.galvovex.mrp.web.jsonEntity.ResourceLibConfigJson;
import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class ResourceInStorgeTask extends Task<ResourceInStorgeTaskResource> {
	/**
	 * Each service is looked up from the default ServiceFactory once per task instance and shared
	 * by every method below.
	 */
	private OrderClientService orderClientSvc = ServiceFactory.defaultInstance().getServiceImpl(
			OrderClientService.class);
	private FileService fileService = ServiceFactory
			.defaultInstance().getServiceImpl(FileService.class);
	private SystemParameterService systemSrv = ServiceFactory.defaultInstance()
			.getServiceImpl(SystemParameterService.class);

	public ResourceInStorgeTask() {
	}

	public ResourceInStorgeTask(String rootDisplayName,
			List<ResourceInStorgeTaskResource> resources) {
		// Passes null as the base's first and fourth arguments and starts the task in
		// INSTORGE_NOT_STARTED.
		super(null, rootDisplayName, resources, null);
		setTaskState(TaskState.INSTORGE_NOT_STARTED);
	}

	@Override
	protected void onTaskStateChange(TaskState oldState, TaskState newState) {

	}

	@Override
	protected void saveProperties(Properties prop) {
		super.saveProperties(prop);
		// The count is written first so loadProperties knows how many indexed entries to read
		// back; resources are numbered from 0 to size-1 in list order.
		prop.setProperty("resourceCount", String.valueOf(this.resources.size()));
		int n = 0;
		for (ResourceInStorgeTaskResource res : this.resources) {
			res.saveProperties(prop, n++);
		}
	}

	@Override
	protected void loadProperties(Properties prop) {
		super.loadProperties(prop);

		this.resources = new ArrayList<ResourceInStorgeTaskResource>();
		// A missing resourceCount makes parseInt throw NumberFormatException; with a count of 3,
		// resources are rebuilt from indices 0, 1 and 2 in their saved order.
		int resCount = Integer.parseInt(prop.getProperty("resourceCount"));
		for (int i = 0; i < resCount; i++) {
			this.resources.add(new ResourceInStorgeTaskResource(prop, i));
		}
	}

	public void run() {
		logger.info("开始入库");
		this.transferStart();
		ResourceLibConfigJson resourceLibConfigJson = orderClientSvc
				.getResourceLibConfig();
		// ant stays 0 unless the type-2 start message is sent; the same value is later passed to
		// the finish message.
		int ant = 0;
		if (resourceLibConfigJson.getResourceLibType().equals("2")) {
			long bookFsId = 0;
			//此处发送入库开始消息
			for (Iterator<ResourceInStorgeTaskResource> iterator = this.resources.iterator(); iterator.hasNext();) {
				ResourceInStorgeTaskResource resource = iterator.next();
				bookFsId = resource.getBookFsId();
				break;
			}
			if(bookFsId > 0){
				ant = fileService.sendMessageToDBInitial(bookFsId);
				super.setAnt(ant);
			}
				
		}
		super.run();

		synchronized (lock) {
			// Waits for notifications on lock until the task is no longer running or storage is
			// finished; an interrupt is swallowed and the wait resumes.
			while (isTaskRunning() && !inStorgeFinished()) {
				try {
					lock.wait();
				} catch (InterruptedException e) {
				}
			}
		}
		this.transferStopped();
		// The final state is computed only while the task is still running, so a task that has
		// stopped keeps its current state.
		if(isTaskRunning()){
			checkResourceState();
		}
		//完成入库后，修改信息中心该批次作业订单的状态和发送批次下载最后的状态信息
		if(this.getTaskState() == TaskState.INSTORGE_FINISHED){
			// The config is fetched again here, so the finish message follows the library type in
			// force at completion.
			resourceLibConfigJson = orderClientSvc
					.getResourceLibConfig();
			if (resourceLibConfigJson.getResourceLibType().equals("2")) {
			int errorResource = 0;
			int rightResource = 0;
			List<String> bookFsIds = new ArrayList<String>();
			String bookFsIdsStr = "";
			// Every resource's bookFsId is collected, so ids 11 and 12 give "11,12", and the
			// failed and succeeded counts add up to res_numbers.
			for(ResourceInStorgeTaskResource resource : this.resources){
				bookFsIds.add(resource.getBookFsId()+"");
				if(resource.isFailed()){
					errorResource++;
				}else{
					rightResource++;
				}
			}
			bookFsIdsStr = String.join(",", bookFsIds);
			int res_numbers = this.resources.size();
			fileService.sendMessageToDBFinished(errorResource,res_numbers,bookFsIdsStr,ant,rightResource);// 发送批次状态信息完成消息
		}
		}
		
	}

	/**
	 * Derives the task state from the failure flags. All failed gives INSTORGE_FAILED. Some failed
	 * gives INSTORGE_FINISHED with a count, so 1 of 3 gives "1个文件入库失败，共3个". None failed gives
	 * INSTORGE_FINISHED. An empty list counts as all failed, because 0 equals a size of 0.
	 */
	private void checkResourceState() {
		int errorResource = 0;
		int rightResource = 0;
		for (ResourceInStorgeTaskResource resource : this.resources) {
			if (resource.isFailed()) {
				errorResource++;
			}else{
				rightResource++;
			}
		}
		this.setFailedResourceNum(errorResource);
		if (errorResource == this.resources.size()) {
			updateTaskState(TaskState.INSTORGE_FAILED);
		} else if (errorResource > 0) {
			updateTaskState(TaskState.INSTORGE_FINISHED, errorResource + "个文件入库失败，共"
					+ this.resources.size() + "个");
		}else if(rightResource == this.resources.size()){
			updateTaskState(TaskState.INSTORGE_FINISHED);
		}
	}

	/**
	 * Stores one resource and skips it if it is already finished; the library type is read once,
	 * before the loop. After an exception it waits 5 seconds and retries, up to five times in a
	 * row. retryCount goes from 0 to 5 without throwing, and the sixth consecutive exception sees
	 * 5>=5 and rethrows. The outer handlers always call transferStopped.
	 */
	protected void processResource(ResourceInStorgeTaskResource resource,
			int ant) {
		if (resource.isProcessFinished())
			return;
		try {
			int retryCount = 0;// 记录连续重试次数
			boolean downloadCompleted = false;
			ResourceLibConfigJson resourceLibConfigJson = orderClientSvc
					.getResourceLibConfig();
			while (!downloadCompleted) {
				long transfered = resource.getTransfered();
				try {
					// Types 1 and 3 upload the file only while bytes remain, then always upload
					// the XML descriptor.
					if (resourceLibConfigJson.getResourceLibType().equals("1")) {// FTP入库
						FTPAddressJson ftpAddressJson = orderClientSvc
								.getFTPAddress();
						if (transfered < resource.getFileSize()) {
							updateTaskState(TaskState.INSTORGING);
							resource.setResourceState(TaskState.INSTORGING);
							resource.transferStart();
							boolean append = transfered > 0;
							if (!inStorgeFile(resource, null, append,
									ftpAddressJson,
									resourceLibConfigJson.getResourceLibType())) {
								resource.transferStopped();
								resource.setResourceState(TaskState.INSTORGE_FAILED);
								updateTaskState(TaskState.INSTORGE_FAILED);
								return;
							}
							resource.transferStopped();
						}
						inStorgeXMLFile(resource.getFileDisplayPath(), resource.getBookFsId(),
								ftpAddressJson, resourceLibConfigJson.getResourceLibType());
						downloadCompleted = true;

					}else if(resourceLibConfigJson.getResourceLibType().equals("2")){//SMB入库
						if (transfered < resource.getFileSize()) {
							updateTaskState(TaskState.INSTORGING);
							resource.setResourceState(TaskState.INSTORGING);
							resource.transferStart();
							boolean append = transfered > 0;
							// A false result fails the resource and the task, as an exception does,
							// without retrying.
							if (!inStorgeFile(resource, resourceLibConfigJson, ant)) {
								resource.transferStopped();
								resource.setResourceState(TaskState.INSTORGE_FAILED);
								updateTaskState(TaskState.INSTORGE_FAILED);
								return;
							}
							resource.transferStopped();
						}

						downloadCompleted = true;
					} else if (resourceLibConfigJson.getResourceLibType()
							.equals("3")) {// 数据交换平台
						FTPAddressJson ftpAddressJson = orderClientSvc
								.getFTPAddress();
						if (transfered < resource.getFileSize()) {
							updateTaskState(TaskState.INSTORGING);
							resource.setResourceState(TaskState.INSTORGING);
							resource.transferStart();
							boolean append = transfered > 0;
							if (!inStorgeFile(resource, null, append,
									ftpAddressJson,
									resourceLibConfigJson.getResourceLibType())) {
								resource.transferStopped();
								resource.setResourceState(TaskState.INSTORGE_FAILED);
								updateTaskState(TaskState.INSTORGE_FAILED);
								return;
							}
							resource.transferStopped();
						}
						inStorgeXMLFile(resource.getFileDisplayPath(), resource.getBookFsId(),
								ftpAddressJson, resourceLibConfigJson.getResourceLibType());
						downloadCompleted = true;
					}
				} catch (Exception e) {
					e.printStackTrace();
					// 如果已传输量比上次多，则认为连接是成功的，重置重试次数
					if (resource.getTransfered() > transfered) {
						retryCount = 0;
					}
					System.err.println("传输过程中出现异常, FilePath="
							+ resource.getFileDisplayPath());
					// 已经连续达到最大重试次数，则抛出异常退出
					if (retryCount++ >= 5) {
						throw e;
					} else {
						Thread.sleep(5000L);
						System.err.println("第" + retryCount + "次重试, FilePath="
								+ resource.getFileDisplayPath());
					}
				}
			}
		} catch (InterruptedException e) {
			// An interrupt during the retry sleep lands here and leaves the resource state
			// unchanged.
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
			// If the thread is interrupted, the resource is marked paused and the task state is
			// left as it is; any other exception fails both the resource and the task.
			if (Thread.currentThread().isInterrupted()) {
				resource.setResourceState(TaskState.INSTORGE_PAUSED);
			} else {
				resource.setResourceState(TaskState.INSTORGE_FAILED, "从服务器下载数据时发生异常");
				updateTaskState(TaskState.INSTORGE_FAILED);
				e.printStackTrace();
			}
		} finally {
			resource.transferStopped();
		}
	}

	/**
	 * Passes the library's path, file path, user, password and protocol settings, with the
	 * resource's ids and md5, to uploadFileByFtpOrSmb; the resource is marked processed only on a
	 * true result.
	 */
	private boolean inStorgeFile(ResourceInStorgeTaskResource resource,
			ResourceLibConfigJson resourceLibConfigJson, int ant) {
		String resourceLibType = resourceLibConfigJson.getResourceLibType();
		String instorgePath = resourceLibConfigJson.getInstorgePath();
		String instorgeFilePath = resourceLibConfigJson.getInstorgeFilePath();
		String instorgeUser = resourceLibConfigJson.getInstorgeUser();
		String instorgePsw = resourceLibConfigJson.getInstorgePsw();
		String instorgePro = resourceLibConfigJson.getInstorgePro();
		String displayName = resource.getFileDisplayPath();
		boolean inStorgeFinished = false;
		inStorgeFinished = fileService.uploadFileByFtpOrSmb(
				resource.getBookFsId(), resource.getMd5(), resource.getOrderId(),
				instorgePath, instorgeFilePath, instorgeUser, instorgePsw,
				instorgePro, displayName, resourceLibType, ant);
		if (inStorgeFinished)
			resource.processFinished();
		return inStorgeFinished;
	}

	/**
	 * Uploads the XML descriptor to the FTP path, then asks the server to import it; if the upload
	 * returns false, no import request is made.
	 */
	private void inStorgeXMLFile(String path, long bookFsId, FTPAddressJson ftpAddressJson, String resourceLibType) {
		// 建立xml
		String ftpHost = ftpAddressJson.getPath().getFtpHost();
		String ftpUserName = ftpAddressJson.getPath().getFtpUser();
		String ftpPassword = ftpAddressJson.getPath().getFtpPass();
		int ftpPort = Integer.parseInt(ftpAddressJson.getPath().getFtpPort());
		String ftpPath = ftpAddressJson.getPath().getFtpPath();
		boolean inStorgeFinished = fileService.uploadXMLFile(ftpHost, ftpUserName, ftpPassword, ftpPort, ftpPath, bookFsId, path, resourceLibType);
		if(!inStorgeFinished)
			return;
		//发送xml
		ClientResponse<String> response = systemSrv
				.getInStorgeURL();
		String inStorgeURL= response.getData();
		// The URL is kept up to and including its last '=', then the FTP path minus its first
		// character, plus "/data.xml", is appended: "a?p=x" with path "/d" gives "a?p=d/data.xml".
		// If there is no '=', the prefix is empty.
		int index = inStorgeURL.lastIndexOf("=");
		String newURL = inStorgeURL.substring(0, index + 1);
		newURL += (ftpPath.substring(1)) + "/data.xml";
		AbutmentJson abutment = orderClientSvc.inStorge(newURL);
		// A "fail" reply is only printed as a stack trace, and the method returns normally either
		// way.
		if (abutment.ret.equals("fail"))
			try {
				throw new Exception();
			} catch (Exception e) {
				e.printStackTrace();
			}
	}

	@Override
	protected void postProcessResource(ResourceInStorgeTaskResource resource) {
		// Marks the resource finished and sets the task to INSTORGING, leaving the final task
		// state to checkResourceState in run().
		updateTaskState(TaskState.INSTORGING);
		resource.otherProcessStart();
		resource.setResourceState(TaskState.INSTORGE_FINISHED);
		resource.processFinished();
		resource.otherProcessStopped();
	}

	/**
	 * Reads the host, credentials, port and path from the FTP address and calls uploadFile. A
	 * non-numeric port makes parseInt throw NumberFormatException, which processResource treats
	 * like any other transfer exception.
	 */
	private boolean inStorgeFile(ResourceInStorgeTaskResource resource,
			RequestAndEntity reqAndEntity, boolean append,
			FTPAddressJson ftpAddressJson, String resourceLibType)
			throws IOException {
		String ftpHost = ftpAddressJson.getPath().getFtpHost();
		String ftpUserName = ftpAddressJson.getPath().getFtpUser();
		String ftpPassword = ftpAddressJson.getPath().getFtpPass();
		int ftpPort = Integer.parseInt(ftpAddressJson.getPath().getFtpPort());
		String ftpPath = ftpAddressJson.getPath().getFtpPath();
		String displayName = resource.getFileDisplayPath();
		boolean inStorgeFinished = false;
		inStorgeFinished = fileService.uploadFile(resource.getBookFsId(),
				resource.getMd5(), resource.getOrderId(), ftpHost, ftpUserName,
				ftpPassword, ftpPort, ftpPath, displayName,
				resourceLibType);
		if (inStorgeFinished)
			resource.processFinished();
		return inStorgeFinished;
	}

	@Override
	public boolean isUpload() {
		// This task reports that it is not an upload, and its names are prefixed with "I".
		return false;
	}

	@Override
	public String getNamePrefix() {
		return "I";
	}
}
