package org.dratedor;

import dalviro.mailer.FolderItem;
import dalviro.mailer.jstreet;

import java.awt.EventQueue;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.dratedor.gui.StatusDisplay;
import org.dratedor.util.AccountSettings;
import org.dratedor.util.Profile;
import org.dratedor.util.Util;

/**
 * The main window's background ticker. Every second it blinks the unread icon (when the account
 * asks for it); every ten seconds it counts the unread messages of the inbox for the title bar,
 * the window icon and the UN lamp, lights the OM lamp while the outbox holds mail, shows the time
 * since mail was last fetched ("days hh:mm") in the last-online field and writes the queued
 * settings files (Profile.save only queues them).
 */
public class Daemon extends Thread {
    private static Logger log = Logger.getLogger(Daemon.class.getName());

    /** Seconds between two counts of the unread messages. */
    private static final int CHECK_SECONDS = 10;

    private jstreet app;

    /**
     * Volatile, so the false written by shutdown on another thread is seen by the loop.
     */
    private volatile boolean running = true;

    /** Unread messages at the last count, -1 before the first. */
    private int unread = -1;

    /** The icon shown at the last blink step. */
    private boolean unreadIconShown;

    public Daemon(jstreet app) {
        super("Dratedor Daemon");
        // A daemon thread: it does not keep the program running once the other threads end.
        setDaemon(true);
        this.app = app;
    }

    @Override
    public void run() {
        // Starting at the limit makes the first pass count, show and save at once, without waiting
        // ten seconds.
        int seconds = CHECK_SECONDS;
        while (running) {
            // With the one-second sleep below, this runs on every tenth pass, about every ten
            // seconds.
            if (seconds >= CHECK_SECONDS) {
                seconds = 0;
                checkUnread();
                showLastOnline();
                saveProfiles();
            }
            // Blinks on every pass, so a blinking icon changes about once a second.
            blink();
            Util.Sleep(1000L);
            seconds++;
        }
    }

    /**
     * Called after an account switch: the new account's unread count and last mail time are
     * shown at once.
     */
    public void updateLastOnline() {
        // -1 can never equal a count, so checkUnread treats it as changed and updates the title
        // and icon, even when the new account has as many unread as the old.
        unread = -1;
        checkUnread();
        showLastOnline();
    }

    /**
     * Shows the days, hours and minutes since mail was last fetched for the current account.
     */
    public void showLastOnline() {
        AccountSettings profile = jstreet.profile;
        if (profile == null || app.lastOnline == null) {
            return;
        }
        // A negative difference shows as zero. Example: 1565 minutes gives "1 02:05" (1565 / 1440
        // = 1 day, 26 hours mod 24 = 2, 1565 mod 60 = 5).
        int minutes = Math.max(0, jstreet.getTime() - profile.getLastMailTime());
        final String text = String.format("%d %02d:%02d", minutes / 1440, (minutes / 60) % 24, minutes % 60);
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                app.lastOnline.setText(text);
            }
        });
    }

    /**
     * Ends the ticker and writes any settings still queued.
     */
    public void shutdown() {
        running = false;
        // Rather than waiting for the loop, the final save runs on the caller's thread, so queued
        // settings are written before the program goes on.
        interrupt();
        saveProfiles();
    }

    /**
     * Counts the unread messages of the inbox while no account switch or folder load is running;
     * a changed count updates the title, the icon and the lamps.
     */
    private void checkUnread() {
        AccountSettings profile = jstreet.profile;
        // Nothing is counted before the settings and folder list exist, nor while app.ready() is
        // false.
        if (profile == null || jstreet.folderlist == null || !app.ready()) {
            return;
        }
        try {
            FolderItem inbox = jstreet.folderlist.getInbasketFolder();
            // No inbox counts as no unread mail.
            final int count = (inbox == null) ? 0 : inbox.countTotalUnread();
            // Read on this thread and captured as finals for the runnable on the event thread.
            final boolean unsent = app.thereAreUnsentMessages();
            final boolean changed = (count != unread);
            // Recorded before the runnable runs, so the next count compares against this one.
            unread = count;
            final boolean showCount = profile.isUnreadTitlebar();
            EventQueue.invokeLater(new Runnable() {
                public void run() {
                    app.setLedColour(jstreet.OM, unsent ? StatusDisplay.YELLOW : StatusDisplay.GRAY);
                    app.setLedColour(jstreet.UN, count > 0 ? StatusDisplay.YELLOW : StatusDisplay.GRAY);
                    if (changed) {
                        // -1 keeps the count out of the title when the account does not want it
                        // there.
                        app.setUnreadCount(showCount ? count : -1);
                        // updateFolderTitle needs a current folder.
                        if (app.notelist != null && app.notelist.getCurrentFolder() != null) {
                            app.updateFolderTitle();
                        }
                        app.setIconImage(count > 0 ? jstreet.UNREAD_ICON : jstreet.DEFAULT_ICON);
                        // Keeps the blink phase in step with the icon just set.
                        unreadIconShown = count > 0;
                    }
                }
            });
        } catch (RuntimeException e) {
            // A failed count is logged; the next pass tries again about ten seconds later.
            log.warn("Counting unread messages failed: " + e, e);
        }
    }

    /**
     * Alternates the unread and the default icon while there is unread mail and the account
     * wants the icon to blink.
     */
    private void blink() {
        AccountSettings profile = jstreet.profile;
        if (unread > 0 && profile != null && profile.isUnreadIconBlink()) {
            // Flips the phase each second, alternating the two icons.
            unreadIconShown = !unreadIconShown;
            final int icon = unreadIconShown ? jstreet.UNREAD_ICON : jstreet.DEFAULT_ICON;
            EventQueue.invokeLater(new Runnable() {
                public void run() {
                    app.setIconImage(icon);
                }
            });
        }
    }

    private void saveProfiles() {
        try {
            // Writes what Profile.save queued; a failure is logged and the files stay queued for a
            // later pass.
            Profile.doSave();
        } catch (IOException e) {
            log.error("Saving the settings failed: " + e, e);
        }
    }
}
