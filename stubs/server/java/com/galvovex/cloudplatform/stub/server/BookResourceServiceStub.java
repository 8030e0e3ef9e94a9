/*
 * Server stand-in: not the platform's server. Implements the client's BookResourceService.
 */
package com.galvovex.cloudplatform.stub.server;

import com.galvovex.cloudplatform.client.ui.publisher.collect.BookResourceService;
import com.galvovex.cloudplatform.client.ui.publisher.collect.NodeType;
import com.galvovex.mrp.web.jsonEntity.BookComponentJson;
import com.galvovex.mrp.web.jsonEntity.client.BookComponentCheckInfoJson;
import com.galvovex.mrp.web.jsonEntity.client.BookComponentIssueInfoJson;
import com.galvovex.mrp.web.jsonEntity.client.BookFsApiJson;
import com.galvovex.mrp.web.jsonEntity.client.CheckFileNameResult;
import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;
import com.galvovex.mrp.web.jsonEntity.client.DownTypeAndComJson;
import java.util.List;
import javax.ws.rs.client.InvocationCallback;

public class BookResourceServiceStub implements BookResourceService {

    private final State state;

    public BookResourceServiceStub(State state) {
        this.state = state;
    }

    @Override
    public void getBookFsList( long bookId, String nodeTypes, String componentName, InvocationCallback<ClientResponse<List<BookFsApiJson>>> callback) {
        callback.completed(state.collect.bookFsList(state, bookId, nodeTypes, componentName));
    }

    @Override
    public void getPrintShopAttachmentsBookFsList( long bookId, int distributeId, InvocationCallback<ClientResponse<List<BookFsApiJson>>> callback) {
        callback.completed(state.collect.printShopAttachments(state, bookId));
    }

    @Override
    public void isSign(List<BookFsApiJson> getBookFsList) {
        state.bookPages.markDownloaded(state, getBookFsList);
    }

    @Override
    public ClientResponse<CheckFileNameResult> getSameNameList( long bookFsId, String comName, int distributeId, List<String> fileNames) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ClientResponse<CheckFileNameResult> getSameFileNames( long bookFsId, String comName, List<String> fileNames) {
        return state.collect.sameFileNames(state, bookFsId, fileNames);
    }

    @Override
    public ClientResponse<Boolean> getFileNameValid(List<String> fileNames) {
        return Collect.fileNameValid(fileNames);
    }

    @Override
    public void notifyUploadTypeFileFinish( long bookId, String componentName, int nodeType, InvocationCallback<ClientResponse<String>> callback) {
        callback.completed(state.collect.markFinished(state, bookId, componentName, nodeType, 0));
    }

    @Override
    public void sendBack( int compId, String sendBackReason, InvocationCallback<ClientResponse<String>> callback) {
        callback.completed(state.resInfo.sendBackFiles(state, compId, sendBackReason));
    }

    @Override
    public ClientResponse<DownTypeAndComJson> getDownTypeAndCom( int permissionId) {
        return state.bookPages.markChoices(state, permissionId);
    }

    @Override
    public void cancelTypesetAttach( int compId, InvocationCallback<ClientResponse<String>> callback) {
        callback.completed(state.resInfo.sendBackTypesetAttachments(state, compId));
    }

    @Override
    public void cancelPrintShopAttach( int compId, long bookFsId, List<Integer> componentIds, InvocationCallback<ClientResponse<String>> callback) {
        callback.completed(state.resInfo.sendBackPrintShopAttachments(state, compId, bookFsId, componentIds));
    }

    @Override
    public void downloadComponentFinished( int componentId) {
        state.collect.downloaded(state, componentId, NodeType.TYPESETTINGFILE, 0, 0);
    }

    @Override
    public void downloadPrintShopAttachmentFinished( int componentId, int distributeId, long bookFsId) {
        state.collect.downloaded(state, componentId, NodeType.PRINTSHOP_ATTACHMENT, distributeId, bookFsId);
    }

    @Override
    public void downloadTypesettingAttachmentFinished( int componentId) {
        state.collect.downloaded(state, componentId, NodeType.TYPESET_ATTACHMENT, 0, 0);
    }

    @Override
    public ClientResponse<List<Integer>> rebackPrintSign( String componentIds, String reason, boolean flag) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void notifyMaterialFinish( long bookId, String componentName, long nodeType, InvocationCallback<ClientResponse<String>> callback) {
        callback.completed(state.collect.markFinished(state, bookId, componentName, (int) nodeType, 0));
    }

    @Override
    public void notifyMaterialFinishDownload( int componentBookFsId, String componentName) {
        state.bookPages.downloadTaken(state, componentName, componentBookFsId, "素材文件");
    }

    @Override
    public void notifyPrintAttachFinish( long bookId, String componentName, long nodeType, InvocationCallback<ClientResponse<String>> callback) {
        callback.completed(state.collect.markFinished(state, bookId, componentName, (int) nodeType, 0));
    }

    @Override
    public void notifyTypeSetAttachFinish( long bookId, String componentName, long nodeType, InvocationCallback<ClientResponse<String>> callback) {
        callback.completed(state.collect.markFinished(state, bookId, componentName, (int) nodeType, 0));
    }

    @Override
    public void notifyPrintShopAttachFinish( long bookId, String componentName, int distributeId, long nodeType, InvocationCallback<ClientResponse<String>> callback) {
        callback.completed(state.collect.markFinished(state, bookId, componentName, (int) nodeType, distributeId));
    }

    @Override
    public boolean withdrawPrintShopAttach( long bookId, String componentName, int distributed) {
        return state.collect.withdraw(bookId, componentName, NodeType.PRINTSHOP_ATTACHMENT, distributed, "11:" + distributed + ":" + componentName);
    }

    @Override
    public ClientResponse<List<String>> getUploadFinishedComponentNames( long bookId) {
        return state.collect.finishedNames(bookId, NodeType.TYPESETTINGFILE, 0);
    }

    @Override
    public ClientResponse<List<String>> getAttachUploadFinishedComponentNames( long bookId) {
        return state.collect.finishedNames(bookId, NodeType.TYPESET_ATTACHMENT, 0);
    }

    @Override
    public ClientResponse<List<String>> getPrintShopAttachUploadFinishedComponentNames( long bookId, int distributeId) {
        return state.collect.finishedNames(bookId, NodeType.PRINTSHOP_ATTACHMENT, distributeId);
    }

    @Override
    public ClientResponse<BookComponentJson> getComponentInfoById( int compId) {
        return state.bookPages.componentInfo(state, compId);
    }

    @Override
    public ClientResponse<List<String>> getUploadFinishedPrintAttach( long bookId) {
        return state.collect.finishedNames(bookId, NodeType.PRINT_ATTACHMENT, 0);
    }

    @Override
    public ClientResponse<List<String>> getUploadFinishedTypeSetAttach( long bookId) {
        return state.collect.finishedNames(bookId, NodeType.TYPESET_ATTACHMENT, 0);
    }

    @Override
    public ClientResponse<List<String>> getUploadFinishedPrintShopAttach( long bookId, int distributeId) {
        return state.collect.finishedNames(bookId, NodeType.PRINTSHOP_ATTACHMENT, distributeId);
    }

    @Override
    public boolean signFinishDownload( int userId, long bookId) {
        return state.bookPages.mark(state, bookId, "制作文件", true);
    }

    @Override
    public boolean signDownload(int userId, long bookId, String signDownLoad) {
        return state.bookPages.mark(state, bookId, signDownLoad, true);
    }

    @Override
    public boolean isThining(int permissionId) {
        return state.bookPages.isRefined(permissionId);
    }

    @Override
    public boolean downloadSign( int userId, long bookId, int permissionId, int type, DownTypeAndComJson getDownTypeAndCom) {
        return state.bookPages.refinedMark(state, bookId, permissionId, type, getDownTypeAndCom);
    }

    @Override
    public boolean cancelSignDownload(int userId, long bookId, String signDownLoad) {
        return state.bookPages.mark(state, bookId, signDownLoad, false);
    }

    @Override
    public boolean signDownloadInsert(String name, long id) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean signDownInsert(String comName, long id, String versionNo) {
        return state.bookPages.downloadTaken(state, comName, id, versionNo);
    }

    @Override
    public ClientResponse<String> getSignDownload(long bookId, String signDownLoad) {
        return Replies.ok(state.bookPages.isMarked(state, bookId, signDownLoad) ? "1" : "0");
    }

    @Override
    public boolean getSignFinishDownload(long bookId) {
        return state.bookPages.isMarked(state, bookId, "制作文件");
    }

    @Override
    public ClientResponse<String> getVersionNo( String comName, long id, String versionNo) {
        return state.bookPages.versionOf(state, comName, id);
    }

    @Override
    public ClientResponse<BookComponentIssueInfoJson> getComponentIssueInfo( int versionId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ClientResponse<Boolean> needFileCheck( long bookId) {
        return Replies.ok(state.revisions.fileCheckBooks.contains(bookId));
    }

    @Override
    public ClientResponse<BookComponentCheckInfoJson> getComponentCheckInfo( int componentId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ClientResponse<BookComponentCheckInfoJson> getProofVersionCheckInfo( int proofVersionId) {
        throw new UnsupportedOperationException();
    }

}
