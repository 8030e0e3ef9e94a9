/*
 * Correction mark whose position starts at 1; cancelling also restores the position captured when
 * the cancel action was built, and only codes 1 to 3 have a remark.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.annotation;

public class PositionCorrectionMark extends AbstractCorrectionMark {

	public PositionCorrectionMark() {
		position = 1;
	}

	@Override
	public AnnotationType getType() {
		return AnnotationType.POSITION_CORRECTION;
	}
	
	@Override
	public Runnable getCancelAction(boolean includeDrawingParams) {
		Runnable action = super.getCancelAction(includeDrawingParams);
		int oldPosition = position;
		return () -> {
			action.run();
			setPosition(oldPosition);
		};
	}

	@Override
	public String getCorrectionRemark() {
		if (position == 1) {
			return "改为上角";
		} else if (position == 3) {
			return "改为下角";
		} else if (position == 2) {
			return "改为中间";
		} else {
			return null;
		}
	}
}
