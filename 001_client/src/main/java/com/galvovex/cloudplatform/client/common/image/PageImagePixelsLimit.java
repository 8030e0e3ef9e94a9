/*
 * Size modifier that switches very large images to the holder's downgrade file, which is loaded at
 * its own size.
 */
package com.galvovex.cloudplatform.client.common.image;

import java.nio.file.Path;

public class PageImagePixelsLimit implements LoadImageSizeModifier {
    /**
     * The default limit is 50*1024*1024, or 52,428,800 pixels; an 8000x8000 image, at 64,000,000
     * pixels, is over it.
     */
    private int maxPixelsCount=50*1024*1024;

    public PageImagePixelsLimit() {
    }

    public PageImagePixelsLimit(int maxPixelsCount) {
        this.maxPixelsCount = maxPixelsCount;
    }

    @Override
    public LoadImageSize getLoadImageSize(AbstractImageHolder imageHolder, int imageWidth, int imageHeight) {
        if ( imageWidth * imageHeight > maxPixelsCount ) {
            Path imgFile = imageHolder.getDowngradeImageFile();
            return new LoadImageSize(0, 0, imgFile);
        }
        return null;
    }
}
