/*
 * One log entry from a file-processing service, tying a file name and its upload time, user and
 * job id to the time of the report, the pages and message of the error, and a completion flag. It
 * holds data only, with plain getters and setters.
 */
package com.galvovex.mrp.web.jsonEntity.proof;

import java.util.Calendar;

/**
 * 文件处理服务的运行日志（警告）记录。
 */
public class FileProcessInfoJson {
    private int id;
    private String fileName;
    /** 服务名，见 ServiceType */
    private String serviceName;
    /**
     * reportTime and uploadTime are stored and returned as the same Calendar objects, so mutating
     * a returned value changes this record.
     */
    private Calendar reportTime;
    private Calendar uploadTime;
    private String uploadUser;
    /**
     * The affected pages are held as one string; its format is not parsed or checked here.
     */
    private String errorPages;
    private String errorMsg;
    /**
     * Boxed, so it can stay null when unset, unlike the primitive id and correctFlag, which
     * default to 0.
     */
    private Integer uploadJobId;
    /** 0 表示处理错误，其他值表示已完成 */
    private int correctFlag;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public Calendar getReportTime() {
        return reportTime;
    }

    public void setReportTime(Calendar reportTime) {
        this.reportTime = reportTime;
    }

    public Calendar getUploadTime() {
        return uploadTime;
    }

    public void setUploadTime(Calendar uploadTime) {
        this.uploadTime = uploadTime;
    }

    public String getUploadUser() {
        return uploadUser;
    }

    public void setUploadUser(String uploadUser) {
        this.uploadUser = uploadUser;
    }

    public String getErrorPages() {
        return errorPages;
    }

    public void setErrorPages(String errorPages) {
        this.errorPages = errorPages;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public Integer getUploadJobId() {
        return uploadJobId;
    }

    public void setUploadJobId(Integer uploadJobId) {
        this.uploadJobId = uploadJobId;
    }

    /**
     * Returns 0 both for a processing error and when the flag was never set, because the field is
     * a primitive int; a record built without calling setCorrectFlag therefore reads as an error.
     */
    public int getCorrectFlag() {
        return correctFlag;
    }

    public void setCorrectFlag(int correctFlag) {
        this.correctFlag = correctFlag;
    }
}
