/*
 * A Task subclass whose overrides all do nothing: run and the state-change hook are empty, the
 * name prefix is null, and it never reports as an upload.
 */
package com.galvovex.cloudplatform.client.ui.common.tasklist;

import com.galvovex.cloudplatform.client.ui.common.tasklist.task.Task;
import com.galvovex.cloudplatform.client.ui.common.tasklist.task.TaskResource;
import com.galvovex.cloudplatform.client.ui.common.tasklist.task.TaskState;

class EndThreadTask extends Task<TaskResource> {

    /**
     * 自定义结束线程的任务
     */

    @Override
    public void run() {

    }

    @Override
    public String getNamePrefix() {
        return null;
    }

    @Override
    public boolean isUpload() {
        return false;
    }

    @Override
    protected void onTaskStateChange(TaskState oldTaskState, TaskState newTaskState) {

    }
    protected EndThreadTask(){}
}
