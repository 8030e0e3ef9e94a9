/*
 * Describes one file in a proof version with its pages, file-level metadata and per-page crop and
 * trim boxes. Lookups by page number go through getPage, which scans the pages list, and through
 * getCropBox and getTrimBox, which read maps keyed by page number. All three return null when the
 * list or map is null or holds no match, so callers must handle null rather than expect an
 * exception.
 */
package com.galvovex.mrp.web.jsonEntity.proof;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

import com.galvovex.mrp.web.jsonEntity.Box;
import com.galvovex.mrp.web.jsonEntity.client.FilePageJson;

/**
 * 校样文件记录：校次下的一个文件及其页面。
 */
public class FileProofRecordJson {
    /**
     * The int ids here default to 0 when not set; nothing distinguishes an unset id from a real 0.
     */
    private int id;
    private int fileId;
    private int bookfsId;
    private String bookfsName;
    private String suffixName;
    private int compId;
    private int versionId;
    /** 文件状态，取值见 FileProofState */
    private int fileStatus;
    /**
     * Searched linearly by getPage, so each lookup costs time in proportion to the number of
     * pages, and when two entries share a page number the earlier one wins.
     */
    private List<FilePageJson> pages;
    private Calendar createTime;
    private String createPeople;
    private String remarks;
    /**
     * Its getter is isFont2pathFlag, while the bookFsId accessors spell Font2Path with a capital
     * P; code that binds these by property name must match each spelling exactly.
     */
    private boolean font2pathFlag;
    /** 转曲后文件的 bookFsId，0 表示没有 */
    private long font2PathBookFsId;
    /**
     * Read through getTopPageRight rather than an is-prefixed getter, so the bean property name is
     * topPageRight.
     */
    private boolean topPageRight;
    /**
     * emptyPage and emptyPageStr are two separate strings; neither is parsed or derived from the
     * other here.
     */
    private String emptyPage;
    private String emptyPageStr;
    /**
     * chromaticNumber, productSize and actualPages are text even where they look numeric; no
     * conversion happens here.
     */
    private String chromaticNumber;
    private String designedProofVersion;
    private String designedProofVersionDesc;
    private String productSize;
    private String actualPages;
    private String typesetSoftware;
    /** 各页的裁剪框，键为页码 */
    private Map<Integer, Box> cropBoxes;
    /** 各页的成品框，键为页码 */
    private Map<Integer, Box> trimBoxes;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getFileId() {
        return fileId;
    }

    public void setFileId(int fileId) {
        this.fileId = fileId;
    }

    public int getBookfsId() {
        return bookfsId;
    }

    public void setBookfsId(int bookfsId) {
        this.bookfsId = bookfsId;
    }

    public String getBookfsName() {
        return bookfsName;
    }

    public void setBookfsName(String bookfsName) {
        this.bookfsName = bookfsName;
    }

    public String getSuffixName() {
        return suffixName;
    }

    public void setSuffixName(String suffixName) {
        this.suffixName = suffixName;
    }

    public int getCompId() {
        return compId;
    }

    public void setCompId(int compId) {
        this.compId = compId;
    }

    public int getVersionId() {
        return versionId;
    }

    public void setVersionId(int versionId) {
        this.versionId = versionId;
    }

    public int getFileStatus() {
        return fileStatus;
    }

    public void setFileStatus(int fileStatus) {
        this.fileStatus = fileStatus;
    }

    public List<FilePageJson> getPages() {
        return pages;
    }

    public void setPages(List<FilePageJson> pages) {
        this.pages = pages;
    }

    /**
     * @return 页码为 pageNo 的页面，没有时返回 null
     */
    public FilePageJson getPage(int pageNo) {
        // A null list yields null instead of an exception, the same result as an absent page.
        if (pages != null) {
            // Walks the pages in order and returns the first entry whose page number equals
            // pageNo; for example, with pages numbered 1, 2, 2 and pageNo 2, the entry at index 1
            // is returned. Entries must be non-null, since getPageNo is called on each.
            for (FilePageJson page : pages) {
                if (page.getPageNo() == pageNo) {
                    return page;
                }
            }
        }
        // Reached when pages is null, is empty, or has no entry with that page number.
        return null;
    }

    public Calendar getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Calendar createTime) {
        this.createTime = createTime;
    }

    public String getCreatePeople() {
        return createPeople;
    }

    public void setCreatePeople(String createPeople) {
        this.createPeople = createPeople;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public boolean isFont2pathFlag() {
        return font2pathFlag;
    }

    public void setFont2pathFlag(boolean font2pathFlag) {
        this.font2pathFlag = font2pathFlag;
    }

    public long getFont2PathBookFsId() {
        return font2PathBookFsId;
    }

    public void setFont2PathBookFsId(long font2PathBookFsId) {
        this.font2PathBookFsId = font2PathBookFsId;
    }

    public boolean getTopPageRight() {
        return topPageRight;
    }

    public void setTopPageRight(boolean topPageRight) {
        this.topPageRight = topPageRight;
    }

    public String getEmptyPage() {
        return emptyPage;
    }

    public void setEmptyPage(String emptyPage) {
        this.emptyPage = emptyPage;
    }

    public String getEmptyPageStr() {
        return emptyPageStr;
    }

    public void setEmptyPageStr(String emptyPageStr) {
        this.emptyPageStr = emptyPageStr;
    }

    public String getChromaticNumber() {
        return chromaticNumber;
    }

    public void setChromaticNumber(String chromaticNumber) {
        this.chromaticNumber = chromaticNumber;
    }

    public String getDesignedProofVersion() {
        return designedProofVersion;
    }

    public void setDesignedProofVersion(String designedProofVersion) {
        this.designedProofVersion = designedProofVersion;
    }

    public String getDesignedProofVersionDesc() {
        return designedProofVersionDesc;
    }

    public void setDesignedProofVersionDesc(String designedProofVersionDesc) {
        this.designedProofVersionDesc = designedProofVersionDesc;
    }

    public String getProductSize() {
        return productSize;
    }

    public void setProductSize(String productSize) {
        this.productSize = productSize;
    }

    public String getActualPages() {
        return actualPages;
    }

    public void setActualPages(String actualPages) {
        this.actualPages = actualPages;
    }

    public String getTypesetSoftware() {
        return typesetSoftware;
    }

    public void setTypesetSoftware(String typesetSoftware) {
        this.typesetSoftware = typesetSoftware;
    }

    /**
     * Returns the map itself, so entries put through it are seen by later getCropBox calls.
     */
    public Map<Integer, Box> getCropBoxes() {
        return cropBoxes;
    }

    public void setCropBoxes(Map<Integer, Box> cropBoxes) {
        this.cropBoxes = cropBoxes;
    }

    public Map<Integer, Box> getTrimBoxes() {
        return trimBoxes;
    }

    public void setTrimBoxes(Map<Integer, Box> trimBoxes) {
        this.trimBoxes = trimBoxes;
    }

    /**
     * @return 页码为 pageNo 的页面的裁剪框，没有时返回 null
     */
    public Box getCropBox(int pageNo) {
        // Autoboxes pageNo to an Integer key; a null map and a map without that key both give
        // null. For example, with cropBoxes {1: a, 3: b}, getCropBox(2) returns null and
        // getCropBox(3) returns b.
        return cropBoxes == null ? null : cropBoxes.get(pageNo);
    }

    /**
     * @return 页码为 pageNo 的页面的成品框，没有时返回 null
     */
    public Box getTrimBox(int pageNo) {
        // Same lookup as getCropBox but on trimBoxes; the two maps are independent, so a page can
        // have a crop box and no trim box.
        return trimBoxes == null ? null : trimBoxes.get(pageNo);
    }
}
