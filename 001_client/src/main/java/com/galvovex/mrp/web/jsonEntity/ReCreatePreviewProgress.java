/*
 * Reports an int progress and an error message as two independent fields. Nothing bounds progress
 * to a range or ties a non-null errorMessage to any progress value.
 */
package com.galvovex.mrp.web.jsonEntity;

public class ReCreatePreviewProgress {

    private int progress;
    private String errorMessage;

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
