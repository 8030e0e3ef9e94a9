/*
 * issuedTime is a String, not a Calendar like checkedTime in BookComponentCheckInfoJson. Whatever
 * date text is sent is therefore kept verbatim and must be parsed before any date arithmetic or
 * comparison.
 */
package com.galvovex.mrp.web.jsonEntity.client;

public class BookComponentIssueInfoJson {
    private String issuedUser;
    private String issuedTime;
    private String issuedRemark;

    public String getIssuedUser() {
        return issuedUser;
    }

    public void setIssuedUser(String issuedUser) {
        this.issuedUser = issuedUser;
    }

    public String getIssuedTime() {
        return issuedTime;
    }

    public void setIssuedTime(String issuedTime) {
        this.issuedTime = issuedTime;
    }

    public String getIssuedRemark() {
        return issuedRemark;
    }

    public void setIssuedRemark(String issuedRemark) {
        this.issuedRemark = issuedRemark;
    }
}
