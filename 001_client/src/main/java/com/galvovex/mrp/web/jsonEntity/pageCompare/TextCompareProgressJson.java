/*
 * Reports a text-compare job's state, error code and percentage as three mutable ints.
 */
package com.galvovex.mrp.web.jsonEntity.pageCompare;

/**
 * 文字比对作业进度。status 为 FileProcessStatus 的值，compareResult 为失败时的错误代码，progress 为 0..100。
 */
public class TextCompareProgressJson {
    /**
     * All three are primitives, so a value not present reads as 0 rather than null.
     */
    private int status;
    private int compareResult;
    private int progress;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getCompareResult() {
        return compareResult;
    }

    public void setCompareResult(int compareResult) {
        this.compareResult = compareResult;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }
}
