/*
 * Lists the addresses found in a message file's headers and lets the user add a chosen one to an
 * address book through AddAddress. The constructor takes the frame's current book, builds the
 * layout, fills the list from Headers, shows the book name or the none.bracketed text, then shows
 * the dialog. The addresses ArrayList runs parallel to the on-screen list, so a selected row index
 * picks its EMailAddress. The Change button can switch to another book for later adds.
 */
package dalviro.mailer;

import java.awt.AWTEvent;
import java.awt.Button;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.dratedor.MailerFrame;
import org.dratedor.dialogs.OKDialog;
import org.dratedor.gui.ChoiceList;
import org.dratedor.gui.Gui;
import org.dratedor.gui.PBMDialog;
import org.dratedor.mail.EMailAddress;
import org.dratedor.util.ParseAddressBook;
import org.dratedor.util.ResourceManager;

public class AddToAddrBook extends PBMDialog implements KeyListener, ActionListener
{
    private static Logger log = Logger.getLogger(AddToAddrBook.class.getName());
    private static final ResourceManager rm = ResourceManager.current();
	private boolean keyPressed;

	/**
	 * Constructor.
	 */
	public AddToAddrBook(Frame frame, MailerFrame Jstreet, File file)
	{
		super(frame, true);

		setTitle(rm.getString("add.msg.address.to.address.book"));

        this.frame  = frame;
        this.Jstreet = Jstreet;
		this.file = file;
		// Must exist before loadAddressList, which fills it and the on-screen list together.
		addresses = new ArrayList();

		addrbook = Jstreet.addrbook;

        // setupDialog creates list and bookLabel, so it has to run before they are filled below.
        setupDialog();

		// Load the message's addresses into the list
		loadAddressList(file);

		// If the current book has no name, display the book name as <none>
        bookLabel.setText(addrbook.getName());
		// The none.bracketed text doubles as a marker: actionPerformed refuses to add while the
		// label shows it.
		if (bookLabel.getText().trim().length() == 0)
		{
			bookLabel.setText(rm.getString("none.bracketed"));
		}

		// Make a note of the first book used
		firstbook = addrbook.getFileName();

		show();
	}

	public void setupDialog()
	{
		/* Initialize the GridBagLayout */
		GridBagLayout grid = new GridBagLayout();

		/* The number of pixels in each row and column */
		int[] rowHeights = new int[]    {200,       5,      20,     5,      20,     5,      20,     5};
		// Row 0 gives the address list 200 pixels across all nine columns; rows 2, 4 and 6 hold
		// the book caption, the book name with Change, and the Add and Close buttons.
		int[] columnWidths = new int[]  {5,         70,     5,      70,     5,      100,    5,      60,     5};
		double[] rowWeights = new double[] {0.0, 0.0, 0.0, 0.0, 0.0,  0.0, 0.0,  0.0, 0.0,  0.0, 0.0};
		double[] columnWeights = new double[] {0.0, 0.0, 0.0, 0.0, 0.0, 0.0,         0.0, 0.0};

		/* Assign the GridBagLayout attributes */
		grid.rowHeights = rowHeights;
		grid.columnWidths = columnWidths;
		grid.rowWeights = rowWeights;
		grid.columnWeights = columnWeights;

		GridBagConstraints con = new GridBagConstraints();

		// Address List
        list = new ChoiceList(4, 2);
        list.addActionListener(this);
		add(list.getComponent());
		jstreet.reset(con);
		con.gridx = 0;
		con.gridy = 0;
		con.gridwidth = 9;
		grid.setConstraints(list.getComponent(), con);

		// Current Address Book label
		Label label = new Label(rm.getString("current.address.book"));
		add(label);
		jstreet.reset(con);
		con.gridx = 1;
		con.gridy = 2;
		con.gridwidth = 3;
		grid.setConstraints(label, con);

		bookLabel = new Label();
		add(bookLabel);
		jstreet.reset(con);
		con.gridx = 1;
		con.gridy = 4;
		con.gridwidth = 5;
		grid.setConstraints(bookLabel, con);

		bookButton = new Button(rm.getString("change"));
		bookButton.addActionListener(this);
		bookButton.addKeyListener(this);
		add(bookButton);
		jstreet.reset(con);
		con.gridx = 7;
		con.gridy = 4;
		grid.setConstraints(bookButton, con);

		// Add/Close buttons
        okButton = new Button(rm.getString("add"));
		okButton.addActionListener(this);
		okButton.addKeyListener(this);
		add(okButton);
		jstreet.reset(con);
		con.gridx = 1;
		con.gridy = 6;
		grid.setConstraints(okButton, con);

        cancelButton = new Button(rm.getString("close"));
        cancelButton.addActionListener(this);
		cancelButton.addKeyListener(this);
		add(cancelButton);
		jstreet.reset(con);
		con.gridx = 3;
		con.gridy = 6;
		grid.setConstraints(cancelButton, con);

		// Attach the GridBagLayout to the dialog
		setLayout(grid);
		pack();

		Gui.centerDialog(this, frame);

		// Enable window events
		enableEvents(AWTEvent.WINDOW_EVENT_MASK);
	}

	/**
	 * Invoked when a key has been pressed.
	 */
	public void keyPressed(KeyEvent e)
	{
		keyPressed = true;
	}

	/**
	 * Invoked when a key has been released.
	 */
	public void keyReleased(KeyEvent e)
	{
		// Enter on Close closes; on any other registered component, the Change button included, it
		// acts as Add.
		if (keyPressed && e.getKeyCode() == KeyEvent.VK_ENTER)
		{
			Object evt = okButton;
			if (e.getSource() == cancelButton)
				evt = cancelButton;

			// Event handlers will need an event with an evt.getSource() method...
			ActionEvent ae = new ActionEvent(evt, ActionEvent.ACTION_PERFORMED, "");
			actionPerformed(ae);
		}
		keyPressed = false;
	}

	/**
	 * Invoked when a key has been typed.
	 */
	public void keyTyped(KeyEvent e)
	{
	}

	public void actionPerformed(ActionEvent e)
	{
		// An action event from the list component is treated like pressing Add.
		if (e.getSource() == okButton || e.getSource() == list.getComponent())
		{
			if (!bookLabel.getText().equals(rm.getString("none.bracketed")))
			{
				// The index is valid in addresses because addAddresses fills both in the same
				// order; -1 means no row is selected.
				int item = list.getSelectedIndex();

				if (item >= 0)
				{
					new AddAddress(frame, addrbook, (EMailAddress)addresses.get(item));
				}
				else
				{
					new OKDialog(frame, rm.getString("no.address.selected"));
				}
			}
			else
			{
				new OKDialog(frame, rm.getString("no.address.book.selected"));
			}
		}
		else if (e.getSource() == cancelButton)
		{
			close();
		}
		else if (e.getSource() == bookButton)
		{
			SelectAddressBook selectbook = new SelectAddressBook(frame, Jstreet);
			// On a non-null name, the label shows the parsed book name, and later adds go to the
			// instance that AddressBook.getInstance returns for that name.
			if (selectbook.getName() != null)
			{
				String name = ParseAddressBook.parseBookName(selectbook.getName());
				bookLabel.setText(name);
				addrbook = AddressBook.getInstance(selectbook.getName());
			}
		}
	}

	/**
	 * Handle window close events.
	 */
	public void processWindowEvent(WindowEvent evt)
	{
		if (evt.getID() == WindowEvent.WINDOW_CLOSING)
		{
			close();
		}
		else
		{
			super.processWindowEvent(evt);
		}
	}

	public void close()
	{
		dispose();
	}

	private static final String[] hdr = new String[] {"from:", "reply-to:", "to:", "cc:", "bcc:", "sender:"};
	private MailerFrame  Jstreet;
	private Frame frame;
	private Label bookLabel;
	private Button okButton;
	private Button cancelButton;
	private Button bookButton;
	private Button viewButton;
	private ChoiceList list;
	private ArrayList addresses;
	private File file;
	private AddressBook addrbook;
	private String firstbook;

	/**
	 * Open the message file and load the addresses into the on-screen list.
	 */
	private void loadAddressList(File file)
	{
        if(log.isDebugEnabled()) log.debug("AddToAddrBook.loadAddressList():");

		Headers h = new Headers(file);

		// The order is From, Reply-To, To, Cc, Bcc, which is also the order of the rows.
		addAddress(h.getFromAddress());
		addAddress(h.getReplyToAddress());
		addAddresses(h.getToAddresses());
		addAddresses(h.getCCAddresses());
		addAddresses(h.getBCCAddresses());
	}

    private void addAddress(EMailAddress a)
	{
        // Wrapping the single address lets a null one go through the same null checks.
        addAddresses(new EMailAddress[] {a});
	}

    private void addAddresses(EMailAddress[] a)
	{
		if(a != null)
		{
			for (int i = 0; i < a.length; i++)
			{
				// Null entries and addresses already held, by equals, are skipped; each shown row
				// is the address text followed by its mode in brackets.
				if(a[i] != null && !addresses.contains(a[i]))
				{
					addresses.add(a[i]);
                    list.add(a[i].toString() + "[" + a[i].getMode() + "]");
				}
			}
		}
	}

}
