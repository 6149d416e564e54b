/*
 * Exposes at most size bytes of the wrapped stream. The count goes down as bytes are read, and end
 * of input is reported once it reaches zero or the wrapped stream ends.
 */
package org.dratedor.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class SegmentInputStream extends FilterInputStream {
    private int size;
    public SegmentInputStream(InputStream in, int size) {
        super(in);
        this.size = size;
    }
    /**
     * Reports the remaining count, not what the wrapped stream can supply.
     */
    public int available() {
        return size;
    }
    public int read() throws IOException {
        if (size == 0)
            return -1;
        size--;
        return in.read();
    }
    public int read(byte buf[]) throws IOException {
        return read(buf, 0, buf.length);
    }

    public int read(byte buf[], int off, int len) throws IOException {
        if (size == 0) return -1;
        if (len > size) len = size;
        int r = in.read(buf, off, len);
        if (r == -1) {
            size = 0;
            return -1;
        } else {
            size -= r;
            return r;
        }
    }

    /**
     * Leaves the wrapped stream open.
     */
    public void close() throws IOException {
    }
}
