package dalviro.popper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Label;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.file.Files;

import dalviro.mailer.jstreet;

import org.dratedor.InstallValidation;
import org.dratedor.MailerFrame;
import org.dratedor.server.DriverState;
import org.dratedor.server.ServerStorage;
import org.dratedor.util.AccountSettings;
import org.dratedor.util.CommandLineArgs;
import org.dratedor.util.JarURLStreamHandlerFactory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * Popper checks an account's server into its spool, and the main window imports the spool (needs
 * a display: CI runs the tests under Xvfb).
 */
public class PopperTest {
    @TempDir
    File system;

    private GreenMail greenMail;
    private jstreet frame;

    @BeforeEach
    void setUp() throws Exception {
        // Port 0 with dynamicPort picks a free port on each run; setUp reads it back for the
        // server settings.
        greenMail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_POP3).dynamicPort());
        greenMail.start();
        GreenMailUser user = greenMail.setUser("joe@example.org", "joe", "secret");
        for (String s : new String[] {"one", "two"}) {
            user.deliver(GreenMailUtil.newMimeMessage("From: ann@example.org\r\nTo: joe@example.org\r\nSubject: "
                + s + "\r\n\r\nbody " + s + "\r\n"));
        }
        // The account lives under system/MAILDATA/test, and its inbox directory exists before the
        // window starts.
        File account = new File(new File(system.getAbsoluteFile(), jstreet.MAILDATA), "test");
        new File(account, jstreet.INBOX).mkdirs();
        AccountSettings profile = AccountSettings.getInstance(account.getPath(), false);
        // Popper checks only the accounts set to retrieve automatically.
        profile.setAutoRetrieve(true);
        ServerStorage storage = new ServerStorage(profile);
        DriverState state = new DriverState();
        state.getHashtable().put(DriverState.TYPE, "POP3");
        // The server is saved under an inbound id and then listed among the inbound servers;
        // save() writes both.
        state.setID(storage.createId(true));
        state.setHost("127.0.0.1");
        state.setPort(greenMail.getPop3().getPort());
        state.setUser("joe");
        state.setPassword("secret");
        storage.saveServer(state);
        storage.getInboundServers().add(state.getID());
        storage.save();

        JarURLStreamHandlerFactory.init();
        System.setProperty("popperWait", "1000");
        // The constructor is reached by reflection and made accessible, so each test builds a
        // fresh window on the temporary system directory.
        Constructor<jstreet> c = jstreet.class.getDeclaredConstructor(CommandLineArgs.class);
        c.setAccessible(true);
        // The program has one main window; the first one made is the one MailerFrame keeps.
        MailerFrame.Jstreet = null;
        frame = c.newInstance(new CommandLineArgs(new String[] {"-d", system.getAbsolutePath(), "-a", "test", "-separate"}));
        new InstallValidation(frame);
        frame.init();
    }

    @AfterEach
    void tearDown() {
        // Popper is null when a test never opened it, as in the spool import test.
        if (frame.getPopper() != null)
            frame.getPopper().Close();
        // The system settings outlive the test: the next one starts with auto retrieve off.
        jstreet.sysprofile.setPopperActive(false);
        // Every window is disposed, so the next test finds none of this one's dialogs.
        for (Window w : Window.getWindows())
            w.dispose();
        // The static main window and folder list are cleared, so the next setUp makes and keeps a
        // new one.
        MailerFrame.Jstreet = null;
        MailerFrame.folderlist = null;
        greenMail.stop();
        System.clearProperty("popperWait");
    }

    private static int count(File dir) {
        // File.list gives null when the directory does not exist, which counts as 0.
        String[] files = dir.list((d, n) -> n.endsWith(".POP"));
        return files == null ? 0 : files.length;
    }

    /** The texts of the window's labels: its table. */
    private static String labels(Container c) {
        // Labels are collected depth first, each followed by '|', so two snapshots of the table
        // can be compared as strings.
        StringBuilder b = new StringBuilder();
        for (Component k : c.getComponents()) {
            if (k instanceof Label)
                b.append(((Label) k).getText()).append('|');
            else if (k instanceof Container)
                b.append(labels((Container) k));
        }
        return b.toString();
    }

    @Test
    void popperSpoolsAnAccountsMailAndTheMainWindowImportsIt() throws Exception {
        frame.popperTool();
        Popper popper = frame.getPopper();
        // Auto retrieve (main menu) switched on while Popper is open is Popper's: it checks the
        // accounts set to retrieve automatically, on their own timers.
        assertTrue(!popper.isPopperActive());
        frame.toggleAutoRetrieve();
        assertTrue(popper.isPopperActive());
        File spool = Popper.getDir(frame, "test");
        assertEquals(new File(new File(system.getAbsoluteFile(), Popper.POPPER_DIR), "test"), spool);
        // Polls for up to 3000 × 10 ms, about 30 s, until both messages are spooled.
        for (int i = 0; i < 3000 && count(spool) < 2; i++) Thread.sleep(10);
        assertEquals(2, count(spool));
        assertTrue(Popper.mailExists(frame, "test"));

        // Once its folders and messages are loaded, the main window imports the waiting spool.
        frame.load();
        File inbox = new File(jstreet.getAccountDir(), jstreet.INBOX);
        // Waits both for the two messages in the inbox and for the spool to be emptied.
        for (int i = 0; i < 3000 && (count(inbox) < 2 || count(spool) > 0); i++) Thread.sleep(10);
        assertEquals(2, count(inbox));
        assertEquals(0, count(spool));
        assertTrue(!Popper.mailExists(frame, "test"));
        String all = "";
        for (File f : inbox.listFiles((d, n) -> n.endsWith(".POP"))) all += Files.readString(f.toPath());
        assertTrue(all.contains("Subject: one") && all.contains("Subject: two"), all);

        // The next check waits for the account's interval (10 minutes when it names none), so
        // the row keeps showing the same retrieval.
        Thread.sleep(1500);
        // Two snapshots 1.5 s apart must be equal.
        String row = labels(popper);
        Thread.sleep(1500);
        assertEquals(row, labels(popper));
    }

    @Test
    void importsStartedTogetherTakeEachSpooledMessageOnce() throws Exception {
        frame.load();
        // The folder list must be loaded before the spool is written, or the import has no inbox
        // to fill.
        for (int i = 0; i < 3000 && !MailerFrame.folderlist.isLoaded(); i++) Thread.sleep(10);
        File spool = Popper.getDir(frame, "test");
        spool.mkdirs();
        // Ten spooled messages, SPOOL000.POP to SPOOL009.POP, each with its own subject.
        for (int i = 0; i < 10; i++)
            Files.writeString(new File(spool, "SPOOL00" + i + ".POP").toPath(),
                "From: ann@example.org\r\nTo: joe@example.org\r\nSubject: s" + i + "\r\n\r\nbody\r\n");
        // The note list's first load and an account change can each start an import of the spool.
        for (int i = 0; i < 4; i++)
            frame.getPopperMail(spool);
        File inbox = new File(jstreet.getAccountDir(), jstreet.INBOX);
        // The wait also lasts while any "Get popper mail" thread is alive, so a late import cannot
        // change the counts after they are checked.
        for (int i = 0; i < 3000 && (count(spool) > 0 || importing()); i++) Thread.sleep(10);
        assertEquals(0, count(spool));
        // Exactly ten in the inbox: no message imported twice by the four imports, none lost.
        assertEquals(10, count(inbox));
    }

    private static boolean importing() {
        for (Thread t : Thread.getAllStackTraces().keySet())
            if ("Get popper mail".equals(t.getName()))
                return true;
        return false;
    }

    @Test
    void anAccountWhoseSpoolCannotBeWrittenShowsAsFailed() throws Exception {
        // A file where the spool directory should be: storing the first message fails.
        File spool = Popper.getDir(frame, "test");
        spool.getParentFile().mkdirs();
        // An empty file takes the spool directory's path.
        Files.writeString(spool.toPath(), "");
        frame.popperTool();
        frame.toggleAutoRetrieve();
        Popper popper = frame.getPopper();
        // A failed account's row is shown with a red background.
        for (int i = 0; i < 3000 && !hasRow(popper, Color.red); i++) Thread.sleep(10);
        assertTrue(hasRow(popper, Color.red));
    }

    private static boolean hasRow(Container c, Color colour) {
        // Any container at any depth with the colour counts as a row.
        for (Component k : c.getComponents()) {
            if (k instanceof Container && (colour.equals(k.getBackground()) || hasRow((Container) k, colour)))
                return true;
        }
        return false;
    }
}
