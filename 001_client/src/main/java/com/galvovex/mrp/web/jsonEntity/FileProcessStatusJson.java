/*
 * A status code and three progress counters (normalize, preflight and preview), each a bare int
 * with pass-through accessors.
 */
package com.galvovex.mrp.web.jsonEntity;

public class FileProcessStatusJson {

    private int status;
    /**
     * No range is enforced; values are stored as given and read 0 until set.
     */
    private int normalizeProgress;
    private int preflightProgress;
    private int previewProgress;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getNormalizeProgress() {
        return normalizeProgress;
    }

    public void setNormalizeProgress(int normalizeProgress) {
        this.normalizeProgress = normalizeProgress;
    }

    public int getPreflightProgress() {
        return preflightProgress;
    }

    public void setPreflightProgress(int preflightProgress) {
        this.preflightProgress = preflightProgress;
    }

    public int getPreviewProgress() {
        return previewProgress;
    }

    public void setPreviewProgress(int previewProgress) {
        this.previewProgress = previewProgress;
    }
}
