package dalviro.mailer;

import java.awt.AWTEvent;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Event;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;

import org.dratedor.MailerFrame;
import org.dratedor.dialogs.OKDialog;
import org.dratedor.gui.Gui;
import org.dratedor.gui.PBMDialog;
import org.dratedor.gui.PBMTextField;
import org.dratedor.util.ParseAddressBook;
import org.dratedor.util.ResourceManager;
import org.dratedor.util.StringUtil;

/**
 * The <code>JstreetLdapAddAddress</code> class is a dialogbox that allows entry of data
 * elements into the address book file.
 */
public class JstreetLdapAddAddress extends PBMDialog implements KeyListener, ActionListener
{
	/** The resource manager. */
	private final static ResourceManager rm = ResourceManager.current();

	/** Flag to signal key press was associated with this control. */
	private boolean keyPressed;

	/** Return code from exit of this dialog. */
	public boolean ret_code;

	/** Reference to main window for Jstreet */
	private MailerFrame Jstreet;

	/** The address book we are working with. */
	private AddressBook addrbook;

	/** Frame for referencing colors. */
	private Frame frame;

	/** OK button. */
	private Button okButton;

	/** Cancel button. */
	private Button cancelButton;

	/** AddressBook button. */
	private Button bookButton;

	/** Entry potential for shortlist. */
	private Checkbox shortCheck;

	/** address book name field. */
	private TextField bookField;

	/** nickname field. */
	private TextField nickField;

	/** Email address field. */
	private TextField addrField;

	/** Name field. */
	private TextField nameField;

	/** Organization field. */
	private TextField orgField;

	/**
	 * Add Address dialog for the address book. Create and show new dialog.
	 * 
	 * @param frame
	 *            frame from where this was executed
	 * @param addr
	 *            address to add to the address book
	 */
	JstreetLdapAddAddress(Frame frame, MailerFrame Jstreet, String addr, String org1)
	{
		// The dialog is non-modal. Every field is created before parseAddress and setupDialog run,
		// because both fill or place these fields.
		super(frame, false);
		setTitle(rm.getString("add.new.address"));
		this.bookField = new PBMTextField();
		this.nickField = new PBMTextField();
		this.addrField = new PBMTextField();
		this.nameField = new PBMTextField();
		this.orgField = new PBMTextField();
		this.frame = frame;
		this.Jstreet = Jstreet;
		addrbook = Jstreet.addrbook;
		parseAddress(addr);
		setupDialog(rm);
		orgField.setText(org1);
		// If the current address book has a blank name, the field shows the bracketed "none" text
		// instead of staying empty.
		bookField.setText(addrbook.getName());
		if (bookField.getText().trim().length() == 0)
			bookField.setText(rm.getString("none.bracketed"));
		// show() comes last so the dialog appears only after layout, the parsed address and the
		// organization are all in place.
		show();
	}

	/**
	 * Set up and visibly display the dialog screen.
	 * 
	 * @param rm
	 *            Resource file with data elements
	 */
	private void setupDialog(ResourceManager rm)
	{
		// Set font and colors
		setFont(frame.getFont());
		setBackground(frame.getBackground());
		setForeground(frame.getForeground());

		// Setup layout manager
		GridBagLayout grid = new GridBagLayout();
		// Spacer rows of 5 alternate with 20-high content rows, so components sit only on odd rows
		// 1 to 13. Row 12 is a wider 15 gap above the buttons.
		int[] rowHeights = { 5, 20, 5, 20, 5, 20, 5, 20, 5, 20, 5, 20, 15, 20, 5 };
		int[] columnWidths = { 5, 60, 5, 60, 5, 120, 30, 5 };
		// Only the last spacer row has weight, so any extra height collects below the buttons.
		double[] rowWeights = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 10 };
		// Column 5 alone has weight, so the text fields take all extra width. Labels span columns
		// 1 to 3 (60+5+60) and fields span columns 5 to 6.
		double[] columnWeights = { 0, 0, 0, 0, 0, 10, 0, 0 };
		grid.rowHeights = rowHeights;
		grid.columnWidths = columnWidths;
		grid.rowWeights = rowWeights;
		grid.columnWeights = columnWeights;

		/* GridBag constraints for adding objects */
		GridBagConstraints con = new GridBagConstraints();

		// Nickname input field
		Label label = new Label(rm.getString("nickname"), Label.RIGHT);
		add(label);
		jstreet.reset(con);
		con.gridx = 1;
		con.gridy = 1;
		con.gridwidth = 3;
		grid.setConstraints(label, con);
		nickField.addKeyListener(this);
		add(nickField);
		jstreet.reset(con);
		con.gridx = 5;
		con.gridy = 1;
		con.gridwidth = 2;
		grid.setConstraints(nickField, con);

		// Email address field
		label = new Label(rm.getString("email.address"), Label.RIGHT);
		add(label);
		jstreet.reset(con);
		con.gridx = 1;
		con.gridy = 3;
		con.gridwidth = 3;
		grid.setConstraints(label, con);
		addrField.addKeyListener(this);
		add(addrField);
		jstreet.reset(con);
		con.gridx = 5;
		con.gridy = 3;
		con.gridwidth = 2;
		grid.setConstraints(addrField, con);

		// Name field
		label = new Label(rm.getString("full.name"), Label.RIGHT);
		add(label);
		jstreet.reset(con);
		con.gridx = 1;
		con.gridy = 5;
		con.gridwidth = 3;
		grid.setConstraints(label, con);
		nameField.addKeyListener(this);
		add(nameField);
		jstreet.reset(con);
		con.gridx = 5;
		con.gridy = 5;
		con.gridwidth = 2;
		grid.setConstraints(nameField, con);

		// Organization field
		label = new Label(rm.getString("organization"), Label.RIGHT);
		add(label);
		jstreet.reset(con);
		con.gridx = 1;
		con.gridy = 7;
		con.gridwidth = 3;
		grid.setConstraints(label, con);
		orgField.addKeyListener(this);
		add(orgField);
		jstreet.reset(con);
		con.gridx = 5;
		con.gridy = 7;
		con.gridwidth = 2;
		grid.setConstraints(orgField, con);

		// Shortlist checkbox
		shortCheck = new Checkbox(rm.getString("short.list"));
		add(shortCheck);
		jstreet.reset(con);
		con.gridx = 5;
		con.gridy = 9;
		con.gridwidth = 2;
		grid.setConstraints(shortCheck, con);

		// address book selection field
		label = new Label(rm.getString("address.book"), Label.RIGHT);
		add(label);
		jstreet.reset(con);
		con.gridx = 1;
		con.gridy = 11;
		con.gridwidth = 3;
		grid.setConstraints(label, con);
		// The book name is read-only here. It changes only through the find button, which also
		// switches addrbook.
		bookField.setEditable(false);
		add(bookField);
		jstreet.reset(con);
		con.gridx = 5;
		con.gridy = 11;
		grid.setConstraints(bookField, con);
		bookButton = new Button(rm.getString("find"));
		bookButton.addActionListener(this);
		bookButton.addKeyListener(this);
		add(bookButton);
		jstreet.reset(con);
		con.gridx = 6;
		con.gridy = 11;
		grid.setConstraints(bookButton, con);

		// OK button
		okButton = new Button(rm.getString("ok"));
		okButton.addActionListener(this);
		okButton.addKeyListener(this);
		add(okButton);
		jstreet.reset(con);
		con.gridx = 1;
		con.gridy = 13;
		grid.setConstraints(okButton, con);

		// Cancel button
		cancelButton = new Button(rm.getString("cancel"));
		cancelButton.addActionListener(this);
		cancelButton.addKeyListener(this);
		add(cancelButton);
		jstreet.reset(con);
		con.gridx = 3;
		con.gridy = 13;
		grid.setConstraints(cancelButton, con);

		// Set the layout
		setLayout(grid);
		pack();

		// Center and enable window events
		Gui.centerDialog(this, frame);
		// Without this mask processWindowEvent would not receive the close-box event.
		enableEvents(AWTEvent.WINDOW_EVENT_MASK);
	}

	/**
	 * Set the address that we will parse.
	 * 
	 * @param text
	 *            the address string to parse
	 */
	private void parseAddress(String text)
	{

		// Check to see if the format is "xxxx" <zzzz>
		int spot = text.indexOf('<');
		if (spot >= 0)
		{
			// The search lists the name quoted ("Ann Smith" <a@b>); the book keeps it without.
			String name = StringUtil.unQuote(text.substring(0, spot).trim());
			nameField.setText(name);
			text = text.substring(spot + 1);
			spot = text.indexOf('>');
			// If '>' is missing, everything after '<' is kept as the address.
			if (spot >= 0)
				text = text.substring(0, spot).trim();
			addrField.setText(text.trim());
		} else
			addrField.setText(text.trim());
	}

	/**
	 * Handler for key press events.
	 * 
	 * @param e
	 *            event
	 */
	public void keyPressed(KeyEvent e)
	{
		keyPressed = true;
	}

	/**
	 * Handler for key release events.
	 * 
	 * @param e
	 *            event
	 */
	public void keyReleased(KeyEvent e)
	{
		// Enter counts only when its press was also seen by a component of this dialog, so a stray
		// release does not submit the form.
		if (keyPressed)
			if (e.getKeyCode() == KeyEvent.VK_ENTER)
			{
				// Enter on any field, on the find button or on OK acts as OK. Only Enter on the
				// cancel button acts as cancel.
				Object evt = okButton;
				if (e.getSource() == cancelButton)
					evt = cancelButton;
				ActionEvent ae = new ActionEvent(evt, ActionEvent.ACTION_PERFORMED, "");
				actionPerformed(ae);
			}
		// The flag is cleared after every release, so each Enter needs its own press.
		keyPressed = false;
	}

	/**
	 * Handler for key typed events. Ignore this event.
	 * 
	 * @param e
	 *            event
	 */
	public void keyTyped(KeyEvent e)
	{}

	/**
	 * Handler for button actions.
	 * 
	 * @param e
	 *            events
	 */
	public void actionPerformed(ActionEvent e)
	{
		if (e.getSource() == okButton)
		{

			// Verify and add the entry to the address book
			if (addToBook())
				dispose();
		}

		// Cancel pressed
		else if (e.getSource() == cancelButton)
			dispose();

		// Search for the address book
		else if (e.getSource() == bookButton)
		{
			SelectAddressBook selectbook = new SelectAddressBook(frame, Jstreet);
			// A null name means no book was chosen, and both the field and addrbook are left as
			// they were.
			if (selectbook.getName() != null)
			{
				// The display shows the parsed short name, while the instance is looked up by the
				// full name.
				String name = ParseAddressBook.parseBookName(selectbook.getName());
				bookField.setText(name);
				addrbook = AddressBook.getInstance(selectbook.getName());
			}
		}
	}

	/**
	 * Watch for destroy events on the window.
	 */
	public void processWindowEvent(java.awt.event.WindowEvent evt)
	{
		// Event.WINDOW_DESTROY has the same id as WindowEvent.WINDOW_CLOSING, so the close box
		// disposes the dialog directly.
		if (evt.getID() == Event.WINDOW_DESTROY)
			dispose();
		else
			super.processWindowEvent(evt);
	}

	/**
	 * Add data elements to the address database.
	 */
	private boolean addToBook()
	{
		// The checks run in order. The first one that fails shows its message and moves focus, and
		// every later check is skipped.
		boolean ret_code = true;

		// Check nickname
		if (ret_code && nickField.getText().trim().length() == 0)
		{
			new OKDialog(frame, rm.getString("enter.nickname.value"));
			nickField.requestFocus();
			ret_code = false;
		}

		// Check unique nickname
		if (ret_code && addrbook.checkNickname(nickField.getText().trim()))
		{
			new OKDialog(frame, rm.getString("nickname.not.unique"));
			ret_code = false;
			nickField.requestFocus();
		}

		// Check email address
		if (ret_code && addrField.getText().trim().length() == 0)
		{
			new OKDialog(frame, rm.getString("enter.email.address"));
			addrField.requestFocus();
			ret_code = false;
		}

		// Check fullname
		if (ret_code && nameField.getText().trim().length() == 0 && orgField.getText().trim().length() == 0)
		{
			new OKDialog(frame, rm.getString("enter.fullname.org"));
			nameField.requestFocus();
			ret_code = false;
		}

		// Attempt to add the address
		if (ret_code)
			ret_code = addrbook.addAddress(nickField.getText().trim(), addrField.getText().trim(), nameField.getText().trim(), orgField.getText()
			      .trim(), shortCheck.getState());
		return ret_code;
	}

} // End of JstreetLdapAddAddress Class
