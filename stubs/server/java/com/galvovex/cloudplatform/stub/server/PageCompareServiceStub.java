/*
 * Server stand-in: not the platform's server. Implements the client's PageCompareService.
 */
package com.galvovex.cloudplatform.stub.server;

import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.pagecompare.DiffTextListResult;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.pagecompare.PageCompareService;
import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;
import com.galvovex.mrp.web.jsonEntity.client.MaterialCompareFilePage;
import com.galvovex.mrp.web.jsonEntity.pageCompare.PdfComparePageResult;
import com.galvovex.mrp.web.jsonEntity.pageCompare.PixelCompareRequest;
import com.galvovex.mrp.web.jsonEntity.pageCompare.TextCompareParamsSet;
import com.galvovex.mrp.web.jsonEntity.pageCompare.TextCompareProgressJson;
import java.util.List;
import java.util.Map;
import org.apache.http.HttpEntity;
import org.apache.http.client.HttpResponseException;

public class PageCompareServiceStub implements PageCompareService {

    private final State state;

    public PageCompareServiceStub(State state) {
        this.state = state;
    }

    @Override
    public ClientResponse<Integer> findOrCreatePagePixelCompareJob( int oldFileId, int newFileId) {
        return state.compares.pixelJob(state, oldFileId, newFileId);
    }

    @Override
    public ClientResponse<Integer> createPageTextCompareJob( long oldBookFsId, long newBookFsId, int compareType, TextCompareParamsSet textCompareParamsSet) {
        return state.compares.createText(state, oldBookFsId, newBookFsId, compareType, textCompareParamsSet);
    }

    @Override
    public ClientResponse<Boolean> checkPageTextCompareJob( long oldBookFsId, long newBookFsId, int compareType, TextCompareParamsSet textCompareParamsSet) {
        return state.compares.checkText(state, oldBookFsId, newBookFsId, compareType, textCompareParamsSet);
    }

    @Override
    public ClientResponse<TextCompareProgressJson> getTextCompareProgress( int jobId) {
        return state.compares.textProgress(jobId);
    }

    @Override
    public ClientResponse<String> getPageCompareResultUrl( int oldFileId, int newFileId, int compareType, String paramHash) {
        return state.compares.resultUrl(oldFileId, newFileId, compareType, paramHash);
    }

    @Override
    public ClientResponse<String> getMaterialCompareFilePageImageRootUrl( int compareRecordId) {
        return state.compares.materialImageRoot(compareRecordId);
    }

    @Override
    public PdfComparePageResult downloadTextCompareResult( String path) throws HttpResponseException {
        // Downloads are not served here: this method and the three below it throw
        // UnsupportedOperationException for every path, never a result or an
        // HttpResponseException.
        throw new UnsupportedOperationException();
    }

    @Override
    public DiffTextListResult downloadTextDiffListResult( String path) throws HttpResponseException {
        throw new UnsupportedOperationException();
    }

    @Override
    public HttpEntity downloadPixelCompareResult( String path) throws HttpResponseException {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<MaterialCompareFilePage> downloadMaterialFilePageList() throws HttpResponseException {
        throw new UnsupportedOperationException();
    }

    @Override
    public ClientResponse<String> submitPixelCompareTask( int compareRecordId, PixelCompareRequest pixelCompareRequest) {
        return state.compares.submitPixel(state, compareRecordId, pixelCompareRequest);
    }

    @Override
    public ClientResponse<Map<String, String>> getPixelCompareProgress( String taskUid) {
        return state.compares.pixelProgress(taskUid);
    }

    @Override
    public ClientResponse<String> cancelPixelCompareTask( String taskUid) {
        return state.compares.cancelPixel(taskUid);
    }

}
