package dalviro.mailer;

import com.unboundid.ldap.sdk.migrate.ldapjdk.LDAPAttribute;
import com.unboundid.ldap.sdk.migrate.ldapjdk.LDAPAttributeSet;
import com.unboundid.ldap.sdk.migrate.ldapjdk.LDAPEntry;

import java.awt.AWTEvent;
import java.awt.Button;
import java.awt.Event;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.util.Enumeration;

import org.dratedor.dialogs.OKDialog;
import org.dratedor.gui.ChoiceList;
import org.dratedor.gui.Gui;
import org.dratedor.gui.PBMDialog;
import org.dratedor.gui.PBMTextArea;
import org.dratedor.util.ResourceManager;

/**
 * The <code>JstreetLdapMailkey</code> class allows the selection of attribute keys that
 * identify the mail field.
 */
public class JstreetLdapMailkey extends PBMDialog implements ActionListener
{

	/** The resource manager. */
	private final static ResourceManager rm = ResourceManager.current();

	/** Reference to parent frame. */
	private Frame frame;

	/** Flag determining whether we return data or not. */
	private boolean ret_code;

	/** Selected attribute key. */
	private String mailkey;

	/** Conatains the entry values. */
	private LDAPEntry entry;

	/** The OK button. */
	private Button okButton;

	/** The Cancel button. */
	private Button cancelButton;

	/** Choice list. */
	private ChoiceList list;

	/**
	 * Get selected key.
	 * 
	 * @param frame
	 *            containing frame
	 * @param entry
	 *            entry whose attributes are listed
	 */
	public JstreetLdapMailkey(Frame frame, LDAPEntry entry)
	{
		// The window is built and window events are enabled before show(), so the close box works
		// as soon as the dialog appears.
		super(frame, false);
		setTitle(rm.getString("select.email.attr"));
		this.frame = frame;
		this.entry = entry;

		// Setup the window
		initWindow(rm);

		enableEvents(AWTEvent.WINDOW_EVENT_MASK);
		show();
	}

	/**
	 * Return code that indicates if action was taken.
	 * 
	 * @return <ul>
	 *         <li><code>true</code> - a key was selected <li><code>false</code>
	 *         - cancel </ul>
	 */
	public boolean getReturn()
	{
		// This stays false after cancel or a close-box close. Only OK with a selection sets it.
		return ret_code;
	}

	/**
	 * Return selected mailkey
	 * 
	 * @return mailkey
	 */
	public String getMailkey()
	{
		// Returns null until OK is pressed, and "" when the bracketed "none" entry was chosen.
		return mailkey;
	}

	/**
	 * Initialize the window
	 * 
	 * @param rm
	 *            resource manager
	 */
	public void initWindow(ResourceManager rm)
	{

		// Set up the gridbag layout manager
		GridBagLayout grid = new GridBagLayout();
		int[] rowHeights = { 60, 150, 5, 20, 5 };
		int[] columnWidths = { 5, 60, 5, 60, 180 }; // 310
		double[] rowWeights = { 0, 10, 0, 0, 0 };
		double[] columnWeights = { 0, 0, 0, 0, 10 };
		grid.rowHeights = rowHeights;
		grid.columnWidths = columnWidths;
		grid.rowWeights = rowWeights;
		grid.columnWeights = columnWeights;

		/* GridBag constraints for adding objects */
		GridBagConstraints con = new GridBagConstraints();

		// Directions to user
		PBMTextArea label = new PBMTextArea(rm.getString("no.entry.attr"), 1, 1, 3);
		label.setEditable(false);
		// A tiny preferred size makes the text area take its size from the 60-high grid row rather
		// than from its text.
		label.setPreferredSize(10, 10);
		add(label);
		jstreet.reset(con);
		con.gridx = 0;
		con.gridy = 0;
		con.gridwidth = 5;
		grid.setConstraints(label, con);

		// Add the list to select from
		list = new ChoiceList(4, 2);
		// The "none" entry always sits at index 0, ahead of the entry's attribute names.
		list.add(rm.getString("none.bracketed"));
		loadList();
		add(list.getComponent());
		// Scrolls to the top so the "none" choice, selected by default in loadList, is visible.
		list.makeVisible(0);
		jstreet.reset(con);
		con.gridx = 0;
		con.gridy = 1;
		con.gridwidth = 5;
		grid.setConstraints(list.getComponent(), con);

		// OK button
		okButton = new Button(rm.getString("ok"));
		okButton.addActionListener(this);
		add(okButton);
		jstreet.reset(con);
		con.gridx = 1;
		con.gridy = 3;
		grid.setConstraints(okButton, con);

		// Cancel button
		cancelButton = new Button(rm.getString("cancel"));
		cancelButton.addActionListener(this);
		add(cancelButton);
		jstreet.reset(con);
		con.gridx = 3;
		con.gridy = 3;
		grid.setConstraints(cancelButton, con);

		// Pack it all together
		setLayout(grid);
		pack();
		setResizable(false);
		Gui.centerDialog(this, null);
	}

	/**
	 * Button Handler
	 * 
	 * @param e
	 *            action event
	 */
	public void actionPerformed(ActionEvent e)
	{

		// OK button
		if (e.getSource() == okButton)
		{
			if (list.getSelectedIndex() >= 0)
			{
				mailkey = list.getSelectedItem();
				// Choosing "none" yields an empty key rather than the displayed text.
				if (mailkey.equals(rm.getString("none.bracketed")))
					mailkey = "";
				ret_code = true;
				closeWindow();
			} else
				new OKDialog(frame, rm.getString("no.item.selected"));
		}

		// Cancel button
		else if (e.getSource() == cancelButton)
			closeWindow();
	}

	/**
	 * Use for destroying window from the close box
	 * 
	 * @param evt
	 *            window event
	 */
	public void processWindowEvent(java.awt.event.WindowEvent evt)
	{
		if (evt.getID() == Event.WINDOW_DESTROY)
			closeWindow();
		else
			super.processWindowEvent(evt);
	}

	/**
	 * Close this window for job completion.
	 */
	public void closeWindow()
	{
		// Any NullPointerException from dispose is swallowed, so closing never throws.
		try
		{
			dispose();
		} catch (NullPointerException e)
		{}
	}

	/**
	 * Load the choice list
	 */
	public void loadList()
	{

		// Extract the attributes
		LDAPAttributeSet findAttrs = entry.getAttributeSet();
		Enumeration enumAttrs = findAttrs.getAttributes();
		while (enumAttrs.hasMoreElements())
		{
			LDAPAttribute anAttr = (LDAPAttribute) enumAttrs.nextElement();
			list.add(anAttr.getName());
		}
		// Preselects index 0 so OK works without the user picking anything. An entry with no
		// attributes still offers "none".
		list.select(0);
	}

} // End of JstreetLdapMailkey Class
