package dalviro.mailer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.MenuItem;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.dratedor.gui.Compose;
import org.dratedor.gui.MainMenu;
import org.dratedor.gui.SortableColumnList;
import org.dratedor.util.ResourceManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 13 as the menus run it on the program started the way the launcher starts it: reply, forward,
 * bounce of an inbox message, a draft saved, messages sent later to the outbox and edited there
 * (needs a display: CI runs the tests under Xvfb).
 */
public class ComposeJobTest {

    @TempDir
    static File sys;

    private static final ResourceManager rm = ResourceManager.current();
    private jstreet app;

    @Test
    void replyForwardBounceEditDraftAndSendLater() throws Exception {
        File account = new File(sys, "MailData/test");
        // The inbox and its message have to exist before start so the program lists them.
        new File(account, jstreet.INBOX).mkdirs();
        Files.writeString(new File(account, jstreet.INBOX + "/A0000001.POP").toPath(),
                "From: Bob <bob@example.org>\nTo: alice@example.org\nSubject: Plan\n"
                + "Date: Mon, 1 Jan 2024 10:00:00 +0000\nMessage-ID: <m1@example.org>\n\nline one\nline two\n");

        app = MainWindowTest.start(sys, 1);
        FolderItem inbox = jstreet.folderlist.getInbasketFolder();
        // The note commands act on the selected message, so the inbox and its first message are
        // selected first.
        EventQueue.invokeAndWait(() -> jstreet.folderlist.selectNode(inbox, null));
        EventQueue.invokeAndWait(() -> app.notelist.selectMessage(0));

        // Reply: To the sender, "Re:" subject, the body quoted; saved as a draft, then sent later.
        MainWindowTest.menu(rm.getString("main.note.reply"));
        Compose reply = openWindow();
        assertTrue(reply.getToField().getText().contains("bob@example.org"), reply.getToField().getText());
        assertEquals("Re: Plan", reply.getSubject().getText());
        assertTrue(reply.getTextArea().getText().contains("> line one"), reply.getTextArea().getText());
        command(reply, "compose.save.draft");
        File drafts = new File(account, jstreet.DRAFTS);
        // Saving runs after the posted command, so the test polls the folder.
        waitFor(() -> messages(drafts).length == 1);
        Headers draft = new Headers(messages(drafts)[0]);
        assertEquals("Re: Plan", draft.getSubject());
        assertTrue(draft.getTo().contains("bob@example.org"), draft.getTo());
        // Send later moves the draft into the outbox, which leaves the drafts folder empty.
        command(reply, "send.later");
        File outbox = new File(account, jstreet.OUTBOX);
        waitFor(() -> messages(outbox).length == 1);
        assertTrue(reply.isDone());
        assertEquals(0, messages(drafts).length);
        Headers later = new Headers(messages(outbox)[0]);
        assertEquals("Re: Plan", later.getSubject());
        assertTrue(later.getTo().contains("bob@example.org"), later.getTo());
        // In-Reply-To carries the Message-ID of the message replied to.
        assertEquals("<m1@example.org>", later.getInReplyTo());

        // Forward: "Fwd:" subject and the quoted body, sent later to a new addressee.
        MainWindowTest.menu(rm.getString("main.note.forward"));
        Compose forward = openWindow();
        assertEquals("Fwd: Plan", forward.getSubject().getText());
        assertTrue(forward.getTextArea().getText().contains("> line one"), forward.getTextArea().getText());
        EventQueue.invokeAndWait(() -> forward.getToField().setText("carol@example.org"));
        command(forward, "send.later");
        waitFor(() -> messages(outbox).length == 2);
        assertTrue(forward.isDone());

        // Bounce: the original subject and body, unchanged and not editable.
        MainWindowTest.menu(rm.getString("main.note.bounce"));
        Compose bounce = openWindow();
        assertEquals("Plan", bounce.getSubject().getText());
        // A bounce keeps the body exactly as received, with no quoting added.
        assertEquals("line one\nline two\n", bounce.getTextArea().getText());
        assertFalse(bounce.getTextArea().isEditable());
        command(bounce, "close");
        waitFor(bounce::isDone);

        // Edit a message waiting in the outbox: it comes back and is rewritten in place.
        FolderItem outFolder = jstreet.folderlist.getOutbasketFolder();
        EventQueue.invokeAndWait(() -> jstreet.folderlist.selectNode(outFolder, null));
        waitFor(() -> app.notelist.getCount() == 2);
        // The sort set here stays in force after the edit, and the check on the first row depends
        // on it.
        EventQueue.invokeAndWait(() -> ((SortableColumnList) app.notelist).sort(5, -1));
        EventQueue.invokeAndWait(() -> app.notelist.selectMessage(0));
        // Which row holds the forward is checked rather than assumed, with row 1 as the other
        // choice.
        if (!"Fwd: Plan".equals(new Headers(app.notelist.getSelectedMessage().getFile()).getSubject()))
            EventQueue.invokeAndWait(() -> app.notelist.selectMessage(1));
        MainWindowTest.menu(rm.getString("main.note.edit"));
        Compose edit = openWindow();
        assertEquals("Fwd: Plan", edit.getSubject().getText());
        assertEquals("carol@example.org", edit.getToField().getText());
        EventQueue.invokeAndWait(() -> edit.setSubject("Fwd: Plan (dates)"));
        command(edit, "send.later");
        waitFor(edit::isDone);
        // the list is sorted by subject, last first: the rewritten message is listed first
        assertEquals("Fwd: Plan (dates)", app.notelist.getMessage(0).subject);
        // The edited message replaces its file, so there are still two, not three.
        assertEquals(2, messages(outbox).length);
        Set<String> subjects = new HashSet<String>();
        for (File f : messages(outbox))
            subjects.add(new Headers(f).getSubject());
        assertEquals(Set.of("Re: Plan", "Fwd: Plan (dates)"), subjects);
    }

    /** Clicks the compose window's menu item of this resource key. */
    private static void command(Compose c, String key) throws Exception {
        // The menu item is found by its label in the current language, through the same resource
        // key the menu uses.
        MenuItem mi = ((MainMenu) c.getMenuBar()).getMenuItem(rm.getString(key));
        assertNotNull(mi, key);
        // The command is posted, not waited for, so one that opens a modal window does not block
        // the test thread.
        EventQueue.invokeLater(() -> mi.dispatchEvent(
                new ActionEvent(mi, ActionEvent.ACTION_PERFORMED, mi.getActionCommand())));
        MainWindowTest.settle();
    }

    private static Compose openWindow() throws Exception {
        // This waits up to about 15 seconds (300 × 50 ms).
        for (int t = 0; t < 300; t++) {
            for (Frame f : Frame.getFrames()) {
                // Windows already done are passed over, so a window left from an earlier step is
                // never returned.
                if (f instanceof Compose && f.isShowing() && !((Compose) f).isDone()) {
                    Thread.sleep(200);
                    // The pause and the empty task on the event thread let the new window's
                    // pending events run before its fields are read.
                    EventQueue.invokeAndWait(() -> { });
                    return (Compose) f;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no compose window");
    }

    /** The message files (not the index) in this folder. */
    private static File[] messages(File dir) {
        // The folder's index file is left out, so the count is of messages only.
        return dir.listFiles((d, n) -> new File(d, n).isFile() && !n.equals(jstreet.INDEXFILE));
    }

    private static void waitFor(BooleanSupplier done) throws Exception {
        // This polls for up to about 10 seconds. The assertion after the loop turns a timeout into
        // a failure.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++)
            Thread.sleep(50);
        assertTrue(done.getAsBoolean());
    }
}
