/*
 * Drives the AddrBook window as a user would, against real address-book files in one shared
 * temporary directory and a jstreet main window built once for all tests. A button is pressed by
 * reading the window's private button field through reflection and calling the window's
 * actionPerformed with that button as source. Calls that must run on the event thread go through
 * onEdt, and dialogs opened by a press are found with waitForWindow. Results are checked by
 * rereading the book file with reread, so each assertion sees what was saved. The LDAP test starts
 * an in-memory directory server on a free loopback port and shuts it down in finally.
 */
package dalviro.mailer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Button;
import java.awt.Choice;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.FileDialog;
import java.awt.List;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.dratedor.MailerFrame;
import org.dratedor.dialogs.StandardDialog;
import org.dratedor.gui.AddressChoice;
import org.dratedor.gui.ChoiceList;
import org.dratedor.gui.TextFieldInt;
import org.dratedor.mail.EMailAddress;
import org.dratedor.util.AccountSettings;
import org.dratedor.util.CommandLineArgs;
import org.dratedor.util.LDAPSettings;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

/**
 * The address-book window (AddrBook) as the main window opens it: picking entries and groups into
 * the compose fields, adding an entry, sorting, importing a delimited file and adding an LDAP
 * directory result to the book. Needs a display (Xvfb).
 */
public class AddrBookTest {

    @TempDir
    static Path sys;

    private static jstreet main;

    @BeforeAll
    static void mainWindow() throws Exception {
        MailerFrame.SystemDirectory = sys.toString();
        File account = sys.resolve("MailData").resolve("test").toFile();
        account.mkdirs();
        // The account folder is made by mkdirs just above, before its settings are loaded.
        AccountSettings.getInstance(account.getPath());
        main = new jstreet(new CommandLineArgs(new String[0]));
    }

    @Test
    void chosenEntriesGoToTheComposeFieldsAndNewEntriesAreSaved() throws Exception {
        AddressBook book = book("window");
        book.setBookDomain("example.org");
        book.addAddress(entry("bob", "bob@example.org", ""));
        book.addAddress(entry("ann", "ann@example.org", "Ann Smith"));
        AddressGroup team = new AddressGroup();
        team.setNickname("team");
        team.add("ann");
        team.add("bob");
        book.addGroup(team);
        AddrBook win = onEdt(() -> new AddrBook(main, book));
        // Building the window registers the book on the main window.
        assertSame(book, main.addrbook);
        List entries = (List) field(win, "addrList");
        // Ann was added after Bob yet comes first, so the list is not in the order of adding.
        assertTrue(entries.getItem(0).startsWith("ann "));

        // "To:" appends Ann and the members of the team to the address field, each once
        TextField to = new TextField("carol@example.net");
        win.setRemoteEntry(to);
        // Ann is chosen both alone and through the team that holds Ann and Bob; the expected text
        // shows she is added once, in full-name form because she has a full name, while Bob, with
        // none, is added as a bare address after the existing carol entry.
        entries.select(0);
        ((List) field(win, "groupList")).select(0);
        onEdt(() -> press(win, "toButton"));
        assertEquals("carol@example.net, \"Ann Smith\" <ann@example.org>, bob@example.org", to.getText());
        // "Cc:" adds to an address list in Cc mode
        AddressChoice choice = new AddressChoice();
        win.setAddressChoice(choice);
        ((List) field(win, "groupList")).deselect(0);
        onEdt(() -> press(win, "ccButton"));
        EMailAddress cc = choice.getAddress(0);
        assertTrue(cc.isCc());
        assertEquals("ann@example.org", cc.getAddress());

        // a new entry: its address is completed with the book domain, and the book is saved
        EventQueue.invokeLater(() -> press(win, "newButton"));
        StandardDialog editor = waitForWindow(StandardDialog.class);
        ((TextField) field(editor, "nickField")).setText("dave");
        ((TextField) field(editor, "emailField")).setText("dave");
        ((TextField) field(editor, "nameField")).setText("Dave Jones");
        onEdt(() -> press(editor, ((Button[]) field(editor, "buttonList"))[0]));
        // The save may happen off the test thread, so this polls until the list shows three
        // entries and dave can be read back from the file.
        waitUntil(() -> entries.getItemCount() == 3 && saved(book, "dave"));
        // The entry was typed as plain "dave" and got the domain set by setBookDomain.
        assertEquals("dave@example.org", reread(book).lookupTheNickname("dave").email);

        // sorting by e-mail address is kept in the book
        Choice sort = (Choice) field(win, "sortChoice");
        // select() fires no item event, so itemStateChanged is called by hand with one for item 2;
        // the lambda returns null because onEdt needs a value.
        onEdt(() -> {
            sort.select(2);
            win.itemStateChanged(
                new ItemEvent(sort, ItemEvent.ITEM_STATE_CHANGED, sort.getItem(2), ItemEvent.SELECTED));
            return null;
        });
        AddressBook sorted = reread(book);
        assertEquals(2, sorted.getSortType());
        // Sorted by address, ann@, bob@ and dave@ come in that order, so Bob is at index 1.
        assertEquals("bob", sorted.getAddress(1).nickname);
        win.close();
    }

    @Test
    void importedRecordsBecomeEntriesOfTheBook() throws Exception {
        AddressBook book = book("imported");
        AddrBook win = onEdt(() -> new AddrBook(main, book));
        File csv = sys.resolve("contacts.csv").toFile();
        // The first line starts with ';', and Erin's full name is quoted because it holds a comma.
        Files.writeString(csv.toPath(), "; exported contacts\n"
            + "dave,dave@example.org,Dave Jones\n"
            + "erin,erin@example.org,\"Erin, Q\"\n");

        EventQueue.invokeLater(() -> press(win, "importButton"));
        FileDialog files = waitForWindow(FileDialog.class);
        files.setDirectory(csv.getParent());
        files.setFile(csv.getName());
        // With the directory and file set, hiding the file dialog ends it with that file chosen,
        // after which the import dialog opens.
        files.setVisible(false);
        ImportAddressBook dialog = waitForWindow(ImportAddressBook.class);
        // the columns are nickname, e-mail address and full name
        ArrayList<Choice> columns = new ArrayList<Choice>();
        // Collected depth-first in component order, so get(0) is the first column's Choice.
        choices(dialog, columns);
        columns.get(0).select(9);
        columns.get(1).select(1);
        columns.get(2).select(4);
        onEdt(() -> press(dialog, "okButton"));
        waitUntil(() -> !dialog.isShowing());

        AddressBook read = reread(book);
        // Two records give two entries; the line starting with ';' adds none.
        assertEquals(2, read.getSize());
        assertEquals("Erin, Q", read.lookupTheNickname("erin").fullname);
        assertEquals(2, ((List) field(win, "addrList")).getItemCount());
        win.close();
    }

    @Test
    void aDirectoryResultIsAddedToTheBook() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("o=example");
        // Port 0 lets the system pick a free port, which getListenPort reads back below.
        config.setListenerConfigs(
            InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
        InMemoryDirectoryServer ldap = new InMemoryDirectoryServer(config);
        // The base entry o=example is added first because both person entries sit under it.
        ldap.add("dn: o=example", "objectClass: organization", "o: example");
        ldap.add("dn: cn=Ann Smith,o=example", "objectClass: inetOrgPerson", "cn: Ann Smith", "sn: Smith",
            "mail: ann.smith@example.org");
        ldap.add("dn: cn=Bob Brown,o=example", "objectClass: inetOrgPerson", "cn: Bob Brown", "sn: Brown",
            "mail: bob@example.org");
        ldap.startListening();
        try {
            AddressBook book = book("directory");
            AddrBook win = onEdt(() -> new AddrBook(main, book));
            AddressChoice choice = new AddressChoice();
            win.setAddressChoice(choice);

            onEdt(() -> press(win, "ldapButton"));
            JstreetLdap connect = waitForWindow(JstreetLdap.class);
            ((TextField) field(connect, "server")).setText("127.0.0.1");
            ((TextFieldInt) field(connect, "port")).setText(ldap.getListenPort());
            onEdt(() -> press(connect, "okButton"));
            JstreetLdapSearch search = waitForWindow(JstreetLdapSearch.class);
            ((TextField) field(search, "lastname")).setText("Smith");
            ((TextField) field(search, "organization")).setText("example");
            onEdt(() -> press(search, "okButton"));
            ChoiceList results = (ChoiceList) field(search, "list");
            // The results list fills after the search completes, so this waits until it is visible
            // and not empty.
            waitUntil(() -> results.isVisible() && results.getItemCount() > 0);
            // Only Ann has the surname Smith.
            assertEquals(1, results.getItemCount());
            assertEquals("\"Ann Smith\" <ann.smith@example.org>", results.getItem(0));

            results.select(0);
            onEdt(() -> press(search, "toButton"));
            // The selected result went to the AddressChoice given to the book window above.
            assertEquals("ann.smith@example.org", choice.getAddress(0).getAddress());
            onEdt(() -> press(search, "addButton"));
            JstreetLdapAddAddress add = waitForWindow(JstreetLdapAddAddress.class);
            ((TextField) field(add, "nickField")).setText("ann");
            onEdt(() -> press(add, "okButton"));
            waitUntil(() -> !add.isShowing());

            Address ann = reread(book).lookupTheNickname("ann");
            assertEquals("Ann Smith", ann.fullname);
            assertEquals("ann.smith@example.org", ann.email);
            assertEquals("example", ann.org);
            assertEquals(1, ((List) field(win, "addrList")).getItemCount());
            // the organization alone finds everyone in it
            ((TextField) field(search, "lastname")).setText("");
            onEdt(() -> press(search, "okButton"));
            waitUntil(() -> results.isVisible() && results.getItemCount() == 2);
            onEdt(() -> search.closeWindow());

            // connecting again to the same server keeps one saved server entry
            onEdt(() -> press(win, "ldapButton"));
            JstreetLdap again = waitForWindow(JstreetLdap.class);
            assertEquals("127.0.0.1", ((TextField) field(again, "server")).getText());
            onEdt(() -> press(again, "okButton"));
            JstreetLdapSearch search2 = waitForWindow(JstreetLdapSearch.class);
            assertEquals(1, new LDAPSettings(AccountSettings.getCurrentInstance()).getLDAPServers().length);
            onEdt(() -> search2.closeWindow());
            win.close();
        } finally {
            // The true also closes connections still open to the server.
            ldap.shutDown(true);
        }
    }

    // ---------------------------------------------------------------------------------------

    private static AddressBook book(String name) {
        // Saved at once, so the file exists before any reread.
        AddressBook book = AddressBook.getInstance(sys.resolve(name + "." + jstreet.ADDRBOOKEXT).toString());
        book.save();
        return book;
    }

    /**
     * Used as a poll condition: gives false instead of throwing while the file is missing or
     * cannot be read.
     */
    private static boolean saved(AddressBook book, String nick) {
        try {
            return reread(book).lookupTheNickname(nick) != null;
        } catch (Exception x) {
            return false;
        }
    }

    private static AddressBook reread(AddressBook book) throws Exception {
        // A separate object built from the file, so assertions see the saved content rather than
        // the book held in memory.
        return new AddressBook(new File(book.getFileName()));
    }

    private static Address entry(String nick, String email, String name) {
        Address a = new Address();
        a.nickname = nick;
        a.email = email;
        a.fullname = name;
        return a;
    }

    /** The value of a private field of the object or of one of its superclasses. */
    static Object field(Object o, String name) throws Exception {
        // Walks up the class chain because a field may be declared in a superclass; the first
        // class declaring the name wins.
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException x) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Presses the button held in the field of the window, as a click does. */
    private static Object press(Object window, String buttonField) {
        try {
            return press(window, field(window, buttonField));
        } catch (Exception x) {
            // Wrapped because the Runnable given to invokeLater cannot throw a checked exception.
            throw new IllegalStateException(x);
        }
    }

    /**
     * The window must implement ActionListener; the command string is empty, so the window has to
     * tell buttons apart by the event source.
     */
    private static Object press(Object window, Object button) {
        ((ActionListener) window).actionPerformed(new ActionEvent(button, ActionEvent.ACTION_PERFORMED, ""));
        // Returns null so a press can be the whole body of an onEdt action.
        return null;
    }

    private interface Action<T> {
        T run() throws Exception;
    }

    private static <T> T onEdt(Action<T> action) throws Exception {
        Object[] result = new Object[1];
        Exception[] failure = new Exception[1];
        // invokeAndWait blocks until the action has run; result and failure leave the lambda
        // through one-element arrays, since a lambda cannot assign a local variable.
        EventQueue.invokeAndWait(() -> {
            try {
                result[0] = action.run();
            } catch (Exception x) {
                failure[0] = x;
            }
        });
        if (failure[0] != null) {
            // Rethrown on the test thread, so an exception inside the action fails the test.
            throw failure[0];
        }
        @SuppressWarnings("unchecked")
        T t = (T) result[0];
        return t;
    }

    private static <T extends Window> T waitForWindow(Class<T> type) throws InterruptedException {
        // Polls every 100 ms up to 300 times, about 30 seconds, and returns the first showing
        // window of the type, so a hidden window left by an earlier test is skipped.
        for (int i = 0; i < 300; i++) {
            for (Window w : Window.getWindows()) {
                if (type.isInstance(w) && w.isShowing()) {
                    return type.cast(w);
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no " + type.getSimpleName() + " window");
    }

    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        // Evaluated once more after the loop, so a timeout fails the test instead of passing
        // silently.
        assertTrue(condition.getAsBoolean());
    }

    private static void choices(Container c, ArrayList<Choice> found) {
        for (Component child : c.getComponents()) {
            if (child instanceof Choice) {
                found.add((Choice) child);
            } else if (child instanceof Container) {
                choices((Container) child, found);
            }
        }
    }
}
