/*
 * Runs an AWT window that shows one address book as two multi-select lists, entries and groups,
 * edits them in modal dialogs, switches, creates, deletes and exports book files, and sends the
 * chosen addresses to a text field, an AddressChoice or a SentFolder. The window must be built
 * before setBook, because setBook registers this window as the book's listener and fills the
 * header fields and both lists. Each list row is mapped to its object through a vector rebuilt in
 * step with the list, so row i of addrList is element i of shownAddresses. Listener callbacks only
 * mark the book dirty and refresh the lists. The dirty book is saved on the next activation, on
 * hide or when another book is chosen. Hiding clears the send targets, so a caller must set a
 * target again before the send buttons work.
 */
package dalviro.mailer;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.List;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.TextComponent;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.dratedor.MailerFrame;
import org.dratedor.dialogs.OKDialog;
import org.dratedor.dialogs.PersistentDialog;
import org.dratedor.dialogs.StandardDialog;
import org.dratedor.dialogs.YesNoDialog;
import org.dratedor.font.FontManager;
import org.dratedor.gui.AddressChoice;
import org.dratedor.gui.Gui;
import org.dratedor.gui.PBMFrame;
import org.dratedor.gui.PBMTextArea;
import org.dratedor.gui.PBMTextField;
import org.dratedor.gui.SentFolder;
import org.dratedor.mail.EMailAddress;
import org.dratedor.util.AccountSettings;
import org.dratedor.util.LDAPSettings;
import org.dratedor.util.ResourceManager;
import org.dratedor.util.StringUtil;
import org.dratedor.util.SystemSettings;

/**
 * The address-book window. It lists the entries and the groups of the current book, adds, edits,
 * deletes and sorts them, switches to another book, creates and deletes books, imports a delimited
 * file (ImportAddressBook), exports the book as a TAB-delimited file and opens the LDAP directory
 * search. The chosen entries and groups go to the address field of a compose window, to an
 * AddressChoice or, for the sent folder of an entry, to a SentFolder. The window listens to its
 * book, so entries added elsewhere (import, LDAP, messages) show at once.
 * <p>
 * Books are files named <code>&lt;name&gt;.AddressBook.html</code>: public books in the system
 * directory, private books in the account directory. The book shown is the account's default book
 * and the main window's current book.
 */
public class AddrBook extends PBMFrame implements AddressBookListener, ActionListener, ItemListener {

    private static Logger log = Logger.getLogger(AddrBook.class.getName());

    private static final ResourceManager rm = ResourceManager.current();

    /** Sort types of AddressBook.setSortType, in the order of the sort choice. */
    private static final String[] SORT_KEYS = {"addrbook.nickname", "full.name", "email.address", "organization"};

    /** Name styles of AddressBook.setSortStyle (see AddressSort), in the order of the style choice. */
    private static final String[] STYLE_KEYS = {"addrbook.style.first", "addrbook.style.last", "addrbook.style.asis",
            "addrbook.style.lastpart"};

    /**
     * The main window: owner of some dialogs and holder of the current book, which setBook writes
     * into its addrbook field.
     */
    private MailerFrame parent;
    /**
     * Null only before the first setBook or after bookGone found no other book; refreshAddresses
     * and refreshGroups return early on null.
     */
    private AddressBook book;
    /**
     * True when the constructor got no book or bookGone closed the window; callers check
     * isCanceled before using the window.
     */
    private boolean canceled;
    /** Set when the book was changed by someone else (an import adds groups without saving). */
    private boolean dirty;

    /**
     * Only one of remoteEntry and addressChoice is set at a time, because each setter clears the
     * other; sendAddresses checks addressChoice first.
     */
    private TextComponent remoteEntry;
    private AddressChoice addressChoice;
    private SentFolder remoteFolder;

    /**
     * Persona names of the current account, or an empty array when there are no account settings;
     * EntryDialog builds its choice from it.
     */
    private String[] personas = new String[0];
    /** The entry editor while it is open, so that loadPersonas can refill its persona choice. */
    private EntryDialog editor;

    private Label bookLabel;
    private TextField bookNickField;
    private TextField bookDomainField;
    private Choice sortChoice;
    private Choice styleChoice;
    private Checkbox shortCheck;
    /**
     * Multiple-selection list of the shown entries; its rows are always rebuilt together with
     * shownAddresses.
     */
    private List addrList;
    private List groupList;
    /** The entries and groups in the order of the list rows. */
    private Vector shownAddresses = new Vector();
    /**
     * Parallel to groupList the way shownAddresses is parallel to addrList.
     */
    private Vector shownGroups = new Vector();

    private Button newButton, editButton, deleteButton;
    private Button newGroupButton, editGroupButton, deleteGroupButton;
    private Button toButton, ccButton, bccButton;
    private Button openBookButton, newBookButton, deleteBookButton, importButton, exportButton, ldapButton,
            closeButton;

    /**
     * Builds the window on the given book. Without a book the user picks one (or creates one when
     * there is none yet); when that is cancelled, isCanceled() is true and the window is not used.
     */
    public AddrBook(MailerFrame parent, AddressBook book) {
        super(rm.getString("address.book"), FontManager.DIALOG);
        this.parent = parent;
        // Runs while editor is still null, so it only loads the names.
        loadPersonas();
        // Must come before setBook, which writes into bookLabel, the two fields, the choices and
        // the lists.
        setupWindow();

        if (book == null) {
            book = chooseBook();
        }
        // Either no book was passed and the user cancelled the choice, or chooseBook could not
        // create or load one.
        if (book == null) {
            canceled = true;
            dispose();
            return;
        }
        setBook(book);

        // When no stored position could be restored, the window is packed to its preferred size
        // and centred on the main window.
        if (!SystemSettings.getInstance().restoreAddressBookPosition(this)) {
            pack();
            Gui.centerDialog(this, parent);
        }
        // Lets processWindowEvent receive window events even though no WindowListener is
        // registered.
        enableEvents(AWTEvent.WINDOW_EVENT_MASK);
    }

    // ---------------------------------------------------------------------------------------
    // statics

    /**
     * Fills v with every address book, sorted by name: the public books in the system directory
     * and the private books in the account directory.
     */
    public static void loadAddressBookVector(Vector v) {
        // Public books are listed before private ones, but the sort that follows mixes them by the
        // ordering of AddressBook.
        addBooks(v, MailerFrame.SystemDirectory, true);
        addBooks(v, jstreet.getAccountDir(), false);
        // Relies on the natural ordering of AddressBook, so every element must be an AddressBook.
        Collections.sort(v);
    }

    private static void addBooks(Vector v, String dir, boolean isPublic) {
        // A missing account directory simply contributes no books.
        if (dir == null) {
            return;
        }
        // File.list returns null when the directory does not exist or cannot be read, which the
        // loop condition covers.
        String[] names = new File(dir).list();
        for (int i = 0; names != null && i < names.length; i++) {
            // Case-insensitive suffix match, so upper-case extensions on disk are also found.
            if (names[i].toLowerCase().endsWith(jstreet.ADDRBOOKEXT.toLowerCase())) {
                // Books that getInstance cannot load come back as null and are skipped.
                AddressBook b = AddressBook.getInstance(new File(dir, names[i]).getPath());
                if (b != null) {
                    // The public flag is set again on every load, from the directory the file was
                    // found in.
                    b.setPublic(isPublic);
                    v.addElement(b);
                }
            }
        }
    }

    /**
     * The entry of the given address: looked up in the main window's current book first, then in
     * every other book. Null when no book holds it.
     */
    public static Address resolveAddress(EMailAddress address) {
        // Without a main window the lookup goes straight to the scan of all books.
        AddressBook current = (MailerFrame.Jstreet != null) ? MailerFrame.Jstreet.addrbook : null;
        Address addr = null;
        if (current != null) {
            addr = current.lookupEmailAddress(address);
        }
        if (addr == null) {
            Vector v = new Vector();
            // Every call loads all books again. The scan stops at the first book that holds the
            // address, in sorted order, and may look at the current book a second time.
            loadAddressBookVector(v);
            for (int i = 0; i < v.size() && addr == null; i++) {
                addr = ((AddressBook) v.elementAt(i)).lookupEmailAddress(address);
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("resolveAddress(" + address + ") = " + addr);
        }
        return addr;
    }

    // ---------------------------------------------------------------------------------------
    // members used by the main window and the import

    public AddressBook getAddressBook() {
        return book;
    }

    public boolean isCanceled() {
        return canceled;
    }

    /**
     * The address field (compose or route window) that "To:" appends the chosen addresses to.
     */
    public void setRemoteEntry(TextComponent entry) {
        remoteEntry = entry;
        // Switching to a text field drops any address list, so To appends text and Cc and Bcc
        // become disabled.
        addressChoice = null;
        enableTargets();
    }

    /**
     * The address list that "To:", "Cc:" and "Bcc:" add the chosen addresses to.
     */
    public void setAddressChoice(AddressChoice choice) {
        // The reverse case: with an address list, all three send buttons are enabled.
        addressChoice = choice;
        remoteEntry = null;
        enableTargets();
    }

    /**
     * The sent folder that follows the entry of the first "To:" address sent.
     */
    public void setRemoteFolder(SentFolder folder) {
        remoteFolder = folder;
    }

    /**
     * Reloads the persona names of the account (the personas were changed).
     */
    public void loadPersonas() {
        AccountSettings profile = AccountSettings.getCurrentInstance();
        // With no account loaded the persona list becomes empty.
        personas = (profile != null) ? profile.getPersonas() : new String[0];
        // editor is non-null only while an EntryDialog is being shown, so an open editor sees the
        // new names at once.
        if (editor != null) {
            editor.fillPersonas();
        }
    }

    /**
     * Selects the entry in row i alone.
     */
    public void select(int i) {
        // The list allows several selected rows, so every row is cleared before the one row is
        // selected.
        for (int row = 0; row < addrList.getItemCount(); row++) {
            addrList.deselect(row);
        }
        // An index out of range, such as -1, leaves the list with nothing selected.
        if (i >= 0 && i < addrList.getItemCount()) {
            addrList.select(i);
            addrList.makeVisible(i);
        }
    }

    /**
     * Adds an entry to the book (the import) and saves the book.
     */
    public void addAddress(Address addr) {
        book.addAddress(addr);
        // The new entry is put in its sorted place before the save, so the file and the rebuilt
        // list show the same order.
        book.sortAddresses(book.getSortType());
        saveBook();
        refreshAddresses();
    }

    /**
     * Closes the window for good (the account is switched).
     */
    public void close() {
        // Saves pending changes and stores the position before the window goes.
        hideWindow();
        if (book != null) {
            // Detached so that later changes to the book no longer refresh a disposed window.
            book.removeAddressBookListener(this);
        }
        dispose();
    }

    // ---------------------------------------------------------------------------------------
    // AddressBookListener

    public void newAddress(Address address) {
        // The save is deferred: processWindowEvent writes it on activation, hideWindow on hiding
        // and setBook on switching.
        dirty = true;
        refreshAddresses();
    }

    public void removeAddress(Address address) {
        dirty = true;
        refreshAddresses();
    }

    public void newGroup(AddressGroup group) {
        dirty = true;
        refreshGroups();
    }

    public void removeGroup(AddressGroup group) {
        dirty = true;
        refreshGroups();
    }

    // ---------------------------------------------------------------------------------------
    // window

    private void setupWindow() {
        // The header panel is built in four grid rows: book name; nickname and domain; sort order
        // and name style; short-list filter.
        setLayout(new BorderLayout(0, 4));

        // the book: name, nickname, domain, sort order
        Panel north = new Panel(new GridBagLayout());
        GridBagConstraints con = new GridBagConstraints();
        // One constraints object is shared by every addCell call; addCell overwrites position,
        // width and weight each time, while insets, anchor and fill stay as set here.
        con.insets = new Insets(2, 4, 2, 4);
        con.anchor = GridBagConstraints.WEST;
        con.fill = GridBagConstraints.HORIZONTAL;

        bookLabel = new Label("");
        addCell(north, con, new Label(rm.getString("current.address.book"), Label.RIGHT), 0, 0, 1);
        addCell(north, con, bookLabel, 1, 0, 3);

        bookNickField = new PBMTextField(15);
        // Enter in either book field reaches actionPerformed, which stores both fields.
        bookNickField.addActionListener(this);
        bookDomainField = new PBMTextField(15);
        bookDomainField.addActionListener(this);
        addCell(north, con, new Label(rm.getString("addrbook.book.nickname"), Label.RIGHT), 0, 1, 1);
        addCell(north, con, bookNickField, 1, 1, 1);
        addCell(north, con, new Label(rm.getString("addrbook.book.domain"), Label.RIGHT), 2, 1, 1);
        addCell(north, con, bookDomainField, 3, 1, 1);

        sortChoice = new Choice();
        // The choice rows must keep the order of SORT_KEYS, because itemStateChanged passes the
        // selected index unchanged to setSortType and formatAddress switches on it.
        for (int i = 0; i < SORT_KEYS.length; i++) {
            sortChoice.add(rm.getString(SORT_KEYS[i]));
        }
        sortChoice.addItemListener(this);
        styleChoice = new Choice();
        for (int i = 0; i < STYLE_KEYS.length; i++) {
            styleChoice.add(rm.getString(STYLE_KEYS[i]));
        }
        styleChoice.addItemListener(this);
        addCell(north, con, new Label(rm.getString("addrbook.sort.by"), Label.RIGHT), 0, 2, 1);
        addCell(north, con, sortChoice, 1, 2, 1);
        addCell(north, con, new Label(rm.getString("addrbook.names"), Label.RIGHT), 2, 2, 1);
        addCell(north, con, styleChoice, 3, 2, 1);

        // The short-list filter only changes which rows are shown; it is neither saved nor sorted.
        shortCheck = new Checkbox(rm.getString("addrbook.shortlist.only"), false);
        shortCheck.addItemListener(this);
        addCell(north, con, shortCheck, 1, 3, 3);
        add("North", north);

        // the entries and the groups
        Panel center = new Panel(new GridLayout(1, 2, 6, 0));
        addrList = new List(15, true);
        // An AWT List fires an action on double-click or Enter, which actionPerformed treats like
        // the edit button.
        addrList.addActionListener(this);
        newButton = button("addrbook.new.entry");
        editButton = button("addrbook.edit.entry");
        deleteButton = button("delete");
        center.add(listPanel(rm.getString("addrbook.addresses"), addrList, new Button[] {newButton, editButton,
                deleteButton}));
        groupList = new List(15, true);
        groupList.addActionListener(this);
        // The group buttons reuse the entry labels; actionPerformed tells them apart by object
        // identity only.
        newGroupButton = button("addrbook.new.entry");
        editGroupButton = button("addrbook.edit.entry");
        deleteGroupButton = button("delete");
        center.add(listPanel(rm.getString("addrbook.groups.list"), groupList, new Button[] {newGroupButton,
                editGroupButton, deleteGroupButton}));
        add("Center", center);

        // sending, the books, closing
        Panel south = new Panel(new GridLayout(2, 1));
        Panel send = new Panel(new FlowLayout(FlowLayout.LEFT));
        // The mode strings are the button labels themselves and are passed unchanged to
        // getEMailAddress and resolveNickname.
        toButton = new Button("To:");
        ccButton = new Button("Cc:");
        bccButton = new Button("Bcc:");
        Button[] sendButtons = {toButton, ccButton, bccButton};
        for (int i = 0; i < sendButtons.length; i++) {
            sendButtons[i].addActionListener(this);
            send.add(sendButtons[i]);
        }
        south.add(send);
        Panel books = new Panel(new FlowLayout(FlowLayout.LEFT));
        openBookButton = button("addrbook.open.book");
        newBookButton = button("addrbook.new.book");
        deleteBookButton = button("addrbook.delete.book");
        importButton = button("addrbook.import");
        exportButton = button("addrbook.export");
        ldapButton = button("addrbook.ldap");
        closeButton = button("close");
        Button[] bookButtons = {openBookButton, newBookButton, deleteBookButton, importButton, exportButton,
                ldapButton, closeButton};
        for (int i = 0; i < bookButtons.length; i++) {
            books.add(bookButtons[i]);
        }
        south.add(books);
        add("South", south);
        // No target is set yet, so all three send buttons start disabled.
        enableTargets();
    }

    private static void addCell(Panel p, GridBagConstraints con, Component c, int x, int y, int width) {
        con.gridx = x;
        con.gridy = y;
        con.gridwidth = width;
        // Labels get no extra width; every other component gets weight 1 and takes the free width
        // of the row.
        con.weightx = (c instanceof Label) ? 0.0 : 1.0;
        p.add(c, con);
    }

    private Button button(String key) {
        Button b = new Button(rm.getString(key));
        b.addActionListener(this);
        return b;
    }

    private static Panel listPanel(String title, List list, Button[] buttons) {
        Panel p = new Panel(new BorderLayout());
        p.add("North", new Label(title));
        p.add("Center", list);
        Panel row = new Panel(new FlowLayout(FlowLayout.LEFT));
        for (int i = 0; i < buttons.length; i++) {
            row.add(buttons[i]);
        }
        p.add("South", row);
        return p;
    }

    /** The send buttons work only with a place to send to; Cc and Bcc need an address list. */
    private void enableTargets() {
        // A plain text field has no To, Cc and Bcc parts, so only To can append to it; an
        // AddressChoice accepts all three modes.
        toButton.setEnabled(remoteEntry != null || addressChoice != null);
        ccButton.setEnabled(addressChoice != null);
        bccButton.setEnabled(addressChoice != null);
    }

    protected void processWindowEvent(WindowEvent e) {
        // Closing only hides the window and skips super, so the frame and its book stay alive for
        // the next show.
        if (e.getID() == WindowEvent.WINDOW_CLOSING) {
            hideWindow();
        } else {
            // Back from an import or another window: a book changed without saving is saved now.
            if (e.getID() == WindowEvent.WINDOW_ACTIVATED && dirty && book != null) {
                saveBook();
            }
            // Every event other than closing, including activation, still goes to the default
            // handling.
            super.processWindowEvent(e);
        }
    }

    /**
     * Hides the window; the main window shows it again on the next call. The position is kept.
     */
    private void hideWindow() {
        if (book != null) {
            // Field edits that were not confirmed with Enter are kept; storeBookFields saves only
            // when a field differs from the book.
            storeBookFields();
        }
        if (dirty && book != null) {
            saveBook();
        }
        // The position is stored only while the window still has a native peer, which is not the
        // case after dispose.
        if (isDisplayable()) {
            SystemSettings.getInstance().storeAddressBookPosition(this);
        }
        // Forgets the targets, so a later show cannot write into a compose window that has since
        // closed; the send buttons are disabled until a setter is called again.
        remoteEntry = null;
        addressChoice = null;
        remoteFolder = null;
        enableTargets();
        setVisible(false);
    }

    // ---------------------------------------------------------------------------------------
    // events

    public void actionPerformed(ActionEvent e) {
        // Dispatches on the source object: the buttons, the two lists and the two book fields all
        // share this listener.
        Object src = e.getSource();
        if (src == newButton) {
            editAddress(null);
        } else if (src == editButton || src == addrList) {
            // Only the first selected row is edited, even when several are selected.
            Address addr = (Address) firstSelected(addrList, shownAddresses);
            if (addr == null) {
                new OKDialog(this, rm.getString("no.address.selected"));
            } else {
                editAddress(addr);
            }
        } else if (src == deleteButton) {
            deleteAddresses();
        } else if (src == newGroupButton) {
            editGroup(null);
        } else if (src == editGroupButton || src == groupList) {
            AddressGroup group = (AddressGroup) firstSelected(groupList, shownGroups);
            if (group == null) {
                new OKDialog(this, rm.getString("no.item.selected"));
            } else {
                editGroup(group);
            }
        } else if (src == deleteGroupButton) {
            deleteGroups();
        } else if (src == toButton) {
            sendAddresses("To:");
        } else if (src == ccButton) {
            sendAddresses("Cc:");
        } else if (src == bccButton) {
            sendAddresses("Bcc:");
        } else if (src == bookNickField || src == bookDomainField) {
            storeBookFields();
        } else if (src == openBookButton) {
            openBook();
        } else if (src == newBookButton) {
            // Creating a book also switches to it; a cancelled dialog or a failed save returns
            // null and keeps the current book.
            AddressBook created = createBook();
            if (created != null) {
                setBook(created);
            }
        } else if (src == deleteBookButton) {
            deleteBook();
        } else if (src == importButton) {
            new ImportAddressBook(this, this);
        } else if (src == exportButton) {
            exportBook();
        } else if (src == ldapButton) {
            // addressChoice is passed as it stands and may be null when the target is a text field
            // or nothing.
            new JstreetLdap(this, addressChoice, new LDAPSettings(AccountSettings.getCurrentInstance()), parent);
        } else if (src == closeButton) {
            hideWindow();
        }
    }

    public void itemStateChanged(ItemEvent e) {
        if (e.getSource() == sortChoice) {
            // The choice index is the sort type itself, because SORT_KEYS and the choice rows
            // share one order.
            book.setSortType(sortChoice.getSelectedIndex());
            sortBook();
            saveBook();
        } else if (e.getSource() == styleChoice) {
            book.setSortStyle(styleChoice.getSelectedIndex());
            sortBook();
            saveBook();
        } else if (e.getSource() == shortCheck) {
            // Only a filter change: the lists are rebuilt from the book in its current order, with
            // no sort and no save.
            refreshAddresses();
            refreshGroups();
        }
    }

    // ---------------------------------------------------------------------------------------
    // the book

    /**
     * Makes b the current book of this window, of the main window and of the account.
     */
    private void setBook(AddressBook b) {
        if (book != null) {
            // A book whose file was deleted is not stored, since storeBookFields would save it and
            // write the file again.
            if (book.exists()) {
                storeBookFields();
            }
            // Pending changes made by listeners go to the old book before it is replaced.
            if (dirty) {
                saveBook();
            }
            // The old book stops calling this window, so its changes can no longer mark the new
            // book dirty.
            book.removeAddressBookListener(this);
        }
        book = b;
        parent.addrbook = b;
        // The new book starts clean; only its own callbacks can set dirty again.
        dirty = false;
        // A null book also clears the main window's book; the widgets keep their last contents.
        if (b == null) {
            return;
        }
        b.addAddressBookListener(this);
        AccountSettings profile = AccountSettings.getCurrentInstance();
        if (profile != null) {
            // The account remembers this book as its default, stored as a path relative to the
            // system directory where possible.
            profile.setDefaultAddressBook(relativePath(b.getFileName()));
        }
        setTitle(rm.getString("address.book") + " - " + b.getTitle());
        bookLabel.setText(b.getTitle());
        bookNickField.setText(b.getBookNickname());
        bookDomainField.setText(b.getBookDomain());
        // A stored value out of range is clamped onto the choice, for example 7 selects 3 and -1
        // selects 0.
        sortChoice.select(Math.max(0, Math.min(b.getSortType(), SORT_KEYS.length - 1)));
        styleChoice.select(Math.max(0, Math.min(b.getSortStyle(), STYLE_KEYS.length - 1)));
        // Sorts and fills both lists for the new book; the sort is not saved here.
        sortBook();
    }

    /**
     * The book path as the account stores it: relative to the system directory when it lies there.
     */
    private static String relativePath(String path) {
        // Compared case-insensitively. For example, with root /data/mail the path /data/mail/pub/x
        // becomes /pub/x; the leading separator is kept, and paths outside the root come back
        // unchanged.
        String root = new File(MailerFrame.SystemDirectory).getAbsolutePath();
        if (path.toLowerCase().startsWith(root.toLowerCase())) {
            path = path.substring(root.length());
        }
        return path;
    }

    private void sortBook() {
        // Sorts in memory only; callers decide whether to save.
        book.sortAddresses(book.getSortType());
        book.sortGroups();
        refreshAddresses();
        refreshGroups();
    }

    private void saveBook() {
        // The flag is cleared before writing, so a failed save is reported once in the dialog and
        // is not retried on the next activation or hide.
        dirty = false;
        if (!book.save()) {
            new OKDialog(this, rm.getString("addrbook.save.failed"));
        }
    }

    /**
     * Stores the book nickname and domain fields when they were changed.
     */
    private void storeBookFields() {
        String nick = bookNickField.getText().trim();
        String domain = bookDomainField.getText().trim();
        // Unchanged fields cause no save, which is what makes the calls on hide and on book switch
        // cheap.
        if (nick.equals(book.getBookNickname()) && domain.equals(book.getBookDomain())) {
            return;
        }
        book.setBookNickname(nick);
        // An empty domain field is not stored, so clearing it keeps the old domain; the next line
        // puts the kept value back into the field.
        if (domain.length() > 0) {
            book.setBookDomain(domain);
        }
        bookDomainField.setText(book.getBookDomain());
        saveBook();
    }

    /**
     * Asks for a book: from the existing ones, or a new one when there is none.
     */
    private AddressBook chooseBook() {
        Vector v = new Vector();
        loadAddressBookVector(v);
        // With no book on disk the user is asked to create one instead of choosing one.
        if (v.size() == 0) {
            return createBook();
        }
        // Owned by the main window, because during construction this window is not shown yet.
        SelectAddressBook sel = new SelectAddressBook(parent, parent);
        // A cancelled selection gives a null name and so a null book; a name that getInstance
        // cannot load gives null as well.
        return (sel.getName() != null) ? AddressBook.getInstance(sel.getName()) : null;
    }

    private void openBook() {
        SelectAddressBook sel = new SelectAddressBook(this, parent);
        if (sel.getName() != null) {
            AddressBook b = AddressBook.getInstance(sel.getName());
            if (b != null) {
                setBook(b);
            }
        } else if (!book.exists()) {
            // the current book was deleted in the selection dialog
            bookGone();
        }
    }

    /**
     * Asks for the name of a new book and whether it is public, then creates its file.
     */
    private AddressBook createBook() {
        BookDialog dialog = new BookDialog();
        // The dialog is modal; a null file means it was cancelled or closed without a valid name.
        if (dialog.file == null) {
            return null;
        }
        AddressBook b = AddressBook.getInstance(dialog.file.getPath());
        if (b != null) {
            // A book of the same name deleted earlier may still be cached: start it empty.
            try {
                b.read();
            } catch (IOException x) {
                log.error("createBook " + x, x);
            }
            // The flag comes from the dialog, which also chose the directory the file lives in.
            b.setPublic(dialog.isPublic);
            // The save is what creates the file; when it fails, null keeps the caller from
            // switching to a book with no file.
            if (!b.save()) {
                new OKDialog(this, rm.getString("addrbook.save.failed"));
                return null;
            }
        }
        return b;
    }

    private void deleteBook() {
        if (new YesNoDialog(this, rm.getString("delete.selected.addr.book")).isYes()) {
            File file = new File(book.getFileName());
            // A failed delete is only logged, and the book is still treated as gone.
            if (file.exists() && !file.delete()) {
                log.warn("cannot delete " + file);
            }
            // Keeps setBook, called from bookGone, from saving the deleted book back.
            dirty = false;
            bookGone();
        }
    }

    /**
     * The current book no longer exists: another one is chosen, or the window closes.
     */
    private void bookGone() {
        dirty = false;
        // With no book left, chooseBook asks for a new one; cancelling that closes the window.
        AddressBook other = chooseBook();
        if (other != null) {
            setBook(other);
        } else {
            // Detaches the listener and clears the main window's book.
            setBook(null);
            AccountSettings profile = AccountSettings.getCurrentInstance();
            if (profile != null) {
                profile.setDefaultAddressBook("");
            }
            // Marks the window as unusable for callers that check isCanceled; hideWindow saves
            // nothing because the book is null.
            canceled = true;
            hideWindow();
            dispose();
        }
    }

    private void exportBook() {
        // The suggested file name is the book name plus .txt; a cancelled dialog returns null and
        // nothing is written.
        File file = PersistentDialog.saveDialog("AddrExportDir", this, rm.getString("addrbook.export.title"),
                new File(book.getName() + ".txt"));
        if (file != null) {
            try {
                book.export(file);
            } catch (IOException x) {
                log.error("export " + x, x);
                // The message of the exception is appended to the localized error text.
                new OKDialog(this, rm.getString("addrbook.export.failed") + x.getMessage());
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // lists

    private void refreshAddresses() {
        // Listener callbacks and filter changes can arrive after bookGone has set the book to
        // null.
        if (book == null) {
            return;
        }
        boolean shortOnly = shortCheck.getState();
        // The list and the vector are emptied and refilled together, so row i always names
        // shownAddresses element i.
        addrList.removeAll();
        shownAddresses.removeAllElements();
        for (int i = 0; i < book.getSize(); i++) {
            Address a = book.getAddress(i);
            // For example, with five entries of which two are short-listed and the filter on, rows
            // 0 and 1 map to those two entries, not to book indexes 0 and 1.
            if (!shortOnly || a.shortlist) {
                shownAddresses.addElement(a);
                addrList.add(formatAddress(a));
            }
        }
    }

    private void refreshGroups() {
        if (book == null) {
            return;
        }
        boolean shortOnly = shortCheck.getState();
        groupList.removeAll();
        shownGroups.removeAllElements();
        for (int i = 0; i < book.groupSize(); i++) {
            AddressGroup g = book.getGroup(i);
            if (!shortOnly || g.getShortlist()) {
                shownGroups.addElement(g);
                // A row shows the group name followed by its nickname in brackets.
                groupList.add(g.getName() + "  [" + g.getNickname() + "]");
            }
        }
    }

    /**
     * A list row: the field the book is sorted by first, the full name in the book's name style.
     */
    private String formatAddress(Address a) {
        String name = styledName(a.getFullnameText());
        // The cases follow SORT_KEYS: 1 puts the full name first, 2 the e-mail address, 3 the
        // organization; 0 and any other value put the nickname first.
        switch (book.getSortType()) {
        case 1:
            return name + "  <" + a.email + ">  [" + a.nickname + "]";
        case 2:
            return a.email + "  " + name + "  [" + a.nickname + "]";
        case 3:
            return a.getOrgText() + "  " + name + "  [" + a.nickname + "]";
        default:
            return a.nickname + "  " + name + "  <" + a.email + ">";
        }
    }

    private String styledName(String name) {
        // The style cases follow STYLE_KEYS; style 2, as is, and any unknown style leave the name
        // unchanged.
        AddressSort sort = new AddressSort(1, book.getSortStyle());
        switch (book.getSortStyle()) {
        case 0:
            return sort.firstNameFirst(name);
        case 1:
            return sort.lastNameFirst(name);
        case 3:
            return sort.lastPartOfLastNameFirst(name);
        default:
            return name;
        }
    }

    private static Object firstSelected(List list, Vector shown) {
        int[] rows = list.getSelectedIndexes();
        // Only the first selected row counts; a row beyond the vector gives null, just as no
        // selection does.
        return (rows.length > 0 && rows[0] < shown.size()) ? shown.elementAt(rows[0]) : null;
    }

    // ---------------------------------------------------------------------------------------
    // entries and groups

    private void editAddress(Address addr) {
        EntryDialog dialog = new EntryDialog(addr);
        // saved is true only when OK passed store(). An edited entry has already been changed in
        // place by then, so only a new entry needs adding.
        if (dialog.saved) {
            if (addr == null) {
                book.addAddress(dialog.addr);
            }
            // The nickname or name may have changed, so the book is sorted again before the save.
            sortBook();
            saveBook();
        }
    }

    private void deleteAddresses() {
        int[] rows = addrList.getSelectedIndexes();
        if (rows.length == 0) {
            new OKDialog(this, rm.getString("no.address.selected"));
            return;
        }
        if (!new YesNoDialog(this, rm.getString("addrbook.delete.entry")).isYes()) {
            return;
        }
        // The objects are collected first. If a removal notifies this window, refreshAddresses
        // rebuilds shownAddresses, and reading rows from it after the first removal could pick the
        // wrong entries.
        Vector gone = new Vector();
        for (int i = 0; i < rows.length; i++) {
            gone.addElement(shownAddresses.elementAt(rows[i]));
        }
        for (int i = 0; i < gone.size(); i++) {
            Address a = (Address) gone.elementAt(i);
            book.removeAddress(a);
            // the groups lose the entry as well
            for (int g = 0; g < book.groupSize(); g++) {
                // Groups hold nicknames, so every group drops the nickname of each deleted entry.
                book.getGroup(g).remove(a.nickname);
            }
        }
        // Saved at once, which also clears any dirty flag set by the removal callbacks.
        saveBook();
    }

    private void editGroup(AddressGroup group) {
        GroupDialog dialog = new GroupDialog(group);
        if (dialog.saved) {
            if (group == null) {
                book.addGroup(dialog.group);
            }
            // A renamed group may move, so the groups are sorted again and the list is rebuilt
            // before the save.
            book.sortGroups();
            refreshGroups();
            saveBook();
        }
    }

    private void deleteGroups() {
        int[] rows = groupList.getSelectedIndexes();
        if (rows.length == 0) {
            new OKDialog(this, rm.getString("no.item.selected"));
            return;
        }
        if (!new YesNoDialog(this, rm.getString("addrbook.delete.group")).isYes()) {
            return;
        }
        // Collected before removal for the same reason as in deleteAddresses: callbacks can
        // rebuild shownGroups.
        Vector gone = new Vector();
        for (int i = 0; i < rows.length; i++) {
            gone.addElement(shownGroups.elementAt(rows[i]));
        }
        for (int i = 0; i < gone.size(); i++) {
            book.removeGroup((AddressGroup) gone.elementAt(i));
        }
        saveBook();
    }

    /**
     * Sends the chosen entries, and the members of the chosen groups, to the address field or the
     * address list. A "To:" address also sets the sent folder.
     */
    private void sendAddresses(String mode) {
        Vector chosen = new Vector();
        int[] rows = addrList.getSelectedIndexes();
        for (int i = 0; i < rows.length; i++) {
            // Selected entries are added as they are, without a duplicate check among themselves.
            chosen.addElement(((Address) shownAddresses.elementAt(rows[i])).getEMailAddress(mode));
        }
        rows = groupList.getSelectedIndexes();
        for (int i = 0; i < rows.length; i++) {
            AddressGroup g = (AddressGroup) shownGroups.elementAt(rows[i]);
            for (int m = 0; m < g.size(); m++) {
                EMailAddress member = book.resolveNickname(mode, g.get(m));
                // Members whose nickname no longer resolves are skipped, and a member already
                // chosen, directly or through another group, is added only once.
                if (member != null && !chosen.contains(member)) {
                    chosen.addElement(member);
                }
            }
        }
        if (chosen.size() == 0) {
            new OKDialog(this, rm.getString("no.address.selected"));
            return;
        }

        // An address list target takes precedence; each address goes in separately.
        if (addressChoice != null) {
            for (int i = 0; i < chosen.size(); i++) {
                addressChoice.addItem((EMailAddress) chosen.elementAt(i));
            }
        } else if (remoteEntry != null) {
            // Existing text is kept and the addresses are appended with comma separators, for
            // example "X" plus A and B gives "X, A, B".
            StringBuffer buf = new StringBuffer(remoteEntry.getText().trim());
            for (int i = 0; i < chosen.size(); i++) {
                if (buf.length() > 0) {
                    buf.append(", ");
                }
                buf.append(chosen.elementAt(i));
            }
            remoteEntry.setText(buf.toString());
        }
        if (remoteFolder != null && "To:".equals(mode)) {
            // The sent folder follows the first chosen address, which is the first selected entry
            // or, failing that, the first group member.
            remoteFolder.resolveSentFolder(null, (EMailAddress) chosen.elementAt(0), parent);
        }
    }

    // ---------------------------------------------------------------------------------------
    // dialogs

    /**
     * An editor of an entry or a group: OK closes it, and sets saved, only when store() takes the
     * fields.
     */
    private abstract class EditDialog extends StandardDialog {
        /**
         * Stays false after Cancel or a window close; callers read it right after the constructor
         * returns.
         */
        boolean saved;

        EditDialog() {
            super(true, AddrBook.this);
        }

        abstract boolean store();

        public void actionPerformed(ActionEvent e) {
            // Runs first so that isOK reflects the button just pressed.
            super.actionPerformed(e);
            if (isOK()) {
                // A refused store leaves the dialog open with the user's input in place.
                if (!store()) {
                    return;
                }
                saved = true;
            }
            dispose();
        }

        /**
         * Always returns false, so callers can write return refuse(...) and leave store in one
         * step.
         */
        boolean refuse(String key, TextField field) {
            new OKDialog(this, rm.getString(key));
            field.requestFocus();
            return false;
        }
    }

    /**
     * Edits one entry, or a new one. The fields are copied into the entry only when OK passes the
     * checks: a nickname no other entry or group uses, an e-mail address (completed with the book
     * domain when it has no '@') and a full name or an organization.
     */
    private class EntryDialog extends EditDialog {
        Address addr;
        private boolean isNew;
        private TextField nickField, emailField, nameField, titleField, orgField, phoneField, faxField,
                groupsField, alertField;
        private TextArea postalArea, notesArea;
        private Choice personaChoice;
        private Checkbox shortlistCheck;
        private SentFolder sentFolder;

        EntryDialog(Address a) {
            // A new entry is edited as a fresh Address; editAddress adds it to the book only after
            // OK.
            isNew = (a == null);
            addr = isNew ? new Address() : a;
            setupDialog(rm.getString("book.nickname"), true);
            Gui.centerDialog(this, AddrBook.this);
            // The editor is set only around show(), so loadPersonas reaches this dialog only while
            // it is on screen.
            editor = this;
            show();
            editor = null;
        }

        protected void setupDialog(Panel upper) {
            upper.setLayout(new GridBagLayout());
            GridBagConstraints con = new GridBagConstraints();
            con.insets = new Insets(2, 4, 2, 4);
            con.fill = GridBagConstraints.HORIZONTAL;
            // Each field takes the next grid row, so rows follow the order of these calls.
            int y = 0;
            nickField = field(upper, con, y++, "nickname", addr.nickname);
            emailField = field(upper, con, y++, "email", addr.email);
            nameField = field(upper, con, y++, "full.name", addr.fullname);
            titleField = field(upper, con, y++, "title", addr.title);
            orgField = field(upper, con, y++, "organization", addr.org);
            phoneField = field(upper, con, y++, "tele.number", addr.phone);
            faxField = field(upper, con, y++, "fax.number", addr.fax);
            postalArea = new PBMTextArea(addr.postal, 3, 30, TextArea.SCROLLBARS_VERTICAL_ONLY);
            row(upper, con, y++, "postal.address", postalArea);
            notesArea = new PBMTextArea(addr.notes, 3, 30, TextArea.SCROLLBARS_VERTICAL_ONLY);
            row(upper, con, y++, "notes", notesArea);
            groupsField = field(upper, con, y++, "addrbook.groups", addr.groups);
            alertField = field(upper, con, y++, "addrbook.alert", addr.alert);
            personaChoice = new Choice();
            fillPersonas();
            row(upper, con, y++, "addrbook.persona", personaChoice);
            shortlistCheck = new Checkbox(rm.getString("short.list"), addr.shortlist);
            row(upper, con, y++, null, shortlistCheck);
            sentFolder = new SentFolder(true);
            // The entry's stored folder text is decoded into the selector; store writes it back
            // encoded.
            sentFolder.setEncodedSentText(addr.folder);
            row(upper, con, y++, null, sentFolder.displaySentFolder(AddrBook.this, AddrBook.this.parent,
                    SentFolder.ADDRBOOK));
            createButtons(9);
        }

        private TextField field(Panel p, GridBagConstraints con, int y, String key, String text) {
            TextField f = new PBMTextField(text, 30);
            f.addKeyListener(this);
            row(p, con, y, key, f);
            return f;
        }

        private void row(Panel p, GridBagConstraints con, int y, String key, Component c) {
            con.gridy = y;
            // A null key adds no label, and the component still goes into column 1 of its row.
            if (key != null) {
                con.gridx = 0;
                con.gridwidth = 1;
                con.weightx = 0.0;
                p.add(new Label(rm.getString(key), Label.RIGHT), con);
            }
            con.gridx = 1;
            con.weightx = 1.0;
            p.add(c, con);
        }

        /** The persona choice: none, then the account's personas. */
        void fillPersonas() {
            // On the first fill the entry's persona is used; on a refill, the current selection.
            // For example, a selected "work" with personas {"Home", "Work"} selects row 2 after
            // the refill.
            String current = (personaChoice.getItemCount() > 0) ? personaChoice.getSelectedItem() : addr.persona;
            personaChoice.removeAll();
            // Row 0 is the empty persona, which is also what an entry without a persona selects.
            personaChoice.add("");
            boolean found = current.length() == 0;
            for (int i = 0; i < personas.length; i++) {
                personaChoice.add(personas[i]);
                // Matched case-insensitively, so the account's spelling replaces the stored one
                // when the entry is saved.
                if (personas[i].equalsIgnoreCase(current)) {
                    personaChoice.select(i + 1);
                    found = true;
                }
            }
            // a persona of another account (public books are shared) is kept
            if (!found) {
                personaChoice.add(current);
                personaChoice.select(current);
            }
        }

        boolean store() {
            // Spaces are removed from the nickname, so a name typed with spaces is stored and
            // checked without them.
            String nick = StringUtil.removeSpaces(nickField.getText().trim());
            String email = emailField.getText().trim();
            if (nick.length() == 0) {
                return refuse("enter.nickname.value", nickField);
            }
            // Uniqueness is checked against entries and groups, but only for a new entry or a
            // nickname that changed beyond letter case.
            if ((isNew || !nick.equalsIgnoreCase(addr.nickname)) && book.checkNickname(nick)) {
                return refuse("nickname.not.unique", nickField);
            }
            if (email.length() == 0) {
                return refuse("enter.email.address", emailField);
            }
            if (nameField.getText().trim().length() == 0 && orgField.getText().trim().length() == 0) {
                return refuse("enter.fullname.org", nameField);
            }
            // The domain is appended as it stands, with no '@' inserted; a domain of one character
            // or less is ignored.
            if (email.indexOf('@') < 0 && book.getBookDomain().length() > 1) {
                email += book.getBookDomain();
            }
            // A case-sensitive compare, so even a change of letter case renames the nickname in
            // every group.
            if (!isNew && !nick.equals(addr.nickname)) {
                // the groups follow the new nickname
                book.changeGroupNickname(addr.nickname, nick);
            }
            addr.nickname = nick;
            addr.email = email;
            addr.fullname = nameField.getText().trim();
            addr.title = titleField.getText().trim();
            addr.org = orgField.getText().trim();
            addr.phone = phoneField.getText().trim();
            addr.fax = faxField.getText().trim();
            addr.postal = postalArea.getText().trim();
            addr.notes = notesArea.getText().trim();
            addr.groups = groupsField.getText().trim();
            addr.alert = alertField.getText().trim();
            addr.persona = personaChoice.getSelectedItem();
            addr.shortlist = shortlistCheck.getState();
            addr.folder = sentFolder.getEncodedSentText();
            return true;
        }
    }

    /**
     * Edits one group, or a new one: its name, its nickname (unique in the book), the short-list
     * flag and its members, chosen from the entries of the book.
     */
    private class GroupDialog extends EditDialog {
        AddressGroup group;
        private boolean isNew;
        private TextField nameField, nickField;
        private Checkbox shortlistCheck;
        private List members;

        GroupDialog(AddressGroup g) {
            isNew = (g == null);
            group = isNew ? new AddressGroup() : g;
            setupDialog(rm.getString("addrbook.group.title"), true);
            Gui.centerDialog(this, AddrBook.this);
            show();
        }

        protected void setupDialog(Panel upper) {
            upper.setLayout(new BorderLayout(0, 4));
            Panel fields = new Panel(new GridLayout(0, 2, 4, 2));
            fields.add(new Label(rm.getString("group.name"), Label.RIGHT));
            // A new group starts with an empty name field.
            nameField = new PBMTextField(isNew ? "" : group.getName(), 30);
            fields.add(nameField);
            fields.add(new Label(rm.getString("group.nickname"), Label.RIGHT));
            nickField = new PBMTextField(group.getNickname(), 30);
            fields.add(nickField);
            fields.add(new Label(""));
            shortlistCheck = new Checkbox(rm.getString("short.list"), group.getShortlist());
            fields.add(shortlistCheck);
            upper.add("North", fields);

            members = new List(10, true);
            // Rows follow the book's order, so row i is book.getAddress(i); store() relies on that
            // mapping.
            for (int i = 0; i < book.getSize(); i++) {
                Address a = book.getAddress(i);
                members.add(a.nickname + "  " + a.getFullnameText() + "  <" + a.email + ">");
                for (int m = 0; m < group.size(); m++) {
                    // Nicknames match case-insensitively, so members stored in another case are
                    // still shown as selected.
                    if (group.get(m).equalsIgnoreCase(a.nickname)) {
                        members.select(i);
                    }
                }
            }
            Panel list = new Panel(new BorderLayout());
            list.add("North", new Label(rm.getString("group.members")));
            list.add("Center", members);
            upper.add("Center", list);
            createButtons(9);
        }

        boolean store() {
            String nick = StringUtil.removeSpaces(nickField.getText().trim());
            if (nick.length() == 0) {
                return refuse("enter.nickname.value", nickField);
            }
            // The same uniqueness rule as for entries: new, or changed beyond letter case.
            if ((isNew || !nick.equalsIgnoreCase(group.getNickname())) && book.checkNickname(nick)) {
                return refuse("nickname.not.unique", nickField);
            }
            group.setNickname(nick);
            group.setName(nameField.getText().trim());
            group.setShortlist(shortlistCheck.getState());
            // Membership is rebuilt from the selection, so a deselected row removes that member.
            group.clear();
            int[] rows = members.getSelectedIndexes();
            for (int i = 0; i < rows.length; i++) {
                group.add(book.getAddress(rows[i]).nickname);
            }
            return true;
        }
    }

    /**
     * Asks for the name of a new book and whether it is public; file is null when cancelled.
     */
    private class BookDialog extends StandardDialog {
        File file;
        boolean isPublic;
        private TextField nameField;
        private Checkbox publicCheck;

        BookDialog() {
            // While this window has no native peer, during construction or in chooseBook, the main
            // window owns the dialog.
            super(true, AddrBook.this.isDisplayable() ? (Frame) AddrBook.this : AddrBook.this.parent);
            setupDialog(rm.getString("addrbook.new.book"), true);
            Gui.centerDialog(this, getFrame());
            show();
        }

        protected void setupDialog(Panel upper) {
            upper.setLayout(new GridLayout(0, 1, 0, 4));
            upper.add(new Label(rm.getString("addrbook.book.name")));
            nameField = new PBMTextField("", 30);
            nameField.addKeyListener(this);
            upper.add(nameField);
            publicCheck = new Checkbox(rm.getString("addrbook.public"), false);
            upper.add(publicCheck);
            createButtons(9);
        }

        public void actionPerformed(ActionEvent e) {
            super.actionPerformed(e);
            if (isOK()) {
                String name = nameField.getText().trim();
                // A name must be non-empty and free of '.', '/', '\' and ':', so it stays one
                // plain file name inside the chosen directory.
                if (name.length() == 0 || name.indexOf('.') >= 0 || name.indexOf('/') >= 0
                        || name.indexOf('\\') >= 0 || name.indexOf(':') >= 0) {
                    new OKDialog(this, rm.getString("addrbook.book.name.invalid"));
                    return;
                }
                // The public checkbox decides between the system directory and the account
                // directory, the same two that loadAddressBookVector scans.
                String dir = publicCheck.getState() ? MailerFrame.SystemDirectory : jstreet.getAccountDir();
                File f = new File(dir, name + "." + jstreet.ADDRBOOKEXT);
                // An existing file is refused, so an existing book is never overwritten; the
                // dialog stays open.
                if (f.exists()) {
                    new OKDialog(this, rm.getString("addrbook.book.exists"));
                    return;
                }
                file = f;
                isPublic = publicCheck.getState();
            }
            // Cancel also disposes, leaving file null.
            dispose();
        }
    }
}
