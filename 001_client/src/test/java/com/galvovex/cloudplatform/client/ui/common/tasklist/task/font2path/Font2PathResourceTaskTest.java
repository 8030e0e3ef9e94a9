/*
 * Runs font-to-path conversion tasks on a plain worker thread against the stub server, then checks
 * each task's final TaskState and the file records the server kept. The sign-in in @BeforeAll runs
 * once for the class and caches the server's State, and the tests search that State after a run.
 * Each test gets a task id from Font2PathService, wraps one resource in a task built through fx(),
 * and hands the task to run(). run() joins the thread, polls until the state stops running and
 * then flushes the FX queue, so the assertions see the final values.
 */
package com.galvovex.cloudplatform.client.ui.common.tasklist.task.font2path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvovex.cloudplatform.client.StubServerSupport;
import com.galvovex.cloudplatform.client.service.ServiceFactory;
import com.galvovex.cloudplatform.client.ui.common.font2path.Font2PathService;
import com.galvovex.cloudplatform.client.ui.common.tasklist.task.TaskState;
import com.galvovex.cloudplatform.stub.server.State;
import com.galvovex.mrp.web.jsonEntity.proof.FileProofRecordJson;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Font-to-path tasks, run as the task list's font-to-path threads run them. */
class Font2PathResourceTaskTest extends StubServerSupport {

    /**
     * Set once after sign-in and shared by both tests, which search its files list after each run
     * to find the source record and its outlined copy.
     */
    private static State state;

    @BeforeAll
    static void signIn() throws Exception {
        // A non-zero code fails the @BeforeAll, so neither test runs without a session.
        assertEquals(0, signIn("editor", "editor-pass").getCode());
        state = server.getState();
    }

    @Test
    void font2PathOfAProofFileFinishesWithTheOutlinedCopyRecorded() throws Exception {
        // Id 600 must match a file record the server holds, because the test later looks the
        // source up by this bookFsId.
        Font2PathResourceTaskResource resource = newResource(600);
        Font2PathResourceTask task = newTask(resource);
        List<Double> progress = new ArrayList<>();
        fx(() -> {
            // The listener is added through fx() and records every progress value it sees; the
            // last assertion needs at least one value strictly between 0 and 1, such as 0.5, to
            // show that progress was reported between polls.
            task.progressProperty().addListener((o, a, b) -> progress.add(b.doubleValue()));
            return null;
        });

        run(task);

        assertEquals(TaskState.FONT_2_PATH_FINISH, task.getTaskState());
        FileProofRecordJson source = state.files.stream().filter(f -> f.getBookfsId() == 600).findFirst().get();
        // The copy is found only through the source's font2PathBookFsId, so this also checks that
        // the source record was updated to point at its outlined file.
        FileProofRecordJson outlined = state.files.stream().filter(f -> f.getBookfsId() == source.getFont2PathBookFsId()).findFirst().get();
        assertEquals("chapter-1_outlined.pdf", outlined.getBookfsName());
        assertEquals(source.getVersionId(), outlined.getVersionId());
        assertTrue(outlined.isFont2pathFlag());
        assertTrue(resource.getFileSize() > 0, "size of the converted file");
        assertTrue(progress.stream().anyMatch(p -> p > 0 && p < 1), "progress reported between polls: " + progress);
    }

    @Test
    void font2PathOfAnUnknownFileFails() throws Exception {
        // Id 987654 matches no file record, so the conversion is expected to end in
        // FONT_2_PATH_FAILED and not to hang.
        Font2PathResourceTask task = newTask(newResource(987654));

        run(task);

        assertEquals(TaskState.FONT_2_PATH_FAILED, task.getTaskState());
    }

    /** As the overview starts it: a task id from the server, one resource per file. */
    private static Font2PathResourceTaskResource newResource(long bookFsId) {
        // Each resource takes a fresh task id from the server before the task is built, as in the
        // path the overview uses.
        int taskId = ServiceFactory.defaultInstance().getServiceImpl(Font2PathService.class).getFont2PathTaskId().getData();
        return new Font2PathResourceTaskResource(bookFsId, taskId, null, "/chapter-1.pdf");
    }

    private static Font2PathResourceTask newTask(Font2PathResourceTaskResource resource) throws Exception {
        // The single resource is put in a mutable ArrayList, and the task is built through fx()
        // like the listener registration.
        return fx(() -> new Font2PathResourceTask("Book/Main text", new ArrayList<>(List.of(resource)), null, false, "font2path", 200, 1, 0));
    }

    /** As a font-to-path worker thread: run, then wait until the polling has ended. */
    private static void run(Font2PathResourceTask task) throws Exception {
        Thread thread = new Thread(task, "Font2Path Task Thread");
        thread.start();
        // The join gives up after 10 s, and the task may still be polling at that point, so the
        // loop below waits up to 30 s more while the state reports isRunning.
        thread.join(10_000);
        long end = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < end && task.getTaskState().isRunning()) {
            Thread.sleep(20);
        }
        // An empty fx call, so that FX-thread updates queued before it have run before the caller
        // asserts on the task.
        fx(() -> null);
    }

}
