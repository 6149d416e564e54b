package org.dratedor.io;

import java.io.DataInputStream;
import java.io.InputStream;

/**
 * Reads the binary data files written with a java.io.DataOutputStream, such as the Bayesian
 * junk-mail statistics; all reading is done by {@link DataInputStream}.
 */
public class PBMDataInputStream extends DataInputStream {

    /**
     * Closing this stream also closes the given one, as with any DataInputStream.
     */
    public PBMDataInputStream(InputStream in) {
        super(in);
    }
}
