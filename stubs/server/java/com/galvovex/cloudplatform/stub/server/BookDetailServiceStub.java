/*
 * Server stand-in: not the platform's server. Implements the client's BookDetailService.
 */
package com.galvovex.cloudplatform.stub.server;

import com.galvovex.cloudplatform.client.ui.publisher.bookdetail.BookDetailService;
import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;
import com.galvovex.mrp.web.jsonEntity.client.TypesettingSheetApiJson;
import javax.ws.rs.client.InvocationCallback;

public class BookDetailServiceStub implements BookDetailService {

    private final State state;

    public BookDetailServiceStub(State state) {
        this.state = state;
    }

    @Override
    public void getTypeSetInfoByBookComponentId( int actionId, InvocationCallback<ClientResponse<TypesettingSheetApiJson>> callback) {
        callback.completed(getTypeSetInfoByBookComponentId(actionId));
    }

    /** The typesetting sheet of a component, from its typesetting task (TypesettingTasks). */
    @Override
    public ClientResponse<TypesettingSheetApiJson> getTypeSetInfoByBookComponentId( int actionId) {
        return state.typesetting.sheetOf(state, actionId);
    }

    @Override
    public ClientResponse<String> addPodLogInfo( long mediaId, int resultStatus, int podType, String reason) {
        throw new UnsupportedOperationException();
    }

}
