/*
 * Reply annotation shown with its comment text, registered as the REPLY type.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.annotation;

/**
 * 回复批注
 * 
 */
public class ReplyToAnnotation extends ReplyAnnotationBase {

	@Override
	public AnnotationType getType() {
		return AnnotationType.REPLY;
	}
}
