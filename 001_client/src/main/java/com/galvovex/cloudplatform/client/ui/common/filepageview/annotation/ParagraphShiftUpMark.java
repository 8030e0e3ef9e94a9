/*
 * Identifies itself as a paragraph shift up mark; everything else is inherited.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.annotation;

public class ParagraphShiftUpMark extends AbstractParagraphShiftMark {

	@Override
	public AnnotationType getType() {
		return AnnotationType.PARAGRAPH_SHIFT_UP;
	}
}
