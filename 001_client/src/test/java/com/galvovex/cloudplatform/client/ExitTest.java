/*
 * Checks that exiting the journal client while a download is still running first asks for
 * confirmation, and that choosing to pause and exit leaves the task paused and saved. The test
 * points the client's proxy settings at a TestProxy, launches the client and waits for its main
 * window. It then submits a download task through the EventBus and waits until the task is
 * mid-transfer. After that it drives the exit menu and the question dialog. Finally it checks the
 * exit code, the task's state and the XML record the client wrote for the task.
 */
package com.galvovex.cloudplatform.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.galvovex.cloudplatform.client.common.GlobalVars;
import com.galvovex.cloudplatform.client.common.PreferenceManager;
import com.galvovex.cloudplatform.client.common.event.EventBus;
import com.galvovex.cloudplatform.client.ui.common.tasklist.TaskEvent;
import com.galvovex.cloudplatform.client.ui.common.tasklist.task.TaskState;
import com.galvovex.cloudplatform.client.ui.common.tasklist.task.download.DownloadResourceTask;
import com.galvovex.cloudplatform.client.ui.common.tasklist.task.download.DownloadTaskResource;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

class ExitTest extends ClientStartSupport {

    static {
        // Runs once at class initialisation, so the JournalClient preparation is in place before
        // the test launches anything.
        prepare("JournalClient");
    }

    @Test
    void exitWithARunningDownloadAsksFirstAndPausingKeepsItsRecord() throws Exception {
        // The download's source (reached through the proxy the settings name) sends slowly, so
        // the download is still running when the user exits.
        TestProxy proxy = new TestProxy("api/downloadFile.action");
        // The proxy preferences are written before launch, so the client has them in place when it
        // starts.
        Preferences proxyPref = PreferenceManager.proxyNode();
        proxyPref.putBoolean("use", true);
        proxyPref.put("server", "127.0.0.1");
        proxyPref.putInt("port", proxy.getPort());
        launch("fjc://127.0.0.1:" + server.getPort() + "/PodCloud?action=openclient&cookie=" + portalSession("journal", "journal-pass"));
        Stage main = waitForStage(stage -> GlobalVars.CLIENT_TYPE.getMainTitle().equals(stage.getTitle()));

        File dir = Files.createTempDirectory("downloads").toFile();
        // The task is built and submitted inside fx and then handed back, so the test can poll its
        // state from its own thread.
        DownloadResourceTask task = fx(() -> {
            DownloadResourceTask t = new DownloadResourceTask("样书", List.of(
                    new DownloadTaskResource(-1, 5, 100_000_000, null, new File(dir, "a.pdf"), "a.pdf")), dir);
            EventBus.getInstance().fireEvent(new TaskEvent(TaskEvent.SUBMIT_DOWNLOAD_TASK, t));
            return t;
        });
        // Both conditions must hold: the proxy has received the download request and the task
        // reports DOWNLOADING. Exit is chosen only then, which guarantees exactly one task is
        // running.
        waitFor(() -> proxy.saw("api/downloadFile.action") && task.getTaskState() == TaskState.DOWNLOADING);

        chooseWindowMenuItem(main, "退出");
        Stage question = waitForStage(stage -> "退出".equals(stage.getTitle()));
        // Comparing whole lists means exactly one label may start with that prefix, and its text
        // must carry the count 1.
        assertEquals(List.of("当前有1项下载任务正在运行, 您确定要退出吗?"),
                fx(() -> question.getScene().getRoot().lookupAll(".label").stream().map(l -> ((Label) l).getText())
                        .filter(text -> text != null && text.startsWith("当前有")).collect(Collectors.toList())));
        // The pause button is found by its text; orElseThrow fails the test if the dialog does not
        // offer it.
        Button pause = fx(() -> (Button) question.getScene().getRoot().lookupAll(".button").stream()
                .filter(b -> "暂停任务并退出".equals(((Button) b).getText())).findFirst().orElseThrow());
        fire(pause);

        // Exit code 0 in exits shows the pause-and-exit path ran to the end before the task and
        // its record are checked.
        waitFor(() -> exits.contains(0));
        assertEquals(TaskState.DOWNLOAD_PAUSED, task.getTaskState());
        Properties record = new Properties();
        // The task's record is read from the TASKS data directory, under a file named from the
        // task's name prefix, an underscore and its id, and loaded as XML properties.
        try (InputStream in = Files.newInputStream(new File(GlobalVars.getIsolatedDataDir(GlobalVars.DataDirType.TASKS),
                task.getNamePrefix() + "_" + task.getId()).toPath())) {
            record.loadFromXML(in);
        }
        assertEquals("DOWNLOAD_PAUSED", record.getProperty("taskState"));
    }
}
