package org.dratedor.settings;

import java.beans.PropertyVetoException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.dratedor.log.Logging;

/**
 * This class provides the log file options panel.
 */
public class CleanupLogSettings
extends SettingsPanel {
    private static Logger log = Logger.getLogger(CleanupLogSettings.class.getName());

    // Log file settings.
    /** Keep a record of activites. */
    private SettingItem logPersist;
    /** The maximum size of the log file in Kbytes. */
    private SettingItem logMaxSize;
    /** The maximum number of logged archives to keep. */
    private SettingItem logArchives;
    /** Restart the log queue message. */
    private SettingItem logQueueRestart;
    /** Queued logging. */
    private SettingItem logQueued;
    /** Maximum log queue size. */
    private SettingItem logQueueSize;

    /**
     * Create a new instance of CleanupLogSettings.
     * @param parent The CleanupSettings panel that is parent of this one.
     */
    public
    CleanupLogSettings(
    CleanupSettings parent) {
        super("log.files", parent.getDialog(), parent);
    }

    /** Create the panel. */
    public void
    initPanel() {
        int logGroup = dialog.getGroupKey();

        // LogPersist and LogArchives are bound straight to the system settings. The other items go
        // through this panel's getters and setters.
        optionSettings = new SettingItem[] {
            // Logging
            logPersist = new SettingItem("LogPersist", 8,
            this).setBean(systemSettings)
            .setCaption(rm.getString("persist.java.console")),
            logMaxSize = new SettingItem("MaxSizeLog", 4,
            this).setBean(this)
            .setCaption(rm.getString("max.log.size"))
            .setInputColumns(5),
            logArchives = new SettingItem("LogArchives", 4,
            this).setBean(systemSettings)
            .setCaption(rm.getString("max.archives"))
            .setInputColumns(5),
            // Queued logging options.
            logQueueRestart = new SettingItemCaption(this, rm.getString("qlog.restart"),
            2097284).setCaptionWidth(2),
            logQueued = new SettingItem("LogQueued",
            132, this).setBean(this)
            .setCaption(rm.getString("queued.logging")),
            logQueueSize = new SettingItem("LogQueueSize", 260, this).setBean(this)
            .setCaption(rm.getString("qlog.size"))
            .setInputColumns(3),
            new SettingItemBox(this, 0, 3, 2, 3),
            // Logging level
            new SettingItem("LogDebug", 8,
            this).setBean(this)
            .setCaption(rm.getString("incl.debug.msgs"))
            .setGroupNumber(logGroup),
            new SettingItem("LogInfo", 8,
            this).setBean(this)
            .setCaption(rm.getString("incl.info.msgs"))
            .setGroupNumber(logGroup),
            new SettingItem("LogWarn", 8,
            this).setBean(this)
            .setCaption(rm.getString("incl.warn.msgs"))
            .setGroupNumber(logGroup),
        };

        // Setup the panel.
        dialog.setupSettings(this, optionSettings);

        // Handle the enabling or disabling of the log queued option.
        stateChangeLogPersist();
    }

    /** This method changes the state of the log persisting setting. */
    public void
    stateChangeLogPersist() {
        // The size, archive count and queued options depend only on whether logging is persisted.
        // The queue size is enabled only when both persist and queued are checked.
        boolean flag = dialog.isChecked(logPersist);
        dialog.enableDisableItem(logQueued, flag);
        dialog.enableDisableItem(logMaxSize, flag);
        dialog.enableDisableItem(logArchives, flag);

        flag &= dialog.isChecked(logQueued);
        dialog.enableDisableItem(logQueueSize, flag);
    }

    /** This method changes the state of the queued message setting. */
    public void
    stateChangeLogQueued() {
        dialog.enableDisableItem(logQueueSize);
    }

    /**
     * Whether debug messages are logged.
     * @return The debug flag.
     */
    public boolean
    getLogDebug() {
        // Reads the root logger's current level rather than a stored setting.
        return Logger.getRootLogger().isDebugEnabled();
    }

    /**
     * Set whether debug messages are logged.
     * @param enabled The new value.
     */
    public void
    setLogDebug(boolean enabled) {
        // Checked means DEBUG. Unchecked lowers the level to INFO.
        if(enabled) {
            Logging.setLogLevel(Level.DEBUG);
        } else {
            Logging.setLogLevel(Level.INFO);
        }
    }

    /**
     * Whether info is the lowest logged level.
     * @return The info flag.
     */
    public boolean
    getLogInfo() {
        // In log4j, info is also enabled at DEBUG, so debug is checked first to keep only one
        // option reporting true.
        if(getLogDebug()) {
            return false;
        }
        return Logger.getRootLogger().isInfoEnabled();
    }

    /**
     * Set whether info is the lowest logged level.
     * @param enabled The new value.
     */
    public void
    setLogInfo(boolean enabled) {
        // Checked means INFO. Unchecked lowers the level to WARN.
        if(enabled) {
            Logging.setLogLevel(Level.INFO);
        } else {
            Logging.setLogLevel(Level.WARN);
        }
    }

    /**
     * Whether neither debug nor info messages are logged.
     * @return The warning flag.
     */
    public boolean
    getLogWarn() {
        // True for WARN and for any stricter level, such as ERROR.
        if(!getLogDebug() && !getLogInfo()) {
            return true;
        }
        return false;
    }

    /**
     * Set whether warning is the lowest logged level.
     * @param enabled The new value.
     */
    public void
    setLogWarn(boolean enabled) {
        // Checked means WARN. Unchecked lowers the level to ERROR.
        if(enabled) {
            Logging.setLogLevel(Level.WARN);
        } else {
            Logging.setLogLevel(Level.ERROR);
        }
    }

    /**
     * Get the value of the maximum log size in Kbytes.
     * @return The value of the maximum log size in Kbytes.
     */
    public int
    getMaxSizeLog() {
        // Stored in bytes and shown in KB, and integer division truncates. For example, 1500 bytes
        // shows as 1.
        return systemSettings.getLogMaxSize() / 1024;
    }

    /**
     * Set the value of the maximum log size in Kbytes.
     * @param numKbytes The value of the maximum log size in Kbytes.
     */
    public void
    setMaxSizeLog(int numKbytes) {
        // For example, 5 KB is stored as 5120 bytes. Values of 2097152 or more overflow int and
        // become negative.
        systemSettings.setLogMaxSize(numKbytes * 1024);
    }

    /**
     * Get the log queueing status.
     * @return Queued setting setting.
     */
    public boolean
    getLogQueued() {
        return systemSettings.getLogQueued();
    }

    /**
     * Set the queued setting.
     * @param newValue Queued setting.
     */
    public void
    setLogQueued(boolean newValue) {
        systemSettings.setLogQueued(newValue);
    }

    /**
     * Get the maximum number of log messages to queue.
     * @return The maximum number of log messages to queue.
     */
    public int
    getLogQueueSize() {
        return systemSettings.getLogQueueSize();
    }

    /**
     * Set the maximum number of log messages to queue.
     * @param size The maximum number of log messages to queue.
     */
    public void
    setLogQueueSize(int size) {
        systemSettings.setLogQueueSize(size);
    }

    /**
     * Validate the panel given the current settings.
     * @throws PropertyVetoException.
     */
    protected void
    validatePanel()
    throws PropertyVetoException {
        // Validate the current values.
        validateProperty("MaxSizeLog", logMaxSize.getValue(), logMaxSize.getValue());
        // Old and new values are the same object, and only the new value is checked.
        validateProperty("LogArchives", logArchives.getValue(), logArchives.getValue());
        validateProperty("LogQueueSize", logQueueSize.getValue(), logQueueSize.getValue());
    }

    /**
     * Check that a property and value are valid.
     * @param property The property that is changing.
     * @param oldValue The old value of the property.
     * @param newValue The new value of the property.
     * @throws PropertyVetoException if the value is not valid.
     */
    protected void
    validateProperty(String property,
    Object oldValue,
    Object newValue)
    throws PropertyVetoException {
        // Ignore bean events during initialization
        if(!isInitialized()) {
            // While the panel is being built, values are accepted without checks.
            return;
        }

        // Dispatch on type.
        if(property.equals("MaxSizeLog")) {
            // A null value becomes -1 so that it fails the check. The size must be at least 1, but
            // only while logging is persisted.
            int maxLogSize = (newValue == null) ? -1 : ((Integer) newValue).intValue();
            if(dialog.isChecked(logPersist) && maxLogSize < 1) {
                throw new PropertyVetoException(rm.getString("max.log.size.invalid") + "0", null);
            }
        } else if(property.equals("LogArchives")) {
            // The archive count must be at least 1, but only while logging is persisted. A null
            // value counts as -1.
            int maxArchives = (newValue == null) ? -1 : ((Integer) newValue).intValue();
            if(dialog.isChecked(logPersist) && maxArchives < 1) {
                // The maximum number of log archives must be greater than zero.
                throw new PropertyVetoException(rm.getString("log.archive.count.invalid"), null);
            }
        } else if(property.equals("LogQueueSize")) {
            // The queue size must be at least 1 whether or not persisting or queueing is enabled.
            // A null value counts as -1.
            int qSize = (newValue == null) ? -1 : ((Integer) newValue).intValue();
            if(qSize < 1) {
                throw new PropertyVetoException(rm.getString("log.queue.size.invalid") + "0", null);
            }
        }
    }
}
