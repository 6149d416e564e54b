/*
 * Starts GreenMail with POP3 and IMAP on free loopback ports and a user holding two messages, then
 * each test saves one inbound server of either type for account "test", opens the main window and
 * drives the preview windows. Buttons and menu items are worked by calling their action listeners
 * directly; a call that blocks on a modal dialog is started on a background thread while the test
 * thread waits for that dialog. Helpers poll Window.getWindows and conditions for about 30
 * seconds. tearDown disposes every window and clears the static MailerFrame fields, so each test
 * gets a new main window.
 */
package dalviro.mailer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.dratedor.InstallValidation;
import org.dratedor.MailerFrame;
import org.dratedor.dialogs.YesNoDialog;
import org.dratedor.gui.INode;
import org.dratedor.gui.Tree;
import org.dratedor.server.DriverState;
import org.dratedor.server.ServerFolder;
import org.dratedor.server.ServerMessage;
import org.dratedor.server.ServerStorage;
import org.dratedor.util.AccountSettings;
import org.dratedor.util.CommandLineArgs;
import org.dratedor.util.JarURLStreamHandlerFactory;
import org.dratedor.util.ResourceManager;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * File > Preview mail against GreenMail, through the main window, the server chooser, the logon
 * prompt and the preview window (needs a display: CI runs the tests under Xvfb).
 */
public class PreviewMailTest {

    /**
     * The system directory; the account lives under its MailData/test.
     */
    @TempDir
    File system;

    private GreenMail greenMail;
    private GreenMailUser user;
    private jstreet frame;

    @BeforeEach
    void setUp() throws Exception {
        // Dynamic ports are chosen at start and read back through getPop3() and getImap().
        greenMail = new GreenMail(new ServerSetup[] {
            new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_POP3).dynamicPort(),
            new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_IMAP).dynamicPort()});
        greenMail.start();
        // The logon name is "joe" and the password "secret"; startMailer stores these for the
        // server.
        user = greenMail.setUser("joe@example.org", "joe", "secret");
        // Two messages, subjects "one" and "two", bodies "body one" and "body two", which later
        // checks look for.
        for (String s : new String[] {"one", "two"}) {
            user.deliver(GreenMailUtil.newMimeMessage("From: ann@example.org\r\nTo: joe@example.org\r\nSubject: "
                + s + "\r\n\r\nbody " + s + "\r\n"));
        }
    }

    @AfterEach
    void tearDown() {
        // Disposes all windows, including any left showing by a failed test.
        for (Window w : Window.getWindows())
            w.dispose();
        // Cleared so the next startMailer makes the new frame the one MailerFrame keeps.
        MailerFrame.Jstreet = null;
        MailerFrame.folderlist = null;
        greenMail.stop();
    }

    /** Starts the main window on account "test" with one inbound server of this type. */
    private void startMailer(String type, int port, String password) throws Exception {
        // The account directory the "-d" and "-a" arguments below point the program at.
        File account = new File(new File(system.getAbsoluteFile(), jstreet.MAILDATA), "test");
        new File(account, jstreet.INBOX).mkdirs();
        ServerStorage storage = new ServerStorage(AccountSettings.getInstance(account.getPath(), false));
        DriverState state = new DriverState();
        // The type string is "POP3" or "IMAP4", as the tests pass it.
        state.getHashtable().put(DriverState.TYPE, type);
        state.setID(storage.createId(true));
        state.setHost("127.0.0.1");
        state.setPort(port);
        state.setUser("joe");
        state.setPassword(password);
        storage.saveServer(state);
        // Listed as an inbound server and saved before the main window starts, so the preview
        // chooser offers it.
        storage.getInboundServers().add(state.getID());
        storage.save();
        JarURLStreamHandlerFactory.init();
        // The program has one main window; the first one made is the one MailerFrame keeps.
        MailerFrame.Jstreet = null;
        frame = new jstreet(new CommandLineArgs(new String[] {"-d", system.getAbsolutePath(), "-a", "test", "-separate"}));
        new InstallValidation(frame);
        // After init and load the folder list loads on its own, hence the wait.
        frame.init();
        frame.load();
        until(() -> MailerFrame.folderlist.isLoaded());
    }

    /** File > Preview mail, choose the server, connect, list all messages of the inbox. */
    private PreviewImapMail openPreview(String password) throws Exception {
        // Pressing OK in the chooser blocks on the logon prompt, so it runs in the background
        // while this thread waits for the prompt.
        frame.previewMail();
        PreviewMail chooser = frame.getPreview();
        assertNotNull(chooser);
        inBackground(() -> press(chooser, "ok"));
        PreviewImapStartup logon = waitFor(PreviewImapStartup.class);
        // Only fields with an echo character, the password fields, get the typed password; null
        // keeps the stored one.
        if (password != null) {
            for (TextField f : textFields(logon, new ArrayList<TextField>()))
                if (f.getEchoChar() != 0)
                    f.setText(password);
        }
        press(logon, "ok");
        PreviewImapMail preview = waitFor(PreviewImapMail.class);
        listInbox(preview);
        return preview;
    }

    private static void listInbox(PreviewImapMail preview) throws Exception {
        listInbox(preview, 2);
    }

    /**
     * Confirms the mailbox-check dialog, then waits until the list shows count rows.
     */
    private static void listInbox(PreviewImapMail preview, int count) throws Exception {
        press(waitFor(ImapMailboxCheck.class), "ok");
        until(() -> listed(preview, count));
    }

    @Test
    void previewListsRetrievesAndDeletesPop3Mail() throws Exception {
        startMailer("POP3", greenMail.getPop3().getPort(), "secret");
        PreviewImapMail preview = openPreview(null);
        // The subject is read from the headers, so the checks do not rely on which message lists
        // first.
        ServerMessage first = preview.notelist.getMessage(0);
        String subject = first.getHeaders().getSubject();

        // On a fresh data directory the viewer style is 0, and the message shows as text.
        preview.displayMessage(first);
        // With view style 0 the message appears in a text area; its text fills in later, so it is
        // polled.
        ImapMessageTextarea pane = find(preview, ImapMessageTextarea.class, null);
        assertNotNull(pane);
        until(() -> pane.getText().contains("body " + subject));

        // The message shows in the WebKit view of the preview.
        preview.browserWebKit();
        preview.displayMessage(first);
        ImapMessageWebKit view = find(preview, ImapMessageWebKit.class, null);
        assertNotNull(view);
        until(() -> pageText(view).contains("body " + subject));

        // Retrieving saves one .POP file in the inbox but leaves both messages on the server.
        preview.retrieveTheMessages(new ServerMessage[] {first});
        File inbox = new File(jstreet.getAccountDir(), jstreet.INBOX);
        String[] files = inbox.list((d, n) -> n.endsWith(".POP"));
        assertEquals(1, files.length);
        assertTrue(Files.readString(new File(inbox, files[0]).toPath()).contains("Subject: " + subject));
        // GreenMail keeps one store for POP3 and IMAP, so the IMAP inbox count reflects POP3
        // deletes.
        assertEquals(2, greenMail.getManagers().getImapHostManager().getInbox(user).getMessageCount());

        // Deleting ends the POP3 session (which commits the delete) and lists the server again.
        inBackground(() -> press(waitFor(ImapMailboxCheck.class), "ok"));
        preview.deleteNotes(new ServerMessage[] {first});
        until(() -> listed(preview, 1));
        assertEquals(1, greenMail.getManagers().getImapHostManager().getInbox(user).getMessageCount());
        // The remaining row is the other message.
        assertNotEquals(first, preview.notelist.getMessage(0));
    }

    @Test
    void previewCreatesRenamesAndDeletesImapFoldersAndCopiesMessages() throws Exception {
        startMailer("IMAP4", greenMail.getImap().getPort(), "secret");
        PreviewImapMail preview = openPreview(null);
        ImapTree tree = preview.getFolderTree();
        assertEquals("INBOX", tree.getCurrent().getName());

        // createFolder asks for a name in a dialog, so it runs in the background while answer
        // types "Work"; the new folder becomes current.
        inBackground(preview::createFolder);
        answer("create.a.folder", "Work");
        until(() -> "Work".equals(tree.getCurrent().getName()));
        // Made under the current folder, Work.
        inBackground(preview::createSubFolder);
        answer("create.a.folder", "Projects");
        until(() -> "Projects".equals(tree.getCurrent().getName()));
        inBackground(preview::rename);
        answer("rename", "Plans");
        // The server name is Work.Plans, with "." between levels.
        until(() -> hasMailbox("Work.Plans"));
        ServerFolder plans = tree.getCurrent();

        // Both inbox messages are copied into the folder chosen in the folder dialog.
        tree.getTree().selectNode(child(tree.getTree().getRootNode(), "INBOX"));
        listInbox(preview);
        preview.notelist.selectAll();
        inBackground(preview::copyMessages);
        ImapSelectFolder select = waitFor(ImapSelectFolder.class);
        Tree choices = findTree(select);
        // The folder dialog's tree mirrors the server folders: root, Work, Plans.
        choices.selectNode(child(child(choices.getRootNode(), "Work"), "Plans"));
        press(select, "ok");
        until(() -> {
            MailFolder f = greenMail.getManagers().getImapHostManager().getFolder(user, "Work.Plans");
            return f != null && f.getMessageCount() == 2;
        });

        // One inbox message is moved to Work: copied there, and gone from the inbox once it is left.
        preview.notelist.deselectAll();
        preview.notelist.select(0);
        inBackground(preview::moveSelectedToFolder);
        select = waitFor(ImapSelectFolder.class);
        choices = findTree(select);
        choices.selectNode(child(choices.getRootNode(), "Work"));
        press(select, "ok");
        // The moved message is only flagged deleted in the inbox, so the non-deleted count is 1
        // while the full count stays 2.
        until(() -> greenMail.getManagers().getImapHostManager().getFolder(user, "Work").getMessageCount() == 1
            && greenMail.getManagers().getImapHostManager().getInbox(user).getNonDeletedMessages().size() == 1);

        // The folder is deleted from the tree's popup menu.
        tree.getTree().selectNode(plans);
        until(() -> greenMail.getManagers().getImapHostManager().getInbox(user).getMessageCount() == 1);
        // The delete item asks for confirmation, so it runs in the background while this thread
        // answers yes.
        inBackground(() -> choose(preview.treePopup, "delete"));
        press(waitFor(YesNoDialog.class), "yes");
        INode work = child(tree.getTree().getRootNode(), "Work");
        until(() -> work.getChildCount() == 0);
        // Only the sub-folder is deleted; Work stays on the server.
        assertTrue(hasMailbox("Work") && !hasMailbox("Work.Plans"));
    }

    @Test
    void logonPromptCancelsThePreviewOrTakesTheTypedPassword() throws Exception {
        // An empty stored password; Cancel on the logon prompt closes the preview, so getPreview
        // becomes null.
        startMailer("POP3", greenMail.getPop3().getPort(), "");
        frame.previewMail();
        PreviewMail chooser = frame.getPreview();
        inBackground(() -> press(chooser, "ok"));
        press(waitFor(PreviewImapStartup.class), "cancel");
        until(() -> frame.getPreview() == null);
        assertNull(frame.getPreview());

        // The second attempt types the password into the prompt instead.
        PreviewImapMail preview = openPreview("secret");
        assertEquals(2, preview.notelist.getRowCount());
    }

    @Test
    void retrievingWhileTheListScrollsGetsTheWholeMessage() throws Exception {
        // 40000 lines make the message large enough that retrieving it takes a while.
        StringBuilder big = new StringBuilder();
        for (int i = 0; i < 40000; i++)
            big.append("line ").append(i).append("\r\n");
        user.deliver(GreenMailUtil.newMimeMessage("From: ann@example.org\r\nTo: joe@example.org\r\nSubject: big\r\n\r\n" + big));
        // With the two from setUp the list has 33 rows; "big" is row 2 and "s29" row 32.
        for (int i = 0; i < 30; i++)
            user.deliver(GreenMailUtil.newMimeMessage("From: ann@example.org\r\nTo: joe@example.org\r\nSubject: s" + i + "\r\n\r\nbody\r\n"));
        startMailer("POP3", greenMail.getPop3().getPort(), "secret");
        frame.previewMail();
        PreviewMail chooser = frame.getPreview();
        inBackground(() -> press(chooser, "ok"));
        press(waitFor(PreviewImapStartup.class), "ok");
        PreviewImapMail preview = waitFor(PreviewImapMail.class);
        listInbox(preview, 33);

        // Retrieve the big message, and meanwhile scroll to the end of the list (End key): the
        // rows that come into view must not send their own commands into the transfer.
        EventQueue.invokeAndWait(() -> preview.notelist.select(2));
        preview.retrieveMessages();
        // The End key is handed straight to the list on the event thread, scrolling while the
        // transfer runs.
        EventQueue.invokeAndWait(() -> preview.notelist.keyPressed(new KeyEvent(preview.notelist,
            KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_END, KeyEvent.CHAR_UNDEFINED)));
        File inbox = new File(jstreet.getAccountDir(), jstreet.INBOX);
        // Waits for the retrieving thread to end.
        until(() -> !preview.previewretr.isAlive());
        String[] files = inbox.list((d, n) -> n.endsWith(".POP"));
        assertEquals(1, files.length);
        String text = Files.readString(new File(inbox, files[0]).toPath());
        assertTrue(text.contains("Subject: big") && text.contains("line 39999"));
        assertEquals("s29", preview.notelist.getMsgHeaders(32).getSubject());
    }

    // --- driving the windows ---

    private interface Check {
        boolean test() throws Exception;
    }

    /**
     * Up to 3000 tries 10 ms apart, about 30 seconds, then one more check that fails the test if
     * still false.
     */
    private static void until(Check check) throws Exception {
        for (int i = 0; i < 3000 && !check.test(); i++)
            Thread.sleep(10);
        assertTrue(check.test(), "timed out");
    }

    /** The list shows this many messages (and its row order is set up for them). */
    private static boolean listed(PreviewImapMail preview, int count) {
        // A row count alone is not enough; the last row must also have an index in the row order.
        return preview.notelist.getRowCount() == count && preview.notelist.getItemIndex(count - 1) >= 0;
    }

    /**
     * A plain thread, not the event thread; an exception there does not fail the test by itself.
     */
    private static void inBackground(Runnable r) {
        new Thread(r).start();
    }

    /**
     * Only a showing window counts, so a hidden one of the same type is passed over; an interrupt
     * stops waiting and fails.
     */
    private static <T extends Window> T waitFor(Class<T> type) {
        for (int i = 0; i < 3000; i++) {
            for (Window w : Window.getWindows())
                if (type.isInstance(w) && w.isShowing())
                    return type.cast(w);
            try {
                Thread.sleep(10);
            } catch (InterruptedException x) {
                break;
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Types a name into the dialog with this title and presses OK. */
    private static void answer(String titleKey, String text) throws Exception {
        // The title comes from the resource bundle, so it matches in any language; the one-element
        // array lets the lambda set the result.
        String title = ResourceManager.current().getString(titleKey);
        Dialog[] found = new Dialog[1];
        until(() -> {
            for (Window w : Window.getWindows())
                if (w instanceof Dialog && w.isShowing() && title.equals(((Dialog) w).getTitle()))
                    found[0] = (Dialog) w;
            return found[0] != null;
        });
        textFields(found[0], new ArrayList<TextField>()).get(0).setText(text);
        press(found[0], "ok");
    }

    /**
     * The label is looked up by resource key; listeners run on the calling thread, not through the
     * event queue.
     */
    private static void press(Window w, String key) {
        Button b = find(w, Button.class, ResourceManager.current().getString(key));
        assertNotNull(b, key);
        for (ActionListener l : b.getActionListeners())
            l.actionPerformed(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, b.getActionCommand()));
    }

    /** Picks the item with this label from a popup menu, as a click does. */
    private static void choose(java.awt.PopupMenu popup, String key) {
        // Menu labels are matched with one leading space; every item with that label is fired.
        String label = " " + ResourceManager.current().getString(key);
        for (int i = 0; i < popup.getItemCount(); i++) {
            java.awt.MenuItem item = popup.getItem(i);
            if (label.equals(item.getLabel()))
                for (ActionListener l : item.getActionListeners())
                    l.actionPerformed(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, item.getActionCommand()));
        }
    }

    /**
     * The script runs on the JavaFX thread; the result is awaited for up to 5 seconds, and an
     * empty body gives "".
     */
    private static String pageText(ImapMessageWebKit view) throws Exception {
        java.util.concurrent.CompletableFuture<String> text = new java.util.concurrent.CompletableFuture<String>();
        javafx.application.Platform.runLater(() -> text.complete(String.valueOf(
            view.getWebView().getEngine().executeScript("document.body ? document.body.textContent : ''"))));
        return text.get(5, java.util.concurrent.TimeUnit.SECONDS);
    }

    private static Tree findTree(Container c) {
        return find(c, Tree.class, null);
    }

    /**
     * Depth first in component order, returning the first match; a label is only passed when type
     * is Button, since matching casts to Button.
     */
    private static <T extends Component> T find(Container c, Class<T> type, String label) {
        for (Component k : c.getComponents()) {
            if (type.isInstance(k) && (label == null || label.equals(((Button) k).getLabel())))
                return type.cast(k);
            if (k instanceof Container) {
                T t = find((Container) k, type, label);
                if (t != null)
                    return t;
            }
        }
        return null;
    }

    /**
     * Collects text fields depth first in component order, not looking inside a TextField itself.
     */
    private static List<TextField> textFields(Container c, List<TextField> found) {
        for (Component k : c.getComponents()) {
            if (k instanceof TextField)
                found.add((TextField) k);
            else if (k instanceof Container)
                textFields((Container) k, found);
        }
        return found;
    }

    /**
     * Matches the node's shown name and fails the test if no child has it.
     */
    private static INode child(INode node, String name) {
        for (int i = 0; i < node.getChildCount(); i++)
            if (name.equals(node.getChild(i).getName()))
                return node.getChild(i);
        throw new AssertionError("no folder " + name);
    }

    /** Whether the server has this mailbox (full names carry the user's namespace first). */
    private boolean hasMailbox(String name) throws Exception {
        for (MailFolder f : greenMail.getManagers().getImapHostManager().listMailboxes(user, "*"))
            if (f.getFullName().endsWith("." + name))
                return true;
        return false;
    }
}
