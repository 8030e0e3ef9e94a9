/*
 * Horizontal gap-increase mark whose gap is fixed at 3; drawing and mouse handling come from
 * IncreaseHorGapMark.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.annotation;

/**
 * 间距增大（水平方向）3
 * 
 */
public class HorGap3Mark extends IncreaseHorGapMark
{

    /**
     * 构造函数
     */
    public HorGap3Mark()
    {
        gap = 3;
    }

    @Override
    public AnnotationType getType()
    {
        return AnnotationType.HOR_GAP_3;
    }
}
