package dalviro.mailer;

import java.awt.MenuItem;
import java.awt.Point;
import java.awt.PopupMenu;
import java.awt.TextComponent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Comparator;
import java.util.TreeMap;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.dratedor.MailerFrame;
import org.dratedor.gui.AddressChoice;
import org.dratedor.gui.ICompose;
import org.dratedor.gui.PolarMenuItem;
import org.dratedor.gui.PolarPopupMenu;
import org.dratedor.mail.EMailAddress;
import org.dratedor.util.Numbers;
import org.dratedor.util.ResourceManager;

/**
 * The <code>Last15</code> maintains a list of the last (at most) 15 email
 * addresses sent to. The list is saved in the account directory.
 * <p>
 * The primary method is the #show() method. The parameters for this call
 * include the compose window or text component as the receiver of the
 * information and a Point indicating where the pop-up menu is placed.
 */
public class Last15 implements ActionListener
{
	/** Error Logging utility. */
	private static Logger log = Logger.getLogger(Last15.class.getName());

	/** Maximum number of name/addresses to track. */
	private final static int maxItems = 15;

	/** The resource manager. */
	private final static ResourceManager rm = ResourceManager.current();

	/** Reference to Jstreet mailer frame. */
	private MailerFrame Jstreet;

	/** Compose component where address will go. */
	private ICompose compose;

	/** Filename for this file. */
	private File file;

	/** Text area where selected address will go. */
	private TextComponent tofield;

	/** The list of addresses. */
	private Vector last15;

	/** The pop-up menu. */
	private PopupMenu popup;

	/**
	 * Construct the object and load the list from its file.
	 */
	public Last15(MailerFrame Jstreet)
	{
		this.Jstreet = Jstreet;
		// The list is read from the account directory as soon as the object exists. A missing file
		// just leaves it empty.
		file = new File(jstreet.getAccountDir(), jstreet.LAST15_FILE);
		last15 = new Vector();
		loadLast15();
	}

	/**
	 * Size of the list. This can be zero.
	 */
	public int size()
	{
		return last15.size();
	}

	/**
	 * Display the menu in the passed in compose window. The selected address
	 * is added to the compose window.
	 * 
	 * @param parent
	 *            compose window where the menu will go
	 * @param location
	 *            where to pop-up this menu
	 */
	public void show(ICompose parent, Point location)
	{
		compose = parent;
		// An empty list shows no menu and only beeps.
		if (size() > 0)
		{
			setupLast15Popup();
			parent.add(popup);

			// Let the world know!
			popup.show(parent.getFrame(), location.x, location.y);
		} else
			Jstreet.getToolkit().beep();
	}

	/**
	 * Get the list of addresses starting with the passed-in string. Search in the
	 * address book for the item it is sorted by. Search the last15 list as well
	 * by address, name and nickname. Return a tree map object with matches.
	 * Duplicates are removed and the items are sorted. Return null if nothing
	 * matched.
	 * 
	 * @param s
	 *            string to search for
	 * @return TreeMap of resulting EMailAddress objects, or null if no result
	 */
	public TreeMap getMatching(String s)
	{
		// An empty search string matches nothing and gives null rather than an empty map.
		if (s.length() == 0)
			return null;
		s = s.toUpperCase();

		// Comparer for sorting
		TreeMap map = new TreeMap(new Comparator()
		{
			public int compare(Object a, Object b)
			{
				return ((String) a).compareTo((String) b);
			}
		});

		// Place a placeholder entry; it is removed again before returning
		map.put("034598230", new EMailAddress());

		// Search in the last 15
		EMailAddress addr;
		for (int i = 0; i < last15.size(); i++)
		{
			addr = (EMailAddress) last15.elementAt(i);
			if (!map.containsValue(addr))
			{
				String a = addr.getAddress();
				// Matching is a case-insensitive prefix test. Each last-15 entry is keyed by the
				// first of address, name or nickname that matches, tried in that order.
				if (a.toUpperCase().startsWith(s))
					map.put(a, addr);
				else
				{
					a = addr.getName();
					if (a.toUpperCase().startsWith(s))
						map.put(a, addr);
					else
					{
						a = addr.getNickname();
						if (a.toUpperCase().startsWith(s))
							map.put(a, addr);
					}
				}
			}
		}

		// Search in the address book
		AddressBook book = Jstreet.addrbook;
		if (book != null)
		{
			int keyword = book.getSortType();
			int size = book.getSize();
			for (int i = 0; i < size; i++)
			{
				Address add = book.get(i);
				if (!map.containsValue(add))
				{
					String a = "";
					// Match on the field the book is sorted by
					switch (keyword)
					{
					case 0:
						a = add.nickname;
						break;
					case 1:
						a = add.fullname;
						break;
					case 2:
						a = add.email;
						break;
					case 3:
						a = add.org;
						break;
					}
					if (a.toUpperCase().startsWith(s))
						map.put(a, add.getEMailAddress("To:"));
				}
			}
		}

		// Return the resulting values
		map.remove("034598230");
		if (map.size() == 0)
			map = null;
		return map;
	}

	/**
	 * Display the menu corresponding to the passed in TextField. If the component
	 * does not already have the popupmenu associated with it, add the menu to
	 * it. (This is done so that only the individual TextField will have the
	 * menu.)
	 * 
	 * @param parent
	 *            component where the menu will go
	 * @param toField
	 *            textfield where the email address will go
	 * @param location
	 *            where to pop-up this menu
	 */
	public void show(TextComponent parent, TextComponent toField, Point location)
	{
		tofield = toField;
		compose = null;
		if (size() > 0)
		{
			setupLast15Popup();
			// The location is taken relative to the parent's container, not to the text component
			// itself.
			parent.add(popup);

			// Let the world know!
			popup.show(parent.getParent(), location.x, location.y);
		} else
			Jstreet.getToolkit().beep();
	}

	/**
	 * Setup the popup menu.
	 */
	public void setupLast15Popup()
	{

		// Create a popup
		popup = new PolarPopupMenu();

		// Append the list of items
		MenuItem menuitem;
		String address = rm.getString("address");
		for (int i = 0; i < last15.size(); i++)
		{
			menuitem = new PolarMenuItem(last15.elementAt(i).toString());
			menuitem.addActionListener(this);
			// The command is the "address" resource text followed by the list index.
			menuitem.setActionCommand(address + i);
			popup.add(menuitem);
		}
	}

	/**
	 * Handle the event from the popup menu.
	 */
	public void actionPerformed(ActionEvent e)
	{

		// Get the menu index
		if (e.getActionCommand().startsWith(rm.getString("address")))
		{
			String cmd = e.getActionCommand();
			// The index is read from the text after the first space. This works only when the
			// first space of the command comes right before the number.
			int index = Numbers.intValue(cmd.substring(cmd.indexOf(' ') + 1));

			// Add the address
			EMailAddress addr = (EMailAddress) last15.elementAt(index);
			if (compose != null)
				compose.addAddress(addr);
			else
			{
				StringBuffer text = new StringBuffer(tofield.getText());
				if (text.length() > 0)
				{
					// A comma separates the new address from existing text unless the text already
					// ends with one. For example, "a@x" becomes "a@x,b@y".
					if (text.charAt(text.length() - 1) != ',')
						text.append(',');
				}
				tofield.setText(text.append(addr).toString());
			}

			// Update the list
			update(addr);
			// The chosen address moves to the front and the file is rewritten straight away.
			save();
		}
	}

	/**
	 * Load the contents of the list file into memory.
	 */
	private void loadLast15()
	{
		last15 = new Vector(maxItems);
		BufferedReader in = null;
		try
		{
			String line;
			in = new BufferedReader(new FileReader(file));
			for (;;)
			{
				line = in.readLine();
				// Each line of the file becomes one address. save() writes the entries back in the
				// same one-per-line form.
				if (line != null)
					last15.addElement(new EMailAddress(line));
				else
					break;
			}
		} catch (FileNotFoundException error)
		{
			/* ignore and continue */ }
		catch (IOException x)
		{
			log.error("loadLast15 failed.", x);
		} finally
		{
			if (in != null)
				try
				{
					in.close();
				} catch (Exception ignored)
				{
					ignored.printStackTrace();
				}
		}
	}

	/**
	 * Update the list with the latest entry. Insert the entry or move the
	 * entry to the first of the list. Remove items over the maxItems limit from
	 * the list.
	 */
	private void update(EMailAddress addr)
	{

		// Insert the entry
		last15.removeElement(addr);
		last15.insertElementAt(addr, 0);
		// Drops entries from the end, so the least recently used go first and at most 15 remain.
		while (last15.size() > maxItems)
			last15.removeElementAt(last15.size() - 1);
	}

	/**
	 * Update the list with this address.
	 * 
	 * @param s
	 *            a String that represents the address
	 */
	public void update(String s)
	{
		EMailAddress[] a = Addresses.parseAddresses("To:", s);
		for (int i = 0; i < a.length; i++)
			update(a[i]);
		save();
	}

	/**
	 * Update the list with this AddressChoice.
	 * 
	 * @param choice
	 *            the AddresChoice containing addresses
	 */
	public void update(AddressChoice choice)
	{
		EMailAddress[] a = choice.getAddressArray();
		for (int i = 0; i < a.length; i++)
			update(a[i]);
		save();
	}

	/**
	 * Update the list with this addresses in the vector.
	 * 
	 * @param v
	 *            a Vector of EMailAddress objects
	 */
	public void update(Vector v)
	{
		for (int i = 0; i < v.size(); i++)
			update((EMailAddress) v.elementAt(i));
		save();
	}

	/**
	 * Save the list to its file. Overwrite the one there. (Not
	 * append!)
	 */
	private void save()
	{
		try
		{
			// The old file is deleted first so the list overwrites it rather than adding to it.
			if (file.exists())
				file.delete();
			BufferedWriter out = new BufferedWriter(new FileWriter(file));
			try
			{
				for (int i = 0; i < last15.size(); i++)
				{
					out.write(last15.elementAt(i).toString());
					out.newLine();
				}
			} finally
			{
				out.close();
			}
		} catch (IOException x)
		{
			log.error("save error " + x, x);
		}
	}

} // End of Last15 Class
