/*
 * Keeps the mail program's system-wide preferences and window geometry in one settings file,
 * behind getter and setter pairs that each pass a fixed section and key to the inherited read and
 * write methods. getInstance builds the single shared object on first use, creating the system
 * directory first. Window placement runs through private store and restore overloads: a maximized
 * frame may be saved as the string "-1", while other windows are saved as an x, y, width, height
 * array. Some readers migrate older data, widening nine-column width lists to twelve, and the
 * update and backup intervals round-trip by UpdateCycles constant name.
 */
package org.dratedor.util;

import dalviro.mailer.jstreet;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.MenuBar;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.io.File;
import java.io.IOException;

import org.dratedor.MailerFrame;

public class SystemSettings extends Profile {

    private static final String SYSDIR_SETTINGS = "SYSDIR.INI";

    public static final int MESSAGE_COLUMN_TITLE = 0;

    public static final int MESSAGE_COLUMN_DEFAULT_SIZE = 1;
    public static final int MESSAGE_COLUMN_FLAGS = 2;

    public static final int MESSAGE_COLUMN_WIDTH = 3;
    public static final int MESSAGE_COLUMN_ORDER = 4;
    public static final int MESSAGE_COLUMN_ATTRIBUTES = 5;

    /**
     * Section and key strings as they appear in the settings file. Changing a value here means
     * entries already written under the old text are no longer found by the readers.
     */
    private static final String ACCOUNT = "Account";
    private static final String ACTIVE = "Active";
    private static final String ADDRBOOK = "AddressBookWindow";
    private static final String ADDRTOOL = "AddressToolWindow";
    private static final String ADVANCED = "Advanced";
    private static final String BROWSERPOS = "BrowserPosition";
    private static final String WELCOME = "WELCOME";
    private static final String WELCOMEHASH = "WELCOMECRC";
    private static final String WELCOMEPOP1 = "WELCOMEPOP1";
    private static final String WELCOMEPOP2 = "WELCOMEPOP2";
    private static final String LASTCHECK = "LASTCHECK";
    private static final String LASTBACKUP = "LASTBACKUP";
    private static final String BACKUPINTERVAL = "BackupInterval";
    private static final String BACKUPFOLDER = "BackupFolder";
    private static final String CHECKINTERVAL = "CHECKINTERVAL";
    private static final String CHECKCIBUILDS = "UseCIBuilds";
    private static final String LATESTVERS = "LatestVersion";
    private static final String UPDATEVERS = "NextUpdateVersion";
    private static final String IGNOREVERS = "IgnoreNextUpdateVersion";
    private static final String BACKUPFIRST = "BackupB4Update";
    private static final String BACKUPALLDATA = "BackupAllData";
    private static final String BACKUPUNIQUE = "BackupUnique";
    private static final String DAYLIGHT_SAVINGS = "DaylightSavings";
    private static final String DAYLIGHT_SAVINGS_END_DAY = "EndDay";
    private static final String DAYLIGHT_SAVINGS_END_MONTH = "EndMonth";
    private static final String DAYLIGHT_SAVINGS_END_TIME = "EndTime";
    private static final String DAYLIGHT_SAVINGS_END_WEEK = "EndWeek";
    private static final String DAYLIGHT_SAVINGS_START_WEEK = "StartWeek";
    private static final String DAYLIGHT_SAVINGS_START_DAY = "StartDay";
    private static final String DAYLIGHT_SAVINGS_START_MONTH = "StartMonth";
    private static final String DAYLIGHT_SAVINGS_START_TIME = "StartTime";
    private static final String DEFAULT = "Default";
    private static final String DOUBLE_CLICK_FIX = "DoubleClickFix";
    private static final String COLORCODELINES = "ColorCodeLines";
    private static final String COMPOSE = "ComposeWindow";
    private static final String COMPOSESETTINGSWINDOW = "ComposeSettingsWindow";
    private static final String EXIT_PROGRAM = "ExitProgram";
    private static final String FILTER_FRAME_WINDOW = "FilterFrameWindow";
    private static final String FILTER_LIST_WINDOW = "FilterListWindow";
    private static final String FOLDERLISTPERC = "FolderListPerc";
    private static final String FOLDERLISTPOS = "FolderListPosition";
    private static final String FONTCOLORPOS = "FontsAndColorsPosition";
    private static final String FONTPICKERPOS = "FontPickerPosition";
    /**
     * Written instead of the four-number geometry when a frame is saved maximized. The restore
     * code checks for this exact text after getPosition finds no four-value array.
     */
    private static final String FRAME_MAXIMIZED = "-1";
    private static final String GENERAL = "General";
    private static final String HELPPOS = "HelpPosition";
    private static final String HORZSPLIT = "HorizontalSplit";
    private static final String IMAPCOLWIDTHS = "ImapColumnWidths";
    private static final String INTERNET_DOWNLOAD = "InternetDownloadWindow";
    private static final String LEXICONWINDOW = "LexiconWindow";
    private static final String LICENSE_NUMBER = "LicenseNumber";
    private static final String LOGENABLE = "enable";
    private static final String LOGCONSOLE = "ConsoleLines";
    private static final String LOGMAXSIZE = "DebugLogSize";
    private static final String LOGMAXARCS = "DebugLogArchives";
    private static final String LOGPERSIST = "DebugLog";
    private static final String LOGQUEUED = "QueuedLog";
    private static final String LOGQSIZE = "QLogSize";
    private static final String LOGS = "LogSetting";
    private static final String LOGSTACK = "stack";
    private static final String LOGTIMES = "timestamp";
    private static final String LOGSTATUS = "StatusLines";
    private static final String LONG_FILE_NAMES = "LongFileNames";
    private static final String LONGFOLDERLIST = "LongFolderList";
    private static final String MAINCOLUMNORDER = "MainColumnOrder";
    private static final String MESSAGECOLUMN = "MessageColumn";
    private static final String MESSAGEWINDOW = "MessageWindow";
    private static final String MESSAGEFORMAT = "MessageFormat";
    private static final String MSGCOLWIDTHS = "MessageColumnWidths";
    private static final String MSGCOLHIDDEN = "MessageColumnsHidden";
    private static final String MSGHEADERS = "MessageHeaders";
    private static final String NOTELISTGAP = "NoteListGap";
    private static final String NOTELISTPOS = "NoteListPosition";
    private static final String NOTELISTPERC = "NoteListPerc";
    private static final String NOTEVIEWPOS = "NoteViewPosition";
    private static final String OPTIONSPOS = "OptionsPosition";
    private static final String PERSONAWINDOW = "PersonaWindow";
    private static final String POPPER = "Popper";
    private static final String PREVIEWCOLWIDTHS = "PreviewColumnWidths";
    private static final String PREVIEWCOLUMNORDER = "PrevColOrder";
    private static final String PREVIEWWINDOW = "PreviewWindow";
    private static final String PREVIEW_SERVER_WINDOW = "PreviewServerWindow";
    private static final String REGISTER = "Registration";
    private static final String SAVEMEMORY = "SaveMem";
    /**
     * Section that holds the main window's geometry, used by the three main-position methods.
     */
    private static final String SAVENAME = "Dalviro";
    private static final String SELECTFOLDERWINDOW = "SelectFolderWindow";
    private static final String SPELLCHECKWINDOW = "SpellCheckWindow";
    private static final String SPLITPOS = "SplitPos";
    private static final String SPLITPERC = "SplitPerc";
    private static final String STARTUP = "Startup";
    private static final String STARTUP_IN_DRAFTS = "StartupInDraftsFolder";
    private static final String SWITCHFOCUS = "MessageFocusSwitch";
    private static final String TIME_ZONE = "TimeZone";
    /**
     * Same text as DAYLIGHT_SAVINGS, but it is used as a key inside the TimeZone section, whereas
     * DAYLIGHT_SAVINGS names a section of its own, so the two entries never meet.
     */
    private static final String TIME_ZONE_DST = "DaylightSavings";
    private static final String TIME_ZONE_OVERRIDE = "Override";
    private static final String TIME_ZONE_ID = "ID";
    private static final String TIME_ZONE_RAW_OFFSET = "RawOffset";
    private static final String TOOLBAR = "ToolbarSetting";
    private static final String TOOLBARCUSTOMPOS = "ToolBarCustomizePosition";
    private static final String TOOLBARINITDELAY = "ToolTipInitialDelay";
    private static final String TOOLBARSHOWTIME = "ToolTipShowTime";
    private static final String TRAYICON = "TrayIconEnabled";
    private static final String UNREAD_MESSAGE_COUNT_POSITION = "UnreadPosition";
    private static final String VERTSPLIT = "VerticalSplit";
    private static final String VFLDRCOLWIDTHS = "VirtFolderColumnWidths";
    private static final String VFLDRCOLUMNORDER = "VirtFolderColumnOrder";
    private static final String VFOLDER = "VFolder";
    private static final String VFOLDERFRAME = "VFolderFrame";
    private static final String VFOLDERFRAME2 = "VFolderFrameResults";
    private static final String VIEWER = "ViewerWindow";
    /**
     * WINDOWPOS and WINPOS are different keys. Each window uses the same one for both store and
     * restore, so changing it in only one method of a pair would make restore miss what store
     * wrote.
     */
    private static final String WINDOWPOS = "WindowPos";
    private static final String WINPOS = "WindowPosition";
    /**
     * Stays null until getInstance has constructed it successfully.
     */
    private static SystemSettings instance;

    /**
     * Intervals are kept in the file by constant name, not by millisecond value, so reordering
     * constants or changing their numbers does not disturb stored settings, but renaming a
     * constant does.
     */
    public enum UpdateCycles {

        /**
         * These first three hold 1, Long.MIN_VALUE and Long.MAX_VALUE rather than a multiple of a
         * minute.
         */
        NEVER(1),
        ON_EXIT(Long.MIN_VALUE),
        ON_STARTUP(Long.MAX_VALUE),
        /**
         * The 1000L literal forces long arithmetic. EVERY_MONTH is 1000*60*60*24*30 =
         * 2,592,000,000 and EVERY_YEAR is 31,536,000,000, both above the int maximum of
         * 2,147,483,647, so int arithmetic would overflow.
         */
        EVERY_5(1000L * 60 * 5),
        EVERY_HOUR(1000L * 60 * 60),
        EVERY_DAY(1000L * 60 * 60 * 24),
        EVERY_WEEK(1000L * 60 * 60 * 24 * 7),
        EVERY_MONTH(1000L * 60 * 60 * 24 * 30),
        EVERY_YEAR(1000L * 60 * 60 * 24 * 365);
        private long cycleTime;

        UpdateCycles(long time) {
            cycleTime = time;
        }

        /**
         * Package-private, so only code in org.dratedor.util can read the period.
         */
        long cycleTime() {
            return cycleTime;
        }
    }

    /**
     * Creates the system directory before constructing, so the settings file has a parent; mkdir
     * creates only the last path element. If the constructor throws IOException, the exception is
     * dropped, this call returns null and the next call tries again.
     */
    public static final SystemSettings getInstance() {
        if (instance == null) {
            try 
            {
                File systemDir = new File (jstreet.SystemDirectory);
                if (!systemDir.exists()) 
                {
                    systemDir.mkdir();
                }
                instance = new SystemSettings();
            } catch (IOException e) {
            }
        }
        return instance;
    }

    /**
     * Private, so getInstance is the only way to obtain an instance. The file path comes from
     * jstreet.getSystemSettingsFile, and an IOException from the Profile constructor reaches
     * getInstance.
     */
    private SystemSettings() throws IOException {
        super(new File(jstreet.getSystemSettingsFile()));
    }

    public boolean getColorCodeLines() {
        return readBool(DEFAULT, COLORCODELINES, false);
    }

    /**
     * The is- and get- forms return the same value; several settings below offer both names.
     */
    public boolean isColorCodeLines() {
        return getColorCodeLines();
    }

    public void setColorCodeLines(boolean b) {
        writeBool(DEFAULT, COLORCODELINES, b);
    }

    public boolean isLongFileNames() {
        return getLongFileNames();
    }

    /**
     * Defaults to true when unset, unlike most of the boolean settings here.
     */
    public boolean getLongFileNames() {
        return readBool(REGISTER, LONG_FILE_NAMES, true);
    }

    public void setLongFileNames(boolean b) {
        writeBool(REGISTER, LONG_FILE_NAMES, b);
    }

    /**
     * Returns an empty string when no default account has been stored.
     */
    public String getDefaultAccount() {
        return readString(DEFAULT, ACCOUNT, "");
    }

    public void setDefaultAccount(String act) {
        writeString(DEFAULT, ACCOUNT, act);
    }

    /**
     * The latest-version and next-update-version strings both default to empty; the ignore flag
     * defaults to false.
     */
    public String getLatestVersion() {
        return readString(REGISTER, LATESTVERS, "");
    }

    public void setLatestVersion(String s) {
        writeString(REGISTER, LATESTVERS, s);
    }

    public String getNextUpdateVersion() {
        return readString(REGISTER, UPDATEVERS, "");
    }

    public void setNextUpdateVersion(String s) {
        writeString(REGISTER, UPDATEVERS, s);
    }

    public boolean getIgnoreVersion() {
        return readBool(REGISTER, IGNOREVERS, false);
    }

    public void setIgnoreVersion(boolean b) {
        writeBool(REGISTER, IGNOREVERS, b);
    }

    /**
     * Of the backup flags, all-data defaults to false, while unique and backup-before-update
     * default to true.
     */
    public boolean getBackupAllData() {
        return readBool(REGISTER, BACKUPALLDATA, false);
    }

    public void setBackupAllData(boolean b) {
        writeBool(REGISTER, BACKUPALLDATA, b);
    }

    public boolean getBackupUnique() {
        return readBool(REGISTER, BACKUPUNIQUE, true);
    }

    public void setBackupUnique(boolean b) {
        writeBool(REGISTER, BACKUPUNIQUE, b);
    }

    public boolean getBackupFirst() {
        return readBool(REGISTER, BACKUPFIRST, true);
    }

    public void setBackupFirst(boolean b) {
        writeBool(REGISTER, BACKUPFIRST, b);
    }

    public String getWelcomeFile() {
        return readString(REGISTER, WELCOME, "");
    }

    public void setWelcomeFile(String s) {
        writeString(REGISTER, WELCOME, s);
    }

    /**
     * Returns -1 when no hash has been stored.
     */
    public long getWelcomeHash() {
        return readLong(REGISTER, WELCOMEHASH, -1);
    }

    public void setWelcomeHash(long l) {
        writeLong(REGISTER, WELCOMEHASH, l);
    }

    public String getWelcomePop1() {
        return readString(REGISTER, WELCOMEPOP1, "");
    }

    public void setWelcomePop1(String s) {
        writeString(REGISTER, WELCOMEPOP1, s);
    }

    public String getWelcomePop2() {
        return readString(REGISTER, WELCOMEPOP2, "");
    }

    public void setWelcomePop2(String s) {
        writeString(REGISTER, WELCOMEPOP2, s);
    }

    /**
     * Reads the stored constant name, for example EVERY_DAY, and converts it with valueOf. A
     * missing entry yields NEVER. Text that matches no constant name makes valueOf throw
     * IllegalArgumentException.
     */
    public UpdateCycles getCheckInterval() {
        String value = readString(REGISTER, CHECKINTERVAL, UpdateCycles.NEVER.toString());
        return UpdateCycles.valueOf(value);
    }

    /**
     * UpdateCycles does not override toString, so this writes name(), which is exactly what
     * valueOf accepts on read. A null argument throws NullPointerException.
     */
    public void setCheckInterval(UpdateCycles l) {
        writeString(REGISTER, CHECKINTERVAL, l.toString());
    }

    public boolean getUseCIBuilds() {
        return readBool(REGISTER, CHECKCIBUILDS, false);
    }

    public void setUseCIBuilds(boolean b) {
        writeBool(REGISTER, CHECKCIBUILDS, b);
    }

    /**
     * Same round trip as the check interval, under its own key and also defaulting to NEVER.
     */
    public UpdateCycles getBackupInterval() {
        String value = readString(REGISTER, BACKUPINTERVAL, UpdateCycles.NEVER.toString());
        return UpdateCycles.valueOf(value);
    }

    public void setBackupInterval(UpdateCycles l) {
        writeString(REGISTER, BACKUPINTERVAL, l.toString());
    }

    public void setBackupFolder(String s) {
        writeString(REGISTER, BACKUPFOLDER, s);
    }

    /**
     * The default is the backup directory under MailerFrame.SystemDirectory joined with the
     * platform separator. getInstance creates jstreet.SystemDirectory instead.
     */
    public String getBackupFolder() {
        return readString(REGISTER, BACKUPFOLDER, MailerFrame.SystemDirectory + File.separator + jstreet.BACKUP_DIR);
    }

    /**
     * The last-check and last-backup times are -1 when never recorded; setters store whatever long
     * the caller supplies.
     */
    public long getLastCheck() {
        return readLong(REGISTER, LASTCHECK, -1);
    }

    public void setLastCheck(long l) {
        writeLong(REGISTER, LASTCHECK, l);
    }

    public long getLastBackup() {
        return readLong(REGISTER, LASTBACKUP, -1);
    }

    public void setLastBackup(long l) {
        writeLong(REGISTER, LASTBACKUP, l);
    }

    /**
     * This flag lives in the Default section, while the active and startup flags live in the
     * Popper section itself.
     */
    public boolean isPopper() {
        return readBool(DEFAULT, POPPER, false);
    }

    public void setPopper(boolean b) {
        writeBool(DEFAULT, POPPER, b);
    }

    public boolean isPopperActive() {
        return readBool(POPPER, ACTIVE, false);
    }

    public void setPopperActive(boolean b) {
        writeBool(POPPER, ACTIVE, b);
    }

    /**
     * Startup Methods
     */
    public boolean getPopperAtStartup() {
        // Unlike the other Popper flags, this one defaults to true when unset.
        return readBool(POPPER, STARTUP, true);
    }

    public boolean isPopperAtStartup() {
        return getPopperAtStartup();
    }

    public void setPopperAtStartup(boolean b) {
        writeBool(POPPER, STARTUP, b);
    }

    /**
     * Records a frame's geometry or the maximized sentinel. On JDK 1.4 and later, when the toolkit
     * supports state 6 (Frame.MAXIMIZED_BOTH), the frame counts as maximized only if both bits are
     * set. Otherwise maximized is judged from geometry: on a 1920x1080 screen, a frame at (-4,-4)
     * sized 1928x1088 qualifies, while one at (0,0) sized 1920x1040 does not because its height is
     * short.
     */
    private void storePosition(String name, String pos, Frame f) {
        boolean isMaximized = false;
        if (Util.getJdkVersion() >= 1.4 && f.getToolkit().isFrameStateSupported(6)) {
            isMaximized = (f.getExtendedState() & 6) == 6;
        } else {
            Point p = f.getLocation();
            Dimension d = f.getSize();
            Dimension dim = f.getToolkit().getScreenSize();
            isMaximized = (p.x <= 0 && p.y <= 0 && d.width >= dim.width && d.height >= dim.height);
        }
        if (isMaximized) {
            writeString(name, pos, FRAME_MAXIMIZED);
        } else {
            // Before JDK 1.4, the AWT menu bar is taken off before the size is read, matching the
            // restore path, which also removes the bar around the geometry call.
            if (Util.getJdkVersion() < 1.4) {
                MenuBar m = f.getMenuBar();
                if (m != null) {
                    f.remove(m);
                }
            }
            // The argument order selects the Window overload, which writes the plain four-number
            // array.
            storePosition(f, name, pos);
        }
    }

    /**
     * Writes x, y, width and height in that order, and getPosition reads them back in the same
     * order. The public store methods that pass a Frame first also land here, so they never write
     * the maximized sentinel.
     */
    private void storePosition(Window f, String name, String pos) {
        Point point = f.getLocation();
        Dimension dim = f.getSize();
        int v[] = {point.x, point.y, dim.width, dim.height};
        writeIntArray(name, pos, v);
    }

    /**
     * True only when the stored text is exactly "-1"; a missing entry reads as empty and gives
     * false.
     */
    private boolean isRestorePositionMaximized(String name, String pos) {
        return readString(name, pos, "").equals(FRAME_MAXIMIZED);
    }

    private boolean restorePosition(String name, String pos, Frame f) {
        return restorePosition(name, pos, f, true);
    }

    /**
     * On JDKs before 1.4, removes an AWT menu bar before the geometry is applied and puts the same
     * bar back afterwards, so the frame keeps its menu whatever the result. The return value is
     * whatever the Frame-first overload reports.
     */
    private boolean restorePosition(String name, String pos, Frame f, boolean restoreSize) {
        MenuBar m = f.getMenuBar();
        if (m != null && Util.getJdkVersion() < 1.4) {
            f.remove(m);
        }
        boolean res = restorePosition(f, name, pos, restoreSize);
        if (m != null && Util.getJdkVersion() < 1.4) {
            f.setMenuBar(m);
        }
        return res;
    }

    /**
     * This Frame-first form always restores the size and, unlike the name-first form, does no menu
     * bar handling.
     */
    private boolean restorePosition(Frame f, String name, String pos) {
        return restorePosition(f, name, pos, true);
    }

    /**
     * Dialogs have no maximized case. If no four-value geometry is stored, nothing changes and
     * false is returned. With restoreSize false, only the location is applied.
     */
    private boolean restorePosition(Dialog d, String name, String pos, boolean restoreSize) {
        Rectangle r = getPosition(name, pos);
        if (r != null) {
            d.setLocation(r.x, r.y);
            if (restoreSize) {
                d.setSize(r.width, r.height);
            }
            return true;
        }
        return false;
    }

    /**
     * There are three outcomes. A stored rectangle is applied and gives true. The sentinel is
     * honoured only when restoreSize is true. Anything else leaves the frame untouched and returns
     * false, so a maximized entry restored with restoreSize false also returns false.
     */
    private boolean restorePosition(Frame f, String name, String pos, boolean restoreSize) {
        Rectangle r = getPosition(name, pos);
        boolean retVal = false;
        if (r == null) {
            if (readString(name, pos, "").equals(FRAME_MAXIMIZED)) {
                if (restoreSize) {
                    // The frame first gets a centred size of three quarters of the screen and is
                    // then maximized, so its normal bounds are these rather than whatever it had
                    // before. On a 1600x900 screen this gives 1200x675 at (200,112); integer
                    // division drops the half pixel.
                    if (Util.getJdkVersion() >= 1.4 && f.getToolkit().isFrameStateSupported(6)) {
                        Dimension dim = f.getToolkit().getScreenSize();
                        f.setSize(dim.width * 3 / 4, dim.height * 3 / 4);
                        f.setLocation((dim.width - f.getSize().width) / 2, (dim.height - f.getSize().height) / 2);
                        // The extended state is set while the frame is showing. A frame that was
                        // hidden is shown briefly and hidden again, so the caller's visibility is
                        // preserved.
                        boolean oldValue = f.isVisible();
                        if (!oldValue) {
                            f.setVisible(true);
                        }
                        f.setExtendedState(6);
                        if (!oldValue) {
                            f.setVisible(oldValue);
                        }
                        retVal = true;
                    } else {
                        // Without extended-state support, the frame is simply stretched over the
                        // whole screen from (0,0).
                        Dimension dim = f.getToolkit().getScreenSize();
                        f.setLocation(0, 0);
                        f.setSize(dim.width, dim.height);
                        retVal = true;
                    }
                }
            }
        } else {
            f.setLocation(r.x, r.y);
            if (restoreSize) {
                f.setSize(r.width, r.height);
            }
            retVal = true;
        }
        return retVal;
    }

    /**
     * Any entry that does not hold exactly four numbers, including a missing one, yields null. The
     * restore methods rely on that null to move on to the sentinel check or to report false.
     */
    public Rectangle getPosition(String name, String pos) {
        Rectangle r = null;
        int v[] = readIntArray(name, pos, "");
        if (v.length == 4) {
            r = new Rectangle(v[0], v[1], v[2], v[3]);
        }
        return r;
    }

    /**
     * Stores geometry a caller has computed itself, without a Window, in the same four-number
     * format that getPosition reads.
     */
    public void setPosition(String name, String pos, int x, int y, int w, int h) {
        int[] v = {x, y, w, h};
        writeIntArray(name, pos, v);
    }

    /**
     * Lets the caller learn before restoring that the main window was saved maximized.
     */
    public boolean isRestoreMainPositionMaximized() {
        return isRestorePositionMaximized(SAVENAME, WINPOS);
    }

    /**
     * The main, address book, compose, VFolder, viewer, preview, preview server and popper frames
     * use the name-first overloads, which detect maximizing on store and handle the menu bar on
     * restore.
     */
    public boolean restoreMainPosition(Frame f) {
        return restorePosition(SAVENAME, WINPOS, f);
    }

    public void storeMainPosition(Frame f) {
        storePosition(SAVENAME, WINPOS, f);
    }

    public boolean restoreAddressBookPosition(Frame f) {
        return restorePosition(ADDRBOOK, WINPOS, f);
    }

    public void storeAddressBookPosition(Frame f) {
        storePosition(ADDRBOOK, WINPOS, f);
    }

    public boolean restoreAddressToolPosition(Dialog d) {
        return restorePosition(d, ADDRTOOL, WINPOS, true);
    }

    public void storeAddressToolPosition(Dialog d) {
        storePosition(d, ADDRTOOL, WINPOS);
    }

    public boolean restoreComposePosition(Frame f) {
        return restorePosition(COMPOSE, WINPOS, f);
    }

    public void storeComposePosition(Frame f) {
        storePosition(COMPOSE, WINPOS, f);
    }

    public void storeGeneralSettingsPosition(Dialog f) {
        storePosition(f, GENERAL, WINPOS);
    }

    public boolean restoreGeneralSettingsPosition(Dialog f) {
        return restorePosition(f, GENERAL, WINPOS, true);
    }

    public void storeAdvancedSettingsPosition(Dialog f) {
        storePosition(f, ADVANCED, WINPOS);
    }

    public boolean restoreAdvancedSettingsPosition(Dialog f) {
        return restorePosition(f, ADVANCED, WINPOS, true);
    }

    /**
     * The browser, help, both VFolder frame windows and the message window pass the frame first.
     * That selects the Window store overload and the Frame-first restore, so their maximized state
     * is never written, only plain geometry.
     */
    public void storeBrowserPosition(Frame browser) {
        storePosition(browser, BROWSERPOS, WINPOS);
    }

    public boolean restoreBrowserPosition(Frame browser) {
        return restorePosition(browser, BROWSERPOS, WINPOS, true);
    }

    public void storeHelpPosition(Frame help) {
        storePosition(help, HELPPOS, WINPOS);
    }

    public boolean restoreHelpPosition(Frame help) {
        return restorePosition(help, HELPPOS, WINPOS, true);
    }

    public void storeVFolderFramePosition(Frame vframe) {
        storePosition(vframe, VFOLDERFRAME, WINPOS);
    }

    public boolean restoreVFolderFramePosition(Frame vFrame) {
        return restorePosition(vFrame, VFOLDERFRAME, WINPOS, true);
    }

    public void storeVFolderFrame2Position(Frame vframe) {
        storePosition(vframe, VFOLDERFRAME2, WINPOS);
    }

    public boolean restoreVFolderFrame2Position(Frame vFrame) {
        return restorePosition(vFrame, VFOLDERFRAME2, WINPOS, true);
    }

    public void storeFontPickerPosition(Dialog dialog) {
        storePosition(dialog, FONTPICKERPOS, WINPOS);
    }

    public boolean restoreFontPickerPosition(Dialog dialog) {
        return restorePosition(dialog, FONTPICKERPOS, WINPOS, true);
    }

    public void storeFontSettingsPosition(Dialog dialog) {
        storePosition(dialog, FONTCOLORPOS, WINPOS);
    }

    public boolean restoreFontSettingsPosition(Dialog dialog) {
        return restorePosition(dialog, FONTCOLORPOS, WINPOS, true);
    }

    public void storeOptionsSettingsPosition(Dialog dialog) {
        storePosition(dialog, OPTIONSPOS, WINPOS);
    }

    public boolean restoreOptionsSettingsPosition(Dialog dialog) {
        return restorePosition(dialog, OPTIONSPOS, WINPOS, true);
    }

    /**
     * Only the percentage key is written. getOptionsSplitterPos passes both the position and
     * percentage keys and a default of 25 to the inherited readSplitterPos.
     */
    public void setOptionsSplitterPercentage(int pos) {
        writeInt(OPTIONSPOS, SPLITPERC, pos);
    }

    public int getOptionsSplitterPos() {
        return readSplitterPos(OPTIONSPOS, SPLITPOS, SPLITPERC, 25);
    }

    public void storeToolbarCustomPosition(Dialog dialog) {
        storePosition(dialog, TOOLBARCUSTOMPOS, WINPOS);
    }

    public boolean restoreToolbarCustomPosition(Dialog dialog) {
        return restorePosition(dialog, TOOLBARCUSTOMPOS, WINPOS, true);
    }

    /**
     * The filter frame dialog passes false, so its stored size is ignored and only its location is
     * restored.
     */
    public boolean restoreFilterFramePosition(Dialog d) {
        return restorePosition(d, FILTER_FRAME_WINDOW, WINDOWPOS, false);
    }

    public void storeFilterFramePosition(Dialog d) {
        storePosition(d, FILTER_FRAME_WINDOW, WINDOWPOS);
    }

    public boolean restoreFilterListPosition(Dialog d) {
        return restorePosition(d, FILTER_LIST_WINDOW, WINDOWPOS, true);
    }

    public void storeFilterListPosition(Dialog d) {
        storePosition(d, FILTER_LIST_WINDOW, WINDOWPOS);
    }

    /**
     * Returns null when nothing usable is stored, so the caller must choose its own bounds; the
     * compose settings getter behaves the same way.
     */
    public Rectangle getSelectFolderPosition() {
        return getPosition(SELECTFOLDERWINDOW, WINDOWPOS);
    }

    public void setSelectFolderPosition(int x, int y, int w, int h) {
        setPosition(SELECTFOLDERWINDOW, WINDOWPOS, x, y, w, h);
    }

    public Rectangle getComposeSettingsPosition() {
        return getPosition(COMPOSESETTINGSWINDOW, WINDOWPOS);
    }

    public void setComposeSettingsPosition(int x, int y, int w, int h) {
        setPosition(COMPOSESETTINGSWINDOW, WINDOWPOS, x, y, w, h);
    }

    public boolean restoreVFolderPosition(Frame f) {
        return restorePosition(VFOLDER, WINPOS, f);
    }

    public void storeVFolderPosition(Frame f) {
        storePosition(VFOLDER, WINPOS, f);
    }

    public boolean restoreInternetDownloadPosition(Dialog d) {
        return restorePosition(d, INTERNET_DOWNLOAD, WINPOS, true);
    }

    public void storeInternetDownloadPosition(Dialog d) {
        storePosition(d, INTERNET_DOWNLOAD, WINPOS);
    }

    public boolean restorePreviewPosition(Frame f) {
        return restorePosition(PREVIEWWINDOW, WINDOWPOS, f);
    }

    public void storePreviewPosition(Frame f) {
        storePosition(PREVIEWWINDOW, WINDOWPOS, f);
    }

    public boolean restorePreviewServerPosition(Frame f) {
        return restorePosition(PREVIEW_SERVER_WINDOW, WINDOWPOS, f);
    }

    public void storePreviewServerPosition(Frame f) {
        storePosition(PREVIEW_SERVER_WINDOW, WINDOWPOS, f);
    }

    /**
     * The top and bottom preview splitters reuse the SplitPos and SplitPerc keys as two
     * independent integers, defaulting to 33 and 40.
     */
    public int getPreviewTopSplitterPos() {
        return readInt(PREVIEWWINDOW, SPLITPOS, 33);
    }

    public void setPreviewTopSplitterPos(int p) {
        writeInt(PREVIEWWINDOW, SPLITPOS, p);
    }

    public int getPreviewBotSplitterPos() {
        return readInt(PREVIEWWINDOW, SPLITPERC, 40);
    }

    public void setPreviewBotSplitterPos(int p) {
        writeInt(PREVIEWWINDOW, SPLITPERC, p);
    }

    public boolean restorePersonaPosition(Dialog d) {
        return restorePosition(d, PERSONAWINDOW, WINDOWPOS, true);
    }

    public void storePersonaPosition(Dialog d) {
        storePosition(d, PERSONAWINDOW, WINDOWPOS);
    }

    public void storeMessageWindowPosition(Frame w) {
        storePosition(w, MESSAGEWINDOW, WINDOWPOS);
    }

    public boolean restoreMessageWindowPosition(Frame w) {
        return restorePosition(w, MESSAGEWINDOW, WINDOWPOS, true);
    }

    public boolean restoreSpellCheckerPosition(Dialog d) {
        return restorePosition(d, SPELLCHECKWINDOW, WINDOWPOS, true);
    }

    public void storeSpellCheckerPosition(Dialog d) {
        storePosition(d, SPELLCHECKWINDOW, WINDOWPOS);
    }

    public boolean restoreLexiconPosition(Dialog d) {
        return restorePosition(d, LEXICONWINDOW, WINDOWPOS, true);
    }

    public void storeLexiconPosition(Dialog d) {
        storePosition(d, LEXICONWINDOW, WINDOWPOS);
    }

    public boolean restoreViewerPosition(Frame f) {
        return restorePosition(VIEWER, WINPOS, f);
    }

    public void storeViewerPosition(Frame f) {
        storePosition(VIEWER, WINPOS, f);
    }

    public void setVFolderSplitPosition(int p) {
        writeInt(VFOLDER, SPLITPERC, p);
    }

    /**
     * Prefers the percentage key, falls back to the older position key, then to 20. A negative
     * stored value is returned as its magnitude, so -30 gives 30. Because -1 marks a missing
     * entry, a stored percentage of exactly -1 also triggers the fallback.
     */
    public int getVFolderSplitPosition() {
        int pos = readInt(VFOLDER, SPLITPERC, -1);
        if (pos == -1) {
            pos = readInt(VFOLDER, SPLITPOS, -1);
            if (pos == -1) {
                return 20;
            }
        }
        if (pos < 0) {
            return -pos;
        }
        return pos;
    }

    public String[] getMessageColumn(String columnName, String defaultValues[]) {
        // Each column gets its own key in the Default section, formed from MessageColumn, the
        // separator <~> and the column name; a column called Subject uses the key
        // MessageColumn<~>Subject.
        return readStringArray(DEFAULT, MESSAGECOLUMN + "<~>" + columnName, defaultValues);
    }

    public void setMessageColumn(String columnName, String values[]) {
        writeStringArray(DEFAULT, MESSAGECOLUMN + "<~>" + columnName, values);
    }

    /**
     * Generic integer-array access in the Default section; it also serves the VFolder column
     * order, not only widths.
     */
    private int[] getColumnWidths(String key, String def) {
        return readIntArray(DEFAULT, key, def);
    }

    private void setColumnWidths(String key, int col[]) {
        writeIntArray(DEFAULT, key, col);
    }

    /**
     * A stored list of any length other than nine is returned unchanged. A nine-entry list is
     * widened to twelve: entries 0 and 1 stay, entries 2 to 8 move up by three, and slots 2, 3 and
     * 4 get width 30. For example, 20,20,150,150,150,90,90,50,90 becomes
     * 20,20,30,30,30,150,150,150,90,90,50,90.
     */
    public int[] getMainColumnWidths() {
        int[] widths = getColumnWidths(MSGCOLWIDTHS, "30,30,30,30,30,170,170,170,108,108,60,108");
        if (widths.length == 9) {
            int[] newWidths = new int[12];
            // Source and target are separate arrays, so the loop direction does not affect the
            // result.
            for (int i = 8; i >= 0; i--) {
                if (i > 1) {
                    newWidths[i + 3] = widths[i];
                } else {
                    newWidths[i] = widths[i];
                }
            }
            for (int i = 2; i < 5; i++) {
                newWidths[i] = 30;
            }
            return newWidths;
        } else {
            return widths;
        }
    }

    /**
     * Twelve zeros by default, one entry for each of the twelve default main columns.
     */
    public int[] getMainColumnHidden() {
        return readIntArray(DEFAULT, MSGCOLHIDDEN, "0,0,0,0,0,0,0,0,0,0,0,0");
    }

    /**
     * Identity order 0 to 11 when nothing is stored.
     */
    public int[] getMainColumnOrder() {
        return readIntArray(DEFAULT, MAINCOLUMNORDER, "0,1,2,3,4,5,6,7,8,9,10,11");
    }

    public int[] getIMapColumnWidths() {
        return getColumnWidths(IMAPCOLWIDTHS, "25,50,200,100,100,200,75");
    }

    public int[] getPreviewColumnOrder() {
        return readIntArray(DEFAULT, PREVIEWCOLUMNORDER, "0,1,2,3,4,5,6,7");
    }

    /**
     * Same nine-to-twelve migration as getMainColumnWidths, under the VFolder key; a migrated list
     * always has twelve entries.
     */
    public int[] getVFolderColumnWidths() {
        int[] widths = getColumnWidths(VFLDRCOLWIDTHS, "30,30,30,30,30,170,170,170,108,108,60,108,108");
        if (widths.length == 9) {
            int[] newWidths = new int[12];
            for (int i = 8; i >= 0; i--) {
                if (i > 1) {
                    newWidths[i + 3] = widths[i];
                } else {
                    newWidths[i] = widths[i];
                }
            }
            for (int i = 2; i < 5; i++) {
                newWidths[i] = 30;
            }
            return newWidths;
        } else {
            return widths;
        }
    }

    public void setVFolderColumnWidths(int col[]) {
        setColumnWidths(VFLDRCOLWIDTHS, col);
    }

    /**
     * Defaults to the identity order 0 to 12, thirteen entries, stored through the width helper
     * under its own key.
     */
    public int[] getVFolderColumnOrder() {
        return getColumnWidths(VFLDRCOLUMNORDER, "0,1,2,3,4,5,6,7,8,9,10,11,12");
    }

    public void setVFolderColumnOrder(int col[]) {
        setColumnWidths(VFLDRCOLUMNORDER, col);
    }

    public void setMainColumnWidths(int col[]) {
        setColumnWidths(MSGCOLWIDTHS, col);
    }

    public void setMainColumnOrder(int ord[]) {
        writeIntArray(DEFAULT, MAINCOLUMNORDER, ord);
    }

    public void setMainColumnHidden(int hide[]) {
        writeIntArray(DEFAULT, MSGCOLHIDDEN, hide);
    }

    public void setIMapColumnWidths(int col[]) {
        setColumnWidths(IMAPCOLWIDTHS, col);
    }

    public void setPreviewColumnOrder(int ord[]) {
        writeIntArray(DEFAULT, PREVIEWCOLUMNORDER, ord);
    }

    public void setHeaderState(int val) {
        writeInt(DEFAULT, MSGHEADERS, val);
    }

    /**
     * The header state and message window style both default to 0 and are stored as plain
     * integers.
     */
    public int getHeaderState() {
        return readInt(DEFAULT, MSGHEADERS, 0);
    }

    /**
     * The license is written with an extra argument 2 and read with 3. Both values go unchanged to
     * the inherited string methods, which decide their effect.
     */
    public void setLicense(String lic) {
        writeString(REGISTER, LICENSE_NUMBER, lic, 2);
    }

    public String getLicense() {
        return readString(REGISTER, LICENSE_NUMBER, "", 3);
    }

    public int getMessageWindowStyle() {
        return readInt(DEFAULT, MESSAGEWINDOW, 0);
    }

    public void setMessageWindowStyle(int s) {
        writeInt(DEFAULT, MESSAGEWINDOW, s);
    }

    public boolean isMessageFormat() {
        return getMessageFormat();
    }

    public boolean getMessageFormat() {
        return readBool(DEFAULT, MESSAGEFORMAT, true);
    }

    public void setMessageFormat(boolean f) {
        writeBool(DEFAULT, MESSAGEFORMAT, f);
    }

    public boolean isToolbarActive() {
        return readBool(DEFAULT, TOOLBAR, true);
    }

    public void setToolbarActive(boolean b) {
        writeBool(DEFAULT, TOOLBAR, b);
    }

    /**
     * Defaults of 1000 and 7000 apply to the two tool tip timings when nothing is stored.
     */
    public int getToolTipInitialDelay() {
        return readInt(DEFAULT, TOOLBARINITDELAY, 1000);
    }

    public void setToolTipInitialDelay(int delay) {
        writeInt(DEFAULT, TOOLBARINITDELAY, delay);
    }

    public int getToolTipShowTime() {
        return readInt(DEFAULT, TOOLBARSHOWTIME, 7000);
    }

    public void setToolTipShowTime(int delay) {
        writeInt(DEFAULT, TOOLBARSHOWTIME, delay);
    }

    public boolean getTrayIconEnable() {
        return readBool(DEFAULT, TRAYICON, false);
    }

    public void setTrayIconEnable(boolean b) {
        writeBool(DEFAULT, TRAYICON, b);
    }

    /**
     * The inherited readSplitterPos resolves the slider from either key with a default of 20; the
     * setter writes only the percentage key.
     */
    public int getFolderListSliderPos() {
        return readSplitterPos(DEFAULT, FOLDERLISTPOS, FOLDERLISTPERC, 20);
    }

    public void setFolderListSliderPercentage(int v) {
        writeInt(DEFAULT, FOLDERLISTPERC, v);
    }

    /**
     * Defaults to 2 when unset.
     */
    public int getNoteListGap() {
        return readInt(DEFAULT, NOTELISTGAP, 2);
    }

    public void setNoteListGap(int gap) {
        writeInt(DEFAULT, NOTELISTGAP, gap);
    }

    /**
     * Same pattern as the folder list slider, with a default of 25.
     */
    public int getNoteListSliderPos() {
        return readSplitterPos(DEFAULT, NOTELISTPOS, NOTELISTPERC, 25);
    }

    public void setNoteListSliderPercentage(int v) {
        writeInt(DEFAULT, NOTELISTPERC, v);
    }

    public boolean restorePopperPosition(Frame f) {
        return restorePosition(POPPER, WINDOWPOS, f);
    }

    public void storePopperPosition(Frame f) {
        storePosition(POPPER, WINDOWPOS, f);
    }

    /**
     * All logging settings live in the LogSetting section. Persisted and queued logging default to
     * true, and the queue size to 128.
     */
    public boolean getLogPersist() {
        return readBool(LOGS, LOGPERSIST, true);
    }

    public void setLogPersist(boolean persist) {
        writeBool(LOGS, LOGPERSIST, persist);
    }

    public boolean getLogQueued() {
        return readBool(LOGS, LOGQUEUED, true);
    }

    public void setLogQueued(boolean queued) {
        writeBool(LOGS, LOGQUEUED, queued);
    }

    public int getLogQueueSize() {
        return readInt(LOGS, LOGQSIZE, 128);
    }

    public void setLogQueueSize(int size) {
        writeInt(LOGS, LOGQSIZE, size);
    }

    /**
     * The default maximum is 1024*1024 = 1,048,576, with two archives kept by default.
     */
    public int getLogMaxSize() {
        return readInt(LOGS, LOGMAXSIZE, 1024 * 1024);
    }

    public void setLogMaxSize(int size) {
        writeInt(LOGS, LOGMAXSIZE, size);
    }

    public int getLogArchives() {
        return readInt(LOGS, LOGMAXARCS, 2);
    }

    public void setLogArchives(int size) {
        writeInt(LOGS, LOGMAXARCS, size);
    }

    /**
     * The console and status line counts default to 250 and 50.
     */
    public int getLogConsoleLines() {
        return readInt(LOGS, LOGCONSOLE, 250);
    }

    public void setLogConsoleLines(int size) {
        writeInt(LOGS, LOGCONSOLE, size);
    }

    public int getLogStatusLines() {
        return readInt(LOGS, LOGSTATUS, 50);
    }

    public void setLogStatusLines(int size) {
        writeInt(LOGS, LOGSTATUS, size);
    }

    public boolean getLongFolderList() {
        return readBool(DEFAULT, LONGFOLDERLIST, false);
    }

    public void setLongFolderList(boolean persist) {
        writeBool(DEFAULT, LONGFOLDERLIST, persist);
    }

    public boolean isSwitchFocus() {
        return getSwitchFocus();
    }

    public boolean getSwitchFocus() {
        return readBool(DEFAULT, SWITCHFOCUS, false);
    }

    public void setSwitchFocus(boolean b) {
        writeBool(DEFAULT, SWITCHFOCUS, b);
    }

    public boolean isTimeZoneOverride() {
        return getTimeZoneOverride();
    }

    /**
     * With the override flag off by default, the ID defaults to UTC and the raw offset to 0. The
     * daylight saving start and end fields, in their own section, all default to 0.
     */
    public boolean getTimeZoneOverride() {
        return readBool(TIME_ZONE, TIME_ZONE_OVERRIDE, false);
    }

    public boolean isTimeZoneDaylightSavings() {
        return getTimeZoneDaylightSavings();
    }

    public boolean getTimeZoneDaylightSavings() {
        return readBool(TIME_ZONE, TIME_ZONE_DST, false);
    }

    public int getDaylightSavingsEndDay() {
        return readInt(DAYLIGHT_SAVINGS, DAYLIGHT_SAVINGS_END_DAY, 0);
    }

    public int getDaylightSavingsEndMonth() {
        return readInt(DAYLIGHT_SAVINGS, DAYLIGHT_SAVINGS_END_MONTH, 0);
    }

    public int getDaylightSavingsEndTime() {
        return readInt(DAYLIGHT_SAVINGS, DAYLIGHT_SAVINGS_END_TIME, 0);
    }

    public int getDaylightSavingsEndWeek() {
        return readInt(DAYLIGHT_SAVINGS, DAYLIGHT_SAVINGS_END_WEEK, 0);
    }

    public String getTimeZoneID() {
        return readString(TIME_ZONE, TIME_ZONE_ID, "UTC");
    }

    public int getTimeZoneRawOffset() {
        return readInt(TIME_ZONE, TIME_ZONE_RAW_OFFSET, 0);
    }

    public int getDaylightSavingsStartDay() {
        return readInt(DAYLIGHT_SAVINGS, DAYLIGHT_SAVINGS_START_DAY, 0);
    }

    public int getDaylightSavingsStartMonth() {
        return readInt(DAYLIGHT_SAVINGS, DAYLIGHT_SAVINGS_START_MONTH, 0);
    }

    public int getDaylightSavingsStartTime() {
        return readInt(DAYLIGHT_SAVINGS, DAYLIGHT_SAVINGS_START_TIME, 0);
    }

    public int getDaylightSavingsStartWeek() {
        return readInt(DAYLIGHT_SAVINGS, DAYLIGHT_SAVINGS_START_WEEK, 0);
    }

    public void setTimeZoneOverride(boolean b) {
        writeBool(TIME_ZONE, TIME_ZONE_OVERRIDE, b);
    }

    public void setTimeZoneDaylightSavings(boolean b) {
        writeBool(TIME_ZONE, TIME_ZONE_DST, b);
    }

    public void setDaylightSavingsEndDay(int i) {
        writeInt(DAYLIGHT_SAVINGS, DAYLIGHT_SAVINGS_END_DAY, i);
    }

    public void setDaylightSavingsEndMonth(int i) {
        writeInt(DAYLIGHT_SAVINGS, DAYLIGHT_SAVINGS_END_MONTH, i);
    }

    public void setDaylightSavingsEndTime(int i) {
        writeInt(DAYLIGHT_SAVINGS, DAYLIGHT_SAVINGS_END_TIME, i);
    }

    public void setDaylightSavingsEndWeek(int i) {
        writeInt(DAYLIGHT_SAVINGS, DAYLIGHT_SAVINGS_END_WEEK, i);
    }

    public void setTimeZoneID(String id) {
        writeString(TIME_ZONE, TIME_ZONE_ID, id);
    }

    public void setTimeZoneRawOffset(int i) {
        writeInt(TIME_ZONE, TIME_ZONE_RAW_OFFSET, i);
    }

    public void setDaylightSavingsStartDay(int i) {
        writeInt(DAYLIGHT_SAVINGS, DAYLIGHT_SAVINGS_START_DAY, i);
    }

    public void setDaylightSavingsStartMonth(int i) {
        writeInt(DAYLIGHT_SAVINGS, DAYLIGHT_SAVINGS_START_MONTH, i);
    }

    public void setDaylightSavingsStartTime(int i) {
        writeInt(DAYLIGHT_SAVINGS, DAYLIGHT_SAVINGS_START_TIME, i);
    }

    public void setDaylightSavingsStartWeek(int i) {
        writeInt(DAYLIGHT_SAVINGS, DAYLIGHT_SAVINGS_START_WEEK, i);
    }

    public boolean isStartupInDraftsFolder() {
        return getStartupInDraftsFolder();
    }

    public boolean getStartupInDraftsFolder() {
        return readBool(DEFAULT, STARTUP_IN_DRAFTS, false);
    }

    public void setStartupInDraftsFolder(boolean b) {
        writeBool(DEFAULT, STARTUP_IN_DRAFTS, b);
    }

    /**
     * The is- and get- names both read the same key, which defaults to false.
     */
    public boolean isUnreadPositionInFront() {
        return readBool(DEFAULT, UNREAD_MESSAGE_COUNT_POSITION, false);
    }

    public boolean getUnreadPositionInFront() {
        return isUnreadPositionInFront();
    }

    public void setUnreadPositionInFront(boolean b) {
        writeBool(DEFAULT, UNREAD_MESSAGE_COUNT_POSITION, b);
    }

    /**
     * Stored in the General section together with the save-memory flag and the exit program.
     */
    public boolean isDoubleClickFix() {
        return readBool(GENERAL, DOUBLE_CLICK_FIX, false);
    }

    public boolean getDoubleClickFix() {
        return isDoubleClickFix();
    }

    public void setDoubleClickFix(boolean b) {
        writeBool(GENERAL, DOUBLE_CLICK_FIX, b);
    }

    public boolean isSaveMemory() {
        return readBool(GENERAL, SAVEMEMORY, false);
    }

    public void setSaveMemory(boolean save) {
        writeBool(GENERAL, SAVEMEMORY, save);
    }

    /**
     * Read and written through the inherited OS-specific helpers rather than the plain string
     * methods, with an empty default.
     */
    public String getExitProgram() {
        return readOsSpecific(GENERAL, EXIT_PROGRAM, "");
    }

    public void setExitProgram(String f) {
        writeOsSpecific(GENERAL, EXIT_PROGRAM, f);
    }
}
