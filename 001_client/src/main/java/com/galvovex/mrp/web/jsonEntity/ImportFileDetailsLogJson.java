/*
 * A per-file detail line of an import log: an upload status code, a creation time, a node type
 * name, the file name, a component name, a message, the file path and the folder name. Every field
 * is a plain value with a pass-through getter and setter. No field here links the line to a book
 * log entry by id.
 */
package com.galvovex.mrp.web.jsonEntity;

import java.util.Calendar;

public class ImportFileDetailsLogJson {

    /**
     * An int code that reads 0 when unset; its values are not defined in this class.
     */
    private int uploadStatus;
    private Calendar createTime;
    private String nodeTypeName;
    private String uploadFileName;
    private String componentName;
    private String message;
    /**
     * Path and folder are separate strings; nothing checks that the path lies in the folder.
     */
    private String filePath;
    private String folderName;

    public int getUploadStatus() {
        return uploadStatus;
    }

    public void setUploadStatus(int uploadStatus) {
        this.uploadStatus = uploadStatus;
    }

    public Calendar getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Calendar createTime) {
        this.createTime = createTime;
    }

    public String getNodeTypeName() {
        return nodeTypeName;
    }

    public void setNodeTypeName(String nodeTypeName) {
        this.nodeTypeName = nodeTypeName;
    }

    public String getUploadFileName() {
        return uploadFileName;
    }

    public void setUploadFileName(String uploadFileName) {
        this.uploadFileName = uploadFileName;
    }

    public String getComponentName() {
        return componentName;
    }

    public void setComponentName(String componentName) {
        this.componentName = componentName;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFolderName() {
        return folderName;
    }

    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }
}
