package com.galvovex.cloudplatform.client.ui.common.tasklist;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.galvovex.cloudplatform.client.ClientStartSupport;
import com.galvovex.cloudplatform.client.common.GlobalVars;
import com.galvovex.cloudplatform.client.common.event.EventBus;
import com.galvovex.cloudplatform.client.ui.common.login.LoginEvent;
import com.galvovex.cloudplatform.client.ui.common.tasklist.task.Task;
import com.galvovex.cloudplatform.client.ui.common.tasklist.task.TaskState;
import com.galvovex.cloudplatform.client.ui.common.tasklist.task.instorge.ResourceInStorgeTask;
import com.galvovex.cloudplatform.client.ui.common.tasklist.task.instorge.ResourceInStorgeTaskResource;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.ListView;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

/** A finished in-storage task, saved as the panel saves its records, is listed again on the next login. */
class InStorgeTaskRecordTest extends ClientStartSupport {

    static {
        prepare("PublisherClient");
    }

    @Test
    @SuppressWarnings("unchecked")
    void savedInStorageRecordIsListedAsFinishedAfterLogin() throws Exception {
        launch("fpc://127.0.0.1:" + server.getPort() + "/PodCloud?action=openclient&cookie=" + portalSession("editor", "editor-pass"));
        Stage main = waitForStage(stage -> GlobalVars.CLIENT_TYPE.getMainTitle().equals(stage.getTitle()));
        ResourceInStorgeTask task = fx(() -> new ResourceInStorgeTask("Book", new ArrayList<>(List.of(
                new ResourceInStorgeTaskResource(-1L, 600, 4096, "0123456789abcdef", null, "Book/Main text/chapter-1.pdf", false)))));
        Thread thread = new Thread(task, "InStorge Task Thread");
        thread.start();
        thread.join(30_000);
        assertEquals(TaskState.INSTORGE_FINISHED, task.getTaskState());
        fx(() -> {
            task.saveTaskRecord();
            return null;
        });

        fx(() -> {
            EventBus.getInstance().fireEvent(new LoginEvent());
            return null;
        });

        ListView<Task<?>> finished = fx(() -> (ListView<Task<?>>) main.getScene().lookup("#finishedTaskList"));
        List<String> listed = fx(() -> finished.getItems().stream()
                .map(t -> t.getClass().getSimpleName() + ":" + t.getTaskState().name()).toList());
        assertEquals(List.of("ResourceInStorgeTask:INSTORGE_FINISHED"), listed);
    }
}
