/*
 * Holds who shared a file, their organization name and when, as three mutable fields with plain
 * accessors.
 */
package com.galvovex.mrp.web.jsonEntity.fileShare;

import java.util.Calendar;

public class ReceiveShareMessageJson {

    /**
     * The getter returns the stored Calendar itself, so changes made through it reach this object.
     */
    private Calendar shareTime;
    private String opUsername;
    private String opUserOrgName;

    public Calendar getShareTime() {
        return shareTime;
    }

    public void setShareTime(Calendar shareTime) {
        this.shareTime = shareTime;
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
