package org.dratedor.log;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.jupiter.api.Test;

/**
 * The JavaMail drivers' debug output: a PrintStream on a LoggingOutputStream, as they build it,
 * logs each protocol line (CRLF or LF ended) as one event at the given level, and a flushed
 * partial line too.
 */
public class LoggingOutputStreamTest {

    @Test
    public void logsEachLineOfTheDebugStream() {
        Logger logger = Logger.getLogger("LoggingOutputStreamTest");
        // With additivity off, events reach only the collecting appender and not the root logger's
        // appenders.
        logger.setAdditivity(false);
        logger.setLevel(Level.DEBUG);
        List<String> lines = new ArrayList<>();
        logger.addAppender(new AppenderSkeleton() {
            protected void append(LoggingEvent e) {
                // The logger allows DEBUG, but every event must carry the level given to the
                // stream.
                assertEquals(Level.INFO, e.getLevel());
                lines.add(e.getRenderedMessage());
            }

            public void close() {
            }

            public boolean requiresLayout() {
                return false;
            }
        });

        // Autoflush makes println flush. The CRLF pairs in the first print must still give one
        // event per line.
        PrintStream debug = new PrintStream(new LoggingOutputStream(logger, Level.INFO), true);
        debug.print("C: EHLO localhost\r\nS: 250-OK\r\n");
        debug.println("DEBUG SMTP: connected");
        // A partial line is logged only when the stream is flushed.
        debug.print("partial");
        debug.flush();

        assertEquals(List.of("C: EHLO localhost", "S: 250-OK", "DEBUG SMTP: connected", "partial"), lines);
    }
}
