/*
 * Starts the mail program once on a temporary data directory and drives its menus and dialogs from
 * the test thread, checking folders, messages, viewer text and files on disk. startProgram seeds
 * an account with an inbox of three messages, a "work" folder and a "view" folder holding VIEWED,
 * then start launches the program and waits until the inbox is listed. Each test posts AWT events
 * to the event queue through menu, press and type, then polls with settle, waitDialog and shown
 * until the result appears. The static app, account and seen fields are shared by all tests, so
 * folder contents changed by one test stay changed for the next.
 */
package dalviro.mailer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.Button;
import java.awt.CheckboxMenuItem;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.MenuItem;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import javax.print.PrintServiceLookup;
import javax.swing.JButton;

import org.dratedor.MailerFrame;
import org.dratedor.font.FontDialog;
import org.dratedor.gui.ColumnListBase;
import org.dratedor.gui.INode;
import org.dratedor.gui.Tree;
import org.dratedor.mail.Message;
import org.dratedor.util.AccountSettings;
import org.dratedor.util.CommandLineArgs;
import org.dratedor.util.HeaderRevealState;
import org.dratedor.util.JarURLStreamHandlerFactory;
import org.dratedor.util.ResourceManager;
import org.dratedor.util.SystemSettings;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The main window's folder and message commands, run as the menus run them on the program started
 * the way the launcher starts it (needs a display: CI runs the tests under Xvfb).
 */
public class MainWindowTest {

    /**
     * Static, so JUnit creates one directory for the whole class; it holds the MailData tree, the
     * browser script and the link file.
     */
    @TempDir
    static File sys;

    /**
     * Menu and button labels are looked up through the program's own resources, so the tests find
     * items by the same strings the menus are built with.
     */
    private static final ResourceManager rm = ResourceManager.current();
    /**
     * Windows already returned by waitWindow; entries are never removed, so each later wait can
     * only return a window that was not handed out before.
     */
    private static final Set<Window> seen = new HashSet<Window>();
    /**
     * The "test" account folder under sys/MailData; folder() resolves folder names against it.
     */
    private static File account;
    /**
     * The running program, set by start and used by every helper and test.
     */
    private static jstreet app;

    /** A signed quoted-printable text with a base64 attachment, for the message view. */
    private static final String VIEWED = "From: Ann <ann@example.org>\nTo: bob@example.org\nSubject: view test\n"
            + "Date: Mon, 1 Jan 2024 10:00:00 +0000\nMessage-ID: <v1@example.org>\nX-Mailer: Tester\n"
            + "MIME-Version: 1.0\nContent-Type: multipart/mixed; boundary=\"BB\"\n\n--BB\n"
            + "Content-Type: text/plain; charset=UTF-8\nContent-Transfer-Encoding: quoted-printable\n\n"
            + "-----BEGIN PGP SIGNED MESSAGE-----\nHash: SHA256\n\n"
            + "Caf=C3=A9 menu, see http://127.0.0.1:9/page for the caf=C3=A9 hours and a line long enough to be wrapped by the viewer when word wrap is on.\n"
            + "-----BEGIN PGP SIGNATURE-----\n\niQEzBAEBCAAdFiEE\n-----END PGP SIGNATURE-----\n--BB\n"
            + "Content-Type: text/plain; name=\"note.txt\"\nContent-Disposition: attachment; filename=\"note.txt\"\n"
            + "Content-Transfer-Encoding: base64\n\nYXR0YWNoZWQgd29yZHM=\n--BB--\n";

    /**
     * Runs once before all tests; the three inbox messages and the single messages in "work" and
     * "view" are what the tests count against.
     */
    @BeforeAll
    static void startProgram() throws Exception {
        account = new File(sys, "MailData/test");
        File inbox = new File(account, jstreet.INBOX);
        inbox.mkdirs();
        for (int i = 1; i <= 3; i++) {
            File f = new File(inbox, "A000000" + i + ".POP");
            Files.writeString(f.toPath(), "From: Ann <ann@example.org>\nTo: bob@example.org\nSubject: msg " + i
                    + "\nDate: Mon, " + i + " Jan 2024 10:00:00 +0000\n\nBody " + i + "\n");
            // Message i is dated (10 - i) minutes back, so message 1 is 9 minutes old and message
            // 3 is 7 minutes old, and a higher number means a newer file.
            f.setLastModified(System.currentTimeMillis() - (10 - i) * 60000L);
        }
        new File(account, "work").mkdir();
        Files.writeString(new File(account, "work/W0000001.POP").toPath(), "From: w@example.org\nSubject: w\n\nw\n");
        new File(account, "view").mkdir();
        Files.writeString(new File(account, "view/V0000001.POP").toPath(), VIEWED);

        start(sys, 3);
        // On start the inbox is expected to be the folder the message list shows.
        assertSame(jstreet.folderlist.getInbasketFolder(), app.notelist.getCurrentFolder());
    }

    /**
     * Starts the program on the data directory the way the launcher does, with no servers (the settings dialog
     * opens first and is closed), and waits for the main window to list the inbox's messages.
     */
    static jstreet start(File data, int messages) throws Exception {
        // Points the update URL at a local address before anything starts.
        System.setProperty("dratedor.update.url", "http://127.0.0.1:9/");
        JarURLStreamHandlerFactory.init();
        // Clears the private static SystemSettings instance and MailerFrame.Jstreet, so that a
        // start in the same JVM does not pick up state left by an earlier one.
        Field settings = SystemSettings.class.getDeclaredField("instance");
        settings.setAccessible(true);
        settings.set(null, null);
        MailerFrame.Jstreet = null;
        // The launcher entry runs on its own thread, which leaves the test thread free to find and
        // close the settings dialog; as a daemon it does not keep the JVM alive once the tests
        // end.
        Thread main = new Thread(() -> jstreet.startDratedor(new CommandLineArgs(new String[] {
            "-d", data.getPath(), "-a", "test", "-separate", "-nologo", "-noredirect" })));
        main.setDaemon(true);
        main.start();
        // With no servers the settings dialog opens first; it is disposed on the event thread.
        Dialog options = waitDialog();
        EventQueue.invokeAndWait(options::dispose);
        // Polls up to 300 times, 100 ms apart (about 30 seconds), until the instance exists, its
        // menus are built, the folder tree is loaded and the list holds the expected count. A
        // timeout falls through to the assertion below, which then fails.
        for (int i = 0; i < 300; i++) {
            app = jstreet.getInstance();
            if (app != null && app.menus != null && jstreet.folderlist != null && jstreet.folderlist.isLoaded()
                    && app.notelist.getCount() == messages)
                break;
            Thread.sleep(100);
        }
        assertEquals(messages, app.notelist.getCount());
        return app;
    }

    /** Clicks the main menu item with this label (a modal dialog it opens keeps it running). */
    static void menu(String label) throws Exception {
        // The item is looked up by its label in the main menu and must exist.
        MenuItem mi = app.getMainMenu().getMenuItem(label);
        assertNotNull(mi, label);
        // For a checkbox item the state is flipped first and then an ItemEvent carrying the new
        // state is sent. Dispatching the event alone would leave the item's own state unchanged.
        if (mi instanceof CheckboxMenuItem) {
            CheckboxMenuItem cb = (CheckboxMenuItem) mi;
            cb.setState(!cb.getState());
            EventQueue.invokeLater(() -> cb.dispatchEvent(new ItemEvent(cb, ItemEvent.ITEM_STATE_CHANGED,
                    cb.getLabel(), cb.getState() ? ItemEvent.SELECTED : ItemEvent.DESELECTED)));
        } else {
            // invokeLater is used rather than invokeAndWait, so a modal dialog opened by the
            // handler cannot block the test thread.
            EventQueue.invokeLater(() -> mi.dispatchEvent(
                    new ActionEvent(mi, ActionEvent.ACTION_PERFORMED, mi.getActionCommand())));
        }
        settle();
    }

    /**
     * Sleeps 300 ms for work the command started elsewhere, then waits for an empty task, so every
     * event queued before it has run. A modal dialog's own event loop still runs that task, so
     * this also returns while such a dialog is open.
     */
    static void settle() throws Exception {
        Thread.sleep(300);
        EventQueue.invokeAndWait(() -> { });
    }

    static Dialog waitDialog() throws Exception {
        return waitWindow(Dialog.class);
    }

    /**
     * Checks every 100 ms, up to 150 times (about 15 seconds), for a showing window of the type
     * that is not yet in seen. The dialog then gets another 200 ms before it is returned. If
     * nothing appears, an AssertionError naming the type is thrown.
     */
    static <T extends Window> T waitWindow(Class<T> type) throws Exception {
        for (int i = 0; i < 150; i++) {
            for (Window w : Window.getWindows()) {
                if (type.isInstance(w) && w.isShowing() && seen.add(w)) {
                    Thread.sleep(200);
                    return type.cast(w);
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /**
     * Depth-first search in component order that returns the first component of the type, or null.
     * A component is tested before its children are searched.
     */
    static <T extends Component> T find(Container c, Class<T> type, String label) {
        for (Component x : c.getComponents()) {
            // A non-null label is compared through a cast to Button, so it may only be given when
            // the type is Button or a subtype. A null label matches the first component of the
            // type.
            if (type.isInstance(x) && (label == null || label.equals(((Button) x).getLabel())))
                return type.cast(x);
            if (x instanceof Container) {
                T found = find((Container) x, type, label);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /**
     * The first Button with this label is pressed by posting an ActionEvent whose command is the
     * label, then the helper settles.
     */
    static void press(Dialog d, String label) throws Exception {
        Button b = find(d, Button.class, label);
        assertNotNull(b, label);
        EventQueue.invokeLater(() -> b.dispatchEvent(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, label)));
        settle();
    }

    /**
     * Fills the first TextField or TextArea in the dialog on the event thread; any other type is
     * cast to TextArea.
     */
    private static void type(Dialog d, Class<? extends Component> type, String text) throws Exception {
        Component field = find(d, type, null);
        EventQueue.invokeAndWait(() -> {
            if (field instanceof TextField)
                ((TextField) field).setText(text);
            else
                ((TextArea) field).setText(text);
        });
    }

    /**
     * Finds the tree leaf for a directory under the account folder; it returns null once the
     * folder is gone, which the delete check relies on.
     */
    private static FolderItem folder(String name) {
        return jstreet.folderlist.findLeaf(new File(account, name));
    }

    /**
     * Selects the node on the event thread and settles, so the message list shows that folder.
     */
    private static void select(FolderItem f) throws Exception {
        EventQueue.invokeAndWait(() -> jstreet.folderlist.selectNode(f, null));
        settle();
    }

    @Test
    void folderTreeCommands() throws Exception {
        FolderList list = jstreet.folderlist;
        // File > New > Folder, under the account folder
        select(list.getRootNode());
        menu(rm.getString("folder") + "...");
        Dialog create = waitDialog();
        type(create, TextField.class, "archive");
        press(create, rm.getString("ok"));
        FolderItem archive = folder("archive");
        assertTrue(new File(account, "archive").isDirectory());
        assertSame(list.getRootNode(), archive.getParentNode());

        // selecting it loads it; a file put there from outside appears on reindex
        select(archive);
        assertSame(archive, app.notelist.getCurrentFolder());
        // The file is written behind the program's back, so only the reindex command can make it
        // appear; the folder name then carries the count, "archive (1)".
        Files.writeString(new File(account, "archive/R0000001.POP").toPath(), "From: x@example.org\nSubject: r\n\nr\n");
        menu(rm.getString("main.folder.reindex"));
        assertEquals(1, app.notelist.getCount());
        assertEquals("archive (1)", archive.getName());

        menu(rm.getString("main.folder.collapseAll"));
        assertEquals(INode.STATE_COLLAPSED, folder("work").getExpanded());
        menu(rm.getString("main.folder.expandAll"));
        assertEquals(INode.STATE_EXPANDED, folder("work").getExpanded());

        boolean longList = app.isLongFolderList();
        // Toggling the layout also writes the setting to the system profile; the second toggle
        // restores the starting layout.
        menu(rm.getString("main.tool.longfolderlayout"));
        assertEquals(!longList, app.isLongFolderList());
        assertEquals(!longList, jstreet.sysprofile.getLongFolderList());
        menu(rm.getString("main.tool.longfolderlayout"));

        // Deletes the folder that is still selected and confirms with Yes; the directory and its
        // tree leaf must both be gone.
        menu(rm.getString("main.folder.delete"));
        press(waitDialog(), rm.getString("yes"));
        assertFalse(new File(account, "archive").exists());
        assertNull(folder("archive"));

        // maintenance keeps the newest trash messages and the newest log entries, as many as set
        FolderItem trash = list.getTrashFolder();
        // Four trash files T0..T3, each dated (10 - i) minutes back, so T3 is the newest. reindex
        // makes the trash folder count them.
        for (int i = 0; i < 4; i++) {
            File f = new File(trash.getPath(), "T000000" + i + ".POP");
            Files.writeString(f.toPath(), "From: x@example.org\nSubject: t" + i + "\n\nt\n");
            f.setLastModified(System.currentTimeMillis() - (10 - i) * 60000L);
        }
        list.reindex(trash);
        StringBuilder entries = new StringBuilder();
        for (int i = 1; i <= 4; i++)
            entries.append("\nMessage: INBOUND\nSubject: log " + i + "\nFrom: x@example.org\n");
        File actionLog = new File(account, jstreet.ACTION_LOG_FILE);
        Files.writeString(actionLog.toPath(), entries);
        // CleanTrashMax of 2 means maintenance keeps the two newest of the four trash messages.
        MailerFrame.profile.setCleanTrashStyle(true);
        MailerFrame.profile.writeInt("GeneralSettings", "CleanTrashMax", 2);
        select(list.getInbasketFolder());
        Predicate<Window> open = w -> w instanceof MaintainTrash && w.isShowing();
        // With a log maximum of 3 the expected log starts at entry 5 - 3 = 2 and keeps entries 2
        // to 4; the next pass with 1 keeps entry 4 only. The expected text starts at "Message:",
        // so it drops the newline before the first kept entry.
        for (int max : new int[] {3, 1}) {
            MailerFrame.profile.setCleanLogMax(max);
            menu(rm.getString("main.folder.maintainTrash"));
            // Waits up to 5 seconds for the maintenance dialog to close before the log file is
            // read.
            for (int i = 0; i < 50 && List.of(Window.getWindows()).stream().anyMatch(open); i++)
                Thread.sleep(100);
            assertFalse(List.of(Window.getWindows()).stream().anyMatch(open), "the dialog closes");
            assertEquals(entries.substring(entries.indexOf("Message: INBOUND\nSubject: log " + (5 - max))),
                    Files.readString(actionLog.toPath()));
        }
        assertEquals(2, trash.countMessages());
        assertEquals("trash (2)", trash.getName());
    }

    @Test
    void messageListCommands() throws Exception {
        select(jstreet.folderlist.getInbasketFolder());
        NoteList notes = app.notelist;
        // Selecting a message loads its file into the viewer and marks it opened.
        EventQueue.invokeAndWait(() -> notes.selectMessage(0));
        settle();
        Message first = notes.getSelectedMessage();
        assertEquals(first.getFile(), app.textarea.getFile());
        assertTrue(first.isOpened());

        menu(rm.getString("next.msg"));
        Message second = notes.getSelectedMessage();
        assertNotEquals(first, second);
        assertEquals(second.getFile(), app.textarea.getFile());
        // The first two messages were opened by viewing, so "next unread" has to land on a third,
        // different one.
        menu(rm.getString("next.unread.msg"));
        Message third = notes.getSelectedMessage();
        assertFalse(third == first || third == second);
        menu(rm.getString("mark.unopened"));
        assertFalse(third.isOpened());
        // with nothing selected, previous unread searches from the end of the list
        EventQueue.invokeAndWait(notes::deSelectAll);
        menu(rm.getString("prev.unread.msg"));
        assertSame(third, notes.getSelectedMessage());
        // Selecting it through "previous unread" opened it again, so it is marked unopened once
        // more; the index check below expects it unopened.
        menu(rm.getString("mark.unopened"));
        menu(rm.getString("mark.sent"));
        assertTrue(third.isSent());

        // colour code: pick code 2 in the dialog
        menu(rm.getString("main.note.colorCode"));
        Dialog codes = waitDialog();
        ColumnListBase rows = find(codes, ColumnListBase.class, null);
        // Row 2 of the colour code list stands for code 2.
        EventQueue.invokeAndWait(() -> rows.select(2));
        press(codes, rm.getString("ok"));
        assertEquals(2, third.getColorCode());
        // with an alternate description, that text stands for code 0
        new Thread(() -> new ColorCodeList(app, app, "Clear")).start();
        Dialog alt = waitDialog();
        assertEquals("Clear", find(alt, ColumnListBase.class, null).getRowData(0));
        press(alt, rm.getString("cancel"));

        menu(rm.getString("main.note.stickyNotes"));
        Dialog sticky = waitDialog();
        type(sticky, TextArea.class, "call back");
        press(sticky, rm.getString("ok"));

        // flags, code and note are kept in the folder index
        Message saved = new FolderItem(null, account.getPath(), jstreet.INBOX).getFolderIndex()
                .getIndexItem(third.getFile());
        assertTrue(saved.isSent() && !saved.isOpened());
        assertEquals(2, saved.getColorCode());
        assertEquals("call back", saved.getNotes());

        // move to the work folder
        menu(rm.getString("main.note.move"));
        Dialog target = waitDialog();
        Tree tree = find(target, Tree.class, null);
        FolderNode root = (FolderNode) tree.getRootNode();
        // Selects the child of the tree root titled "work" in the move dialog.
        for (int i = 0; i < root.getChildCount(); i++) {
            FolderNode node = (FolderNode) root.getChild(i);
            if (node.getFolderItem().getTitle().equals("work"))
                EventQueue.invokeAndWait(() -> tree.selectNode(node));
        }
        press(target, rm.getString("ok"));
        // Waits up to 5 seconds for the list to drop from 3 to 2; "work" then holds its own
        // message plus the moved one.
        for (int i = 0; i < 50 && notes.getCount() > 2; i++)
            Thread.sleep(100);
        assertEquals(2, notes.getCount());
        assertEquals(2, folder("work").countMessages());

        // delete to the trash, then without it; the viewer shows the message selected next
        int trashed = jstreet.folderlist.getTrashFolder().countMessages();
        EventQueue.invokeAndWait(() -> notes.selectMessage(0));
        shown(t -> t.contains("Body"));
        menu(rm.getString("main.note.delete"));
        // Deleting to the trash asks for confirmation only when the profile's prompt-delete
        // setting is on.
        if (MailerFrame.profile.isPromptDelete())
            press(waitDialog(), rm.getString("yes"));
        assertEquals(1, notes.getCount());
        // Subjects read "msg N", so substring(4) gives N; for "msg 1" the viewer must show "Body
        // 1".
        String next = "Body " + notes.getSelectedMessage().subject.substring(4);
        assertTrue(shown(t -> t.contains(next)).contains(next));
        assertEquals(trashed + 1, jstreet.folderlist.getTrashFolder().countMessages());
        EventQueue.invokeAndWait(() -> notes.selectMessage(0));
        File last = notes.getSelectedMessage().getFile();
        // Deleting without the trash always asks; afterwards the file is gone and the trash count
        // is unchanged.
        menu(rm.getString("main.note.delete.notrash"));
        press(waitDialog(), rm.getString("yes"));
        assertEquals(0, notes.getCount());
        assertFalse(last.exists());
        assertEquals(trashed + 1, jstreet.folderlist.getTrashFolder().countMessages());
    }

    /** The viewer's text once it passes the check (the viewer loads on its own thread). */
    private static String shown(Predicate<String> check) throws Exception {
        // Settles up to 50 times, 300 ms or more each, until the text passes the check. It returns
        // the last text either way, so a caller's assertion shows what was actually displayed.
        String text = null;
        for (int i = 0; i < 50; i++) {
            settle();
            text = app.textarea.getText();
            if (check.test(text))
                break;
        }
        return text;
    }

    /**
     * Opens Find..., types the text and presses OK; a match is left selected in the viewer.
     */
    private static void findText(String text) throws Exception {
        menu(rm.getString("find") + "...");
        Dialog find = waitDialog();
        type(find, TextField.class, text);
        press(find, rm.getString("ok"));
    }

    /** Picks the font in the font dialog that the menu item opens. */
    private static void font(String label, Font font) throws Exception {
        // The menu item opens a FontDialog; the font is set on the event thread before OK is
        // pressed.
        menu(label);
        FontDialog fonts = (FontDialog) waitDialog();
        EventQueue.invokeAndWait(() -> fonts.setFontValue(font));
        press(fonts, rm.getString("ok"));
    }

    @Test
    void messageViewCommands() throws Exception {
        select(folder("view"));
        EventQueue.invokeAndWait(() -> app.notelist.selectMessage(0));
        // The quoted-printable body is decoded to "Café menu" before any header command runs.
        shown(t -> t.contains("Caf\u00e9 menu"));

        // header levels, PGP armour and reveal headers
        menu(rm.getString("main.header.brief"));
        assertTrue(shown(t -> t.contains("Subject: view test")).startsWith("From: Ann"));
        assertFalse(app.getMainMenu().getState(rm.getString("main.header.none")));
        menu(rm.getString("main.header.all"));
        assertTrue(shown(t -> t.contains("X-Mailer: Tester")).contains("Message-ID: <v1@example.org>"));
        // Full headers alone do not show the PGP armour; the PGP header level below brings it back
        // together with "Hash: SHA256".
        assertFalse(app.textarea.getText().contains("BEGIN PGP"));
        menu(rm.getString("main.header.pgp"));
        assertTrue(shown(t -> t.contains("-----BEGIN PGP SIGNATURE-----")).contains("Hash: SHA256"));
        menu(rm.getString("main.header.none"));
        assertFalse(shown(t -> !t.contains("X-Mailer")).contains("Subject:"));
        assertEquals(HeaderRevealState.PGP_HEADERS, SystemSettings.getInstance().getHeaderState());
        // Reveal headers toggles the raw header block on and then off again.
        menu(rm.getString("main.note.revealHeaders"));
        assertTrue(shown(t -> t.contains("X-Mailer: Tester")).contains("Content-Type: multipart/mixed"));
        menu(rm.getString("main.note.revealHeaders"));
        assertFalse(shown(t -> !t.contains("X-Mailer")).contains("Subject:"));

        // decoding, word wrap and the toolbar toggle both ways
        menu(rm.getString("decode.messages"));
        assertTrue(shown(t -> t.contains("Caf=C3=A9")).contains("YXR0YWNoZWQgd29yZHM="));
        menu(rm.getString("decode.messages"));
        menu(rm.getString("decode.attachments"));
        assertTrue(shown(t -> t.contains("YXR0YWNoZWQgd29yZHM=")).contains("Caf\u00e9 menu"));
        menu(rm.getString("decode.attachments"));
        assertTrue(shown(t -> t.contains("[Attachment: note.txt]")).contains("Caf\u00e9 menu"));
        boolean wrap = app.textarea.getFormatState();
        menu(rm.getString("main.note.wordwrap"));
        assertEquals(!wrap, jstreet.sysprofile.isMessageFormat());
        // The check waits until the viewer's breaks match the new wrap state: "a line long" is
        // followed by a newline exactly when wrap is on.
        assertEquals(!wrap, shown(t -> t.contains("a line long\n") == !wrap).contains("a line long\n"));
        menu(rm.getString("main.note.wordwrap"));
        assertEquals(wrap, shown(t -> t.contains("a line long\n") == wrap).contains("a line long\n"));
        boolean bar = app.toolbar.isVisible();
        menu(rm.getString("main.window.toolbar"));
        assertEquals(!bar, app.toolbar.isVisible());
        menu(rm.getString("main.window.toolbar"));
        assertEquals(bar, app.toolbar.isVisible());

        // find, find again and copy
        findText("CAF\u00c9");
        assertEquals("Caf\u00e9", app.textarea.getSelectedText());
        menu(rm.getString("find.again"));
        assertEquals("caf\u00e9", app.textarea.getSelectedText());
        menu(rm.getString("copy"));
        assertEquals("caf\u00e9", Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));

        // a selected link goes to the browser program of the account settings
        File link = new File(sys, "link.txt");
        File browser = new File(sys, "browser.sh");
        // The script writes its first argument to link.txt. Browser type 2 uses the command set in
        // browserOne, with % where the selected URL goes, as the assertion expects.
        Files.writeString(browser.toPath(), "#!/bin/sh\necho \"$1\" > " + link + "\n");
        browser.setExecutable(true);
        MailerFrame.profile.setBrowserType(2);
        MailerFrame.profile.setBrowserOne(browser + " %");
        findText("http://127.0.0.1:9/page");
        menu(rm.getString("main.note.openBrowser"));
        // Waits up to 5 seconds for the script to run and write the file.
        for (int i = 0; i < 50 && !(link.exists() && link.length() > 0); i++)
            Thread.sleep(100);
        assertEquals("http://127.0.0.1:9/page\n", Files.readString(link.toPath()));

        // the message, message list and folder tree fonts, each shown at once
        Font big = new Font(Font.MONOSPACED, Font.BOLD, 17);
        font(rm.getString("main.msg.font"), big);
        assertEquals(big, app.textarea.getFont());
        font(rm.getString("main.folder.font"), big);
        assertEquals(big, ((ColumnListBase) app.notelist).getListFont());
        Tree tree = find(jstreet.folderlist, Tree.class, null);
        int height = tree.getPreferredSize().height;
        // A 30-point serif font has to make the folder tree's preferred height grow, which shows
        // the font was applied at once.
        font(rm.getString("main.folder.treeFont"), new Font(Font.SERIF, Font.PLAIN, 30));
        settle();
        assertTrue(tree.getPreferredSize().height > height);

        // the message file in a window of its own
        menu(rm.getString("view.msg.in.window"));
        ViewWindow window = null;
        for (Window w : Window.getWindows())
            if (w instanceof ViewWindow && w.isShowing())
                window = (ViewWindow) w;
        assertTrue(find(window, TextArea.class, null).getText().contains("Content-Transfer-Encoding: base64"));
        EventQueue.invokeAndWait(window::dispose);

        // after the font change: the message text in the separate viewer, then the WebKit view
        menu(rm.getString("view.msg.text.window"));
        VirtualFolderList viewer = null;
        // Polls until a separate viewer window is found and shows the decoded text, up to 50
        // settles.
        for (int i = 0; i < 50 && (viewer == null || !viewer.textarea.getText().contains("Caf\u00e9 menu")); i++) {
            settle();
            for (Window w : Window.getWindows())
                if (w instanceof VirtualFolderList && w.isShowing())
                    viewer = (VirtualFolderList) w;
        }
        assertNotNull(viewer);
        assertTrue(viewer.textarea.getText().contains("Caf\u00e9 menu"));
        EventQueue.invokeAndWait(viewer::dispose);
        // Switches the main view to WebKit and then back to the text area.
        menu(rm.getString("main.msg.webKit"));
        assertEquals(NoteWin.MSG_WEBKIT, app.textarea.getViewStyle());
        menu(rm.getString("main.msg.textBrowser"));
        assertEquals(NoteWin.MSG_TEXTAREA, app.textarea.getViewStyle());
    }

    @Test
    void routeMessage() throws Exception {
        // the account's default persona sends it
        AccountSettings profile = AccountSettings.getCurrentInstance();
        // The account gets a single default persona with a From address, which the routed message
        // is sent as.
        profile.setPersonaList("Default");
        Persona persona = new Persona(profile, "Default");
        persona.setDefault(true);
        persona.setFromaddr("bob@example.org");
        persona.savePersona();
        select(folder("view"));
        EventQueue.invokeAndWait(() -> app.notelist.selectMessage(0));
        settle();
        FolderItem outbox = jstreet.folderlist.getOutbasketFolder();
        int queued = outbox.countMessages();
        menu(rm.getString("main.note.route"));
        Dialog route = waitDialog();
        type(route, TextArea.class, "carol@example.org");
        press(route, rm.getString("send.later"));
        // "Send later" queues the message; this waits up to 5 seconds for the outbox count to
        // rise.
        for (int i = 0; i < 50 && outbox.countMessages() == queued; i++)
            Thread.sleep(100);
        assertEquals(queued + 1, outbox.countMessages());
        // The new message is read from index position queued, the former count, that is, the entry
        // after those already in the outbox.
        Headers hdr = new Headers(outbox.getFolderIndex().getIndexItem(queued).getFile());
        assertEquals("Fwd: view test", hdr.getSubject());
        assertTrue(hdr.getTo().contains("carol@example.org"));
    }

    /** Answers the system print dialog with its Print button. */
    private static void printDialog() throws Exception {
        // Walks the dialog's component tree breadth-first and clicks each JButton labelled "Print"
        // through invokeLater, so the print job cannot block the test thread.
        List<Component> todo = new ArrayList<Component>(List.of(waitDialog()));
        while (!todo.isEmpty()) {
            Component c = todo.remove(0);
            if (c instanceof JButton && "Print".equals(((JButton) c).getText()))
                EventQueue.invokeLater(((JButton) c)::doClick);
            if (c instanceof Container)
                todo.addAll(List.of(((Container) c).getComponents()));
        }
        settle();
    }

    @Test
    void printMessagesAndQueue() throws Exception {
        // a real print needs a printer (Debian: cups, cups-bsd and cups-pdf, which writes ~/PDF/*.pdf)
        assumeTrue(PrintServiceLookup.lookupDefaultPrintService() != null, "no printer");
        File pdfs = new File(System.getProperty("user.home"), "PDF");
        int printed = pdfs.isDirectory() ? pdfs.list().length : 0;
        select(folder("view"));
        EventQueue.invokeAndWait(() -> app.notelist.selectMessage(0));
        settle();
        menu(rm.getString("main.note.print"));
        printDialog();

        // the queue that the "print message" filter action fills is printed and emptied
        File queue = app.getPrintQueueDir();
        queue.mkdirs();
        Files.writeString(new File(queue, "Q0000001.POP").toPath(), VIEWED);
        // PrintMsgQueue runs on its own thread while the test thread answers its print dialog;
        // join waits up to 10 seconds for the queue to be printed and emptied.
        Thread printing = new Thread(() -> new PrintMsgQueue(app));
        printing.start();
        printDialog();
        printing.join(10000);
        assertEquals(0, queue.list().length);
        // Waits up to 10 seconds for both prints, the selected message and the queued one, to
        // appear as two new PDFs.
        for (int i = 0; i < 100 && pdfs.isDirectory() && pdfs.list().length < printed + 2; i++)
            Thread.sleep(100);
        if (pdfs.isDirectory())
            assertEquals(printed + 2, pdfs.list().length);
    }
}
