/*
 * Bundles a proof version's id and name with the id and name of its component and the name, ISBN
 * and additional code of its book, so a version can be labelled with its component and book.
 */
package com.galvovex.mrp.web.jsonEntity.proof;

/**
 * 校次及其所属稿件、图书的信息。
 */
public class ProofVersionInfo {
    /**
     * Primitive int, so an unset id reads 0.
     */
    private int id;
    /** 校次名称 */
    private String name;
    private int compId;
    private String componentName;
    private String bookName;
    /**
     * Unlike DistributedPrintingViewJson, the accessors here are getIsbn and setIsbn, so the bean
     * property name is isbn.
     */
    private String isbn;
    private String additionalCode;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getCompId() {
        return compId;
    }

    public void setCompId(int compId) {
        this.compId = compId;
    }

    public String getComponentName() {
        return componentName;
    }

    public void setComponentName(String componentName) {
        this.componentName = componentName;
    }

    public String getBookName() {
        return bookName;
    }

    public void setBookName(String bookName) {
        this.bookName = bookName;
    }

    public String getIsbn() {
        return isbn;
    }

    public void setIsbn(String isbn) {
        this.isbn = isbn;
    }

    public String getAdditionalCode() {
        return additionalCode;
    }

    public void setAdditionalCode(String additionalCode) {
        this.additionalCode = additionalCode;
    }
}
