/*
 * Pairs an integer event type with the task it concerns, both fixed at construction and read
 * through getters. The type constants are not numbered in declaration order: the submit codes are
 * 0, 1, 15 and 16, and the finish codes are 2, 3, 4 and 17. Consumers must therefore compare
 * against the named constants and not rely on ranges or sequence.
 */
package com.galvovex.cloudplatform.client.ui.common.tasklist;

import com.galvovex.cloudplatform.client.ui.common.tasklist.task.Task;

public class TaskEvent {
    public static final int SUBMIT_UPLOAD_TASK = 0;
    public static final int SUBMIT_DOWNLOAD_TASK = 1;
    public static final int SUBMIT_INSTORGE_TASK = 15;
    public static final int SUBMIT_FONT2PATH_TASK = 16;
    public static final int DOWNLOAD_TASK_FINISHED = 2;
    public static final int UPLOAD_TASK_FINISHED = 3;
    public static final int UPLOAD_RESOURCE_NORMALIZE_AND_PREFLIGHT_FINISHED = 4;
    public static final int FONT2PATH_TASK_FINISHED = 17;
    public static final int UPLOAD_CANCELED = 5;
    public static final int FONT2PATH_CANCELED = 18;
    public static final int DOWNLOAD_TASK_FAILED = 6;
    public static final int UPLOAD_TASK_FAILED = 7;
    public static final int FONT2PATH_TASK_FAILED = 19;
    private int eventType;
    private Task<?> task;

    public TaskEvent(int eventType, Task<?> task) {
        this.eventType = eventType;
        this.task = task;
    }

    public Task<?> getTask() {
        return task;
    }

    public int getEventType() {
        return eventType;
    }
}
