/*
 * The vertical offset mark: it supplies only the VER_OFFSET type over AbstractOffsetMark.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.annotation;

public class VerOffsetMark extends AbstractOffsetMark {

	public VerOffsetMark() {
		super();
	}

	@Override
	public AnnotationType getType() {
		return AnnotationType.VER_OFFSET;
	}

}
