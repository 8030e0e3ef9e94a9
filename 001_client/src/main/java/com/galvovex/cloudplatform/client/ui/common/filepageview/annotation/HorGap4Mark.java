/*
 * Horizontal gap-increase mark whose gap is fixed at 4; drawing and mouse handling come from
 * IncreaseHorGapMark.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.annotation;

/**
 * 间距增大（水平方向）4
 * 
 */
public class HorGap4Mark extends IncreaseHorGapMark
{

    /**
     * 构造函数
     */
    public HorGap4Mark()
    {
        gap = 4;
    }

    @Override
    public AnnotationType getType()
    {
        return AnnotationType.HOR_GAP_4;
    }
}
