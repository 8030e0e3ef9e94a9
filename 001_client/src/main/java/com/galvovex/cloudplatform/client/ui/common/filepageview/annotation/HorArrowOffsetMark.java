/*
 * Reports HOR_ARROW_OFFSET and takes all drawing and editing from AbstractArrowOffsetMark.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.annotation;

public class HorArrowOffsetMark extends AbstractArrowOffsetMark {

    @Override
    public AnnotationType getType() {
        return AnnotationType.HOR_ARROW_OFFSET;
    }
}
