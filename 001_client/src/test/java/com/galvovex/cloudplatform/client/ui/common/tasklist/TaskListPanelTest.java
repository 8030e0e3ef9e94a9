/*
 * Checks that task records survive a logout and the next login. After a finished download, a
 * paused upload, an in-storage task and a Font2Path task have settled, logging out through the
 * window menu empties the lists and writes a record file, and replaying the login lists the same
 * set again. It then checks the icon widths of the restored cells, and that resuming the restored
 * upload brings it to the top of the finished list with its own icon size. listed turns all three
 * lists into one sorted set, so the state before logout and after login can be compared as a
 * whole.
 */
package com.galvovex.cloudplatform.client.ui.common.tasklist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvovex.cloudplatform.client.common.GlobalVars;
import com.galvovex.cloudplatform.client.common.event.EventBus;
import com.galvovex.cloudplatform.client.service.ServiceFactory;
import com.galvovex.cloudplatform.client.ui.common.font2path.Font2PathService;
import com.galvovex.cloudplatform.client.ui.common.login.LoginEvent;
import com.galvovex.cloudplatform.client.ui.common.login.LoginLogoutService;
import com.galvovex.cloudplatform.client.ui.common.tasklist.task.Task;
import com.galvovex.cloudplatform.client.ui.common.tasklist.task.TaskState;
import com.galvovex.cloudplatform.client.ui.common.tasklist.task.font2path.Font2PathResourceTask;
import com.galvovex.cloudplatform.client.ui.common.tasklist.task.font2path.Font2PathResourceTaskResource;
import com.galvovex.cloudplatform.client.ui.common.tasklist.task.instorge.ResourceInStorgeTask;
import com.galvovex.cloudplatform.client.ui.common.tasklist.task.instorge.ResourceInStorgeTaskResource;
import com.galvovex.cloudplatform.client.ui.common.tasklist.task.upload.UploadMaterialTaskParam;
import com.galvovex.cloudplatform.client.ui.common.tasklist.task.upload.UploadResourceTask;
import com.galvovex.cloudplatform.client.ui.common.tasklist.task.upload.UploadTaskResource;
import com.galvovex.cloudplatform.stub.server.Hold;

import com.galvovex.mrp.web.jsonEntity.ClientAccountJson;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;
import java.util.concurrent.Callable;

import javafx.scene.control.ListView;
import javafx.scene.layout.Region;

import org.junit.jupiter.api.Test;

class TaskListPanelTest extends FinishedDownloadSupport {

    @Test
    void recordsOfEveryTaskKindSavedAtLogoutAreListedAgainAtTheNextLogin() throws Exception {
        finishDownloadInThePanel();
        File upload = new File(dir, "figures.zip");
        // 4 MB of zero bytes; only the upload's state matters here, not its content.
        Files.write(upload.toPath(), new byte[4 * 1024 * 1024]);
        // the stand-in holds the upload's pieces: it is running when it is paused
        Hold hold = server.getState().uploads.hold;
        // Pieces are held from the first one on, so the upload is running at the moment pause is
        // called.
        hold.after(0);
        UploadResourceTask paused = submit(TaskEvent.SUBMIT_UPLOAD_TASK, () -> new UploadResourceTask(dir, "Main text",
                new ArrayList<>(List.of(new UploadTaskResource(upload.length(), upload, false, upload.getName(), ""))),
                new UploadMaterialTaskParam(100, "Main text", 1011, 1, 0)));
        // Pausing only after a piece is held means the pause interrupts an upload that has really
        // started.
        waitFor(() -> hold.held() > 0);
        fx(() -> {
            // The task is paused by a direct call rather than through its cell button.
            paused.pause();
            return null;
        });
        hold.off();
        submit(TaskEvent.SUBMIT_INSTORGE_TASK, () -> new ResourceInStorgeTask("Book", new ArrayList<>(List.of(
                new ResourceInStorgeTaskResource(-1L, 600, 4096, "0123456789abcdef", null, "Book/Main text/chapter-1.pdf", false)))));
        // The Font2Path resource uses a task id issued by the server's Font2Path service, fetched
        // before the task is built.
        int font2PathId = ServiceFactory.defaultInstance().getServiceImpl(Font2PathService.class).getFont2PathTaskId().getData();
        submit(TaskEvent.SUBMIT_FONT2PATH_TASK, () -> new Font2PathResourceTask("Book/Main text", new ArrayList<>(List.of(
                new Font2PathResourceTaskResource(987654, font2PathId, null, "/missing.pdf"))), null, false, "font2path", 200, 1, 0));
        // Waits until four tasks are listed and none has a state whose name contains ING or
        // NOT_STARTED, so the snapshot is taken only after every task has settled.
        waitFor(() -> listed().size() == 4 && listed().stream().noneMatch(t -> t.contains("ING") || t.contains("NOT_STARTED")));
        TreeSet<String> before = listed();
        // The server URL and the current account are saved before logout so the same login can be
        // replayed afterwards.
        String serverUrl = GlobalVars.SERVER_URL_PROPERTY.get();
        ClientAccountJson account = ServiceFactory.defaultInstance().getServiceImpl(LoginLogoutService.class).clientGetCurrentUser(2).getData();

        // Logging out through the 注销 menu item must write task records to disk and empty all the
        // lists.
        chooseWindowMenuItem(main, "注销");
        // The download's record is named D_ followed by the task id, inside the TASKS data dir,
        // and is stored as XML properties.
        File record = new File(GlobalVars.getIsolatedDataDir(GlobalVars.DataDirType.TASKS), "D_" + task.getId());
        waitFor(record::isFile);
        Properties saved = new Properties();
        try (InputStream in = new FileInputStream(record)) {
            saved.loadFromXML(in);
        }
        assertEquals("DOWNLOAD_FINISHED", saved.getProperty("taskState"));
        assertTrue(listed().isEmpty());

        // the sign-in of the next start
        fx(() -> {
            // Replays a login the way a new start would: the login info is set first, then a
            // LoginEvent is fired.
            GlobalVars.setLoginInfo(serverUrl, account);
            EventBus.getInstance().fireEvent(new LoginEvent());
            return null;
        });
        // Both sets hold list:kind:id:state strings, so each record must come back to the same
        // list with the same state.
        assertEquals(before, listed());
        // a restored in-storage record shows its icon no larger than the 16-unit download icon
        waitFor(() -> fx(() -> iconWidth(ResourceInStorgeTask.class) > 0));
        assertTrue(fx(() -> iconWidth(ResourceInStorgeTask.class)) <= 16);
        // resumed with its button, the upload ends at the top of the finished list, in the cell
        // that showed the in-storage record: its icon keeps its own size
        fx(() -> {
            ((TaskCell) cellOf(UploadResourceTask.class)).resumeButton.fire();
            return null;
        });
        // The upload must now be the first item of the finished list and its icon must be laid
        // out.
        waitFor(() -> fx(() -> finished.getItems().get(0) instanceof UploadResourceTask && iconWidth(UploadResourceTask.class) > 0));
        // An upload icon wider than 8 shows that the reused cell did not keep the in-storage
        // icon's width, which is at most 16.
        assertTrue(fx(() -> iconWidth(UploadResourceTask.class)) > 8);
    }

    private javafx.scene.Node cellOf(Class<?> kind) {
        // Searches every list cell in the scene, skips cells that are not TaskCells, and returns
        // the first one showing a task of that kind, or null if there is none.
        return main.getScene().getRoot().lookupAll(".list-cell").stream()
                .filter(cell -> cell instanceof TaskCell && kind.isInstance(((TaskCell) cell).getItem())).findFirst().orElse(null);
    }

    /** The width of the message icon in the shown cell of a task of that kind, 0 if none is shown. */
    private double iconWidth(Class<?> kind) {
        javafx.scene.Node cell = cellOf(kind);
        return cell == null ? 0 : ((Region) cell.lookup("#messageIcon")).getWidth();
    }

    private <T extends Task<?>> T submit(int eventType, Callable<T> newTask) throws Exception {
        return fx(() -> {
            T task = newTask.call();
            // The event type decides which kind of submission the task list handles, and the task
            // is returned so the test can act on it.
            EventBus.getInstance().fireEvent(new TaskEvent(eventType, task));
            return task;
        });
    }

    /** Each listed task as list:kind:id:state. */
    @SuppressWarnings("unchecked")
    private TreeSet<String> listed() throws Exception {
        return fx(() -> {
            // A TreeSet sorts its entries and drops duplicates, so the comparison ignores order
            // within and across the three lists.
            TreeSet<String> all = new TreeSet<>();
            for (String list : List.of("runningTaskList", "finishedTaskList", "failedTaskList")) {
                ((ListView<Task<?>>) main.getScene().lookup("#" + list)).getItems().forEach(t ->
                        all.add(list + ":" + t.getClass().getSimpleName() + ":" + t.getId() + ":" + t.getTaskState().name()));
            }
            return all;
        });
    }
}
