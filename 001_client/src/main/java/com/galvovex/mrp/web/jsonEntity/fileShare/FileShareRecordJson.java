/*
 * Carries one file-share record as mutable fields, each with one getter and setter and no checks,
 * defaults or derived values. Every field not set stays null, false or 0, depending on its type.
 * The share and cancel times are Calendar objects, and the getters return the stored objects
 * themselves rather than copies. Changing a Calendar obtained from a getter therefore changes the
 * record.
 */
package com.galvovex.mrp.web.jsonEntity.fileShare;

import java.util.Calendar;

public class FileShareRecordJson {

    private String path;
    private String bookFsName;
    private Calendar shareTime;
    private Calendar cancelShareTime;
    /**
     * status is a boolean read through isStatus, the bean naming for boolean getters. Renaming
     * either accessor changes the property name that bean-based tools see.
     */
    private boolean status;
    private String shareName;
    private String shareClassifyName;
    private String userName;
    private String classifyName;
    /**
     * userId is an int and mediaId a long, so the two ids have different ranges. Moving a mediaId
     * into an int needs an explicit narrowing cast.
     */
    private int userId;
    private long mediaId;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getBookFsName() {
        return bookFsName;
    }

    public void setBookFsName(String bookFsName) {
        this.bookFsName = bookFsName;
    }

    public Calendar getShareTime() {
        return shareTime;
    }

    public void setShareTime(Calendar shareTime) {
        this.shareTime = shareTime;
    }

    public Calendar getCancelShareTime() {
        return cancelShareTime;
    }

    public void setCancelShareTime(Calendar cancelShareTime) {
        this.cancelShareTime = cancelShareTime;
    }

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public String getShareName() {
        return shareName;
    }

    public void setShareName(String shareName) {
        this.shareName = shareName;
    }

    public String getShareClassifyName() {
        return shareClassifyName;
    }

    public void setShareClassifyName(String shareClassifyName) {
        this.shareClassifyName = shareClassifyName;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getClassifyName() {
        return classifyName;
    }

    public void setClassifyName(String classifyName) {
        this.classifyName = classifyName;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public long getMediaId() {
        return mediaId;
    }

    public void setMediaId(long mediaId) {
        this.mediaId = mediaId;
    }
}
