package dalviro.mailer;

import java.awt.AWTEvent;
import java.awt.Button;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.List;
import java.awt.TextComponent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowEvent;

import org.apache.log4j.Logger;
import org.dratedor.MailerFrame;
import org.dratedor.gui.Gui;
import org.dratedor.gui.PBMDialog;
import org.dratedor.gui.PBMTextField;
import org.dratedor.mail.EMailAddress;
import org.dratedor.util.ResourceManager;
import org.dratedor.util.SystemSettings;

/**
 * The address tool: a modeless editor that shows the addresses of one address field (the
 * addressees of RouteMessages, or a To/Cc/Bcc field of the compose window) one per line. Addresses
 * can be added (nicknames are expanded), replaced and removed. The caller makes the field read-only
 * while the tool is open; OK writes the list back into the field, and closing the tool in any way
 * makes the field editable again and clears {@link #active}.
 */
public class AddrTool extends PBMDialog implements ActionListener, ItemListener {

	private static Logger log = Logger.getLogger(AddrTool.class.getName());

	private static final ResourceManager rm = ResourceManager.current();

	/** True while the tool is open; the caller then brings it to the front instead of opening another. */
	public boolean active;

	private MailerFrame parent;
	private Frame frame;
	private TextComponent field;
	private List list;
	private PBMTextField entry;
	private Button addButton, replaceButton, removeButton, okButton, cancelButton;

	/**
	 * Opens the tool on the addresses of the given field.
	 *
	 * @param frame  the owner window
	 * @param parent the main window (address books for nickname expansion)
	 * @param field  the address field edited by this tool
	 */
	public AddrTool(Frame frame, MailerFrame parent, TextComponent field) {
		super(frame, rm.getString("address.tool"), false);
		this.frame = frame;
		this.parent = parent;
		this.field = field;
		active = true;
		setupDialog();
		// A field that yields no addresses gives null or an empty array, and the list then starts
		// empty.
		EMailAddress[] addr = Addresses.parseAddresses("To:", field.getText());
		for (int i = 0; addr != null && i < addr.length; i++) {
			list.add(addr[i].toString());
		}
		show();
	}

	private void setupDialog() {
		GridBagLayout grid = new GridBagLayout();
		// Odd rows and columns hold the components and even ones are 5-pixel gaps. Row 7 lies
		// inside the list's rows 5..7, so the list takes the extra height.
		grid.rowHeights = new int[] { 5, 20, 5, 20, 5, 20, 5, 20, 5, 20, 5 };
		grid.columnWidths = new int[] { 5, 80, 5, 80, 5, 80, 5, 80, 5 };
		grid.rowWeights = new double[] { 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 10.0, 0.0, 0.0, 0.0 };
		// Column 7 is the last column of the entry and the list, so those two widen with the
		// window while the buttons in columns 1, 3 and 5 keep their width.
		grid.columnWeights = new double[] { 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 10.0, 0.0 };
		GridBagConstraints con = new GridBagConstraints();

		entry = new PBMTextField();
		entry.addActionListener(this);
		add(entry);
		jstreet.reset(con);
		con.gridx = 1;
		con.gridy = 1;
		con.gridwidth = 7;
		con.fill = GridBagConstraints.HORIZONTAL;
		grid.setConstraints(entry, con);

		addButton = addButton(grid, con, "add", 1, 3);
		replaceButton = addButton(grid, con, "replace", 3, 3);
		removeButton = addButton(grid, con, "remove", 5, 3);

		list = new List(10, false);
		list.addItemListener(this);
		list.addActionListener(this);
		add(list);
		jstreet.reset(con);
		con.gridx = 1;
		con.gridy = 5;
		con.gridwidth = 7;
		con.gridheight = 3;
		grid.setConstraints(list, con);

		okButton = addButton(grid, con, "ok", 3, 9);
		cancelButton = addButton(grid, con, "cancel", 5, 9);

		setLayout(grid);
		pack();
		// When no position is stored, the packed size is raised to at least 420x320 and the tool
		// is centered on its owner.
		if (!SystemSettings.getInstance().restoreAddressToolPosition(this)) {
			Dimension size = getSize();
			setSize(Math.max(size.width, 420), Math.max(size.height, 320));
			Gui.centerDialog(this, frame);
		}
		enableEvents(AWTEvent.WINDOW_EVENT_MASK);
	}

	private Button addButton(GridBagLayout grid, GridBagConstraints con, String key, int x, int y) {
		Button b = new Button(rm.getString(key));
		b.addActionListener(this);
		add(b);
		jstreet.reset(con);
		con.gridx = x;
		con.gridy = y;
		con.fill = GridBagConstraints.HORIZONTAL;
		grid.setConstraints(b, con);
		return b;
	}

	/** A selected address is copied into the entry field for editing. */
	public void itemStateChanged(ItemEvent e) {
		if (list.getSelectedIndex() >= 0) {
			entry.setText(list.getSelectedItem());
		}
	}

	public void actionPerformed(ActionEvent e) {
		Object src = e.getSource();
		// Enter in the entry field adds like the Add button; -1 means append.
		if (src == addButton || src == entry) {
			addEntry(-1);
		} else if (src == replaceButton || src == list) {
			// An AWT List fires an action on double-click. This replaces the selected address with
			// the entry, which the selection has just copied there.
			int index = list.getSelectedIndex();
			if (index >= 0) {
				addEntry(index);
			}
		} else if (src == removeButton) {
			int index = list.getSelectedIndex();
			if (index >= 0) {
				list.remove(index);
				entry.setText("");
			}
		} else if (src == okButton) {
			// Addresses are joined with a bare comma and no space.
			field.setText(String.join(",", list.getItems()));
			close();
		} else if (src == cancelButton) {
			close();
		}
	}

	/**
	 * Validates the entry (a nickname gives all its addresses) and puts the result at the end of the
	 * list, or in place of the entry at index.
	 */
	private void addEntry(int index) {
		if (entry.getText().trim().length() == 0) {
			return;
		}
		AddressValidation av = new AddressValidation(this.frame, parent);
		if (!av.validateAddresses("To:", entry.getText(), true)) {
			return;
		}
		EMailAddress[] addr = av.getValidated();
		// A validation that passes but yields no addresses leaves the list and the entry
		// unchanged.
		if (addr.length == 0) {
			return;
		}
		// One entry can become several addresses. For a nickname of 3 replacing index 2, the new
		// ones land at 2, 3 and 4, in order.
		if (index >= 0) {
			list.remove(index);
		} else {
			index = list.getItemCount();
		}
		for (int i = 0; i < addr.length; i++) {
			list.add(addr[i].toString(), index + i);
		}
		// The entry is cleared only on success; rejected text stays for correction.
		entry.setText("");
	}

	public void processWindowEvent(WindowEvent evt) {
		// Closing the window must go through close() so the field becomes editable again.
		if (evt.getID() == WindowEvent.WINDOW_CLOSING) {
			close();
		} else {
			super.processWindowEvent(evt);
		}
	}

	private void close() {
		if (log.isDebugEnabled()) {
			log.debug("close(): " + list.getItemCount() + " addresses");
		}
		// The position is stored before dispose() while the dialog still has its bounds.
		SystemSettings.getInstance().storeAddressToolPosition(this);
		field.setEditable(true);
		active = false;
		dispose();
	}
}
