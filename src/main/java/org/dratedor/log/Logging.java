package org.dratedor.log;

import dalviro.mailer.jstreet;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Appender;
import org.apache.log4j.AsyncAppender;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;
import org.apache.log4j.spi.LoggerRepository;
import org.apache.log4j.varia.LevelRangeFilter;
import org.dratedor.mailer;
import org.dratedor.util.SystemSettings;

/**
 * <p>Supplies a logging service to be used by the application.  This
 * wrapper uses the Log4J logging library.</p>
 */
public class Logging {
    /** Default log message format (for both in-memory and file logging). */
    private static final String DEFAULT_LOGLAYOUT =
            "%d{ISO8601} %-5p [%c{1}] %m%n";

    /** Stores the name used to identify the in-memory logger. */
    private static final String PBMLOG_NAME = "PBMLOG";

    /** Used for asynchronous persistent logging. */
    private AsyncAppender asyncAppender;

    /** Stores the log in-memory. */
    private InMemoryAppender debugLog;

    /** Stores status messages in-memory (separate from the debugLog). */
    private InMemoryAppender statusLog;

    /** Writes logs to a file (the logs created will be rolled over). */
    private RollingFileAppender persistentLog;

    /**
     * Creates and starts the logging service.
     *
     * @param redirect <code>true</code> if we want to redirect System.err
     *                 and System.out to the logging service.
     */
    public Logging(boolean redirect) {
        SystemSettings settings = SystemSettings.getInstance();
        boolean persist = settings.getLogPersist();
        boolean queued = settings.getLogQueued();
        int qSize = settings.getLogQueueSize();
        int maxLogSize = settings.getLogMaxSize();
        int maxArchives = settings.getLogArchives();
        int maxConsole = settings.getLogConsoleLines();

        // Add in-memory debugLog appender (unless one is already present).
        Logger rootLogger = Logger.getRootLogger();
        Appender dAppender = rootLogger.getAppender(PBMLOG_NAME);
        // An in-memory appender named PBMLOG already on the root logger is reused, so its
        // collected lines are kept.
        if (dAppender == null || !(dAppender instanceof InMemoryAppender)) {
            debugLog = new InMemoryAppender(maxConsole,
                    new PatternLayout(DEFAULT_LOGLAYOUT));
            debugLog.setName(PBMLOG_NAME);
        } else
            debugLog = (InMemoryAppender) dAppender;
        // No layout, so status lines hold only the message text.
        statusLog = new InMemoryAppender(maxConsole);

        // Only allow warnings to be written into the status log
        LevelRangeFilter warnFilter = new LevelRangeFilter();
        // Minimum and maximum are both WARN, so ERROR and FATAL events are kept out of the status
        // log.
        warnFilter.setLevelMax(Level.WARN);
        warnFilter.setLevelMin(Level.WARN);
        statusLog.addFilter(warnFilter);

        rootLogger.addAppender(debugLog);
        rootLogger.addAppender(statusLog);

        // Set up persistent logging.
        if (persist || mailer.debug) {
            // With queuing, file writes go through an AsyncAppender buffer of qSize events instead
            // of the logging thread.
            if (queued) {
                asyncAppender = new AsyncAppender();
                asyncAppender.setBufferSize(qSize);
                rootLogger.addAppender(asyncAppender);
            }

            // Persistent logging is enabled: create a rolling file log
            // appender.
            try {
                String logFileName =
                        jstreet.SystemDirectory + File.separator + "dratedor.log";
                persistentLog = new RollingFileAppender(
                        new PatternLayout(DEFAULT_LOGLAYOUT), logFileName,
                        true);

                // maxArchives rolled-over files are kept; maxLogSize is the size at which the file
                // rolls over.
                persistentLog.setMaxBackupIndex(maxArchives);
                persistentLog.setMaximumFileSize(maxLogSize);
            } catch (IOException io) {
                // If the file cannot be opened, persistent logging is left off without reporting
                // it.
                persistentLog = null;
            }

            // Regardless of whether we are using asynchronous logging,
            // add persistent file logging.
            if (persistentLog != null) {
                if (asyncAppender != null) {
                    asyncAppender.addAppender(persistentLog);
                } else {
                    rootLogger.addAppender(persistentLog);
                }
            }
        }

        // If we are in debugger mode, set the log level to DEBUG.
        if (mailer.debug) {
            // mailer.debug also turns on persistent logging above.
            setLogLevel(Level.DEBUG);
        }

        // See if we want to redirect System.err and System.out to the log.
        if (redirect) {
            // The proxies still echo to the original streams as well as logging.
            StdErr.tieSystemErrToLog();
            StdOut.tieSystemOutToLog();
        }
    }

    /**
     * Gets the array of strings used internally by the logging appender.
     *
     * @return The internal array of strings used by the logging service.
     */
    public final String[] getDebugLines() {
        // Returns the live array; its entries shift as events arrive.
        return debugLog.lines;
    }

    public final String[] getStatusLines() {
        return statusLog.lines;
    }

    /** Closes/flush the logger before exiting. */
    public void endLogging() {
        // Record the total time the program ran for (e.g. # of hours/mins).
        int diff = (jstreet.getTime() - jstreet.programStartTime);

        StringBuffer buf = new StringBuffer(100);
        buf.append("Total runtime was ");

        // diff is split as a count of minutes. Example: 1565 gives 1 day, 2 hours and 5 minutes.
        int days = (diff / (24 * 60));
        int hours = (diff - (days * (24 * 60))) / 60;
        int minutes = diff - ((days * (24 * 60)) + (hours * 60));

        if (days > 0) {
            buf.append(days).append(" day(s), ");
        }
        // Hours are shown whenever days are shown, even when zero.
        if (hours != 0 || days != 0) {
            buf.append(hours).append(" hour(s), ");
        }
        if ((hours == 0 && days == 0) && minutes == 0) {
            buf.append("less than a minute.");
        } else {
            buf.append(minutes).append(" minute(s).");
        }

        Logger rootLogger = Logger.getRootLogger();
        rootLogger.fatal(buf.toString());

        // +2 to account for the two final messages logged here.
        String finalLogMsg =
                "Total log entries written: " + (debugLog.getLinesLogged() + 2)
                        + "\n";
        rootLogger.fatal(finalLogMsg);
        // Closes all appenders, flushing the file and any queued events; the final messages must
        // come before it.
        LogManager.shutdown();
    }

    /**
     * Changes the current log level -- this will change the level of logging
     * for all of the appenders (especially the root logger which will log
     * everything).
     *
     * @param logLevel The log level to set the logger at.
     */
    public static final void setLogLevel(Level logLevel) {
        Logger rootLogger = Logger.getRootLogger();
        LoggerRepository repository = rootLogger.getLoggerRepository();
        // Both are set because the repository threshold is checked for every logger. The root
        // level is the level of loggers without their own. Lowering only one still filters out
        // DEBUG.
        rootLogger.setLevel(logLevel);
        repository.setThreshold(logLevel);
    }
}
