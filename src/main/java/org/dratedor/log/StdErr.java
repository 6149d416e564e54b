/*
 * Replaces System.err with a PrintStream that sends each print(String) call to the real stream and
 * logs the same string. It logs at error level for standard error and at info level otherwise.
 */
package org.dratedor.log;

import java.io.PrintStream;

import org.apache.log4j.Logger;

public class StdErr {
    private static final Logger log = Logger.getLogger(StdErr.class);

    public static void tieSystemErrToLog() {
        System.setErr(createLoggingProxy(System.err, log, true));
    }

    protected static PrintStream createLoggingProxy(
        final PrintStream realPrintStream, final Logger logger,
        final boolean isErr) {
        // Only print(String) is overridden to log.
        return new PrintStream(realPrintStream) {
            public void print(final String string) {
                realPrintStream.print(string);
                if (isErr) {
                    logger.error(string);
                } else {
                    logger.info(string);
                }
            }
        };
    }
}
