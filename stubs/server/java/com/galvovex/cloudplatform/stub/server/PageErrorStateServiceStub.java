/*
 * Server stand-in: not the platform's server. Implements the client's PageErrorStateService.
 */
package com.galvovex.cloudplatform.stub.server;

import com.galvovex.cloudplatform.client.ui.common.revise.errordialog.PageErrorStateService;
import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;
import java.io.File;
import java.io.IOException;
import java.util.List;
import javax.ws.rs.client.InvocationCallback;
import org.apache.http.HttpEntity;
import org.apache.http.client.HttpResponseException;

public class PageErrorStateServiceStub implements PageErrorStateService {

    private final State state;

    public PageErrorStateServiceStub(State state) {
        this.state = state;
    }

    @Override
    public ClientResponse<String> setPageErrorWithInfo( List<File> files, int fileProofId, int pageNo, String content) throws IOException {
        return state.viewer.attachments.refuse(state, files, fileProofId, pageNo, content);
    }

    @Override
    public void updateErrorMsg( int pageProofRecordId, String content, InvocationCallback<ClientResponse<String>> callback) {
        // The callback completes on the calling thread before this method returns, and its failed
        // method is never called here.
        callback.completed(state.revisions.jobs.updateErrorMsg(pageProofRecordId, content));
    }

    @Override
    public HttpEntity downloadAppendix( int attachmentId) throws HttpResponseException {
        return state.viewer.attachments.download(attachmentId);
    }

    @Override
    public void deleteAppendixToPage( int attachmentId, InvocationCallback<ClientResponse<String>> callback) {
        callback.completed(state.viewer.attachments.delete(state, attachmentId));
    }

}
