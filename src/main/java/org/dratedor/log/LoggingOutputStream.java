package org.dratedor.log;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * An OutputStream that writes each line it receives to a log4j logger at a fixed level, so that
 * a PrintStream built on it (the JavaMail session debug output) ends up in the log.
 */
public class LoggingOutputStream extends OutputStream {

    private Logger logger;

    private Level level;

    /** The bytes of the line not yet logged. */
    private ByteArrayOutputStream line = new ByteArrayOutputStream(256);

    public LoggingOutputStream(Logger logger, Level level) {
        this.logger = logger;
        this.level = level;
    }

    /**
     * A line feed ends the line and logs it; carriage returns are dropped.
     */
    @Override
    public synchronized void write(int b) {
        // With '\r' dropped, "\r\n" and "\n" line ends both give one line without trailing control
        // characters.
        if (b == '\n') {
            flush();
        } else if (b != '\r') {
            line.write(b);
        }
    }

    /**
     * Logs the text collected so far, if any.
     */
    @Override
    public synchronized void flush() {
        // Two line feeds in a row, or a flush with nothing pending, log nothing.
        if (line.size() > 0) {
            // The collected bytes are decoded with the platform default charset.
            logger.log(level, line.toString());
            line.reset();
        }
    }

    @Override
    public void close() {
        // Only logs an unfinished line; later writes are still collected.
        flush();
    }
}
