/*
 * Shows the messages of one server folder as a sortable, column-based list and passes selection
 * and key commands on to the owning preview window. load swaps in a folder and starts a background
 * thread running run. run reads the message count, gathers the messages through an
 * ImapMailboxCheck dialog and reads their headers ahead of time, then replaces the row array and
 * refreshes on the event thread. Every column built in defineColumns reads its row through
 * getMessage, which maps a display row to the msg array by getItemIndex, so msg and the sort order
 * must change together. close stops any load, closes the folder and saves the column layout.
 */
package dalviro.mailer;

import dalviro.mail.Imap4Exception;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Image;
import java.awt.Label;
import java.awt.PopupMenu;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.dratedor.NoteContainerCmds;
import org.dratedor.font.FontManager;
import org.dratedor.gui.ColumnListBase;
import org.dratedor.gui.Gui;
import org.dratedor.gui.ImageTools;
import org.dratedor.gui.MainMenu;
import org.dratedor.gui.SortableColumnList;
import org.dratedor.mail.EMailAddress;
import org.dratedor.server.MailTransferException;
import org.dratedor.server.ServerFolder;
import org.dratedor.server.ServerMessage;
import org.dratedor.util.AccountSettings;
import org.dratedor.util.RFC822Date;
import org.dratedor.util.ResourceManager;

public class ImapList extends SortableColumnList implements ItemListener, Runnable {

	private static Logger log = Logger.getLogger(ImapList.class.getName());

	private static final ResourceManager rm = ResourceManager.current();

	/**
	 * Shared by all instances; loadImages sets it only while it is still null, and the marked
	 * column shows it.
	 */
	private static Image marked;

	private ServerFolder mailbox;
	private Thread loadthread;

	private PreviewImapMail parent;
	/**
	 * -1 means no current message; run resets it on every reload, and removeItem resets it when
	 * the current row is deleted.
	 */
	private int currentMsg;
	private boolean spacebar;
	private PopupMenu messagePopup;
	/**
	 * Messages in the order the load produced them; display rows reach them only through
	 * getItemIndex. It starts empty, so getRowCount is 0 before the first load.
	 */
	private ServerMessage[] msg;
	private AccountSettings profile;
	private CharacterSets cs;
	private Label text;
	private NotesLabel notes;
	
	/** columns */
	private List<ColumnListBase.ColumnData> noteListColumns;
	/**
	 * Parallel lists holding one entry per column at the same index, passed together to
	 * loadColumnSettings and saveColumnSettings.
	 */
	private List<String>    columnNames;
	private List<String>	columnTitles;
	private List<Integer>	columnOrder;
	private List<Integer>	defaultWidth;

	ImapList(PreviewImapMail parent) {
		super(176);
		this.parent = parent;
		profile = AccountSettings.getCurrentInstance();
		// fix the fonts
		FontManager fontManager = FontManager.getInstance();
		setHeaderFont(fontManager.getFont(4));
		setListFont(fontManager.getFont(11));
		setHeaderBackgroundColor(fontManager.getColors(4).getBackground());
		setHeaderForegroundColor(fontManager.getColors(4).getForeground());
		setListBackgroundColor(fontManager.getColors(11).getBackground());
		setListForegroundColor(fontManager.getColors(11).getForeground());
		loadImages();
		// The columns must exist before loadColumnSettings applies the stored names, order and
		// widths to them.
		defineColumns();
		loadColumnSettings(noteListColumns,columnNames,columnTitles,columnOrder,defaultWidth);
		msg = new ServerMessage[0];
		cs = CharacterSets.getInstance();
		currentMsg = -1;
		addItemListener(this);
	}

	public void clearCurrentMsg() {
		currentMsg = -1;
	}

	
	public void close() {
		if ( loadthread != null ) {
			// The loader is stopped before the folder it reads from is closed.
			loadthread.stop();
			loadthread = null;
		}
		if ( mailbox != null ) {
			mailbox.close();
			mailbox = null;
		}
		saveColumnSettings(noteListColumns,columnNames,columnTitles,defaultWidth);
	}

	public boolean copyMessages(int[] msg, ServerFolder nbox) throws Imap4Exception {
		if ( mailbox != null ) {
			// Display rows are turned into server message ids before copying; for example, if
			// display row 0 sorts to a message with id 17, then 17 is sent.
			int[] msgNum = new int[msg.length];
			for (int i = 0; i < msg.length; i++) {
				msgNum[i] = getMessage(msg[i]).getMessageId();
			}

			try {
				return mailbox.copyMessages(msgNum, nbox);
			} 
			catch (java.io.IOException x) {
				// IOException is logged and reported as false, while Imap4Exception reaches the
				// caller.
				log.error("copyMessages failed",x);
				return false;
			}
		} 
		else {
			return false;
		}

	}

	
	private void defineColumns() {

		noteListColumns = new ArrayList<ColumnListBase.ColumnData>();
		columnNames = new ArrayList<String>();
		columnTitles = new ArrayList<String>();
		columnOrder = new ArrayList<Integer>();
		defaultWidth = new ArrayList<Integer>();
		/** marked */
		columnNames.add("PreviewMarked");
		columnTitles.add("M");
		columnOrder.add(0);
		defaultWidth.add(30);
		// getOrder gives marked rows 0 and unmarked rows 1, so sorting on this column puts marked
		// messages first.
		noteListColumns.add(new ColumnListBase.ImageColumn("M",32, 30) {
			protected Image getData(int row) {
				return ImapList.this.getMessage(row).isMarked() ? marked: null; 
			}
			
			protected int getOrder(int row) {
				return ImapList.this.getMessage(row).isMarked() ? 0: 1; 
			}
		});

		/** message number */
		columnNames.add("PreviewMsgId");
		columnTitles.add(rm.getString("msg"));
		columnOrder.add(1);
		defaultWidth.add(40);
		noteListColumns.add(new ColumnListBase.IntegerColumn(rm.getString("msg"),32, 40) {
			protected int getIntegerData(int row) {
				return ImapList.this.getMessage(row).getMessageId();
			}
		});
		/** Subject */
		columnNames.add("PreviewSubject");
		columnTitles.add(rm.getString("subject"));
		columnOrder.add(2);
		defaultWidth.add(100);
		noteListColumns.add(new ColumnListBase.StringColumn(rm.getString("subject"),32, 100) {
			protected String getData(int x) {
				Headers h = getMsgHeaders(x);
				if ( h != null ) {
					// A message whose headers cannot be read shows "--" in this column.
					return cs.isoTranslate(h.getSubject());
				} else {
						return "--";
				}
			}
			
			protected String getSortData(int x) {
				Headers h = getMsgHeaders(x);
				if ( h != null ) {
					return cs.isoTranslate(h.getSubject());
				} else {
						return "--";
				}
			}
			
			// When two subjects are equal, the rows are ordered by date. This relies on
			// getColumn(5) returning the date column, which is the sixth column added here.
			public int compareColumns(int row1, int row2) {
				/** compare 2 subjects */
				int compareValue =  getSortData(row1).compareTo(getSortData(row2));
				if ( compareValue == 0 ) { // if subjects equal, compare date
					ColumnListBase.ColumnData dateCol = getColumn(5);
					compareValue = dateCol.compareColumns(row1,row2);
				}
				return compareValue;
			}
		});
		
		/** From */
		columnNames.add("PreviewFrom");
		columnTitles.add(rm.getString("from"));
		columnOrder.add(3);
		defaultWidth.add(100);
		noteListColumns.add(new ColumnListBase.EMailAddressColumn(rm.getString("from"),32, 100) {
			protected EMailAddress getAddress(int x) {
				Headers h = getMsgHeaders(x);
				if ( h != null ) {
					return h.getFromAddress();
				}
				// An empty address is returned instead of null when the headers cannot be read.
				return new EMailAddress();
			}
		});
		/** To */
		columnNames.add("PreviewTo");
		columnTitles.add(rm.getString("to"));
		columnOrder.add(4);
		defaultWidth.add(100);
		noteListColumns.add(new ColumnListBase.EMailAddressColumn(rm.getString("to"),32, 100) {
			protected String getData(int x) {
				Headers h = getMsgHeaders(x);
				if ( h != null ) {
					return cs.isoTranslate(h.getTo());
				} else {
						return "--";
				}
			}
			
			protected EMailAddress getAddress(int x) {
				Headers h = getMsgHeaders(x);
				if ( h != null ) {
					EMailAddress[] a = h.getToAddresses();
					// Only the first recipient is used as the address, while getData shows the
					// full To header.
					if ( (a != null) && (a.length > 0) ) return a[0];
				}
				return new EMailAddress();
			}
		});
		/** date */
		columnNames.add("PreviewDate");
		columnTitles.add(rm.getString("date"));
		columnOrder.add(5);
		defaultWidth.add(95);
		noteListColumns.add(new ColumnListBase.DateColumn(rm.getString("date"),32, 95) {
			protected RFC822Date getData(int x) {
				Headers h = getMsgHeaders(x);
				if ( h != null ) {
					try {
						// A date that cannot be parsed falls back to a default-constructed
						// RFC822Date.
						return new RFC822Date(h.getDate());
					}
					catch (IllegalArgumentException ex) { 
						// invalid date format
					}
				}
				return new RFC822Date();
			}
		});
		/** size */
		columnNames.add("PreviewSize");
		columnTitles.add(rm.getString("size"));
		columnOrder.add(6);
		defaultWidth.add(50);
		noteListColumns.add(new ColumnListBase.IntegerColumn(rm.getString("size"),32, 50) {
			protected int getIntegerData(int row) {
				try {
					return getMessage(row).getSize();
				} 
				catch (java.io.IOException x2) {
				} 
				catch (MailTransferException x) {
				}
				// A size that cannot be fetched is shown as 0.
				return 0;
			}
		});
	}

	public void deselectAll() {
		// Row -1 clears the selection.
		select(-1, false, false);
	}


	public void focusGained(FocusEvent evt) {
		super.focusGained(evt);
		Object source = evt.getSource();
		// Tells the parent which component last had focus.
		if ( source instanceof Component ) parent.lastFocusWindow((Component)source);
	}

	public void focusLost(FocusEvent evt) {
		super.focusLost(evt);
	}

	ServerMessage getMessage(int x) {
		// A negative row, such as the -1 of no selection, gives null.
		if ( x < 0 ) {
			return null;
		} else {
			// x is a display position; getItemIndex maps it to an index in msg.
			return msg[getItemIndex(x)];
		}
	}

	Headers getMsgHeaders(int row) {
		try {
			return getMessage(row).getHeaders();
		} 
		catch (java.io.IOException x2) {
			// null lets the columns show their placeholder values.
			return null;
		} 
		catch (MailTransferException x) {
			return null;
		}
	}

	public int getRowCount() {
		return msg.length;
	}

	public Object getRowData(int row) {
		// Rows outside 0..msg.length-1 give null instead of an array error.
		if ( (row < msg.length) && (row >= 0) ) {
			return (Object)getMessage(row);
		} else {
			return null;
		}
	}

	public ServerMessage getSelectedMessage() {
		int num = getSelectedIndex();
		if ( num >= 0 ) {
			return getMessage(num);
		} else {
			return null;
		}
	}

	public void itemStateChanged(ItemEvent evt) {
        switch (evt.getStateChange()) {
        // Only this state change opens a message, and the item is the row number it refers to.
        case 534:
            Integer val = (Integer) evt.getItem();
            parent.displayMessage(getMessage(val.intValue()));
            break;
        default:
            break;
        }
    }
	public void keyPressed(KeyEvent e) {
		if (e.getKeyCode() == KeyEvent.VK_SPACE) spacebar = true;
		super.keyPressed(e);
	}

	public void keyReleased(KeyEvent e) {
		spacebar = false;
		if (log.isDebugEnabled()) log.debug("keyReleased("+e+")");
		boolean menuHandled = false;
		MainMenu menu = parent.getMainMenu();
		// Keystrokes with the menu shortcut modifier go to the main menu first. Only a keystroke
		// the menu does not handle is matched against the note commands.
		if (( menu != null ) 
			&& ((e.getModifiers() & NoteContainerCmds.MENU_SHORTCUT_KEY_MASK) == NoteContainerCmds.MENU_SHORTCUT_KEY_MASK)) {
			menuHandled = menu.processKeyEvent(e);
			if (log.isDebugEnabled()) log.debug("(NW) Shortcut key was"+(menuHandled?"":" not")+" handled by the menu.");
		}
		if (!menuHandled) {
			/*  Is the keystroke a note navigation cmd? */
			NoteContainerCmds cmd = NoteContainerCmds.determineCommand(e);
			if (cmd != null) {
				if (log.isDebugEnabled()) log.debug("Execute note command "+cmd);
				final PreviewImapMail myParent = parent;
				final NoteContainerCmds keyCommand = cmd;
				// The command runs on its own thread, so the key handler returns without waiting
				// for it.
				Thread thread = new Thread("Process key command") {
					public void run() {
						keyCommand.executeNoteCommand(myParent);
					}
				};
				thread.start();
			}
		}
		// The superclass still receives every key release, handled or not.
		super.keyReleased(e);
}

	public void keyTyped(KeyEvent e) {
		super.keyTyped(e);
	}

	public void load(ServerFolder mailbox, Label text, NotesLabel notes) throws Imap4Exception {
		// setMailbox closes the previous folder before the new load begins.
		setMailbox(mailbox);
		if ( loadthread != null ) {
			// A running load is stopped first, so two loaders do not both replace msg.
			loadthread.stop();
		}
		this.text = text;
		this.notes = notes;
		loadthread = new Thread(this, "IMapList.load");
		loadthread.start();
	}

	private synchronized void loadImages() {
		// Only the first call loads the image; every later instance reuses the static field.
		if (marked == null) marked = ImageTools.loadImage("cpath:/image/premark.gif", this);
	}

	protected void showPopup(MouseEvent evt, int row) {
		if ( messagePopup != null ) {
			// The mouse event is consumed only when a popup has been set.
			evt.consume();
			int x = evt.getX();
			int y = evt.getY();
			messagePopup.show(this, x, y);
		}
	}

	public void removeMessages(Label text, NotesLabel notes) throws IOException, MailTransferException {
		this.text = text;
		this.notes = notes;
		// Reloads on the calling thread, unlike load, and returns once run has finished; run
		// catches and reports its own errors.
		run();
	}
	public void setMessagePopup(PopupMenu messagePopup) {
		this.messagePopup = messagePopup;
	}

	public void setMailbox(ServerFolder mailbox) {
		if ( this.mailbox != null ) this.mailbox.close();
		this.mailbox = mailbox;
	}

	public void updateMessages(NotesLabel notes) {
		// Shows how many rows are currently loaded.
		notes.setText(msg.length);
	}

	// number of messages has decreased
	public void removeItem(int val) {
		ServerMessage msg = getMessage(val);
		try {
			// Deletes the message on the server; its row stays in msg and is only repainted.
			msg.delete();
			if (val == currentMsg) currentMsg = -1;
			repaint();
		}
		catch (MailTransferException x) {
		} 
		catch (java.io.IOException x) {
		}
	}

	public void setMarked(int val, boolean flag) {

		getMessage(val).setMarked(flag);
		repaint(val);
	}

	public void run() {

		try {
			text.setText(rm.getString("reading.msg.list"));
			currentMsg = -1;
			if (mailbox != null) {
				try {
					// Clears the selection and the rows first, so the list shows nothing while the
					// new messages are being read.
					select(-1, false, false);
					msg = new ServerMessage[0];
					int msgs = mailbox.getMessageCount();
					notes.setText(msgs);
					ServerMessage[] cm = null;
					if (msgs > 0) {
						// The dialog gathers the messages for the given count; if it returns null,
						// the empty array is used instead.
						ImapMailboxCheck check = new ImapMailboxCheck(Gui.getFrame(this), mailbox, msgs);
						cm = check.getMessages();
					}
					// rows is empty when the folder has no messages or when the check returned
					// null.
					final ServerMessage[] rows = (cm != null) ? cm : msg;
					// The headers are read here, before the rows show, so painting sends no
					// commands on the session that retrieve, delete and print use meanwhile.
					for (int i = 0; i < rows.length; i++) {
						try {
							rows[i].getHeaders();
						} catch (IOException | MailTransferException x) {
							// shown as "--", as getMsgHeaders does
						}
					}
					// The rows and their order change together on the event thread, so a paint
					// never meets the new messages with the old order.
					EventQueue.invokeAndWait(new Runnable() {
						public void run() {
							msg = rows;
							refresh();
						}
					});
					// The status text depends on whether any rows were loaded.
					text.setText(rm.getString((msg.length > 0) ? "msgs.loaded" : "no.msgs.loaded"));
				} catch (MailTransferException x) {
					log.error("run caught "+x, x);
				}
			}
		} catch (Exception x) {
			// Any other failure, including an interrupted invokeAndWait, shows the
			// folder-not-opened message.
			String errMsg = rm.getString("folder.not.opened");
			log.error("run "+errMsg, x);
			text.setText(errMsg);
		}
		// The menu is enabled again after every run, whether it succeeded or failed.
		parent.enableMenu(true);
	}
}
