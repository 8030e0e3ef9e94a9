/*
 * All three values are doubles with no initializer, so a key missing from the JSON leaves 0.0. A
 * width of 0.0 therefore cannot be told apart from an unset one, and nothing here rejects negative
 * or NaN values.
 */
package com.galvovex.mrp.web.jsonEntity.client;

/**
 * Display settings of an annotation's comment box, kept as JSON in PageAnnotationJson.otherParams.
 */
public class AnnotationOtherParams {
    private double commentOffsetX;
    private double commentOffsetY;
    private double commentBoxWidth;

    public double getCommentOffsetX() {
        return commentOffsetX;
    }

    public void setCommentOffsetX(double commentOffsetX) {
        this.commentOffsetX = commentOffsetX;
    }

    public double getCommentOffsetY() {
        return commentOffsetY;
    }

    public void setCommentOffsetY(double commentOffsetY) {
        this.commentOffsetY = commentOffsetY;
    }

    public double getCommentBoxWidth() {
        return commentBoxWidth;
    }

    public void setCommentBoxWidth(double commentBoxWidth) {
        this.commentBoxWidth = commentBoxWidth;
    }
}
