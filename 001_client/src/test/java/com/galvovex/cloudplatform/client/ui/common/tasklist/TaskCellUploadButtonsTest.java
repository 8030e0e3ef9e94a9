/*
 * Drives uploads through the publisher's running and finished task lists by firing the buttons
 * inside their cells, then checks task states and the bytes the server assembled. start opens one
 * client for all tests and stores the lists, the tab pane and the server state in static fields.
 * submitUpload tells the server's hold to keep pieces from the first one on, so a task is still
 * running while the test pauses or cancels it. letGo releases the hold after every test, so a held
 * piece never carries over into the next test.
 */
package com.galvovex.cloudplatform.client.ui.common.tasklist;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.galvovex.cloudplatform.client.ClientStartSupport;
import com.galvovex.cloudplatform.client.common.GlobalVars;
import com.galvovex.cloudplatform.client.common.event.EventBus;
import com.galvovex.cloudplatform.client.ui.common.tasklist.task.Task;
import com.galvovex.cloudplatform.client.ui.common.tasklist.task.TaskParam;
import com.galvovex.cloudplatform.client.ui.common.tasklist.task.TaskState;
import com.galvovex.cloudplatform.client.ui.common.tasklist.task.upload.UploadMaterialTaskParam;
import com.galvovex.cloudplatform.client.ui.common.tasklist.task.upload.UploadProofFileTaskParam;
import com.galvovex.cloudplatform.client.ui.common.tasklist.task.upload.UploadResourceTask;
import com.galvovex.cloudplatform.client.ui.common.tasklist.task.upload.UploadTaskResource;
import com.galvovex.cloudplatform.stub.server.State;
import com.galvovex.cloudplatform.stub.server.Uploads;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Random;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.ListView;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.util.Pair;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Uploads submitted to the publisher's task list, driven by the buttons of their cells. */
class TaskCellUploadButtonsTest extends ClientStartSupport {

    static {
        // Runs when the class loads, before start launches the client.
        prepare("PublisherClient");
    }

    private static final int MB = 1024 * 1024;
    /**
     * Server state shared by all tests, holding the upload config, the hold, the jobs and the list
     * of stored files.
     */
    private static State state;
    private static ListView<Task<?>> running;
    private static ListView<Task<?>> finished;
    private static TabPane tabs;

    @BeforeAll
    @SuppressWarnings("unchecked")
    static void start() throws Exception {
        launch("fcpc://127.0.0.1:" + server.getPort() + "/PodCloud?action=openclient&cookie="
                + portalSession("editor", "editor-pass"));
        Stage main = waitForStage(stage -> GlobalVars.CLIENT_TYPE.getMainTitle().equals(stage.getTitle()));
        running = fx(() -> (ListView<Task<?>>) main.getScene().lookup("#runningTaskList"));
        finished = fx(() -> (ListView<Task<?>>) main.getScene().lookup("#finishedTaskList"));
        tabs = fx(() -> (TabPane) main.getScene().lookup("#tabPane"));
        state = server.getState();
        // Sets the server's upload config to one thread before any test submits anything.
        state.uploads.config.setMaxThreadCount(1);
    }

    @Test
    void pauseThenResumeButtonsFinishTheUploadWithTheSameBytes() throws Exception {
        // 4 MB is 4,194,304 bytes, filled from Random seeded with that size, so the content is the
        // same on every run.
        File file = localFile("figures.zip", 4 * MB);
        UploadResourceTask task = submitUpload(file);
        // the first piece is held at the stand-in: the upload is running when it is paused
        waitFor(() -> state.uploads.hold.held() == 1);

        // The pause is pressed while the first piece is still held by the server.
        press(task, "pauseButton");
        waitFor(() -> task.getTaskState() == TaskState.UPLOAD_PAUSED);
        state.uploads.hold.off();
        // Once the hold is released, the job must show exactly one accepted piece before resume is
        // pressed.
        waitFor(() -> job(task).accepted.size() == 1);
        press(task, "resumeButton");

        waitFor(() -> fx(() -> finished.getItems().contains(task)));
        assertEquals(TaskState.UPLOAD_FINISHED, task.getTaskState());
        // After the pause and the resume, the assembled file must still equal the local file byte
        // for byte.
        assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(job(task).assembled.toPath()));
    }

    @Test
    void cancelButtonLeavesNoTaskRunning() throws Exception {
        UploadResourceTask task = submitUpload(localFile("plates.pdf", 4 * MB));
        waitFor(() -> state.uploads.hold.held() == 1);

        // Cancel is pressed while the first piece is held, so the upload has started but cannot
        // finish.
        press(task, "cancelButton");

        waitFor(() -> fx(() -> running.getItems().isEmpty()));
        assertEquals(TaskState.UPLOAD_CANCELED, task.getTaskState());
        // The server-side cancelled flag is awaited on its own, apart from the UI change.
        waitFor(() -> state.uploads.job(task.getUploadJobId()).cancelled);
        assertEquals(false, fx(() -> finished.getItems().contains(task)));
    }

    /** 时间 on a finished proof upload lists its processing times; 重做 sends the file, changed since, again into its version. */
    @Test
    @SuppressWarnings("unchecked")
    void finishedProofUploadShowsItsTimesAndIsRedoneWithTheFileAsItNowIs() throws Exception {
        File file = localFile("chapter-9.pdf", 2 * MB);
        // typeSettingFile is true here; the value 300 in UploadProofFileTaskParam(200, 300) is
        // checked at the end as the stored file's version id.
        UploadResourceTask task = submit(file, true, new UploadProofFileTaskParam(200, 300));
        waitFor(() -> fx(() -> finished.getItems().contains(task)));
        fx(() -> {
            // Tab 1 shows the finished list, so its cells and their buttons become visible and can
            // be pressed.
            tabs.getSelectionModel().select(1);
            return null;
        });

        press(task, "onShowTimeButton");
        Stage times = waitForStage(stage -> "文件处理详情".equals(stage.getTitle()));
        TableView<Pair<String, String>> table = fx(() -> (TableView<Pair<String, String>>) times.getScene().lookup(".table-view"));
        // The times table counts as ready once it has six rows and every value ends in 秒.
        waitFor(() -> fx(() -> table.getItems().size() == 6 && table.getItems().stream().allMatch(row -> row.getValue().endsWith("秒"))));
        fire(fx(() -> (Button) ((DialogPane) times.getScene().getRoot()).lookupButton(ButtonType.CLOSE)));

        byte[] changed = new byte[2 * MB];
        new Random(9).nextBytes(changed);
        // The local file is overwritten with bytes from Random(9) after the first upload has
        // finished, so the redo can be told apart by its content.
        Files.write(file.toPath(), changed);
        press(task, "redoButton");
        // The confirmation is recognised as a dialog whose content is a VBox.
        Stage confirm = waitForStage(stage -> stage.getScene().getRoot() instanceof DialogPane
                && ((DialogPane) stage.getScene().getRoot()).getContent() instanceof VBox);
        fire(fx(() -> (Button) ((DialogPane) confirm.getScene().getRoot()).lookupButton(ButtonType.OK)));

        // The state alone proves nothing, since the task was already UPLOAD_FINISHED before the
        // redo, so the assembled bytes must also match the changed ones.
        waitFor(() -> task.getTaskState() == TaskState.UPLOAD_FINISHED && job(task).assembled != null
                && Arrays.equals(changed, Files.readAllBytes(job(task).assembled.toPath())));
        // Exactly one stored file carries the job file's id, and its version id must be 300, the
        // value given in the param.
        assertEquals(List.of(300), state.files.stream().filter(f -> f.getId() == job(task).id).map(f -> f.getVersionId()).collect(Collectors.toList()));
    }

    @AfterEach
    void letGo() {
        // Runs even when a test fails, so the server never keeps holding pieces for the next test.
        state.uploads.hold.off();
    }

    /** Submits the upload to the task list; the stand-in holds its pieces from the first on. */
    private static UploadResourceTask submitUpload(File file) throws Exception {
        // The hold is set before submitting, so no piece can get through before it takes effect.
        state.uploads.hold.after(0);
        return submit(file, false, new UploadMaterialTaskParam(100, "Main text", 1011, 1, 0));
    }

    private static UploadResourceTask submit(File file, boolean typeSettingFile, TaskParam param) throws Exception {
        return fx(() -> {
            UploadResourceTask t = new UploadResourceTask(file.getParentFile(), "Main text",
                    new ArrayList<>(List.of(new UploadTaskResource(file.length(), file, typeSettingFile, file.getName(), ""))), param);
            EventBus.getInstance().fireEvent(new TaskEvent(TaskEvent.SUBMIT_UPLOAD_TASK, t));
            return t;
        });
    }

    /** Fires the visible button of the given id in the cell that shows the task; a dialog it opens may wait. */
    private static void press(Task<?> task, String id) throws Exception {
        // Polls until a matching button exists, searching both lists because the task can sit in
        // either of them, depending on its state.
        waitFor(() -> fx(() -> {
            Optional<Node> button = Stream.concat(running.lookupAll("#" + id).stream(), finished.lookupAll("#" + id).stream())
                    .filter(b -> shows(b, task)).findFirst();
            // The fire is queued with runLater instead of being called inside this lookup, so a
            // dialog that the button opens and waits on does not hold up the poll.
            button.ifPresent(b -> Platform.runLater(((Button) b)::fire));
            return button.isPresent();
        }));
    }

    private static boolean shows(Node button, Task<?> task) {
        Node cell = button;
        // Climbs from the button through its parents to the enclosing TaskCell; a button outside
        // any TaskCell would make cell null and the next getParent call throw.
        while (!(cell instanceof TaskCell)) {
            cell = cell.getParent();
        }
        // Compares by identity, so the cell must show this very task object, and hidden buttons
        // are skipped.
        return button.isVisible() && ((TaskCell) cell).getItem() == task;
    }

    private static Uploads.JobFile job(UploadResourceTask task) {
        // Takes the first file of the server job recorded under the task's upload job id; each
        // test here uploads one file.
        return state.uploads.job(task.getUploadJobId()).files.get(0);
    }

    private static File localFile(String name, int size) throws Exception {
        byte[] bytes = new byte[size];
        // The size seeds Random, so two files of the same size get the same bytes.
        new Random(size).nextBytes(bytes);
        // Each file gets a new temp directory, so names can never clash between tests.
        File file = new File(Files.createTempDirectory("uploads").toFile(), name);
        Files.write(file.toPath(), bytes);
        return file;
    }
}
