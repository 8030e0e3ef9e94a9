/*
 * Server stand-in: not the platform's server. Implements the client's PageRecombineService.
 */
package com.galvovex.cloudplatform.stub.server;

import com.galvovex.cloudplatform.client.ui.common.pagerecombine.PageRecombineService;
import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;
import com.galvovex.mrp.web.jsonEntity.pageRecombine.FileMergeProgress;
import com.galvovex.mrp.web.jsonEntity.pageRecombine.PageRecombineParams;
import com.galvovex.mrp.web.jsonEntity.pageRecombine.PageRecombineProgress;
import com.galvovex.mrp.web.jsonEntity.pageRecombine.PageRecombineTempFile;
import com.galvovex.mrp.web.jsonEntity.pageRecombine.PageRecombineTempFileProgress;
import java.util.List;

public class PageRecombineServiceStub implements PageRecombineService {

    private final State state;

    public PageRecombineServiceStub(State state) {
        this.state = state;
    }

    @Override
    public ClientResponse<String> submitPageRecombineTask(PageRecombineParams recombineParams) {
        return state.revisions.jobs.submitRecombine(state, recombineParams);
    }

    @Override
    public ClientResponse<List<PageRecombineTempFileProgress>> getPageRecombineTempFiles( int uploadJobId) {
        return state.revisions.jobs.tempFiles(state, uploadJobId);
    }

    @Override
    public ClientResponse<PageRecombineProgress> getPageRecombineProgress( String taskUid) {
        return state.revisions.jobs.recombineProgress(taskUid);
    }

    @Override
    public ClientResponse<String> submitFileMergeTask( String fileName, List<Integer> startPageNos) {
        return state.revisions.jobs.submitMerge(state, fileName, startPageNos);
    }

    @Override
    public ClientResponse<FileMergeProgress> getMergeFileProgress( String taskUid) {
        return state.revisions.jobs.mergeProgress(taskUid);
    }

    @Override
    public ClientResponse<String> deletePageRecombineTempFiles(List<PageRecombineTempFile> ptfList) {
        // Not served here: every call throws UnsupportedOperationException, so temp files are
        // never deleted through this service.
        throw new UnsupportedOperationException();
    }

}
