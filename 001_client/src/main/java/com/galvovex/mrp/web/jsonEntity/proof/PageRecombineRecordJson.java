/*
 * Records one submitted page recombination: which kinds of change it contains, a detail text, its
 * processing status, and when and by whom it was submitted.
 */
package com.galvovex.mrp.web.jsonEntity.proof;

import java.util.Calendar;

/**
 * 页面重组（替换、插入、删除、调整页序、合并文件）记录。
 */
public class PageRecombineRecordJson {
    /** 修改类型的位标志：1 替换页，2 插入页，4 删除页，8 调整页序，0x80 合并文件 */
    private int pageModifyTypes;
    private String detail;
    /** 处理状态，取值见 FileProcessStatus */
    private int processStatus;
    private Calendar submitTime;
    private String userName;

    /**
     * Several kinds can be set at once, so test each with a bitwise AND; for example, 0x83 is
     * 0x80|2|1 and means a merge with inserted and replaced pages, while (0x83 & 4) == 0 shows no
     * deletion.
     */
    public int getPageModifyTypes() {
        return pageModifyTypes;
    }

    public void setPageModifyTypes(int pageModifyTypes) {
        this.pageModifyTypes = pageModifyTypes;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public int getProcessStatus() {
        return processStatus;
    }

    public void setProcessStatus(int processStatus) {
        this.processStatus = processStatus;
    }

    public Calendar getSubmitTime() {
        return submitTime;
    }

    public void setSubmitTime(Calendar submitTime) {
        this.submitTime = submitTime;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
