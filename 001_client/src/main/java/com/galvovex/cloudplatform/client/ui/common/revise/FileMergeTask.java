/*
 * Runs in the background, asks the server to merge the given proof records into a file named
 * fileName, then polls the server's progress for that job until it ends. If the submission is
 * rejected or returns no task uid, an exception is thrown and the task fails. Otherwise the uid is
 * polled every two seconds, and progress and message are passed on to the task's observers. The
 * result is the server's progress data, either at 100 or as soon as it carries an error message;
 * after cancellation the result is null.
 */
package com.galvovex.cloudplatform.client.ui.common.revise;

import com.galvovex.cloudplatform.client.common.util.Util;
import com.galvovex.cloudplatform.client.service.ServiceFactory;
import com.galvovex.cloudplatform.client.ui.common.pagerecombine.PageRecombineService;
import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;
import com.galvovex.mrp.web.jsonEntity.pageRecombine.FileMergeProgress;

import java.util.List;
import java.util.concurrent.TimeUnit;

import javafx.concurrent.Task;

class FileMergeTask extends Task<FileMergeProgress> {
    private final String fileName;
    private final List<Integer> proofRecordIdList;

    public FileMergeTask(String fileName, List<Integer> proofRecordIdList) {
        this.fileName = fileName;
        this.proofRecordIdList = proofRecordIdList;
    }

    @Override
    protected FileMergeProgress call() {
        final PageRecombineService prService = ServiceFactory.defaultInstance().getServiceImpl(PageRecombineService.class);
        final ClientResponse<String> resp = prService.submitFileMergeTask(fileName, proofRecordIdList);
        // The exception moves the task into its failed state, so callers learn about it through
        // the task's failure handling rather than through a null result.
        if (resp == null || resp.getCode() != 0 || Util.isNullOrEmpty(resp.getData())) {
            throw new RuntimeException();
        }
        final String taskUid = resp.getData();
        // poll the server-side merge progress until it finishes, fails or the task is cancelled
        while (true) {
            // Cancellation is checked once per round, before the two-second wait, so a cancelled
            // task can still make one more progress request.
            if (isCancelled()) {
                return null;
            }

            Util.sleep(2, TimeUnit.SECONDS);
            ClientResponse<FileMergeProgress> progressResp = prService.getMergeFileProgress(taskUid);
            // A response with a non-zero code is skipped and polling continues with the next
            // round.
            if (progressResp.getCode() == 0) {
                final FileMergeProgress data = progressResp.getData();
                int progress = data.getProgress();
                final String progressMsg = data.getProgressMessage();
                final String errMsg = data.getErrorMessage();
                // An error message ends polling at once, and the data is returned without updating
                // progress, so the caller must check the error message on the result.
                if (errMsg != null) {
                    return data;
                }

                if (progress == 100) {
                    updateProgress(100, 100);
                    return data;
                } else {
                    // Progress is reported out of 100, so a server value of 40 shows as 0.4 of the
                    // work done.
                    updateProgress(progress, 100);
                    updateMessage(progressMsg);
                }
            }
        }
    }
}
