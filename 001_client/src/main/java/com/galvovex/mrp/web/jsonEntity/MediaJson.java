/*
 * Carries one media record as a mutable bean: each getter returns its field unchanged and each
 * setter overwrites it, with no checks, copies or derived values. The primitive fields id and
 * deleteStoreFile read as 0 and false until set, and every String field reads as null, so readers
 * must allow for null.
 */
package com.galvovex.mrp.web.jsonEntity;

public class MediaJson {

    private long id;
    private String name;
    private String isbn;
    private String additionalCode;
    private boolean deleteStoreFile;
    private String bookEdition;
    private String bookNumber;
    private String bookImpression;
    private String bookPrintTimes;
    private String additionName;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The accessor pair is named ISBN while the field is isbn. Under JavaBeans naming, a name
     * whose first two letters are capitals stays as it is, so a property-based mapper uses the key
     * "ISBN" and a field-based one uses "isbn". Renaming either side can change the JSON key.
     */
    public String getISBN() {
        return isbn;
    }

    public void setISBN(String isbn) {
        this.isbn = isbn;
    }

    public String getAdditionalCode() {
        return additionalCode;
    }

    public void setAdditionalCode(String additionalCode) {
        this.additionalCode = additionalCode;
    }

    public boolean isDeleteStoreFile() {
        return deleteStoreFile;
    }

    public void setDeleteStoreFile(boolean deleteStoreFile) {
        this.deleteStoreFile = deleteStoreFile;
    }

    public String getBookEdition() {
        return bookEdition;
    }

    public void setBookEdition(String bookEdition) {
        this.bookEdition = bookEdition;
    }

    public String getBookNumber() {
        return bookNumber;
    }

    public void setBookNumber(String bookNumber) {
        this.bookNumber = bookNumber;
    }

    public String getBookImpression() {
        return bookImpression;
    }

    public void setBookImpression(String bookImpression) {
        this.bookImpression = bookImpression;
    }

    public String getBookPrintTimes() {
        return bookPrintTimes;
    }

    public void setBookPrintTimes(String bookPrintTimes) {
        this.bookPrintTimes = bookPrintTimes;
    }

    public String getAdditionName() {
        return additionName;
    }

    public void setAdditionName(String additionName) {
        this.additionName = additionName;
    }
}
