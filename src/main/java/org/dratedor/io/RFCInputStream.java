/*
 * Reads dot-terminated message data. Every '\r' is dropped, a '.' after a '\n' is removed, and a
 * line holding only '.' ends the stream, after which reads return -1. The single-byte and block
 * reads share state and done, so line-start tracking carries across calls and between the two.
 * Because state starts as normal, a '.' at the very start of the input is kept.
 */
package org.dratedor.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class RFCInputStream
    extends FilterInputStream
{
    private static final int
        normal = 0,
        startline = 1,
        dotskipped = 2,
        stop = 3;
    private int state;
    private boolean done;

    public RFCInputStream(InputStream in) {
        super(in);
    }
    public int read() throws IOException {
        if (done) return -1;
        int c;
    for (;;) {
        c = in.read();
        switch (c) {
            case '\r':
                continue;
            default:
                break;
        }
        switch (state) {
            case normal:
                break;
            case startline:
                // Example: input "x\r\n..y" yields "x\n.y", while "a\r\n.\r\n" yields "a\n" and
                // then -1.
                if (c == '.') {
                    state = dotskipped;
                    continue;
                }
                break;
            case dotskipped:
                state = normal;
                if (c == '\n') {
                    done = true;
                    return -1;
                }
                return c;
            default:
                continue;
        }
        if (c == '\n') {
            state = startline;
        } else {
            state = normal;
        }
        return c;
      }
    }
    public int read(byte buf[]) throws IOException {
        return read(buf, 0, buf.length);
    }
    /**
     * Filters in place. targ never passes off+i, so output overwrites only bytes already examined.
     * The state carries over between calls. The result is 0 only when size is 0.
     */
    public int read(byte buf[], int off, int size) throws IOException {
        if (done) return -1;
        int res;
        int ch, targ = off;
        // Reads again when every byte of a chunk was dropped, such as a chunk of only '\r'.
        do {
        res = in.read(buf, off, size);
        if (res == -1) {
            done = true;
            return -1;
        }
        for (int i = 0; i < res; ++i) {
            // Bytes 128 to 255 arrive negative here but match no case, so they pass through and
            // are restored by the cast below.
            ch = buf[off + i];
            switch (ch) {
                case '\r':
                    continue;
                default:
                    break;
            }
            switch (state) {
                case normal:
                    break;
                case startline:
                    if (ch == '.') {
                        state = dotskipped;
                        continue;
                    }
                    break;
                case dotskipped:
                    state = normal;
                    if (ch == '\n') {
                        done = true;
                        // Bytes read after the terminator in this chunk are discarded and not
                        // returned by later reads.
                        return targ == off ? -1 : targ - off;
                    }
                    break;
            }
            if (ch == '\n') {
                state = startline;
            } else {
                state = normal;
            }
            buf[targ++] = (byte) ch;
        }
        } while (targ == off && size > 0);
        return targ - off;
    }
    /**
     * Closing does not close the wrapped stream.
     */
    public void close() {}
}
