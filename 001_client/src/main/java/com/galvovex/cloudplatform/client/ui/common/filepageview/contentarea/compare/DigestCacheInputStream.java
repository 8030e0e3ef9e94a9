package com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.compare;

import com.galvovex.cloudplatform.client.common.util.Util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * Passes a downloaded digest file through to its reader while writing the same bytes to a cache
 * file. The bytes go to a temporary file beside the cache file; on close the rest of the download
 * is read into it too, and only a complete copy is moved to the cache path. A failing download
 * leaves no cache file; a failing cache write only stops the caching.
 */
class DigestCacheInputStream extends FilterInputStream {
    private final Path cacheFile;
    private Path tempFile;
    private OutputStream cacheOut;
    private boolean closed;

    DigestCacheInputStream(InputStream in, Path cacheFile) {
        super(in);
        this.cacheFile = cacheFile;
        try {
            Files.createDirectories(cacheFile.getParent());
            // The temp file sits in the cache directory, so the final move stays within one
            // directory and can be atomic.
            tempFile = Files.createTempFile(cacheFile.getParent(), cacheFile.getFileName().toString(), ".tmp");
            cacheOut = Files.newOutputStream(tempFile);
        } catch (IOException e) {
            Util.getLogger("DigestCache").warning("Cannot cache digest file " + cacheFile + ": " + e);
            // With cacheOut null the stream keeps working as a plain pass-through.
            discardCache();
        }
    }

    @Override
    public int read() throws IOException {
        int b;
        try {
            // A failed read means the copy would be incomplete, so the temp file is deleted before
            // the error goes to the reader.
            b = in.read();
        } catch (IOException e) {
            discardCache();
            throw e;
        }
        if (b != -1) {
            // A failing cache write is logged and stops caching, but the reader still gets the
            // byte.
            writeToCache(new byte[] { (byte) b }, 0, 1);
        }
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int n;
        try {
            n = in.read(b, off, len);
        } catch (IOException e) {
            discardCache();
            throw e;
        }
        if (n > 0) {
            writeToCache(b, off, n);
        }
        return n;
    }

    /**
     * Skipped bytes are read, so that they reach the cache too.
     */
    @Override
    public long skip(long n) throws IOException {
        byte[] buf = new byte[8192];
        long skipped = 0;
        while (skipped < n) {
            // Goes through this class's read, so skipped bytes are cached too.
            int count = read(buf, 0, (int) Math.min(buf.length, n - skipped));
            if (count < 0) {
                break;
            }
            skipped += count;
        }
        return skipped;
    }

    @Override
    public boolean markSupported() {
        // Unsupported because bytes read again after a reset would be written to the cache twice.
        return false;
    }

    @Override
    public synchronized void mark(int readlimit) {
    }

    @Override
    public synchronized void reset() throws IOException {
        throw new IOException("mark/reset not supported");
    }

    @Override
    public void close() throws IOException {
        // A second close does nothing, including closing the wrapped stream.
        if (closed) {
            return;
        }
        closed = true;
        try {
            if (cacheOut != null) {
                // The reader may stop after the header: the rest is read so the cache holds the
                // whole file.
                byte[] buf = new byte[8192];
                // A failed cache write sets cacheOut to null, which stops the draining early.
                while (cacheOut != null && read(buf, 0, buf.length) != -1) {
                }
                if (cacheOut != null) {
                    // Closed before the move, so every byte is on disk when the cache file
                    // appears.
                    cacheOut.close();
                    cacheOut = null;
                    moveToCache();
                }
            }
        } catch (IOException e) {
            discardCache();
            Util.getLogger("DigestCache").warning("Digest file not cached " + cacheFile + ": " + e);
        } finally {
            // The wrapped stream is closed in every case, even when draining or moving fails.
            in.close();
        }
    }

    private void writeToCache(byte[] b, int off, int len) {
        if (cacheOut == null) {
            return;
        }
        try {
            cacheOut.write(b, off, len);
        } catch (IOException e) {
            Util.getLogger("DigestCache").warning("Cannot cache digest file " + cacheFile + ": " + e);
            discardCache();
        }
    }

    private void moveToCache() throws IOException {
        try {
            // An atomic move means no one sees a half-written cache file. REPLACE_EXISTING
            // overwrites an older copy.
            Files.move(tempFile, cacheFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(tempFile, cacheFile, StandardCopyOption.REPLACE_EXISTING);
        }
        // The temp file is gone after the move, so a later discardCache must not touch it. If the
        // move throws, tempFile stays set and is deleted.
        tempFile = null;
    }

    /**
     * Can be called repeatedly. Cleanup errors are ignored because caching is optional.
     */
    private void discardCache() {
        if (cacheOut != null) {
            try {
                cacheOut.close();
            } catch (IOException ignored) {
            }
            cacheOut = null;
        }
        if (tempFile != null) {
            try {
                Files.deleteIfExists(tempFile);
            } catch (IOException ignored) {
            }
            tempFile = null;
        }
    }
}
