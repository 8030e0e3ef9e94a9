/*
 * Server stand-in: not the platform's server. Implements the client's ReviseService.
 */
package com.galvovex.cloudplatform.stub.server;

import com.galvovex.cloudplatform.client.ui.common.main.UIMode;
import com.galvovex.cloudplatform.client.ui.common.revise.ReviseService;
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
import com.galvovex.mrp.web.jsonEntity.enumpackage.ComponentState;
import com.galvovex.mrp.web.jsonEntity.enumpackage.FileProofState;
import com.galvovex.mrp.web.jsonEntity.proof.FilePageStateJson;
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
import javax.ws.rs.client.InvocationCallback;
import org.apache.http.HttpEntity;
import org.apache.http.client.HttpResponseException;

public class ReviseServiceStub implements ReviseService {

    private final State state;

    public ReviseServiceStub(State state) {
        this.state = state;
    }

    @Override
    public ClientResponse<List<ProofVersionJson>> getProofVersion( int compId) {
        return state.revisions.versions(state, compId);
    }

    @Override
    public ClientResponse<ProofVersionJson> getProofVersionJsonById( int versionId) {
        synchronized (state) {
            return state.versions.stream().filter(v -> v.getId() != null && v.getId() == versionId).findFirst()
                    .map(Replies::ok).orElseGet(() -> Replies.error(1, "校样版本不存在"));
        }
    }

    @Override
    public ClientResponse<ProofVersionJson> getTypeCompareVersion( int compId) {
        return state.typesetting.compareVersion(state, compId);
    }

    @Override
    public void getFileProofRecord( int versionId, int pageType, InvocationCallback<ClientResponse<List<FileProofRecordJson>>> callback) {
        callback.completed(state.revisions.files(state, versionId));
    }

    @Override
    public ClientResponse<List<FileProofRecordJson>> getFileProofRecord( int versionId, int pageType) {
        return state.revisions.files(state, versionId);
    }

    @Override
    public ClientResponse<ProofVersionInfo> getProofVersionById( int versionId) {
        return state.revisions.versionInfo(state, versionId);
    }

    @Override
    public void changePageStateToPass(Map<Integer, Set<Integer>> pageListByFileProof, InvocationCallback<ClientResponse<String>> callback) {
        callback.completed(state.revisions.setPageStates(state, pageListByFileProof, FilePageStateJson.PASSED));
    }

    @Override
    public void changePageStateToUnProof(Map<Integer, Set<Integer>> pageListByFileProof, InvocationCallback<ClientResponse<String>> callback) {
        callback.completed(state.revisions.setPageStates(state, pageListByFileProof, FilePageStateJson.UNPROOFREADING));
    }

    @Override
    public ClientResponse<List<BookComponentApiJson>> getComponentsByBookIdAndState( int bookId, int state) {
        return this.state.bookPages.components(this.state, bookId, state);
    }

    @Override
    public ClientResponse<BookComponentApiJson> getComponentById( int comId) {
        return state.revisions.component(state, comId);
    }

    @Override
    public ClientResponse<List<BookComponentApiJson>> getArragedBookComponents( int id) {
        return state.printOrders.arrangedComponents(state, id);
    }

    @Override
    public ClientResponse<String> hasFileInProcessByVersion( int versionId) {
        return state.revisions.filesInProcess(state, versionId);
    }

    @Override
    public ClientResponse<String> createProofVersion( String preVersionNo, boolean isCopy, int componetId, boolean from) {
        return state.revisions.createVersion(state, preVersionNo, isCopy, componetId);
    }

    @Override
    public void refuseVersion( int versionId, int componetId, String reason, int reviseType, String nextVersionName) {
        state.revisions.moveVersion(state, versionId, ComponentState.TYPESET_MANAGER_REFUSE);
    }

    @Override
    public void checkedVersion( int versionId, int componetId, String checkRemark, int flag) {
        state.revisions.moveVersion(state, versionId, ComponentState.PROOFREADING);
    }

    @Override
    public ClientResponse<Integer> sendBackPeriodicalVersion(List<Integer> pageIdList) {
        return state.revisions.setFileStates(state, pageIdList, FileProofState.SENDBACK);
    }

    @Override
    public ClientResponse<Integer> cancelPeriodicalVersion(List<Integer> pageIdList) {
        return state.revisions.setFileStates(state, pageIdList, FileProofState.CANCEL);
    }

    @Override
    public ClientResponse<Integer> restorePeriodicalVersion(List<Integer> pageIdList) {
        return state.revisions.setFileStates(state, pageIdList, FileProofState.PROOFREADED);
    }

    @Override
    public ClientResponse<Integer> processedPeriodicalVersion(List<Integer> pageIdList) {
        return state.revisions.setFileStates(state, pageIdList, FileProofState.PROCESSED);
    }

    @Override
    public ClientResponse<Integer> processedRevocationPeriodicalVersion(List<Integer> pageIdList) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ClientResponse<Integer> deletedPeriodicalVersion(List<Integer> pageIdList) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ClientResponse<Integer> comfirmPeriodicalVersion(List<Integer> pageIdList) {
        return state.revisions.setFileStates(state, pageIdList, FileProofState.ISSUED);
    }

    @Override
    public ClientResponse<Integer> comfirmRevocationPeriodicalVersion(List<Integer> pageIdList) {
        return state.revisions.setFileStates(state, pageIdList, FileProofState.PROOFREADED);
    }

    @Override
    public void confirmVersion( int versionId, int componetId, String remark, int flag) {
        state.revisions.moveVersion(state, versionId, ComponentState.ISSUED);
    }

    @Override
    public void checkPassAndIssueVersion( int versionId, int componetId, String remark, int flag) {
        state.revisions.moveVersion(state, versionId, ComponentState.ISSUED);
    }

    @Override
    public ClientResponse<Integer> submitPeriodicalVersion(Map<Integer, int[]> pageMap, int versionId, int componetId, int flag) {
        return state.revisions.jobs.submitFiles(state, pageMap);
    }

    @Override
    public ClientResponse<Integer> submitVersion( int versionId, int componetId, long bookId, String compName, int flag) {
        return state.revisions.submit(state, versionId, bookId, flag);
    }

    @Override
    public ClientResponse<Integer> submitAndPassVersion( int versionId, int componetId, long bookId, String compName, int flag) {
        state.revisions.font2PathSubmit(state, versionId, flag);
        state.revisions.moveVersion(state, versionId, ComponentState.PROOFREADING);
        return Replies.ok(ComponentState.PROOFREADING.getValue());
    }

    @Override
    public ClientResponse<Boolean> moveFileProofRecord( int sourceFileProofRecordId, int targetFileProofRecordId, boolean before) {
        return state.revisions.moveFile(state, sourceFileProofRecordId, targetFileProofRecordId, before);
    }

    @Override
    public void deleteOriginalFile( int proofVersionId, List<Integer> deleleIds, InvocationCallback<ClientResponse<String>> callback) {
        callback.completed(state.revisions.deleteFiles(state, proofVersionId, deleleIds));
    }

    @Override
    public void getAlertList( int proofVersionId, int pageSize, int pageIndex, InvocationCallback<ClientResponse<PagedResult<FileProcessInfoJson>>> callback) {
        callback.completed(Replies.ok(state.revisions.jobs.alerts(state, proofVersionId, null, pageSize, pageIndex)));
    }

    @Override
    public void getAlertListByUploadJobId( int uploadJobId, int pageSize, int pageIndex, boolean isFont2path,InvocationCallback<ClientResponse<PagedResult<FileProcessInfoJson>>> callback) {
        callback.completed(Replies.ok(state.revisions.jobs.alerts(state, null, uploadJobId, pageSize, pageIndex)));
    }

    @Override
    public void getFileProcessInfoList( int versionId, String wfmStatusNode, int status, String startTime, String endTime, int pageSize, int pageIndex, InvocationCallback<ClientResponse<PagedResult<FileProcessInfoJson>>> callback) {
        callback.completed(Replies.ok(state.revisions.processInfo(state, versionId, pageSize, pageIndex)));
    }

    @Override
    public void getUploadOperateList( long bookId, String operater, int operateType, String startTime, String endTime, int pageSize, int pageIndex, String nodeNames, InvocationCallback<ClientResponse<PagedResult<UploadLogJson>>> callback) {
        callback.completed(state.collect.operationLog(bookId, operater, operateType, startTime, endTime, pageSize, pageIndex, nodeNames));
    }

    @Override
    public void getTypesettingOperateLogList( long bookId, long componentId, String operator, int operateType, String startTime, String endTime, int pageSize, int pageIndex, String nodeTypes, InvocationCallback<ClientResponse<PagedResult<TypeSetOperateLogJson>>> callback) {
        callback.completed(state.typesetting.operateLog(state, bookId, componentId, operator, operateType, startTime, endTime, pageSize, pageIndex, nodeTypes));
    }

    @Override
    public void getPageRecombineLogOfProofVersion( int proofVersionId,InvocationCallback<ClientResponse<List<PageRecombineRecordJson>>> callback) {
        callback.completed(Replies.ok(state.revisions.recombineLog(state, proofVersionId)));
    }

    @Override
    public ClientResponse<BookComponentJson> getTypeSetRelaUsersByCompId( int compId) {
        return state.revisions.componentUsers(state, compId);
    }

    @Override
    public ClientResponse<String> delWarningInfo( int warnId) {
        return state.revisions.jobs.removeAlert(warnId);
    }

    @Override
    public ClientResponse<List<String>> getSameNameProofFiles( int proofVersionNo, List<String> proofFileNames) {
        return Replies.ok(state.revisions.jobs.sameNameFiles(state, proofVersionNo, proofFileNames));
    }

    @Override
    public ClientResponse<Boolean> getFileNameValid(List<String> proofFileNames) {
        // The same call as BookResourceService.getFileNameValid (one path for both).
        return Collect.fileNameValid(proofFileNames);
    }

    @Override
    public ClientResponse<List<UploadFileShareDirJson>> getShareFiles( int topDirId, String parentPath, boolean allChildren, boolean filesOrFolder) {
        return state.collect.shareFiles(topDirId, parentPath, allChildren);
    }

    @Override
    public HttpEntity downFbdFile( long fileId) throws HttpResponseException {
        throw new UnsupportedOperationException();
    }

    @Override
    public ClientResponse<List<SpotColorJson>> getFileSpotColors( int fileProofId) {
        return state.viewer.spotColors(state, fileProofId);
    }

    @Override
    public ClientResponse<List<PageAnnotationJson>> getFileAnnotations( int fileProofId, PageAnnotationFilterType filterType) {
        return state.viewer.fileAnnotations(state, fileProofId, filterType);
    }

    @Override
    public ClientResponse<Integer> feedBackPeriodicalVersion(List<Integer> pageIdList, int versionId, int componetId, int flag, String nextVersionName) {
        return state.revisions.setFileStates(state, pageIdList, FileProofState.RETURNED);
    }

    @Override
    public void feedBackVersion( int versionId, int componetId, int flag, String nextVersionName, String remark) {
        state.revisions.feedback(state, versionId, nextVersionName, remark);
    }

    @Override
    public ClientResponse<Pair<List<PageAnnotationJson>, List<Integer>>> createAnnotation( String pageNoListStr, PageAnnotationJson annotation) {
        return state.viewer.create(state, pageNoListStr, annotation);
    }

    @Override
    public ClientResponse<Pair<PageAnnotationJson, Boolean>> updateAnnotation(PageAnnotationJson annotationJson) {
        return state.viewer.update(annotationJson);
    }

    @Override
    public ClientResponse<Boolean> deleteAnnotation( int annotationId) {
        return state.viewer.delete(state, annotationId);
    }

    @Override
    public ClientResponse<List<String>> createFileAnnotationReport( int fileProofRecordId, AnnotationReportOptions options) {
        return state.viewer.createReport(state, fileProofRecordId, options);
    }

    @Override
    public ClientResponse<Integer> getFileAnnotationPdfReportProgress( String taskKey) {
        return state.viewer.reportProgress(taskKey);
    }

    @Override
    public ClientResponse<String> cancelFileAnnotationReportProcess( String taskKey) {
        return state.viewer.cancelReport(taskKey);
    }

    @Override
    public void comfirmPrintCheck( int currentVersionId, int componetId, int flag) {
        state.revisions.moveVersion(state, currentVersionId, ComponentState.PRINT_PROOF);
    }

    @Override
    public void passPrintCheckedVersion( int currentVersionId, int componetId, String reason, int flag) {
        state.revisions.moveVersion(state, currentVersionId, ComponentState.ISSUED);
    }

    @Override
    public void refusePrintCheckVersion( int currentVersionId, int componetId, String reason, int flag) {
        state.revisions.moveVersion(state, currentVersionId, ComponentState.PROOFREADING);
    }

    @Override
    public boolean canDeleteVersion( Integer versionId) {
        return state.revisions.canDeleteVersion(state, versionId);
    }

    @Override
    public boolean deleteVersion( Integer versionId) {
        return state.revisions.deleteVersion(state, versionId);
    }

    @Override
    public ClientResponse<String> reCreatePdfPreview( int fileId) {
        return state.revisions.reCreatePreview(state, fileId);
    }

    @Override
    public ClientResponse<ReCreatePreviewProgress> getReCreatePreviewProgress( String taskId) {
        state.revisions.reCreateHold.step();
        return state.revisions.reCreateProgress(taskId);
    }

    @Override
    public void updateFileProofRecordRemark( int fileProofId, String remark, String printRemark, String chromaticNumber, String proofDesign, String bookSizeStr, String pageNumberStr, String proofDesignDesc, InvocationCallback<ClientResponse<String>> callback) {
        callback.completed(state.revisions.updateRemark(state, fileProofId, remark, chromaticNumber, proofDesign, bookSizeStr, pageNumberStr, proofDesignDesc));
    }

    @Override
    public ClientResponse<List<ProofFileReportJson>> getProofFileReports( int fileProofId, String reportTypes) {
        return state.compares.reports(state, fileProofId, reportTypes);
    }

    @Override
    public boolean uploadFileCompareReport( int fileProofId, int reportType, File file) {
        return state.compares.upload(state, fileProofId, reportType, file);
    }

    @Override
    public boolean deleteFileCompareReport( int fileProofId, String reportUid) {
        return state.compares.delete(fileProofId, reportUid);
    }

    @Override
    public void getImportFileBookLogList( long bookId, int bacthFlag, String operater, int operateType, String startTime, String endTime, int pageSize, int pageIndex, InvocationCallback<ClientResponse<PagedResult<ImportFileBookLogJson>>> callback) {
        callback.completed(state.collect.importLogs(state, bookId, operater, operateType, startTime, endTime, pageSize, pageIndex));
    }

    @Override
    public void getImportFileDetailsLogList( int logId, long bookId, int componentId, int bacthFlag, String operater, int operateType, String startTime, String endTime, int pageSize, int pageIndex, InvocationCallback<ClientResponse<PagedResult<ImportFileDetailsLogJson>>> callback) {
        callback.completed(state.collect.importDetails(state, logId, operateType, startTime, endTime, pageSize, pageIndex));
    }

    @Override
    public ClientResponse<String> getVersionAssignConfig() {
        return Replies.ok(state.revisions.versionAssignConfig);
    }

    @Override
    public ClientResponse<String> isFeedbackToRevise( long bookId) {
        return Replies.ok(state.revisions.feedbackToRevise);
    }

    @Override
    public void getCheckResultList( long bookId, String compName, int pageSize, int pageIndex, InvocationCallback<ClientResponse<PagedResult<FileCheckResultJSON>>> callback) {
        callback.completed(state.collect.checkResults(bookId, compName, pageSize, pageIndex));
    }

    @Override
    public void getFileCheckIInfo( long mekefileId, long finalfileId, InvocationCallback<ClientResponse<FileCheckInfoJson>> callback) {
        callback.completed(state.collect.checkInfo(mekefileId, finalfileId));
    }

    @Override
    public void updateFileCheckResult( long finalfileId, int result,InvocationCallback<ClientResponse<Integer>> callback) {
        callback.completed(state.collect.updateCheckResult(finalfileId, result));
    }

    @Override
    public ClientResponse<List<FileProofRecordJson>> getProofVersionNotIssuedFiles( int proofVersionId) {
        return Replies.ok(state.revisions.jobs.notIssuedFiles(state, proofVersionId));
    }

    @Override
    public ClientResponse<String> createVersionPreCheck( int componentId) {
        return state.revisions.createVersionPreCheck(state, componentId);
    }

}
