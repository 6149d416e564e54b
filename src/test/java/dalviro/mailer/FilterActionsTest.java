package dalviro.mailer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Font;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.dratedor.MailerFrame;
import org.dratedor.mail.Message;
import org.dratedor.util.AccountSettings;
import org.dratedor.util.CommandLineArgs;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The reply and forward result actions of a filter: each builds a message from the default
 * persona and queues it in the outbox (needs a display: run under Xvfb).
 */
public class FilterActionsTest {
    @TempDir
    File system;

    private jstreet frame;

    @AfterEach
    void tearDown() throws Exception {
        MailerFrame.folderlist = null;
        frame.filterList.dispose();
        frame.dispose();
        setAccountDir(null);
    }

    private static void setAccountDir(String dir) throws Exception {
        Field f = jstreet.class.getDeclaredField("CurrentDirectory");
        f.setAccessible(true);
        f.set(null, dir);
    }

    @Test
    void replyAndForwardAreQueuedInTheOutbox() throws Exception {
        MailerFrame.SystemDirectory = system.getPath();
        File account = new File(system, "MailData/test");
        new File(account, jstreet.INBOX).mkdirs();
        Files.writeString(new File(account, "inbox/F0000001.POP").toPath(), "From: Carol <carol@example.org>\n"
                + "Subject: weekly report\nMessage-ID: <r1@example.org>\n\nthe figures\n");
        setAccountDir(account.getPath());
        frame = new jstreet(new CommandLineArgs(new String[0]));
        CharacterSets.getInstance();
        AccountSettings profile = AccountSettings.getInstance(account.getPath());
        profile.setPersonaList("Alice,");
        profile.writeBool("Alice", "DefaultPersona", true);
        profile.writeString("Alice", "FromAddress", "alice@example.org");
        MailerFrame.profile = profile;
        FolderList list = new FolderList(frame, account.getPath());
        list.setFont(new Font(Font.DIALOG, Font.PLAIN, 12));
        MailerFrame.folderlist = list;
        list.load();
        for (int i = 0; i < 500 && !list.isLoaded(); i++)
            Thread.sleep(10);
        frame.filterList = new FilterList(frame);
        Filter f = new Filter();
        f.regFilterField1 = FilterDefinitions.RFC_SUBJECT;
        f.regFilterType1 = FilterDefinitions.RFT_CONTAIN;
        f.regFilterTestValue1 = "report";
        f.result[0] = FilterDefinitions.RESULT_REPLY_LATER;
        f.resultParam[0] = "Thanks, received.";
        f.result[1] = FilterDefinitions.RESULT_FORWD_LATER;
        f.resultParam[1] = "bob@example.org";
        frame.filterList.filters.addElement(f);

        Message msg = list.getInbasketFolder().getFolderIndex().getIndexItem(0);
        new FilterExecute(frame).runFilter(new FilterWrapper(msg, msg.getFile()));

        FolderIndex outbox = list.getOutbasketFolder().getFolderIndex();
        assertEquals(2, outbox.getMessageCount());
        Headers reply = new Headers(outbox.getIndexItem(0).getFile());
        assertEquals("Re: weekly report", reply.getSubject());
        assertTrue(reply.getTo().contains("carol@example.org"), reply.getTo());
        assertTrue(reply.getFrom().contains("alice@example.org"), reply.getFrom());
        assertTrue(Files.readString(outbox.getIndexItem(0).getFile().toPath()).contains("Thanks, received."));
        Headers fwd = new Headers(outbox.getIndexItem(1).getFile());
        assertEquals("Fwd: weekly report", fwd.getSubject());
        assertTrue(fwd.getTo().contains("bob@example.org"), fwd.getTo());
        assertTrue(Files.readString(outbox.getIndexItem(1).getFile().toPath()).contains("the figures"));
    }
}
