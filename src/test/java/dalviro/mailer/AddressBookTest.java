/*
 * Tests writing an address book and reading it back, and the lookups that search every book in the
 * system directory. Each test points the system directory at its own temporary folder, so only the
 * books created there are seen. Books are built with getInstance, filled with Address and
 * AddressGroup entries through the helpers, and saved. They are then read through a new
 * AddressBook or through the static lookups.
 */
package dalviro.mailer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;

import org.dratedor.MailerFrame;
import org.dratedor.mail.EMailAddress;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The address-book file (AddressBook.save / read) with Address entries and groups, and the
 * lookups the send path and the sent folder make through every book (AddrBook.loadAddressBookVector
 * and AddrBook.resolveAddress).
 */
public class AddressBookTest {

    @TempDir
    Path dir;

    /**
     * Runs before every test, because the cross-book lookups search the books found in this
     * directory.
     */
    @BeforeEach
    void systemDirectory() {
        // public books are the address books in the system directory
        MailerFrame.SystemDirectory = dir.toString();
    }

    /**
     * Covers every kind of field: multi-line notes and postal text, folder, persona, shortlist
     * flags, group members and the book's sort settings.
     */
    @Test
    void savedBookReadsBackWithItsEntriesAndGroups() throws Exception {
        File file = new File(dir.toFile(), "friends." + jstreet.ADDRBOOKEXT);
        AddressBook book = AddressBook.getInstance(file.getPath());
        book.setBookNickname("pals");
        book.setBookDomain("example.org");
        book.setSortStyle(1);
        Address ann = entry("ann", "ann@example.org", "Ann Smith");
        ann.notes = "first line\nsecond line";
        ann.postal = "1 Road\nTown";
        ann.folder = "MailData/test/Friends";
        ann.persona = "Work";
        ann.shortlist = true;
        book.addAddress(ann);
        Address bob = entry("bob", "bob@example.org", "");
        bob.org = "Acme";
        book.addAddress(bob);
        AddressGroup team = new AddressGroup();
        team.setName("The Team");
        team.setNickname("team");
        team.setShortlist(true);
        team.add("ann");
        team.add("bob");
        book.addGroup(team);
        book.setSortType(2); // saves the book

        // A new object built from the file, not the book above, so each assertion checks what was
        // written to disk.
        AddressBook read = new AddressBook(file, true);
        assertEquals("friends", read.getName());
        assertEquals("pals", read.getBookNickname());
        // The domain is stored with a leading "@" added: "example.org" reads back as
        // "@example.org".
        assertEquals("@example.org", read.getBookDomain());
        assertEquals(1, read.getSortStyle());
        assertEquals(2, read.getSortType());
        assertEquals(2, read.getSize());
        // Nickname lookup ignores case: "ANN" finds the entry saved as "ann".
        Address a = read.lookupTheNickname("ANN");
        assertEquals("Ann Smith", a.fullname);
        assertEquals("first line\nsecond line", a.notes);
        assertEquals("1 Road\nTown", a.postal);
        assertEquals("MailData/test/Friends", a.folder);
        assertEquals("Work", a.persona);
        assertTrue(a.shortlist);
        // fields never set come back empty, not as the text "null"
        Address b = read.lookupTheNickname("bob");
        assertEquals("", b.fullname);
        assertEquals("", b.title);
        assertEquals("Acme", b.getOrgText());
        // With an empty full name, the To: address is just the bare address, with no quoted name.
        assertEquals("bob@example.org", b.getEMailAddress("To:").toString());
        AddressGroup g = read.lookupGroupNickname("TEAM");
        assertEquals("The Team", g.getName());
        assertTrue(g.getShortlist());
        assertEquals(2, g.size());
        // Group members come back upper-cased, so "ann" is read as "ANN".
        assertEquals("ANN", g.get(0));
    }

    /**
     * Two books: home holds carol; work holds ann and bob, has the book nickname "office" and the
     * group "team".
     */
    @Test
    void nicknamesGroupsAndAddressesAreFoundInEveryBook() {
        AddressBook home = book("home", entry("carol", "carol@example.net", "Carol King"));
        AddressBook work = book("work", entry("ann", "ann@example.org", "Ann Smith"),
            entry("bob", "bob@example.org", "Bob Brown"));
        work.setBookNickname("office");
        AddressGroup team = new AddressGroup();
        team.setNickname("team");
        team.add("ann");
        team.add("bob");
        work.addGroup(team);
        // Saved again after the nickname and group were added to the already-saved book, so the
        // file holds them.
        work.save();

        // the current book, in the mode asked for
        EMailAddress[] found = AddressBook.lookupNickname(home, new EMailAddress("Cc:", "carol")).addresses;
        assertEquals(1, found.length);
        assertEquals("\"Carol King\" <carol@example.net>", found[0].toString());
        assertTrue(found[0].isCc());
        // another book: a nickname, a group and the book's own nickname
        found = AddressBook.lookupNickname(home, new EMailAddress("To:", "Ann")).addresses;
        assertEquals("ann@example.org", found[0].getAddress());
        // A group expands to its members in the order they were added, so bob is second.
        found = AddressBook.lookupNickname(home, new EMailAddress("To:", "team")).addresses;
        assertEquals(2, found.length);
        assertEquals("bob@example.org", found[1].getAddress());
        // The book nickname expands to all of work's entries, which is two.
        assertEquals(2, AddressBook.lookupNickname(home, new EMailAddress("To:", "office")).addresses.length);
        // An unknown nickname gives a null array, not an empty one.
        assertNull(AddressBook.lookupNickname(home, new EMailAddress("To:", "nobody")).addresses);

        // the entry of a message address, whatever its name and case
        assertEquals("bob", AddrBook.resolveAddress(new EMailAddress("from:", "Robert <BOB@example.org>")).nickname);
        assertNull(AddrBook.resolveAddress(new EMailAddress("from:", "someone@example.com")));
    }

    /**
     * Builds an unsaved entry with just a nickname, an address and a full name.
     */
    private static Address entry(String nick, String email, String name) {
        Address a = new Address();
        a.nickname = nick;
        a.email = email;
        a.fullname = name;
        return a;
    }

    /**
     * Creates the book file in the temporary directory, adds the entries and saves, so later
     * lookups can find it.
     */
    private AddressBook book(String name, Address... entries) {
        AddressBook book = AddressBook.getInstance(new File(dir.toFile(), name + "." + jstreet.ADDRBOOKEXT).getPath());
        for (Address a : entries) {
            book.addAddress(a);
        }
        book.save();
        return book;
    }
}
