/*
 * Size modifier that caps decoding at a fixed width and height box for any image that exceeds it
 * in either direction; smaller images load at full size.
 */
package com.galvovex.cloudplatform.client.common.image;

public class ImageDimensionLimit implements LoadImageSizeModifier {
    private int maxWidth, maxHeight;

    public ImageDimensionLimit(int maxWidth, int maxHeight) {
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
    }

    @Override
    public LoadImageSize getLoadImageSize(AbstractImageHolder imageHolder, int imageWidth, int imageHeight) {
        // Exceeding in one direction is enough, and the ratio is kept, so a 4000x1000 image under
        // a 1000x1000 limit loads as 1000x250.
        if ( imageWidth > maxWidth || imageHeight > maxHeight )
            return new LoadImageSize(maxWidth, maxHeight, null);
        return null;
    }
}
