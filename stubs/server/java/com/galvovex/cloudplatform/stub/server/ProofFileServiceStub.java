/*
 * Server stand-in: not the platform's server. Implements the client's FileService.
 */
package com.galvovex.cloudplatform.stub.server;

import com.galvovex.cloudplatform.client.ui.common.filepageview.prooffile.FileService;
import com.galvovex.mrp.web.jsonEntity.BookComponentJson;
import com.galvovex.mrp.web.jsonEntity.ClassifyTree;
import com.galvovex.mrp.web.jsonEntity.FileAuthRequestJson;
import com.galvovex.mrp.web.jsonEntity.FileShareRequestJson;
import com.galvovex.mrp.web.jsonEntity.PagedResult;
import com.galvovex.mrp.web.jsonEntity.UserDetailJson;
import com.galvovex.mrp.web.jsonEntity.client.BookFsApiJson;
import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;
import com.galvovex.mrp.web.jsonEntity.contentsearch.BookPageInfo;
import com.galvovex.mrp.web.jsonEntity.contentsearch.SearchResults;
import com.galvovex.mrp.web.jsonEntity.fileAuth.FileAuthRecordJson;
import com.galvovex.mrp.web.jsonEntity.fileShare.FileShareRecordJson;
import com.galvovex.mrp.web.jsonEntity.paneAware.PaneAwareInfoJson;
import com.galvovex.mrp.web.jsonEntity.proof.FileProofRecordJson;
import com.galvovex.mrp.web.jsonEntity.proof.PageProofRecordJson;
import com.galvovex.mrp.web.jsonEntity.proof.ProofVersionJson;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import javax.ws.rs.client.InvocationCallback;

public class ProofFileServiceStub implements FileService {

    private final State state;

    public ProofFileServiceStub(State state) {
        this.state = state;
    }

    @Override
    public ClientResponse<List<BookComponentJson>> getComponentByBookId( long bookId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ClientResponse<List<ProofVersionJson>> getProofVersionByComponentId( long compId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ClientResponse<List<FileProofRecordJson>> getFilesByVersionIdAndDistributeId( long versionId, int distributeId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ClientResponse<Boolean> hasFileAuthRecords( long bookFsId, int versionId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ClientResponse<PageProofRecordJson> getPageProofRecordByFileProofRecordIdAndPageNo( int fileProofRecordId, int pageNo) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ClientResponse<Map<Integer, List<UserDetailJson>>> getAllChildrenClassifyById( int classifyId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ClientResponse<List<Integer>> getAuthorizedUserIds( int bookFsId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void uploadPdfReplaceFile( int compId, long bookFsId, String originalPageNos, String replacePageNos, String bastMD5, File file, InvocationCallback<ClientResponse<Integer>> invocationCallback) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public ClientResponse<FileProofRecordJson> getFileProcessStatus( long bookFsId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ClientResponse<Boolean> setFileTopPagePosition( long bookFsId, boolean isRight) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void updateProofVersionCheckInfo( int proofVersionId, String checkRemark) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ClientResponse<List<ClassifyTree>> getClassifies() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ClientResponse<List<ClassifyTree>> getClassifiesByBookId( Long bookId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ClientResponse<List<Integer>> checkFileShare( int userId, List<Long> bookIds) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ClientResponse<String> setFileAuth(FileAuthRequestJson fileAuthRequestJson) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ClientResponse<String> cancelFileAuth( int versionId, List<Integer> toUserIds) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ClientResponse<String> setFileShare(FileShareRequestJson fileShareRequestJson) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ClientResponse<String> cancelFileReceiveShare( long bookId, List<Integer> toUserIds) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void getBookFileShareReceiverPages( int bookId, String userName, String startTime, String endTime, int pageIndex, int pageSize, String sortIndex, String sortDir, InvocationCallback<ClientResponse<PagedResult<FileShareRecordJson>>> callback) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void getFileAuthRecordPages( int bookFsId, int versionId, String start, String end, int pageIndex, int pageSize, String sortIndex, String sortDir, InvocationCallback<ClientResponse<PagedResult<FileAuthRecordJson>>> callback) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public ClientResponse<FileProofRecordJson> getFileProofRecordJson( int recrodId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ClientResponse<BookFsApiJson> getBookFsApiJson( long bookFsId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ClientResponse<List<SearchResults>> searchByConditions( long bookId, long compId, long fileId, int fileType, int pageNumber, int pageCount, long proofVersionId, String keywords, boolean isSearchAnnoType, boolean isSearchAnnoCont, boolean isSearchAnnoUser, boolean isSearchMarkCont, boolean isSearchMarkUser, boolean ignoreSpace, boolean ignoreShape, InvocationCallback<ClientResponse<List<SearchResults>>> callback) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ClientResponse<BookPageInfo> getDeatail( String keywords, String esId, InvocationCallback<ClientResponse<BookPageInfo>> invocationCallback) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void getFileShareHistoryPages( Integer bookId, int status, int timeType, String start, String end, int pageIndex, int pageSize, String sort, String sortDir, InvocationCallback<ClientResponse<PagedResult<FileShareRecordJson>>> callback) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void getPaneInfoByRecordId( int fileProofRecordId, InvocationCallback<ClientResponse<PaneAwareInfoJson>> callback) {
        throw new UnsupportedOperationException();
    }

}
