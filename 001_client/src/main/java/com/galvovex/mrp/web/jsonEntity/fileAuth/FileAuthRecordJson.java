/*
 * Holds one file-authorization record as mutable fields, each with a plain getter and setter, and
 * gives the record an identity based on its numeric id alone. Two records with the same id are
 * equal and hash alike, however their names, times or deleted flag differ. Sets and maps therefore
 * treat such records as one entry.
 */
package com.galvovex.mrp.web.jsonEntity.fileAuth;

import java.util.Calendar;

public class FileAuthRecordJson {

    private int id;
    private boolean deleted;
    private String fileName;
    private String userName;
    /**
     * The auth and cancel times are stored and returned as the same Calendar objects, so changing
     * one obtained from a getter changes this record.
     */
    private Calendar authTime;
    private Calendar cancelAuthTime;
    private String classifyName;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public Calendar getAuthTime() {
        return authTime;
    }

    public void setAuthTime(Calendar authTime) {
        this.authTime = authTime;
    }

    public Calendar getCancelAuthTime() {
        return cancelAuthTime;
    }

    public void setCancelAuthTime(Calendar cancelAuthTime) {
        this.cancelAuthTime = cancelAuthTime;
    }

    public String getClassifyName() {
        return classifyName;
    }

    public void setClassifyName(String classifyName) {
        this.classifyName = classifyName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // instanceof returns false for null. It also lets a subclass instance compare equal to
        // this class when the ids match.
        if (!(o instanceof FileAuthRecordJson)) {
            return false;
        }
        // Each page load brings new objects; the record id keeps a selection across reloads.
        return id == ((FileAuthRecordJson) o).id;
    }

    @Override
    public int hashCode() {
        // Hashes only the id, to match equals. Folding any other field in would give different
        // hashes to records that equals treats as the same.
        return Integer.hashCode(id);
    }
}
