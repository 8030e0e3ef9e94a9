/*
 * A reply-style annotation that only supplies the CANCEL type.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.annotation;

/**
 * 作废批注
 */
public class CancelAnnotation extends ReplyAnnotationBase {
    @Override
    public AnnotationType getType() {
        return AnnotationType.CANCEL;
    }
}
