package dalviro.mailer;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.EventQueue;
import java.nio.file.Files;
import java.nio.file.Path;

import org.dratedor.Daemon;
import org.dratedor.MailerFrame;
import org.dratedor.gui.LastOnline;
import org.dratedor.util.AccountSettings;
import org.dratedor.util.CommandLineArgs;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Automatic retrieval and the last-online field of the main window: a double click on the field
 * (jstreet.toggleAutoRetrieve) switches AutoRefresh on and stores that in the account, and the
 * Daemon shows the days, hours and minutes since mail was last fetched.
 */
public class AutoRefreshTest {

    @Test
    public void toggleIsStoredAndLastOnlineIsShown(@TempDir Path dir) throws Exception {
        MailerFrame.SystemDirectory = dir.toString();
        // An instance made earlier in the same JVM is reused rather than building a second main
        // window.
        jstreet app = jstreet.getInstance() != null ? jstreet.getInstance() : new jstreet(new CommandLineArgs(new String[0]));
        Path account = Files.createDirectories(dir.resolve("MailData/test"));
        AccountSettings profile = AccountSettings.getInstance(account.toString());
        MailerFrame.profile = profile;
        // Starting from off makes the toggle below turn retrieval on.
        profile.setAutoRetrieve(false);

        AutoRefresh auto = new AutoRefresh(app);
        auto.updateState();
        assertFalse(auto.isActive());
        auto.toggleAutoRetrieve();
        assertTrue(auto.isActive());
        assertTrue(profile.isAutoRetrieve());
        auto.disable();
        assertFalse(auto.isActive());

        // The field starts with text that no real result produces, so a missing update fails the
        // check.
        app.lastOnline = new LastOnline("555 55:55", 1);
        // Times are in minutes: 2*1440 + 3*60 + 4 = 3064 minutes ago, shown as "2 03:04".
        profile.setLastMailTime(jstreet.getTime() - (2 * 1440 + 3 * 60 + 4));
        new Daemon(app).showLastOnline();
        // An empty task run and waited for lets any update already queued on the event thread
        // finish first.
        EventQueue.invokeAndWait(() -> { });
        // A minute may pass between setting and showing.
        String shown = app.lastOnline.getText();
        assertTrue(shown.equals("2 03:04") || shown.equals("2 03:05"), shown);
    }
}
