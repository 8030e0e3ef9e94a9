/*
 * One error record raised against a page during proofing: its id, message text, the person who
 * modified it and its attachments, each a PageProofAttachmentJson, with plain accessors.
 */
package com.galvovex.mrp.web.jsonEntity.proof;

import java.util.List;

/**
 * 页面的审校（错误）记录。
 */
public class PageProofRecordJson {
    private int id;
    /** 错误信息 */
    private String content;
    private String modifyPeople;
    /**
     * May be null when no attachments were set; the getter returns the stored list itself, not a
     * copy.
     */
    private List<PageProofAttachmentJson> proofAttachmentList;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getModifyPeople() {
        return modifyPeople;
    }

    public void setModifyPeople(String modifyPeople) {
        this.modifyPeople = modifyPeople;
    }

    public List<PageProofAttachmentJson> getProofAttachmentList() {
        return proofAttachmentList;
    }

    public void setProofAttachmentList(List<PageProofAttachmentJson> proofAttachmentList) {
        this.proofAttachmentList = proofAttachmentList;
    }
}
