/*
 * Forms a tree: each node has a name, a path, an int topId, a file flag, an optional size, an
 * update time and a list of child nodes of the same type. Walking it means recursing into
 * getChildren and checking for null at each level, since no list is created by default.
 */
package com.galvovex.mrp.web.jsonEntity;

import java.util.Calendar;
import java.util.List;

public class UploadFileShareDirJson {

    private String name;
    private String path;
    private int topId;
    private boolean file;
    /**
     * fileSize is a boxed Long, so null can be told apart from 0. Unboxing a null value into a
     * long throws NullPointerException, so test it before arithmetic such as summing sizes.
     */
    private Long fileSize;
    private Calendar updateTime;
    /**
     * The list is stored and returned by reference, so nodes reached through two parents, or
     * edited by two callers, share the same children.
     */
    private List<UploadFileShareDirJson> children;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getTopId() {
        return topId;
    }

    public void setTopId(int topId) {
        this.topId = topId;
    }

    public boolean isFile() {
        return file;
    }

    public void setFile(boolean file) {
        this.file = file;
    }

    public Long getFileSize() {
        return fileSize;
    }

    public void setFileSize(Long fileSize) {
        this.fileSize = fileSize;
    }

    public Calendar getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Calendar updateTime) {
        this.updateTime = updateTime;
    }

    public List<UploadFileShareDirJson> getChildren() {
        return children;
    }

    public void setChildren(List<UploadFileShareDirJson> children) {
        this.children = children;
    }
}
