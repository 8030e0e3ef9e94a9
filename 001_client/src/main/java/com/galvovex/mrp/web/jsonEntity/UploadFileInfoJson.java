/*
 * Describes one file: its relative path, its size as a long, its name, two boolean flags and a
 * piece count. The no-arg constructor leaves every field at null, 0 or false for mappers that fill
 * fields afterwards. The six-argument constructor sets all fields at once, in declaration order.
 */
package com.galvovex.mrp.web.jsonEntity;

public class UploadFileInfoJson {

    private String fileRelativePath;
    private long fileSize;
    private String fileName;
    private boolean typeSettingFile;
    private int pieceCount;
    private boolean needDecompress;

    public UploadFileInfoJson() {
    }

    /**
     * Arguments are stored as given, without checks, so a pieceCount of 0, a negative fileSize or
     * null strings are kept as they are. Because fileSize is a long, sizes above Integer.MAX_VALUE
     * (2,147,483,647 bytes) fit without overflow.
     */
    public UploadFileInfoJson(String fileRelativePath, long fileSize, String fileName, boolean typeSettingFile, int pieceCount, boolean needDecompress) {
        this.fileRelativePath = fileRelativePath;
        this.fileSize = fileSize;
        this.fileName = fileName;
        this.typeSettingFile = typeSettingFile;
        this.pieceCount = pieceCount;
        this.needDecompress = needDecompress;
    }

    public String getFileRelativePath() {
        return fileRelativePath;
    }

    public void setFileRelativePath(String fileRelativePath) {
        this.fileRelativePath = fileRelativePath;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public boolean isTypeSettingFile() {
        return typeSettingFile;
    }

    public void setTypeSettingFile(boolean typeSettingFile) {
        this.typeSettingFile = typeSettingFile;
    }

    public int getPieceCount() {
        return pieceCount;
    }

    public void setPieceCount(int pieceCount) {
        this.pieceCount = pieceCount;
    }

    public boolean isNeedDecompress() {
        return needDecompress;
    }

    public void setNeedDecompress(boolean needDecompress) {
        this.needDecompress = needDecompress;
    }
}
