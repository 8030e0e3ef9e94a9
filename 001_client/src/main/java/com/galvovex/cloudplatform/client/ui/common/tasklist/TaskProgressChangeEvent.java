/*
 * An event carrying the progress value given at construction, read back through its only getter.
 */
package com.galvovex.cloudplatform.client.ui.common.tasklist;

/**
 * 任务进度改变事件
 */
public class TaskProgressChangeEvent {
    private double progress;

    public TaskProgressChangeEvent(double progress) {
        this.progress = progress;
    }

    public double getProgress() {
        return progress;
    }
}
