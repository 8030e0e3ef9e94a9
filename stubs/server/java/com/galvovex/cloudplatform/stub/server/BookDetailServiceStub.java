/*
 * Server stand-in: not the platform's server. Implements the client's BookDetailService.
 */
package com.galvovex.cloudplatform.stub.server;

import com.galvovex.cloudplatform.client.ui.publisher.bookdetail.BookDetailService;
import com.galvovex.mrp.web.jsonEntity.client.BookComponentApiJson;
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

    /** The typesetting sheet of a component: its book and the component's files. */
    @Override
    public ClientResponse<TypesettingSheetApiJson> getTypeSetInfoByBookComponentId( int actionId) {
        BookComponentApiJson component = state.findComponent(actionId);
        if (component == null) {
            return Replies.error(1, "组件不存在");
        }
        TypesettingSheetApiJson sheet = new TypesettingSheetApiJson();
        sheet.setId(component.getId());
        sheet.setTypesetNo("TS-" + component.getId());
        sheet.setBookId(component.getBookId());
        sheet.setBookName(component.getBookName());
        sheet.setComponentId(component.getId());
        sheet.setComponentName(component.getComName());
        sheet.setPublisherName(state.publisher.name);
        sheet.setBookFsList(state.componentFiles(component));
        return Replies.ok(sheet);
    }

    @Override
    public ClientResponse<String> addPodLogInfo( long mediaId, int resultStatus, int podType, String reason) {
        throw new UnsupportedOperationException();
    }

}
