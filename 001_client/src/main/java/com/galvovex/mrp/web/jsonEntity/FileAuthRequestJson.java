/*
 * Groups one proof version id with a list of book file ids and a list of user ids. The lists are
 * kept as given and are null until set.
 */
package com.galvovex.mrp.web.jsonEntity;

import java.util.List;

public class FileAuthRequestJson {

    private int proofVersionId;
    /**
     * Book file ids are Long, while user ids are Integer.
     */
    private List<Long> bookFsIdList;
    private List<Integer> userIdList;

    public int getProofVersionId() {
        return proofVersionId;
    }

    public void setProofVersionId(int proofVersionId) {
        this.proofVersionId = proofVersionId;
    }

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
