/*
 * Server stand-in: not the platform's server. Implements the client's FileService.
 */
package com.galvovex.cloudplatform.stub.server;

import com.galvovex.cloudplatform.client.ui.common.filepageview.prooffile.FileService;
import com.galvovex.mrp.web.jsonEntity.AccountJson;
import com.galvovex.mrp.web.jsonEntity.BookComponentJson;
import com.galvovex.mrp.web.jsonEntity.ClassifyTree;
import com.galvovex.mrp.web.jsonEntity.FileAuthRequestJson;
import com.galvovex.mrp.web.jsonEntity.FileShareRequestJson;
import com.galvovex.mrp.web.jsonEntity.PagedResult;
import com.galvovex.mrp.web.jsonEntity.UserDetailJson;
import com.galvovex.mrp.web.jsonEntity.UserInfoJson;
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
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import javax.ws.rs.client.InvocationCallback;

public class ProofFileServiceStub implements FileService {

    private final State state;

    public ProofFileServiceStub(State state) {
        this.state = state;
    }

    @Override
    public ClientResponse<List<BookComponentJson>> getComponentByBookId( long bookId) {
        return Compares.components(state, bookId);
    }

    @Override
    public ClientResponse<List<ProofVersionJson>> getProofVersionByComponentId( long compId) {
        return Compares.versions(state, compId);
    }

    @Override
    public ClientResponse<List<FileProofRecordJson>> getFilesByVersionIdAndDistributeId( long versionId, int distributeId) {
        return state.overview.files(state, versionId, distributeId);
    }

    @Override
    public ClientResponse<Boolean> hasFileAuthRecords( long bookFsId, int versionId) {
        return Replies.ok(state.revisions.hasFileAuthRecords(bookFsId, versionId));
    }

    @Override
    public ClientResponse<PageProofRecordJson> getPageProofRecordByFileProofRecordIdAndPageNo( int fileProofRecordId, int pageNo) {
        return state.viewer.pageProofRecord(state, fileProofRecordId, pageNo);
    }

    /**
     * The users of the signed-in user's organisation by department: those of the department and
     * of the departments under it, or of every department for -1.
     */
    @Override
    public ClientResponse<Map<Integer, List<UserDetailJson>>> getAllChildrenClassifyById( int classifyId) {
        State.User current = Session.current().user();
        List<WebPages.Classify> classifies = orgClassifies(current);
        Set<Integer> wanted = new HashSet<>();
        if (classifyId == -1) {
            classifies.forEach(c -> wanted.add(c.id));
        } else if (classifies.stream().anyMatch(c -> c.id == classifyId)) {
            wanted.add(classifyId);
            // Walks down the tree until no department is added.
            for (int size = 0; size != wanted.size(); ) {
                size = wanted.size();
                classifies.stream().filter(c -> c.parentId != null && wanted.contains(c.parentId)).forEach(c -> wanted.add(c.id));
            }
        } else {
            return Replies.error(1, "部门不存在");
        }
        Map<Integer, List<UserDetailJson>> users = new LinkedHashMap<>();
        synchronized (state) {
            for (WebPages.Classify classify : classifies) {
                if (wanted.contains(classify.id)) {
                    users.put(classify.id, state.users.stream()
                            .filter(u -> WebPages.orgOf(u).equals(WebPages.orgOf(current)) && u.account.getClassifyId() == classify.id)
                            .map(u -> userDetail(u, classify)).collect(Collectors.toList()));
                }
            }
        }
        return Replies.ok(users);
    }

    private List<WebPages.Classify> orgClassifies(State.User user) {
        synchronized (state) {
            return WebPages.organisation(state).classifies.stream().filter(c -> c.org.equals(WebPages.orgOf(user)))
                    .collect(Collectors.toList());
        }
    }

    private static UserDetailJson userDetail(State.User user, WebPages.Classify classify) {
        AccountJson acc = new AccountJson();
        acc.setId(user.account.getId());
        acc.setClassifyId(classify.id);
        acc.setClassifyName(classify.name);
        UserInfoJson info = new UserInfoJson();
        info.setDisplayName(user.info.getDisplayName());
        UserDetailJson detail = new UserDetailJson();
        detail.setAcc(acc);
        detail.setUserInfo(info);
        return detail;
    }

    @Override
    public ClientResponse<List<Integer>> getAuthorizedUserIds( int bookFsId) {
        return Replies.ok(state.revisions.jobs.authorizedUserIds(state, bookFsId));
    }

    @Override
    public void uploadPdfReplaceFile( int compId, long bookFsId, String originalPageNos, String replacePageNos, String bastMD5, File file, InvocationCallback<ClientResponse<Integer>> invocationCallback) throws IOException {
        // Not served here: the callback is never called, and every call throws
        // UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }

    @Override
    public ClientResponse<FileProofRecordJson> getFileProcessStatus( long bookFsId) {
        return ProofViewer.processStatus(state, bookFsId);
    }

    @Override
    public ClientResponse<Boolean> setFileTopPagePosition( long bookFsId, boolean isRight) {
        return ProofViewer.setTopPageRight(state, bookFsId, isRight);
    }

    @Override
    public void updateProofVersionCheckInfo( int proofVersionId, String checkRemark) {
        state.overview.updateCheckInfo(state, proofVersionId, checkRemark);
    }

    /** The departments of the signed-in user's organisation. */
    @Override
    public ClientResponse<List<ClassifyTree>> getClassifies() {
        return Replies.ok(orgClassifies(Session.current().user()).stream().map(c -> {
            ClassifyTree tree = new ClassifyTree();
            tree.setId(c.id);
            tree.setName(c.name);
            tree.setParentId(c.parentId == null ? 0 : c.parentId); // a top department has parent 0
            return tree;
        }).collect(Collectors.toList()));
    }

    @Override
    public ClientResponse<List<ClassifyTree>> getClassifiesByBookId( Long bookId) {
        // Not served here: any call throws UnsupportedOperationException, as checkFileShare and
        // getBookFsApiJson also do.
        throw new UnsupportedOperationException();
    }

    @Override
    public ClientResponse<List<Integer>> checkFileShare( int userId, List<Long> bookIds) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ClientResponse<String> setFileAuth(FileAuthRequestJson fileAuthRequestJson) {
        return state.revisions.jobs.setFileAuth(state, fileAuthRequestJson);
    }

    @Override
    public ClientResponse<String> cancelFileAuth( int versionId, List<Integer> toUserIds) {
        return state.revisions.jobs.cancelFileAuth(state, versionId, toUserIds);
    }

    @Override
    public ClientResponse<String> setFileShare(FileShareRequestJson fileShareRequestJson) {
        return state.resInfo.share(state, fileShareRequestJson.getBookFsIdList(), fileShareRequestJson.getUserIdList());
    }

    @Override
    public ClientResponse<String> cancelFileReceiveShare( long bookId, List<Integer> toUserIds) {
        return state.resInfo.cancelShares(bookId, toUserIds);
    }

    @Override
    public void getBookFileShareReceiverPages( int bookId, String userName, String startTime, String endTime, int pageIndex, int pageSize, String sortIndex, String sortDir, InvocationCallback<ClientResponse<PagedResult<FileShareRecordJson>>> callback) throws IOException {
        callback.completed(state.resInfo.receivers(bookId, userName, startTime, endTime, pageIndex, pageSize, sortIndex, sortDir));
    }

    @Override
    public void getFileAuthRecordPages( int bookFsId, int versionId, String start, String end, int pageIndex, int pageSize, String sortIndex, String sortDir, InvocationCallback<ClientResponse<PagedResult<FileAuthRecordJson>>> callback) throws IOException {
        // sortIndex and sortDir are ignored here, and the callback completes on the calling thread
        // before this method returns.
        callback.completed(Replies.ok(state.revisions.jobs.authRecords(state, bookFsId, versionId, start, end, pageIndex, pageSize)));
    }

    @Override
    public ClientResponse<FileProofRecordJson> getFileProofRecordJson( int recrodId) {
        return ProofViewer.fileProofRecord(state, recrodId);
    }

    @Override
    public ClientResponse<BookFsApiJson> getBookFsApiJson( long bookFsId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ClientResponse<List<SearchResults>> searchByConditions( long bookId, long compId, long fileId, int fileType, int pageNumber, int pageCount, long proofVersionId, String keywords, boolean isSearchAnnoType, boolean isSearchAnnoCont, boolean isSearchAnnoUser, boolean isSearchMarkCont, boolean isSearchMarkUser, boolean ignoreSpace, boolean ignoreShape, InvocationCallback<ClientResponse<List<SearchResults>>> callback) {
        // Only fileId, pageNumber, keywords, the three annotation flags and ignoreSpace reach the
        // search. bookId, compId, fileType, pageCount, proofVersionId, the two mark flags,
        // ignoreShape and the callback are ignored, and the result is returned directly.
        return ContentSearch.search(state, fileId, pageNumber, keywords, isSearchAnnoType, isSearchAnnoCont, isSearchAnnoUser, ignoreSpace);
    }

    @Override
    public ClientResponse<BookPageInfo> getDeatail( String keywords, String esId, InvocationCallback<ClientResponse<BookPageInfo>> invocationCallback) {
        // The callback is ignored, and the detail is returned directly.
        return ContentSearch.detail(state, keywords, esId);
    }

    @Override
    public void getFileShareHistoryPages( Integer bookId, int status, int timeType, String start, String end, int pageIndex, int pageSize, String sort, String sortDir, InvocationCallback<ClientResponse<PagedResult<FileShareRecordJson>>> callback) {
        callback.completed(state.resInfo.history(bookId, status, timeType, start, end, pageIndex, pageSize, sort, sortDir));
    }

    @Override
    public void getPaneInfoByRecordId( int fileProofRecordId, InvocationCallback<ClientResponse<PaneAwareInfoJson>> callback) {
        callback.completed(state.viewer.paneInfo(state, fileProofRecordId));
    }

}
