/*
 * Keeps one address book in memory as a vector of contacts and a vector of groups, loads it from
 * and saves it to a simple HTML file, and exports it as tab-separated text. read clears the state
 * through init and then parses the file line by line, passing each parsed contact and group
 * through addAddress and addGroup, so registered listeners hear of each addition as it happens.
 * save writes the same layout back in the column order that parseAddressLine expects. Static
 * helpers share a cache of books keyed by upper-cased file name and resolve nicknames, full names,
 * e-mail addresses and personas across the current book and the books AddrBook loads. The file
 * constructors read before returning, while the name-file-vector constructor reads nothing.
 */
package dalviro.mailer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.dratedor.mail.EMailAddress;
import org.dratedor.util.AccountSettings;
import org.dratedor.util.Numbers;
import org.dratedor.util.ResourceManager;
import org.dratedor.util.Sort;
import org.dratedor.util.Version;

/**
 * compare serves both comparator interfaces and orders groups by name, while compareTo orders
 * whole books by name ignoring case.
 */
public class AddressBook implements Sort.Comparator, Comparator, Comparable {

    private static Logger log = Logger.getLogger(AddressBook.class.getName());

    /**
     * Used in the shown code only to pick the public or private bracket text in getTitle.
     */
    private boolean isPublic; // false
    private File file; // null
    /**
     * Passed to AddressSort as its second argument when contacts are sorted, and read from and
     * written to the SORTSTYLE header line.
     */
    private int sortStyle; // 0
    /**
     * Persisted in the SORTTYPE header line; setSortType saves the whole book as soon as it
     * changes.
     */
    private int sortType;
    /**
     * Contacts in file order; a position here is the index getAddress, get, nickIndexOf and
     * resolveNickname use, and removeAddress keeps each Address's listindex in step with it.
     */
    private Vector addrVector; // null
    /**
     * A position here is the index getGroup and updateGroupNickname take; removeGroup shifts the
     * listindex of later groups down by one.
     */
    private Vector groupVector; // null
    /**
     * Set by init from the file name up to its first dot, and used by getTitle, compareTo and
     * equals.
     */
    private String name;
    /**
     * Nickname for the whole book; lookupNickname matches it ignoring case and expands it to every
     * contact in the book.
     */
    private String booknickname;
    /**
     * Gets a leading @ when set through setBookDomain, but the value read from the DOMAIN header
     * line is kept as written.
     */
    private String bookdomain;

    /**
     * Called in registration order by notifyAddressBookListeners; Vector allows the same listener
     * to be added twice, and it is then notified twice.
     */
    private Vector listeners = new Vector();
    /**
     * Shared by all callers of getInstance; keys are upper-cased so paths differing only in letter
     * case map to one book. Books built directly with a constructor are not put here.
     */
    private static Hashtable instances = new Hashtable(19); // Hash of

    // addressbooks by
    // upper-cased file name.

    //-----------------------------------------------------------------------------------

    public AddressBook (String name, File file, Vector group) {
        // This form reads no file. groupVector stays null, and only save, export and group
        // nickname lookup check for that.
        this.file = file;
        // The given vector becomes the contact list itself, so later adds and removes on this book
        // also change the caller's vector. isPublic stays false and both sort values stay zero.
        this.name = name;
        this.booknickname = name;
        this.bookdomain = "";
        this.addrVector = group;
    }

    public AddressBook (File file, boolean isPublic) throws IOException {
        this.file = file;
        this.isPublic = isPublic;
        // read runs init first, so a missing file yields an empty book named after the file rather
        // than an exception; an IOException comes only from opening or reading an existing file.
        read();
    }

    public AddressBook (File file) throws IOException {
        this.file = file;
        read();
    }

    private AddressBook (String filename) throws IOException {
        this(new File(filename));
    }

    // Create an AddressBook
    public static AddressBook getInstance (String fileName) {
        // Upper-casing makes the cache lookup ignore case, e.g. mail.htm and MAIL.HTM return the
        // same book.
        String key = fileName.toUpperCase();

        AddressBook addrBook = (AddressBook) instances.get(key);
        if (addrBook == null) {
            try {
                addrBook = new AddressBook(fileName);
            } catch (IOException x) {
                // A failed read is logged and gives null without caching anything, so the next
                // call tries the file again.
                log.error("getInstance failed on "+x,x);
                return null;
            }
            instances.put(key, addrBook);
        }
        return addrBook;
    }

    public void addAddressBookListener (AddressBookListener who) {
        if (who != null) {
            // Null is ignored, as it is on removal; Vector.removeElement drops only the first
            // matching entry.
            listeners.addElement(who);
        }
    }

    public void removeAddressBookListener (AddressBookListener who) {
        if (who != null) {
            listeners.removeElement(who);
        }
    }

    // action: 1 add address, 2 remove address, 3 add group, 4 remove group
    public void notifyAddressBookListeners (int action, Object parm) {
        // parm must be an Address for actions 1 and 2 and an AddressGroup for 3 and 4. Each
        // listener call sits in its own try block, so an exception from one listener, or a failed
        // cast, is logged and the remaining listeners are still called. Any other action value
        // does nothing.
        for (int i = 0; i < listeners.size(); i++) {
            AddressBookListener who = (AddressBookListener) listeners.elementAt(i);
            try {
                switch (action) {
                case 1:
                    if (log.isDebugEnabled())
                        log.debug("Add for: " + name + " : for "+((Address) parm).fullname);
                    who.newAddress((Address) parm);
                    break;
                case 2:
                    if (log.isDebugEnabled())
                        log.debug("Remove for: " + name + " : for "+((Address) parm).fullname);
                    who.removeAddress((Address) parm);
                    break;
                case 3:
                    if (log.isDebugEnabled())
                        log.debug("Add for: " + name + " : for "+((AddressGroup) parm).getName());
                    who.newGroup((AddressGroup) parm);
                    break;
                case 4:
                    if (log.isDebugEnabled())
                        log.debug("Remove for: " + name + " : for "+((AddressGroup) parm).getName());
                    who.removeGroup((AddressGroup) parm);
                    break;
                default:
                    break;
                }
            } catch (Exception e) {
                log.error("notifyAddressBookListeners failed on "+e,e);
            }
        }
    }

    // Attempt to determine the default addressbook. If we don't get it we
    // return
    // null. The default is specified in the profile if that is true then
    // we will get the file for it and also attempt to verify the file and
    // see if it exists.
    public static AddressBook defaultAddressBook (AccountSettings profile) {

        AddressBook addrbook = null;

        // The profile value must not be null; an empty string means no default book and gives
        // null.
        String file = profile.getDefaultAddressBook();
        if (file.length() > 0) {
            // A name without a colon counts as relative and gets the system directory put in front
            // by plain string concatenation, with no separator added between them.
            if (file.indexOf(':') < 0) {
                file = jstreet.getInstance().getSystemDir() + file;
            }
            File tfile = new File(file);
            // Only an existing file is handed to getInstance, so a missing default gives null
            // rather than an empty book.
            if (tfile.exists()) {
                addrbook = getInstance(file);
            }
        }
        return addrbook;
    }

    public boolean exists () {

        // False when no file is set, as after the name-file-vector constructor with a null file.
        return (file == null ? false : file.exists());
    }

    private void init () {
        // The name is the file name up to its first dot, e.g. work.htm gives work and my.book.htm
        // gives my; a name with no dot makes indexOf return -1 and substring throw
        // StringIndexOutOfBoundsException.
        name = file.getName();
        name = name.substring(0, name.indexOf('.'));
        sortStyle = 0;
        sortType = 0;
        booknickname = "";
        bookdomain = "";
        // New vectors replace the old ones without removal notifications, so listeners see only
        // the additions that follow in readLocalBook.
        addrVector = new Vector();
        groupVector = new Vector();
    }

    // For creation addressbook
    public void setFile (File file) {
        this.file = file;
    }

    public void setPublic (boolean val) {
        this.isPublic = val;
    }

    public String getFileName () {
        // Throws NullPointerException when no file is set.
        return file.getAbsolutePath();
    }

    public String getName () {
        return name;
    }

    public String getTitle () {
        // Appends a space and the localized public.bracket or private.bracket text to the name.
        return name
            + " "
            + ResourceManager.current().getString(
                                                  isPublic ? "public.bracket" : "private.bracket");
    }

    public int getSortStyle () {
        return sortStyle;
    }

    public void setSortStyle (int sortStyle) {
        // Unlike setSortType this does not save; the new style reaches the file at the next save.
        this.sortStyle = sortStyle;
    }

    public int getSortType () {
        return sortType;
    }

    public void setSortType (int sortType) {
        this.sortType = sortType;
        // A failed save is only logged inside save, and its false result is dropped here.
        save();
    }

    public String getBookNickname () {
        return booknickname;
    }

    public void setBookNickname (String booknickname) {
        this.booknickname = booknickname;
    }

    public String getBookDomain () {
        return bookdomain;
    }

    public void setBookDomain (String bookdomain) {
        if (!bookdomain.startsWith("@"))
            bookdomain = "@" + bookdomain;

        this.bookdomain = bookdomain;
    }

    public Address getAddress (int n) {
        if (log.isDebugEnabled())
            log.debug("getAddress( " + n + " )");

        Address address = null;
        // An index out of range, negative included, gives null instead of an exception; get
        // applies the same check through getSize.
        if (n >= 0 && n < addrVector.size()) {
            address = (Address) addrVector.elementAt(n);
        }
        return address;
    }

    public String getNickname (int n) {
        // Unlike get, this dereferences the result directly, so n must be a valid index.
        return get(n).nickname;
    }

    public int getSize () {
        return addrVector.size();
    }

    /** Returns object of class Address with the corresponding index */
    public Address get (int i) {
        Address ret = null;
        if (i >= 0 && i < getSize()) {
            ret = (Address) addrVector.elementAt(i);
        }
        return ret;
    }

    /** Removes the specified address vector. */
    public boolean removeAddress (Address addr) {
        if (addrVector.size() > 0) {
            // The index is taken before removal because removing shifts every later element down
            // one, and those shifted contacts then get their listindex decremented. For example,
            // removing index 2 of five contacts moves the old indexes 3 and 4 to 2 and 3, and both
            // listindex values drop by one.
            int ind = addrVector.indexOf(addr);

            addrVector.removeElement(addr);

            // Removing the last element leaves ind equal to the new size, and an absent address
            // gives -1; in both cases no listindex changes.
            if (ind >= 0 && ind < addrVector.size()) {
                for (int i = ind; i < addrVector.size(); i++) {
                    ((Address) addrVector.elementAt(i)).listindex--;
                }
            }
            // Listeners are told of the removal even when addr was not in the book; the result
            // reports only whether the book held any contact beforehand.
            notifyAddressBookListeners(2, addr);

            return true;
        }
        return false;
    }

    public void addAddress (Address address) {
        // Vector.contains tests with Address.equals, so an equal entry already present blocks the
        // add and no listener is notified.
        if (!addrVector.contains(address)) {
            addrVector.addElement(address);

            notifyAddressBookListeners(1, address);
        }
    }

    // Sort addresses. style denotes which field to sort by.

    public void sortAddresses (int style) {
        // Sort addresses
        Sort.sortVector(addrVector, new AddressSort(style, sortStyle));

    }

    // Retrieve the index of the address.
    public int addressIndexOf (Address addr) {
        return addrVector.indexOf(addr);
    }

    public int nickIndexOf (String check) {
        Address addr;

        for (int i = 0; i < addrVector.size(); i++) {
            addr = (Address) addrVector.elementAt(i);
            // Linear scan ignoring case; the first contact whose nickname matches wins, and -1
            // means none did.
            if (addr.nickname.equalsIgnoreCase(check))
                return i;
        }

        return -1;
    }

    public void updateNickname (String old, String val) {
        Address addr;
        // Only the first contact matching old, ignoring case, is renamed; an unknown old nickname
        // changes nothing.
        int x = nickIndexOf(old);
        if (x >= 0) {
            addr = (Address) addrVector.elementAt(x);
            if (addr != null)
                addr.nickname = val;
        }
    }

    public void changeGroupNickname (String old, String val) {
        AddressGroup group = null;

        // Both names are upper-cased and trimmed before they are handed to each group, so every
        // group gets the same normalized pair.
        old = old.toUpperCase().trim();
        val = val.toUpperCase().trim();

        for (int i = 0; i < groupVector.size(); i++) {

            group = (AddressGroup) groupVector.elementAt(i);

            group.changeGroupNickname(old, val);
        }
    }

    // ------------------------------------------------------------

    public AddressGroup getGroup (int n) {
        if (log.isDebugEnabled())
            log.debug("getGroup( " + n + " )");

        AddressGroup group = null;

        if (n >= 0 && n < groupVector.size()) {
            group = (AddressGroup) groupVector.elementAt(n);
        }
        return group;
    }

    public int groupSize () {
        return groupVector.size();
    }

    public boolean removeGroup (AddressGroup group) {
        boolean ret_code = false;

        if (groupVector.size() > 0) {
            ret_code = true;

            // Uses the same shifting scheme as removeAddress, calling decListIndex on each group
            // after the removed one; the listener call and a true result follow whenever the book
            // held any group, even if this one was absent.
            int ind = groupVector.indexOf(group);

            groupVector.removeElement(group);

            if (ind >= 0 && ind < groupVector.size()) {
                for (int i = ind; i < groupVector.size(); i++) {
                    ((AddressGroup) groupVector.elementAt(i)).decListIndex();
                }
            }
            notifyAddressBookListeners(4, group);
        }
        return ret_code;
    }

    public void addGroup (AddressGroup group) {
        // A group already present by Vector.contains is skipped without notifying anyone.
        if (!groupVector.contains(group)) {
            groupVector.addElement(group);

            notifyAddressBookListeners(3, group);
        }
    }

    public void updateGroupNickname (int ind, String val) {
        // Only a negative index is screened out; an index at or past groupSize makes elementAt
        // throw ArrayIndexOutOfBoundsException.
        if (ind >= 0) {
            ((AddressGroup) groupVector.elementAt(ind)).setNickname(val);
        }
    }

    public void sortGroups () {
        // Passes this book as the comparator, so groups end up ordered by compare below.
        Sort.sortVector(groupVector, this);
    }

    // Used by sortGroups. Groups are ordered by their name.

    @Override
    public int compare (Object obj1, Object obj2) {
        AddressGroup group1 = (AddressGroup) obj1;
        AddressGroup group2 = (AddressGroup) obj2;
        int val = 0;

        // Both arguments must be AddressGroup; names are compared case-sensitively with
        // String.compareTo, so Zeta sorts before alpha.
        val = group1.getName().compareTo(group2.getName());

        return val;
    }

    // --------------------------------------------------------------

    public boolean read () throws IOException {

        // Stays true when the file is missing or lacks the marker, leaving the empty book that
        // init set up.
        boolean ret_code = true; // return value
        BufferedReader in = null; // file stream
        String buffer = null; // buffer to hold input

        init();

        if (file.exists()) {
            in = new BufferedReader(new FileReader(file));

            buffer = in.readLine();

            // only parse the file if its first line marks it as an address book

            if (buffer != null && buffer.indexOf("ADDRESS BOOK") > 0) {
                ret_code = readLocalBook(in);
            }
            in.close();
        }
        return ret_code;
    }

    /**
     * Runs a small state machine over the remaining lines: header lines come before the table,
     * contact rows inside it, and group blocks after the closing table tag. Lines matching no
     * rule, such as the TH column headings, are skipped. The result is true whenever it returns
     * normally; reading problems surface only as exceptions.
     */
    public boolean readLocalBook (BufferedReader in) throws IOException {
        boolean ret_code = true;
        boolean table = false;
        boolean groups = false;
        String buffer = null;
        Address addr = null;
        AddressGroup group = null;
        int cnt = 0; // used as an index holder

        do {
            buffer = in.readLine();
            if (buffer != null) {
                if (!table && !groups && buffer.startsWith("<P><B>")) {
                    // The six-character paragraph-and-bold prefix is cut off, then each key's
                    // fixed length is skipped, e.g. a line ending in SORTSTYLE:</B> 2 loses 6 and
                    // then 15 characters, leaving 2.
                    buffer = buffer.substring(6);
                    if (buffer.startsWith("NICKNAME:</B> ")) {
                        booknickname = buffer.substring(14).trim();
                    } else if (buffer.startsWith("DOMAIN:</B> ")) {
                        bookdomain = buffer.substring(12).trim();
                    } else if (buffer.startsWith("SORTSTYLE:</B> ")) {
                        // The text after the 15-character key goes to Numbers.intValue.
                        sortStyle = Numbers.intValue(buffer.substring(15));
                    } else if (buffer.startsWith("SORTTYPE:</B> ")) {
                        sortType = Numbers.intValue(buffer.substring(14));
                    }
                } else if (buffer.startsWith("<TABLE ")) {
                    table = true;
                } else if (buffer.startsWith("</TABLE>")) {
                    // The closing table tag switches to group parsing for the rest of the file;
                    // later header-style lines then fall to the group rule instead.
                    table = false;
                    groups = true;
                } else if (table && buffer.startsWith("<TR VALIGN")) {
                    // Each row start begins a fresh Address and resets the column counter, so
                    // cells are numbered 0 to 13 in the order save writes them.
                    addr = new Address();
                    cnt = 0;
                } else if (table && addr != null && buffer.startsWith("<TD>")) {
                    // cnt++ hands the current column number to parseAddressLine and then advances
                    // it; cells past 13 reach the default case and are ignored.
                    parseAddressLine(buffer, addr, cnt++);
                } else if (table && addr != null && buffer.startsWith("</TR>")) {
                    // addAddress notifies listeners and drops a row equal to one already read;
                    // clearing addr makes stray cells after the row end be ignored until the next
                    // row start.
                    addAddress(addr);
                    addr = null;
                } else if (groups && buffer.startsWith("<P><B>")) {
                    // AddressGroup parses the name from the whole header line; a group with an
                    // empty name is discarded, and nulling group makes its member lines be
                    // skipped.
                    group = new AddressGroup(buffer);
                    if (group.getName().length() > 0) {
                        addGroup(group);
                    } else {
                        group = null;
                    }
                } else if (groups && group != null && buffer.startsWith("<LI>")) {
                    // Member entries are trimmed after the four-character LI tag; members before
                    // any valid group header are dropped.
                    group.add(buffer.substring(4).trim());
                }
            }
        } while (buffer != null);
        return ret_code;
    }

    // ------------------------------------------------------------------------------------------

    /**
     * This is used to parse address book entries. parseAddressLine stores
     * the content of one table cell 'buffer' into the field of 'addr'
     * selected by the column index 'num'.
     */

    public void parseAddressLine (String buffer, Address addr, int num) {

        if (log.isDebugEnabled())
            log.debug("parseAddressLine( " + buffer + ", , " + num + " )");

        // Position 4 is just past the opening TD tag that each cell line starts with.
        int spot = 4; // hold position
        int espot; // hold the end address
        // A bold tag right after it, as on the nickname cell, moves the start 3 further.
        if (buffer.regionMatches(spot, "<B>", 0, 3)) {
            spot += 3;
        }
        // The end is the first closing bold tag, else the first closing TD tag. For example
        // <TD><B>bob</B></TD> gives start 7 and end 10, so bob; <TD>bob@host</TD> gives start 4
        // and end 12, so bob@host.
        espot = buffer.indexOf("</B>");
        if (espot < 0)
            espot = buffer.indexOf("</TD>");
        // With neither end tag the whole line, leading tag included, is kept as the value.
        if (espot >= 0)
            buffer = buffer.substring(spot, espot);

        File f;

        switch (num) {
        case 0: // nickname
            addr.nickname = buffer.trim();
            break;
        case 1: // email address
            addr.email = buffer.trim();
            break;
        case 2: // full name
            addr.fullname = buffer.trim();
            break;
        case 3: // groups
            addr.groups = buffer.trim();
            break;
        case 4: // alert
            addr.alert = buffer.trim();
            break;
        case 5: // folder
            f = new File(buffer);
            // Absolute folders under the system directory are stored relative to it: the prefix
            // test ignores case and the cut skips the root plus one separator, e.g. root /mail and
            // folder /mail/inbox give inbox.
            if (f.isAbsolute()) {
                File root = new File(jstreet.getInstance().getSystemDir());
                String rootPath = root.getAbsolutePath();
                String absPath = f.getAbsolutePath();
                if (absPath.toLowerCase().startsWith(rootPath.toLowerCase())) {
                    buffer = buffer.substring(rootPath.length() + 1);
                }
            }

            addr.folder = buffer.trim();
            break;
        case 6: // notes
            // Notes and postal text were saved with newlines turned into BR tags; removeBreaks
            // turns them back, and these two fields are not trimmed.
            addr.notes = removeBreaks(buffer);
            break;
        case 7: // title
            addr.title = buffer.trim();
            break;
        case 8: // organization
            addr.org = buffer.trim();
            break;
        case 9: // postal Address
            addr.postal = removeBreaks(buffer);
            break;
        case 10: // phone number
            addr.phone = buffer.trim();
            break;
        case 11: // fax number
            addr.fax = buffer.trim();
            break;
        case 12: // shortlist
            // Only the exact untrimmed text true sets the flag; anything else, including True,
            // gives false.
            addr.shortlist = buffer.equals("true");
            break;
        case 13: // persona
            addr.persona = buffer.trim();
            break;
        default:
            break;
        }
    }

    public static String removeBreaks (String text) {
        // Inverse of addBreaks, used when reading the notes and postal cells.
        return TextMisc.replace(text, "<BR>", "\n");
    }

    /**
     * Selects the HTML table layout that save writes and readLocalBook reads back.
     */
    private static final int OUTPUT_HTML = 1;
    /**
     * Selects the tab-separated layout used by export; readLocalBook has no parser for it.
     */
    private static final int OUTPUT_TABS = 2;

    public boolean export (File exportFile) throws IOException {

        // Writes semicolon-prefixed header lines naming the book nickname, domain and the 14
        // columns, then one tab-separated line per contact and one per group. IOExceptions
        // propagate to the caller, and the result is true whenever it returns.
        BufferedWriter out = new BufferedWriter(new FileWriter(exportFile));
        out.write("; " + Version.getShortVersion() + " tab delimited address file\n" + "; NICKNAME: "
                  + booknickname + "\n" + "; DOMAIN: " + bookdomain + "\n"
                  + "; cols: Nickname\t"
                  + "Email Address\t" + "Full Name\t" + "Groups\t" + "Alert\t" + "Folder\t"
                  + "Notes\t" + "Title\t" + "Organization\t" + "Postal Address\t"
                  + "Phone Number\t" + "Fax Number\t" + "Short List\t" + "Persona\n");
        // Null vectors and null entries are skipped, so a book without groups can still be
        // exported.
        if (addrVector != null) {
            for (int i = 0; i < addrVector.size(); i++) {
                Address addr = (Address) addrVector.elementAt(i);
                if (addr != null) {
                    writeAddressRecord(out, addr, OUTPUT_TABS);
                }
            }
        }

        if (groupVector != null) {
            for (int i = 0; i < groupVector.size(); i++) {
                AddressGroup group = (AddressGroup) groupVector.elementAt(i);
                if (group != null) {
                    writeAddressGroup(out, group, OUTPUT_TABS);
                }
            }
        }
        out.flush();
        out.close();

        return true;
    }

    /**
     * Rewrites the whole file from memory, so changes persist only when this runs. Any
     * IOException, including the one raised when no file is set, is logged and turns the result
     * false, and the writer is closed in the finally block either way.
     */
    public boolean save () {
        boolean ret = true;

        Address addr = null;
        BufferedWriter out = null;

        try {
            if (file == null)
                throw new IOException(ResourceManager.current().getString("addr.error.name"));

            out = new BufferedWriter(new FileWriter(file));
            // The first line carries the ADDRESS BOOK marker read looks for, and the header lines
            // use the exact key prefixes readLocalBook strips by length; the TH headings are
            // skipped on reading.
            out.write("<HTML><!-- ADDRESS BOOK -->\n"
                      + "<HEAD><TITLE>Dratedor Mailer Address Book</TITLE></HEAD><BODY>\n"
                      + "<P><B>NICKNAME:</B> " + booknickname + "\n"
                      + "<P><B>DOMAIN:</B> " + bookdomain + "\n" + "<P><B>SORTSTYLE:</B> "
                      + sortStyle + "\n" + "<P><B>SORTTYPE:</B> " + sortType + "\n"
                      + "<TABLE BORDER=1 CELLPADDING=4>\n"
                      + "<TH>Nickname</TH>\n" + "<TH>Email Address</TH>\n" + "<TH>Full Name</TH>\n"
                      + "<TH>Groups</TH>\n" + "<TH>Alert</TH>\n" + "<TH>Folder</TH>\n"
                      + "<TH>Notes</TH>\n" + "<TH>Title</TH>\n" + "<TH>Organization</TH>\n"
                      + "<TH>Postal Address</TH>\n" + "<TH>Phone Number</TH>\n"
                      + "<TH>Fax Number</TH>\n" + "<TH>Short List</TH>\n" + "<TH>Persona</TH>\n");

            // Rows must come before the closing table tag, because readLocalBook switches to group
            // parsing when it sees that tag.
            if (addrVector != null) {
                for (int i = 0; i < addrVector.size(); i++) {
                    addr = (Address) addrVector.elementAt(i);
                    if (addr != null) {
                        writeAddressRecord(out, addr, OUTPUT_HTML);
                    }
                }
            }

            out.write("</TABLE>\n");

            if (groupVector != null) {
                for (int i = 0; i < groupVector.size(); i++) {
                    AddressGroup group = (AddressGroup) groupVector.elementAt(i);
                    if (group != null) {
                        writeAddressGroup(out, group, OUTPUT_HTML);
                    }
                }

            }
            out.write("</BODY></HTML>\n");
        } catch (IOException x) {
            log.error("save error "+x,x);
            ret = false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
        return ret;
    }

    private void writeAddressRecord (BufferedWriter out, Address addr, int style)
        throws IOException {
        // Both styles write the fields in one fixed order matching parseAddressLine's column
        // numbers 0 to 13, so adding a field means changing both writers, the export header, the
        // TH headings and the parser together.
        switch (style) {
        case OUTPUT_HTML:
            // Only the nickname cell is bold, and parseAddressLine strips that tag. Notes and
            // postal go through addBreaks, which also turns null into an empty cell; other null
            // fields come out as the text null through string concatenation.
            out.write("<TR VALIGN=TOP>\n" + "<TD><B>" + addr.nickname + "</B></TD>\n" + "<TD>"
                      + addr.email + "</TD>\n" + "<TD>" + addr.fullname + "</TD>\n" + "<TD>"
                      + addr.groups + "</TD>\n" + "<TD>" + addr.alert + "</TD>\n" + "<TD>"
                      + addr.folder + "</TD>\n" + "<TD>" + addBreaks(addr.notes) + "</TD>\n"
                      + "<TD>" + addr.title + "</TD>\n" + "<TD>" + addr.org + "</TD>\n" + "<TD>"
                      + addBreaks(addr.postal) + "</TD>\n" + "<TD>" + addr.phone + "</TD>\n"
                      + "<TD>" + addr.fax + "</TD>\n" + "<TD>" + addr.shortlist + "</TD>\n"
                      + "<TD>" + addr.persona + "</TD>\n" + "</TR>\n");
            break;
        case OUTPUT_TABS:
            // Fields go out as they are, without BR conversion, separated by tabs and ending in
            // one newline.
            out.write(addr.nickname + "\t" + addr.email + "\t" + addr.fullname + "\t"
                      + addr.groups + "\t" + addr.alert + "\t" + addr.folder + "\t" + addr.notes
                      + "\t" + addr.title + "\t" + addr.org + "\t" + addr.postal + "\t"
                      + addr.phone + "\t" + addr.fax + "\t" + addr.shortlist + "\t" + addr.persona
                      + "\n");
            break;
        }
    }

    private void writeAddressGroup (BufferedWriter out, AddressGroup group, int style)
        throws IOException {
        int i;
        StringBuffer buf = new StringBuffer();
        switch (style) {
        case OUTPUT_HTML:
            // The group line holds the name in bold, the nickname in square brackets and the word
            // shortlist when set, followed by one LI line per member inside a list; readLocalBook
            // hands that first line to the AddressGroup constructor.
            buf.append("<P><B>").append(group.getName()).append("</B> [").append(
                                                                                 group.getNickname())
                .append("] ").append(group.getShortlist() ? "shortlist" : "").append("\n<UL>\n");
            for (i = 0; i < group.size(); i++) {
                buf.append("<LI>").append(group.get(i)).append('\n');
            }
            out.write(buf.append("</UL>\n").toString());
            break;
        case OUTPUT_TABS:
            // This is a little strange. It is difficult to parse back in
            // because:
            // 1) We don't know the individual's name, so need to rely on
            // a nickname mapping made elsewhere in the file
            // 2) There is no easy way to flag a group entry from a
            // contact entry.
            buf.append(group.getNickname()).append('\t').append(group.getName());
            // Each member follows its own tab, so a group with three members gives five fields on
            // its line.
            for (i = 0; i < group.size(); i++) {
                buf.append('\t').append(group.get(i));
            }
            out.write(buf.append('\n').toString());
            break;
        }
    }

    public static String addBreaks (String text) {
        // Null gives an empty string; otherwise every newline becomes a BR tag, so multi-line
        // notes fit on one table line.
        if (text == null) {
            return ("");
        }
        return (TextMisc.replace(text, "\n", "<BR>"));
    }

    // -------------------------------------------------------------------------------------------------

    /**
     * Looks for an address with the given nickname in this addressbook. If
     * it cannot be found it returns null. Otherwise it returns a reference
     * to the Address found.
     */
    public Address lookupTheNickname (String nick) {
        if (log.isDebugEnabled())
            log.debug("lookupTheNickname( " + nick + " )");

        // Trimming removes surrounding spaces; the upper-casing has no effect on the match because
        // nickIndexOf ignores case.
        int ind = nickIndexOf(nick.toUpperCase().trim());
        Address addr = null;

        if (ind >= 0) {
            addr = getAddress(ind);
        }

        return addr;
    }

    /**
     * lookupGroupNickname queries a single addressbook to find matching
     * group nicknames. It returns a reference to the AddressGroup found or
     * null if not found.
     */
    public AddressGroup lookupGroupNickname (String nick) {
        if (log.isDebugEnabled())
            log.debug("lookupGroupNickname( " + nick + " )");

        AddressGroup grp;
        // The null check lets a book without a group vector answer null instead of throwing. The
        // nickname is compared as given, untrimmed, unlike in lookupTheNickname.
        for (int i = 0; groupVector != null && i < groupVector.size(); i++) {
            grp = (AddressGroup) groupVector.elementAt(i);
            if (grp.getNickname().equalsIgnoreCase(nick)) {
                return grp;
            }
        }

        return null;
    }

    public boolean duplicateNickname (String nick) {
        // A nickname counts as taken when a contact or group in this book uses it; the book's own
        // nickname and other books are not checked.
        return (lookupTheNickname(nick) != null || lookupGroupNickname(nick) != null);
    }

    /**
     * Looks up the given nickname in the current and all available
     * addressbooks and returns an AddressNickname object containing the
     * results.
     * <p>
     * The nickname may name a contact, a group or a whole addressbook; the
     * current book is also searched by full name. The addresses of the
     * matching contact, of the members of the matching group or of all
     * contacts of the matching addressbook are returned.
     * <p>
     * Nicknames are searched first in the current book (if any), then any
     * additional books are searched. The first occurance of the given
     * nickname is returned.
     */
    public static AddressNickname lookupNickname (AddressBook cur, EMailAddress emailAddress) {
        if (log.isDebugEnabled())
            log.debug("lookupNickname( " + emailAddress.getAddress() + " )");

        // The address text is used as the candidate nickname, and mode is passed on to each
        // getEMailAddress call.
        String nick = emailAddress.getAddress();
        String mode = emailAddress.getMode();
        // addresses on the result is set below only when at least one address is found.
        AddressNickname ret = new AddressNickname(nick, "");
        Address addr = null;
        AddressGroup group = null;
        AddressBook tbook = null;
        AddressBook book = null;
        Vector addresses = new Vector();

        if (cur != null) {
            // In the current book the order is contact nickname, group nickname, the book's own
            // nickname, then contact full name; the first match ends the search.
            addr = cur.lookupTheNickname(nick);
            if (addr == null) {
                group = cur.lookupGroupNickname(nick);

                if (group == null) {
                    if (cur.getBookNickname().equalsIgnoreCase(nick)) {
                        tbook = cur;
                    } else {
                        addr = cur.lookupFullname(nick);
                    }
                }
            }
            if (addr != null) {
                addresses.addElement(addr.getEMailAddress(mode));
            }
            if (group != null) {
                // The book holding the group is remembered because its members are resolved
                // against that same book.
                book = cur;
            }
        }

        // Other books are searched only when the current book gave nothing.
        if (addr == null && group == null && tbook == null) {
            Vector bvector = new Vector();

            // Search other addressbooks
            AddrBook.loadAddressBookVector(bvector);

            // The loop conditions end it on the first hit, leaving book pointing at the book that
            // matched, which the group branch below relies on.
            for (int i = 0; i < bvector.size() && addr == null && group == null && tbook == null; i++) {
                book = (AddressBook) bvector.elementAt(i);
                // The current book is skipped by comparing absolute file names ignoring case. Full
                // names are not matched in these other books.
                if (cur == null || !book.getFileName().equalsIgnoreCase(cur.getFileName())) {
                    addr = book.lookupTheNickname(nick);
                    if (addr == null) {
                        group = book.lookupGroupNickname(nick);

                        if (group == null && book.getBookNickname().equalsIgnoreCase(nick)) {
                            tbook = book;
                        }
                    } else {
                        addresses.addElement(addr.getEMailAddress(mode));
                    }
                }
            }
        }

        if (addr != null) { // it is a nickname of a particular
            // person.
            ret.folder = addr.folder;
            ret.name = nick;
        } else if (group != null) { // it is a group nickname.
            // List all addresses of its members.
            for (int i = 0; i < group.size(); i++) {

                // Group members are stored as nicknames and resolved in the group's own book; a
                // member with no matching contact there is skipped.
                EMailAddress address = book.resolveNickname(mode, group.get(i));

                if (address != null) {
                    addresses.addElement(address);
                }
            }
        } else if (tbook != null) { // it is the name of an address
            // book.
            for (int i = 0; i < tbook.getSize(); i++) {
                // A book-nickname match expands to every contact of that book, in order.
                addresses.addElement(tbook.getAddress(i).getEMailAddress(mode));
            }
        }

        if (addresses.size() > 0) {
            // The array is sized exactly to the collected addresses, in the order they were found.
            ret.addresses = new EMailAddress[addresses.size()];

            addresses.copyInto(ret.addresses);
        }

        return ret;
    }

    /**
     * Searches a single addressbook for a matching fullname. If a match is
     * found, the matching Address object is returned. If not, NULL is
     * returned.
     */
    public Address lookupFullname (String name) {
        Address addr;
        for (int i = 0; i < addrVector.size(); i++) {
            addr = (Address) addrVector.elementAt(i);
            // The first contact whose full name matches ignoring case wins; the name is not
            // trimmed.
            if (addr.fullname.equalsIgnoreCase(name)) {
                return addr;
            }
        }

        return null;
    }

    /**
     * Given an email address, search for an address with a matching email
     * address in this addressbook. Returns null if none matches.
     */
    public Address lookupEmailAddress (EMailAddress address) {
        if (log.isDebugEnabled()) {
            log.debug("lookupEmailAddress( " + address.getAddress() + " ):");
            log.debug("    addrVector.size() is " + addrVector.size());
        }

        Address addr;
        for (int i = 0; i < addrVector.size(); i++) {
            addr = (Address) addrVector.elementAt(i);
            // Each contact is turned into its To: form before comparing, so a match follows
            // EMailAddress.equals.
            if (addr.getEMailAddress("To:").equals(address)) {
                return addr;
            }
        }
        return null;
    }

    // Searches the current addressbook first, then all addressbooks, for
    // address objects that match the given email addresses and have a
    // persona attached. The first persona found is kept unless it is the
    // default persona, in which case a later one replaces it.

    public static Persona lookupPersona (AddressBook cur, AccountSettings profile,
                                         EMailAddress[] addresses) {
        if (log.isDebugEnabled())
            log.debug("lookupPersona():");

        // A null array gives null at once; an empty one gives null because the loop never runs.
        if (addresses == null)
            return null;

        Persona persona = null;
        AddressBook book = null;
        Vector bvector = new Vector();

        // Search through all addressbooks to try to locate these addresses

        AddrBook.loadAddressBookVector(bvector);

        // The next recipient is tried only while no persona, or only the default one, has been
        // chosen, so the first non-default persona ends the search.
        for (int j = 0; j < addresses.length && (persona == null || persona.isDefault()); j++) {
            EMailAddress to = addresses[j];


            if (log.isDebugEnabled())
                log.debug("To address is '" + to + "'.");

            Address addr = null;
            Persona p = null;
            int i = 0;
            // For one recipient, books are tried until one holds the address; only that book's
            // persona is looked at, and a book with the address but no usable persona still ends
            // this inner loop.
            while (addr == null && p == null && i < bvector.size()) {
                if (cur != null) {
                    book = cur;
                    // cur is used before the first loaded book and then cleared, so it is searched
                    // once in the whole call, during the first recipient's search; with no books
                    // loaded the loop never runs, so cur is not searched at all.
                    cur = null;
                } else {
                    book = (AddressBook) bvector.elementAt(i++);
                }

                addr = book.lookupEmailAddress(to);

                if (log.isDebugEnabled())
                    log.debug("[" + i + "]: " + addr);

                if (addr != null) {
                    if (addr.persona != null && addr.persona.length() > 0) {
                        // The stored persona name is mapped through the profile; a null result
                        // leaves the earlier choice in place.
                        p = Persona.getPersona(profile, addr.persona);
                        if (p != null) {
                            if (log.isDebugEnabled())
                                log.debug("Address persona is " + p.getName());
                            // A found persona replaces only an empty or default choice, e.g. the
                            // default from recipient one and then a named persona from recipient
                            // two returns the named one.
                            if (persona == null || persona.isDefault()) {
                                persona = p;
                            }

                            if (log.isDebugEnabled())
                                log.debug("Selected persona is " + p.getName());
                        }
                    }
                }
            }
        }

        return persona;
    }

    public EMailAddress resolveNickname (String mode, String nick) {
        if (log.isDebugEnabled())
            log.debug("resolveNickname( " + nick + " )");

        // Trimming matters here, upper-casing does not, since nickIndexOf ignores case; null comes
        // back when no contact has the nickname.
        String check = nick.toUpperCase().trim();
        int ind = nickIndexOf(check);

        if (ind >= 0 && ind < getSize()) {
            return getAddress(ind).getEMailAddress(mode);
        }
        return null;
    }

    /**
     * Checks whether the nickname is already in use.
     *
     * @param text
     *                text to verify
     * @return Return true if an address or group already uses the nickname,
     *         otherwise return false
     */
    public boolean checkNickname (String text) {
        boolean ret_code = false;
        // Gives the same answer as duplicateNickname: only contacts and groups in this book are
        // checked.
        ret_code = duplicateNickname(text);

        return ret_code;
    }

    /**
     * Add address into current addressbook
     */
    public boolean addAddress (String nick, String email, String name, String org, boolean shortlist) {
        // The new contact goes through addAddress, which skips it when an equal contact exists and
        // otherwise notifies listeners.
        Address addr = new Address();

        addr.nickname = nick;
        addr.email = email;
        addr.fullname = name;
        addr.org = org;
        addr.shortlist = shortlist;

        addAddress(addr);

        // The whole book is saved even when nothing was added, and save's result is returned.
        return save();
    }

    @Override
    public int compareTo (Object book) {
        // Books order by name ignoring case; the argument must be an AddressBook.
        return name.toLowerCase().compareTo(((AddressBook) book).getName().toLowerCase());
    }

    public boolean equals (AddressBook book) {
        // Takes an AddressBook parameter, so it overloads rather than overrides equals(Object),
        // and Vector and Hashtable lookups do not call it.
        return name.toLowerCase().equals(book.getName().toLowerCase());
    }
}
