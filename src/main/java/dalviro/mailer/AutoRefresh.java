package dalviro.mailer;

import org.apache.log4j.Logger;
import org.dratedor.util.AccountSettings;
import org.dratedor.util.Util;

/**
 * Automatic mail retrieval for the main window (when Popper is not open): while the account's
 * auto retrieve setting is on, it fetches mail every "auto minutes" minutes (10 while none are
 * set), and once at start when "retrieve at startup" is set. The countdown follows
 * PopperAccount's: one-second ticks under a lock, so that restartTimer (after a manual
 * retrieval) and a changed interval take effect at once.
 */
public class AutoRefresh extends Thread {
    private static Logger log = Logger.getLogger(AutoRefresh.class.getName());

    /** The interval while the account names none. */
    private static final int DEFAULT_MINUTES = 10;

    private jstreet app;

    /** Guards countdown. */
    private final Object refreshSemaphore = new Object();

    /** Seconds until the next retrieval. */
    private int countdown;

    /** The interval in minutes, from the account settings. */
    private int minutes = DEFAULT_MINUTES;

    /** Auto retrieve is switched on. */
    private volatile boolean active;

    private volatile boolean stop;

    public AutoRefresh(jstreet app) {
        super("AutoRefresh");
        // A daemon thread does not keep the JVM running at exit.
        setDaemon(true);
        this.app = app;
    }

    @Override
    public void run() {
        // The counter starts at 1 and goes back to 1 after Long.MAX_VALUE, so it is never 0 or
        // negative.
        long counter = 1L;
        AccountSettings profile = jstreet.profile;
        if (profile != null && profile.isAutoAtStartup()) {
            // Give the main window a moment to settle, as Popper does.
            Util.Sleep(2500L);
            retrieve(counter++);
        }
        // The first interval counts from after the startup retrieval. Until load() runs it is
        // DEFAULT_MINUTES, 600 one-second ticks.
        restartTimer();
        while (!stop) {
            Util.Sleep(1000L);
            boolean due;
            synchronized (refreshSemaphore) {
                // The decrement shares the lock with restartTimer, so a reset made during a tick
                // is not lost.
                due = (--countdown <= 0);
            }
            // stop is checked again because disable() may have come during the sleep.
            if (due && !stop) {
                if (active) {
                    retrieve(counter);
                    counter = (counter == Long.MAX_VALUE) ? 1L : counter + 1;
                }
                // The timer restarts even while inactive, so the countdown keeps cycling without
                // fetching.
                restartTimer();
            }
        }
        log.debug("AutoRefresh halted");
    }

    /**
     * Takes the on/off state and the interval from the current account's settings.
     */
    public void updateState() {
        AccountSettings profile = jstreet.profile;
        if (profile != null) {
            // Zero or a negative setting falls back to 10 minutes.
            minutes = (profile.getAutoMinutes() > 0) ? profile.getAutoMinutes() : DEFAULT_MINUTES;
            active = profile.isAutoRetrieve();
        }
    }

    /**
     * Re-reads the settings after they changed (settings dialog, account switch) and starts the
     * countdown again with the new interval.
     */
    public void load() {
        updateState();
        restartTimer();
    }

    /**
     * Switches auto retrieve on or off and stores the choice in the account settings.
     */
    public void toggleAutoRetrieve() {
        AccountSettings profile = jstreet.profile;
        active = !active;
        if (profile != null) {
            profile.setAutoRetrieve(active);
        }
        restartTimer();
    }

    /**
     * Starts a full interval from now.
     */
    public void restartTimer() {
        synchronized (refreshSemaphore) {
            countdown = minutes * 60;
        }
    }

    /**
     * Stops the thread for good.
     */
    public void disable() {
        stop = true;
        active = false;
        interrupt();
    }

    public boolean isActive() {
        return active && !stop;
    }

    private void retrieve(long counter) {
        try {
            app.getNewMessages(counter, true);
        } catch (Throwable t) {
            log.error("Automatic retrieval failed: " + t, t);
        }
    }
}
