package com.galvovex.mrp.web.jsonEntity.client;

import java.util.List;

/**
 * A file or folder of a client build. sig is the hex SHA1withRSA signature of a file.
 */
public class UpdateEntry {
    /**
     * name is a single path element. A full path is built by walking the entries tree.
     */
    private String name;
    private boolean folder;
    /**
     * Only meaningful when folder is true. A file entry carries sig instead.
     */
    private List<UpdateEntry> entries;
    /**
     * sig is a hex SHA1withRSA signature and applies to files only. Folders have none to check.
     */
    private String sig;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isFolder() {
        return folder;
    }

    public void setFolder(boolean folder) {
        this.folder = folder;
    }

    public List<UpdateEntry> getEntries() {
        return entries;
    }

    public void setEntries(List<UpdateEntry> entries) {
        this.entries = entries;
    }

    public String getSig() {
        return sig;
    }

    public void setSig(String sig) {
        this.sig = sig;
    }
}
