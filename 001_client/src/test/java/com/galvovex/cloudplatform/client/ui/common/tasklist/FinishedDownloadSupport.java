package com.galvovex.cloudplatform.client.ui.common.tasklist;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.galvovex.cloudplatform.client.ClientStartSupport;
import com.galvovex.cloudplatform.client.common.GlobalVars;
import com.galvovex.cloudplatform.client.common.event.EventBus;
import com.galvovex.cloudplatform.client.common.util.Util;
import com.galvovex.cloudplatform.client.service.ServiceFactory;
import com.galvovex.cloudplatform.client.ui.common.tasklist.task.Task;
import com.galvovex.cloudplatform.client.ui.common.tasklist.task.TaskState;
import com.galvovex.cloudplatform.client.ui.common.tasklist.task.download.DownloadResourceTask;
import com.galvovex.cloudplatform.client.ui.common.tasklist.task.download.DownloadTaskResource;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TabPane;
import javafx.stage.Stage;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

/**
 * The publisher's main window, started from the portal, with one download of book file 600
 * submitted to its task list and finished there.
 */
abstract class FinishedDownloadSupport extends ClientStartSupport {

    static {
        prepare("PublisherClient");
    }

    Stage main;
    ListView<Task<?>> finished;
    TabPane tabs;
    File dir;
    DownloadResourceTask task;

    @SuppressWarnings("unchecked")
    void finishDownloadInThePanel() throws Exception {
        launch("fcpc://127.0.0.1:" + server.getPort() + "/PodCloud?action=openclient&cookie="
                + portalSession("editor", "editor-pass"));
        main = waitForStage(stage -> GlobalVars.CLIENT_TYPE.getMainTitle().equals(stage.getTitle()));
        finished = fx(() -> (ListView<Task<?>>) main.getScene().lookup("#finishedTaskList"));
        tabs = fx(() -> (TabPane) main.getScene().lookup("#tabPane"));
        byte[] expected = serverBytes(600);
        dir = Files.createTempDirectory("downloads").toFile();
        File file = new File(dir, "chapter-1.pdf");

        task = fx(() -> {
            DownloadResourceTask t = new DownloadResourceTask("样书",
                    List.of(new DownloadTaskResource(-1, 600, expected.length, md5(expected), file, "chapter-1.pdf")), dir);
            EventBus.getInstance().fireEvent(new TaskEvent(TaskEvent.SUBMIT_DOWNLOAD_TASK, t));
            return t;
        });

        waitFor(() -> finished.getItems().contains(task));
        assertEquals(TaskState.DOWNLOAD_FINISHED, task.getTaskState());
        assertEquals("1", fx(() -> ((Label) tabs.getTabs().get(1).getGraphic()).getText()));
        assertArrayEquals(expected, Files.readAllBytes(file.toPath()));
    }

    /** The bytes the server holds for a book file, read straight from its download address. */
    private static byte[] serverBytes(long bookFsId) throws Exception {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("bookFsId", bookFsId);
        params.put("orderId", -1);
        HttpGet get = new HttpGet(ServiceFactory.defaultInstance().getServiceUrl("api/downloadFile.action", params).toURI());
        try (CloseableHttpResponse response = ServiceFactory.defaultInstance().getHttpClient().execute(get)) {
            assertEquals(200, response.getStatusLine().getStatusCode());
            return EntityUtils.toByteArray(response.getEntity());
        }
    }

    private static String md5(byte[] bytes) throws Exception {
        return Util.toHexString(MessageDigest.getInstance("MD5").digest(bytes));
    }
}
