package dalviro.mailer;

import static dalviro.mailer.AddrBookTest.field;
import static dalviro.mailer.MainWindowTest.find;
import static dalviro.mailer.MainWindowTest.menu;
import static dalviro.mailer.MainWindowTest.press;
import static dalviro.mailer.MainWindowTest.settle;
import static dalviro.mailer.MainWindowTest.start;
import static dalviro.mailer.MainWindowTest.waitDialog;
import static dalviro.mailer.MainWindowTest.waitWindow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Button;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.FileDialog;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;

import org.dratedor.MailerFrame;
import org.dratedor.gui.ChoiceList;
import org.dratedor.util.ResourceManager;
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

    @Test
    void addressBookWindowAndAMessagesAddresses() throws Exception {
        // The message file has to be in the account's inbox before start, or the running program
        // would not list it.
        File inbox = new File(sys, "MailData/test/" + jstreet.INBOX);
        inbox.mkdirs();
        Files.writeString(new File(inbox, "A0000001.POP").toPath(), "From: Ann Smith <ann@example.org>\n"
                + "To: bob@example.org\nCc: carol@example.org\nSubject: hello\n\nBody\n");
        jstreet app = start(sys, 1);

        // no book yet: the address book command asks for a new one and shows it
        menu(rm.getString("main.tool.addressBooks"));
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
        menu(rm.getString("main.note.addAddressesToBook"));
        Dialog add = waitDialog();
        ChoiceList list = (ChoiceList) field(add, "list");
        // The three addresses are From, To and Cc, in that order, so index 2 is carol's Cc
        // address.
        assertEquals(3, list.getItemCount());
        EventQueue.invokeAndWait(() -> list.select(2));
        press(add, rm.getString("add"));
        Dialog entry = waitDialog();
        setText((TextField) field(entry, "nickField"), "carol");
        setText((TextField) field(entry, "nameField"), "Carol King");
        press(entry, rm.getString("ok"));
        press(add, rm.getString("close"));

        // A separate AddressBook opened on the file shows that the entry reached the saved book,
        // not only the window.
        Address carol = new AddressBook(bookFile).lookupTheNickname("carol");
        assertNotNull(carol);
        assertEquals("carol@example.org", carol.email);
        assertEquals(1, ((java.awt.List) field(win, "addrList")).getItemCount());

        // export the book as a TAB-delimited file, then delete the book
        File out = new File(sys, "friends.txt");
        Button export = (Button) field(win, "exportButton");
        // This is posted, not waited for, because export opens a modal FileDialog: invokeAndWait
        // would block the test thread that has to drive that dialog.
        EventQueue.invokeLater(() -> win.actionPerformed(new ActionEvent(export, ActionEvent.ACTION_PERFORMED, "")));
        FileDialog files = waitWindow(FileDialog.class);
        files.setDirectory(sys.getPath());
        files.setFile(out.getName());
        // Hiding the dialog ends its modal show with this directory and file, as if the user had
        // picked them.
        files.setVisible(false);
        settle();
        // Each exported line is nickname, address and full name, separated by TABs.
        assertTrue(Files.readString(out.toPath()).contains("carol\tcarol@example.org\tCarol King"));
        Button delete = (Button) field(win, "deleteBookButton");
        EventQueue.invokeLater(() -> win.actionPerformed(new ActionEvent(delete, ActionEvent.ACTION_PERFORMED, "")));
        press(waitDialog(), rm.getString("yes"));
        // After the confirmation another dialog comes. Cancelling it must leave no book, so the
        // default book name is empty afterwards.
        press(waitDialog(), rm.getString("cancel"));
        assertFalse(bookFile.exists());
        assertFalse(win.isShowing());
        assertEquals("", MailerFrame.profile.getDefaultAddressBook());
        // with no book left, the command asks for a new one again
        menu(rm.getString("main.tool.addressBooks"));
        press(waitDialog(), rm.getString("cancel"));
    }

    /**
     * Text is set on the event thread, as all changes to showing AWT components here are.
     */
    private static void setText(TextField f, String text) throws Exception {
        EventQueue.invokeAndWait(() -> f.setText(text));
    }
}
