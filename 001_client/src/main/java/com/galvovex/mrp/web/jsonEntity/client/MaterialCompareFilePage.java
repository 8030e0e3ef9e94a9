package com.galvovex.mrp.web.jsonEntity.client;

/**
 * A page of a material file (.doc, .docx, .wps) as rendered by a material compare job. Its preview
 * image lies under the compare record's image root; with no previewImageFileName it is named after
 * the page number ("0007.jpg").
 */
public class MaterialCompareFilePage extends ResourceFilePage {
    /**
     * Identifies the compare record whose image root holds the preview. isSamePage ignores it and
     * matches on page class, file id and page number only.
     */
    private int compareRecordId;
    private String previewImageFileName;

    public int getCompareRecordId() {
        return compareRecordId;
    }

    public void setCompareRecordId(int compareRecordId) {
        this.compareRecordId = compareRecordId;
    }

    public String getPreviewImageFileName() {
        return previewImageFileName;
    }

    public void setPreviewImageFileName(String previewImageFileName) {
        this.previewImageFileName = previewImageFileName;
    }
}
