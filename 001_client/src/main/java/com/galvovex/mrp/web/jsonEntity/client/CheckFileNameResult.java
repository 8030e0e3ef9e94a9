package com.galvovex.mrp.web.jsonEntity.client;

import java.util.List;
import java.util.Map;

/**
 * Answer of the same-name check before an upload. sameFileInfos maps a file name to its
 * SameFileInfo written as JSON.
 */
public class CheckFileNameResult {
    /**
     * This is null, not empty, when the key is absent.
     */
    private List<String> existPaths;
    private boolean printerDeleteOtherFile;
    /**
     * Each value is JSON text that needs a second parse into SameFileInfo, because the outer
     * mapper leaves it as a plain string.
     */
    private Map<String, String> sameFileInfos;

    public List<String> getExistPaths() {
        return existPaths;
    }

    public void setExistPaths(List<String> existPaths) {
        this.existPaths = existPaths;
    }

    public boolean isPrinterDeleteOtherFile() {
        return printerDeleteOtherFile;
    }

    public void setPrinterDeleteOtherFile(boolean printerDeleteOtherFile) {
        this.printerDeleteOtherFile = printerDeleteOtherFile;
    }

    public Map<String, String> getSameFileInfos() {
        return sameFileInfos;
    }

    public void setSameFileInfos(Map<String, String> sameFileInfos) {
        this.sameFileInfos = sameFileInfos;
    }
}
