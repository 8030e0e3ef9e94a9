/*
 * Server stand-in: not the platform's server. Implements the client's TypesettingService.
 */
package com.galvovex.cloudplatform.stub.server;

import com.galvovex.cloudplatform.client.ui.typesetting.typesettinglist.TypesettingService;
import com.galvovex.mrp.web.jsonEntity.PagedResult;
import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;
import com.galvovex.mrp.web.jsonEntity.client.TypesettingSheetApiJson;
import java.util.List;
import javax.ws.rs.client.InvocationCallback;

public class TypesettingServiceStub implements TypesettingService {

    private final State state;

    public TypesettingServiceStub(State state) {
        this.state = state;
    }

    @Override
    public void getTypesettingSheets( int pageIndex, int pageSize, String splitStatus, String keywords, int publisherId, String sortColumn, String sortDir, int madeFileState, int typeSetAttachStatus, int reviseBook, int historyBook, InvocationCallback<ClientResponse<PagedResult<TypesettingSheetApiJson>>> callback ) {
        callback.completed(state.typesetting.sheets(state, pageIndex, pageSize, splitStatus, keywords, publisherId, sortColumn, sortDir, madeFileState, typeSetAttachStatus, reviseBook, historyBook));
    }

    @Override
    public boolean cancelUploadTypesetFile( int componentId) {
        return state.typesetting.cancelUpload(state, componentId);
    }

    @Override
    public boolean updateCancelUploadTypeAttachFinished( int componentId) {
        return state.collect.withdrawTypesetAttach(state, componentId);
    }

    @Override
    public ClientResponse<List<String>> getTypeSetInfoCheckUser( Integer compId) {
        return Replies.ok(state.revisions.checkUserNames(state, compId));
    }

    @Override
    public boolean addTypeSetInfoCheckUser(List<Integer> userIds, Integer compId) {
        return state.revisions.setCheckUsers(state, userIds, compId);
    }

}
