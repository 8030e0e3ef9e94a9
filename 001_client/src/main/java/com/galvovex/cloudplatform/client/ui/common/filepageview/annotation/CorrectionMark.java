/*
 * Correction mark whose remark puts "改正为: " before the entered correction. The remark is null when
 * no correction was entered.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.annotation;

public class CorrectionMark extends AbstractCorrectionMark {
    @Override
    public AnnotationType getType() {
        return AnnotationType.CORRECTION;
    }

    @Override
    public String getCorrectionRemark() {
        return (getCorrection() != null && !getCorrection().isEmpty() ? "改正为: " + getCorrection() : null);
    }
}
