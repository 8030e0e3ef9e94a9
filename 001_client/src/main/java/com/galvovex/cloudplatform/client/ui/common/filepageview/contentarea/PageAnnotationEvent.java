/*
 * Pairs a kind code with the annotation it concerns; listeners such as PageAnnotationCache choose
 * add, remove or update by the code.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea;

import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.PageAnnotation;

/**
 * The event when page annotation is added, removed or updated.
 */
public class PageAnnotationEvent {
    /**
     * PageAnnotationCache.onEvent treats any value other than ADD and REMOVE as UPDATE.
     */
    public static final int ADD = 0;
    public static final int REMOVE = 1;
    public static final int UPDATE = 2;
    private final int type;
    private final PageAnnotation pageAnnotation;

    public PageAnnotationEvent(int type, PageAnnotation pageAnnotation) {
        this.type = type;
        this.pageAnnotation = pageAnnotation;
    }

    public int getType() {
        return type;
    }

    public PageAnnotation getPageAnnotation() {
        return pageAnnotation;
    }
}
