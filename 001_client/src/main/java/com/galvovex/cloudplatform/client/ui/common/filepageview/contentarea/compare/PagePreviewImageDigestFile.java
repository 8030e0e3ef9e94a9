/*
 * Holds the header of a page preview digest: image width and height, a 16-byte whole-image hash
 * and an 8-byte perceptual hash, read from a stream by readHeaderFromStream. imagePHashDistance
 * compares the perceptual hashes of two headers bit by bit and scales the result to the range 0 to
 * 1.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.compare;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

class PagePreviewImageDigestFile {
    private int width;
    private int height;
    private byte[] wholeImageHash = new byte[16];
    private byte[] wholeImagePHash = new byte[8];

    /**
     * Reads exactly 32 bytes: two big-endian ints, then the 16-byte and 8-byte hashes. Any
     * IOException, including a stream that ends early, yields null. Closing the DataInputStream
     * also closes the caller's stream.
     */
    public static PagePreviewImageDigestFile readHeaderFromStream(InputStream stream) {
        try (DataInputStream dataInput = new DataInputStream(stream)) {
            PagePreviewImageDigestFile header = new PagePreviewImageDigestFile();
            header.width = dataInput.readInt();
            header.height = dataInput.readInt();
            dataInput.readFully(header.wholeImageHash);
            dataInput.readFully(header.wholeImagePHash);
            return header;
        } catch (IOException e) {
            return null;
        }
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * 计算当前图片和目标图片的pHash汉明距离
     * @return 汉明距离与pHash位数的比值，使得该值在0~1之间
     */
    public double imagePHashDistance(PagePreviewImageDigestFile other) {
        // 64.0 is the 8 hash bytes times 8 bits; for example, 16 differing bits give 0.25.
        return hammingDistance(this.wholeImagePHash, other.wholeImagePHash) / 64.0;
    }

    /**
     * 计算两个哈希值的汉明距离
     */
    private int hammingDistance(byte[] hash1, byte[] hash2) {
        int count = 0;
        // Bytes are masked to unsigned values and XORed so that bitCount counts the differing
        // bits; for example, 0x0F against 0x00 adds 4. hash2 must be at least as long as hash1.
        for (int i = 0; i < hash1.length; i++) {
            int p1 = hash1[i] & 0xFF;
            int p2 = hash2[i] & 0xFF;
            if (p1 != p2) {
                count += Integer.bitCount(p1 ^ p2);
            }
        }
        return count;
    }
}
