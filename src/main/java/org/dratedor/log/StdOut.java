/*
 * Does the same for System.out, logging each printed string at info level through its own logger.
 */
package org.dratedor.log;

import org.apache.log4j.Logger;

public class StdOut extends StdErr {
    private static final Logger log = Logger.getLogger(StdOut.class);

    public static void tieSystemOutToLog() {
        System.setOut(createLoggingProxy(System.out, log, false));
    }
}
