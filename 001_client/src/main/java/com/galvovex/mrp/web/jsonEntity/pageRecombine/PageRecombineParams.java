/*
 * Gathers one page-recombination job, made of the target file's id, the ordered page items, and
 * the names of the temporary files used. All fields are mutable with plain accessors.
 */
package com.galvovex.mrp.web.jsonEntity.pageRecombine;

import java.util.List;
import java.util.Map;

/**
 * 页面重组任务：目标文件、结果文件各页的来源，以及用到的临时文件 id 与文件名。
 */
public class PageRecombineParams {
    private int fileProofRecordId;
    /**
     * The list and the map stay null until set, because no defaults are given.
     */
    private List<PageRecombinePageItem> pageItems;
    /**
     * Keys are Integer temp-file ids and values are file names.
     */
    private Map<Integer, String> tempFileIdNameMap;

    public int getFileProofRecordId() {
        return fileProofRecordId;
    }

    public void setFileProofRecordId(int fileProofRecordId) {
        this.fileProofRecordId = fileProofRecordId;
    }

    public List<PageRecombinePageItem> getPageItems() {
        return pageItems;
    }

    public void setPageItems(List<PageRecombinePageItem> pageItems) {
        this.pageItems = pageItems;
    }

    public Map<Integer, String> getTempFileIdNameMap() {
        return tempFileIdNameMap;
    }

    public void setTempFileIdNameMap(Map<Integer, String> tempFileIdNameMap) {
        this.tempFileIdNameMap = tempFileIdNameMap;
    }
}
