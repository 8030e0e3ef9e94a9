/*
 * Drives ResourceInStorgeTask against the stub server while signed in as editor, and checks the
 * outcome through the server's shared State. Each task is built on the FX thread and run on a
 * plain thread, as the task list's workers run it. One test gives a file id the library knows and
 * checks that the name, path, checksum and registration are recorded. The other gives an id it
 * does not know and checks that both the task and the resource end failed.
 */
package com.galvovex.cloudplatform.client.ui.common.tasklist.task.instorge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvovex.cloudplatform.client.StubServerSupport;
import com.galvovex.cloudplatform.client.ui.common.tasklist.task.TaskState;
import com.galvovex.cloudplatform.stub.server.InStorage;
import com.galvovex.cloudplatform.stub.server.State;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** In-storage tasks, run as the task list's in-storage threads run them. */
class ResourceInStorgeTaskTest extends StubServerSupport {

    /**
     * Shared by both tests and fetched once after sign-in, so each test reads the same server-side
     * record lists.
     */
    private static State state;

    @BeforeAll
    static void signIn() throws Exception {
        // Later calls rely on the session this login leaves in the client's cookie store, so a
        // nonzero code here fails every test in the class.
        assertEquals(0, signIn("editor", "editor-pass").getCode());
        state = server.getState();
    }

    @Test
    void inStorageOverFtpRecordsTheFileAsTakenInByTheLibrary() throws Exception {
        ResourceInStorgeTask task = fx(() -> new ResourceInStorgeTask("Book", new ArrayList<>(List.of(
                new ResourceInStorgeTaskResource(-1L, 600, 4096, "0123456789abcdef", null, "Book/Main text/chapter-1.pdf", false)))));

        run(task);

        assertEquals(TaskState.INSTORGE_FINISHED, task.getTaskState());
        // Looks the record up by file id 600, the id given to the resource, because other entries
        // may already be in the shared list.
        InStorage.Stored stored = state.inStorage.stored.stream().filter(s -> s.bookFsId == 600).findFirst().get();
        assertEquals("chapter-1.pdf", stored.name);
        assertEquals("/instorage", stored.path);
        assertEquals("0123456789abcdef", stored.md5);
        assertTrue(stored.registered, "taken in through the data.xml notice");
    }

    @Test
    void fileTheLibraryRefusesFailsTheTask() throws Exception {
        // the library knows no file 9999
        ResourceInStorgeTaskResource refused = new ResourceInStorgeTaskResource(-1L, 9999, 4096, "0123456789abcdef", null, "Book/Main text/gone.pdf", false);
        ResourceInStorgeTask task = fx(() -> new ResourceInStorgeTask("Book", new ArrayList<>(List.of(refused))));

        run(task);

        assertEquals(TaskState.INSTORGE_FAILED, task.getTaskState());
        assertTrue(refused.isFailed());
    }

    /** As an in-storage worker thread: run returns once every file is done. */
    private static void run(ResourceInStorgeTask task) throws Exception {
        Thread thread = new Thread(task, "InStorge Task Thread");
        thread.start();
        thread.join(30_000);
        // The join gives up after 30 seconds. The empty FX call then waits behind any state
        // updates the task queued with runLater, so the assertions see them.
        fx(() -> null);
    }

}
