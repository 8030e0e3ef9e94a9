/*
 * Per-page record holding a page number, a chromatic count and two colour strings, with plain
 * getters and setters.
 */
package com.galvovex.mrp.web.jsonEntity.paneAware;

/**
 * One entry of PaneAwareInfoJson's detail list; nothing here checks that chromaticNum agrees with
 * the two colour strings.
 */
public class PaneAwareDetail {

    private int pageNumber;
    private int chromaticNum;
    /**
     * Both colour fields are kept as single strings whose format is set by whoever fills them;
     * they are not parsed here.
     */
    private String fourColorStr;
    private String spotColorStr;

    public int getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    public int getChromaticNum() {
        return chromaticNum;
    }

    public void setChromaticNum(int chromaticNum) {
        this.chromaticNum = chromaticNum;
    }

    public String getFourColorStr() {
        return fourColorStr;
    }

    public void setFourColorStr(String fourColorStr) {
        this.fourColorStr = fourColorStr;
    }

    public String getSpotColorStr() {
        return spotColorStr;
    }

    public void setSpotColorStr(String spotColorStr) {
        this.spotColorStr = spotColorStr;
    }
}
