/*
 * Wraps a response stream and copies each byte it returns into a memory buffer. At the first
 * end-of-stream read, or on close, the buffer is decoded as UTF-8 and logged once.
 */
package com.galvovex.cloudplatform.client.service;

import com.galvovex.cloudplatform.client.common.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.logging.Logger;

/**
 * Passes a response body through unchanged and logs what was read (as UTF-8 text) once the
 * stream reaches its end or is closed.
 */
class LoggingInputStream extends FilterInputStream {
    private static final Logger logger = Util.getLogger("service");

    /**
     * It is never cleared, so the whole body read so far stays in memory.
     */
    private final ByteArrayOutputStream readBytes = new ByteArrayOutputStream();

    /**
     * Set on the first log, so reaching end of stream and then closing gives a single entry.
     */
    private boolean logged = false;

    LoggingInputStream(InputStream in) {
        super(in);
    }

    @Override
    public int read() throws IOException {
        int b = super.read();
        if (b == -1)
            logReadBytes();
        else
            readBytes.write(b);
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int n = super.read(b, off, len);
        // Only -1 marks the end; a return of 0 neither logs nor buffers anything.
        if (n == -1)
            logReadBytes();
        else if (n > 0)
            readBytes.write(b, off, n);
        return n;
    }

    @Override
    public void close() throws IOException {
        try {
            super.close();
        } finally {
            // Done in finally, so the body is logged even if closing the wrapped stream throws.
            logReadBytes();
        }
    }

    private void logReadBytes() {
        if (!logged) {
            logged = true;
            logger.info("response: " + new String(readBytes.toByteArray(), StandardCharsets.UTF_8));
        }
    }
}
