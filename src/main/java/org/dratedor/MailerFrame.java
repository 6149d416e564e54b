/*
 * Shared base for the program's mail windows. Static fields hold what all windows share: the first
 * main window as Jstreet, the current account's settings, the folder tree, and one lazily made
 * Composer. Instance fields hold each window's own menus, message list, viewer and bars. Most menu
 * commands are short: they take the selected message or messages from the message list, act on the
 * viewer or on a message file, and report through the status line or a dialog. Browser, help, PGP,
 * attachment and update commands route work to external programs, library classes or worker
 * threads, and fall back or warn when these fail.
 */
package org.dratedor;

import BrataZo.BrataZo_2;

import SolvaRex.InnoBar;

import dalviro.mailer.AboutDialog;
import dalviro.mailer.AddressBook;
import dalviro.mailer.AttachToolbar;
import dalviro.mailer.BrowserWebKit;
import dalviro.mailer.ColorCodeList;
import dalviro.mailer.Composer;
import dalviro.mailer.FilterList;
import dalviro.mailer.FolderItem;
import dalviro.mailer.FolderList;
import dalviro.mailer.InternetDownload;
import dalviro.mailer.NoteContainer;
import dalviro.mailer.NoteList;
import dalviro.mailer.NoteWin;
import dalviro.mailer.NotesLabel;
import dalviro.mailer.Persona;
import dalviro.mailer.RouteMessages;
import dalviro.mailer.ViewWindow;
import dalviro.mailer.VirtualFolderFrame;
import dalviro.mailer.jstreet;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.Logger;
import org.dratedor.dialogs.OKDialog;
import org.dratedor.dialogs.PersistentDialog;
import org.dratedor.dialogs.CreateIssueDialog;
import org.dratedor.dialogs.YesNoDialog;
import org.dratedor.font.FontManager;
import org.dratedor.gui.BevelPanel;
import org.dratedor.gui.ContextMenu;
import org.dratedor.gui.DratedorMenus;
import org.dratedor.gui.LogLabel;
import org.dratedor.gui.MainMenu;
import org.dratedor.gui.PBMDialog;
import org.dratedor.gui.PBMFrame;
import org.dratedor.mail.BayesianFilter;
import org.dratedor.mail.Message;
import org.dratedor.macro.Macro;
import org.dratedor.pgp.Pgp;
import org.dratedor.settings.FontSettingsDialog;
import org.dratedor.settings.PersonaDialog2;
import org.dratedor.util.AccountSettings;
import org.dratedor.util.Check4Updates;
import org.dratedor.util.CommandArgs;
import org.dratedor.util.HeaderRevealState;
import org.dratedor.util.MailTo;
import org.dratedor.util.ResourceManager;
import org.dratedor.util.TextFindInfo;
import org.dratedor.util.Version;

/**
 * The base of the program's mail windows: the main window (jstreet) and the virtual folder and
 * single message windows (VirtualFolderList). It holds the parts every such window has (folder
 * list, message list, viewer, menus, toolbars, status line), the settings and the services the
 * rest of the program reaches through the main window, and the menu commands both kinds of
 * window share. The menus call their commands by name (public methods without arguments).
 */
public abstract class MailerFrame extends PBMFrame implements ActionListener, ItemListener, NoteContainer {

    private static Logger log = Logger.getLogger(MailerFrame.class.getName());

    /**
     * Looked up once when the class loads; every label, prompt and menu item text in these
     * windows, including the sticky note dialog, comes from it.
     */
    public static ResourceManager rm = ResourceManager.current();

    /**
     * The main window.
     */
    public static jstreet Jstreet;

    /**
     * The system (data) directory, without a trailing separator.
     */
    public static String SystemDirectory;

    /**
     * The data directory given with -d, null without.
     */
    protected static String UserDataDirectory;

    /**
     * The directory the program is installed in, null when it does not run from its install
     * layout.
     */
    protected static String applicationDirectory;

    protected static boolean applicationInstalled;

    /**
     * The settings of the current account.
     */
    public static AccountSettings profile;

    /**
     * The folder tree of the main window.
     */
    public static FolderList folderlist;

    /**
     * The composer that opens the compose windows of all mail windows.
     */
    private static Composer beethoven;

    /**
     * The help window, while it is open.
     */
    private static BrataZo_2 helpWindow;

    /**
     * Null until the menus are built; most users test for null, but changeHeaders and reloadMacros
     * call it directly, so those commands must only run once the menus exist.
     */
    public DratedorMenus menus;
    /**
     * While this is null, getSelected gives 0 and getSelectedMessage gives null, so commands that
     * start from the selection do nothing; the next and previous commands call it directly and
     * need it set.
     */
    public NoteList notelist;
    /**
     * displayMessage, clearMessage and stopLoading test it for null; the header, decode, find and
     * copy commands call it directly.
     */
    public NoteWin textarea;
    public InnoBar toolbar;
    /**
     * The "attach-toolbar" branch of actionPerformed calls this without a null test.
     */
    public AttachToolbar attachbar;
    protected NotesLabel notes;
    protected Panel textAreaPanel;
    protected Panel bevelPanel1;
    protected BevelPanel bevpanel2;
    public AddressBook addrbook;
    /**
     * Null until a search has run; findAgain then starts a fresh search instead of repeating one.
     */
    public TextFindInfo findInfo;
    public Persona persona;
    public FilterList filterList;
    /**
     * The Bayesian commands read Jstreet.bayesian, the main window's filter, not this field of the
     * window they run in.
     */
    public BayesianFilter bayesian;
    /**
     * Made on first use by checkUpdates or askUserToUpdate and kept for later checks.
     */
    protected Check4Updates check4Updates;

    /**
     * Null until setStatusField is called; showStatus then drops its text.
     */
    private LogLabel statusField;
    private Component lastFocus;

    public MailerFrame() {
        super(FontManager.MAIN);
        // The field is set here only while it is null, so the first jstreet built becomes the
        // window that getBayesian, addressBooks, sendNote and runBrowser's mail branch reach from
        // any window.
        if (Jstreet == null && this instanceof jstreet) {
            Jstreet = (jstreet) this;
        }
    }

    // ---------------------------------------------------------------------------------------
    // static services

    /**
     * Sets the constraints back to their defaults before a caller sets its cell: one cell, no
     * weight, centred, filling both ways, no insets or padding.
     */
    public static void reset(GridBagConstraints c) {
        // Callers reuse one constraints object for many cells, so every field is reset here before
        // the caller sets only the ones its cell needs.
        c.gridx = GridBagConstraints.RELATIVE;
        c.gridy = GridBagConstraints.RELATIVE;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.weightx = 0.0;
        c.weighty = 0.0;
        c.anchor = GridBagConstraints.CENTER;
        c.fill = GridBagConstraints.BOTH;
        // A fresh Insets is assigned rather than zeroing the old one, so an Insets object shared
        // with earlier constraints is not changed.
        c.insets = new Insets(0, 0, 0, 0);
        c.ipadx = 0;
        c.ipady = 0;
    }

    public static String getApplicationDirectory() {
        return applicationDirectory;
    }

    public static boolean isInstalledApplication() {
        return applicationInstalled;
    }

    /**
     * Deletes everything in the directory and keeps the directory.
     */
    public static void clearDirectory(File dir) {
        // listFiles returns null when dir is not a directory or cannot be read; nothing is deleted
        // then.
        File[] files = dir.listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    // A subdirectory is emptied first because File.delete fails on a directory
                    // that still holds files.
                    clearDirectory(files[i]);
                }
                // A failed delete is logged and the loop goes on; dir itself is never deleted,
                // only what it holds.
                if (!files[i].delete()) {
                    log.warn("cannot delete " + files[i]);
                }
            }
        }
    }

    /**
     * Cleans a URL picked out of message text: drops line breaks, blanks, quotes and angle
     * brackets, and punctuation that ends the sentence around it.
     */
    public static String scrubUrl(String text) {
        StringBuilder buf = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Whitespace is removed everywhere, not just at the ends, so an address broken over
            // two lines of a message is joined again.
            if (!Character.isWhitespace(c) && c != '"' && c != '\'' && c != '<' && c != '>') {
                buf.append(c);
            }
        }
        // Only opening brackets are stripped at the front and only closing punctuation at the
        // back, so "(host/page)." becomes "host/page"; text made only of such characters becomes
        // empty, which runBrowser ignores.
        while (buf.length() > 0 && "([{".indexOf(buf.charAt(0)) >= 0) {
            buf.deleteCharAt(0);
        }
        while (buf.length() > 0 && ".,;:!?)]}".indexOf(buf.charAt(buf.length() - 1)) >= 0) {
            buf.deleteCharAt(buf.length() - 1);
        }
        return buf.toString();
    }

    // ---------------------------------------------------------------------------------------
    // hooks of the two kinds of window

    public abstract void setHeaderState(HeaderRevealState state);

    /**
     * wordWrap calls this with the viewer's format state flipped; each kind of window applies it
     * in its own way.
     */
    public abstract void setFormatState(boolean state);

    public abstract void textBrowser();

    public abstract void webKitBrowser();

    public abstract void winToolbar();

    // ---------------------------------------------------------------------------------------
    // events

    /**
     * Events of the toolbar, the attachment bar and the macro menu items.
     */
    public void actionPerformed(ActionEvent e) {
        // The two special commands are matched before anything else; every other command goes to
        // the menus.
        String cmd = e.getActionCommand();
        if ("attach-toolbar".equals(cmd)) {
            attachbar.actionPerformed();
        } else if ("runMacro".equals(cmd)) {
            // The whole event is passed on, so the menus can tell which macro item fired it.
            menus.runMacro(e);
        } else if (menus != null) {
            // Without menus, any other command is ignored.
            menus.actionPerformed(e);
        }
    }

    // ---------------------------------------------------------------------------------------
    // NoteContainer and services

    public AttachToolbar getAttachBar() {
        return attachbar;
    }

    public DratedorMenus getMenus() {
        return menus;
    }

    public MainMenu getMainMenu() {
        // Null while the menus are not built.
        return menus == null ? null : menus.getMainMenu();
    }

    public Frame getFrame() {
        // Lets code that only holds the NoteContainer get a Frame to parent its dialogs.
        return this;
    }

    public String getSystemDir() {
        // The same value for every window; InstallValidation sets it at startup before any window
        // uses it.
        return SystemDirectory;
    }

    public LogLabel getStatusField() {
        return statusField;
    }

    public void setStatusField(LogLabel field) {
        statusField = field;
    }

    public void showStatus(String text) {
        if (statusField != null) {
            // Without a status field the text is dropped, so commands may report status at any
            // time.
            statusField.setText(text);
        }
    }

    public void showWarning(String text) {
        log.warn(text);
        new OKDialog(this, text);
    }

    public Component getLastFocusWindow() {
        return lastFocus;
    }

    public void lastFocusWindow(Component focusWindow) {
        lastFocus = focusWindow;
    }

    public NoteList getNoteList() {
        return notelist;
    }

    public Message getSelectedMessage() {
        return notelist == null ? null : notelist.getSelectedMessage();
    }

    public int getSelected() {
        // 0 while the message list is missing, which makes routeNote, colorCodeNote and
        // displayMessage do nothing.
        return notelist == null ? 0 : notelist.selected();
    }

    /**
     * Shows the selected message when exactly one is selected, else clears the viewer.
     */
    public void displayMessage() {
        if (textarea == null) {
            return;
        }
        // With two or more messages selected, the viewer is cleared rather than showing one of
        // them.
        Message msg = getSelected() == 1 ? getSelectedMessage() : null;
        if (msg != null) {
            textarea.load(msg);
            // After the viewer has loaded the message, the list redraws its current row.
            notelist.refreshCurrentMessage();
        } else {
            clearMessage();
        }
    }

    public void displayCurrentMessage() {
        if (textarea != null) {
            textarea.reload();
        }
    }

    public void clearMessage() {
        if (textarea != null) {
            textarea.clear();
        }
        if (attachbar != null) {
            // The attachment bar is emptied too, so it offers nothing from a message that is no
            // longer shown.
            attachbar.setMessage(null);
        }
    }

    /**
     * Clears the viewer and the message count before another account is loaded.
     */
    public void msgClear() {
        clearMessage();
        // -1 blanks the count field (see showMessageCount), unlike 0, which would show a count of
        // zero.
        showMessageCount(-1);
        showStatus("");
    }

    public void stopLoading() {
        if (textarea != null) {
            textarea.stopLoading();
        }
    }

    /**
     * Empty: nothing is done here at the start or end of a copy.
     */
    public void copyStarted() {
    }

    public void copyCompleted() {
    }

    public TextFindInfo getTextFindInfo() {
        return findInfo;
    }

    public void setTextFindInfo(TextFindInfo info) {
        findInfo = info;
        // The menu item is found by its displayed text, so the find-again item is enabled exactly
        // while a search is stored.
        if (menus != null) {
            menus.setEnabled(rm.getString("find.again"), info != null);
        }
    }

    public void showViewPopup(Component c, int x, int y) {
        // Windows without menus or without this popup show nothing.
        ContextMenu popup = menus == null ? null : menus.getViewPopup();
        if (popup != null) {
            popup.show(c, x, y);
        }
    }

    public void showMsgPopup(Component c, int x, int y) {
        ContextMenu popup = menus == null ? null : menus.getMessagePopup();
        if (popup != null) {
            popup.show(c, x, y);
        }
    }

    /**
     * The sort order is kept per folder ("Sort" + the folder name); the inbox also keeps the
     * general one.
     */
    public String getListID() {
        // Gives the current folder's name, e.g. "Inbox" for the sort key "SortInbox", and "" while
        // no folder is open.
        FolderItem folder = notelist == null ? null : notelist.getCurrentFolder();
        return folder == null ? "" : folder.getName();
    }

    public void showMessageCount(int count) {
        if (notes != null) {
            // A negative count blanks the field; 0 and above are shown as numbers.
            if (count < 0) {
                notes.setText("");
            } else {
                notes.setText(count);
            }
        }
    }

    public void validateMessageWindow() {
        if (textAreaPanel != null) {
            // invalidate first, so the viewer panel is laid out again even when AWT still thinks
            // it is valid; then the whole frame is validated.
            textAreaPanel.invalidate();
            textAreaPanel.validate();
        }
        validate();
    }

    public Font getMenuFont() {
        // Fetched on every call, so a changed menu font is used by the next caller.
        return FontManager.getInstance().getFont(FontManager.MENU);
    }

    public Check4Updates getCheck4Updates() {
        return check4Updates;
    }

    /**
     * The directory attachments are opened from; it is emptied when the program ends.
     */
    public File getAttachDir() {
        // mkdirs on every call, so the directory exists again after it has been emptied; every
        // window gets the same directory because SystemDirectory is static.
        File dir = new File(SystemDirectory, jstreet.ATTACHMENTS);
        dir.mkdirs();
        return dir;
    }

    /**
     * The composer of all compose windows.
     */
    public Composer getBeethoven() {
        // Locking on the class object means two windows asking at the same moment still share one
        // Composer.
        synchronized (MailerFrame.class) {
            if (beethoven == null) {
                beethoven = new Composer();
            }
            return beethoven;
        }
    }

    /**
     * Asks before messages are deleted: a delete to the trash only when the account asks for it,
     * a delete without the trash always.
     *
     * @return true to delete
     */
    public boolean deleteNote(Frame f) {
        return deleteNote(f, false);
    }

    public boolean deleteNote(Frame f, boolean noTrash) {
        // profile is the current account's static settings. With noTrash false and delete
        // prompting off, this returns true without asking; with noTrash true it always asks.
        if (!noTrash && !profile.isPromptDelete()) {
            return true;
        }
        String text = noTrash ? rm.getString("delete.notrash.prompt") : rm.getString("delete.sel") + "?";
        return new YesNoDialog(f, text).isYes();
    }

    public void setDecodeState(boolean state) {
        // Needs a viewer, so it must not run in a window without one.
        textarea.setDecodeState(state);
        if (menus != null) {
            // Menu items are addressed by their displayed text.
            menus.setState(rm.getString("decode.messages"), state);
            // Attachments are only decoded in decoded messages.
            menus.setEnabled(rm.getString("decode.attachments"), state);
        }
    }

    public void setAttachmentState(boolean state) {
        textarea.setAttachmentState(state);
        if (menus != null) {
            menus.setState(rm.getString("decode.attachments"), state);
        }
    }

    /**
     * Opens or edits the sticky note of the selected message.
     */
    public void clickSticky() {
        // Without a selected message nothing happens; with several selected, the note belongs to
        // the one getSelectedMessage returns.
        Message msg = getSelectedMessage();
        if (msg == null) {
            return;
        }
        StickyNote note = new StickyNote(this, msg.getNotes());
        note.show();
        // The dialog is modal, so show returns only after it is closed; Cancel or closing the
        // window leaves the note unchanged.
        if (note.isOK()) {
            // getText trims, so a cleared note is stored as "".
            msg.notes = note.getText();
            FolderItem folder = msg.getFolder();
            if (folder != null) {
                // The note reaches the folder's stored copy only when the message has a folder;
                // the viewer and the list are updated either way.
                folder.updateMessage(msg);
            }
            textarea.updateSticky(msg);
            notelist.repaint();
        }
    }

    /**
     * Runs a program the account names for an event (before or after mail transfer, at exit);
     * blank does nothing. The program runs on its own; it is not waited for.
     */
    public void runExitProgram(String cmdLine) {
        if (cmdLine == null || cmdLine.trim().length() == 0) {
            return;
        }
        // The first token of the split line is the program and the rest are its arguments.
        runProgram(Macro.split(cmdLine).toArray(new String[0]));
    }

    /**
     * Runs a program with one argument; a '%' in the program line is replaced by it.
     */
    public void runExitProgram(String program, String arg) {
        if (program == null || program.trim().length() == 0) {
            return;
        }
        // Runtime.exec with an array passes each element exactly as it is, with no shell to remove
        // quotes, so quotes around a whole argument are stripped first.
        runProgram(unquote(new CommandArgs(program, arg).toArray()));
    }

    private void runProgram(String[] cmd) {
        try {
            log.info(rm.getString("launched") + String.join(" ", cmd));
            // The process is started and not waited for; its output is not read here.
            Runtime.getRuntime().exec(cmd);
        } catch (IOException x) {
            log.error("cannot run " + String.join(" ", cmd) + ": " + x);
            // Only the status line reports the failure; no dialog is shown.
            showStatus(rm.getString("program.not.started") + " " + cmd[0]);
        }
    }

    private static String[] unquote(String[] args) {
        String[] out = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            // An argument is unquoted only when it both starts and ends with a quote and is at
            // least two characters long: "\"my browser\"" becomes "my browser", while a lone quote
            // stays as it is.
            if (a.length() >= 2 && a.startsWith("\"") && a.endsWith("\"")) {
                a = a.substring(1, a.length() - 1);
            }
            out[i] = a;
        }
        return out;
    }

    /**
     * Opens a web address (or composes to a mail address) with the browser the account chose.
     */
    public void runBrowser(String url) {
        // This short form always scrubs the text first.
        runBrowser(url, true);
    }

    public void runBrowser(String url, boolean scrub) {
        if (url == null) {
            return;
        }
        if (scrub) {
            url = scrubUrl(url);
        }
        if (url.length() == 0) {
            return;
        }
        // A text with "mailto:", or with '@' after its first character and no "://", counts as a
        // mail address; a web address carrying a user name before '@' still has "://" and goes to
        // the browser.
        if (url.toLowerCase().startsWith("mailto:") || (url.indexOf('@') > 0 && url.indexOf("://") < 0)) {
            String mailto = url.toLowerCase().startsWith("mailto:") ? url : "mailto:" + url;
            // The message is composed for the main window, whatever window the address was clicked
            // in.
            getBeethoven().compose(Jstreet, new MailTo(mailto));
            return;
        }
        if (url.indexOf(':') < 0) {
            url = "http://" + url;
        }
        String program;
        // Browser types 2 to 4 name the account's three configured programs; any other value, 0
        // and 1 included, opens the internal browser window.
        switch (profile.getBrowserType()) {
            case 2:
                program = profile.getBrowserOne();
                break;
            case 3:
                program = profile.getBrowserTwo();
                break;
            case 4:
                program = profile.getBrowserThree();
                break;
            default:
                openInternalBrowser(url);
                return;
        }
        // A chosen type whose program line is blank falls back to the desktop's default browser.
        if (program != null && program.trim().length() > 0) {
            // The address goes in through runExitProgram's one-argument form, so a '%' in the
            // program line takes its place.
            runExitProgram(program, url);
        } else {
            openSystemBrowser(url);
        }
    }

    private void openInternalBrowser(String url) {
        try {
            BrowserWebKit browser = new BrowserWebKit();
            browser.showWindow();
            if (url != null) {
                browser.setUrl(url);
            }
        } catch (Exception x) {
            log.error("cannot open the browser window", x);
            if (url != null) {
                openSystemBrowser(url);
            }
        }
    }

    private void openSystemBrowser(String url) {
        try {
            // Malformed text fails in new URI and a missing desktop fails in browse; both are
            // caught and reported on the status line.
            Desktop.getDesktop().browse(new URI(url));
        } catch (Exception x) {
            log.error("cannot open " + url + ": " + x);
            showStatus(rm.getString("browser.not.started") + " " + url);
        }
    }

    /**
     * Opens the help window at a page (a file of the help directory, optionally with an anchor),
     * or at its start page when topic is null.
     */
    public void showHelpWindow(String topic) {
        // The help window is static and shared by all windows; it is built again only when there
        // is none yet or it has been closed.
        if (helpWindow == null || helpWindow.isClosed()) {
            // The help pages are read from "doc" under the install directory, or under the working
            // directory when the program does not run from its install layout.
            String base = applicationDirectory != null ? applicationDirectory : System.getProperty("user.dir");
            helpWindow = new BrataZo_2(this, base + File.separator + "doc",
                    SystemDirectory + File.separator + "BrataZo.ini",
                    new File(SystemDirectory, jstreet.HELPBAR_PROFILE));
        }
        helpWindow.show();
        if (topic != null) {
            helpWindow.loadUrl(topic);
        }
        helpWindow.grabFocus();
    }

    /**
     * Tells the user that a newer version is out and lets them update now, later or skip that
     * version.
     *
     * @param current the version last offered
     * @param next the version that is available
     */
    public void askUserToUpdate(String current, String next) {
        // The offered version is stored before anything is asked, whatever the user answers.
        jstreet.sysprofile.setLatestVersion(next);
        String text = rm.getString("update.available") + " " + next + " ("
                + rm.getString("update.running") + " " + Version.getBuildNumber() + Version.getSub() + ").";
        // Without an install directory the user is only told; no update is offered.
        if (getApplicationDirectory() == null) {
            // Not installed from the distribution: it cannot replace itself.
            new OKDialog(this, text + "\n" + rm.getString("update.manual"));
            return;
        }
        // The three-way dialog: yes runs the update now, no leaves things for later, and the third
        // answer marks the version as ignored.
        YesNoDialog ask = new YesNoDialog(this, text + "\n" + rm.getString("update.ask"), true);
        if (ask.isYes()) {
            if (check4Updates == null) {
                check4Updates = new Check4Updates();
            }
            check4Updates.runUpdate(this);
        } else if (!ask.isNo()) {
            jstreet.sysprofile.setIgnoreVersion(true);
        }
    }

    // ---------------------------------------------------------------------------------------
    // menu commands

    public void saveAs() {
        Message msg = getSelectedMessage();
        if (msg == null) {
            return;
        }
        // The message's pop file name is offered as the default file name.
        File out = PersistentDialog.saveDialog("SaveMsgDir", this, rm.getString("main.note.saveAs"),
                new File(msg.getPopName()));
        if (out != null) {
            try {
                // The message file is copied byte for byte, replacing any file already there.
                Files.copy(msg.getFile().toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING);
                showStatus(rm.getString("msg.saved") + " " + out);
            } catch (IOException x) {
                new OKDialog(this, rm.getString("copy.file.error") + x);
            }
        }
    }

    public void copy() {
        textarea.copy();
    }

    public void find() {
        textarea.find();
    }

    public void findAgain() {
        // Without a stored search, find-again opens a new search.
        if (findInfo == null) {
            find();
        } else {
            textarea.findAgain();
        }
    }

    public void openBrowser() {
        // Only selected text is opened; it is scrubbed first, so a selection spread over lines
        // still works.
        String url = textarea.getSelectedText();
        if (url != null && url.trim().length() > 0) {
            runBrowser(url, true);
        } else {
            showStatus(rm.getString("open.browser.using.selected"));
        }
    }

    /**
     * Opens an empty internal browser window.
     */
    public void runBrowser() {
        openInternalBrowser(null);
    }

    public void openVirtualFolder() {
        new VirtualFolderFrame(this, false).show();
    }

    public void fontFolderTree() {
        FontManager.fontDialog(this, FontManager.FOLDERLIST);
    }

    public void fontNote() {
        FontManager.fontDialog(this, FontManager.MESSAGE);
    }

    public void fontFolder() {
        // the message list draws with the font its listener takes
        if (FontManager.fontDialog(this, FontManager.NOTELIST)) FontManager.notifyListeners();
    }

    public void fontDialog() {
        FontSettingsDialog dialog = FontSettingsDialog.getInstance(this, rm.getString("fonts"));
        // getInstance may give null, and then nothing is shown.
        if (dialog != null) {
            dialog.show();
            dialog.toFront();
        }
    }

    public void nextMessage() {
        notelist.nextMessage();
    }

    public void prevMessage() {
        notelist.prevMessage();
    }

    public void nextUnreadMessage() {
        notelist.nextUnreadMessage();
    }

    public void prevUnreadMessage() {
        notelist.prevUnreadMessage();
    }

    /**
     * Each header command takes the viewer's current state, changes one setting and applies it
     * through changeHeaders, so the other settings are kept.
     */
    public void headersNone() {
        HeaderRevealState state = textarea.getHeaderRevealState();
        state.setHeadersNone();
        changeHeaders(state);
    }

    public void headersBrief() {
        HeaderRevealState state = textarea.getHeaderRevealState();
        state.setHeadersBrief();
        changeHeaders(state);
    }

    public void headersNormal() {
        HeaderRevealState state = textarea.getHeaderRevealState();
        state.setHeadersNormal();
        changeHeaders(state);
    }

    public void headersAll() {
        HeaderRevealState state = textarea.getHeaderRevealState();
        state.setHeadersAll();
        changeHeaders(state);
    }

    public void headersPGP() {
        HeaderRevealState state = textarea.getHeaderRevealState();
        state.toggleHidePgpHeaders();
        changeHeaders(state);
    }

    public void headersPGPKey() {
        HeaderRevealState state = textarea.getHeaderRevealState();
        state.toggleHidePgpKeyblock();
        changeHeaders(state);
    }

    private void changeHeaders(HeaderRevealState state) {
        // The viewer is updated first, then the window's own hook, then the menu marks; the menus
        // must already exist.
        textarea.setHeaderState(state.getHeaderState());
        setHeaderState(state);
        menus.setHeaderState(state);
    }

    public void decodeMessages() {
        setDecodeState(!textarea.getDecodeState());
    }

    public void decodeAttachments() {
        setAttachmentState(!textarea.getAttachmentState());
    }

    public void wordWrap() {
        setFormatState(!textarea.getFormatState());
    }

    public void revealHeaders() {
        boolean reveal = !textarea.getRevealHeaders();
        // The flipped state goes to the viewer and then to this window's own setRevealState.
        textarea.setRevealState(reveal);
        setRevealState(reveal);
    }

    public void reloadMacros() {
        menus.reloadMacros();
    }

    public void bayesianCheck() {
        // Each Bayesian command goes through getBayesian, so every window uses the main window's
        // one filter, and does nothing while it is null.
        BayesianFilter filter = getBayesian();
        if (filter != null) {
            filter.checkFolderMessages(this);
        }
    }

    public void bayesianBad() {
        BayesianFilter filter = getBayesian();
        if (filter != null) {
            filter.markAsBad(this);
        }
    }

    public void bayesianGood() {
        BayesianFilter filter = getBayesian();
        if (filter != null) {
            filter.markAsGood(this);
        }
    }

    public void bayesianUnmark() {
        BayesianFilter filter = getBayesian();
        if (filter != null) {
            filter.unmarkMessages(this);
        }
    }

    /**
     * The spam corpus of the main window; null (with a status message) while it is loading.
     */
    private BayesianFilter getBayesian() {
        // Needs Jstreet to be set, so a main window must have been built first.
        BayesianFilter filter = Jstreet.bayesian;
        if (filter == null) {
            showStatus(rm.getString("bayesian.not.loaded"));
        }
        return filter;
    }

    /**
     * Decrypts the selected message and shows the plain text in a window of its own.
     */
    public void pgpDecrypt() {
        Message msg = getSelectedMessage();
        if (msg == null) {
            return;
        }
        try {
            // A new Pgp object is made for each command from the current account's settings.
            String text = new Pgp(profile, this).decrypt(this, msg.getFile());
            if (text != null) {
                ViewWindow view = new ViewWindow(this, this, rm.getString("pgp.decrypt"));
                view.setDelete(false);
                view.setSave(true);
                // Lines are split on both CRLF and LF endings.
                view.loadLines(text.split("\r?\n"));
                view.toFront();
            }
        } catch (NoClassDefFoundError x) {
            showWarning(rm.getString("missing.cryptix"));
        }
    }

    public void verifyPGPSig() {
        Message msg = getSelectedMessage();
        if (msg == null) {
            return;
        }
        try {
            String result = new Pgp(profile, this).verifySignature(this, msg.getFile());
            if (result != null) {
                new OKDialog(this, rm.getString("pgp.verify.sig"), result);
            }
        } catch (NoClassDefFoundError x) {
            showWarning(rm.getString("missing.cryptix"));
        }
    }

    public void addKeyblocktoPublicKeyring() {
        Message msg = getSelectedMessage();
        if (msg == null) {
            return;
        }
        try {
            if (new Pgp(profile, this).addKeyBlock(this, msg.getFile())) {
                showStatus(rm.getString("pgp.key.added"));
            }
        } catch (NoClassDefFoundError x) {
            showWarning(rm.getString("missing.cryptix"));
        }
    }

    public void addAutocryptKeyToPublicKeyring() {
        Message msg = getSelectedMessage();
        if (msg == null) {
            return;
        }
        try {
            if (new Pgp(profile, this).addAutocryptKey(this, msg.getFile())) {
                showStatus(rm.getString("pgp.key.added"));
            }
        } catch (NoClassDefFoundError x) {
            showWarning(rm.getString("missing.cryptix"));
        }
    }

    /**
     * Fetches the key of the sender of the selected message from the account's key server.
     */
    public void getUsersPublicKeyFromKeyserver() {
        Message msg = getSelectedMessage();
        if (msg == null) {
            return;
        }
        try {
            // The key is searched by the message's from field.
            if (new Pgp(profile, this).getPublicKeyFromKeyserver(this, msg.from)) {
                showStatus(rm.getString("pgp.key.added"));
            }
        } catch (NoClassDefFoundError x) {
            showWarning(rm.getString("missing.cryptix"));
        }
    }

    public void clearPgpPassphrase() {
        try {
            Pgp.clearPassphrase();
            showStatus(rm.getString("pgp.passphrase.cleared"));
        } catch (NoClassDefFoundError x) {
            showWarning(rm.getString("missing.cryptix"));
        }
    }

    public void routeNote() {
        // Any selection, one message or many, opens the routing dialog for the list.
        if (getSelected() > 0) {
            new RouteMessages(this, this, notelist);
        }
    }

    public void colorCodeNote() {
        if (getSelected() > 0) {
            ColorCodeList codes = new ColorCodeList(this, this);
            // The code is applied only when getReturn reports a choice.
            if (codes.getReturn()) {
                notelist.setColorCode(codes.getSelectedCode());
            }
        }
    }

    public void markOpened() {
        notelist.setOpened(true);
    }

    public void markUnopened() {
        notelist.setOpened(false);
    }

    public void markSent() {
        notelist.setSent(true);
    }

    public void markUnsent() {
        notelist.setSent(false);
    }

    /**
     * Saves the attachments of the selected messages, asking where for each.
     */
    public void storeAttach() {
        Message[] msgs = notelist.getSelectedItems();
        int saved = 0;
        // The session has empty properties; it is used only to parse message files and never
        // connects.
        Session session = Session.getInstance(new Properties());
        // A null selection skips the loop, so the status then reports 0 saved.
        for (int i = 0; msgs != null && i < msgs.length; i++) {
            try (InputStream in = new FileInputStream(msgs[i].getFile())) {
                saved += storeParts(new MimeMessage(session, in));
            } catch (IOException | MessagingException x) {
                // A message that cannot be read or parsed is reported and skipped; the others are
                // still saved.
                log.error("storeAttach " + msgs[i].getFile() + ": " + x);
                new OKDialog(this, rm.getString("copy.file.error") + x);
            }
        }
        showStatus(saved + " " + rm.getString("attachments.saved"));
    }

    private int storeParts(Part part) throws IOException, MessagingException {
        int saved = 0;
        // Multipart parts are walked recursively, so attachments nested inside other multiparts
        // are found.
        if (part.isMimeType("multipart/*")) {
            Multipart multi = (Multipart) part.getContent();
            for (int i = 0; i < multi.getCount(); i++) {
                saved += storeParts(multi.getBodyPart(i));
            }
        } else if (part.getFileName() != null || Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition())) {
            // getName keeps only the last name of the part's file name, so "dir/sub/a.txt" is
            // offered as "a.txt"; a part without a name is offered as "attachment".
            String name = part.getFileName() != null ? new File(part.getFileName()).getName() : "attachment";
            File out = PersistentDialog.saveDialog("AttachDir", this, rm.getString("main.util.storeAttachments"),
                    new File(name));
            // A cancelled save dialog is not counted.
            if (out != null) {
                try (InputStream in = part.getInputStream()) {
                    Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                saved++;
            }
        }
        return saved;
    }

    public void addressBooks() {
        // Both commands act on the main window's address book and filters, whatever window they
        // run in.
        Jstreet.openAddressBook();
    }

    public void openMailFilters() {
        Jstreet.filterList.show();
    }

    public void personaView() {
        PersonaDialog2 dialog = PersonaDialog2.getInstance(this, null, rm.getString("personas"), false);
        if (dialog != null) {
            dialog.show();
            dialog.toFront();
        }
    }

    public void download() {
        new InternetDownload(this, this).show();
    }

    /**
     * Sends the selected message: from the outbox at once, from elsewhere as a copy put into the
     * outbox (now or later).
     */
    public void sendNote() {
        Message msg = getSelectedMessage();
        if (msg == null) {
            return;
        }
        FolderItem folder = msg.getFolder();
        // A message already in the outbox is sent at once, without any question.
        if (folder != null && folder.isOutbox()) {
            Jstreet.sendMessage(msg);
            return;
        }
        // Three-way dialog: yes copies the message to the outbox and sends the copy now, no only
        // puts the copy there for later, and the third answer does nothing.
        YesNoDialog laterOrNow = new YesNoDialog(this, rm.getString("resend.message"), true);
        if (laterOrNow.isYes() || laterOrNow.isNo()) {
            try {
                // The copy goes to the outbox of the static folder tree, that is, the main
                // window's.
                Message copy = msg.copy(folderlist.getOutbasketFolder());
                if (laterOrNow.isYes()) {
                    Jstreet.sendMessage(copy);
                }
            } catch (IOException x) {
                new OKDialog(this, rm.getString("copy.file.error") + x);
            }
        }
    }

    /**
     * Gets new mail (the main window's command, also for the other windows' keys).
     */
    public void getNewMessages() {
        Jstreet.getNewMessages();
    }

    public void showHelpWindow() {
        showHelpWindow(null);
    }

    public void helpAbout() {
        new AboutDialog(this).show();
    }

    /**
     * Writes a subscription request to the mailing list manager.
     */
    public void helpMailingList() {
        // The message opens in the main window with the subject "subscribe" already filled in.
        getBeethoven().compose(Jstreet, new MailTo("mailto:" + jstreet.EMAILLISTMGR + "?subject=subscribe"));
    }

    public void helpSupport() {
        new CreateIssueDialog(this);
    }

    /**
     * Asks the update site for the latest version and offers it when it is newer.
     */
    public void checkUpdates() {
        // The check runs on its own thread, so the network request does not block the event
        // thread; the dialogs below are also opened from it.
        new Thread("Check for updates") {
            public void run() {
                // The first call makes the checker and starts it; later calls reuse it without
                // starting it again.
                if (check4Updates == null) {
                    check4Updates = new Check4Updates();
                    check4Updates.start();
                }
                switch (check4Updates.isVersionCurrent()) {
                    case UPDATE_AVAILABLE:
                        askUserToUpdate(jstreet.sysprofile.getLatestVersion(), check4Updates.getLatestVersion());
                        break;
                    case UPDATE_CURRENT:
                        new OKDialog(MailerFrame.this, rm.getString("update.current"));
                        break;
                    // Any result other than available or current, such as a failed check, is
                    // reported as a failed check.
                    default:
                        new OKDialog(MailerFrame.this, rm.getString("update.check.failed"));
                        break;
                }
            }
        }.start();
    }

    /**
     * The modal editor of a message's sticky note.
     */
    private static class StickyNote extends PBMDialog implements ActionListener {
        private TextArea text;
        private Button ok;
        private boolean isOK;

        StickyNote(Frame parent, String note) {
            // The true flag makes the dialog modal, so show in clickSticky blocks until dispose.
            super(parent, rm.getString("main.note.stickyNotes"), true);
            setLayout(new BorderLayout());
            // A null note starts the editor empty.
            text = new TextArea(note == null ? "" : note, 8, 40, TextArea.SCROLLBARS_VERTICAL_ONLY);
            add(text, BorderLayout.CENTER);
            Panel buttons = new Panel(new FlowLayout(FlowLayout.RIGHT));
            ok = new Button(rm.getString("ok"));
            Button cancel = new Button(rm.getString("cancel"));
            ok.addActionListener(this);
            cancel.addActionListener(this);
            buttons.add(ok);
            buttons.add(cancel);
            add(buttons, BorderLayout.SOUTH);
            addWindowListener(new WindowAdapter() {
                // Closing the window leaves isOK false, so it counts as Cancel.
                public void windowClosing(WindowEvent e) {
                    dispose();
                }
            });
            pack();
            setLocationRelativeTo(parent);
        }

        public void actionPerformed(ActionEvent e) {
            // Only the OK button sets true; Cancel sets false before the dialog closes.
            isOK = e.getSource() == ok;
            dispose();
        }

        boolean isOK() {
            return isOK;
        }

        /**
         * @return the note, empty when the user cleared it
         */
        String getText() {
            return text.getText().trim();
        }
    }
}
