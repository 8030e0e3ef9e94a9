/*
 * Offset mark whose behaviour comes wholly from AbstractOffsetMark; it only reports HOR_OFFSET.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.annotation;

/**
 * 错行，水平方向偏移
 * 
 */
public class HorOffsetMark extends AbstractOffsetMark
{

    @Override
    public AnnotationType getType()
    {
        return AnnotationType.HOR_OFFSET;
    }

}
