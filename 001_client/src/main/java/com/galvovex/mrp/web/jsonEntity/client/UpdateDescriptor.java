package com.galvovex.mrp.web.jsonEntity.client;

import java.util.List;

/**
 * Client build published on the update server: its build number and the tree of its files.
 */
public class UpdateDescriptor {
    /**
     * buildNumber is a long. Absent, it reads as 0.
     */
    private long buildNumber;
    /**
     * Top level of the file tree. Null when the JSON lacks it.
     */
    private List<UpdateEntry> entries;

    public long getBuildNumber() {
        return buildNumber;
    }

    public void setBuildNumber(long buildNumber) {
        this.buildNumber = buildNumber;
    }

    public List<UpdateEntry> getEntries() {
        return entries;
    }

    public void setEntries(List<UpdateEntry> entries) {
        this.entries = entries;
    }
}
