package com.galvovex.mrp.web.jsonEntity.client;

/**
 * A page of a file shown by the page viewers: a proof file page (FilePageJson) or a page of a
 * material file rendered for comparison (MaterialCompareFilePage). The page size is that of the
 * page box the preview image shows, in points (1/72 inch).
 */
public class ResourceFilePage {
    private int fileId;
    private int pageNo;
    /**
     * Page size is in points. An A4 page is about 595 x 842 pt.
     */
    private double pageWidthInPt;
    private double pageHeightInPt;

    public int getFileId() {
        return fileId;
    }

    public void setFileId(int fileId) {
        this.fileId = fileId;
    }

    public int getPageNo() {
        return pageNo;
    }

    public void setPageNo(int pageNo) {
        this.pageNo = pageNo;
    }

    public double getPageWidthInPt() {
        return pageWidthInPt;
    }

    public void setPageWidthInPt(double pageWidthInPt) {
        this.pageWidthInPt = pageWidthInPt;
    }

    public double getPageHeightInPt() {
        return pageHeightInPt;
    }

    public void setPageHeightInPt(double pageHeightInPt) {
        this.pageHeightInPt = pageHeightInPt;
    }

    /**
     * Whether both objects stand for the same page: the same kind of page, of the same file, with
     * the same page number. Reloaded page objects thus match the ones they replace.
     */
    public boolean isSamePage(ResourceFilePage other) {
        if (other == null) {
            return false;
        }
        // A page always matches itself, even before the class test.
        if (other == this) {
            return true;
        }
        // This uses getClass equality rather than instanceof, so a page of one subclass never
        // matches a page of another with equal file id and page number. Size is not compared.
        return other.getClass() == getClass()
                && other.getFileId() == getFileId()
                && other.getPageNo() == getPageNo();
    }
}
