/*
 * Runs share-folder link tasks on a worker thread against the stub server and checks the final
 * TaskState, the link the server recorded and the progress values. Sign-in happens once, and the
 * server State it caches is read after each run. newTask builds one UploadTaskResource per file
 * and the task itself through fx(). run() joins the thread and flushes the FX queue. No polling
 * loop is needed here, because run returns once the link has ended.
 */
package com.galvovex.cloudplatform.client.ui.common.tasklist.task.upload;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.galvovex.cloudplatform.client.StubServerSupport;
import com.galvovex.cloudplatform.client.ui.common.tasklist.task.TaskState;
import com.galvovex.cloudplatform.stub.server.ShareLinks;
import com.galvovex.cloudplatform.stub.server.State;
import com.galvovex.mrp.web.jsonEntity.UploadShareFileInfoJson;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Share-folder link tasks, run as the task list's upload threads run them. */
class UploadShareResourceTaskTest extends StubServerSupport {

    /**
     * Server State, cached after sign-in; the link test reads its shareLinks after the task ends.
     */
    private static State state;

    @BeforeAll
    static void signIn() throws Exception {
        assertEquals(0, signIn("editor", "editor-pass").getCode());
        state = server.getState();
    }

    @Test
    void shareLinkOfAFolderFinishesWithItsFilesLinkedToTheComponent() throws Exception {
        // Component 200 and folder 1011 make the link that succeeds; both files carry share dir id
        // 31.
        UploadShareResourceTask task = newTask(200, 1011, List.of(
                new UploadShareFileInfoJson("\\Main text\\chapter-3.pdf", "chapter-3.pdf", 31, false),
                new UploadShareFileInfoJson("\\Main text\\figures.zip", "figures.zip", 31, false)));
        List<Double> progress = new ArrayList<>();
        fx(() -> {
            task.progressProperty().addListener((o, a, b) -> progress.add(b.doubleValue()));
            return null;
        });

        run(task);

        assertEquals(TaskState.SHARE_CONTACT_FINISHED, task.getTaskState());
        // The server records this link under id 7000, and the test checks that its componentId and
        // file order match what newTask sent.
        ShareLinks.Link link = state.shareLinks.link(7000);
        assertEquals(200, link.componentId);
        assertEquals(List.of("chapter-3.pdf", "figures.zip"), link.linked.stream().map(UploadShareFileInfoJson::getFileName).toList());
        // With two files, progress moves in steps of 1/2, so the listener sees exactly 0.0, 0.5
        // and 1.0 in that order.
        assertEquals(List.of(0.0, 0.5, 1.0), progress);
    }

    @Test
    void shareLinkIntoAFolderTheBookDoesNotHaveFails() throws Exception {
        // Folder 987654 does not belong to the book, so the link ends in SHARE_CONTACT_FAILED.
        UploadShareResourceTask task = newTask(200, 987654, List.of(new UploadShareFileInfoJson("\\a.pdf", "a.pdf", 31, false)));

        run(task);

        assertEquals(TaskState.SHARE_CONTACT_FAILED, task.getTaskState());
    }

    /** As the share-folder dialog builds it: one resource per file, a material parameter. */
    private static UploadShareResourceTask newTask(int componentId, long folderId, List<UploadShareFileInfoJson> files) throws Exception {
        List<UploadTaskResource> resources = new ArrayList<>();
        for (UploadShareFileInfoJson json : files) {
            // Each resource takes the file's path and share dir id from its JSON, with an empty
            // second argument, so resources and files stay in the same order.
            resources.add(new UploadTaskResource(json.getFilePath(), "", json.getShareDirId(), false));
        }
        // The files list is copied into a new ArrayList, and the task is built through fx().
        return fx(() -> new UploadShareResourceTask(100, componentId, folderId, 0, new ArrayList<>(files), "\\", false, resources,
                new UploadMaterialTaskParam(100, "Main text", folderId, 1, 0)));
    }

    /** As an upload worker thread: run returns once the link has ended. */
    private static void run(UploadShareResourceTask task) throws Exception {
        Thread thread = new Thread(task, "Upload Task Thread");
        thread.start();
        // Waits at most 30 s; if the task is still running at that point, the assertions that
        // follow see a state that is not final.
        thread.join(30_000);
        // Lets FX-thread updates queued by the task run before the caller asserts.
        fx(() -> null);
    }

}
