/*
 * Reads pixels from an image through a native loader, caching a block of blockRowCount full rows
 * as packed 3-byte RGB. It reloads only when a requested row falls outside the cached block. Both
 * getRGB forms share that cache, and close and finalize release the loader through dispose.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.pagecompare;

import com.galvovex.cloudplatform.client.common.image.NativeImageLoaderManager;
import com.galvovex.cloudplatform.client.common.image.NativeImageLoaderWrapper;

class NativeImagePixelReader implements AutoCloseable {
    private NativeImageLoaderWrapper nativeImageLoader;
    /**
     * MIN_VALUE makes the first request for any non-negative row load a block.
     */
    private int curRowIndex = Integer.MIN_VALUE;
    private byte[] buffer;
    private int blockRowCount;
    private int imageWidth;
    private int imageHeight;

    public NativeImagePixelReader(String imageFilePath, int blockRowCount) {
        nativeImageLoader = NativeImageLoaderManager.getInstance().getImageLoader(imageFilePath);
        int[] imageDimension = nativeImageLoader.getImageLoader().getImageDimension();
        imageWidth = imageDimension[0];
        imageHeight = imageDimension[1];
        buffer = new byte[imageWidth * blockRowCount * 3];
        this.blockRowCount = blockRowCount;
    }

    @Override
    protected void finalize() {
        dispose();
    }

    public void dispose() {
        nativeImageLoader.dispose();
    }

    public void getRGB(int x, int y, byte[] rgb) {
        if (y < curRowIndex || y >= curRowIndex + blockRowCount) {
            // The last block is clamped to the rows that are left; for example, height 10, block 4
            // and y 8 load 2 rows.
            int h = Math.min(blockRowCount, imageHeight - y);
            nativeImageLoader.getImageLoader().getImageRegionBytes(0, y, imageWidth, h, buffer);
            curRowIndex = y;
        }
        // Three bytes per pixel, row-major within the block. For example, width 100, row 1 of the
        // block and x 5 give offset 315.
        int offset = ((y - curRowIndex) * imageWidth + x) * 3;

        rgb[0] = buffer[offset];
        rgb[1] = buffer[offset + 1];
        rgb[2] = buffer[offset + 2];
    }

    public int getRGB(int x, int y) {
        if (y < curRowIndex || y >= curRowIndex + blockRowCount) {
            int h = Math.min(blockRowCount, imageHeight - y);
            nativeImageLoader.getImageLoader().getImageRegionBytes(0, y, imageWidth, h, buffer);
            curRowIndex = y;
        }
        int offset = ((y - curRowIndex) * imageWidth + x) * 3;

        // Packs the pixel as opaque ARGB, with the buffer's first byte as red.
        return (buffer[offset + 2] & 0xff)
                | ((buffer[offset + 1] & 0xff) << 8)
                | ((buffer[offset] & 0xff) << 16)
                | 0xff000000;
    }

    @Override
    public void close() {
        dispose();
    }
}
