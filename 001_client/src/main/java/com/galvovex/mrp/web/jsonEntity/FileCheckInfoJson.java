/*
 * Holds two string-keyed maps side by side, one to local File objects and one to string check
 * details. Nothing here ties their keys together.
 */
package com.galvovex.mrp.web.jsonEntity;

import java.io.File;
import java.util.Map;

public class FileCheckInfoJson {

    private Map<String, File> fileMap;
    private Map<String, String> finalFileCheckInfo;

    public Map<String, File> getFileMap() {
        return fileMap;
    }

    public void setFileMap(Map<String, File> fileMap) {
        this.fileMap = fileMap;
    }

    public Map<String, String> getFinalFileCheckInfo() {
        return finalFileCheckInfo;
    }

    public void setFinalFileCheckInfo(Map<String, String> finalFileCheckInfo) {
        this.finalFileCheckInfo = finalFileCheckInfo;
    }
}
