/*
 * Server stand-in: not the platform's server. Implements the client's PageInfoService:
 * the book, component, version and file of a proof file's page, looked up from the page id the camera window reads.
 */
package com.galvovex.cloudplatform.stub.server;

import com.galvovex.cloudplatform.client.ui.common.smartnotation.PageInfoService;
import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;
import com.galvovex.mrp.web.jsonEntity.proof.FileProofRecordJson;
import com.galvovex.mrp.web.jsonEntity.proof.PageInfo;
import com.galvovex.mrp.web.jsonEntity.proof.ProofVersionInfo;

public class PageInfoServiceStub implements PageInfoService {

    private final State state;

    public PageInfoServiceStub(State state) {
        this.state = state;
    }

    @Override
    public ClientResponse<PageInfo> getPageInfo ( int fileProofId, int pageNumber) {
        synchronized (state) {
            FileProofRecordJson file = state.revisions.file(state, fileProofId);
            ProofVersionInfo version = file == null ? null : state.revisions.versionInfo(state, file.getVersionId()).getData();
            if (version == null || file.getPage(pageNumber) == null) {
                return Replies.error(1, "页面不存在");
            }
            PageInfo info = new PageInfo();
            info.setFileProofId(fileProofId);
            info.setPageNumber(pageNumber);
            info.setBookName(version.getBookName());
            info.setComponentName(version.getComponentName());
            info.setVersionNo(version.getName());
            info.setFileName(file.getBookfsName());
            return Replies.ok(info);
        }
    }

}
