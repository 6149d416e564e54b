/*
 * Runs a non-modal dialog that searches an LDAP directory for people and turns the hits into mail
 * addresses. The user fills in name and organisation fields. Search saves them to the per-server
 * LDAPSettings profile and starts run() on a new thread. run() builds a filter and base, streams
 * entries into the results vector and the address list, then re-enables the dialog. Selecting a
 * row shows that entry's attributes, the To, Cc and Bcc buttons push selected rows into the
 * AddressChoice, and the add button hands one row to an address-book dialog. The search field is
 * shared by the worker thread, the abandon thread and closeWindow, which abandons a live search
 * rather than closing.
 */
package dalviro.mailer;

import com.unboundid.ldap.sdk.migrate.ldapjdk.LDAPAttribute;
import com.unboundid.ldap.sdk.migrate.ldapjdk.LDAPAttributeSet;
import com.unboundid.ldap.sdk.migrate.ldapjdk.LDAPConnection;
import com.unboundid.ldap.sdk.migrate.ldapjdk.LDAPEntry;
import com.unboundid.ldap.sdk.migrate.ldapjdk.LDAPException;
import com.unboundid.ldap.sdk.migrate.ldapjdk.LDAPSearchConstraints;
import com.unboundid.ldap.sdk.migrate.ldapjdk.LDAPSearchResults;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.util.Enumeration;
import java.util.Vector;

import org.dratedor.MailerFrame;
import org.dratedor.dialogs.OKDialog;
import org.dratedor.gui.AddressChoice;
import org.dratedor.gui.BevelPanel;
import org.dratedor.gui.ChoiceList;
import org.dratedor.gui.Gui;
import org.dratedor.gui.PBMDialog;
import org.dratedor.gui.PBMTextArea;
import org.dratedor.gui.PBMTextField;
import org.dratedor.gui.SplitterPanel;
import org.dratedor.gui.TextFieldInt;
import org.dratedor.mail.EMailAddress;
import org.dratedor.util.LDAPSettings;
import org.dratedor.util.ResourceManager;
import org.dratedor.util.Util;

public class JstreetLdapSearch extends PBMDialog
	implements KeyListener, ActionListener, ItemListener, ClipboardOwner, Runnable {
    private static final ResourceManager rm = ResourceManager.current();
    /**
     * Attribute read first for each entry's address; findMailKey also checks entries for it before
     * it looks at the stored or prompted key.
     */
    private static final String DEF_MAILKEY = "mail";

    /**
     * Address list that the To, Cc and Bcc buttons add to; when it is null those buttons do
     * nothing.
     */
    private AddressChoice toChoice;

    private Label text;

    private Checkbox checkPw;
    private BevelPanel detPanel;

    /**
     * Holds the shared address book; the add button reads its addrbook field and may set it.
     */
    private MailerFrame Jstreet;

    private Button okButton, cancelButton, toButton, ccButton, bccButton, clearButton;
    private Button addButton, selallButton, copyButton;
    private ChoiceList list;
    private TextArea detailarea;
    private TextField email, firstname, lastname, unit;
    private TextFieldInt maxsearch;
    private TextField organization, country;

    private static final int KEY_ABANDON_SEARCH = 1;
    private static final int START_LDAP_SEARCH = 2;

    private Frame frame;
    private LDAPSettings profile;
    /**
     * Key for every profile read and write in this dialog, so each server keeps its own search
     * fields, limit and mail key.
     */
    private String server;
    /**
     * Set by findMailKey from the first entry of a search and reused while it is non-null, so
     * later entries and later searches do not prompt again.
     */
    private String mailkey;

    /**
     * Connection passed in by the caller; searches and abandons go through it, and closeWindow
     * disconnects it.
     */
    public LDAPConnection ldap;
    /**
     * Non-null only while a search is being read; closeWindow uses it to choose between abandoning
     * and closing, and both run() and the abandon thread clear it.
     */
    public LDAPSearchResults search;
    /**
     * Entries in arrival order; itemStateChanged reads them back by the selected list index.
     */
    public Vector results = new Vector();

    /**
     * Set on key press and cleared on every release, so keyReleased acts only on a release whose
     * press this listener also saw.
     */
    private boolean keyPressed;

    /**
     * Stores its collaborators, builds the layout, then shows the dialog in front with focus;
     * searches call the connection without connecting first.
     */
    public JstreetLdapSearch(Frame frame,
                             MailerFrame Jstreet,
                             AddressChoice tchoice,
                             LDAPConnection ldap,
                             LDAPSettings profile,
                             String server,
                             String title) {
	super(frame, title, false);

	this.frame = frame;
	this.Jstreet = Jstreet;
	this.toChoice = tchoice;
        this.ldap = ldap;
	this.profile = profile;
	this.server = server;
	initWindow();
	// Window events must be enabled for processWindowEvent to receive the closing event that it
	// routes through closeWindow.
	enableEvents(AWTEvent.WINDOW_EVENT_MASK);
	show();
	toFront();
	requestFocus();
    }

    public void initWindow() {
	GridBagLayout grid = new GridBagLayout();
	// Thirteen rows and nine columns with 5-wide spacer tracks; the fields use rows 1, 3 and 5,
	// the results area row 7, the status label row 9 and the buttons row 11.
	int[] rowHeights = { 5, 20, 5, 20, 5, 20, 5, 200, 5, 20, 5, 20, 5 };
	int[] columnWidths = { 5, 60, 5, 60, 80, 60, 5, 140, 5 };
	double[] rowWeights = { 0D, 0D, 0D, 0D, 0D, 0D, 0D, 10D, 0D };
	// Columns 4 and 7 take the horizontal stretch and row 7 the vertical, so resizing grows the
	// text fields and the results area.
	double[] columnWeights = { 0D, 0D, 0D, 0D, 10D, 0D, 0D, 10D, 0D };

	grid.rowHeights = rowHeights;
	grid.columnWidths = columnWidths;
	grid.rowWeights = rowWeights;
	grid.columnWeights = columnWeights;

	GridBagConstraints con = new GridBagConstraints();
	Label label = new Label( rm.getString( "first.name" ),
	// first  Name
                                 Label.RIGHT );
	add(label);
	jstreet.reset(con);
	con.gridx = 1;
	con.gridy = 1;
	grid.setConstraints(label,con);

	label = new Label( rm.getString( "last.name" ),
	// Last Name
                           Label.RIGHT);
	add(label);
	jstreet.reset(con);
	con.gridx = 5;
	con.gridy = 1;
	grid.setConstraints(label,con);

	label = new Label( rm.getString( "org.unit" ),
	// Org. Unit Name
                           Label.RIGHT );
	add(label);
	jstreet.reset(con);
	con.gridx = 1;
	con.gridy = 3;
	grid.setConstraints(label,con);

	label = new Label( rm.getString( "organization.o"),
	// Organization Name (o)
                           Label.RIGHT );
	add(label);
	jstreet.reset(con);
	con.gridx = 5;
	con.gridy = 3;
	grid.setConstraints(label,con);

	label = new Label( rm.getString( "country.c"),
        // Country Name (c)
                           Label.RIGHT );
	add(label);
	jstreet.reset(con);
	con.gridx = 1;
	con.gridy = 5;
	grid.setConstraints(label,con);

	label = new Label( rm.getString( "max.returns"),
        // Max Returns
                           Label.RIGHT );
	add(label);
	jstreet.reset(con);
	con.gridx = 5;
	con.gridy = 5;
	grid.setConstraints(label,con);

	// Each field starts from the value last saved for this server, so a reopened dialog repeats
	// the previous criteria; the key listener lets Enter start a search.
	firstname = new PBMTextField(profile.getLDAPFirstName(server));
	firstname.addKeyListener(this);
	add(firstname);
	jstreet.reset(con);
	con.gridx = 3;
	con.gridy = 1;
	con.gridwidth = 2;
	grid.setConstraints(firstname,con);

	lastname = new PBMTextField(profile.getLDAPLastName(server));
	lastname.addKeyListener(this);
	add(lastname);
	jstreet.reset(con);
	con.gridx = 7;
	con.gridy = 1;
	grid.setConstraints(lastname,con);

	unit = new PBMTextField(profile.getLDAPUnit(server));
	unit.addKeyListener(this);
	add(unit);
	jstreet.reset(con);
	con.gridx = 3;
	con.gridy = 3;
	con.gridwidth = 2;
	grid.setConstraints(unit,con);

	organization = new PBMTextField(profile.getLDAPOrg(server));
	organization.addKeyListener(this);
	add(organization);
	jstreet.reset(con);
	con.gridx = 7;
	con.gridy = 3;
	grid.setConstraints(organization,con);

	country = new PBMTextField(profile.getLDAPCountry(server));
	country.addKeyListener(this);
	add(country);
	jstreet.reset(con);
	con.gridx = 3;
	con.gridy = 5;
	con.gridwidth = 2;
	grid.setConstraints(country,con);

	maxsearch = new TextFieldInt(profile.getLDAPMaxSearch(server));
	maxsearch.addKeyListener(this);
	// A stored limit of 0 is shown as 100 instead.
	if (maxsearch.getInt()==0) maxsearch.setText(100);
	add(maxsearch);
	jstreet.reset(con);
	con.gridx = 7;
	con.gridy = 5;
	grid.setConstraints(maxsearch,con);

	SplitterPanel split = new SplitterPanel(true);
	split.setSplitterPosition(15);

	// The detail panel is built first so that it and the list can both go into the splitter, list
	// first.
	detPanel = setupDetailPanel();

	list = new ChoiceList(0, 2);
	list.addItemListener(this);
	split.add(list.getComponent());
	split.add(detPanel);

	BevelPanel panel = new BevelPanel( false, 2 );
	panel.setLayout(new BorderLayout());
	panel.add("Center", split);
	add(panel);
	jstreet.reset(con);
	con.gridx = 0;
	con.gridy = 7;
	con.gridwidth = 9;
	grid.setConstraints(panel,con);

	text = new Label("");  // status message
	add(text);
	jstreet.reset(con);
	con.gridx = 1;
	con.gridy = 9;
	con.gridwidth = 7;
	grid.setConstraints(text,con);

	Panel buttonPanel = setupButtonPanel();
	add(buttonPanel);
	jstreet.reset(con);
	con.gridx = 0;
	con.gridy = 11;
	con.gridwidth = 9;
	grid.setConstraints(buttonPanel,con);

	setLayout(grid);
	pack();
	Gui.centerDialog(this,null);
    }

    private BevelPanel setupDetailPanel() {
	// The detail area fills row 0 across all three columns; Select All sits under its left edge
	// and Copy under its right, and column 1 stretches between them.
	BevelPanel panel = new BevelPanel( true, 1 );
	GridBagLayout grid = new GridBagLayout();
	int[] rowHeights = { 200, 15 };
	int[] columnWidths = { 60, 20, 40 };
	double[] rowWeights = { 10D, 0D };
	double[] columnWeights = { 0D, 10D, 0D, 0D};

	grid.rowHeights = rowHeights;
	grid.columnWidths = columnWidths;
	grid.rowWeights = rowWeights;
	grid.columnWeights = columnWeights;

	GridBagConstraints con = new GridBagConstraints();
	detailarea = new PBMTextArea("");
	detailarea.setEditable(false);
	panel.add(detailarea);
	jstreet.reset(con);
	con.gridx = 0;
	con.gridy = 0;
	con.gridwidth = 3;
	grid.setConstraints(detailarea,con);

	selallButton = new Button( rm.getString( "select.all") );
	selallButton.addActionListener(this);
	selallButton.addKeyListener(this);
	panel.add(selallButton);
	jstreet.reset(con);
	con.gridx = 0;
	con.gridy = 1;
	grid.setConstraints(selallButton,con);

	copyButton = new Button( rm.getString( "copy") );
	copyButton.addActionListener(this);
	copyButton.addKeyListener(this);
	panel.add(copyButton);
	jstreet.reset(con);
	con.gridx = 2;
	con.gridy = 1;
	grid.setConstraints(copyButton,con);

	panel.setLayout(grid);
	return panel;
    }

    private Panel setupButtonPanel() {
	Panel panel = new Panel();
	GridBagLayout grid = new GridBagLayout();
	int[] rowHeights = { 20, 5, 20 };
	int[] columnWidths = { 5, 60, 5, 60, 30, 60, 5, 60, 20, 40, 5, 40, 5, 40, 5 };
	double[] rowWeights = { 10D };
	double[] columnWeights = { 0D, 0D, 0D, 0D, 0D, 0D, 0D, 0D, 0D, 0D,0D, 0D, 0D, 0D, 0D, 10D};

	grid.rowHeights = rowHeights;
	grid.columnWidths = columnWidths;
	grid.rowWeights = rowWeights;
	grid.columnWeights = columnWeights;

	GridBagConstraints con = new GridBagConstraints();
	// The Search button is also the target of Enter in keyReleased.
	okButton = new Button( rm.getString( "search") );
	okButton.addActionListener(this);
	okButton.addKeyListener(this);
	panel.add(okButton);
	jstreet.reset(con);
	con.gridx = 1;
	con.gridy = 0;
	grid.setConstraints(okButton,con);

	cancelButton = new Button( rm.getString( "close") );
	cancelButton.addActionListener(this);
	cancelButton.addKeyListener(this);
	panel.add(cancelButton);
	jstreet.reset(con);
	con.gridx = 3;
	con.gridy = 0;
	grid.setConstraints(cancelButton,con);

	toButton = new Button("To:");
	toButton.addActionListener(this);
	toButton.addKeyListener(this);
	// The To, Cc, Bcc and add buttons start disabled and are switched on only by the
	// enableDialog(this, true) call that ends each search.
	toButton.setEnabled(false);
	panel.add(toButton);
	jstreet.reset(con);
	con.gridx = 9;
	con.gridy = 0;
	grid.setConstraints(toButton,con);

	ccButton = new Button("Cc:");
	ccButton.addActionListener(this);
	ccButton.addKeyListener(this);
	ccButton.setEnabled(false);
	panel.add(ccButton);
	jstreet.reset(con);
	con.gridx = 11;
	con.gridy = 0;
	grid.setConstraints(ccButton,con);

	bccButton = new Button("Bcc:");
	bccButton.addActionListener(this);
	bccButton.addKeyListener(this);
	bccButton.setEnabled(false);
	panel.add(bccButton);
	jstreet.reset(con);
	con.gridx = 13;
	con.gridy = 0;
	grid.setConstraints(bccButton,con);

	clearButton = new Button( rm.getString( "clear") );
	clearButton.addActionListener(this);
	clearButton.addKeyListener(this);
	panel.add(clearButton);
	jstreet.reset(con);
	con.gridx = 1;
	con.gridy = 2;
	grid.setConstraints(clearButton,con);

	addButton = new Button( rm.getString( "add.to.address.book" ) );
	addButton.addActionListener(this);
	addButton.addKeyListener(this);
	addButton.setEnabled(false);
	panel.add(addButton);
	jstreet.reset(con);
	con.gridx = 9;
	con.gridy = 2;
	con.gridwidth = 5;
	grid.setConstraints(addButton,con);

	panel.setLayout(grid);
	return panel;
    }

    /**
     * Relabels the pressed button with the added text in red for 400 ms, then restores its label
     * and colour; a non-Button source gets no feedback.
     */
    private void addedFeedback(Object val) {
	// this should be Button or Checkbox, use Button.
	if (val instanceof Button) {
	    Button button = (Button)val;
	    String text = button.getLabel();
	    Color color = button.getForeground();
	    button.setForeground(Color.red);
	    button.setLabel( rm.getString( "added") );
	    Util.Sleep(400);
	    button.setLabel(text);
	    button.setForeground(color);
	}
    }

    public void keyPressed(KeyEvent keyevent) {
	keyPressed = true;
    }

    /**
     * Enter on any component that has this listener acts as Search, except on the cancel button,
     * where it acts as Close or Cancel.
     */
    public void keyReleased(KeyEvent e) {
	if (keyPressed) {
	    if (e.getKeyCode()==KeyEvent.VK_ENTER) {
		Object evt = okButton;
		if (e.getSource()==cancelButton) evt = cancelButton;
		ActionEvent ae = new ActionEvent(evt, ActionEvent.ACTION_FIRST, "");
		actionPerformed(ae);
	    }
	}
	keyPressed = false;
    }
    public void keyTyped(KeyEvent keyevent) { }

    public void itemStateChanged(ItemEvent e) {
	if (e.getSource()==list.getComponent()) {
	    // Shows, in the detail area, the entry found in results at the selected list index.
	    loadDetail((LDAPEntry)results.elementAt(list.getSelectedIndex()));
	}
    }

    /**
     * Writes each attribute name on its own line, then its values one per line indented by a tab,
     * so a cn of John Smith reads "cn", newline, tab "John Smith". The caret is reset to 0 so the
     * view starts at the top.
     */
    public void loadDetail(LDAPEntry entry) {
	StringBuffer sb = new StringBuffer(1024);
	LDAPAttributeSet findAttrs = entry.getAttributeSet();
	LDAPAttribute anAttr;
	String attrName;
	Enumeration enumAttrs = findAttrs.getAttributes();
	Enumeration enumVals;
	while ( enumAttrs.hasMoreElements() ) {
	    anAttr = (LDAPAttribute) enumAttrs.nextElement();
	    attrName = anAttr.getName();
	    sb.append(attrName).append('\n');
	    enumVals = anAttr.getStringValues();
	    while (enumVals.hasMoreElements()) {
		sb.append('\t').append(enumVals.nextElement()).append('\n');
	    }
	}
	detailarea.setText(sb.toString());
	detailarea.setCaretPosition(0);
    }

    public void actionPerformed(ActionEvent e) {
	if (e.getSource()==okButton) {
	    // Country alone does not count as criteria; at least one of first name, last name, unit or
	    // organization must be non-blank.
	    if (firstname.getText().trim().length()==0
		&& lastname.getText().trim().length()==0
		&& unit.getText().trim().length()==0
		&& organization.getText().trim().length()==0) {
		new OKDialog(frame,
			     // Enter some search criteria
			     rm.getString( "enter.search.criteria") );
		firstname.requestFocus();
	    }
	    else {
		// Trimmed fields are saved before the search starts, so they become the next defaults even
		// if the search fails.
		profile.setLDAPFirstName(server,firstname.getText().trim());
		profile.setLDAPLastName(server,lastname.getText().trim());
		profile.setLDAPUnit(server,unit.getText().trim());
		profile.setLDAPOrg(server,organization.getText().trim());
		profile.setLDAPCountry(server,country.getText().trim());
		try {
		    // An unparsable limit is stored as 100; run() applies the same fallback for values
		    // below 1.
		    profile.setLDAPMaxSearch(server,maxsearch.getInt());
		} catch (NumberFormatException ex) {
		    profile.setLDAPMaxSearch(server,100);
		}

		// searching directory...
		text.setText( rm.getString( "searching.dir") );
		// While a search runs, the close button reads Cancel and stays enabled because
		// enableDialog skips it, which lets the user abandon the search.
		cancelButton.setLabel( rm.getString( "cancel"));
		enableDialog(this, false);
		// The search runs on its own thread so the event thread stays free to handle Cancel; run()
		// restores the dialog when it finishes.
		new Thread(this, "Start ldap search").start();
	    }

	    //    now digress on to the hairy task of searching the directory
	}
	else if (e.getSource()==cancelButton) {
	    closeWindow();
	} else if (e.getSource()==toButton || e.getSource()==ccButton || e.getSource()==bccButton) {
	    // The address buttons act only when at least one list row is selected.
	    int[] sel = list.getSelectedIndexes();
	    if (sel!=null && sel.length>0) processAddrButton(e);
	} else if (e.getSource()==clearButton){
	    // Clear leaves the max returns field unchanged.
	    firstname.setText("");
	    lastname.setText("");
	    unit.setText("");
	    organization.setText("");
	    country.setText("");
	} else if (e.getSource()==selallButton) {
	    detailarea.selectAll();
	} else if (e.getSource()==copyButton) {
	    copy(detailarea);
	} else if (e.getSource()==addButton) {
	    String user = list.getSelectedItem();
	    if (user!=null && user.length()>0) {
		// With no address book open, the user picks one first; if no name comes back, the add
		// dialog is not shown.
		if (Jstreet.addrbook==null) {
		    SelectAddressBook sel = new SelectAddressBook(frame,Jstreet);
		    if (sel.getName()!=null) {
			Jstreet.addrbook = AddressBook.getInstance(sel.getName());
		    }
		}
		if (Jstreet.addrbook!=null) {
		    // Passes the selected row's text and the current organization field to the add-address
		    // dialog.
		    new JstreetLdapAddAddress(frame, Jstreet, user, organization.getText().trim());
		}
	    }
	}
    }

    private void processAddrButton(ActionEvent e) {
	// With no target list there is nothing to add to, and no feedback is shown.
	if (toChoice == null) return;

	// To: Cc: Bcc:
	String prefix = "To:";
	// The prefix follows the button pressed, so Cc with two selected rows adds two Cc: addresses.
	if (e.getSource()==ccButton) prefix = "Cc:";
	else if (e.getSource()==bccButton) prefix = "Bcc:";
	String[] sel = list.getSelectedItems();
	for (int i=0;i<sel.length;i++) {
	    toChoice.addItem(new EMailAddress(prefix, sel[i]));
	}

	addedFeedback(e.getSource());
    }

    // enables or disables every component except the cancel button and the status label
    public void enableDialog(Container cont, boolean val) {
	Component ccomp = null;
	for (int i = 0; i<cont.getComponentCount(); i++) {
	    ccomp = cont.getComponent(i);

	    // Containers are entered first, so their children change state even when the container
	    // itself is a Panel that is left as it is.
	    if (ccomp instanceof Container) {
		enableDialog((Container)ccomp, val);
	    }
	    if (ccomp!=cancelButton && ccomp!=text && !(ccomp instanceof Panel)) {
		ccomp.setEnabled(val);
	    }
	}
    }

    public void processWindowEvent(WindowEvent evt) {
	// A close-box click goes through closeWindow. A second call follows when the first did not
	// dispose: it disposes the dialog if the abandon thread has already cleared search, and
	// otherwise starts another abandon.
	if (evt.getID()==WindowEvent.WINDOW_CLOSING) {
	    if (!closeWindow()) {
		closeWindow();
	    }
	}
	else super.processWindowEvent(evt);
    }

    /**
     * Returns true only when the dialog was disposed. A running search is abandoned instead, and
     * the button is relabelled close. Closing disconnects from the server.
     */
    public boolean closeWindow() {
        boolean ret_code = false;

        // search is non-null only while run() is reading results, so a live search is abandoned
        // and the dialog stays open.
        if (search!=null) {
            text.setText( rm.getString( "abandon.search") );
            abandonSearch();
            cancelButton.setLabel( rm.getString( "close"));
        }
        else {
            try {
                // A failed disconnect is ignored so that the dialog is still disposed.
                ldap.disconnect();
            }
            catch(LDAPException e) {}
            try {
                // ret_code becomes true only after dispose() returns; a NullPointerException from
                // it leaves false.
                dispose();
                ret_code = true;
            }
            catch(NullPointerException e) {}
        }
        return ret_code;
    }

    private void abandonSearch() {
	// The abandon call runs on its own thread so the event thread does not wait on the server.
	// search is cleared before the call, so run()'s loop stops at its next check.
	new Thread ("abandon search") {
	    public void run() {
		try {
		    LDAPSearchResults sea = search;
		    search = null;
		    ldap.abandon(sea);
		} catch (LDAPException e) {
		    // A failed abandon is reported in a dialog owned by this window.
		    new OKDialog(JstreetLdapSearch.this, e.toString());
		}
	    }
        }.start();
    }

    // Runnable interface
    public void run() {
	// Builds the filter from the name fields. "John" and "Smith" give "cn=John Smith", only
	// "Smith" gives "sn=Smith", and only "John" gives "cn=John". With neither, the filter matches
	// every entry. The base joins the non-empty unit, org and country, so "eng", "example" and "us" give
	// "ou=eng,o=example,c=us". Empty fields add nothing.
	int cnt = 0;
	int max = 100;
	String text = "";
	String filter = "";
	String base = "";

	String fn = firstname.getText().trim();
	String ln = lastname.getText().trim();
	String unit = this.unit.getText().trim();
	String org = organization.getText().trim();
	String ctry = country.getText().trim();

	// just check it again
	max = maxsearch.getInt();
	// Any limit below 1 falls back to 100.
	if (max<1) max = 100;

	// build the search
	if (fn.length()>0 && ln.length()>0) filter = "cn="+fn+" "+ln;
	else if (fn.length()==0 && ln.length()>0) filter = "sn="+ln;
	else if (fn.length()>0) filter = "cn="+fn;
	else filter = "objectclass=*";

	StringBuffer buf = new StringBuffer();
	String sep = "";
	if (unit.length()>0) {
	    buf.append("ou=").append(unit);
	    sep = ",";
	}
	if (org.length()>0) {
	    buf.append(sep).append("o=").append(org); sep = ",";
	}
	if (ctry.length()>0) buf.append(sep).append("c=").append(ctry);

	base = buf.toString();

	// The list and detail panel are hidden while results load and shown again at the end.
	list.setVisible(false);
	detPanel.setVisible(false);

	detailarea.setText("");
	list.removeAll();
	// results is emptied together with the list so that both start from index 0 for each search.
	results.removeAllElements();
	search = null;	    // clear any old searches

	// search constraints
	LDAPSearchConstraints cons = ldap.getSearchConstraints();
	// Results arrive in batches of 10 and stop at max; referrals are followed.
	cons.setBatchSize(10);
	cons.setMaxResults(max);
	cons.setReferrals(true);
	// search it - SCOPE_SUB, all attributes, attributes only = false
	try {
	    search = ldap.search( base, 2, filter, null, false, cons );
	}
	catch(LDAPException e) {
	    // 53: unwilling to perform - retry a surname search with a wildcard
	    if (e.getLDAPResultCode()==53 && filter.length()>0 && filter.charAt(0)=='s') {
		// sn=Smith is retried as cn=* Smith under the same base and constraints; if that also
		// fails, search stays null and the reading loop is skipped.
		filter = "cn=* "+ln;
		try {
		    search = ldap.search( base, 2, filter, null, false, cons );
		} catch (LDAPException ex) {
		    new OKDialog(frame, ex.toString()+" "+errorText(ex.getLDAPResultCode()));
		}

	    } else new OKDialog(frame, e.toString()+" "+errorText(e.getLDAPResultCode()));
        }

	// eat results one at a time - if mailkey status is unknown then
	// eat one, possibly prompt to confirm, then carry on
	try {
	    // search is tested again inside the loop because the abandon thread can clear it between
	    // steps; a NullPointerException from that race ends the reading and falls through to the
	    // summary.
	    while ( search!=null && search.hasMoreElements()) {
		LDAPEntry findEntry = null;
		if (search!=null) {
		    Object next = search.nextElement();
		    if (next instanceof LDAPEntry) findEntry = (LDAPEntry)next;
		}
		if (findEntry!=null) {
		    // now check mail key type
		    if (mailkey==null) {
			// The first entry decides the mail key, possibly by prompting the user.
			mailkey = findMailKey(findEntry);
		    }
		    results.addElement(findEntry);
		    LDAPAttribute name = findEntry.getAttribute("cn");
		    LDAPAttribute email = findEntry.getAttribute(DEF_MAILKEY);
		    String sname = getValue(name);
		    String semail = getValue(email);
		    String addr = "";
		    // When the entry has no mail value, the value of the resolved mail key attribute is
		    // used instead.
		    if (semail.trim().length()==0 && mailkey.length()>0) {
			semail = getValue(findEntry.getAttribute(mailkey));
		    }
		    // A name and a mail give name <mail>, and the name part is then wrapped in double
		    // quotes, so a cn of Smith, John becomes "Smith, John" followed by the bracketed mail.
		    // An entry with neither name nor mail gets no list row.
		    if (sname.length()>0 &&semail.length()>0) {
			addr = sname+" <"+semail+">";
		    }
		    else if (sname.length()>0) addr = sname;
		    else if (semail.length()>0) addr = semail;
		    if (addr.length()>0) {
			int ltix = addr.indexOf('<');
			if (ltix>0) {
			    // quote the name part in case it contains commas or quotes
			    addr = "\""+addr.substring(0,ltix).trim()+"\" "+addr.substring(ltix);
			}
			list.add(addr);
			// cnt feeds only the progress message; the final count is read again from the list.
			cnt++;
			// got ? address{es} (max ?  was ?) so far...
			this.text.setText( rm.getString( "searching")+cnt+ rm.getString( "searching2"));
		    }
		}

	    }
	} catch (NullPointerException e) {}

	// Clearing search marks the search as finished, so a later Close disposes the dialog instead
	// of abandoning.
	search = null;
	cnt = list.getItemCount();
	// search done. 123 address(es) (max 100) found.
	text = rm.getString( "search.done")+cnt+ rm.getString( "search.done2");
	// A count equal to the limit means more entries may have been cut off, so the limit note is
	// appended.
	if (cnt==max) text += rm.getString( "search.max");
	this.text.setText(text);

	// This re-enables the address buttons too, even when nothing was found.
	enableDialog(this, true);
	list.setVisible(true);
	detPanel.setVisible(true);
	cancelButton.setLabel( rm.getString( "close"));
    }

    // ldap results codes
    public String errorText(int code) {
	// Maps a result code to its localized text from the resource bundle; a code with no case, such
	// as 10, gets the ldap.err.x text.
	String text = "";
	switch (code) {
	case 0:  text = rm.getString( "ldap.err0");  break;
	case 1:  text = rm.getString( "ldap.err1"); break;
	case 2:  text = rm.getString( "ldap.err2"); break;
	case 3:  text = rm.getString( "ldap.err3"); break;
	case 4:  text = rm.getString( "ldap.err4"); break;
	case 5:  text = rm.getString( "ldap.err5"); break;
	case 6:  text = rm.getString( "ldap.err6"); break;
	case 7:  text = rm.getString( "ldap.err7"); break;
	case 8:  text = rm.getString( "ldap.err8"); break;
	case 9:  text = rm.getString( "ldap.err9"); break;
	case 16: text = rm.getString( "ldap.err16"); break;
	case 17: text = rm.getString( "ldap.err17");  break;
	case 18: text = rm.getString( "ldap.err18");  break;
	case 19: text = rm.getString( "ldap.err19");  break;
	case 20: text = rm.getString( "ldap.err20");  break;
	case 21: text = rm.getString( "ldap.err21");  break;
	case 32: text = rm.getString( "ldap.err32");  break;
	case 33: text = rm.getString( "ldap.err33");  break;
	case 34: text = rm.getString( "ldap.err34");  break;
	case 35: text = rm.getString( "ldap.err35");  break;
	case 36: text = rm.getString( "ldap.err36");  break;
	case 48: text = rm.getString( "ldap.err48");  break;
	case 49: text = rm.getString( "ldap.err49");  break;
	case 50: text = rm.getString( "ldap.err50");  break;
	case 51: text = rm.getString( "ldap.err51");  break;
	case 52: text = rm.getString( "ldap.err52");  break;
	case 53: text = rm.getString( "ldap.err53");  break;
	case 54: text = rm.getString( "ldap.err54");  break;
	case 64: text = rm.getString( "ldap.err64");  break;
	case 65: text = rm.getString( "ldap.err65");  break;
	case 66: text = rm.getString( "ldap.err66");  break;
	case 67: text = rm.getString( "ldap.err67");  break;
	case 68: text = rm.getString( "ldap.err68");  break;
	case 69: text = rm.getString( "ldap.err69");  break;
	case 80: text = rm.getString( "ldap.err80");  break;
	case 81: text = rm.getString( "ldap.err81");  break;
	case 89: text = rm.getString( "ldap.err89");  break;
	case 91: text = rm.getString( "ldap.err91");  break;
	default: text = rm.getString( "ldap.err.x");  break;
	}
	return text;
    }

    // returns the first string value of the attribute, or "" if none
    private String getValue(LDAPAttribute attr) {
	// The value is trimmed after the space is appended, so surrounding whitespace is dropped too;
	// an attribute with no values also yields an empty string.
	String text = "";
	if (attr!=null) {
	    Enumeration values = attr.getStringValues();
	    if (values.hasMoreElements()) {
		text += (String)values.nextElement()+ " ";
	    }
	    text = text.trim();
	}
	return text;
    }

    public void lostOwnership(Clipboard clipboard,Transferable transferable) {}
    /**
     * Puts the detail area's selected text on the system clipboard and returns true only when that
     * text is non-empty; an empty selection is still placed on the clipboard.
     */
    private boolean copy(TextArea text) {
	boolean ret_code = false;
	String str = text.getSelectedText();
	if (str != null) {
	    StringSelection s = new StringSelection(str);
	    Toolkit.getDefaultToolkit().getSystemClipboard().setContents(s,s);
	    if (str.length()>0) ret_code = true;
	}
	return ret_code;
    }

    // this is to request a mail key if none is found or stored already
    private String findMailKey(LDAPEntry entry) {
	// Tries mail first, then the key stored for this server, then asks the user with the entry
	// shown; names are compared case-sensitively. A key chosen in the prompt is saved to the
	// profile, while a cancelled prompt returns the stored key unchanged even though the entry
	// lacks it.
	JstreetLdapMailkey prompt;
	String mailkey = DEF_MAILKEY;
	LDAPAttributeSet findAttrs = entry.getAttributeSet();
        LDAPAttribute attr = null;
        Enumeration enumAttrs = findAttrs.getAttributes();
	boolean found = false;
	while (!found && enumAttrs.hasMoreElements()) {
	    attr = (LDAPAttribute) enumAttrs.nextElement();
	    if (attr.getName().equals(mailkey)) found = true;
	}
	    
	if (!found) {
	    mailkey = profile.getLDAPMailKey(server);
	    // A blank stored key is not looked for, which leads straight to the prompt.
	    if (mailkey.trim().length()>0) {	    
		enumAttrs = findAttrs.getAttributes();
		while (!found && enumAttrs.hasMoreElements()) {
		    attr = (LDAPAttribute) enumAttrs.nextElement();
		    if (attr.getName().equals(mailkey)) found = true;
		}
	    }
	}
	if (!found) {
	    prompt = new JstreetLdapMailkey(frame, entry);
	    if (prompt.getReturn()) {
		mailkey = prompt.getMailkey();
		profile.setLDAPMailKey(server,mailkey);
	    }
	}
	return mailkey;
    }
}
