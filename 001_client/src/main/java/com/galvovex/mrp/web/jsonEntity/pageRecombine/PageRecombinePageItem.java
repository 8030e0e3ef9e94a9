/*
 * Describes what happens to one page during page recombination. The page is identified three
 * times, by number and UUID, in three places: the original file, the file supplying the page, and
 * the result file. The two code fields pick the operation and where the source id points. Every
 * field is a mutable value with a plain accessor and no checks.
 */
package com.galvovex.mrp.web.jsonEntity.pageRecombine;

/**
 * 页面重组中对原文件一页的操作。modifyType: 1 保留, 2 插入, 3 替换, 4 删除；
 * sourceIdType: 1 校次文件 (FileProofRecord), 2 临时文件, 0 无来源。
 */
public class PageRecombinePageItem {
    private int modifyType;
    /**
     * The origin fields locate the page in the file being recombined.
     */
    private int originFileProofRecordId;
    private int originPageNo;
    private String originPageUUID;
    /**
     * sourceId is read according to sourceIdType. With type 0 there is no source, and the source
     * fields keep whatever was set, 0 or null by default.
     */
    private int sourceId;
    private int sourceIdType;
    private int sourcePageNo;
    private String sourcePageUUID;
    /**
     * The result fields give the page's position and UUID in the produced file. Unset, they read 0
     * and null.
     */
    private int resultPageNo;
    private String resultPageUUID;

    public int getModifyType() {
        return modifyType;
    }

    public void setModifyType(int modifyType) {
        this.modifyType = modifyType;
    }

    public int getOriginFileProofRecordId() {
        return originFileProofRecordId;
    }

    public void setOriginFileProofRecordId(int originFileProofRecordId) {
        this.originFileProofRecordId = originFileProofRecordId;
    }

    public int getOriginPageNo() {
        return originPageNo;
    }

    public void setOriginPageNo(int originPageNo) {
        this.originPageNo = originPageNo;
    }

    public String getOriginPageUUID() {
        return originPageUUID;
    }

    public void setOriginPageUUID(String originPageUUID) {
        this.originPageUUID = originPageUUID;
    }

    public int getSourceId() {
        return sourceId;
    }

    public void setSourceId(int sourceId) {
        this.sourceId = sourceId;
    }

    public int getSourceIdType() {
        return sourceIdType;
    }

    public void setSourceIdType(int sourceIdType) {
        this.sourceIdType = sourceIdType;
    }

    public int getSourcePageNo() {
        return sourcePageNo;
    }

    public void setSourcePageNo(int sourcePageNo) {
        this.sourcePageNo = sourcePageNo;
    }

    public String getSourcePageUUID() {
        return sourcePageUUID;
    }

    public void setSourcePageUUID(String sourcePageUUID) {
        this.sourcePageUUID = sourcePageUUID;
    }

    public int getResultPageNo() {
        return resultPageNo;
    }

    public void setResultPageNo(int resultPageNo) {
        this.resultPageNo = resultPageNo;
    }

    public String getResultPageUUID() {
        return resultPageUUID;
    }

    public void setResultPageUUID(String resultPageUUID) {
        this.resultPageUUID = resultPageUUID;
    }
}
