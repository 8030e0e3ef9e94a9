/*
 * Describes a generated report for a proofed file as a plain bean: an identifier, the requesting
 * user, a type code, two addresses and a creation time, all set and read without checks.
 */
package com.galvovex.mrp.web.jsonEntity.client;

import java.util.Date;

public class ProofFileReportJson {
    private String uid;
    private int userId;
    private int type;
    private String url;
    /**
     * Kept apart from url, so a report can carry a second address for a PDF form; either one is
     * null until set.
     */
    private String pdfUrl;
    private Date createTime;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getPdfUrl() {
        return pdfUrl;
    }

    public void setPdfUrl(String pdfUrl) {
        this.pdfUrl = pdfUrl;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }
}
