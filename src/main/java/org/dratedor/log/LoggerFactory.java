/*
 * Gives log4j a factory that returns loggers from Logger.getLogger by name.
 */
package org.dratedor.log;

import org.apache.log4j.Logger;

public class LoggerFactory implements org.apache.log4j.spi.LoggerFactory {
    public LoggerFactory() {
        super();
    }

    public Logger makeNewLoggerInstance(String name) {
        return Logger.getLogger(name);
    }
}
