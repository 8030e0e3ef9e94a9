/*
 * Holds one page for the print process. The RIP job id and page number are fixed at construction.
 * The x and y position, in points, stays 0 until it is set, and PrintProcessInfo writes all four
 * values.
 */
package com.galvovex.cloudplatform.client.ui.common.print;

/**
 * 打印进程输入信息中的一项: 一个已RIP的页面及其在纸张上的位置
 */
class PrintProcessItem {
    /**
     * RIP任务ID
     */
    private final long ripJobId;
    /**
     * 页码
     */
    private final int pageNo;
    /**
     * 水平位置, 单位为Pt
     */
    private double x;
    /**
     * 垂直位置, 单位为Pt
     */
    private double y;

    PrintProcessItem(long ripJobId, int pageNo) {
        this.ripJobId = ripJobId;
        this.pageNo = pageNo;
    }

    public long getRipJobId() {
        return ripJobId;
    }

    public int getPageNo() {
        return pageNo;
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
