/*
 * Holds a snapshot of one download: a status string, an Aria2ErrCode and speed and length
 * counters, all fixed at construction.
 */
package com.galvovex.cloudplatform.client.common.download;

public class DownloadStatus {
    private String status;
    private Aria2ErrCode errCode;
    private long downloadSpeed;
    private long totalLength;
    private long completedLength;

    public DownloadStatus(String status, Aria2ErrCode errCode, long downloadSpeed, long totalLength,
                          long completedLength) {
        this.status = status;
        this.errCode = errCode;
        this.downloadSpeed = downloadSpeed;
        this.totalLength = totalLength;
        this.completedLength = completedLength;
    }

    /**
     * With this error-only constructor the status stays null and the speed and lengths stay 0, so
     * callers should check errCode before reading the counters.
     */
    public DownloadStatus(Aria2ErrCode errCode) {
        this.errCode = errCode;
    }


    public String getStatus() {
        return status;
    }

    public Aria2ErrCode getErrCode() {
        return errCode;
    }

    public long getDownloadSpeed() {
        return downloadSpeed;
    }

    public long getTotalLength() {
        return totalLength;
    }

    public long getCompletedLength() {
        return completedLength;
    }
}
