/*
 * Reads line-oriented input through a 128 KiB buffer and splits it into parts at boundary lines.
 * findEol scans from off to the next newline, refilling the buffer when needed, and sets state: OK
 * for an ordinary line, EOP for the boundary, EOF for the boundary plus '--', EOM at end of input.
 * The line readers and read methods return data only while state is OK and stop with null or -1 at
 * a boundary. hasMoreParts then skips to the line after the next boundary.
 */
package org.dratedor.io;

import dalviro.mailer.CharacterSet;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class MimeInputStream extends FilterInputStream {
    /**
     * boundary holds the boundary bytes followed by two '-' bytes.
     */
    private byte buf[], boundary[];
    // size is the total size of valid data in the buffer
    // off is the current offset in the buffer
    // eol is the position of the current (virtual) end of line
    private int size, eol, off;
    // parser state (OK, end of part, end of file, end of input)
    private int state;
    /**
     * isContinuation marks that a read stopped inside a line, so the remainder of that line skips
     * dot stripping.
     */
    private boolean isContinuation, stripLeadingDots;
    /**
     * A line longer than bufsize cannot be buffered and makes findEol throw.
     */
    private static final int OK = 0, EOP = 1, EOF = 2, EOM = 3, bufsize = 131072;
    public static int getBufferSize() { return bufsize; }

    // Constructor used when boundary is known
    public MimeInputStream(InputStream in, String bound, boolean strip) {
        super(in);
        buf = new byte[bufsize];
        setBoundary(bound);
        isContinuation = false;
        stripLeadingDots = strip;
    }

    public MimeInputStream(InputStream in, String bound) {
        this(in, bound, false);
    }

    // Constructor used when boundary is unknown
    public MimeInputStream(InputStream in) {
        this(in, "~&^#DummyBoundary)(#Q$%)(Q#", false);
    }

    public void setBoundary(String bound) {
        byte boundbytes[];
        boundbytes = bound.getBytes();
        boundary = new byte[boundbytes.length + 2];
        System.arraycopy(boundbytes, 0, boundary, 0, boundbytes.length);
        boundary[boundbytes.length] = '-';
        boundary[boundbytes.length + 1] = '-';
        state = OK;
        if (bound.equals(".")) off = eol + 1;
        isContinuation = false;
    }

    public boolean hasMoreParts() throws IOException {
        if (state == EOF) return false;
        // Skips each line through the next boundary line or end of input; only EOP means another
        // part follows.
        do {
            findEol();
            off = eol + 1;
        } while (state == OK);
        boolean res = state == EOP;
        if (res) state = OK;
        isContinuation = false;
        return res;
    }

    private void findEol() throws IOException {
        int boundLen, i, s;
        int eol = off;
        byte buf[] = this.buf;
        int size = Math.min(buf.length, this.size);
        i = 0;
        boundLen = boundary.length;
        for (;;) {
            if (eol < size) {
                if (buf[eol] == '\n') {
                    // '\r' bytes are skipped during matching. Example with boundary "--b":
                    // "--b\r\n" ends with i = 3 for EOP, and "--b--\r\n" ends with i = 5 for EOF.
                    // A boundary of at most two bytes, such as ".", never gives EOF.
                    if (i == boundLen - 2) {
                        state = EOP;
                    } else if (i == boundLen && boundLen > 4) {
                        state = EOF;
                    } else {
                        state = OK;
                    }
                    break;
                }

                if (i >= 0) {
                    if (i < boundLen && buf[eol] == boundary[i]) {
                        i++;
                    } else if (buf[eol] != '\r') {
                        i = -1;
                    }
                }
                eol++;
                continue;
            }

            // We couldn't find the end of the line
            // so read more data: move leftover to
            // the start of the array first
            s = size - off;
            // i survives the refill because the scanned bytes are moved rather than rescanned;
            // scanning resumes at s.
            if (s > 0) {
                System.arraycopy(buf, off, buf, 0, s);
            } else s = 0;
            if (s >= bufsize) throw new IOException("Line exceeds buffer size");
            size = in.read(buf, s, bufsize - s);
            off = 0;
            eol = s;
            if (size != -1) {
                size += s;
                this.size = size;
                continue;
            }
            // The unterminated tail stays between off and eol for readByteLine.
            state = EOM;
            this.size = size;
            break;
        }
        this.eol = eol;
    }

    public String readLine() throws IOException {
        String s = null;
        byte b[];
        b = readByteLine();
        if (b != null)
            s = new String(b);

        return s;
    }

    public String readLine(CharacterSet set) throws IOException {
        String s = null;
        byte b[];
        b = readByteLine();
        if (b != null) {
            // Bytes the set cannot translate fall back to the platform default charset.
            try {
                s = set.translateString(b);
            }
            catch (UnsupportedEncodingException x) {
                s = new String(b);
            }
            catch (IllegalArgumentException xx) {
                s = new String(b);
            }
        }

        return s;
    }

    public byte[] readByteLine() throws IOException {
        int len;
        byte res[];
        if (state == EOF) return null;
        findEol();
        len = eol - off;
        // A boundary is not consumed, so later calls return null until hasMoreParts moves past it.
        if (state == EOP || state == EOF || (state == EOM && len == 0)) {
            return null;
        }
        // Drops the '\r' of a CRLF ending.
        if (eol > 0 && buf[eol - 1] == '\r') len--;
        res = new byte[len];
        System.arraycopy(buf, off, res, 0, len);
        off = eol + 1;
        return res;
    }

    public int readLines(byte buf[]) throws IOException {
        return read(buf, 0, buf.length, false, true);
    }

    public int read(byte buf[]) throws IOException {
        return read(buf, 0, buf.length, true, false);
    }

    public int read(byte buf[], int offset, int length) throws IOException {
        return read(buf, offset, length, true, false);
    }

    private int read(byte buf[], int offset, int length, boolean fullBuffer, boolean isReadLines) throws IOException {
        int len, total = 0;
        while (state == OK && length > 0) {
            if (off == 0 || off > eol) findEol();
            len = eol - off;
            if (state == EOP || state == EOF || (state == EOM && len == 0)) {
                break;
            }

            if (eol > 0 && this.buf[eol - 1] == '\r') len--;
            // Removes one leading '.' per line, undoing dot-stuffing.
            if (!isContinuation && stripLeadingDots) {
                if (len > 0 && this.buf[off] == '.') {
                    off++;
                    len--;
                }
            }
            // The >= keeps a byte free for the appended '\n'. read splits an oversized line into
            // pieces of length - 1 bytes and returns after each piece; readLines leaves the line
            // for a later call.
            if (len >= length) {
                if (!fullBuffer) {
                    break;
                }
                len = length - 1;
                isContinuation = true;
            } else {
                isContinuation = false;
            }
            System.arraycopy(this.buf, off, buf, offset, len);
            off += len;
            if (!isContinuation) {
                // readLines copies lines with no terminator, while read appends '\n'.
                if (!isReadLines) {
                    buf[offset + len] = '\n';
                    len++;
                }
                off = eol + 1;
            }
            offset += len;
            total += len;
            length -= len;
            if (isContinuation) break;
        }
        // Copying nothing yields -1, and this also happens when readLines meets a line that does
        // not fit.
        return total > 0 ? total : -1;
    }

    public int read() throws IOException {
        throw new IOException("Single byte reads are not supported");
    }

    public void close() throws IOException {
        // The wrapped stream is closed only after the closing boundary has been read.
        if (state == EOF) in.close();
    }
}
