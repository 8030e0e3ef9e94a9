/*
 * Shared setup for task-list UI tests: it opens the publisher client from a portal-style fcpc link
 * that carries a fresh editor session cookie, waits for the window titled with the client type's
 * main title, and submits one download through the event bus. finishDownloadInThePanel must run
 * first in each subclass test, because it sets every field that the tests then read (main,
 * finished, tabs, dir, task). It returns only after the task has reached the finished list, its
 * count label and its file on disk have all been checked.
 */
package com.galvovex.cloudplatform.client.ui.common.tasklist;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.galvovex.cloudplatform.client.ClientStartSupport;
import com.galvovex.cloudplatform.client.common.GlobalVars;
import com.galvovex.cloudplatform.client.common.event.EventBus;
import com.galvovex.cloudplatform.client.ui.common.tasklist.task.Task;
import com.galvovex.cloudplatform.client.ui.common.tasklist.task.TaskState;
import com.galvovex.cloudplatform.client.ui.common.tasklist.task.download.DownloadResourceTask;
import com.galvovex.cloudplatform.client.ui.common.tasklist.task.download.DownloadSupport;
import com.galvovex.cloudplatform.client.ui.common.tasklist.task.download.DownloadTaskResource;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TabPane;
import javafx.stage.Stage;

/**
 * The publisher's main window, started from the portal, with one download of book file 600
 * submitted to its task list and finished there.
 */
abstract class FinishedDownloadSupport extends ClientStartSupport {

    static {
        // Runs once when the class loads, before any test calls launch.
        prepare("PublisherClient");
    }

    /**
     * These fields are filled by finishDownloadInThePanel and stay null until it has run.
     */
    Stage main;
    ListView<Task<?>> finished;
    TabPane tabs;
    File dir;
    DownloadResourceTask task;

    @SuppressWarnings("unchecked")
    void finishDownloadInThePanel() throws Exception {
        // The cookie is the session that portalSession returns for the editor account, passed
        // inside the open-client link.
        launch("fcpc://127.0.0.1:" + server.getPort() + "/PodCloud?action=openclient&cookie="
                + portalSession("editor", "editor-pass"));
        // The main window is recognised only by its title, so this returns once a stage with that
        // title appears.
        main = waitForStage(stage -> GlobalVars.CLIENT_TYPE.getMainTitle().equals(stage.getTitle()));
        // lookup returns a plain Node, so this cast is unchecked, which is why the method
        // suppresses the warning.
        finished = fx(() -> (ListView<Task<?>>) main.getScene().lookup("#finishedTaskList"));
        tabs = fx(() -> (TabPane) main.getScene().lookup("#tabPane"));
        // The bytes are read straight from the server and serve both as the expected content and
        // as the source of the resource's length and MD5.
        byte[] expected = DownloadSupport.serverBytes(600);
        dir = Files.createTempDirectory("downloads").toFile();
        File file = new File(dir, "chapter-1.pdf");

        task = fx(() -> {
            DownloadResourceTask t = new DownloadResourceTask("样书",
                    List.of(new DownloadTaskResource(-1, 600, expected.length, DownloadSupport.md5(expected), file, "chapter-1.pdf")), dir);
            // Firing SUBMIT_DOWNLOAD_TASK hands the task to the task list to run, and the lambda
            // returns the same object so the test can find it again by identity.
            EventBus.getInstance().fireEvent(new TaskEvent(TaskEvent.SUBMIT_DOWNLOAD_TASK, t));
            return t;
        });

        // Showing up in the finished list is the sign that the run has ended.
        waitFor(() -> finished.getItems().contains(task));
        assertEquals(TaskState.DOWNLOAD_FINISHED, task.getTaskState());
        // Tab 1's graphic is a Label that holds the finished count, and exactly one download was
        // submitted, so it must read "1".
        assertEquals("1", fx(() -> ((Label) tabs.getTabs().get(1).getGraphic()).getText()));
        assertArrayEquals(expected, Files.readAllBytes(file.toPath()));
    }
}
