/*
 * Describes an annotation matched by a content search, as listed in
 * SearchResults.annoHightlightcontent: a long id, type and operator strings, and the comment text.
 */
package com.galvovex.mrp.web.jsonEntity.contentsearch;

public class AnnotationInfo {
    /**
     * A long id, unlike the int id of PageAnnotationJson, and 0 until set.
     */
    private long annoId;
    private String annoType;
    private String annoOperator;
    private String comment;

    public long getAnnoId() {
        return annoId;
    }

    public void setAnnoId(long annoId) {
        this.annoId = annoId;
    }

    public String getAnnoType() {
        return annoType;
    }

    public void setAnnoType(String annoType) {
        this.annoType = annoType;
    }

    public String getAnnoOperator() {
        return annoOperator;
    }

    public void setAnnoOperator(String annoOperator) {
        this.annoOperator = annoOperator;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }
}
