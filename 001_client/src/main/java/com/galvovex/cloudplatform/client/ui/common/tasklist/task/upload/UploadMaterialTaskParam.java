/*
 * Holds the settings of a material-upload task and round-trips them through a Properties object so
 * the task can be saved and restored. saveProperties writes five string keys and loadProperties
 * parses them back. sameFileInfoMap is set only by the six-argument constructor and is never
 * written, so on an instance built by the no-argument constructor it is still null after a load.
 */
package com.galvovex.cloudplatform.client.ui.common.tasklist.task.upload;

import com.galvovex.cloudplatform.client.ui.common.tasklist.task.TaskParam;

import java.util.Map;
import java.util.Properties;

public class UploadMaterialTaskParam extends TaskParam {

    private long bookId;

    private String componentName;

    private long folderBookFsId;

    private int nodeType;

    private int distributeId;

    private Map<String, String> sameFileInfoMap;

    public UploadMaterialTaskParam() {
    }

    /**
     * Only constructor that sets sameFileInfoMap; the five-argument one leaves it null.
     */
    public UploadMaterialTaskParam(long bookId, String componentName, long folderBookFsId, int nodeType, int distributeId,
            Map<String, String> sameFileInfoMap
                                  ) {
        this.bookId = bookId;
        this.componentName = componentName;
        this.folderBookFsId = folderBookFsId;
        this.nodeType = nodeType;
        this.distributeId = distributeId;
        this.sameFileInfoMap =sameFileInfoMap;
    }

    public UploadMaterialTaskParam(long bookId, String componentName, long folderBookFsId, int nodeType, int distributeId) {
        this.bookId = bookId;
        this.componentName = componentName;
        this.folderBookFsId = folderBookFsId;
        this.nodeType = nodeType;
        this.distributeId = distributeId;
    }

    @Override
    public void saveProperties(Properties prop) {
        prop.setProperty("bookId", String.valueOf(bookId));
        // A null componentName is stored as an empty string, so it loads back as "" rather than
        // null.
        prop.setProperty("componentName", componentName == null ? "" : componentName);
        prop.setProperty("folderBookFsId", String.valueOf(folderBookFsId));
        prop.setProperty("nodeType", String.valueOf(nodeType));
        prop.setProperty("distributeId", String.valueOf(distributeId));
    }

    @Override
    public void loadProperties(Properties prop) {
        // Each numeric key must be present and numeric; a missing key passes null to parseLong or
        // parseInt and throws NumberFormatException.
        bookId = Long.parseLong(prop.getProperty("bookId"));
        componentName = prop.getProperty("componentName");
        folderBookFsId = Long.parseLong(prop.getProperty("folderBookFsId"));
        nodeType = Integer.parseInt(prop.getProperty("nodeType"));
        distributeId = Integer.parseInt(prop.getProperty("distributeId"));
    }

    public long getBookId() {
        return bookId;
    }

    public String getComponentName() {
        return componentName;
    }

    public long getFolderBookFsId() {
        return folderBookFsId;
    }

    public int getNodeType() {
        return nodeType;
    }

    public int getDistributeId() {
        return distributeId;
    }

    public Map<String, String> getSameFileInfoMap() {
        return sameFileInfoMap;
    }
}
