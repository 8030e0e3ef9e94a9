/*
 * Describes one content-search hit on a page: where it is (book, component, proof version, file
 * and page number), the page size in pixels, the matched text snippets and any matched annotations
 * as AnnotationInfo items. It is a plain bean; nothing here links the fields or checks them.
 */
package com.galvovex.mrp.web.jsonEntity.contentsearch;

import java.util.List;

public class SearchResults {
    /**
     * The hit id is a String, unlike the int and long ids of the other beans.
     */
    private String id;
    private String bookName;
    private String componentName;
    private String proofVersionName;
    private String fileName;
    private int fileType;
    /**
     * pageNumber is a primitive int, so an unset page reads as 0.
     */
    private int pageNumber;
    /**
     * Width and height are whole pixels, not the points used by ResourceFilePage, so any scaling
     * between the two happens outside this class.
     */
    private int pixelPageWidth;
    private int pixelPageHeight;
    private List<String> highlightContent;
    /**
     * The field and its accessors keep the spelling annoHightlightcontent, which is the property
     * name a bean mapper derives.
     */
    private List<AnnotationInfo> annoHightlightcontent;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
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

    public String getProofVersionName() {
        return proofVersionName;
    }

    public void setProofVersionName(String proofVersionName) {
        this.proofVersionName = proofVersionName;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public int getFileType() {
        return fileType;
    }

    public void setFileType(int fileType) {
        this.fileType = fileType;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    public int getPixelPageWidth() {
        return pixelPageWidth;
    }

    public void setPixelPageWidth(int pixelPageWidth) {
        this.pixelPageWidth = pixelPageWidth;
    }

    public int getPixelPageHeight() {
        return pixelPageHeight;
    }

    public void setPixelPageHeight(int pixelPageHeight) {
        this.pixelPageHeight = pixelPageHeight;
    }

    public List<String> getHighlightContent() {
        return highlightContent;
    }

    public void setHighlightContent(List<String> highlightContent) {
        this.highlightContent = highlightContent;
    }

    public List<AnnotationInfo> getAnnoHightlightcontent() {
        return annoHightlightcontent;
    }

    public void setAnnoHightlightcontent(List<AnnotationInfo> annoHightlightcontent) {
        this.annoHightlightcontent = annoHightlightcontent;
    }
}
