/*
 * Identifies itself as a paragraph shift down mark; everything else is inherited.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.annotation;

public class ParagraphShiftDownMark extends AbstractParagraphShiftMark {

	@Override
	public AnnotationType getType() {
		return AnnotationType.PARAGRAPH_SHIFT_DOWN;
	}
}
