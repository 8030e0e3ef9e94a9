/*
 * Runs an UploadResourceTask while mirroring its message and progress, and waits until its state
 * stops running. It then polls the page-recombine service every 2 seconds until each temp file
 * produced by the upload job has either finished or failed. The result maps each produced file to
 * null on success or to its error message. A failure of the whole job is returned as a single
 * entry with a null key and a message, and cancellation returns null.
 */
package com.galvovex.cloudplatform.client.ui.common.pagerecombine;

import com.galvovex.cloudplatform.client.common.util.Util;
import com.galvovex.cloudplatform.client.service.ServiceFactory;
import com.galvovex.cloudplatform.client.ui.common.tasklist.task.TaskState;
import com.galvovex.cloudplatform.client.ui.common.tasklist.task.upload.UploadResourceTask;
import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;
import com.galvovex.mrp.web.jsonEntity.pageRecombine.PageRecombineTempFile;
import com.galvovex.mrp.web.jsonEntity.pageRecombine.PageRecombineTempFileProgress;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.concurrent.Task;

class UploadTempFileTask extends Task<Map<PageRecombineTempFile, String>> {

    private UploadResourceTask uploadResourceTask;

    UploadTempFileTask(UploadResourceTask uploadResourceTask) {
        this.uploadResourceTask = uploadResourceTask;
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        // The upload is cancelled directly, and super.cancel(false) never interrupts this worker,
        // whatever argument was passed in.
        uploadResourceTask.cancel();
        return super.cancel(false);
    }

    @Override
    protected Map<PageRecombineTempFile, String> call() throws Exception {
        CountDownLatch countDown = new CountDownLatch(1);
        // The listeners are attached on the FX application thread, and the latch opens when the
        // upload enters any state that is not running.
        Platform.runLater(() -> {
            uploadResourceTask.messageProperty().addListener((observable, oldMessage, newMessage) -> {
                updateMessage(newMessage);
            });
            uploadResourceTask.progressProperty().addListener((observable, oldProgress, newProgress) -> {
                updateProgress(newProgress.doubleValue(), 1.0);
            });
            uploadResourceTask.taskStateProperty().addListener((observable, oldState, newState) -> {
                // Any state that is no longer running (finished, failed, cancelled) ends the wait.
                if(newState != null && !newState.isRunning()) {
                    countDown.countDown();
                }
            });
        });
        // Runs on this worker thread; the upload then finishes on a thread of its own, so the
        // latch waits until its state stops running.
        uploadResourceTask.run();
        // The wait has no timeout, so it returns only once the upload state stops running.
        countDown.await();
        if(isCancelled()) return null;

        // Any end state other than UPLOAD_FINISHED, such as a failed or cancelled upload, gives
        // the null-key error entry.
        if(uploadResourceTask.getTaskState() != TaskState.UPLOAD_FINISHED) return Collections.singletonMap(null, "上传文件处理出错!");
        // Progress restarts from 0 for the server-side processing phase.
        updateProgress(0, 1.0);

        int uploadJobId = uploadResourceTask.getUploadJobId();
        PageRecombineService prService = ServiceFactory.defaultInstance().getServiceImpl(PageRecombineService.class);
        while (!isCancelled()) {
            // The sleep comes first, so the first query is sent about 2 seconds after the upload
            // ends.
            Util.sleep(2, TimeUnit.SECONDS);
            ClientResponse<List<PageRecombineTempFileProgress>> resp = prService.getPageRecombineTempFiles(uploadJobId);
            if (resp == null)return Collections.singletonMap(null, "上传文件处理错误!");
            if (resp.getCode() != 0)return Collections.singletonMap(null, resp.getMessage());

            // The map is rebuilt on each poll from the full list the server returns.
            LinkedHashMap<PageRecombineTempFile, String> tplFiles = new LinkedHashMap<>();
            double progress = 1.0;
            String message = null;
            for(PageRecombineTempFileProgress tplFileProgress : resp.getData()) {
                double p = tplFileProgress.getProgress();
                // A negative progress means the file failed and carries its message; exactly 1.0
                // means it is done. Otherwise the lowest progress and its message are kept. For
                // example, progresses of 1.0, 0.4 and 0.7 report 0.4 and polling continues.
                if(p < 0) tplFiles.put(tplFileProgress.getResult(), tplFileProgress.getMessage());
                else if(p == 1.0) tplFiles.put(tplFileProgress.getResult(), null);
                else if(p < progress) {
                    progress = p;
                    message = tplFileProgress.getMessage();
                }
            }

            // Progress stays at 1.0 only when every entry has failed or finished, or when the list
            // is empty, and in that case the map is returned.
            if (progress < 1.0) {
                updateProgress(progress, 1.0);
                updateMessage(message);
            } else {
                return tplFiles;
            }
        }

        // Reached only when the task is cancelled during polling.
        return null;
    }
}
