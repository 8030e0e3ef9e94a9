/*
 * Image holder whose file is the local copy of a URL as provided by WebResourceCache.
 */
package com.galvovex.cloudplatform.client.common.image;

import com.galvovex.cloudplatform.client.common.util.WebResourceCache;

import java.io.IOException;
import java.nio.file.Path;

public class UrlImageHolder extends AbstractImageHolder {
    private String url;

    public UrlImageHolder(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    @Override
    protected Path getImageFile() {
        // A null or empty URL, or a cache failure, gives null, which the load manager turns into
        // the error image and LOAD_FAILED.
        if (url != null && !url.equals("")) {
            try {
                return WebResourceCache.getInstance().getResourceFile(url);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }
}
