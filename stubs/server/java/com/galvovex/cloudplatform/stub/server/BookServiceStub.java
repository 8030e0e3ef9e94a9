/*
 * Server stand-in: not the platform's server. Implements the client's BookService.
 */
package com.galvovex.cloudplatform.stub.server;

import com.galvovex.cloudplatform.client.ui.publisher.collect.BookService;
import com.galvovex.mrp.web.jsonEntity.PagedResult;
import com.galvovex.mrp.web.jsonEntity.client.BookApiJson;
import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;
import java.util.List;
import javax.ws.rs.client.InvocationCallback;

public class BookServiceStub implements BookService {

    private final State state;

    public BookServiceStub(State state) {
        this.state = state;
    }

    @Override
    public void getBooks( int mediaType, int pageIndex, int pageSize, int state, String serialNum, String bookName, String isbn, int publisherId, String sortColumnName, boolean sortAsc, InvocationCallback<ClientResponse<PagedResult<BookApiJson>>> callback) {
        callback.completed(this.state.bookPages.books(this.state, mediaType, pageIndex, pageSize, serialNum, bookName, isbn, sortColumnName, sortAsc));
    }

    @Override
    public ClientResponse<BookApiJson> getMediaInfo( long id) {
        return Collect.mediaInfo(state, id);
    }

    @Override
    public ClientResponse<List<String>> getFileProcessTimes( int id, InvocationCallback<ClientResponse<List<String>>> callback) {
        Uploads.Job job = state.uploads.job(id);
        return job == null ? Replies.error(1, "未查询到上传任务") : Replies.ok(state.uploads.processTimes(job));
    }

}
