/*
 * Holds one page's identity, fixed at construction, and the RIP job id and output position that
 * are filled in later through setters; it runs no checks on any value.
 */
package com.galvovex.cloudplatform.client.ui.common.print;

/**
 * EagleRIP打印中一个页面的处理记录: RIP完成后记下RIP任务ID, 打印时按布局得出的位置输出
 */
class PageRecord {
    /**
     * 文件名称
     */
    private final String fileName;
    /**
     * 文件卷内流水号
     */
    private final int fileProofRecordId;
    /**
     * 页码
     */
    private final int pageNo;
    /**
     * RIP任务ID, RIP完成前为0
     */
    private long ripJobId;
    /**
     * 页面内容的水平位置, 单位为Pt
     */
    private double x;
    /**
     * 页面内容的垂直位置, 单位为Pt
     */
    private double y;

    /**
     * x and y stay at 0 until setX and setY are called, so a record read before layout gives the
     * origin.
     */
    PageRecord(String fileName, int fileProofRecordId, int pageNo) {
        this.fileName = fileName;
        this.fileProofRecordId = fileProofRecordId;
        this.pageNo = pageNo;
    }

    public String getFileName() {
        return fileName;
    }

    public int getFileProofRecordId() {
        return fileProofRecordId;
    }

    public int getPageNo() {
        return pageNo;
    }

    public long getRipJobId() {
        return ripJobId;
    }

    public void setRipJobId(long ripJobId) {
        this.ripJobId = ripJobId;
    }

    public double getX() {
        return x;
    }

    public void setX(double x) {
        this.x = x;
    }

    public double getY() {
        return y;
    }

    public void setY(double y) {
        this.y = y;
    }
}
