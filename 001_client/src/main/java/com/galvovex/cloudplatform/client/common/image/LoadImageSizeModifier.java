/*
 * Lets a holder change how AsyncFXImageLoadManager decodes a file once the file's pixel size is
 * known. Returning null keeps the full-size load. A result with a file loads that file instead.
 * Otherwise, a positive width and height give a bounding box for a scaled decode.
 */
package com.galvovex.cloudplatform.client.common.image;

import java.nio.file.Path;

public interface LoadImageSizeModifier {
    static class LoadImageSize {
        private int loadImageWidth;
        private int loadImageHeight;
        private Path loadImageFile;

        public LoadImageSize(int loadImageWidth, int loadImageHeight, Path loadImageFile) {
            this.loadImageWidth = loadImageWidth;
            this.loadImageHeight = loadImageHeight;
            this.loadImageFile = loadImageFile;
        }

        public int getLoadImageWidth() {
            return loadImageWidth;
        }

        public int getLoadImageHeight() {
            return loadImageHeight;
        }

        public Path getLoadImageFile() {
            return loadImageFile;
        }
    }

    LoadImageSize getLoadImageSize(AbstractImageHolder imageHolder, int imageWidth, int imageHeight);
}
