/*
 * A log entry for importing files into a book: the entry id, a book id and name, an int upload
 * status, the creation time, the operating user, the upload folder name and a message. Accessors
 * pass values straight through, and the Calendar is kept as the same object. Numbers read 0 and
 * references null until set.
 */
package com.galvovex.mrp.web.jsonEntity;

import java.util.Calendar;

public class ImportFileBookLogJson {

    private int id;
    /**
     * The book id is long, while the entry's own id is int.
     */
    private long bookId;
    private String bookName;
    /**
     * A bare status code with no meanings defined here.
     */
    private int uploadStatus;
    private Calendar createTime;
    private String opUserName;
    private String uploadFolderName;
    private String message;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public long getBookId() {
        return bookId;
    }

    public void setBookId(long bookId) {
        this.bookId = bookId;
    }

    public String getBookName() {
        return bookName;
    }

    public void setBookName(String bookName) {
        this.bookName = bookName;
    }

    public int getUploadStatus() {
        return uploadStatus;
    }

    public void setUploadStatus(int uploadStatus) {
        this.uploadStatus = uploadStatus;
    }

    public Calendar getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Calendar createTime) {
        this.createTime = createTime;
    }

    public String getOpUserName() {
        return opUserName;
    }

    public void setOpUserName(String opUserName) {
        this.opUserName = opUserName;
    }

    public String getUploadFolderName() {
        return uploadFolderName;
    }

    public void setUploadFolderName(String uploadFolderName) {
        this.uploadFolderName = uploadFolderName;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
