package org.dratedor;

import dalviro.mailer.jstreet;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.dratedor.log.Logging;
import org.dratedor.util.CommandLineArgs;
import org.dratedor.util.JarURLStreamHandlerFactory;

/**
 * The program's entry point. It reads the command line, installs the cpath:, cid: and pttp: URL
 * handlers that every image and the help window load through, and hands over to the main window.
 * <pre>
 * -a account  -d directory  -mailto address  -syssettings file  -launch file
 * -debug -nologo -noredirect -getmail -separate -nostriphtml -shortfolderlist -longfolderlist
 * -nobubblehelp -hideicons -showicons -reinstall
 * </pre>
 */
public class mailer {

    private static Logger log = Logger.getLogger(mailer.class.getName());

    /**
     * True with -debug: the log is written to a file and logs at DEBUG level.
     */
    public static boolean debug;

    /**
     * The switches that take no value; every other option takes the argument after it.
     */
    private static final String[] SWITCHES = {
        "debug", "nologo", "noredirect", "getmail", "separate", "nostriphtml",
        "shortfolderlist", "longfolderlist", "nobubblehelp", "hideicons", "showicons", "reinstall"
    };

    public static void main(String[] args) {
        // Only names in SWITCHES stand alone. Any other option takes the next argument as its
        // value, so a switch missing from the list would swallow the argument after it.
        CommandLineArgs cmd = new CommandLineArgs(args, SWITCHES);

        debug = cmd.defined("debug");
        // Until Logging is set up the root logger would pass every debug line.
        Logging.setLogLevel(debug ? Level.DEBUG : Level.INFO);
        if (log.isDebugEnabled()) {
            log.debug("arguments: " + cmd.getArguments());
        }

        // Installed before the main window starts, because every image and the help window load
        // through the cpath:, cid: and pttp: handlers.
        JarURLStreamHandlerFactory.init();

        // Does not return: the program ends in System.exit.
        jstreet.startDratedor(cmd);
    }
}
