/*
 * Checks that the remove button in a finished download's cell deletes the task: the finished list
 * empties, the task's state becomes DOWNLOAD_TASK_DELETED, and the count label on tab 1 goes away.
 */
package com.galvovex.cloudplatform.client.ui.common.tasklist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.galvovex.cloudplatform.client.ui.common.tasklist.task.TaskState;

import javafx.scene.Node;
import javafx.scene.control.Button;

import org.junit.jupiter.api.Test;

class TaskCellRemoveTest extends FinishedDownloadSupport {

    @Test
    void removeButtonOfAFinishedDownloadTakesItOffTheListAndTheCount() throws Exception {
        finishDownloadInThePanel();

        fx(() -> {
            // Tab 1 holds the finished list, so selecting it lets its cells lay out and their
            // buttons become visible.
            tabs.getSelectionModel().select(1);
            return null;
        });
        // Cells can hold hidden remove buttons, so only a visible one counts here.
        waitFor(() -> fx(() -> finished.lookupAll("#removeButton").stream().anyMatch(Node::isVisible)));
        fire(fx(() -> (Button) finished.lookupAll("#removeButton").stream().filter(Node::isVisible).findFirst().orElseThrow()));
        waitFor(() -> fx(() -> finished.getItems().isEmpty()));
        assertEquals(TaskState.DOWNLOAD_TASK_DELETED, task.getTaskState());
        // With no finished task left, the tab shows no graphic at all rather than a label reading
        // 0.
        assertNull(fx(() -> tabs.getTabs().get(1).getGraphic()));
    }
}
