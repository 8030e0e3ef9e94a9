/*
 * The vertical arrow offset mark: it supplies only the VER_ARROW_OFFSET type and inherits
 * everything else from AbstractArrowOffsetMark.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.annotation;

public class VerArrowOffsetMark extends AbstractArrowOffsetMark {

	public VerArrowOffsetMark() {
		super();
	}

	@Override
	public AnnotationType getType() {
		return AnnotationType.VER_ARROW_OFFSET;
	}

}
