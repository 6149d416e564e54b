package dalviro.mailer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.ItemEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.dratedor.MailerFrame;
import org.dratedor.mail.Message;
import org.dratedor.util.HeaderRevealState;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Mail filters over real folder files: the filter list saved and read back from the account's
 * filter file, filtering of an incoming message and a manual run over a message list (needs a
 * display: run under Xvfb).
 */
public class FilterExecuteTest {
    @TempDir
    Path account;

    private MailerFrame frame;
    private FolderItem inbox;

    @BeforeEach
    void setUp() throws Exception {
        setAccountDir(account.toString());
        new File(account.toFile(), jstreet.INBOX).mkdir();
        new File(account.toFile(), "work").mkdir();
        inbox = new FolderItem(null, account.toString(), jstreet.INBOX);
        frame = new MailerFrame() {
            public void setHeaderState(HeaderRevealState state) { }
            public void setFormatState(boolean state) { }
            public void textBrowser() { }
            public void webKitBrowser() { }
            public void winToolbar() { }
            public void setRevealState(boolean val) { }
            public void sayLine(String text) { }
            public void itemStateChanged(ItemEvent e) { }
        };
        frame.filterList = new FilterList(frame);
    }

    @AfterEach
    void tearDown() throws Exception {
        frame.filterList.dispose();
        frame.dispose();
        setAccountDir(null);
    }

    private static void setAccountDir(String dir) throws Exception {
        Field f = jstreet.class.getDeclaredField("CurrentDirectory");
        f.setAccessible(true);
        f.set(null, dir);
    }

    private Message receive(String name, String from, String subject, String body) throws Exception {
        File file = new File(inbox.getPath(), name);
        Files.write(file.toPath(), ("From: " + from + "\nTo: me@example.com\nSubject: " + subject
                + "\nDate: Mon, 3 Mar 2025 10:00:00 +0000\n\n" + body + "\n").getBytes(StandardCharsets.ISO_8859_1));
        return new Message(inbox, new Headers(file));
    }

    /** Pills in the body go to the work folder; mail from the boss gets colour code 3. */
    private void defineFilters() {
        Filter spam = new Filter();
        spam.name = "pills";
        spam.regFilterField1 = FilterDefinitions.RFC_BODY;
        spam.regFilterType1 = FilterDefinitions.RFT_CONTAIN;
        spam.regFilterTestValue1 = "PILLS";
        spam.result[0] = FilterDefinitions.RESULT_FOLDER_MOVE;
        spam.resultParam[0] = "work";
        Filter boss = new Filter();
        boss.name = "boss";
        boss.kind = Filter.LIST;
        boss.listFilterType = FilterDefinitions.LFT_FROM_RPLY_DOM;
        boss.listFilterTestValues = "nowhere.org\nexample.com";
        boss.result[0] = FilterDefinitions.RESULT_SET_COLORCODE;
        boss.resultParam[0] = "3";
        boss.result[1] = FilterDefinitions.RESULT_STOP_FILTER;
        frame.filterList.filters.addElement(spam);
        frame.filterList.filters.addElement(boss);
    }

    @Test
    void filtersAreSavedAndReadBack() {
        defineFilters();
        frame.filterList.save();
        FilterList reread = new FilterList(frame);
        Filter[] filters = reread.getFilters();
        assertEquals(2, filters.length);
        assertEquals("pills", filters[0].name);
        assertEquals(FilterDefinitions.RFC_BODY, filters[0].regFilterField1);
        assertEquals("work", filters[0].resultParam[0]);
        assertEquals(Filter.LIST, filters[1].kind);
        assertEquals("nowhere.org\nexample.com", filters[1].listFilterTestValues);
        assertEquals(FilterDefinitions.RESULT_STOP_FILTER, filters[1].result[1]);
        reread.dispose();
    }

    @Test
    void incomingMessagesAreMovedOrColourCoded() throws Exception {
        defineFilters();
        Message spam = receive("AAAA0001.POP", "seller@shop.test", "Offer", "Cheap pills here");
        Message mail = receive("AAAA0002.POP", "The Boss <boss@example.com>", "Report", "Numbers");
        FilterExecute filters = new FilterExecute(frame);

        assertTrue(filters.runFilter(new FilterWrapper(spam, spam.getFile())));
        assertFalse(filters.runFilter(new FilterWrapper(mail, mail.getFile())));

        File work = new File(account.toFile(), "work");
        assertFalse(new File(inbox.getPath(), "AAAA0001.POP").exists());
        assertEquals(work, spam.getFile().getParentFile());
        // The indexes on disk agree: the moved message left the inbox, the colour code is kept.
        FolderItem inboxAgain = new FolderItem(null, account.toString(), jstreet.INBOX);
        assertEquals(1, inboxAgain.getFolderIndex().getMessageCount());
        assertEquals(3, inboxAgain.getFolderIndex().getIndexItem(mail.getFile()).getColorCode());
        assertNotNull(new FolderItem(null, account.toString(), "work").getFolderIndex().getIndexItem(spam.getFile()));

        String log = new String(Files.readAllBytes(new File(account.toFile(), jstreet.ACTION_LOG_FILE).toPath()),
                StandardCharsets.ISO_8859_1);
        assertTrue(log.contains("Filter: pills"), log);
        assertTrue(log.contains("Filter: boss"), log);
    }

    @Test
    void manualRunFiltersAllMessagesWhenNoneIsSelected() throws Exception {
        defineFilters();
        frame.filterList.filters.elementAt(0).applyTo = Filter.INCOMING;
        final Message[] msgs = {
            receive("AAAA0003.POP", "seller@shop.test", "Offer", "Cheap pills here"),
            receive("AAAA0004.POP", "boss@example.com", "Report", "Numbers")
        };
        NoteList list = (NoteList) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { NoteList.class },
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getSelectedItems": return new Message[0];
                        case "getCount": return msgs.length;
                        case "getMessage": return msgs[(Integer) args[0]];
                        default: return null;
                    }
                });

        new FilterExecute(frame).runFilter(list);

        // The pills filter is for incoming mail only; the boss filter runs on both.
        assertTrue(msgs[0].getFile().exists());
        assertEquals(inbox.getPath(), msgs[0].getFile().getParentFile());
        assertEquals(0, msgs[0].getColorCode());
        assertEquals(3, msgs[1].getColorCode());
    }
}
