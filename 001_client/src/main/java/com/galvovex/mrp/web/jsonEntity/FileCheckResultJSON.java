/*
 * One check result that relates a final file to a make file. It holds both names and both ids, who
 * checked, when, and an int result code. The fields are plain, with pass-through accessors; ints
 * and longs read 0 and references null until set.
 */
package com.galvovex.mrp.web.jsonEntity;

import java.util.Calendar;

public class FileCheckResultJSON {

    private String finalFileName;
    private String makeFileName;
    private String checkUserName;
    private Calendar checkTime;
    /**
     * An int code whose meaning is not defined in this class; nothing limits its range.
     */
    private int checkResult;
    /**
     * The file ids are long and the names are separate strings; nothing checks that an id and its
     * name belong together.
     */
    private long makeFileId;
    private long finalFileId;

    public String getFinalFileName() {
        return finalFileName;
    }

    public void setFinalFileName(String finalFileName) {
        this.finalFileName = finalFileName;
    }

    public String getMakeFileName() {
        return makeFileName;
    }

    public void setMakeFileName(String makeFileName) {
        this.makeFileName = makeFileName;
    }

    public String getCheckUserName() {
        return checkUserName;
    }

    public void setCheckUserName(String checkUserName) {
        this.checkUserName = checkUserName;
    }

    public Calendar getCheckTime() {
        return checkTime;
    }

    public void setCheckTime(Calendar checkTime) {
        this.checkTime = checkTime;
    }

    public int getCheckResult() {
        return checkResult;
    }

    public void setCheckResult(int checkResult) {
        this.checkResult = checkResult;
    }

    public long getMakeFileId() {
        return makeFileId;
    }

    public void setMakeFileId(long makeFileId) {
        this.makeFileId = makeFileId;
    }

    public long getFinalFileId() {
        return finalFileId;
    }

    public void setFinalFileId(long finalFileId) {
        this.finalFileId = finalFileId;
    }
}
