/*
 * Server stand-in: not the platform's server. Implements the client's Font2PathService.
 */
package com.galvovex.cloudplatform.stub.server;

import com.galvovex.cloudplatform.client.ui.common.font2path.Font2PathService;
import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;
import com.galvovex.mrp.web.jsonEntity.font2path.Font2PathInfoJson;
import java.io.IOException;
import java.util.List;

public class Font2PathServiceStub implements Font2PathService {

    private final State state;

    public Font2PathServiceStub(State state) {
        this.state = state;
    }

    @Override
    public ClientResponse<Font2PathInfoJson> createFont2PathJob(Font2PathInfoJson font2PathInfo) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ClientResponse<Integer> getFont2PathStatusById(int proofVersionId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ClientResponse<Integer> getFont2PathTaskId() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ClientResponse<Boolean> getFont2PathFileStatusById(Integer BookFsId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ClientResponse<List<String>> getFont2PathFileByIds(List<Integer> BookFsIds) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ClientResponse<String> cancelFileFont2PAthJob(int taskId) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public ClientResponse<Long> getFileSize(int taskId) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public ClientResponse<Integer> saveFont2pathLog(Integer taskId, String actionName, int comId, int number) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void savebatchFont2pathLog(Integer taskId, int logId, String result) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public ClientResponse<Boolean> hasFont2PathFileInProofVersion(int version) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ClientResponse<Integer> getBookChangeLogId() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean getIsFont2pathFileByBookFsId(long bookFsId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ClientResponse<Boolean> getFont2pathFileFinishByBookFsId(List<Integer> bookFsIds) {
        throw new UnsupportedOperationException();
    }

}
