/*
 * Server stand-in: not the platform's server. Implements the client's OpFileApiService.
 */
package com.galvovex.cloudplatform.stub.server;

import com.galvovex.cloudplatform.client.ui.publisher.collect.OpFileApiService;
import com.galvovex.mrp.web.jsonEntity.FileProcessStatusJson;
import com.galvovex.mrp.web.jsonEntity.FileUploadConfig;
import com.galvovex.mrp.web.jsonEntity.RedoUploadJobCheckResult;
import com.galvovex.mrp.web.jsonEntity.UploadFileInfoJson;
import com.galvovex.mrp.web.jsonEntity.UploadShareFileInfoJson;
import com.galvovex.mrp.web.jsonEntity.UploadShareFileJson;
import com.galvovex.mrp.web.jsonEntity.client.BookFsApiJson;
import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class OpFileApiServiceStub implements OpFileApiService {

    private final State state;

    public OpFileApiServiceStub(State state) {
        this.state = state;
    }

    @Override
    public ClientResponse<BookFsApiJson> createFolder( String textFolderName, long bookId, long parentId, int nodeType, int distributeId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ClientResponse<LinkedHashMap<String, BookFsApiJson>> createFolders( long bookId, long parentId, int nodeType, List<String> names) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ClientResponse<Integer> getFileStatusPollTime() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ClientResponse<String> deleteFileOrFolder( long bookFsId, String componentName, int distributeId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ClientResponse<String> renameFileOrFolder( long bookFsId, String newName, String comName, int distributeId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ClientResponse<List<FileProcessStatusJson>> getFilesProcessStatusAndProgress(List<Integer> bookFsIds, boolean isFont2Path) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ClientResponse<FileUploadConfig> getFileUploadConfig() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ClientResponse<List<Integer>> createUploadJob( int componentId, int proofVersionId, long bookId, List<UploadFileInfoJson> fileInfos) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ClientResponse<List<Integer>> createUploadFileShareJob( long bookId, int componentId, int proofVersionId, boolean isAutoSign, List<UploadShareFileInfoJson> fileInfos) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ClientResponse<List<Integer>> finishShareContactFile( long bookId, int componentId, long bookFsId, int distributeId, List<UploadShareFileInfoJson> fileInfos) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ClientResponse<Map<Integer, List<UploadShareFileJson>>> finishBatchShareContactFile( List<UploadShareFileInfoJson> fileInfos) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ClientResponse<String> finishUploadJob( long parentBookFsId, int jobId, int distributeId, Map<String, String> targetNameMap) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public ClientResponse<String> finishProofFileUploadJob( int jobId) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public ClientResponse<String> finishDecompressUploadJob( int jobId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ClientResponse<String> finishPageRecombineTempFileUploadJob( int jobId) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public ClientResponse<String> cancelFileUploadJob( int uploadJobId) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public ClientResponse<RedoUploadJobCheckResult> redoUploadJobCheck( int uploadJobId, int componentId, Map<Object, String> files) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ClientResponse<String> redoUploadJob( int uploadJobId, int proofVersionId, boolean reUploadFiles, Map<Integer, UploadFileInfoJson> pathResMap) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ClientResponse<String> uploadFilePiece( boolean disableMultiPartFileAutoParse, int jobId, int jobFileId, int pieceIndex, long pieceStartOffset, int pieceSize, int totalPieceCount, String pieceMask, InputStream pieceFileContent, InputStream pieceFileMD5) throws IOException, InterruptedException {
        throw new UnsupportedOperationException();
    }

    @Override
    public ClientResponse<HashMap<Integer, Set<Integer>>> getUploadJobProgress( int uploadJobId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ClientResponse<Map<String, Double>> getShareContactFileProgress( int importFileBookLogId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ClientResponse<Map<String, Double>> getBatchShareContactFileProgress( int batchContactFileJobId) {
        throw new UnsupportedOperationException();
    }

}
