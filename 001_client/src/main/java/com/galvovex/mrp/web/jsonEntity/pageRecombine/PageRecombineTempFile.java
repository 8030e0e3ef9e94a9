/*
 * Holds one temporary file uploaded for page recombination: its id, its name, its page count and
 * its per-page FilePageJson entries, with plain getters and setters and no logic between them.
 */
package com.galvovex.mrp.web.jsonEntity.pageRecombine;

import com.galvovex.mrp.web.jsonEntity.client.FilePageJson;

import java.util.List;

/**
 * 为页面重组上传的临时文件及其页。
 */
public class PageRecombineTempFile {
    private int fileId;
    private String fileName;
    /**
     * Set separately from pages, and nothing here keeps the two in step, so pageCount need not
     * equal pages.size().
     */
    private int pageCount;
    /**
     * The setter stores the list reference and the getter returns it, so changes made through
     * either are seen by this object.
     */
    private List<FilePageJson> pages;

    public int getFileId() {
        return fileId;
    }

    public void setFileId(int fileId) {
        this.fileId = fileId;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public int getPageCount() {
        return pageCount;
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }

    public List<FilePageJson> getPages() {
        return pages;
    }

    public void setPages(List<FilePageJson> pages) {
        this.pages = pages;
    }
}
