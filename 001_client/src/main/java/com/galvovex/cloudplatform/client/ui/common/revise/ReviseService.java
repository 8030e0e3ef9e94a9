/*
 * Declares, as a JAX-RS annotated interface, the HTTP endpoints the client uses for proofing work:
 * proof versions and their file records, page state changes, batches of periodical pages, submit,
 * feedback and confirm steps, alerts and operation logs, page annotations with report exports,
 * compare reports and file check results. Each method sets its verb with @GET or @POST and its
 * route with @Path. It sends each @QueryParam or @FormParam argument under the annotation's key.
 * Plain list, map or entity arguments form the request body, while InvocationCallback arguments
 * are typed to receive the reply. The interface keeps no state, and its one method with a body
 * maps a UIMode to an integer page type.
 */
package com.galvovex.cloudplatform.client.ui.common.revise;

import com.galvovex.cloudplatform.client.ui.common.main.UIMode;
import com.galvovex.mrp.web.jsonEntity.AnnotationReportOptions;
import com.galvovex.mrp.web.jsonEntity.BookComponentJson;
import com.galvovex.mrp.web.jsonEntity.FileCheckInfoJson;
import com.galvovex.mrp.web.jsonEntity.FileCheckResultJSON;
import com.galvovex.mrp.web.jsonEntity.ImportFileBookLogJson;
import com.galvovex.mrp.web.jsonEntity.ImportFileDetailsLogJson;
import com.galvovex.mrp.web.jsonEntity.PagedResult;
import com.galvovex.mrp.web.jsonEntity.ReCreatePreviewProgress;
import com.galvovex.mrp.web.jsonEntity.TypeSetOperateLogJson;
import com.galvovex.mrp.web.jsonEntity.UploadFileShareDirJson;
import com.galvovex.mrp.web.jsonEntity.UploadLogJson;
import com.galvovex.mrp.web.jsonEntity.client.BookComponentApiJson;
import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;
import com.galvovex.mrp.web.jsonEntity.client.PageAnnotationFilterType;
import com.galvovex.mrp.web.jsonEntity.client.PageAnnotationJson;
import com.galvovex.mrp.web.jsonEntity.client.ProofFileReportJson;
import com.galvovex.mrp.web.jsonEntity.client.SpotColorJson;
import com.galvovex.mrp.web.jsonEntity.proof.FileProcessInfoJson;
import com.galvovex.mrp.web.jsonEntity.proof.FileProofRecordJson;
import com.galvovex.mrp.web.jsonEntity.proof.PageRecombineRecordJson;
import com.galvovex.mrp.web.jsonEntity.proof.ProofVersionInfo;
import com.galvovex.mrp.web.jsonEntity.proof.ProofVersionJson;
import com.galvovex.mrp.web.jsonEntity.tuple.Pair;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;
import javax.ws.rs.client.InvocationCallback;
import javax.ws.rs.core.MediaType;

import org.apache.http.HttpEntity;
import org.apache.http.client.HttpResponseException;

/**
 * Replies come back in several shapes, and callers must handle each one differently. Most methods
 * return ClientResponse<T>. Void methods that take an InvocationCallback carry the same wrapper in
 * the callback's type argument instead. getFileProofRecord is declared both ways on one path, and
 * the caller picks a form by whether it passes a callback. Void methods without a callback, such
 * as refuseVersion, confirmVersion and feedBackVersion, return nothing to the caller.
 * canDeleteVersion, deleteVersion, uploadFileCompareReport and deleteFileCompareReport return a
 * bare boolean, and downFbdFile returns the raw HttpEntity and declares HttpResponseException.
 */
public interface ReviseService {

	/**
	 * 获取校对需求版本列表
	 * @param compId 组件ID
	 */
	@GET
	@Path("/api/ProofVersionByCompIdDesc.action")
	public ClientResponse<List<ProofVersionJson>> getProofVersion(@QueryParam("compId") int compId);

	/**
	 * 获取校样版本对象
	 * @param versionId 校样版本ID
	 */
	@GET
	@Path("/api/ProofVersionJsonById.action")
	public ClientResponse<ProofVersionJson> getProofVersionJsonById(@QueryParam("proofVersionId") int versionId);

	/**
	 * 获取排版校对版本
	 * @param compId 组件ID
	 */
	@POST
	@Path("api/getTypeCompareVersion.action")
	public ClientResponse<ProofVersionJson> getTypeCompareVersion(@QueryParam("compId") int compId);

	/**
	 * 获取一个版本的文件列表
	 * @param versionId 校样版本id
	 */
	@GET
	@Path("/api/getFilesByVersion.action")
	public void getFileProofRecord(@QueryParam("versionId") int versionId, @QueryParam("pageType") int pageType,
			InvocationCallback<ClientResponse<List<FileProofRecordJson>>> callback);

	/**
	 * 获取一个版本的文件列表
	 * @param versionId 校样版本id
	 */
	@GET
	@Path("/api/getFilesByVersion.action")
	public ClientResponse<List<FileProofRecordJson>> getFileProofRecord(@QueryParam("versionId") int versionId,
			@QueryParam("pageType") int pageType);

	/**
	 * 获取版本信息
	 * @param versionId 校样版本Id
	 */
	@GET
	@Path("/api/ProofVersionInfoById.action")
	public ClientResponse<ProofVersionInfo> getProofVersionById(@QueryParam("proofVersionId") int versionId);

	/**
	 * 设置页为通过(校对结果)
	 */
	@POST
	@Path("/api/changePageStateToPass.action")
	public void changePageStateToPass(Map<Integer, Set<Integer>> pageListByFileProof,
			InvocationCallback<ClientResponse<String>> callback);

	/**
	 * 设置页为未校对(校对结果)
	 */
	@POST
	@Path("/api/changePageStateToUnProof.action")
	public void changePageStateToUnProof(Map<Integer, Set<Integer>> pageListByFileProof,
			InvocationCallback<ClientResponse<String>> callback);

	/**
	 * 获取组件列表
	 * 
	 * @param bookId 书ID
	 * @param state 组件状态
	 */
	@GET
	@Path("/api/getComponentsByBookIdAndState.action")
	public ClientResponse<List<BookComponentApiJson>> getComponentsByBookIdAndState(@QueryParam("bookId") int bookId,
			@QueryParam("componentState") int state);
	/**
	 * 根据组件id 获取组件信息
	 * @param comId 组件id
	 */
	@GET
	@Path("/api/getComponentById.action")
	public ClientResponse<BookComponentApiJson> getComponentById(@QueryParam("componentId") int comId);

	/**
	 * 获取组件列表
	 * 
	 * @param id 书ID
	 */
	@GET
	@Path("/api/getArragedBookComponents.action")
	public ClientResponse<List<BookComponentApiJson>> getArragedBookComponents(@QueryParam("id") int id);

	/**
	 * 检测当前版本下是不是还有文件正在预检中或校样中
	 * @param versionId 版本id
	 */
	@GET
	@Path("/api/hasFileInProcessByVersion.action")
	public ClientResponse<String> hasFileInProcessByVersion(@QueryParam("proofVersionId") int versionId);

	/**
	 * Sends every argument as a query parameter, with no body. The key the server sees is the
	 * annotation string, not the Java name: preVersionNo goes out as versionNo, isCopy as empty,
	 * componetId as compId and from as isPublisherTypeset. Renaming a Java parameter therefore
	 * changes nothing in the request, while editing an annotation string does. The two booleans
	 * are separated only by the int, so swapping isCopy and from at a call site still compiles.
	 * For example, passing ("V2", true, 7, false) sends versionNo=V2, empty=true, compId=7 and
	 * isPublisherTypeset=false.
	 */
	@POST
	@Path("/api/createProofVersion.action")
	public ClientResponse<String> createProofVersion(@QueryParam("versionNo") String preVersionNo, @QueryParam("empty") boolean isCopy, @QueryParam("compId") int componetId, @QueryParam("isPublisherTypeset") boolean from);
	
	/**
	 * 处理申请加工
	 * @param versionId 当前版本id
	 * @param componetId 组件id
	 * @param reason 申请原因
	 * @param nextVersionName 申请后新加工的版本号
	 */
	@POST
	@Path("/api/refuseVersion.action")
	public void refuseVersion(@QueryParam("proofVersionId") int versionId, @QueryParam("componentId") int componetId, @QueryParam("reason") String reason,
			@QueryParam("flag") int reviseType, @QueryParam("nextVersionName") String nextVersionName);

	/**
	 * 确定电子版发排
	 */
	@POST
	@Path("/api/checkedVersion.action")
	public void checkedVersion(@QueryParam("proofVersionId") int versionId, @QueryParam("componentId") int componetId,
			@QueryParam("checkRemark") String checkRemark, @QueryParam("flag") int flag);

	/**
	 * 批量退回校对结果的页
	 */
	@POST
	@Path("/api/sendBackPeriodicalVersion.action")
	public ClientResponse<Integer> sendBackPeriodicalVersion(List<Integer> pageIdList);

	/**
	 * 不通过，并作废
	 */
	@POST
	@Path("/api/cancelPeriodicalVersion.action")
	public ClientResponse<Integer> cancelPeriodicalVersion(List<Integer> pageIdList);

	/**
	 * 退回到预检页
	 */
	@POST
	@Path("/api/restorePeriodicalVersion.action")
	public ClientResponse<Integer> restorePeriodicalVersion(List<Integer> pageIdList);

	/**
	 * 驳回已经通过的页申请
	 */
	@POST
	@Path("/api/processedPeriodicalVersion.action")
	public ClientResponse<Integer> processedPeriodicalVersion(List<Integer> pageIdList);

	/**
	 * 撤销同意驳回状态
	 */
	@POST
	@Path("/api/processedRevocationPeriodicalVersion.action")
	public ClientResponse<Integer> processedRevocationPeriodicalVersion(List<Integer> pageIdList);

	/**
	 * 已经作废页执行废弃操作
	 */
	@POST
	@Path("/api/deletedPeriodicalVersion.action")
	public ClientResponse<Integer> deletedPeriodicalVersion(List<Integer> pageIdList);

	/**
	 * 将已同意页状态设为已确认
	 */
	@POST
	@Path("/api/comfirmPeriodicalVersion.action")
	public ClientResponse<Integer> comfirmPeriodicalVersion(List<Integer> pageIdList);
	
	/**
	 * 将同意已驳回申请的通过页状态设为已确认
	 */
	@POST
	@Path("/api/comfirmRevocationPeriodicalVersion.action")
	public ClientResponse<Integer> comfirmRevocationPeriodicalVersion(List<Integer> pageIdList);

	/**
	 * 确认发排
	 */
	@POST
	@Path("/api/confirmVersion.action")
	public void confirmVersion(@QueryParam("proofVersionId") int versionId, @QueryParam("componentId") int componetId,
			@QueryParam("remark") String remark, @QueryParam("flag") int flag);
	
	/**
	 * 确认发排（校对全部通过后直接确认发排）
	 */
	@POST
	@Path("/api/checkPassAndIssueVersion.action")
	public void checkPassAndIssueVersion(@QueryParam("proofVersionId") int versionId, @QueryParam("componentId") int componetId,
			@QueryParam("remark") String remark, @QueryParam("flag") int flag);

	/**
	 * 提交定期校样版本
	 */
	@POST
	@Path("/api/submitPeriodicalVersion.action")
	public ClientResponse<Integer> submitPeriodicalVersion(Map<Integer, int[]> pageMap,
			@QueryParam("proofVersionId") int versionId, @QueryParam("componentId") int componetId,
			@QueryParam("flag") int flag);

	/**
	 * 提交版本
	 */
	@POST
	@Path("/api/submitVersion.action")
	public ClientResponse<Integer> submitVersion(@QueryParam("proofVersionId") int versionId,
			@QueryParam("componentId") int componetId, @QueryParam("bookId") long bookId,
			@QueryParam("compName") String compName, @QueryParam("flag") int flag);

	/**
	 * 提交并通过版本
	 */
	@POST
	@Path("/api/submitAndPassVersion.action")
	public ClientResponse<Integer> submitAndPassVersion(@QueryParam("proofVersionId") int versionId,
			@QueryParam("componentId") int componetId, @QueryParam("bookId") long bookId,
			@QueryParam("compName") String compName, @QueryParam("flag") int flag);

	/**
	 * 移动fileProofRecord
	 * @param sourceFileProofRecordId 要移动的记录id
	 * @param targetFileProofRecordId 参照位置的记录id
	 * @param before 是否移动到之前
	 */
	@POST
	@Path("/api/moveFileProofRecord.action")
	public ClientResponse<Boolean> moveFileProofRecord(@QueryParam("fileProofRecordId") int sourceFileProofRecordId,
			@QueryParam("otherFileProofRecordId") int targetFileProofRecordId, @QueryParam("before") boolean before);
	
	/**
	 * 批量移除原稿
	 * @param proofVersionId 版本id
	 */
	@POST
	@Path("/api/deleteOriginalFile.action")
	public void deleteOriginalFile(@QueryParam("proofVersionId") int proofVersionId,
			List<Integer> deleleIds, InvocationCallback<ClientResponse<String>> callback);
	
	/**
	 * 获取错误告警
	 */
	@GET
	@Path("/api/getAlertList.action")
	public void getAlertList(@QueryParam("proofVersionId") int proofVersionId,
			@QueryParam("pageSize") int pageSize, @QueryParam("pageIndex") int pageIndex,
			InvocationCallback<ClientResponse<PagedResult<FileProcessInfoJson>>> callback);

	/**
	 * 获取错误告警,根据upload id 获取uploadjob的信息
	 */
	@GET
	@Path("/api/getAlertListByUploadJobId.action")
	public void getAlertListByUploadJobId(@QueryParam("uploadJobId") int uploadJobId,
			@QueryParam("pageSize") int pageSize, @QueryParam("pageIndex") int pageIndex,
			@QueryParam("isFont2path") boolean isFont2path,InvocationCallback<ClientResponse<PagedResult<FileProcessInfoJson>>> callback);
		
	/**
	 * 获取文件处理信息
	 */
	@GET
	@Path("/api/getFileProccessInfoList.action")
	public void getFileProcessInfoList(@QueryParam("proofVersionId") int versionId,
			@QueryParam("serviceName") String wfmStatusNode, @QueryParam("status") int status,
			@QueryParam("startTime") String startTime,
			@QueryParam("endTime") String endTime, @QueryParam("pageSize") int pageSize,
			@QueryParam("pageIndex") int pageIndex,
			InvocationCallback<ClientResponse<PagedResult<FileProcessInfoJson>>> callback);
			
	/**
	 * 获取文件上传记录
	 */
	@GET
	@Path("/api/getUploadOperateList.action")
	public void getUploadOperateList(@QueryParam("bookId") long bookId, @QueryParam("operater") String operater,
			@QueryParam("operateType") int operateType, @QueryParam("startTime") String startTime,
			@QueryParam("endTime") String endTime, @QueryParam("pageSize") int pageSize,
			@QueryParam("pageIndex") int pageIndex,
			@QueryParam("nodeTypes") String nodeNames,
			InvocationCallback<ClientResponse<PagedResult<UploadLogJson>>> callback);
	
	/**
	 * 获取排版操作记录
	 */
	@GET
	@Path("/api/getTypesettingOperateLogList.action")
	public void getTypesettingOperateLogList(@QueryParam("bookId") long bookId, @QueryParam("componentId") long componentId, @QueryParam("operator") String operator, 
			@QueryParam("operateType") int operateType,@QueryParam("startTime") String startTime,
			@QueryParam("endTime") String endTime, @QueryParam("pageSize") int pageSize,
			@QueryParam("pageIndex") int pageIndex,
			@QueryParam("nodeTypes") String nodeTypes,
			InvocationCallback<ClientResponse<PagedResult<TypeSetOperateLogJson>>> callback);

	/**
	 * 根据版本id获取页合拆记录
	 */
	@GET
	@Path("/api/getPageRecombineLogOfProofVersion.action")
	public void getPageRecombineLogOfProofVersion(@QueryParam("proofVersionId") int proofVersionId,InvocationCallback<ClientResponse<List<PageRecombineRecordJson>>> callback);
	

	/**
	 * 获取排版人员信息
	 */
	@GET
	@Path("/api/getTypeSetRelaUsersByCompId.action")
	public ClientResponse<BookComponentJson> getTypeSetRelaUsersByCompId(@QueryParam("compId") int compId);
	
	/**
	 * 删除预警
	 * @param warnId 预警id
	 */
	@POST
	@Path("/api/delWarningInfo.action")
	public ClientResponse<String> delWarningInfo(@QueryParam("id") int warnId);
	
	/**
	 * 获取同名样张列表
	 * @param proofVersionNo 版本号
	 * @param proofFileNames 文件名称列表
	 */
	@POST
	@Path("api/getSameNameProofFiles.action")
	public ClientResponse<List<String>> getSameNameProofFiles(@QueryParam("proofVersionNo") int proofVersionNo, List<String> proofFileNames);
	
	/**
	 * 文件名称是否合法
	 * @param proofFileNames 文件名称列表
	 */
	@POST
	@Path("api/getFileNameValid.action")
	public ClientResponse<Boolean> getFileNameValid(List<String> proofFileNames);
	
	/**
	 * 获取共享目录
	 */
	@GET
	@Path("api/getShareFiles.action")
	public ClientResponse<List<UploadFileShareDirJson>> getShareFiles(@QueryParam("topDirId") int topDirId, @QueryParam("parentPath") String parentPath,
			@QueryParam("allChildren") boolean allChildren, @QueryParam("filesOrFolder") boolean filesOrFolder);
	
	/**
	 * 下载版式文件
	 * @param fileId 文件id
	 */
	@GET
	@Path("/api/downFbdFile.action")
	public HttpEntity downFbdFile(@QueryParam("bookFsId") long fileId) throws HttpResponseException;
	
	/**
	 * 获取文件专色信息
	 * 
	 * @param fileProofId 文件id
	 **/
	@GET
	@Path("/api/getFileSpotColors.action")
	public ClientResponse<List<SpotColorJson>> getFileSpotColors(@QueryParam("fileProofId") int fileProofId);
	
	/**
	 * 获取文件标注
	 */
	@GET
	@Path("/api/getFileAnnotations.action")
	public ClientResponse<List<PageAnnotationJson>> getFileAnnotations(@QueryParam("fileProofId") int fileProofId,
			@QueryParam("filterType") PageAnnotationFilterType filterType);
	/**
	 * 反馈定期校样版本
	 */
	@POST
	@Path("/api/feedBackPeriodicalVersion.action")
	public ClientResponse<Integer> feedBackPeriodicalVersion(List<Integer> pageIdList,
			@QueryParam("proofVersionId") int versionId, @QueryParam("componentId") int componetId,
			@QueryParam("flag") int flag, @QueryParam("nextVersionName") String nextVersionName);

	/**
	 * 反馈版本
	 */
	@POST
	@Path("/api/feedBackVersion.action")
	public void feedBackVersion(@QueryParam("proofVersionId") int versionId, @QueryParam("componentId") int componetId,
			@QueryParam("flag") int flag, @QueryParam("nextVersionName") String nextVersionName, @QueryParam("remark") String remark);

	
	/**
	 * 创建文件标注
	 */
	@POST
	@Path("/api/createPageAnnotation.action")
	public ClientResponse<Pair<List<PageAnnotationJson>, List<Integer>>> createAnnotation(@QueryParam("pageNoList") String pageNoListStr, final PageAnnotationJson annotation);
	
	/**
	 * 更新文件标注
	 * @param annotationJson 标注
	 */
	@POST
	@Path("/api/updatePageAnnotation.action")
	public ClientResponse<Pair<PageAnnotationJson, Boolean>> updateAnnotation(final PageAnnotationJson annotationJson);
	
	/**
	 * 删除文件标注
	 * @param annotationId 标注id
	 */
	@POST
	@Path("/api/deletePageAnnotation.action")
	public ClientResponse<Boolean> deleteAnnotation(@QueryParam("annotationId") final int annotationId);

	/**
	 * 创建文件标注报告
	 * @param fileProofRecordId	文件Id
	 * @param options 导出报告相关配置项
	 * @return	taskUids
	 */
	@POST
	@Path("/api/createFileAnnotationReport.action")
	public ClientResponse<List<String>> createFileAnnotationReport(@QueryParam("fileProofRecordId") int fileProofRecordId, AnnotationReportOptions options);
	
	/**
	 * 取得导出文件的pdf进度
	 */
	@GET
	@Path("/api/getFileAnnotationPdfReportProgress.action")
	public ClientResponse<Integer> getFileAnnotationPdfReportProgress(@QueryParam("taskKey") String taskKey);

	
	/**
	 * 取消文件标注的导出报告进程
	 */
	@POST
	@Path("/api/cancelFileAnnotationReportProcess.action")
	public ClientResponse<String> cancelFileAnnotationReportProcess(@QueryParam("taskKey") String taskKey);
	

	/**
	 * 确认印刷用的数字校样
	 */
	@POST
	@Path("/api/comfirmPrintCheck.action")
	public void comfirmPrintCheck(@QueryParam("currentVersionId") int currentVersionId, @QueryParam("componentId") int componetId,
			@QueryParam("flag") int flag);
	
	/**
	 * 校对结果页数核对通过
	 */
	@POST
	@Path("/api/passPrintCheckedVersion.action")
	public void passPrintCheckedVersion(@QueryParam("currentVersionId") int currentVersionId, @QueryParam("componentId") int componetId,
			@QueryParam("reason") String reason, @QueryParam("flag") int flag);
			
	/**
	 * 校对结果页数核对驳回
	 */
	@POST
	@Path("/api/refusePrintCheckVersion.action")
	public void refusePrintCheckVersion(@QueryParam("currentVersionId") int currentVersionId, @QueryParam("componentId") int componetId,
			@QueryParam("reason") String reason, @QueryParam("flag") int flag);
	
	
	/**
	 * 判断是否可以删除当前版本
	 * @param versionId 版本id
	 */
	@GET
	@Path("/api/canDeleteVersion.action")
	public boolean canDeleteVersion(@QueryParam("versionId") Integer versionId);
	
	/**
	 * 删除当前版本
	 * @param versionId 版本id
	 */
	@POST
	@Path("/api/deleteVersion.action")
	public boolean deleteVersion(@QueryParam("versionId") Integer versionId);

	/**
	 * 重新生成pdf预览文件
	 * @param fileId 文件id
	 */
	@POST
	@Path("/api/reCreatePdfPreview.action")
	public ClientResponse<String> reCreatePdfPreview(@QueryParam("bookFsId") int fileId);
	
	/**
	 * 获取重新生成预览信息
	 * @param taskId 任务id
	 */
	@GET
	@Path("/api/getReCreatePreviewProgress.action")
	public ClientResponse<ReCreatePreviewProgress> getReCreatePreviewProgress(@QueryParam("taskUid") String taskId);
	
	/**
	 * 更新样张备注信息
	 * @param fileProofId 文件id
	 * @param remark 校样备注
	 */
	@POST
	@Path("/api/updateFileProofRecordRemark.action")
	public void updateFileProofRecordRemark(@QueryParam("fileProofRecordId") int fileProofId,
			@QueryParam("reMarks") String remark, @QueryParam("typesetSoftware") String printRemark,
			@QueryParam("chromaticNumber") String chromaticNumber, @QueryParam("designedProofVersion") String proofDesign,
			@QueryParam("productSize") String bookSizeStr, @QueryParam("actualPages") String pageNumberStr,
			@QueryParam("designedProofVersionDesc") String proofDesignDesc, InvocationCallback<ClientResponse<String>> callback);
	
	/**
	 * 获取报告信息
	 * @param fileProofId 文件id
	 * @param reportTypes 报告类型
	 */
	@GET
	@Path("/api/getProofFileReports.action")
	public ClientResponse<List<ProofFileReportJson>> getProofFileReports(@QueryParam("fileProofId") int fileProofId, @QueryParam("reportTypes") String reportTypes);
	
	/**
	 * 上传文件比对报告
	 * @param fileProofId 文件id
	 * @param reportType 报告类型
	 * @param file 报告文件
	 */
	@POST
	@Path("/api/uploadFileCompareReport.action")
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	public boolean uploadFileCompareReport(@FormParam("fileProofId") int fileProofId, @FormParam("reportType") int reportType,
			@FormParam("reportFile") File file);
	
	/**
	 * 删除报告信息
	 * @param fileProofId 文件id
	 * @param reportUid 报告uid
	 */
	@POST
	@Path("/api/deleteFileCompareReport.action")
	public boolean deleteFileCompareReport(@QueryParam("fileProofId") int fileProofId, @QueryParam("reportUid") String reportUid);

	/**
	 * 查询收稿即挂接记录
	 * @param bookId 书ID
	 */
	@GET
	@Path("/api/getImportFileBookLogList.action")
	public void getImportFileBookLogList(@QueryParam("bookId") long bookId, @QueryParam("bacthFalg") int bacthFlag,
			@QueryParam("operater") String operater,@QueryParam("operateType") int operateType, @QueryParam("startTime") String startTime,
			@QueryParam("endTime") String endTime, @QueryParam("pageSize") int pageSize,
			@QueryParam("pageIndex") int pageIndex, 
			InvocationCallback<ClientResponse<PagedResult<ImportFileBookLogJson>>> callback);
	
	/**
	 * 查询收稿即挂接详细记录
	 * @param logId 记录id
	 */
	@GET
	@Path("/api/getImportFileDetailsLogList.action")
	public void getImportFileDetailsLogList(@QueryParam("importFileBookLogId") int logId, @QueryParam("bookId") long bookId,
			@QueryParam("componentId") int componentId, @QueryParam("bacthFalg") int bacthFlag, @QueryParam("operater") String operater, 
			@QueryParam("operateType") int operateType, @QueryParam("startTime") String startTime,
			@QueryParam("endTime") String endTime, @QueryParam("pageSize") int pageSize,
			@QueryParam("pageIndex") int pageIndex,
			InvocationCallback<ClientResponse<PagedResult<ImportFileDetailsLogJson>>> callback);
	
	/**
	 * 获取校样版本合拆配置
	 */
	@GET
	@Path("/api/getVersionAssignConfig.action")
    public ClientResponse<String> getVersionAssignConfig();
	
	/**
	 * 获取是否要反馈到初校
	 */
	@GET
	@Path("/api/isFeedbackToRevise.action")
	public ClientResponse<String> isFeedbackToRevise(@QueryParam("bookId") long bookId);

	/**
	 * 获取文件核对结果
	 */
	@GET
	@Path("/api/getCheckResultList.action")
	public void getCheckResultList(@QueryParam("bookId") long bookId, @QueryParam("compName") String compName,
			@QueryParam("pageSize") int pageSize,
			@QueryParam("pageIndex") int pageIndex,
			InvocationCallback<ClientResponse<PagedResult<FileCheckResultJSON>>> callback);

	/**
	 * 获取待核对文件信息
	 */ 
	@GET
	@Path("/api/getFileCheckIInfo.action")
	public void getFileCheckIInfo(@QueryParam("mekefileId") long mekefileId, @QueryParam("finalfileId") long finalfileId,
			InvocationCallback<ClientResponse<FileCheckInfoJson>> callback);
	
	/**
	 * 更新文件核对结果
	 */
	@POST
	@Path("/api/updateFileCheckResult.action")
	public void updateFileCheckResult(@QueryParam("finalfileId") long finalfileId, @QueryParam("result") int result,InvocationCallback<ClientResponse<Integer>> callback);

	/**
	 * 获取排版结果页清单待发印的文件
	 */
	@GET
	@Path("/api/getProofVersionNotIssuedFiles.action")
	public ClientResponse<List<FileProofRecordJson>> getProofVersionNotIssuedFiles(@QueryParam("proofVersionId") int proofVersionId);
	
	/**
	 * 创建版本前的检查
	 */
    @GET
    @Path("/api/createVersionPreCheck.action")
	public ClientResponse<String> createVersionPreCheck(@QueryParam("componentId") int componentId);
    
	
    /**
     * As an interface static method it is implicitly public, needs no implementing instance and is
     * not inherited. Callers must therefore name it as ReviseService.getRequestPageType, even
     * inside an implementing class. It reads only its argument, so equal modes always give equal
     * codes, and its result is always 0, 1, 2 or 3.
     */
    static int getRequestPageType(UIMode uiMode) {
		// 根据界面模式确定请求的页类型
		int requestPageType = 0;
		// An enum switch throws NullPointerException on a null uiMode before any label is tried. A
		// null mode therefore never reaches the default branch, and the caller must supply a mode.
		switch (uiMode) {
		// Case labels with no statements between them fall through to the next label, which is how
		// several modes share one code.
		case FILE_CHECK:
		// Trace: REVISE_OVERVIEW_FILE_CHECK matches here, takes the assignment of 1 below and
		// breaks, giving the same result as FILE_CHECK.
		case REVISE_OVERVIEW_FILE_CHECK:
			// Code 1 covers only the two labels above; putting another mode in this group only
			// needs one more label before this line.
			requestPageType = 1;
			break;
		// The publisher revise mode and its overview variant share code 2.
		case PUBLISHER_REVISE:
		case REVISE_OVERVIEW_PUBLISHER_REVISE:
			// The break that follows is required: without it, control falls into the next group
			// and these two modes would return 3.
			requestPageType = 2;
			break;
		// Four modes share code 3: the typesetting list, the publisher typeset mode and their two
		// overview variants.
		case TYPESETTING_LIST:
		case REVISE_OVERVIEW_TYPESETTING_TYPESET:
		// The order of labels inside a group does not change the result, because each label in it
		// leads to the same assignment.
		case PUBLISHER_TYPESET:
		case REVISE_OVERVIEW_PUBLISHER_TYPESET:
			// Trace: PUBLISHER_TYPESET jumps to its label, falls through to this assignment,
			// breaks, and the method returns 3.
			requestPageType = 3;
			break;
		// Every UIMode constant not named above lands here and keeps the preset 0. A mode left out
		// of the groups therefore returns 0 with no error, and a caller cannot tell an unmapped
		// mode from one given no page type on purpose.
		default:

			// The break on the last branch does not change control flow; it only follows the
			// pattern of the other branches.
			break;
		}
		// Reached after exactly one branch has run, so the result is 1, 2, 3 or the preset 0.
		return requestPageType;
	}
}
