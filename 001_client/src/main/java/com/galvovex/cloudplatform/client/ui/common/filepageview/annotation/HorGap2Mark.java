/*
 * Sets the inherited gap to 2 and reports HOR_GAP_2; drawing and editing come from
 * IncreaseHorGapMark.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.annotation;

public class HorGap2Mark extends IncreaseHorGapMark {
    public HorGap2Mark() {
        gap = 2;
    }

    @Override
    public AnnotationType getType() {
        return AnnotationType.HOR_GAP_2;
    }
}
