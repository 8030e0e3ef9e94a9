/*
 * Shares filePath, fileName and shareDirId with UploadShareFileInfoJson but adds three ids in
 * place of the typesetting flag. bookId is a long while componentId and distributeId are ints, the
 * same widths as bookId and id in BookComponentApiJson, so values copied between the two need no
 * cast.
 */
package com.galvovex.mrp.web.jsonEntity;

public class UploadShareFileJson {

    private String filePath;
    private String fileName;
    private int shareDirId;
    private long bookId;
    private int componentId;
    private int distributeId;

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

    public long getBookId() {
        return bookId;
    }

    public void setBookId(long bookId) {
        this.bookId = bookId;
    }

    public int getComponentId() {
        return componentId;
    }

    public void setComponentId(int componentId) {
        this.componentId = componentId;
    }

    public int getDistributeId() {
        return distributeId;
    }

    public void setDistributeId(int distributeId) {
        this.distributeId = distributeId;
    }
}
