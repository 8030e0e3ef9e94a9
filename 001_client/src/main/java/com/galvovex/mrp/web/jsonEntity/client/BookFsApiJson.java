/*
 * Carries one record with long id, bookId and parentId values, a node type, a file size and count,
 * a path and a name, plus time stamps, people and departments for several stages and a few flags
 * and reasons. The class only stores values: each getter returns its field as is and each setter
 * overwrites it, with no checks. Unset fields stay at Java defaults, so 0, false or null can mean
 * either a real value or an absent one, except for the one boxed number.
 */
package com.galvovex.mrp.web.jsonEntity.client;

import java.util.Calendar;

public class BookFsApiJson {
    /**
     * id, bookId and parentId are all long, so comparing a parentId with another record's id needs
     * no cast. A parentId of 0 is also what an unset field reads as.
     */
    private long id;
    private long bookId;
    private long parentId;
    /**
     * fileId is an int while makeFileId and finalFileId are long. Assigning one of the long ids to
     * fileId needs a cast that drops the high 32 bits; for example, 4294967297 becomes 1.
     */
    private int fileId;
    private String name;
    private int nodeType;
    private long fileSize;
    /**
     * The accessors are getMD5 and setMD5, so a property-based mapper uses the key "MD5", since
     * JavaBeans keeps a name whose first two letters are capitals. A field-based mapper uses "md5"
     * instead.
     */
    private String md5;
    private String path;
    private int fileCount;
    /**
     * The Calendar getters return the stored object itself, so a caller that calls add or set on
     * it changes this record's time. Clone it before editing.
     */
    private Calendar createTime;
    private Calendar updateTime;
    private Calendar downloadTime;
    private String operater;
    private String downloadDepart;
    private String downloadPerson;
    private String signDownloadPerson;
    private Calendar inStorgeTime;
    private String inStorgeDepart;
    private String inStorgePerson;
    private int inStorgeStatus;
    private Calendar shareTime;
    private String shareDepart;
    private String sharePerson;
    private String receiveShare;
    /**
     * compFileDelete is an int rather than a boolean, so any code value, not just 0 and 1, passes
     * through unchanged.
     */
    private int compFileDelete;
    /**
     * checkResult is the only boxed number here. Null means the value was never set, which a
     * primitive could not tell apart from 0. Unboxing it into an int throws NullPointerException
     * when it is null.
     */
    private Integer checkResult;
    private long makeFileId;
    private long finalFileId;
    private String makeFileName;
    private String taskNo;
    private String sendBackReason;
    private String rebackPrintSignReason;
    /**
     * Read through isFont2pathFlag, which gives the bean property name font2pathFlag, the same as
     * the field, so both mapper styles use one key.
     */
    private boolean font2pathFlag;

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

    public long getParentId() {
        return parentId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    public int getFileId() {
        return fileId;
    }

    public void setFileId(int fileId) {
        this.fileId = fileId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getNodeType() {
        return nodeType;
    }

    public void setNodeType(int nodeType) {
        this.nodeType = nodeType;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public String getMD5() {
        return md5;
    }

    public void setMD5(String md5) {
        this.md5 = md5;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getFileCount() {
        return fileCount;
    }

    public void setFileCount(int fileCount) {
        this.fileCount = fileCount;
    }

    public Calendar getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Calendar createTime) {
        this.createTime = createTime;
    }

    public Calendar getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Calendar updateTime) {
        this.updateTime = updateTime;
    }

    public Calendar getDownloadTime() {
        return downloadTime;
    }

    public void setDownloadTime(Calendar downloadTime) {
        this.downloadTime = downloadTime;
    }

    public String getOperater() {
        return operater;
    }

    public void setOperater(String operater) {
        this.operater = operater;
    }

    public String getDownloadDepart() {
        return downloadDepart;
    }

    public void setDownloadDepart(String downloadDepart) {
        this.downloadDepart = downloadDepart;
    }

    public String getDownloadPerson() {
        return downloadPerson;
    }

    public void setDownloadPerson(String downloadPerson) {
        this.downloadPerson = downloadPerson;
    }

    public String getSignDownloadPerson() {
        return signDownloadPerson;
    }

    public void setSignDownloadPerson(String signDownloadPerson) {
        this.signDownloadPerson = signDownloadPerson;
    }

    public Calendar getInStorgeTime() {
        return inStorgeTime;
    }

    public void setInStorgeTime(Calendar inStorgeTime) {
        this.inStorgeTime = inStorgeTime;
    }

    public String getInStorgeDepart() {
        return inStorgeDepart;
    }

    public void setInStorgeDepart(String inStorgeDepart) {
        this.inStorgeDepart = inStorgeDepart;
    }

    public String getInStorgePerson() {
        return inStorgePerson;
    }

    public void setInStorgePerson(String inStorgePerson) {
        this.inStorgePerson = inStorgePerson;
    }

    public int getInStorgeStatus() {
        return inStorgeStatus;
    }

    public void setInStorgeStatus(int inStorgeStatus) {
        this.inStorgeStatus = inStorgeStatus;
    }

    public Calendar getShareTime() {
        return shareTime;
    }

    public void setShareTime(Calendar shareTime) {
        this.shareTime = shareTime;
    }

    public String getShareDepart() {
        return shareDepart;
    }

    public void setShareDepart(String shareDepart) {
        this.shareDepart = shareDepart;
    }

    public String getSharePerson() {
        return sharePerson;
    }

    public void setSharePerson(String sharePerson) {
        this.sharePerson = sharePerson;
    }

    public String getReceiveShare() {
        return receiveShare;
    }

    public void setReceiveShare(String receiveShare) {
        this.receiveShare = receiveShare;
    }

    public int getCompFileDelete() {
        return compFileDelete;
    }

    public void setCompFileDelete(int compFileDelete) {
        this.compFileDelete = compFileDelete;
    }

    public Integer getCheckResult() {
        return checkResult;
    }

    public void setCheckResult(Integer checkResult) {
        this.checkResult = checkResult;
    }

    public long getMakeFileId() {
        return makeFileId;
    }

    public void setMakeFileId(long makeFileId) {
        this.makeFileId = makeFileId;
    }

    public long getFinalFileId() {
        return finalFileId;
    }

    public void setFinalFileId(long finalFileId) {
        this.finalFileId = finalFileId;
    }

    public String getMakeFileName() {
        return makeFileName;
    }

    public void setMakeFileName(String makeFileName) {
        this.makeFileName = makeFileName;
    }

    public String getTaskNo() {
        return taskNo;
    }

    public void setTaskNo(String taskNo) {
        this.taskNo = taskNo;
    }

    public String getSendBackReason() {
        return sendBackReason;
    }

    public void setSendBackReason(String sendBackReason) {
        this.sendBackReason = sendBackReason;
    }

    public String getRebackPrintSignReason() {
        return rebackPrintSignReason;
    }

    public void setRebackPrintSignReason(String rebackPrintSignReason) {
        this.rebackPrintSignReason = rebackPrintSignReason;
    }

    public boolean isFont2pathFlag() {
        return font2pathFlag;
    }

    public void setFont2pathFlag(boolean font2pathFlag) {
        this.font2pathFlag = font2pathFlag;
    }
}
