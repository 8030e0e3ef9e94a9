/*
 * Settings for a piece-wise upload: a thread count and start delay, a piece size in KB, two
 * connection switches, a fail limit, a data flag and two curl low-speed values. Each is a plain
 * field with a pass-through getter and setter and no validation, so zero or negative numbers are
 * kept as given.
 */
package com.galvovex.mrp.web.jsonEntity;

public class FileUploadConfig {

    private int maxThreadCount;
    private int threadStartDelay;
    /**
     * Only the number is stored; nothing here converts it to bytes.
     */
    private int filePieceSizeInKB;
    /**
     * The two connection flags are independent booleans that read false until set; nothing here
     * stops both being true.
     */
    private boolean useSeparateConnection;
    private boolean closeConnectionAfterEveryPiece;
    private int maxFailCount;
    private boolean xorData;
    /**
     * Named after curl's low-speed timeout and limit. This class only stores the two ints and
     * passes them nowhere itself.
     */
    private int curlLowSpeedTimeOut;
    private int curlLowSpeedLimit;

    public int getMaxThreadCount() {
        return maxThreadCount;
    }

    public void setMaxThreadCount(int maxThreadCount) {
        this.maxThreadCount = maxThreadCount;
    }

    public int getThreadStartDelay() {
        return threadStartDelay;
    }

    public void setThreadStartDelay(int threadStartDelay) {
        this.threadStartDelay = threadStartDelay;
    }

    public int getFilePieceSizeInKB() {
        return filePieceSizeInKB;
    }

    public void setFilePieceSizeInKB(int filePieceSizeInKB) {
        this.filePieceSizeInKB = filePieceSizeInKB;
    }

    public boolean isUseSeparateConnection() {
        return useSeparateConnection;
    }

    public void setUseSeparateConnection(boolean useSeparateConnection) {
        this.useSeparateConnection = useSeparateConnection;
    }

    public boolean isCloseConnectionAfterEveryPiece() {
        return closeConnectionAfterEveryPiece;
    }

    public void setCloseConnectionAfterEveryPiece(boolean closeConnectionAfterEveryPiece) {
        this.closeConnectionAfterEveryPiece = closeConnectionAfterEveryPiece;
    }

    public int getMaxFailCount() {
        return maxFailCount;
    }

    public void setMaxFailCount(int maxFailCount) {
        this.maxFailCount = maxFailCount;
    }

    public boolean isXorData() {
        return xorData;
    }

    public void setXorData(boolean xorData) {
        this.xorData = xorData;
    }

    public int getCurlLowSpeedTimeOut() {
        return curlLowSpeedTimeOut;
    }

    public void setCurlLowSpeedTimeOut(int curlLowSpeedTimeOut) {
        this.curlLowSpeedTimeOut = curlLowSpeedTimeOut;
    }

    public int getCurlLowSpeedLimit() {
        return curlLowSpeedLimit;
    }

    public void setCurlLowSpeedLimit(int curlLowSpeedLimit) {
        this.curlLowSpeedLimit = curlLowSpeedLimit;
    }
}
