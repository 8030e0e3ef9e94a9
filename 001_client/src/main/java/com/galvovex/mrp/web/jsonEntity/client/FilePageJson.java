/*
 * Adds to ResourceFilePage the data of one page: a long bookFsId, an int fileProofRecordId and a
 * string pageUUID, the preview size, three int state codes, two flags, a suffix name and the trim
 * box. Every accessor passes its value through unchanged. Nothing keeps width and height
 * consistent with the trim box, or checks that urx > llx and ury > lly.
 */
package com.galvovex.mrp.web.jsonEntity.client;

/**
 * A page of a proof file. width and height are the pixel size of its preview image; llx, lly,
 * urx, ury its trim box in points, from the page's lower-left corner; version the PDF version
 * of the uploaded file (0 when unknown).
 */
public class FilePageJson extends ResourceFilePage {
    private long bookFsId;
    private int fileProofRecordId;
    private String pageUUID;
    /**
     * The preview's pixels per point follow from width / (urx - llx). For example, a
     * 1190-pixel-wide preview of a box from 0 to 595 points gives 1190 / 595 = 2, and the same
     * holds for height with ury - lly. An unset box with both values at 0 makes the divisor zero.
     */
    private int width;
    private int height;
    /**
     * Because the field is a float, compare it with float literals such as 1.7f, not the double
     * 1.7: 1.7f widened to double is not equal to 1.7 in Java.
     */
    private float version;
    private int pageState;
    private int preflightState;
    private int insertReplaceState;
    private String createPeople;
    private boolean attachment;
    private boolean replacing;
    private String suffixName;
    /**
     * The four trim-box fields are public as well as exposed through getters and setters, so code
     * can write them directly without going through the setters. Field-based and property-based
     * mappers both find them under the same names.
     */
    public float llx;
    public float lly;
    public float urx;
    public float ury;

    public long getBookFsId() {
        return bookFsId;
    }

    public void setBookFsId(long bookFsId) {
        this.bookFsId = bookFsId;
    }

    public int getFileProofRecordId() {
        return fileProofRecordId;
    }

    public void setFileProofRecordId(int fileProofRecordId) {
        this.fileProofRecordId = fileProofRecordId;
    }

    public String getPageUUID() {
        return pageUUID;
    }

    public void setPageUUID(String pageUUID) {
        this.pageUUID = pageUUID;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public float getVersion() {
        return version;
    }

    public void setVersion(float version) {
        this.version = version;
    }

    public int getPageState() {
        return pageState;
    }

    public void setPageState(int pageState) {
        this.pageState = pageState;
    }

    public int getPreflightState() {
        return preflightState;
    }

    public void setPreflightState(int preflightState) {
        this.preflightState = preflightState;
    }

    public int getInsertReplaceState() {
        return insertReplaceState;
    }

    public void setInsertReplaceState(int insertReplaceState) {
        this.insertReplaceState = insertReplaceState;
    }

    public String getCreatePeople() {
        return createPeople;
    }

    public void setCreatePeople(String createPeople) {
        this.createPeople = createPeople;
    }

    public boolean isAttachment() {
        return attachment;
    }

    public void setAttachment(boolean attachment) {
        this.attachment = attachment;
    }

    public boolean isReplacing() {
        return replacing;
    }

    public void setReplacing(boolean replacing) {
        this.replacing = replacing;
    }

    public String getSuffixName() {
        return suffixName;
    }

    public void setSuffixName(String suffixName) {
        this.suffixName = suffixName;
    }

    public float getLlx() {
        return llx;
    }

    public void setLlx(float llx) {
        this.llx = llx;
    }

    public float getLly() {
        return lly;
    }

    public void setLly(float lly) {
        this.lly = lly;
    }

    public float getUrx() {
        return urx;
    }

    public void setUrx(float urx) {
        this.urx = urx;
    }

    public float getUry() {
        return ury;
    }

    public void setUry(float ury) {
        this.ury = ury;
    }
}
