package com.galvovex.cloudplatform.client.common.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes everything to two streams: the main one and a copy (for instance a debug log file).
 * Flushing and closing act on both.
 */
public class TeeOutputStream extends FilterOutputStream {
    private final OutputStream branch;

    public TeeOutputStream(OutputStream out, OutputStream branch) {
        super(out);
        this.branch = branch;
    }

    @Override
    public synchronized void write(int b) throws IOException {
        out.write(b);
        branch.write(b);
    }

    @Override
    public synchronized void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
        branch.write(b, off, len);
    }

    @Override
    public synchronized void flush() throws IOException {
        out.flush();
        branch.flush();
    }

    @Override
    public void close() throws IOException {
        try {
            super.close();
        } finally {
            branch.close();
        }
    }
}
