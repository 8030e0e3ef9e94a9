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
        throw new UnsupportedOperationException();
    }

    @Override
    public ClientResponse<TypesettingSheetApiJson> getTypeSetInfoByBookComponentId( int actionId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ClientResponse<String> addPodLogInfo( long mediaId, int resultStatus, int podType, String reason) {
        throw new UnsupportedOperationException();
    }

}
