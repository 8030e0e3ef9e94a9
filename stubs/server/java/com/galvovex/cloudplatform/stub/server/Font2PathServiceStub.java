/*
 * Server stand-in: not the platform's server. Implements the client's Font2PathService.
 */
package com.galvovex.cloudplatform.stub.server;

import com.galvovex.cloudplatform.client.ui.common.font2path.Font2PathService;
import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;
import com.galvovex.mrp.web.jsonEntity.font2path.Font2PathInfoJson;
import com.galvovex.mrp.web.jsonEntity.proof.FileProofRecordJson;
import java.io.IOException;
import java.util.List;

/**
 * Answers the client's font-to-path calls from the shared State: a new job looks up its source
 * file under the State lock and queues it in state.font2Path, while status, size, cancel and log
 * calls go to Font2PathJobs or state.revisions. getFont2PathFileStatusById and saveFont2pathLog
 * throw UnsupportedOperationException instead of answering.
 */
public class Font2PathServiceStub implements Font2PathService {

    private final State state;

    public Font2PathServiceStub(State state) {
        this.state = state;
    }

    @Override
    public ClientResponse<Font2PathInfoJson> createFont2PathJob(Font2PathInfoJson font2PathInfo) {
        FileProofRecordJson source;
        synchronized (state) {
            source = state.files.stream().filter(f -> f.getBookfsId() == font2PathInfo.getBookFsId()).findFirst().orElse(null);
        }
        if (source == null || font2PathInfo.getTaskId() == null) {
            return Replies.error(-1, "文件不存在");
        }
        state.font2Path.add(font2PathInfo.getTaskId(), source);
        return Replies.ok(font2PathInfo);
    }

    @Override
    public ClientResponse<Integer> getFont2PathStatusById(int proofVersionId) {
        return state.revisions.font2PathStatus(state, proofVersionId);
    }

    @Override
    public ClientResponse<Integer> getFont2PathTaskId() {
        return Replies.ok(state.font2Path.newTaskId());
    }

    @Override
    public ClientResponse<Boolean> getFont2PathFileStatusById(Integer BookFsId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ClientResponse<List<String>> getFont2PathFileByIds(List<Integer> BookFsIds) {
        return Replies.ok(Font2PathJobs.convertedNames(state, BookFsIds));
    }

    @Override
    public ClientResponse<String> cancelFileFont2PAthJob(int taskId) throws IOException {
        return state.font2Path.cancel(taskId) ? Replies.ok(null) : Replies.error(1, "任务不存在或已结束");
    }

    @Override
    public ClientResponse<Long> getFileSize(int taskId) throws IOException {
        Font2PathJobs.Job job = state.font2Path.job(taskId);
        return job == null ? Replies.error(1, "任务不存在") : Replies.ok(job.resultSize);
    }

    @Override
    public ClientResponse<Integer> saveFont2pathLog(Integer taskId, String actionName, int comId, int number) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void savebatchFont2pathLog(Integer taskId, int logId, String result) throws IOException {
        state.font2Path.logBatch(logId, taskId, result);
    }

    @Override
    public ClientResponse<Boolean> hasFont2PathFileInProofVersion(int version) {
        return state.revisions.hasFont2PathFile(state, version);
    }

    @Override
    public ClientResponse<Integer> getBookChangeLogId() {
        return Replies.ok(state.font2Path.newLogId());
    }

    @Override
    public boolean getIsFont2pathFileByBookFsId(long bookFsId) {
        return !Font2PathJobs.convertedNames(state, List.of((int) bookFsId)).isEmpty();
    }

    @Override
    public ClientResponse<Boolean> getFont2pathFileFinishByBookFsId(List<Integer> bookFsIds) {
        return Replies.ok(state.font2Path.converting(bookFsIds));
    }

}
