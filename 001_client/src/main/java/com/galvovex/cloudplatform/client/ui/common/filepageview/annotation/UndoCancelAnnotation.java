/*
 * A reply annotation that adds only the UNDO_CANCEL type; everything else comes from
 * ReplyAnnotationBase.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.annotation;

public class UndoCancelAnnotation extends ReplyAnnotationBase {

	public UndoCancelAnnotation() {
		super();
	}

	@Override
	public AnnotationType getType() {
		return AnnotationType.UNDO_CANCEL;
	}

}
