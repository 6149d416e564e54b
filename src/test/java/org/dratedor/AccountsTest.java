/*
 * Tests account handling across two JVM processes. The JUnit test starts a GreenMail POP3 and SMTP
 * server and writes an account directory. It then runs the launcher once with -getmail to fill the
 * inbox, and runs this class's own main in a second process. That main starts the program beside a
 * daemon user thread. The thread waits for windows, sends menu and dialog events through the AWT
 * event queue and prints key=value lines. The test checks those lines in the captured output and
 * the files left on disk.
 */
package org.dratedor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

import dalviro.mailer.jstreet;

import java.awt.Button;
import java.awt.CheckboxMenuItem;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.List;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.dratedor.dialogs.CopyDialog;
import org.dratedor.dialogs.NewAccount;
import org.dratedor.dialogs.SelectAccount;
import org.dratedor.dialogs.YesNoDialog;
import org.dratedor.server.DriverState;
import org.dratedor.server.POP3Driver;
import org.dratedor.server.SMTPDriver;
import org.dratedor.server.ServerStorage;
import org.dratedor.settings.OptionsDialog;
import org.dratedor.util.AccountSettings;
import org.dratedor.util.Profile;
import org.dratedor.util.ResourceManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Accounts (job 4), through the Account menu handlers of the running program: File > New >
 * Account, switching with the account's menu item, copy and move of a message to another
 * account, Account > Delete. The program runs in a process of its own (main below plays the
 * user there), started from its launcher; the inbox is filled first with a batch -getmail.
 */
class AccountsTest {

    /**
     * Holds the data directory and run.out, the file that captures each child process's output.
     */
    @TempDir
    Path dir;

    /** An account "Test" with a POP3 and an SMTP server, stored as the Settings dialog stores them. */
    static String account(Path dir, GreenMail mail) throws Exception {
        // The account lives at data/MailData/Test; the data directory returned at the end is what
        // both runs receive as -d.
        File account = dir.resolve("data/MailData/Test").toFile();
        account.mkdirs();
        AccountSettings profile = AccountSettings.getInstance(new File(account, "Account.Settings"));
        ServerStorage storage = new ServerStorage(profile);
        // Index 0 is the inbound POP3 server and index 1 the outbound SMTP server; createId is
        // given true only for the inbound one, and each ID goes into the matching server list.
        String[] types = {POP3Driver.TYPE, SMTPDriver.TYPE};
        int[] ports = {mail.getPop3().getPort(), mail.getSmtp().getPort()};
        for (int i = 0; i < 2; i++) {
            DriverState s = new DriverState();
            s.getHashtable().put(DriverState.TYPE, types[i]);
            s.setHost("127.0.0.1");
            s.setPort(ports[i]);
            s.setUser("alice");
            s.setPassword("secret");
            s.setID(storage.createId(i == 0));
            storage.saveServer(s);
            (i == 0 ? storage.getInboundServers() : storage.getOutboundServers()).addElement(s.getID());
        }
        // The server lists are saved first; the persona entries that follow are written to the
        // same profile and flushed with Profile.doSave.
        storage.save();
        // The persona list holds one entry, Alice, ending in a comma; the next three writes fill
        // that persona's section.
        profile.setPersonaList("Alice,");
        profile.writeBool("Alice", "DefaultPersona", true);
        profile.writeString("Alice", "FromName", "Alice");
        profile.writeString("Alice", "FromAddress", "alice@example.test");
        Profile.doSave();
        return dir.resolve("data").toString();
    }

    /** Runs the launcher (or a user class's main) in its own process; returns its output. */
    static String run(Path dir, String main, String... args) throws Exception {
        // The child uses the same java executable and class path as the test JVM, so it can load
        // both the program and this test class.
        java.util.List<String> cmd = new ArrayList<>(Arrays.asList(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), main));
        cmd.addAll(Arrays.asList(args));
        // Standard error is merged into standard output and sent to run.out; each run writes the
        // file anew.
        File output = dir.resolve("run.out").toFile();
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(output).start();
        // A child still running after 120 seconds is killed, and the assertion below then fails
        // with whatever output it produced.
        boolean ended = p.waitFor(120, TimeUnit.SECONDS);
        if (!ended) {
            p.destroyForcibly();
        }
        // ISO-8859-1 maps every byte to a character, so any output can be decoded without error.
        String text = Files.readString(output.toPath(), StandardCharsets.ISO_8859_1);
        assertTrue(ended && p.exitValue() == 0, "the program did not end by itself with status 0:\n" + text);
        return text;
    }

    @Test
    void createSwitchCopyMoveDelete() throws Exception {
        // The ports are chosen when the servers start; account() reads them back from the running
        // servers.
        GreenMail mail = new GreenMail(ServerSetup.dynamicPort(ServerSetupTest.SMTP_POP3));
        mail.start();
        try {
            // One message waits on the server for alice; the -getmail run is expected to fetch it
            // into Test's inbox before the user run begins.
            mail.setUser("alice@example.test", "alice", "secret").deliver(GreenMailUtil.newMimeMessage(
                    "From: bob@example.test\r\nTo: alice@example.test\r\nSubject: To be copied\r\n\r\nBody\r\n"));
            String data = account(dir, mail);
            run(dir, mailer.class.getName(), "-d", data, "-a", "Test", "-getmail", "-nologo");
            // The second process runs main below, which plays the user and prints the lines
            // checked next.
            String out = run(dir, AccountsTest.class.getName(), "-d", data, "-a", "Test", "-nologo");

            assertTrue(out.contains("created=Second"), out);
            assertTrue(out.contains("switched=Test"), out);
            // Copied, then moved: two in the other account, none left here.
            assertTrue(out.contains("inboxes=0 2"), out);
            assertTrue(out.contains("deleted=Test"), out);
            // Deleting Second removes its directory, and the account index is expected to hold
            // Test and a tilde-prefixed Second.
            assertFalse(Files.exists(Path.of(data, "MailData/Second")));
            assertEquals("Test\n~Second\n", Files.readString(Path.of(data, "Account.Index")));
        } finally {
            // The server is stopped even when a run or an assertion fails.
            mail.stop();
        }
    }

    /*------------------------------------------------------- the user, in the program's process */

    private static final ResourceManager rm = ResourceManager.current();

    /**
     * The user thread starts first and then waits for the window, while this thread runs the
     * launcher; as a daemon, it alone does not keep the process alive.
     */
    public static void main(String[] args) {
        Thread user = new Thread(() -> {
            try {
                accounts();
            } catch (Throwable t) {
                t.printStackTrace(System.out);
                // halt skips shutdown hooks and ends the process with status 3, which run()
                // reports as a failure; the stack trace goes to standard output and so into
                // run.out.
                Runtime.getRuntime().halt(3);
            }
        }, "test user");
        user.setDaemon(true);
        user.start();
        mailer.main(args);
    }

    private static void accounts() throws Exception {
        // No event is sent until the main window exists, is showing, reports ready and has an
        // inbox folder.
        waitUntil(() -> jstreet.getInstance() != null && jstreet.getInstance().isShowing()
                && jstreet.getInstance().ready() && MailerFrame.folderlist.getInbasketFolder() != null);
        jstreet frame = jstreet.getInstance();

        // File > New > Account: a name, then the Settings dialog of the new account.
        EventQueue.invokeLater(frame::accountCreate);
        NewAccount name = waitFor(NewAccount.class);
        EventQueue.invokeLater(() -> {
            find(name, TextField.class, null).setText("Second");
            press(name, rm.getString("ok"));
        });
        OptionsDialog settings = waitFor(OptionsDialog.class);
        EventQueue.invokeLater(() -> press(settings, rm.getString("ok")));
        // Creation is done once the new account is current and ready and the Settings dialog has
        // closed.
        waitUntil(() -> frame.getAccount().equals("Second") && frame.ready() && !OptionsDialog.isDialogActive());
        System.out.println("created=" + frame.getAccount());

        // Account > Test: the account's menu item.
        CheckboxMenuItem item = accountItem(frame.getMenuBar(), "Test");
        EventQueue.invokeLater(() -> {
            // Setting the state from code fires no ItemEvent, so the event is built here and
            // handed straight to the frame's listener.
            item.setState(true);
            frame.itemStateChanged(new ItemEvent(item, ItemEvent.ITEM_STATE_CHANGED, item, ItemEvent.SELECTED));
        });
        waitUntil(() -> frame.getAccount().equals("Test") && frame.ready()
                && frame.notelist.getCount() == 1);
        System.out.println("switched=" + frame.getAccount());

        // Copy, then move, the message to the account Second.
        for (Runnable copyMove : new Runnable[] {frame::copyToAccount, frame::moveToAccount}) {
            // invokeAndWait makes sure the selection is in place before the copy or move handler
            // is queued.
            EventQueue.invokeAndWait(() -> frame.notelist.selectMessage(0));
            EventQueue.invokeLater(copyMove);
            SelectAccount select = waitFor(SelectAccount.class);
            EventQueue.invokeLater(() -> {
                List list = find(select, List.class, null);
                list.select(Arrays.asList(list.getItems()).indexOf("Second"));
                press(select, rm.getString("ok"));
            });
            // Each round waits for the account chooser and any copy dialog to close before the
            // next round selects again.
            waitUntil(() -> !select.isShowing() && !showing(CopyDialog.class));
        }
        waitUntil(() -> frame.notelist.getCount() == 0);
        System.out.println("inboxes=" + messages("Test") + " " + messages("Second"));

        // Account > Delete, from the account Second; both questions answered Yes, then Test picked.
        EventQueue.invokeLater(() -> frame.itemStateChanged(new ItemEvent(accountItem(frame.getMenuBar(), "Second"),
                ItemEvent.ITEM_STATE_CHANGED, "Second", ItemEvent.SELECTED)));
        waitUntil(() -> frame.getAccount().equals("Second") && frame.ready());
        EventQueue.invokeLater(frame::accountDelete);
        // accountDelete asks two yes/no questions in turn; each is answered and must close before
        // the next one is awaited.
        for (int i = 0; i < 2; i++) {
            YesNoDialog ask = waitFor(YesNoDialog.class);
            EventQueue.invokeLater(() -> press(ask, rm.getString("yes")));
            waitUntil(() -> !ask.isShowing());
        }
        // OK is pressed without choosing from the list; the program is expected to end up on Test.
        SelectAccount select = waitFor(SelectAccount.class);
        EventQueue.invokeLater(() -> press(select, rm.getString("ok")));
        waitUntil(() -> frame.getAccount().equals("Test") && frame.ready());
        System.out.println("deleted=" + frame.getAccount());
        // The exit is queued last; run() needs the process to end by itself with status 0.
        EventQueue.invokeLater(frame::exit);
    }

    private static long messages(String account) throws java.io.IOException {
        // Counts the .POP files in the account's inbox directory on disk, independent of what the
        // note list shows.
        return Files.list(Path.of(jstreet.getInstance().getAccountsDirectory(), account, jstreet.INBOX))
                .filter(f -> f.toString().endsWith(".POP")).count();
    }

    /**
     * Every top-level menu is searched; a missing item throws, which the user thread turns into
     * status 3.
     */
    private static CheckboxMenuItem accountItem(MenuBar bar, String account) {
        for (int m = 0; m < bar.getMenuCount(); m++) {
            CheckboxMenuItem item = accountItem(bar.getMenu(m), account);
            if (item != null) {
                return item;
            }
        }
        throw new IllegalStateException("no menu item for account " + account);
    }

    private static CheckboxMenuItem accountItem(Menu menu, String account) {
        for (int i = 0; i < menu.getItemCount(); i++) {
            // An account item is a check box item whose trimmed label equals the account name and
            // whose action command starts with ACCT; submenus are searched depth-first.
            MenuItem item = menu.getItem(i);
            if (item instanceof Menu) {
                CheckboxMenuItem inner = accountItem((Menu) item, account);
                if (inner != null) {
                    return inner;
                }
            } else if (item instanceof CheckboxMenuItem && account.equals(item.getLabel().trim())
                    && item.getActionCommand().startsWith("ACCT")) {
                return (CheckboxMenuItem) item;
            }
        }
        return null;
    }

    static boolean showing(Class<? extends Window> type) {
        for (Window w : Window.getWindows()) {
            if (type.isInstance(w) && w.isShowing()) {
                return true;
            }
        }
        return false;
    }

    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Polls every 100 ms for up to 60 seconds; on timeout it throws IllegalStateException,
        // which the user thread turns into status 3.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("timed out");
            }
            Thread.sleep(100);
        }
    }

    static <T extends Window> T waitFor(Class<T> type) throws InterruptedException {
        // A one-element array lets the lambda hand back the window it found, since a captured
        // local cannot be assigned.
        Window[] found = new Window[1];
        waitUntil(() -> {
            for (Window w : Window.getWindows()) {
                if (type.isInstance(w) && w.isShowing()) {
                    found[0] = w;
                    return true;
                }
            }
            return false;
        });
        return type.cast(found[0]);
    }

    /** The first component of the type (with the label, for buttons) inside the container. */
    static <T extends Component> T find(Container c, Class<T> type, String label) {
        for (Component child : c.getComponents()) {
            // A label is checked by casting to Button, so a label may only be given when searching
            // for buttons.
            if (type.isInstance(child) && (label == null || label.equals(((Button) child).getLabel()))) {
                return type.cast(child);
            }
            if (child instanceof Container) {
                T inner = find((Container) child, type, label);
                if (inner != null) {
                    return inner;
                }
            }
        }
        return null;
    }

    /** Clicks the button with the label, through the dialog's own action listener. */
    static void press(Container dialog, String label) {
        Button button = find(dialog, Button.class, label);
        // dispatchEvent delivers the event to the button's listeners at once; callers run this
        // inside invokeLater so that it happens on the event thread.
        button.dispatchEvent(new ActionEvent(button, ActionEvent.ACTION_PERFORMED, button.getActionCommand()));
    }
}
