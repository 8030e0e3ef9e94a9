/*
 * Locates one proof page: its file proof record, its page number, and the book, component, version
 * and file names used to label it. derive makes a separate object for another page of the same
 * file and leaves this one unchanged.
 */
package com.galvovex.mrp.web.jsonEntity.proof;

/**
 * 由校样条码查得的页面信息。
 */
public class PageInfo {
    /** 校样文件记录 id */
    private int fileProofId;
    private int pageNumber;
    private String bookName;
    private String componentName;
    private String versionNo;
    private String fileName;

    public int getFileProofId() {
        return fileProofId;
    }

    public void setFileProofId(int fileProofId) {
        this.fileProofId = fileProofId;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    public String getBookName() {
        return bookName;
    }

    public void setBookName(String bookName) {
        this.bookName = bookName;
    }

    public String getComponentName() {
        return componentName;
    }

    public void setComponentName(String componentName) {
        this.componentName = componentName;
    }

    public String getVersionNo() {
        return versionNo;
    }

    public void setVersionNo(String versionNo) {
        this.versionNo = versionNo;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * @return 同一文件另一页的页面信息
     */
    public PageInfo derive(int pageNumber) {
        // Builds a new object rather than changing this one; for example, derive(4) on an info for
        // page 3 gives a second info for page 4 and leaves the page 3 info intact.
        PageInfo info = new PageInfo();
        info.fileProofId = fileProofId;
        // The page number is taken as given, with no range check against the file.
        info.pageNumber = pageNumber;
        // Copies the string references; because String is immutable, later setter calls on either
        // object do not affect the other.
        info.bookName = bookName;
        info.componentName = componentName;
        info.versionNo = versionNo;
        info.fileName = fileName;
        return info;
    }
}
