/*
 * Bean that carries one typesetting sheet as the API sends it: identifying ids and book metadata,
 * a list of BookFsApiJson entries, four progress flags and three groups of send-back details.
 * Every member is a plain field behind a getter and setter with no checks, defaults or derived
 * values, so no field depends on another inside this class. Whoever fills the object decides which
 * groups belong together.
 */
package com.galvovex.mrp.web.jsonEntity.client;

import java.util.Calendar;
import java.util.List;

public class TypesettingSheetApiJson {
    /**
     * id and bookId are primitive long, so an absent value reads as 0, while componentId below is
     * an Integer and can be null.
     */
    private long id;
    private long bookId;
    private Integer componentId;
    /**
     * Name strings are stored as given and are not kept in step with componentId or bookId.
     */
    private String componentName;
    private String bookName;
    private String typesetNo;
    /**
     * Calendar is mutable and the getter returns the stored instance, so a caller that changes it
     * also changes this sheet's time.
     */
    private Calendar createTime;
    /**
     * The accessors for this field are named getISBN and setISBN, so a mapper that derives
     * property names from accessor methods uses that spelling, not the field name.
     */
    private String isbn;
    private String additionCode;
    private String publisherName;
    private String bookNumber;
    private String bookEdition;
    /**
     * Kept as a String like bookNumber and bookEdition, so any text is accepted and no numeric
     * parsing happens here.
     */
    private String bookPrintTimes;
    private String topicNum;
    /**
     * Held by reference: the setter keeps the caller's list and the getter returns it, so adding
     * to it afterwards changes this sheet. It is null until set.
     */
    private List<BookFsApiJson> bookFsList;
    /**
     * The four flags are primitive booleans and read false until set; they are independent of one
     * another and of the send-back fields.
     */
    private boolean typeSettingFileSendBack;
    private boolean typeSettingFileUploaded;
    private boolean typeSettingAttachUploaded;
    private boolean printShopAttachUploaded;
    /**
     * First of three send-back groups, each made of a time, a name and a classification string.
     * Every value is null until set, and nothing enforces that a group is filled as a whole.
     */
    private Calendar sendBackTime;
    private String sendBackName;
    private String sendBackClassfy;
    /**
     * The second group's accessors spell Classify in full, while the other two groups use Classfy.
     * The accessor names carry each spelling, so renaming any of them changes its derived property
     * name.
     */
    private Calendar typeSetAttachSendBackTime;
    private String typeSetAttachSendBackName;
    private String typeSetAttachSendBackClassify;
    /**
     * Third group; its accessors keep the lower-case send in printShopAttachsendBack, and that is
     * the spelling a mapper sees.
     */
    private Calendar printShopAttachsendBackTime;
    private String printShopAttachsendBackName;
    private String printShopAttachsendBackClassfy;
    /**
     * Status is a free String, not an enum, so its values are not checked here.
     */
    private String printShopStatus;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getBookId() {
        return bookId;
    }

    public void setBookId(long bookId) {
        this.bookId = bookId;
    }

    public Integer getComponentId() {
        return componentId;
    }

    public void setComponentId(Integer componentId) {
        this.componentId = componentId;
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

    public String getTypesetNo() {
        return typesetNo;
    }

    public void setTypesetNo(String typesetNo) {
        this.typesetNo = typesetNo;
    }

    public Calendar getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Calendar createTime) {
        this.createTime = createTime;
    }

    public String getISBN() {
        return isbn;
    }

    public void setISBN(String isbn) {
        this.isbn = isbn;
    }

    public String getAdditionCode() {
        return additionCode;
    }

    public void setAdditionCode(String additionCode) {
        this.additionCode = additionCode;
    }

    public String getPublisherName() {
        return publisherName;
    }

    public void setPublisherName(String publisherName) {
        this.publisherName = publisherName;
    }

    public String getBookNumber() {
        return bookNumber;
    }

    public void setBookNumber(String bookNumber) {
        this.bookNumber = bookNumber;
    }

    public String getBookEdition() {
        return bookEdition;
    }

    public void setBookEdition(String bookEdition) {
        this.bookEdition = bookEdition;
    }

    public String getBookPrintTimes() {
        return bookPrintTimes;
    }

    public void setBookPrintTimes(String bookPrintTimes) {
        this.bookPrintTimes = bookPrintTimes;
    }

    public String getTopicNum() {
        return topicNum;
    }

    public void setTopicNum(String topicNum) {
        this.topicNum = topicNum;
    }

    public List<BookFsApiJson> getBookFsList() {
        return bookFsList;
    }

    public void setBookFsList(List<BookFsApiJson> bookFsList) {
        this.bookFsList = bookFsList;
    }

    public boolean isTypeSettingFileSendBack() {
        return typeSettingFileSendBack;
    }

    public void setTypeSettingFileSendBack(boolean typeSettingFileSendBack) {
        this.typeSettingFileSendBack = typeSettingFileSendBack;
    }

    public boolean isTypeSettingFileUploaded() {
        return typeSettingFileUploaded;
    }

    public void setTypeSettingFileUploaded(boolean typeSettingFileUploaded) {
        this.typeSettingFileUploaded = typeSettingFileUploaded;
    }

    public boolean isTypeSettingAttachUploaded() {
        return typeSettingAttachUploaded;
    }

    public void setTypeSettingAttachUploaded(boolean typeSettingAttachUploaded) {
        this.typeSettingAttachUploaded = typeSettingAttachUploaded;
    }

    public boolean isPrintShopAttachUploaded() {
        return printShopAttachUploaded;
    }

    public void setPrintShopAttachUploaded(boolean printShopAttachUploaded) {
        this.printShopAttachUploaded = printShopAttachUploaded;
    }

    public Calendar getSendBackTime() {
        return sendBackTime;
    }

    public void setSendBackTime(Calendar sendBackTime) {
        this.sendBackTime = sendBackTime;
    }

    public String getSendBackName() {
        return sendBackName;
    }

    public void setSendBackName(String sendBackName) {
        this.sendBackName = sendBackName;
    }

    public String getSendBackClassfy() {
        return sendBackClassfy;
    }

    public void setSendBackClassfy(String sendBackClassfy) {
        this.sendBackClassfy = sendBackClassfy;
    }

    public Calendar getTypeSetAttachSendBackTime() {
        return typeSetAttachSendBackTime;
    }

    public void setTypeSetAttachSendBackTime(Calendar typeSetAttachSendBackTime) {
        this.typeSetAttachSendBackTime = typeSetAttachSendBackTime;
    }

    public String getTypeSetAttachSendBackName() {
        return typeSetAttachSendBackName;
    }

    public void setTypeSetAttachSendBackName(String typeSetAttachSendBackName) {
        this.typeSetAttachSendBackName = typeSetAttachSendBackName;
    }

    public String getTypeSetAttachSendBackClassify() {
        return typeSetAttachSendBackClassify;
    }

    public void setTypeSetAttachSendBackClassify(String typeSetAttachSendBackClassify) {
        this.typeSetAttachSendBackClassify = typeSetAttachSendBackClassify;
    }

    public Calendar getPrintShopAttachsendBackTime() {
        return printShopAttachsendBackTime;
    }

    public void setPrintShopAttachsendBackTime(Calendar printShopAttachsendBackTime) {
        this.printShopAttachsendBackTime = printShopAttachsendBackTime;
    }

    public String getPrintShopAttachsendBackName() {
        return printShopAttachsendBackName;
    }

    public void setPrintShopAttachsendBackName(String printShopAttachsendBackName) {
        this.printShopAttachsendBackName = printShopAttachsendBackName;
    }

    public String getPrintShopAttachsendBackClassfy() {
        return printShopAttachsendBackClassfy;
    }

    public void setPrintShopAttachsendBackClassfy(String printShopAttachsendBackClassfy) {
        this.printShopAttachsendBackClassfy = printShopAttachsendBackClassfy;
    }

    public String getPrintShopStatus() {
        return printShopStatus;
    }

    public void setPrintShopStatus(String printShopStatus) {
        this.printShopStatus = printShopStatus;
    }
}
