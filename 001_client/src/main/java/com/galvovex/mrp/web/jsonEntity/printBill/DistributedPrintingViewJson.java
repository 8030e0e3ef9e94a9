/*
 * Flat view of one distributed printing entry for a book: book identity and edition details, the
 * print shop and its schedule times, feedback state, component and attachment name lists, and the
 * related BookFsApiJson files. It has no behaviour beyond getters and setters. Boxed fields
 * (Integer, Long) stay null when unset while primitive ones default to 0 or false, so a missing
 * value reads differently depending on the field's type.
 */
package com.galvovex.mrp.web.jsonEntity.printBill;

import com.galvovex.mrp.web.jsonEntity.client.BookFsApiJson;

import java.util.Calendar;
import java.util.List;

/**
 * Every getter returns the stored value or reference directly and every setter replaces it, with
 * no validation or copying.
 */
public class DistributedPrintingViewJson {

    /**
     * Boxed, so an unset id stays null rather than 0; the same holds for bookId, type, colPrint,
     * printType, printCopies, resourceSize and stateFeedBack.
     */
    private Integer id;
    private Integer bookId;
    private String bookName;
    private String printingNo;
    /**
     * Exposed through getISBN and setISBN rather than getIsbn, so bean introspection names the
     * property ISBN, not isbn; code that binds by property name must use that spelling.
     */
    private String isbn;
    private String publisherName;
    private String categoryNamePath;
    private String additionalCode;
    private String bookNumber;
    private String topicNum;
    private String bookEdition;
    /**
     * printTimes, bookPrice and bookPrintNum are kept as text; nothing here parses them or checks
     * that they are numbers.
     */
    private String printTimes;
    private String bookPrice;
    private String bookPrintNum;
    private Integer type;
    private Integer colPrint;
    /**
     * Primitive, unlike the other status-like fields, so it reads 0 when never set instead of
     * null.
     */
    private int batchStatus;
    private Integer printType;
    private Integer printCopies;
    private String printingShopName;
    /**
     * The Calendar fields are stored and handed back by reference; a caller that mutates a
     * returned Calendar changes this object's value as well.
     */
    private Calendar beginTime;
    private Calendar endTime;
    private String createPeople;
    private String issuedName;
    private Calendar issuedTime;
    private Calendar createTime;
    private Long resourceSize;
    private Integer stateFeedBack;
    private Calendar printerDownloadTime;
    private String printShopAttachStatus;
    /**
     * Read through getIsHistoryBook and written through setIsHistoryBook, so the bean property
     * name is isHistoryBook rather than historyBook.
     */
    private boolean isHistoryBook;
    /**
     * Primitive int, so it defaults to 0 when never set.
     */
    private int reviseMediaId;
    /**
     * Each of the five name lists may be null when not filled in, so callers must check before
     * iterating; each is returned as the same list object it was set with.
     */
    private List<String> compNameListList;
    private List<String> removeCompNameListList;
    private List<String> abandonedNameList;
    private List<String> attachmentList;
    private List<String> abandonedAttachList;
    /**
     * Held as one string alongside bookFsList; nothing here parses it or keeps it consistent with
     * that list.
     */
    private String attachBookFsIds;
    private List<BookFsApiJson> bookFsList;
    /**
     * Read through getFileEncryptFinished, which uses get rather than is, so the bean property
     * name is fileEncryptFinished.
     */
    private boolean fileEncryptFinished;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getBookId() {
        return bookId;
    }

    public void setBookId(Integer bookId) {
        this.bookId = bookId;
    }

    public String getBookName() {
        return bookName;
    }

    public void setBookName(String bookName) {
        this.bookName = bookName;
    }

    public String getPrintingNo() {
        return printingNo;
    }

    public void setPrintingNo(String printingNo) {
        this.printingNo = printingNo;
    }

    /**
     * The capitalised ISBN in these accessor names is what sets the property name, not the
     * lower-case field.
     */
    public String getISBN() {
        return isbn;
    }

    public void setISBN(String isbn) {
        this.isbn = isbn;
    }

    public String getPublisherName() {
        return publisherName;
    }

    public void setPublisherName(String publisherName) {
        this.publisherName = publisherName;
    }

    public String getCategoryNamePath() {
        return categoryNamePath;
    }

    public void setCategoryNamePath(String categoryNamePath) {
        this.categoryNamePath = categoryNamePath;
    }

    public String getAdditionalCode() {
        return additionalCode;
    }

    public void setAdditionalCode(String additionalCode) {
        this.additionalCode = additionalCode;
    }

    public String getBookNumber() {
        return bookNumber;
    }

    public void setBookNumber(String bookNumber) {
        this.bookNumber = bookNumber;
    }

    public String getTopicNum() {
        return topicNum;
    }

    public void setTopicNum(String topicNum) {
        this.topicNum = topicNum;
    }

    public String getBookEdition() {
        return bookEdition;
    }

    public void setBookEdition(String bookEdition) {
        this.bookEdition = bookEdition;
    }

    public String getPrintTimes() {
        return printTimes;
    }

    public void setPrintTimes(String printTimes) {
        this.printTimes = printTimes;
    }

    public String getBookPrice() {
        return bookPrice;
    }

    public void setBookPrice(String bookPrice) {
        this.bookPrice = bookPrice;
    }

    public String getBookPrintNum() {
        return bookPrintNum;
    }

    public void setBookPrintNum(String bookPrintNum) {
        this.bookPrintNum = bookPrintNum;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public Integer getColPrint() {
        return colPrint;
    }

    public void setColPrint(Integer colPrint) {
        this.colPrint = colPrint;
    }

    /**
     * Returns 0 both for an explicit 0 and for a status that was never set.
     */
    public int getBatchStatus() {
        return batchStatus;
    }

    public void setBatchStatus(int batchStatus) {
        this.batchStatus = batchStatus;
    }

    public Integer getPrintType() {
        return printType;
    }

    public void setPrintType(Integer printType) {
        this.printType = printType;
    }

    public Integer getPrintCopies() {
        return printCopies;
    }

    public void setPrintCopies(Integer printCopies) {
        this.printCopies = printCopies;
    }

    public String getPrintingShopName() {
        return printingShopName;
    }

    public void setPrintingShopName(String printingShopName) {
        this.printingShopName = printingShopName;
    }

    public Calendar getBeginTime() {
        return beginTime;
    }

    public void setBeginTime(Calendar beginTime) {
        this.beginTime = beginTime;
    }

    public Calendar getEndTime() {
        return endTime;
    }

    public void setEndTime(Calendar endTime) {
        this.endTime = endTime;
    }

    public String getCreatePeople() {
        return createPeople;
    }

    public void setCreatePeople(String createPeople) {
        this.createPeople = createPeople;
    }

    public String getIssuedName() {
        return issuedName;
    }

    public void setIssuedName(String issuedName) {
        this.issuedName = issuedName;
    }

    public Calendar getIssuedTime() {
        return issuedTime;
    }

    public void setIssuedTime(Calendar issuedTime) {
        this.issuedTime = issuedTime;
    }

    public Calendar getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Calendar createTime) {
        this.createTime = createTime;
    }

    public Long getResourceSize() {
        return resourceSize;
    }

    public void setResourceSize(Long resourceSize) {
        this.resourceSize = resourceSize;
    }

    public Integer getStateFeedBack() {
        return stateFeedBack;
    }

    public void setStateFeedBack(Integer stateFeedBack) {
        this.stateFeedBack = stateFeedBack;
    }

    public Calendar getPrinterDownloadTime() {
        return printerDownloadTime;
    }

    public void setPrinterDownloadTime(Calendar printerDownloadTime) {
        this.printerDownloadTime = printerDownloadTime;
    }

    public String getPrintShopAttachStatus() {
        return printShopAttachStatus;
    }

    public void setPrintShopAttachStatus(String printShopAttachStatus) {
        this.printShopAttachStatus = printShopAttachStatus;
    }

    /**
     * A boolean getter with the get prefix; with the is prefix the derived property name would
     * change.
     */
    public boolean getIsHistoryBook() {
        return isHistoryBook;
    }

    public void setIsHistoryBook(boolean isHistoryBook) {
        this.isHistoryBook = isHistoryBook;
    }

    public int getReviseMediaId() {
        return reviseMediaId;
    }

    public void setReviseMediaId(int reviseMediaId) {
        this.reviseMediaId = reviseMediaId;
    }

    public List<String> getCompNameListList() {
        return compNameListList;
    }

    public void setCompNameListList(List<String> compNameListList) {
        this.compNameListList = compNameListList;
    }

    public List<String> getRemoveCompNameListList() {
        return removeCompNameListList;
    }

    public void setRemoveCompNameListList(List<String> removeCompNameListList) {
        this.removeCompNameListList = removeCompNameListList;
    }

    public List<String> getAbandonedNameList() {
        return abandonedNameList;
    }

    public void setAbandonedNameList(List<String> abandonedNameList) {
        this.abandonedNameList = abandonedNameList;
    }

    public List<String> getAttachmentList() {
        return attachmentList;
    }

    public void setAttachmentList(List<String> attachmentList) {
        this.attachmentList = attachmentList;
    }

    public List<String> getAbandonedAttachList() {
        return abandonedAttachList;
    }

    public void setAbandonedAttachList(List<String> abandonedAttachList) {
        this.abandonedAttachList = abandonedAttachList;
    }

    public String getAttachBookFsIds() {
        return attachBookFsIds;
    }

    public void setAttachBookFsIds(String attachBookFsIds) {
        this.attachBookFsIds = attachBookFsIds;
    }

    public List<BookFsApiJson> getBookFsList() {
        return bookFsList;
    }

    public void setBookFsList(List<BookFsApiJson> bookFsList) {
        this.bookFsList = bookFsList;
    }

    /**
     * Returns false until setFileEncryptFinished(true) is called, since the primitive field starts
     * as false.
     */
    public boolean getFileEncryptFinished() {
        return fileEncryptFinished;
    }

    public void setFileEncryptFinished(boolean fileEncryptFinished) {
        this.fileEncryptFinished = fileEncryptFinished;
    }
}
