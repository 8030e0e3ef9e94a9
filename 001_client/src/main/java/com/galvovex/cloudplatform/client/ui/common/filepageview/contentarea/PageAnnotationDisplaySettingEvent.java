/*
 * Carries a snapshot of five annotation display flags together with the toolbox id they belong to.
 * Every value is set in the constructor and only read afterwards, since there are no setters.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea;

import com.galvovex.cloudplatform.client.ui.common.filepageview.prooffile.AnnotationToolBoxId;

/**
 * The event to notify that the annotation display setting has changed.
 */
public class PageAnnotationDisplaySettingEvent {
    private AnnotationToolBoxId annotationToolBoxId;
    private boolean showAnnotation;
    private boolean showSn;
    private boolean showCancelledAnnotation;
    private boolean showReplies;
    private boolean showComments;

    /**
     * Stores the arguments in the order given, with no checks; a null toolbox id is kept as null.
     */
    public PageAnnotationDisplaySettingEvent(AnnotationToolBoxId annotationToolBoxId, boolean showAnnotation,
                                             boolean showSn, boolean showCancelledAnnotation, boolean showReplies, boolean showComments) {
        this.annotationToolBoxId = annotationToolBoxId;
        this.showAnnotation = showAnnotation;
        this.showSn = showSn;
        this.showCancelledAnnotation = showCancelledAnnotation;
        this.showReplies = showReplies;
        this.showComments = showComments;
    }

    public AnnotationToolBoxId getAnnotationToolBoxId() {
        return annotationToolBoxId;
    }

    public boolean isShowAnnotation() {
        return showAnnotation;
    }

    public boolean isShowSn() {
        return showSn;
    }

    public boolean isShowCancelledAnnotation() {
        return showCancelledAnnotation;
    }

    public boolean isShowReplies() {
        return showReplies;
    }

    public boolean isShowComments() {
        return showComments;
    }
}
