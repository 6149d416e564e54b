/*
 * Collects addressees and a note, then routes every message selected in the NoteList under the
 * account's default persona. The constructor first checks for a default persona; without one it
 * shows a notice and disposes, building no controls. Send now or Send later validates the
 * addressees, records them in Last15, disables the editing controls and starts a thread whose run
 * calls routeMessages and then disposes the dialog. The routing flag is shared between the event
 * thread and that worker: Cancel clears it after confirmation, and the loop checks it after each
 * message, so a halt takes effect between messages.
 */
package dalviro.mailer;

import java.awt.AWTEvent;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.TextComponent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.dratedor.MailerFrame;
import org.dratedor.dialogs.OKDialog;
import org.dratedor.dialogs.YesNoDialog;
import org.dratedor.gui.Gui;
import org.dratedor.gui.PBMDialog;
import org.dratedor.gui.PBMTextArea;
import org.dratedor.mail.Message;
import org.dratedor.mail.RouteMessage;
import org.dratedor.util.AccountSettings;
import org.dratedor.util.ResourceManager;

/**
  * <code>RouteMessages</code> presents a GUI dialog in which users enter the addressees
  * and a brief note for routing the selected messages under the default persona.
  *
  * @see NoteList
  */
public class RouteMessages
	extends PBMDialog
	implements KeyListener, ItemListener, ActionListener, Runnable {


	/**
	 * Static so that the static checkAddresses can log, as well as run.
	 */
	private static Logger log = Logger.getLogger(RouteMessages.class.getName());

	/** Internationalization support. */
	private static final ResourceManager rm = ResourceManager.current();

	/**
	 * sendStyle holds one of these two values; routeMessages passes sendStyle != SENDNOW to
	 * RouteMessage.routeMessage, so only SENDNOW gives false.
	 */
	static final int SENDNOW = 0;
	static final int SENDLATER = 1;

    private MailerFrame parent;
    private Frame frame;
    private Panel panel;
    private int sendStyle;
    private AddrTool addrtool;

	private Button addrButton;
	private Button toolButton;
    private Button okButton;
    private Button okLaterButton;
	private Button last15Button;
    private Button cancelButton;
    private boolean ret_code;
    /**
     * True from the moment a send starts until routeMessages finishes or Cancel confirms a halt;
     * read by the routing thread between messages and by Cancel to choose between halting and
     * closing.
     */
    private boolean routing;
    private NoteList notelist;
	private PBMTextArea toField;
	private PBMTextArea noteField;
	private Checkbox checkWordWrap;
	private Button wordWrapButton;
	/**
	 * Column offset taken from the account profile and replaced through the word-wrap value
	 * dialog; passed to routing only while checkWordWrap is ticked, otherwise -1 is passed.
	 */
	private int wordWrapValue;

	private Label textLabel;
    /**
     * Messages selected in the note list when the dialog was built; routed in array order.
     */
    private Message[] note;
    private FolderItem fitem;
    private AccountSettings profile;
	
    /**
     * Set on any key press over a registered component, so keyReleased acts only on a release that
     * followed a press.
     */
    private boolean keyPressed;

	public RouteMessages(Frame frame, MailerFrame parent, NoteList notelist) {
        super(frame, false);
        setTitle(rm.getString("route.selected.msgs"));
		this.frame = frame;
        this.notelist = notelist;
        this.fitem = notelist.getCurrentFolder();
        profile = AccountSettings.getCurrentInstance();
        
        // Verify that the current account has a persona.
        Persona persona = Persona.getDefaultPersona(profile);
        if (persona != null) {
            this.parent = parent;
            // Captured only when a persona exists; in the other branch note and parent stay null
            // and no controls are built, so nothing can start routing.
            this.note = notelist.getSelectedItems();
            wordWrapValue = profile.getWordWrapOffset();
            setupDialog();
            show();
        }
        else {
            new OKDialog(frame, rm.getString("no.default.persona"));
            dispose();
        }
	}

	public void setupDialog() {
		GridBagLayout grid = new GridBagLayout();
		// 22 rows and 8 columns; only row 16 and column 6 carry weight, so extra space goes there.
		// Row 16 lies inside noteField's span (rows 9 to 16) and column 6 inside both text areas'
		// span (columns 3 to 6), so resizing grows the note area in height and both text areas in
		// width, while the zero-weight rows keep the buttons at their set heights.
		int[] rowHeights = { 5, 20, 5, 20, 5, 20, 5, 20, 10, 20, 20, 5, 20, 5, 20, 5, 20, 5, 20, 5, 20, 5 };
		int[] columnWidths = { 5, 80, 5, 80, 5, 80, 200, 5 };
		double[] rowWeights = { 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 10.0, 0.0, 0.0, 0.0, 0.0, 0.0 };
		double[] columnWeights = { 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 10.0, 0.0 };

		grid.rowHeights = rowHeights;
		grid.columnWidths = columnWidths;
		grid.rowWeights = rowWeights;
		grid.columnWeights = columnWeights;
		// A single constraints object is reused for every component; GridBagLayout.setConstraints
		// stores a copy, so changing con afterwards does not move components already placed.
		GridBagConstraints con = new GridBagConstraints();

		Label label = new Label(rm.getString("addressees"), Label.RIGHT);
		add(label);
		jstreet.reset(con);
		con.gridx = 1;
		con.gridy = 1;
		grid.setConstraints(label, con);

		// Of the two text areas only this one gets the dialog as key listener, so Enter here
		// triggers address validation in keyReleased, while Enter in noteField is left to the text
		// area.
		toField = new PBMTextArea("", 1, 1, TextArea.SCROLLBARS_VERTICAL_ONLY);
		toField.addKeyListener(this);
		add(toField);
		jstreet.reset(con);
		con.gridx = 3;
		con.gridy = 1;
		con.gridwidth = 4;
		con.gridheight = 7;
		grid.setConstraints(toField, con);

		last15Button = new Button(rm.getString("last15"));
		last15Button.addActionListener(this);
		last15Button.addKeyListener(this);
		add(last15Button);
		jstreet.reset(con);
		con.gridx = 1;
		con.gridy = 3;
		grid.setConstraints(last15Button, con);

		toolButton = new Button(rm.getString("address.tool"));
		toolButton.addActionListener(this);
		toolButton.addKeyListener(this);
		add(toolButton);
		jstreet.reset(con);
		con.gridx = 1;
		con.gridy = 5;
		grid.setConstraints(toolButton, con);

		addrButton = new Button(rm.getString("address.book"));
		addrButton.addActionListener(this);
		addrButton.addKeyListener(this);
		add(addrButton);
		jstreet.reset(con);
		con.gridx = 1;
		con.gridy = 7;
		grid.setConstraints(addrButton, con);

		// This label and the one on row 10 stack as a two-line caption beside noteField, which
		// starts on row 9.
		label = new Label(rm.getString("notes.to"), Label.RIGHT);
		add(label);
		jstreet.reset(con);
		con.gridx = 1;
		con.gridy = 9;
		grid.setConstraints(label, con);

		label = new Label(rm.getString("addressees"), Label.RIGHT);
		add(label);
		jstreet.reset(con);
		con.gridx = 1;
		con.gridy = 10;
		grid.setConstraints(label, con);

		checkWordWrap = new Checkbox(rm.getString("word.wrap"), profile.isWordWrap());
		checkWordWrap.addItemListener(this);
		add(checkWordWrap);
		jstreet.reset(con);
		con.gridx = 1;
		con.gridy = 12;
		grid.setConstraints(checkWordWrap, con);

		wordWrapButton = new Button(rm.getString("word.wrap.value"));
		// The value button starts enabled only when word wrap is on; itemStateChanged keeps it in
		// step with the checkbox afterwards.
		wordWrapButton.setEnabled(checkWordWrap.getState());
		wordWrapButton.addActionListener(this);
		wordWrapButton.addKeyListener(this);
		add(wordWrapButton);
		jstreet.reset(con);
		con.gridx = 1;
		con.gridy = 14;
		grid.setConstraints(wordWrapButton, con);

		noteField = new PBMTextArea("", 1, 1, TextArea.SCROLLBARS_VERTICAL_ONLY);
		add(noteField);
		jstreet.reset(con);
		con.gridx = 3;
		con.gridy = 9;
		con.gridwidth = 4;
		con.gridheight = 8;
		grid.setConstraints(noteField, con);

		// Empty status line spanning columns 1 to 6, filled with progress and result text by
		// routeMessages and with the halt notice by Cancel.
		textLabel = new Label("");
		add(textLabel);
		jstreet.reset(con);
		con.gridx = 1;
		con.gridy = 18;
		con.gridwidth = 6;
		grid.setConstraints(textLabel, con);

		okLaterButton = new Button(rm.getString("send.later"));
		okLaterButton.addActionListener(this);
		okLaterButton.addKeyListener(this);
		add(okLaterButton);
		jstreet.reset(con);
		con.gridx = 1;
		con.gridy = 20;
		grid.setConstraints(okLaterButton, con);

		okButton = new Button(rm.getString("send.now"));
		okButton.addActionListener(this);
		okButton.addKeyListener(this);
		add(okButton);
		jstreet.reset(con);
		con.gridx = 3;
		con.gridy = 20;
		grid.setConstraints(okButton, con);

		cancelButton = new Button(rm.getString("cancel"));
		cancelButton.addActionListener(this);
		cancelButton.addKeyListener(this);
		add(cancelButton);
		jstreet.reset(con);
		con.gridx = 5;
		con.gridy = 20;
		grid.setConstraints(cancelButton, con);

		setLayout(grid);
		pack();
        Gui.centerDialog(this, frame);
		// Enabling window events is what delivers WINDOW_CLOSING to processWindowEvent without a
		// registered WindowListener.
		enableEvents(AWTEvent.WINDOW_EVENT_MASK);
	}

    public void keyPressed(KeyEvent keyevent) {
       keyPressed = true;
    }

  	/** Handle a key released event. */
    public void keyReleased(KeyEvent e) {
        if (keyPressed) {
            // Enter in the addressees area validates and rewrites the addresses in place instead
            // of sending.
            if (e.getSource() == toField && e.getKeyCode() == KeyEvent.VK_ENTER) {
                checkAddresses(toField, frame, parent);
            }
            else if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                // Enter on any other registered component except Cancel, Send later and the
                // word-wrap button is handled as Send now.
                Object evt = okButton;
                if (e.getSource() == cancelButton) {
                    evt = cancelButton;
                }
                else if (e.getSource() == okLaterButton) {
                    evt = okLaterButton;
                }
                else if (e.getSource() == wordWrapButton) {
                    evt = wordWrapButton;
                }
                // Dispatched through actionPerformed with the chosen source, so the key path runs
                // the same validation and thread start as a click.
                ActionEvent ae = new ActionEvent(evt, ActionEvent.ACTION_PERFORMED, ""); 
                actionPerformed(ae);
            }
            keyPressed = false;
        }
    }

  	/** Unused implementation of KeyListener method. */
    public void keyTyped(KeyEvent keyevent) {
    }

    /**
     * Runs on the thread started by actionPerformed. An IOException from routing is logged, and
     * the dialog is disposed after routing completes, halts or ends with that exception.
     */
    public void run() {
        try {
            routeMessages();
        } catch (IOException x) {
            log.error("run error " + x, x);
        }
		dispose();
    }

	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == okButton || e.getSource() == okLaterButton) {
            if (e.getSource() == okLaterButton) {
                sendStyle = SENDLATER;
            }
            else {
                sendStyle = SENDNOW;
            }
			if (auditValues()) {
				// Runs after auditValues, so the text stored in Last15 is the validated string
				// that checkAddresses wrote back into toField.
				final Last15 last15 = new Last15(parent);
				last15.update(toField.getText());
                // routing is set before the thread starts so a Cancel pressed at once finds a send
                // in progress; disabling the fields keeps them from being edited while the worker
                // reads toField and noteField for each message, and Cancel stays enabled so
                // routing can be halted.
                routing = true;
                enableDialog(false);
                new Thread(this, "RouteMessage.actionPerformed").start();
			}
		}
		else if (e.getSource() == cancelButton) {
            if (routing) {
                // Clearing routing does not interrupt the current RouteMessage call; the loop
                // stops after it returns.
                YesNoDialog msg = new YesNoDialog(frame, rm.getString("halt.msg.routing"));
                if (msg.isYes()) {
                    routing = false;
                    textLabel.setText(rm.getString("route.halt.req"));
                }
            }
            else {
                // With no send in progress Cancel simply closes the dialog.
                dispose();
            }
		}
		else if (e.getSource() == toolButton) {
			// An AddrTool still marked active is brought forward instead of opening a second one;
			// a new tool is given toField, which is made read-only first.
			if (addrtool != null && addrtool.active) {
				addrtool.toFront();
				addrtool.requestFocus();
			}
			else {
				toField.setEditable(false);
				addrtool = new AddrTool(frame, parent, toField);
			}
		}
		else if (e.getSource() == addrButton) {
			jstreet.getInstance().openAddressBook(toField);
		}
		else if (e.getSource() == last15Button) {
			final Last15 last15 = new Last15(parent);
			// The list pops up at the button's position only if it holds at least one entry; with
			// an empty Last15 the button does nothing.
			if (last15.size() > 0) {
				last15.show(toField, toField, last15Button.getLocation());
			}
		}
		else if (e.getSource() == wordWrapButton) {
			WordWrapValue wrapval = new WordWrapValue(parent, wordWrapValue);
			wrapval.show();
			// Read back after show returns; the dialog starts from the current value.
			wordWrapValue = wrapval.getValue();
		}
	}

	/** Implementation of ItemListener interface. */
	public void itemStateChanged(ItemEvent e) {
		if (e.getSource() == checkWordWrap) {
			wordWrapButton.setEnabled(checkWordWrap.getState());
		}
	}

    /**
     * Toggles the addressees and note fields, the Address book button and both send buttons;
     * Cancel, Address tool, Last 15 and the word-wrap controls are not changed.
     */
    private void enableDialog(boolean val) {
        toField.setEnabled(val);
        addrButton.setEnabled(val);
        noteField.setEnabled(val);
        okButton.setEnabled(val);
        okLaterButton.setEnabled(val);
    }

    public void processWindowEvent(WindowEvent evt) {
        // Closing the window disposes at once, without the confirmation Cancel asks for while
        // routing.
        if (evt.getID() == WindowEvent.WINDOW_CLOSING){
            dispose();
		}
        else {
            super.processWindowEvent(evt);
		}
    }

	/** Check the data input; returns false if anything is missing or invalid. */
	public boolean auditValues() {
		// Empty addressees show a prompt and skip validation; otherwise checkAddresses decides,
		// and it may rewrite toField.
		boolean ret_code = true;

		if (ret_code && toField.getText().length() == 0) {
			new OKDialog(frame, rm.getString("enter.msg.addresses"));
			ret_code = false;
		}
        else if (!checkAddresses(toField, frame, parent)) {
            ret_code = false;
        }
		return ret_code;
	}

	/** This method performs the actual routing of mail messages. */
	public void routeMessages() throws IOException {
		// Example: checkbox ticked with wordWrapValue 72 passes 72 for every message; unticked
		// passes -1. The state is read once, so toggling the checkbox during a run does not change
		// that run.
		final int wordWrap = checkWordWrap.getState() ? wordWrapValue : -1;
        // The default persona is looked up again here, and its signature is set to empty before it
        // is handed to each routeMessage call.
        Persona persona = Persona.getDefaultPersona(AccountSettings.getCurrentInstance());
        persona.setSignature("");

        for (int index = 0; index < note.length; index++) {
            // Progress text: with three messages the second pass shows the routing.msg.n text, 2,
            // the of.bracketed text, 3 and "]...".
            textLabel.setText(rm.getString("routing.msg.n") + (index + 1) + 
                rm.getString("of.bracketed") + note.length + "]...");
            RouteMessage.routeMessage(parent, note[index], persona, toField.getText(), 
                noteField.getText(), sendStyle != SENDNOW, wordWrap);
            // The flag is checked after each message, so a halt requested during message k still
            // lets message k finish and skips the rest.
            if (!routing) {
                break;
            }
		}
        // Reports done or halted depending on whether Cancel cleared the flag.
        if (routing) {
            textLabel.setText(rm.getString("routing.done"));
        }
        else {
            textLabel.setText(rm.getString("routing.halted"));
        }
		// Re-enables the controls and clears the flag; run disposes the dialog right after this
		// returns.
		enableDialog(true);
        routing = false;
	}


	/** This method checks the addresses entered in the addressees field.
	 * If they validate, the field text is replaced with the validated
	 * address string and the caret is moved to its end.
	 *
	 * @param			toField	Text field area containing the addresses to check
	 * @param			frame	Parent frame for any dialogs shown
	 * @param			parent	Main window frame of MailerFrame
	 * @return			true if the addresses are valid
	 */
	public static boolean checkAddresses(final TextComponent toField, final Frame frame, final MailerFrame parent) {
		// Static so keyReleased and auditValues share it. Addresses are validated as a To: list;
		// on success the field is rewritten with the validated string and the caret placed after
		// its last character, for example at 23 for a 23-character result. On failure the field is
		// left as typed.
		String addr = toField.getText();
        if (log.isDebugEnabled())  log.debug("checkAddresses(): validate " + addr);
        final AddressValidation av = new AddressValidation(frame, parent);
        final boolean valid = av.validateAddresses("To:", addr, true);
        if (valid) {
            addr = av.getValidatedAsString();
            if (log.isDebugEnabled())  log.debug("checkAddresses(): validated " + addr);
            toField.setText(addr);
            toField.addNotify();
            toField.setCaretPosition(addr.length());
        }
		return valid;
	}
}
