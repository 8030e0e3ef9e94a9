/*
 * An event carrying the task count given at construction, read back through its only getter.
 */
package com.galvovex.cloudplatform.client.ui.common.tasklist;

/**
 * 任务数目改变事件
 */
public class TaskCountChangeEvent {
    private int taskCount;

    public TaskCountChangeEvent(int taskCount) {
        this.taskCount = taskCount;
    }

    public int getTaskCount() {
        return taskCount;
    }
}
