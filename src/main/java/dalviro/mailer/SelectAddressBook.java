/*
 * Lists the address books that AddrBook.loadAddressBookVector puts into bvector and lets the user
 * pick or delete one. List index i always names bvector element i: both are filled in the same
 * order and delete removes the same index from each. OK, Enter on OK or Delete, or an action from
 * the list itself stores the chosen book's file name in bookName and disposes; Cancel or closing
 * the window leaves bookName null. setupDialog ends with show, so constructing the dialog also
 * displays it.
 */
package dalviro.mailer;

import java.awt.AWTEvent;
import java.awt.Button;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Vector;

import org.dratedor.MailerFrame;
import org.dratedor.dialogs.OKDialog;
import org.dratedor.dialogs.YesNoDialog;
import org.dratedor.gui.ChoiceList;
import org.dratedor.gui.Gui;
import org.dratedor.gui.PBMDialog;
import org.dratedor.util.ResourceManager;

public class SelectAddressBook
extends PBMDialog
implements KeyListener, ActionListener {

  /** Internationalization support. */
  private static final ResourceManager rm = ResourceManager.current();

	private boolean keyPressed;
	private MailerFrame Jstreet;
	private Frame frame;
	private Button okButton;
	private Button cancelButton;
	private Button deleteButton;
	/**
	 * Null until a selection is confirmed; getName returns it, which also replaces the name
	 * Component.getName would give.
	 */
	private String bookName;
	private ChoiceList list;
  /**
   * Holds AddressBook objects parallel to the list entries.
   */
  private Vector bvector;

	public SelectAddressBook(Frame frame, MailerFrame Jstreet) {
		super(frame, true);
        setTitle(rm.getString("open.addr.book"));
		this.frame = frame;
		this.Jstreet = Jstreet;
        bvector = new Vector();
        AddrBook.loadAddressBookVector(bvector);
		setupDialog(rm);
	}

	public void setupDialog(ResourceManager rm) {

		GridBagLayout grid = new GridBagLayout();

		// 4 rows and 7 columns; row 0 and column 6 carry the weight, and the list fills row 0
		// across all 7 columns, so resizing mostly grows the list.
		int[] rowHeights = { 150, 5, 20, 5 };
		int[] columnWidths = { 5, 60, 5, 60, 150, 60, 5 };
		double[] rowWeights = { 10.0, 0.0, 0.0, 0.1 };
		double[] columnWeights = { 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 10.0 };

		grid.rowHeights = rowHeights;
		grid.columnWidths = columnWidths;
		grid.rowWeights = rowWeights;
		grid.columnWeights = columnWeights;
		GridBagConstraints con = new GridBagConstraints();

		list = new ChoiceList(4,2);
		list.addActionListener(this);
		add(list.getComponent());
		jstreet.reset(con);
		con.gridx = 0;
		con.gridy = 0;
		con.gridwidth = 7;
		grid.setConstraints(list.getComponent(), con);

        for (int i=0; i < bvector.size(); i++)
            list.add(((AddressBook)bvector.elementAt(i)).getTitle());
        // Preselects the first book so OK works at once; with no books nothing is selected and OK
        // shows the no-selection notice.
        if (list.getItemCount() > 0) list.select(0);

		okButton = new Button(rm.getString("ok"));
		okButton.addActionListener(this);
		okButton.addKeyListener(this);
		add(okButton);
		jstreet.reset(con);
		con.gridx = 1;
		con.gridy = 2;
		grid.setConstraints(okButton, con);

		cancelButton = new Button(rm.getString("cancel"));
		cancelButton.addActionListener(this);
		cancelButton.addKeyListener(this);
		add(cancelButton);
		jstreet.reset(con);
		con.gridx = 3;
		con.gridy = 2;
		grid.setConstraints(cancelButton, con);

		deleteButton = new Button(rm.getString("delete"));
		deleteButton.addActionListener(this);
		deleteButton.addKeyListener(this);
		add(deleteButton);
		jstreet.reset(con);
		con.gridx = 5;
		con.gridy = 2;
		grid.setConstraints(deleteButton, con);

		setLayout(grid);
		pack();
        Gui.centerDialog(this, frame);
		enableEvents(AWTEvent.WINDOW_EVENT_MASK);
		show();
	}

    public String getName() {
        return bookName;
    }

    /** Handle a key pressed event. */
	public void keyPressed(KeyEvent keyevent) {
		keyPressed = true;
	}

  	/** Handle a key released event. */
    public void keyReleased(KeyEvent e) {
        // Enter on Cancel cancels; Enter on OK or Delete acts as OK. Unlike the press flag in
        // RouteMessages, keyPressed is cleared on every release here, Enter or not.
        if (keyPressed && e.getKeyCode() == KeyEvent.VK_ENTER) {
            Object evt = okButton;
            if (e.getSource() == cancelButton) {
                evt = cancelButton;
            }
            ActionEvent ae = new ActionEvent(evt, ActionEvent.ACTION_PERFORMED, ""); 
            actionPerformed(ae);
        }
        keyPressed = false;
    }

  	/** Unused implementation of KeyListener method. */
    public void keyTyped(KeyEvent keyevent) {
    }

  	/** Implementation of ActionListener. */
	public void actionPerformed(ActionEvent e) {
		// An action from the list component is handled the same as OK.
		if (e.getSource() == okButton || e.getSource() == list.getComponent()) {
             int item = list.getSelectedIndex();
            if (item >= 0) {
                // Stores the file name rather than the title shown in the list, and closes only
                // when something was selected.
                bookName = ((AddressBook)bvector.elementAt(item)).getFileName();
				dispose();
            }
            else {
                new OKDialog(frame, rm.getString("no.address.book.selected"));
            }
        }
		else if (e.getSource() == cancelButton) {
			dispose();
		}
        else if (e.getSource() == deleteButton) {
            int item = list.getSelectedIndex();
            if (item >= 0) {
                YesNoDialog msg = new YesNoDialog(frame, rm.getString("delete.selected.addr.book"));
                if (msg.isYes())  {
                    // After confirmation the file is deleted if it exists, then the entry is
                    // removed from bvector and the list at the same index so they stay aligned.
                    File file = new File(((AddressBook)bvector.elementAt(item)).getFileName());
                    if (file.exists())  file.delete();
                    bvector.removeElementAt(item);
                    list.remove(item);
            }
            }
            else {
                new OKDialog(frame, rm.getString("no.address.book.selected"));
            }
        }
	}

  	/** Handle the window closing event. */
    public void processWindowEvent(WindowEvent evt) {
		// Closing disposes without touching bookName.
		if (evt.getID() == WindowEvent.WINDOW_CLOSING) {
			dispose();
		}
		else {
			super.processWindowEvent(evt);
		}
    }

}
