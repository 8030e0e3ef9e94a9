/*
 * Identifies one attachment of a page proof record by id and keeps the name the file had when
 * uploaded, with plain accessors.
 */
package com.galvovex.mrp.web.jsonEntity.proof;

/**
 * 页面审校记录的附件。
 */
public class PageProofAttachmentJson {
    private int id;
    /** 上传时的文件名 */
    private String oldName;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getOldName() {
        return oldName;
    }

    public void setOldName(String oldName) {
        this.oldName = oldName;
    }
}
