/*
 * Groups a CMYK preview DPI, a bounding-box type, a trim margin and a list of PaneAwareDetail
 * entries into one transferable object with plain accessors.
 */
package com.galvovex.mrp.web.jsonEntity.paneAware;

import java.util.List;

public class PaneAwareInfoJson {

    private int cmykPreviewImgDPI;
    private String bBoxType;
    private double trimMargin;
    private List<PaneAwareDetail> paneAwareDetail;

    public int getCmykPreviewImgDPI() {
        return cmykPreviewImgDPI;
    }

    public void setCmykPreviewImgDPI(int cmykPreviewImgDPI) {
        this.cmykPreviewImgDPI = cmykPreviewImgDPI;
    }

    /**
     * The accessor names keep the field's lower-case b (getbBoxType); frameworks that map
     * properties by getter name depend on that spelling, so renaming them can change the bound
     * property name.
     */
    public String getbBoxType() {
        return bBoxType;
    }

    public void setbBoxType(String bBoxType) {
        this.bBoxType = bBoxType;
    }

    public double getTrimMargin() {
        return trimMargin;
    }

    public void setTrimMargin(double trimMargin) {
        this.trimMargin = trimMargin;
    }

    public List<PaneAwareDetail> getPaneAwareDetail() {
        return paneAwareDetail;
    }

    public void setPaneAwareDetail(List<PaneAwareDetail> paneAwareDetail) {
        this.paneAwareDetail = paneAwareDetail;
    }
}
