/*
 * Server stand-in: not the platform's server. Implements the client's PublisherService.
 */
package com.galvovex.cloudplatform.stub.server;

import com.galvovex.cloudplatform.client.ui.typesetting.typesettinglist.Publisher;
import com.galvovex.cloudplatform.client.ui.typesetting.typesettinglist.PublisherService;
import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;
import java.util.List;

public class PublisherServiceStub implements PublisherService {

    private final State state;

    public PublisherServiceStub(State state) {
        this.state = state;
    }

    @Override
    public ClientResponse<List<Publisher>> getPublisherList() {
        Publisher publisher = new Publisher();
        publisher.setId(state.publisher.id);
        publisher.setName(state.publisher.name);
        return Replies.ok(List.of(publisher));
    }

}
