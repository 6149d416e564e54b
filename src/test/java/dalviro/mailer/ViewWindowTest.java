package dalviro.mailer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Component;
import java.awt.TextArea;
import java.nio.file.Files;
import java.nio.file.Path;

import org.dratedor.MailerFrame;
import org.dratedor.util.CommandLineArgs;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The log windows (Logs menu, status bar double clicks): the transaction log is shown newest
 * line first, and the in-memory console and status logs are shown without the unused end of
 * their buffers.
 */
public class ViewWindowTest {

    /**
     * The window's text is read from its first TextArea; null when it has none, so the assertions
     * below fail instead of this helper throwing.
     */
    private static String text(ViewWindow window) {
        for (Component c : window.getComponents()) {
            if (c instanceof TextArea) {
                return ((TextArea) c).getText();
            }
        }
        return null;
    }

    @Test
    public void showsLogsAsTheLogMenuAsks(@TempDir Path dir) throws Exception {
        // The system directory is set before any program instance is looked up or made.
        MailerFrame.SystemDirectory = dir.toString();
        // An instance that another test in this JVM already made is reused rather than a second
        // one being built.
        jstreet app = jstreet.getInstance() != null ? jstreet.getInstance() : new jstreet(new CommandLineArgs(new String[0]));
        Path log = dir.resolve("Transaction.Log");
        Files.writeString(log, "first\nsecond\nthird\n");

        ViewWindow actions = new ViewWindow(app, "actions");
        actions.setDelete(false);
        actions.loadFileReversed(log.toFile());
        assertEquals("third\nsecond\nfirst\n", text(actions));
        actions.Close();

        ViewWindow console = new ViewWindow(app, "console");
        console.setSave(true);
        // The trailing nulls are the unused end of the buffer and add no lines to the text.
        console.loadLines(new String[] {"line 1", "line 2", null, null});
        assertEquals("line 1\nline 2\n", text(console));
        console.Close();
    }
}
