/*
 * Encodes bytes written to it as Base64 on the wrapped stream, holding up to two bytes until a
 * three-byte group can go out as four characters. A CRLF follows every 19 groups, giving
 * 76-character lines. flush pads one or two leftover bytes with '=' and always ends the line with
 * CRLF.
 */
package org.dratedor.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class Base64OutputStream extends FilterOutputStream {
    public static final String base64 =
	    "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    private static final char[] base64Char = base64.toCharArray();

    /**
     * byteCount is the number of bytes in the current group, 0 to 2 between calls; pos counts
     * groups on the current output line.
     */
    private int byteCount, pos;
    private int byte0, byte1;

    public Base64OutputStream(OutputStream out) {
        super(out);
    }

    public void write(byte buf[]) throws IOException {
        write(buf, 0, buf.length);
    }

    public void write(byte buf[], int off, int len) throws IOException {
        // Masking with 0xff turns negative bytes into 0..255 so the unsigned shifts below index
        // the alphabet correctly.
        for (--len; len >=0 ; --len)
            write(buf[off++] & 0xff);
    }

    public void write(int b) throws IOException {
        switch(++byteCount) {
            case 1:
                byte0 = b;
                break;
            case 2:
                byte1 = b;
                break;
            case 3:
                // Example: bytes 77, 97, 110 give indexes 19, 22, 5, 46 and write "TWFu".
                out.write(base64Char[byte0>>>2]);
                out.write(base64Char[((byte0 & 0x03)<< 4) | (byte1>>> 4)]);
                out.write(base64Char[((byte1 & 0x0F)<< 2) | (b>>> 6)]);
                out.write(base64Char[b & 0x3f]);
                pos++;
                if (pos >= 19) {
                    out.write('\r');
                    out.write('\n');
                    pos = 0;
                }
                byteCount = 0;
        }
    }

    public void flush() throws IOException {
        switch (byteCount) {
            case 1: // we had one byte left
                // Example: a single leftover byte 77 gives indexes 19 and 16 and is written as
                // "TQ==".
                out.write(base64Char[byte0 >>> 2]);
                out.write(base64Char[(byte0 & 0x03)<< 4]);
                out.write('=');
                out.write('=');
                break;
            case 2: // we had two bytes left
                out.write(base64Char[byte0 >>> 2]);
                out.write(base64Char[((byte0 & 0x03)<< 4) | byte1>>> 4]);
                out.write(base64Char[(byte1 & 0x0F)<< 2]);
                out.write('=');
                break;
        }
        out.write('\r');
        out.write('\n');
        pos = 0;
        byteCount = 0;

        super.flush();
    }
}
