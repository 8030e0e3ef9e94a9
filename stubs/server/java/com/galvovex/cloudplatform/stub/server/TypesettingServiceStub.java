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
        callback.completed(state.bookPages.sheets(state, pageIndex, pageSize, keywords));
    }

    @Override
    public boolean cancelUploadTypesetFile( int componentId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean updateCancelUploadTypeAttachFinished( int componentId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ClientResponse<List<String>> getTypeSetInfoCheckUser( Integer compId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean addTypeSetInfoCheckUser(List<Integer> userIds, Integer compId) {
        throw new UnsupportedOperationException();
    }

}
