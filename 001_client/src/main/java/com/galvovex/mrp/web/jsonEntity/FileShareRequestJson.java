/*
 * Pairs a list of Long book file ids with a list of Integer user ids; both lists are stored as
 * given and are null until set.
 */
package com.galvovex.mrp.web.jsonEntity;

import java.util.List;

public class FileShareRequestJson {

    private List<Long> bookFsIdList;
    private List<Integer> userIdList;

    public List<Long> getBookFsIdList() {
        return bookFsIdList;
    }

    public void setBookFsIdList(List<Long> bookFsIdList) {
        this.bookFsIdList = bookFsIdList;
    }

    public List<Integer> getUserIdList() {
        return userIdList;
    }

    public void setUserIdList(List<Integer> userIdList) {
        this.userIdList = userIdList;
    }
}
