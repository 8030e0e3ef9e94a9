/*
 * Carries two int page numbers, an int type and a params string. The page numbers are stored
 * without range checks, and params is opaque text to this class, kept exactly as given.
 */
package com.galvovex.mrp.web.jsonEntity.client;

public class FileCompareParamJson {
    private int pageNo;
    private int otherPageNo;
    private int type;
    private String params;

    public int getPageNo() {
        return pageNo;
    }

    public void setPageNo(int pageNo) {
        this.pageNo = pageNo;
    }

    public int getOtherPageNo() {
        return otherPageNo;
    }

    public void setOtherPageNo(int otherPageNo) {
        this.otherPageNo = otherPageNo;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getParams() {
        return params;
    }

    public void setParams(String params) {
        this.params = params;
    }
}
