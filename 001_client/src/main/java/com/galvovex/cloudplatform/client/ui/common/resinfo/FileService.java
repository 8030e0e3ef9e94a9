/*
 * Declares the server's HTTP endpoints for book resource details, file lists, uploads to FTP or
 * SMB stores and related message queues, using JAX-RS annotations. Each method binds one HTTP verb
 * and a path under /api, and each annotated argument goes out as a query-string parameter. The
 * single POST method sends its unannotated compNames list as the request body. Most methods return
 * their value directly; getDownLoaderMessageList and getReceiveShareMessageList return void and
 * pass their paged result to the InvocationCallback argument.
 */
package com.galvovex.cloudplatform.client.ui.common.resinfo;

import com.galvovex.mrp.web.jsonEntity.BookDetail;
import com.galvovex.mrp.web.jsonEntity.DownLoaderMessageJson;
import com.galvovex.mrp.web.jsonEntity.MediaJson;
import com.galvovex.mrp.web.jsonEntity.PagedResult;
import com.galvovex.mrp.web.jsonEntity.client.BookFsApiJson;
import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;
import com.galvovex.mrp.web.jsonEntity.fileShare.ReceiveShareMessageJson;

import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;
import javax.ws.rs.client.InvocationCallback;

/**
 * 文件详情相关接口
 */
public interface FileService
{
	/**
	 * 获取书籍下载界面信息
	 */
	@GET
	@Path("/api/bookdetail.action")
	public ClientResponse<BookDetail> getBookResoucesById(@QueryParam("id") int id, @QueryParam("share") boolean share);
	
	/**
	 * Unlike getBookResoucesById, this takes the id as a String and returns a list of BookDetail.
	 * Every other argument is sent as a plain string as well, with no conversion on this side, so
	 * each value's format is whatever the caller builds, including deletePermissionMap.
	 */
	@GET
	@Path("/api/bookdetails.action")
	ClientResponse<List<BookDetail>> bookdetails(
	        @QueryParam("id") String id,
            @QueryParam("chosenNodeType") String chosenNodeType,
            @QueryParam("chosenComName") String chosenComName,
            @QueryParam("chosenDownLoadType") String chosenDownLoadType,
            @QueryParam("downLoadSignType") String downLoadSignType,
            @QueryParam("deletePermissionMap") String deletePermissionMap);

	/**
	 * 根据数字资源回退单Id,返回文件明细
	 */
	
	@GET
	@Path("/api/bookReBackdetail.action")
	public ClientResponse<BookDetail> bookReBackdetail(@QueryParam("id") int id);
	
	/**
	 * 根据数字资源分享单Id,返回文件明细
	 */
	
	@GET
	@Path("/api/bookSharedetail.action")
	public ClientResponse<BookDetail> bookSharedetail(@QueryParam("id") int id);
	
	/**
	 * 获取印制版式下载界面信息
	 */
	@GET
	@Path("/api/printbookdetail.action")
	public ClientResponse<BookDetail> getPrintBookResoucesById(@QueryParam("id") int id);

	/**
	 * 获取选中对应组件下对应结点的文件资源列表
	 */
	@POST
	@Path("/api/getBookfsListByNodeTypeAndCompList.action")
	public ClientResponse<List<BookFsApiJson>> getBookfsListByNodeTypeAndCompList(
			@QueryParam("bookId") long bookId,
			@QueryParam("nodeType") int nodeType,
			List<String> compNames);

	/**
	 * 显示文件下载界面信息
	 */
	@GET
	@Path("/api/getFileDownload.action")
	public ClientResponse<BookDetail> getFileDownloadById(@QueryParam("id") int id);
	
	/**
	 * 获取原文件下载界面信息
	 */
	@GET
	@Path("/api/getSourceInStoreFile.action")
	public ClientResponse<BookDetail> getSourceInStoreFile(@QueryParam("id") int id);

	/**
	 * 根据bookFsID获取书籍详情
	 */
	@GET
	@Path("/api/getBookByBookFsId.action")
	public MediaJson getBookByBookFsId(@QueryParam("id") long id);
	
	/**
	 * 上传远程ftp
	 */
	@GET
	@Path("/api/uploadFile.action")
	public boolean uploadFile(
			 @QueryParam("bookFsId") long bookFsId,
			 @QueryParam("md5") String md5,
			 @QueryParam("orderId") long orderId,
			 
			 @QueryParam("ftpHost") String ftpHost, 
			 @QueryParam("ftpUserName") String ftpUserName,
			 @QueryParam("ftpPassword") String ftpPassword,
			 @QueryParam("ftpPort") int ftpPort, 
			 @QueryParam("ftpPath") String ftpPath,
			 @QueryParam("displayName") String displayName,
			 @QueryParam("resourceLibType") String resourceLibType
			);
	
	
	/**
	 * 上传XML文件到远程ftp
	 */
	@GET
	@Path("/api/uploadXMLFile.action")
	public boolean uploadXMLFile(
			 @QueryParam("ftpHost") String ftpHost, 
			 @QueryParam("ftpUserName") String ftpUserName,
			 @QueryParam("ftpPassword") String ftpPassword,
			 @QueryParam("ftpPort") int ftpPort, 
			 @QueryParam("ftpPath") String ftpPath,
			 @QueryParam("bookFsId") long bookFsId, 
			 @QueryParam("filePath") String filePath,
			 @QueryParam("resourceLibType") String resourceLibType
			);
	
	/**
	 * 获取组件下载界面信息
	 */
	@GET
	@Path("/api/bookcomponmentdetail.action")
	public ClientResponse<BookDetail> getBookResoucesByComponmentId(@QueryParam("componmentId") int componmentId);
	
	/** 
	 * 上传 *.smb* 和 *.ftp*
	 * @param bookFsId  文件id
	 * @param md5  文件的md5
	 * @param orderId 订单id 
	 * @param instorgePath  远程路径
	 * @param instorgeFilePath 服务器文件下的位置
	 * @param serverName 原文件名称
	 * @param resourceLibType  档案识别类型
	 * @param ant ftp/smb标识
	 */
       @GET
       @Path("/api/uploadFileByFtpOrSmb.action")
	public boolean uploadFileByFtpOrSmb(
			 @QueryParam("bookFsId") long bookFsId,
			 @QueryParam("md5") String md5,
			 @QueryParam("orderId") long orderId,
			 @QueryParam("instorgePath") String instorgePath, 
			 @QueryParam("instorgeFilePath") String instorgeFilePath, 
			 @QueryParam("instorgeUser") String instorgeUser, 
			 @QueryParam("instorgePsw") String instorgePsw,
			 @QueryParam("instorgePro") String instorgePro, 
			 @QueryParam("displayName") String serverName, 
			 @QueryParam("resourceLibType") String resourceLibType,
		         @QueryParam("ant") int ant);
       
       /**
	 * 上传完成后，将消息发送到DB
	 */
	@GET
	@Path("/api/sendMessageToDB.action")
	public boolean sendMessageToDB(@QueryParam("bookFsId") long bookFsId);

	
	/**
	 * 获取核对资源消息队列
	 */
	@GET
	@Path("/api/getDownLoaderMessageList.action")
	public void getDownLoaderMessageList(@QueryParam("bookFsId") long bookFsId, 
			@QueryParam("nodeType") int nodeType, 
			@QueryParam("pageSize") int pageSize, 
			@QueryParam("pageIndex") int pageIndex, 
			InvocationCallback<ClientResponse<PagedResult<DownLoaderMessageJson>>> callback);

	/**
	 * Takes the same single bookFsId query as sendMessageToDB but answers with an int, not a
	 * boolean.
	 */
	@GET
	@Path("/api/sendMessageToDBInitial.action")
	public int sendMessageToDBInitial(@QueryParam("bookFsId") long bookFsId);
	
	/**
	 * Several file ids go in one String parameter, bookFsIds, so the caller joins them into one
	 * value. The other four values are sent as separate int query parameters, and the answer is a
	 * boolean.
	 */
	@GET
	@Path("/api/sendMessageToDBFinished.action")
	public boolean sendMessageToDBFinished(
			 @QueryParam("errorResource") int errorResource,
			 @QueryParam("res_numbers") int res_numbers,
			 @QueryParam("bookFsIds") String bookFsIds,
			 @QueryParam("anInt") int anInt,
			 @QueryParam("rightResource") int rightResource);

	
	
	/**
	 * 验证能否重新下印制版式文件
	 */
	@GET
	@Path("/api/getMoreDownloadPersonsResult.action")
	boolean getMoreDownloadPersonsResult(@QueryParam("bookFsId") long bookFsId);

	/**
	 * 获取接收分享消息队列
	 */
	@GET
	@Path("/api/getReceiveShareMessageList.action")
	void getReceiveShareMessageList(@QueryParam("bookFsId") long bookFsId,
	                                @QueryParam("pageSize") int pageSize,
	                                @QueryParam("pageIndex") int pageIndex,
	                                InvocationCallback<ClientResponse<PagedResult<ReceiveShareMessageJson>>> callback);
}
