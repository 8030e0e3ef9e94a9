/*
 * Holds a file path, a file name, an int shareDirId and a typesetting flag. The no-arg constructor
 * leaves null, 0 and false for mappers. The four-argument constructor stores its values in
 * declaration order without checks, so a shareDirId of 0 reads the same as an unset one.
 */
package com.galvovex.mrp.web.jsonEntity;

public class UploadShareFileInfoJson {

    private String filePath;
    private String fileName;
    private int shareDirId;
    private boolean typeSettingFile;

    public UploadShareFileInfoJson() {
    }

    public UploadShareFileInfoJson(String filePath, String fileName, int shareDirId, boolean typeSettingFile) {
        this.filePath = filePath;
        this.fileName = fileName;
        this.shareDirId = shareDirId;
        this.typeSettingFile = typeSettingFile;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public int getShareDirId() {
        return shareDirId;
    }

    public void setShareDirId(int shareDirId) {
        this.shareDirId = shareDirId;
    }

    public boolean isTypeSettingFile() {
        return typeSettingFile;
    }

    public void setTypeSettingFile(boolean typeSettingFile) {
        this.typeSettingFile = typeSettingFile;
    }
}
