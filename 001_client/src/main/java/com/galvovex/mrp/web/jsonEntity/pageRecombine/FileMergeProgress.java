/*
 * Reports a file-merge job's percentage, a status message and an error message as mutable fields.
 */
package com.galvovex.mrp.web.jsonEntity.pageRecombine;

/**
 * 文件合并任务进度；progress 为 0..100，errorMessage 不为 null 表示任务失败。
 */
public class FileMergeProgress {
    private int progress;
    private String progressMessage;
    /**
     * Stays null until set. It is the only field whose null state carries meaning here.
     */
    private String errorMessage;

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getProgressMessage() {
        return progressMessage;
    }

    public void setProgressMessage(String progressMessage) {
        this.progressMessage = progressMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
