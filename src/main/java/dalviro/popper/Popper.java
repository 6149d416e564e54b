package dalviro.popper;

import dalviro.mailer.AccountIndex;
import dalviro.mailer.jstreet;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.dratedor.font.FontManager;
import org.dratedor.gui.Gui;
import org.dratedor.gui.ImageTools;
import org.dratedor.gui.LogLabel;
import org.dratedor.gui.PBMButton;
import org.dratedor.gui.PBMFrame;
import org.dratedor.util.RFC822Date;
import org.dratedor.util.ResourceManager;

/**
 * Popper, the multi-account mail checker: a window with one row per account, each row served by
 * a PopperAccount that retrieves the account's mail on the account's own timer into a spool
 * directory, <system dir>/Popper/<account or its Popper destination>. The main window imports
 * the spool of its current account (jstreet.getPopperMail). Retrievals of all accounts are
 * serialized through one shared lock, and the window icon shows the state of the last one.
 */
public class Popper extends PBMFrame implements ItemListener, ActionListener {
    private static Logger log = Logger.getLogger(Popper.class.getName());
    private static final ResourceManager rm = ResourceManager.current();

    /** Name of the spool root under the system directory. */
    public static final String POPPER_DIR = "Popper";

    /** Column names, as carried by the accounts' item events; also their heading keys. */
    private static final String[] COLUMNS = {"PopperAccount", "PopperAuto", "PopperNext",
        "PopperLastRetrieved", "PopperNewest", "PopperNew", "PopperStatus"};

    /** Window icons by status: idle, messages, error, active. */
    private static final String[] ICONS = {"btngray.gif", "btnyello.gif", "btnred.gif", "btngreen.gif"};

    private jstreet parent;
    private File rootDir;
    private final Object sync = new Object();
    private int iconType = -1;
    private Image[] icons = new Image[ICONS.length];
    private Panel table;
    private Button closeButton;
    private ArrayList<PopperAccount> accounts = new ArrayList<PopperAccount>();
    private ArrayList<Row> rows = new ArrayList<Row>();

    /**
     * The controls of one account's row.
     */
    private class Row {
        PopperAccount account;
        /**
         * One grid row with as many cells as there are headings, so each row lines up under the
         * heading row built in the constructor.
         */
        Panel panel = new Panel(new GridLayout(1, COLUMNS.length, 4, 0));
        Checkbox check;
        /**
         * Two fewer labels than columns: the check box takes the first cell and the status label
         * the last.
         */
        Label[] cells = new Label[COLUMNS.length - 2];
        LogLabel status = new LogLabel("", Label.LEFT);

        Row(String name) {
            check = new Checkbox(name);
            panel.add(check);
            for (int i = 0; i < cells.length; i++) {
                // The last label, the count of new messages, is right-aligned.
                cells[i] = new Label("", i == cells.length - 1 ? Label.RIGHT : Label.LEFT);
                panel.add(cells[i]);
            }
            panel.add(status);
        }
    }

    public Popper(jstreet parent) {
        super(rm.getString("popper.title"), FontManager.MAIN);
        this.parent = parent;
        // The spool root always lies under the system directory; every account's spool is a
        // subdirectory of it.
        rootDir = new File(parent.getSystemDir(), POPPER_DIR);
        if (!rootDir.exists()) {
            rootDir.mkdirs();
        }
        for (int i = 0; i < ICONS.length; i++) {
            icons[i] = ImageTools.loadImage("cpath:/image/" + ICONS[i], this);
        }
        setLayout(new BorderLayout());
        // Zero rows means as many rows as are added, in one column: the heading first, then one
        // panel per account.
        table = new Panel(new GridLayout(0, 1, 0, 2));
        Panel heading = new Panel(new GridLayout(1, COLUMNS.length, 4, 0));
        for (int i = 0; i < COLUMNS.length; i++) {
            heading.add(new Label(rm.getString(COLUMNS[i])));
        }
        table.add(heading);
        add(table, BorderLayout.CENTER);

        Panel buttons = new Panel(new FlowLayout(FlowLayout.CENTER, 6, 4));
        closeButton = new PBMButton(rm.getString("close"));
        closeButton.addActionListener(this);
        buttons.add(closeButton);
        add(buttons, BorderLayout.SOUTH);

        // Window events reach processWindowEvent without a listener, so closing the window runs
        // Close.
        enableEvents(AWTEvent.WINDOW_EVENT_MASK);
        // Starts idle; setIcon ignores a status equal to iconType, so -1 lets this first call
        // through.
        setIcon(PopperAccount.ACCOUNT_IDLE);
        setupPanel();
    }

    /**
     * The spool directory of an account: where Popper puts the mail it retrieves for it.
     */
    public static File getDir(jstreet frame, String account) {
        // An account given as a path is spooled under its last name, as PopperAccount does.
        String name = account.substring(account.lastIndexOf(File.separator) + 1);
        // lastIndexOf gives -1 for a plain name, so the whole name is kept. A path keeps only its
        // last name: "a/b/Work" spools to Popper/Work.
        return new File(new File(frame.getSystemDir(), POPPER_DIR), name);
    }

    /**
     * Whether Popper mail waits in the spool of this account.
     */
    public static boolean mailExists(jstreet frame, String account) {
        // list() gives null when the spool does not exist or cannot be read; that counts as no
        // mail.
        String[] files = getDir(frame, account).list();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                // Matched without regard to case: "m1.pop" and "M2.POP" both count.
                if (files[i].toUpperCase().endsWith(".POP")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Sets up one row per account of the account index, starting the accounts not yet running and
     * stopping those no longer in the index.
     */
    public void setupPanel() {
        // Rows already shown are matched against this list of names. Names missing from it are
        // removed; new ones are added.
        Vector<String> names = new AccountIndex(parent).getAccounts();
        // Walks backwards so that rows.remove(i) does not shift a row not yet visited.
        for (int i = rows.size() - 1; i >= 0; i--) {
            Row row = rows.get(i);
            // The account is stopped and unhooked before its row goes, so a late event finds no
            // row and is dropped in itemStateChanged.
            if (!names.contains(row.account.getName())) {
                row.account.setStop(true);
                row.account.removeItemListener(this);
                table.remove(row.panel);
                rows.remove(i);
                accounts.remove(row.account);
            }
        }
        for (int i = 0; i < names.size(); i++) {
            String name = names.elementAt(i);
            // Accounts that already have a row keep it and keep running; only new names get a row
            // and a started account.
            if (findRow(name) == null) {
                Row row = new Row(name);
                row.account = new PopperAccount(this, row.panel, parent.getAccountsDirectory(), name, row.status);
                row.check.addItemListener(this);
                row.account.addItemListener(this);
                rows.add(row);
                accounts.add(row.account);
                table.add(row.panel);
                // The row shows the account's state before its first event arrives.
                updateRow(row);
                row.account.start();
            }
        }
        validate();
        // A hidden window is not packed here; showWindow sizes it when its position cannot be
        // restored.
        if (isVisible()) {
            pack();
        }
    }

    private Row findRow(Object key) {
        for (int i = 0; i < rows.size(); i++) {
            Row row = rows.get(i);
            // The key is the account or the check box of an item event, or an account name as a
            // String, matched by equals.
            if (row.account == key || row.check == key || row.account.getName().equals(key)) {
                return row;
            }
        }
        return null;
    }

    public void showWindow() {
        // When no stored position can be restored, the window is packed and centred over the main
        // window.
        if (!jstreet.sysprofile.restorePopperPosition(this)) {
            pack();
            Gui.centerDialog(this, parent);
        }
        show();
        toFront();
    }

    /**
     * Stops all accounts and closes the window. The main window goes back to its own timer.
     */
    public void Close() {
        // Every account is stopped, not just the shown ones, so that no timer keeps retrieving
        // after the window is gone.
        for (int i = 0; i < accounts.size(); i++) {
            accounts.get(i).setStop(true);
        }
        // The position is stored only while the window is visible.
        if (isVisible()) {
            jstreet.sysprofile.storePopperPosition(this);
            jstreet.sysprofile.save();
        }
        dispose();
        // Last, after the window is disposed, the main window drops its reference to Popper.
        parent.setPopper(null);
    }

    protected void processWindowEvent(WindowEvent evt) {
        if (evt.getID() == WindowEvent.WINDOW_CLOSING) {
            // Closed by the user: the next start opens the main window's own timer instead.
            jstreet.sysprofile.setPopper(false);
            Close();
        } else {
            super.processWindowEvent(evt);
        }
    }

    public void actionPerformed(ActionEvent evt) {
        // The Close button acts like closing the window, so Popper is also switched off for the
        // next start.
        jstreet.sysprofile.setPopper(false);
        Close();
    }

    /**
     * A row's check box changed, or an account reports a change of one of its columns.
     */
    public void itemStateChanged(ItemEvent evt) {
        final Row row = findRow(evt.getItemSelectable());
        if (row == null) {
            return;
        }
        // The check box only passes its state to the account; any other event comes from an
        // account and updates the row.
        if (evt.getItemSelectable() == row.check) {
            row.account.setCheck(row.check.getState());
        } else {
            // The icon is recomputed only on a change of the new-message count, and not while a
            // retrieval shows the active icon.
            if ("PopperNew".equals(evt.getItem()) && iconType != PopperAccount.ACCOUNT_ACTIVE) {
                setIcon(hasMessages() ? PopperAccount.ACCOUNT_MESSAGE : PopperAccount.ACCOUNT_IDLE);
            }
            // The row's AWT components are updated on the event thread, whatever thread raised the
            // event.
            EventQueue.invokeLater(new Runnable() {
                public void run() {
                    updateRow(row);
                }
            });
        }
    }

    private boolean hasMessages() {
        for (int i = 0; i < accounts.size(); i++) {
            if (accounts.get(i).getNewMessageCount() > 0) {
                return true;
            }
        }
        return false;
    }

    private void updateRow(Row row) {
        PopperAccount account = row.account;
        RFC822Date last = account.getLastDateField();
        String name = account.getName();
        if (account.isRedirected()) {
            // A redirected account shows where its mail goes, as in "Work -> Home".
            name += " -> " + account.getDestName();
        }
        row.check.setLabel(name);
        // Example: an automatic account with an interval of 15 shows "15 minutes"; otherwise the
        // off text is shown.
        row.cells[0].setText(account.isAuto() ? account.getInterval() + " " + rm.getString("minutes")
                                              : rm.getString("popper.off"));
        row.cells[1].setText(account.getCounterText() == null ? "" : account.getCounterText());
        row.cells[2].setText(last == null ? "" : last.toString());
        row.cells[3].setText(account.getMessageDateField() == null ? "" : account.getMessageDateField());
        row.cells[4].setText(String.valueOf(account.getNewMessageCount()));
        // Idle rows take the alternating shade of their position; any other status takes the
        // account's own colour.
        Color bg = account.getStatus() == PopperAccount.ACCOUNT_IDLE
            ? getRowBackgroundColor(rows.indexOf(row)) : account.getBackgroundColor();
        row.panel.setBackground(bg);
        row.panel.setForeground(account.getForegroundColor());
        row.panel.repaint();
    }

    /**
     * Background of an idle row; rows alternate in shade. -1 gives the window's background.
     */
    Color getRowBackgroundColor(int row) {
        Color bg = getBackground();
        if (bg == null) {
            bg = Color.white;
        }
        // Row 0 plain, row 1 darker, row 2 plain again; -1 and other negatives stay plain.
        return (row >= 0 && row % 2 == 1) ? bg.darker() : bg;
    }

    /**
     * The one lock that all accounts retrieve under.
     */
    Object getSync() {
        return sync;
    }

    int getIconType() {
        return iconType;
    }

    /**
     * Shows the icon of an account status (PopperAccount.ACCOUNT_*).
     */
    void setIcon(int status) {
        // An out-of-range status is ignored, as is the status already shown, so the image is not
        // set again.
        if (status >= 0 && status < icons.length && status != iconType) {
            iconType = status;
            // When an image failed to load, the status is still recorded and the old image stays.
            if (icons[status] != null) {
                setIconImage(icons[status]);
            }
        }
    }

    /**
     * Retrieves an account's mail when its timer runs out: an account checked in its row always,
     * one set to retrieve automatically while Popper's auto retrieve is on.
     */
    void refreshAccount(PopperAccount account, long counter) {
        // A checked account retrieves even while auto retrieve is off.
        if (account.getCheck() || (isPopperActive() && account.isAuto())) {
            account.retrieveMail(counter);
        }
    }

    File getRootDir() {
        return rootDir;
    }

    /**
     * Switches Popper's automatic retrieval on or off (stored in the system settings).
     */
    public void toggleAutoRetrieve() {
        // The switch is saved at once. The timers then restart so each countdown follows the new
        // setting.
        jstreet.sysprofile.setPopperActive(!isPopperActive());
        jstreet.sysprofile.save();
        for (int i = 0; i < accounts.size(); i++) {
            accounts.get(i).restartTimer();
        }
    }

    public boolean isPopperActive() {
        return jstreet.sysprofile.isPopperActive();
    }

    /**
     * Recounts the spooled messages of every account (after the main window imported some).
     */
    public void updateMessages() {
        for (int i = 0; i < accounts.size(); i++) {
            accounts.get(i).updateMessages();
        }
    }

    /**
     * Waits until no Popper retrieval is running, so that the main window does not import a
     * spool while a message is being written to it.
     */
    public void isItSafe(jstreet frame) {
        // Takes the lock the accounts retrieve under, so this returns only when it is free; the
        // body itself only logs.
        synchronized (sync) {
            if (log.isDebugEnabled()) {
                log.debug("isItSafe: no retrieval running for " + frame.getAccount());
            }
        }
    }

    /**
     * Starts the countdown of the main window's account again (it has just retrieved its mail).
     */
    public void restartTimer() {
        // Looked up by the main window's account name, since findRow also matches names.
        Row row = findRow(parent.getAccount());
        if (row != null) {
            row.account.restartTimer();
        }
    }
}
