/*
 * One download record: an id, when the download happened, and the user name and organisation name
 * of who made it, held in plain fields with pass-through accessors.
 */
package com.galvovex.mrp.web.jsonEntity;

import java.util.Calendar;

public class DownLoaderMessageJson {

    private int id;
    /**
     * The Calendar is stored and returned as the same object, so changes made to it show through.
     */
    private Calendar downLoadTime;
    private String opUsername;
    private String opUserOrgName;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Calendar getDownLoadTime() {
        return downLoadTime;
    }

    public void setDownLoadTime(Calendar downLoadTime) {
        this.downLoadTime = downLoadTime;
    }

    public String getOpUsername() {
        return opUsername;
    }

    public void setOpUsername(String opUsername) {
        this.opUsername = opUsername;
    }

    public String getOpUserOrgName() {
        return opUserOrgName;
    }

    public void setOpUserOrgName(String opUserOrgName) {
        this.opUserOrgName = opUserOrgName;
    }
}
