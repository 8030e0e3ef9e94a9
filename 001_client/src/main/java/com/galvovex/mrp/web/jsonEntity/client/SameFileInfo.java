/*
 * Describes a file for a sameness check: a type code, an MD5 digest string and the check's int
 * result, all stored without validation.
 */
package com.galvovex.mrp.web.jsonEntity.client;

public class SameFileInfo {
    private int fileType;
    private String md5;
    /**
     * Primitive int, so an unset result reads as 0.
     */
    private int checkResult;

    public int getFileType() {
        return fileType;
    }

    public void setFileType(int fileType) {
        this.fileType = fileType;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public int getCheckResult() {
        return checkResult;
    }

    public void setCheckResult(int checkResult) {
        this.checkResult = checkResult;
    }
}
