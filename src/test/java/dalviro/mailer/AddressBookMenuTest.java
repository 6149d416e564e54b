package dalviro.mailer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.FileDialog;
import java.awt.MenuItem;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import org.dratedor.MailerFrame;
import org.dratedor.gui.ChoiceList;
import org.dratedor.util.CommandLineArgs;
import org.dratedor.util.JarURLStreamHandlerFactory;
import org.dratedor.util.ResourceManager;
import org.dratedor.util.SystemSettings;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The address-book commands of the main menu on the program started as the launcher starts it:
 * Tools > Address Books creates the first book, and "Add Addresses to Book" adds an address of the
 * selected message to it; the book is exported and deleted (needs a display: CI runs the tests under Xvfb).
 */
public class AddressBookMenuTest {

    @TempDir
    static File sys;

    private static final ResourceManager rm = ResourceManager.current();
    private static final Set<Window> seen = new HashSet<Window>();

    @Test
    void addressBookWindowAndAMessagesAddresses() throws Exception {
        File inbox = new File(sys, "MailData/test/" + jstreet.INBOX);
        inbox.mkdirs();
        Files.writeString(new File(inbox, "A0000001.POP").toPath(), "From: Ann Smith <ann@example.org>\n"
                + "To: bob@example.org\nCc: carol@example.org\nSubject: hello\n\nBody\n");
        System.setProperty("dratedor.update.url", "http://127.0.0.1:9/");
        JarURLStreamHandlerFactory.init();
        Field settings = SystemSettings.class.getDeclaredField("instance");
        settings.setAccessible(true);
        settings.set(null, null);
        MailerFrame.Jstreet = null;
        Thread main = new Thread(() -> jstreet.startDratedor(new CommandLineArgs(new String[] {
            "-d", sys.getPath(), "-a", "test", "-separate", "-nologo", "-noredirect" })));
        main.setDaemon(true);
        main.start();
        Dialog options = waitDialog();
        EventQueue.invokeAndWait(options::dispose);
        jstreet app = null;
        for (int i = 0; i < 300; i++) {
            app = jstreet.getInstance();
            if (app != null && app.menus != null && jstreet.folderlist != null && jstreet.folderlist.isLoaded()
                    && app.notelist.getCount() == 1)
                break;
            Thread.sleep(100);
        }
        assertEquals(1, app.notelist.getCount());

        // no book yet: the address book command asks for a new one and shows it
        menu(app, rm.getString("main.tool.addressBooks"));
        Dialog create = waitDialog();
        setText(find(create, TextField.class, null), "friends");
        press(create, rm.getString("ok"));
        AddrBook win = waitWindow(AddrBook.class);
        File bookFile = new File(sys, "MailData/test/friends." + jstreet.ADDRBOOKEXT);
        assertTrue(bookFile.exists());
        assertEquals(bookFile.getPath(), app.addrbook.getFileName());

        // the message's addresses: pick the Cc address and add it under a nickname
        jstreet main2 = app;
        EventQueue.invokeAndWait(() -> main2.notelist.selectMessage(0));
        menu(app, rm.getString("main.note.addAddressesToBook"));
        Dialog add = waitDialog();
        ChoiceList list = (ChoiceList) field(add, "list");
        assertEquals(3, list.getItemCount());
        EventQueue.invokeAndWait(() -> list.select(2));
        press(add, rm.getString("add"));
        Dialog entry = waitDialog();
        setText((TextField) field(entry, "nickField"), "carol");
        setText((TextField) field(entry, "nameField"), "Carol King");
        press(entry, rm.getString("ok"));
        press(add, rm.getString("close"));

        Address carol = new AddressBook(bookFile).lookupTheNickname("carol");
        assertNotNull(carol);
        assertEquals("carol@example.org", carol.email);
        assertEquals(1, ((java.awt.List) field(win, "addrList")).getItemCount());

        // export the book as a TAB-delimited file, then delete the book
        File out = new File(sys, "friends.txt");
        Button export = (Button) field(win, "exportButton");
        EventQueue.invokeLater(() -> win.actionPerformed(new ActionEvent(export, ActionEvent.ACTION_PERFORMED, "")));
        FileDialog files = waitWindow(FileDialog.class);
        files.setDirectory(sys.getPath());
        files.setFile(out.getName());
        files.setVisible(false);
        settle();
        assertTrue(Files.readString(out.toPath()).contains("carol\tcarol@example.org\tCarol King"));
        Button delete = (Button) field(win, "deleteBookButton");
        EventQueue.invokeLater(() -> win.actionPerformed(new ActionEvent(delete, ActionEvent.ACTION_PERFORMED, "")));
        press(waitDialog(), rm.getString("yes"));
        press(waitDialog(), rm.getString("cancel"));
        assertFalse(bookFile.exists());
        assertFalse(win.isShowing());
        assertEquals("", MailerFrame.profile.getDefaultAddressBook());
        // with no book left, the command asks for a new one again
        menu(app, rm.getString("main.tool.addressBooks"));
        press(waitDialog(), rm.getString("cancel"));
    }

    private static void menu(jstreet app, String label) throws Exception {
        MenuItem mi = app.getMainMenu().getMenuItem(label);
        assertNotNull(mi, label);
        EventQueue.invokeLater(() -> mi.dispatchEvent(
                new ActionEvent(mi, ActionEvent.ACTION_PERFORMED, mi.getActionCommand())));
        settle();
    }

    private static void settle() throws Exception {
        Thread.sleep(300);
        EventQueue.invokeAndWait(() -> { });
    }

    private static Dialog waitDialog() throws Exception {
        return waitWindow(Dialog.class);
    }

    private static <T extends Window> T waitWindow(Class<T> type) throws Exception {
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

    private static void setText(TextField f, String text) throws Exception {
        EventQueue.invokeAndWait(() -> f.setText(text));
    }

    private static <T extends Component> T find(Container c, Class<T> type, String label) {
        for (Component x : c.getComponents()) {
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

    private static void press(Dialog d, String label) throws Exception {
        Button b = find(d, Button.class, label);
        assertNotNull(b, label);
        EventQueue.invokeLater(() -> b.dispatchEvent(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, label)));
        settle();
    }

    private static Object field(Object o, String name) throws Exception {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException x) {
                // the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}
