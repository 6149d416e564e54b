/*
 * Writes strings to the wrapped stream. In header mode with a character set, it encodes them
 * through that set's createIsoString; otherwise it uses the platform default charset. The default
 * 7-bit set is replaced by the default 8-bit set before encoding.
 */
package org.dratedor.io;

import dalviro.mailer.CharacterSet;
import dalviro.mailer.CharacterSets;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public class MessageOutputStream extends FilterOutputStream {
    private CharacterSet set7bit = CharacterSets.getDefault7bit();
    private CharacterSet set8bit = CharacterSets.getDefault8bit();
    private CharacterSet set;
    /**
     * Starts true, so every write is a header write until setHeader(false) is called.
     */
    private boolean isHeader = true;

    public MessageOutputStream(OutputStream out, CharacterSet charSet) {
        super(out);
        set = charSet;
    }

    public void write(String data) throws IOException {
        if (isHeader && set != null) {
            try {
                if (set == set7bit) {
                    out.write(set8bit.createIsoString(data));
                }
                else {
                    out.write(set.createIsoString(data));
                }
            }
            catch (UnsupportedEncodingException x) {
                // Clearing the set sends all later header writes to the default-charset path, and
                // getCharacterSet then returns null.
                this.set = null;
                this.out.write(data.getBytes());
            }
        }
        else {
            out.write(data.getBytes());
        }
    }

    public void setHeader(boolean isHeader) {
        this.isHeader = isHeader;
    }

    public CharacterSet getCharacterSet() {
        return set;
    }

    public void setCharacterSet(CharacterSet set) {
        this.set = set;
    }
}
