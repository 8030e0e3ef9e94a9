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
        throw new UnsupportedOperationException();
    }

    @Override
    public ClientResponse<Integer> createPageTextCompareJob( long oldBookFsId, long newBookFsId, int compareType, TextCompareParamsSet textCompareParamsSet) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ClientResponse<Boolean> checkPageTextCompareJob( long oldBookFsId, long newBookFsId, int compareType, TextCompareParamsSet textCompareParamsSet) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ClientResponse<TextCompareProgressJson> getTextCompareProgress( int jobId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ClientResponse<String> getPageCompareResultUrl( int oldFileId, int newFileId, int compareType, String paramHash) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ClientResponse<String> getMaterialCompareFilePageImageRootUrl( int compareRecordId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public PdfComparePageResult downloadTextCompareResult( String path) throws HttpResponseException {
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
        throw new UnsupportedOperationException();
    }

    @Override
    public ClientResponse<Map<String, String>> getPixelCompareProgress( String taskUid) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ClientResponse<String> cancelPixelCompareTask( String taskUid) {
        throw new UnsupportedOperationException();
    }

}
