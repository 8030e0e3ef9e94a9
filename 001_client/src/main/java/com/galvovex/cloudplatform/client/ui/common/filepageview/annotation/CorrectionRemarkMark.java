/*
 * Correction mark whose remark puts "说明: " before the entered text. The remark is null when no
 * text was entered.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.annotation;

public class CorrectionRemarkMark extends AbstractCorrectionMark {
    @Override
    public AnnotationType getType() {
        return AnnotationType.CORRECTION_REMARK;
    }

    @Override
    public String getCorrectionRemark() {
        return (getCorrection() != null && !getCorrection().isEmpty() ? "说明: " + getCorrection() : null);
    }
}
