/*
 * Describes one fixed-size slice of an upload file, running from startOffset for pieceSize bytes,
 * together with its retry and progress bookkeeping. getPieceInputStream opens a fresh stream over
 * just that slice; the stream hashes bytes with MD5 as they pass and stores the 16-byte digest on
 * the piece once the last byte is read. getPieceMD5InputStream serves that stored digest, so it
 * yields nothing until a piece stream has been read to the end. Returning the state to WAITING
 * drops the digest and the transferred count, so a retry recomputes both.
 */
package com.galvovex.cloudplatform.client.ui.publisher.collect;

import com.galvovex.cloudplatform.client.ui.common.tasklist.task.upload.UploadTaskResource;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FilePiece {

    public enum PieceState {
        WAITING, UPLOADING, UPLOADED
    }

    private final UploadTaskResource resource;
    private final int pieceIndex;
    private final long startOffset;
    private final int pieceSize;
    /**
     * Reached only through the synchronized accessors, so a digest stored by the piece stream is
     * visible to a digest stream read on another thread.
     */
    private byte[] md5Digest;

    /**
     * Every read re-checks the stored digest: before the digest exists, the stream reports end of
     * data and zero available bytes. curPos never resets, so one instance yields the digest only
     * once.
     */
    private class DigestInputStream extends InputStream {

        private int curPos = 0;

        @Override
        public int read() throws IOException {
            byte[] digest = FilePiece.this.getMd5Digest();
            if (digest != null && curPos < 16) {
                // Masking maps the signed byte into 0..255, so a digest byte of -1 comes back as
                // 255 rather than looking like end of stream.
                return digest[curPos++] & 0xFF;
            }
            return -1;
        }

        public int read(byte[] b) throws IOException {
            return read(b, 0, b.length);
        }

        public int read(byte[] b, int off, int len) throws IOException {
            byte[] digest = FilePiece.this.getMd5Digest();
            if (digest != null && curPos < 16) {
                // For example, curPos 10 and a 16-byte request copy six bytes and leave curPos at
                // 16.
                len = Math.min(len, 16 - curPos);
                System.arraycopy(digest, curPos, b, off, len);
                curPos += len;
                return len;
            }
            return -1;
        }

        @Override
        public int available() throws IOException {
            byte[] digest = FilePiece.this.getMd5Digest();
            if (digest == null) return 0;
            else return 16 - curPos;
        }
    }

    /**
     * Each instance opens its own RandomAccessFile at startOffset, so the caller must close it to
     * release the file.
     */
    private class PieceInputStream extends InputStream {

        private RandomAccessFile raf;
        private int readCount;
        private MessageDigest digest;

        public PieceInputStream() throws IOException {
            raf = new RandomAccessFile(resource.getFile(), "r");
            raf.seek(startOffset);
            try {
                digest = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException e) {
                throw new java.io.IOException(e);
            }
        }

        @Override
        public int read() throws IOException {
            if (readCount >= pieceSize) return -1;
            int r = raf.read();
            if (r != -1) {
                readCount++;
                digest.update((byte) r);
                // Clearing digest is safe because the guard above returns -1 before digest is
                // touched again; if the file ends short of pieceSize, no digest is ever stored.
                if (readCount == pieceSize) {
                    setMd5Digest(digest.digest());
                    digest = null;
                }
            }
            return r;
        }

        public int read(byte[] b) throws IOException {
            return read(b, 0, b.length);
        }

        public int read(byte[] b, int off, int len) throws IOException {
            if (readCount >= pieceSize) return -1;
            // For example, pieceSize 1000 with 900 bytes already read caps a 4096-byte request at
            // 100, keeping reads inside this slice.
            len = Math.min(len, pieceSize - readCount);
            int r = raf.read(b, off, len);
            if (r > 0) {
                readCount += r;
                digest.update(b, off, r);
                if (readCount == pieceSize) {
                    setMd5Digest(digest.digest());
                    digest = null;
                }
            }
            return r;
        }

        @Override
        public int available() throws IOException {
            return pieceSize - readCount;
        }

        @Override
        public void close() throws IOException {
            raf.close();
        }

        public long skip(long n) throws IOException {
            return raf.skipBytes((int) n);
        }
    }

    private int failCount = 0;
    private boolean failed;
    private byte[] xorMask;
    private PieceState state = PieceState.WAITING;
    private long transfered;

    public FilePiece(UploadTaskResource resource, int pieceIndex, long startOffset, int pieceSize) {
        this.resource = resource;
        this.pieceIndex = pieceIndex;
        this.startOffset = startOffset;
        this.pieceSize = pieceSize;
    }

    public void setXorMask(byte[] xorMask) {
        this.xorMask = xorMask;
    }

    public byte[] getXorMask() {
        return xorMask;
    }

    public int getFailCount() {
        return failCount;
    }

    public synchronized void increaseTransfered(long size) {
        transfered += size;
    }

    public int getPieceIndex() {
        return pieceIndex;
    }

    public long getStartOffset() {
        return startOffset;
    }

    public int getPieceSize() {
        return pieceSize;
    }

    public InputStream getPieceInputStream() throws IOException {
        return new PieceInputStream();
    }

    public InputStream getPieceMD5InputStream() {
        return new DigestInputStream();
    }

    private synchronized byte[] getMd5Digest() {
        return md5Digest;
    }

    private synchronized void setMd5Digest(byte[] md5Digest) {
        this.md5Digest = md5Digest;
    }

    /**
     * With a limit of 3, the first two calls return false, and the third latches failed and
     * returns true.
     */
    public synchronized boolean increaseFailCount(int maxFailCount) {
        failCount++;
        if (failCount >= maxFailCount)
            failed = true;
        return failed;
    }

    public boolean failed() {
        return failed;
    }

    public synchronized PieceState getState() {
        return state;
    }

    public synchronized void setState(PieceState state) {
        this.state = state;
        if (state == PieceState.WAITING) {
            transfered = 0;
            md5Digest = null;
        }
    }

    public long getTransfered() {
        return transfered;
    }

    public void reset() {
        transfered = 0;
        md5Digest = null;
        failCount = 0;
        state = PieceState.WAITING;
    }
}
