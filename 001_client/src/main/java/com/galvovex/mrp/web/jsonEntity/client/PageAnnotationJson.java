/*
 * Carries one annotation on a page of a proofed file between client and server as a mutable bean.
 * Each field has a plain getter and setter, with no validation, defaults or derived values.
 * Nothing here ties the fields together, so keeping replyTo, fileProofRecordId and pageNo
 * consistent is left to the code that fills the object.
 */
package com.galvovex.mrp.web.jsonEntity.client;

import java.util.Date;

public class PageAnnotationJson {
    private int id;
    /**
     * Primitive int, so an annotation whose reply target was never set reads as 0 rather than
     * null.
     */
    private int replyTo;
    private int fileProofRecordId;
    private int pageNo;
    /**
     * Kind of annotation as a bare int; this class neither checks nor names the allowed codes.
     */
    private int type;
    private int authorId;
    private String authorName;
    /**
     * Both timestamps are java.util.Date, and the getters hand back the same instance that was
     * set, so changing it changes this object.
     */
    private Date createTime;
    private Date updateTime;
    private String comment;
    private String correction;
    /**
     * Stored as one int; this class does not define how the value is packed.
     */
    private int color;
    private String font;
    private int lineWidth;
    /**
     * params and otherParams are free strings; their format is up to whoever writes and reads
     * them.
     */
    private String params;
    private boolean cancelled;
    private String otherParams;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getReplyTo() {
        return replyTo;
    }

    public void setReplyTo(int replyTo) {
        this.replyTo = replyTo;
    }

    public int getFileProofRecordId() {
        return fileProofRecordId;
    }

    public void setFileProofRecordId(int fileProofRecordId) {
        this.fileProofRecordId = fileProofRecordId;
    }

    public int getPageNo() {
        return pageNo;
    }

    public void setPageNo(int pageNo) {
        this.pageNo = pageNo;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getAuthorId() {
        return authorId;
    }

    public void setAuthorId(int authorId) {
        this.authorId = authorId;
    }

    public String getAuthorName() {
        return authorName;
    }

    public void setAuthorName(String authorName) {
        this.authorName = authorName;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getCorrection() {
        return correction;
    }

    public void setCorrection(String correction) {
        this.correction = correction;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public String getFont() {
        return font;
    }

    public void setFont(String font) {
        this.font = font;
    }

    public int getLineWidth() {
        return lineWidth;
    }

    public void setLineWidth(int lineWidth) {
        this.lineWidth = lineWidth;
    }

    public String getParams() {
        return params;
    }

    public void setParams(String params) {
        this.params = params;
    }

    /**
     * The boolean getter uses the is prefix, so bean-style mappers expose it as the property
     * cancelled; it is false until set.
     */
    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public String getOtherParams() {
        return otherParams;
    }

    public void setOtherParams(String otherParams) {
        this.otherParams = otherParams;
    }
}
