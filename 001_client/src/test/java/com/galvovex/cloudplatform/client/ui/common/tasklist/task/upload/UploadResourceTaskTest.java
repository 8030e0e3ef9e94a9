/*
 * Drives UploadResourceTask against the stub server, which takes the file in pieces, and checks
 * the server's accepted piece indexes and assembled bytes through its shared State. Each test sets
 * the server's thread limit, writes a random file into a temp directory, builds the task on the FX
 * thread and runs it on a thread of its own. Pause, resume, restart from a saved record, a file
 * cut short while paused, and a server that goes out of reach before the finish call are each
 * staged the same way. The test tells the server to hold one piece, polls until it does, acts, and
 * then releases the hold. Every helper ends with an empty FX call, so state changes posted to the
 * FX thread are applied before any assertion.
 */
package com.galvovex.cloudplatform.client.ui.common.tasklist.task.upload;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvovex.cloudplatform.client.StubServerSupport;
import com.galvovex.cloudplatform.client.service.ServiceFactory;
import com.galvovex.cloudplatform.client.ui.common.tasklist.task.TaskParam;
import com.galvovex.cloudplatform.client.ui.common.tasklist.task.TaskState;
import com.galvovex.cloudplatform.stub.server.State;
import com.galvovex.cloudplatform.stub.server.Uploads;
import com.galvovex.mrp.web.jsonEntity.client.BookFsApiJson;
import com.galvovex.mrp.web.jsonEntity.proof.FileProofRecordJson;

import java.io.File;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Uploads in pieces through UploadResourceTask, run as the task list's upload threads run it. */
class UploadResourceTaskTest extends StubServerSupport {

    private static final int MB = 1024 * 1024;
    /**
     * Shared by all tests. Each lookup goes through this task's upload job id, so jobs and records
     * left by earlier tests do not interfere.
     */
    private static State state;

    /**
     * JUnit gives each test a fresh directory, which holds both the source files and the saved
     * task records.
     */
    @TempDir
    File dir;

    @BeforeAll
    static void signIn() throws Exception {
        assertEquals(0, signIn("editor", "editor-pass").getCode());
        state = server.getState();
    }

    @Test
    void materialUploadInPiecesEndsWithTheSameBytesUnderTheBook() throws Exception {
        // Set in every test because the server state is shared and an earlier test may have left a
        // different limit.
        state.uploads.config.setMaxThreadCount(3);
        File file = localFile("manuscript.docx", 3 * MB + 12345);
        UploadResourceTask task = newTask(file, new UploadMaterialTaskParam(100, "Main text", 1011, 1, 0));

        run(task);

        assertEquals(TaskState.UPLOAD_FINISHED, task.getTaskState());
        Uploads.JobFile jobFile = state.uploads.job(task.getUploadJobId()).files.get(0);
        // For 3 MB plus 12345 bytes the server accepts three pieces, so the odd tail does not get
        // a piece of its own.
        assertEquals(3, jobFile.accepted.size());
        assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(jobFile.assembled.toPath()));
        // Finds the created material node by the job file's id and checks it sits under book 100
        // and parent 1011, the values passed to UploadMaterialTaskParam.
        BookFsApiJson node = state.uploads.materials.stream().filter(m -> m.getId() == jobFile.id).findFirst().get();
        assertEquals(100, node.getBookId());
        assertEquals(1011, node.getParentId());
        assertEquals("manuscript.docx", node.getName());
    }

    @Test
    void proofFileUploadIsRecordedUnderItsVersionAfterTheProcessingPoll() throws Exception {
        state.uploads.config.setMaxThreadCount(3);
        File file = localFile("chapter-2.pdf", 2 * MB + 7);
        // Built inline instead of through newTask because this resource's third argument is true.
        UploadResourceTask task = fx(() -> new UploadResourceTask(dir, "Main text",
                new ArrayList<>(List.of(new UploadTaskResource(file.length(), file, true, file.getName(), ""))),
                new UploadProofFileTaskParam(200, 300)));

        run(task);
        // waitForState returns silently on timeout. If UPLOAD_FINISHED never arrives, the record
        // lookup below fails with no element found.
        waitForState(task, TaskState.UPLOAD_FINISHED);

        Uploads.JobFile jobFile = state.uploads.job(task.getUploadJobId()).files.get(0);
        assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(jobFile.assembled.toPath()));
        FileProofRecordJson record = state.files.stream().filter(f -> f.getId() == jobFile.id).findFirst().get();
        assertEquals(300, record.getVersionId());
        assertEquals("chapter-2.pdf", record.getBookfsName());
    }

    @Test
    void pausedUploadResumesWithOnlyTheMissingPieces() throws Exception {
        state.uploads.config.setMaxThreadCount(1);
        File file = localFile("figures.zip", 6 * MB);
        UploadResourceTask task = newTask(file, new UploadMaterialTaskParam(100, "Main text", 1011, 1, 0));

        // sentBeforePause counts what the server kept, including the held piece that goes through
        // after the pause.
        Uploads.JobFile jobFile = runUntilPaused(task, 2);
        int sentBeforePause = jobFile.accepted.size();
        assertTrue(sentBeforePause < 6, "paused before the end");

        // resume is called on the FX thread, as the button calls it. A fresh worker thread then
        // sends the rest, as the queue would start one.
        fx(() -> {
            task.resume();
            return null;
        });
        run(task);

        assertEquals(TaskState.UPLOAD_FINISHED, task.getTaskState());
        assertEquals(6, jobFile.accepted.size());
        // Equal list and set sizes mean no piece index was accepted twice: six entries, six
        // distinct.
        assertEquals(6, new HashSet<>(jobFile.accepted).size(), "no piece sent twice");
        assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(jobFile.assembled.toPath()));
    }

    @Test
    void uploadPausedThenRestoredFromItsRecordResumesWithOnlyTheMissingPieces() throws Exception {
        state.uploads.config.setMaxThreadCount(1);
        File file = localFile("plates.pdf", 4 * MB);
        UploadResourceTask paused = newTask(file, new UploadMaterialTaskParam(100, "Main text", 1011, 1, 0));
        Uploads.JobFile jobFile = runUntilPaused(paused, 1);
        // The restored task shares no object with the paused one. The job file's count reaching
        // four shows it carried on with the same upload job.
        UploadResourceTask task = restored(paused);

        fx(() -> {
            task.resume();
            return null;
        });
        run(task);

        assertEquals(TaskState.UPLOAD_FINISHED, task.getTaskState());
        assertEquals(4, jobFile.accepted.size());
        assertEquals(4, new HashSet<>(jobFile.accepted).size(), "no piece sent twice");
        assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(jobFile.assembled.toPath()));
    }

    @Test
    void uploadStillQueuedAtExitIsRestoredFromItsRecordAndUploadsItsFile() throws Exception {
        state.uploads.config.setMaxThreadCount(3);
        File file = localFile("cover.pdf", 2 * MB);
        // no upload job exists yet, so the record holds no job file id
        UploadResourceTask task = restored(newTask(file, new UploadMaterialTaskParam(100, "Main text", 1011, 1, 0)));

        run(task);

        assertEquals(TaskState.UPLOAD_FINISHED, task.getTaskState());
        Uploads.JobFile jobFile = state.uploads.job(task.getUploadJobId()).files.get(0);
        assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(jobFile.assembled.toPath()));
    }

    @Test
    void fileCutShortWhilePausedFailsThePieceChecksAndTheTaskCanBeRetried() throws Exception {
        state.uploads.config.setMaxThreadCount(1);
        File file = localFile("notes.docx", 5 * MB);
        UploadResourceTask task = newTask(file, new UploadMaterialTaskParam(100, "Main text", 1011, 1, 0));
        Uploads.JobFile jobFile = runUntilPaused(task, 1);
        int sentBeforePause = jobFile.accepted.size();
        // Cuts the file to the bytes already accepted, one MB per kept piece, so the pieces still
        // to send no longer match the file the task was set up with.
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            raf.setLength(sentBeforePause * MB);
        }

        fx(() -> {
            task.resume();
            return null;
        });
        run(task);

        assertEquals(TaskState.UPLOAD_FAILED, task.getTaskState());
        assertTrue(task.canRetryUpload());
        // The unchanged count shows that none of the short pieces was accepted, and the null
        // assembled file shows the job was never completed.
        assertEquals(sentBeforePause, jobFile.accepted.size());
        assertEquals(null, jobFile.assembled);
    }

    @Test
    void uploadCancelledWhileItsFinishCallCannotReachTheServerIsNotReportedFinished() throws Exception {
        state.uploads.config.setMaxThreadCount(1);
        File file = localFile("index.docx", MB);
        UploadResourceTask task = newTask(file, new UploadMaterialTaskParam(100, "Main text", 1011, 1, 0));
        // Copy-on-write because the listener appends on the FX thread while the test thread reads
        // the list.
        List<TaskState> shown = new CopyOnWriteArrayList<>();
        fx(() -> {
            task.taskStateProperty().addListener((observable, oldState, newState) -> shown.add(newState));
            return null;
        });
        // Kept so that the finally block can point the shared factory back at the stub server.
        // Without that, every later test would call the closed port.
        URL target = ServiceFactory.defaultInstance().getTarget();
        // the server goes out of reach while it holds the only piece, before the finish call
        Thread thread = startUntilHeld(task, 0);
        ServiceFactory.defaultInstance().setTarget(closedServerUrl());
        try {
            // Releasing the held piece lets the transfer end while every call made from here on
            // goes to the closed port.
            state.uploads.hold.off();
            waitForState(task, TaskState.UPLOAD_VERIFYING);
            task.cancel();
            thread.join(30_000);
            // The finish call runs on a thread of its own, found here by name. Joining it ensures
            // its outcome is recorded before the target is restored.
            for (Thread finishing : Thread.getAllStackTraces().keySet()) {
                if ("Finish Upload Job Thread".equals(finishing.getName())) {
                    finishing.join(30_000);
                }
            }
        } finally {
            ServiceFactory.defaultInstance().setTarget(target);
        }
        fx(() -> null);

        // the cancel could not reach the server either; the upload was never shown finished
        assertEquals(TaskState.UPLOAD_FAILED, task.getTaskState());
        // shown holds every state change, so this also rejects a finished state that was shown and
        // later replaced.
        assertFalse(shown.contains(TaskState.UPLOAD_FINISHED), shown.toString());
    }

    private File localFile(String name, int size) throws Exception {
        byte[] bytes = new byte[size];
        // Seeding with the size gives the same bytes for the same size on every run.
        new Random(size).nextBytes(bytes);
        File file = new File(dir, name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    /** The task's record, written at exit and read back at the next start as the task list does. */
    private UploadResourceTask restored(UploadResourceTask saved) throws Exception {
        // Mirrors the task list. The properties are stored as UTF-8 XML in a file named U_ plus
        // the task id, then loaded into a task made with the no-argument constructor.
        Properties record = new Properties();
        saved.saveProperties(record);
        File recordFile = new File(dir, "U_" + saved.getId());
        try (OutputStream out = Files.newOutputStream(recordFile.toPath())) {
            record.storeToXML(out, null, "UTF-8");
        }
        UploadResourceTask task = new UploadResourceTask();
        task.loadTask(recordFile);
        return task;
    }

    private UploadResourceTask newTask(File file, TaskParam param) throws Exception {
        return fx(() -> new UploadResourceTask(dir, "Main text",
                new ArrayList<>(List.of(new UploadTaskResource(file.length(), file, false, file.getName(), ""))), param));
    }

    /**
     * Runs the task until it has sent the given number of pieces, then pauses it as the pause button
     * does while the stand-in holds the next piece; that piece is the last one kept.
     */
    private Uploads.JobFile runUntilPaused(UploadResourceTask task, int pieces) throws Exception {
        // pause is set while the server still holds the piece. Releasing the hold then lets the
        // worker see the pause and stop.
        Thread thread = startUntilHeld(task, pieces);
        task.pause();
        state.uploads.hold.off();
        thread.join(30_000);
        fx(() -> null);
        assertEquals(TaskState.UPLOAD_PAUSED, task.getTaskState());
        // Each job here carries a single resource, so its first file is this upload's.
        return state.uploads.job(task.getUploadJobId()).files.get(0);
    }

    /** Starts the task on a thread of its own and waits until the stand-in holds the piece after the given number. */
    private static Thread startUntilHeld(UploadResourceTask task, int pieces) throws Exception {
        state.uploads.hold.after(pieces);
        Thread thread = new Thread(task, "Upload Task Thread");
        thread.start();
        long end = System.currentTimeMillis() + 30_000;
        // Polls every 5 ms for up to 30 seconds. On timeout it returns anyway and the caller's
        // later assertions fail.
        while (state.uploads.hold.held() == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        return thread;
    }

    /** Runs the task on a thread of its own, as a worker of the task list's upload queue does. */
    private static void run(UploadResourceTask task) throws Exception {
        Thread thread = new Thread(task, "Upload Task Thread");
        thread.start();
        thread.join(60_000);
        // The join can return before the server-side phases end, so the test also waits for a
        // state that is no longer running.
        waitForState(task, null);
    }

    /** Waits until the task has left the transfer and the server-side phases (or reached the state). */
    private static void waitForState(UploadResourceTask task, TaskState expected) throws Exception {
        long end = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < end) {
            TaskState now = task.getTaskState();
            // A null expected state accepts any state whose isRunning is false. Otherwise it needs
            // an exact match, and the loop ends silently after 30 seconds.
            if (expected == null ? !now.isRunning() : now == expected) {
                break;
            }
            Thread.sleep(20);
        }
        fx(() -> null);
    }

}
