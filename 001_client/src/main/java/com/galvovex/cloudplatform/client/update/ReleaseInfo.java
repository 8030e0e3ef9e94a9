package com.galvovex.cloudplatform.client.update;

import com.galvovex.cloudplatform.client.common.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * The client's version and its release notes, read from the classpath resource
 * /update/ReleaseInfo.json.
 */
public class ReleaseInfo {
    private static final String RESOURCE = "/update/ReleaseInfo.json";

    private static ReleaseInfo instance;
    /**
     * This is set before reading, so a missing or unreadable resource is not tried again and null
     * is returned from then on.
     */
    private static boolean loaded = false;

    private String currentVersion;
    private List<ReleaseNote> releaseNotes;

    /**
     * Read once; null when the resource is missing or cannot be read.
     */
    public static synchronized ReleaseInfo getReleaseInfo() {
        if (!loaded) {
            loaded = true;
            // A missing resource gives a null stream rather than an exception.
            try (InputStream input = ReleaseInfo.class.getResourceAsStream(RESOURCE)) {
                if (input != null) {
                    instance = Util.getObjectMapper().readValue(input, ReleaseInfo.class);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return instance;
    }

    public String getCurrentVersion() {
        return currentVersion;
    }

    /**
     * Newest first, as the version combo box lists them.
     */
    public List<ReleaseNote> getReleaseNotes() {
        return releaseNotes;
    }
}
