/*
 * Collects the ids of the old and new files and the ordered list of page pairs to compare. The
 * pairs are added one at a time or replaced as a whole list.
 */
package com.galvovex.mrp.web.jsonEntity.pageCompare;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;

/**
 * 提交服务器的像素比对任务：新旧文件及待比对的页面对。
 */
public class PixelCompareRequest {
    private int oldFileId;
    private int newFileId;
    private int oldBookFsId;
    private int newBookFsId;
    /**
     * Starts empty, so pairs can be added straight away.
     */
    private List<PixelComparePagePair> pagePairs = new ArrayList<>();

    public int getOldFileId() {
        return oldFileId;
    }

    public void setOldFileId(int oldFileId) {
        this.oldFileId = oldFileId;
    }

    public int getNewFileId() {
        return newFileId;
    }

    public void setNewFileId(int newFileId) {
        this.newFileId = newFileId;
    }

    public int getOldBookFsId() {
        return oldBookFsId;
    }

    public void setOldBookFsId(int oldBookFsId) {
        this.oldBookFsId = oldBookFsId;
    }

    public int getNewBookFsId() {
        return newBookFsId;
    }

    public void setNewBookFsId(int newBookFsId) {
        this.newBookFsId = newBookFsId;
    }

    public List<PixelComparePagePair> getPagePairs() {
        return pagePairs;
    }

    public void setPagePairs(List<PixelComparePagePair> pagePairs) {
        this.pagePairs = pagePairs;
    }

    /**
     * Appends to the current list, which may be one passed to setPagePairs. That caller's list is
     * therefore changed too.
     */
    public void addPagePair(PixelComparePagePair pagePair) {
        pagePairs.add(pagePair);
    }

    @JsonIgnore
    public boolean isPagePairListEmpty() {
        return pagePairs.isEmpty();
    }
}
