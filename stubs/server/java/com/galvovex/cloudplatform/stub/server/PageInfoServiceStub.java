/*
 * Server stand-in: not the platform's server. Implements the client's PageInfoService.
 */
package com.galvovex.cloudplatform.stub.server;

import com.galvovex.cloudplatform.client.ui.common.smartnotation.PageInfoService;
import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;
import com.galvovex.mrp.web.jsonEntity.proof.PageInfo;

public class PageInfoServiceStub implements PageInfoService {

    private final State state;

    public PageInfoServiceStub(State state) {
        this.state = state;
    }

    @Override
    public ClientResponse<PageInfo> getPageInfo ( int fileProofId, int pageNumber) {
        throw new UnsupportedOperationException();
    }

}
