package org.dratedor.log;

import org.apache.log4j.Appender;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Layout;
import org.apache.log4j.spi.LoggingEvent;
import org.dratedor.util.StringUtil;

/**
 * This Appender keeps a specified number of log messages in memory
 * (this is best used with a PatternLayout).
 */
public class InMemoryAppender extends AppenderSkeleton implements Appender {
    public static final int DEFAULT_LINES = 500;

    /** Stores the log message lines. */
    public String lines[];

    /** Stores the maximum number of lines to keep. */
    private int maxLines;

    /** Indicates the index of the last element in the lines array. */
    private int lastNode;

    /** The total number of lines that have been logged (since start of app). */
    private long linesLogged;

    public InMemoryAppender() {
        this(DEFAULT_LINES, null);
    }

    public InMemoryAppender(int maxLines) {
        this(maxLines, null);
    }

    public InMemoryAppender(int maxLines, Layout layout) {
        super();
        this.maxLines = maxLines;
        if (layout != null) {
            this.layout = layout;
        }

        // maxLines must be at least 1; with 0 the first append indexes an empty array.
        lines = new String[maxLines];
        lastNode = 0;
    }

    public InMemoryAppender(Layout layout) {
        this(DEFAULT_LINES, layout);
    }

    public void close() {
        // nothing to close
    }

    public long getLinesLogged() {
        return linesLogged;
    }

    public boolean requiresLayout() {
        return true;
    }

    /**
     * Stores each event in slot lastNode. When the array fills, all slots shift down one and the
     * last slot is set to null. So after the first wrap at most maxLines-1 lines are kept.
     * Example: maxLines 3, after e1..e4 the array is [e3, e4, null].
     */
    protected void append(LoggingEvent logEvent) {
        linesLogged++;

        // Without a layout the raw message object is stored, with no timestamp or level.
        Object logMsg = (layout == null ?
                         logEvent.getMessage() : this.layout.format(logEvent));

        // A null message is stored as an empty string.
        String logString = (logMsg == null ? "" :
                            StringUtil.trimCR(logMsg.toString()));

        // Append to the current slot if it already holds text.
        if (lines[lastNode] == null) {
            lines[lastNode] = logString;
        }
        else {
            lines[lastNode] = lines[lastNode] + logString;
        }


        lastNode++;

        // Buffer full: drop the oldest line and keep the last slot free.
        if (lastNode >= maxLines) {
            lastNode = maxLines - 1;
            System.arraycopy(lines, 1, lines, 0, lines.length - 1);
            lines[lastNode] = null;
        }
    }
}
