package com.galvovex.cloudplatform.client.update;

/**
 * One entry of the release notes: a version and the name of its note page under /html.
 */
public class ReleaseNote {
    /**
     * There are no setters, so both fields stay null unless filled by reflection.
     */
    private String version;
    private String fileName;

    public String getVersion() {
        return version;
    }

    public String getFileName() {
        return fileName;
    }
}
