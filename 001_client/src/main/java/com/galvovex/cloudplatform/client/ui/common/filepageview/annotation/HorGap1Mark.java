/*
 * Sets the inherited gap to 1 and reports HOR_GAP_1; drawing and editing come from
 * IncreaseHorGapMark.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.annotation;

public class HorGap1Mark extends IncreaseHorGapMark {
    public HorGap1Mark() {
        gap = 1;
    }

    @Override
    public AnnotationType getType() {
        return AnnotationType.HOR_GAP_1;
    }
}
