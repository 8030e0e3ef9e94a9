/*
 * Server stand-in: not the platform's server. Implements the client's FileService.
 */
package com.galvovex.cloudplatform.stub.server;

import com.galvovex.cloudplatform.client.ui.common.resinfo.FileService;
import com.galvovex.mrp.web.jsonEntity.BookDetail;
import com.galvovex.mrp.web.jsonEntity.DownLoaderMessageJson;
import com.galvovex.mrp.web.jsonEntity.MediaJson;
import com.galvovex.mrp.web.jsonEntity.PagedResult;
import com.galvovex.mrp.web.jsonEntity.client.BookFsApiJson;
import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;
import com.galvovex.mrp.web.jsonEntity.fileShare.ReceiveShareMessageJson;
import java.util.ArrayList;
import java.util.List;
import javax.ws.rs.client.InvocationCallback;

public class ResInfoFileServiceStub implements FileService {

    private final State state;

    public ResInfoFileServiceStub(State state) {
        this.state = state;
    }

    @Override
    public ClientResponse<BookDetail> getBookResoucesById( int id, boolean share) {
        return state.resInfo.detail(state, id, share ? ResInfo.Page.SHARE : ResInfo.Page.DOWNLOAD);
    }

    @Override
    public ClientResponse<List<BookDetail>> bookdetails( String id, String chosenNodeType, String chosenComName, String chosenDownLoadType, String downLoadSignType, String deletePermissionMap) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ClientResponse<BookDetail> bookReBackdetail( int id) {
        return state.resInfo.detail(state, id, ResInfo.Page.SEND_BACK);
    }

    @Override
    public ClientResponse<BookDetail> bookSharedetail( int id) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ClientResponse<BookDetail> getPrintBookResoucesById( int id) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ClientResponse<List<BookFsApiJson>> getBookfsListByNodeTypeAndCompList( long bookId, int nodeType, List<String> compNames) {
        // the current and earlier proof files (node types 3 and 4) come from the versions' files;
        // the others from the collect folders, with the compare view's seeded materials in them
        if (nodeType == 3 || nodeType == 4) {
            return state.revisions.jobs.proofBookFs(state, bookId, nodeType, compNames);
        }
        ClientResponse<List<BookFsApiJson>> files = state.typesetting.componentFiles(state, bookId, nodeType, compNames);
        files.getData().addAll(state.compares.materialFiles(files.getData()));
        return files;
    }

    @Override
    public ClientResponse<BookDetail> getFileDownloadById( int id) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ClientResponse<BookDetail> getSourceInStoreFile( int id) {
        return state.resInfo.detail(state, id, ResInfo.Page.IN_STORE);
    }

    @Override
    public MediaJson getBookByBookFsId( long id) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean uploadFile( long bookFsId, String md5, long orderId, String ftpHost, String ftpUserName, String ftpPassword, int ftpPort, String ftpPath, String displayName, String resourceLibType ) {
        return state.inStorage.storeByFtp(state, bookFsId, md5, ftpHost, ftpUserName, ftpPassword, ftpPort, ftpPath, displayName);
    }

    @Override
    public boolean uploadXMLFile( String ftpHost, String ftpUserName, String ftpPassword, int ftpPort, String ftpPath, long bookFsId, String filePath, String resourceLibType ) {
        return state.inStorage.writeNotice(ftpHost, ftpUserName, ftpPassword, ftpPort, ftpPath, bookFsId);
    }

    @Override
    public ClientResponse<BookDetail> getBookResoucesByComponmentId( int componmentId) {
        return state.resInfo.componentDetail(state, componmentId);
    }

    @Override
    public boolean uploadFileByFtpOrSmb( long bookFsId, String md5, long orderId, String instorgePath, String instorgeFilePath, String instorgeUser, String instorgePsw, String instorgePro, String serverName, String resourceLibType, int ant) {
        return state.inStorage.storeBySmb(state, bookFsId, md5, instorgePath, instorgeFilePath, instorgeUser, instorgePsw, serverName, ant);
    }

    @Override
    public boolean sendMessageToDB( long bookFsId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void getDownLoaderMessageList( long bookFsId, int nodeType, int pageSize, int pageIndex, InvocationCallback<ClientResponse<PagedResult<DownLoaderMessageJson>>> callback) {
        callback.completed(state.bookPages.downloadRecords(state, bookFsId, pageSize, pageIndex));
    }

    @Override
    public int sendMessageToDBInitial( long bookFsId) {
        return state.inStorage.startBatch();
    }

    @Override
    public boolean sendMessageToDBFinished( int errorResource, int res_numbers, String bookFsIds, int anInt, int rightResource) {
        List<Long> ids = new ArrayList<>();
        for (String id : bookFsIds.split(",")) {
            ids.add(Long.parseLong(id.trim()));
        }
        return state.inStorage.finishBatch(anInt, ids);
    }

    @Override
    public boolean getMoreDownloadPersonsResult( long bookFsId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void getReceiveShareMessageList( long bookFsId, int pageSize, int pageIndex, InvocationCallback<ClientResponse<PagedResult<ReceiveShareMessageJson>>> callback) {
        throw new UnsupportedOperationException();
    }

}
