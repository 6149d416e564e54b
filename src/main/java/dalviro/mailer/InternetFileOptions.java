/*
 * Shows a dialog that edits four integer settings of an InternetDownload: FTP port, HTTP port,
 * connect time and idle time. The fields start with the values read from the download object's
 * getters. OK runs checkFields, and only when every value is in range does it write all four
 * values back and close the dialog. Cancel or closing the window disposes the dialog without
 * changing the download object. Releasing Enter on a button acts like clicking it.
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

import org.dratedor.MailerFrame;
import org.dratedor.dialogs.OKDialog;
import org.dratedor.gui.Gui;
import org.dratedor.gui.PBMDialog;
import org.dratedor.gui.TextFieldInt;
import org.dratedor.util.Numbers;
import org.dratedor.util.ResourceManager;

/**
 *  Settings for Internet download functions.
 */
public class InternetFileOptions
	extends PBMDialog
	implements KeyListener, ActionListener
{
	private static final ResourceManager rm = ResourceManager.current();
	private boolean ret_code;

	/**
	 * Used here only for reset, which clears the shared constraints object before each component
	 * is placed.
	 */
	private MailerFrame Jstreet;
	/**
	 * Owner of the error dialogs from checkFields and the frame the dialog is centered on.
	 */
	private Frame parentFrame;

	/**
	 * Source of the initial field values, and the target of the edited values once OK passes
	 * validation.
	 */
	private InternetDownload download;

	private Button okButton, cancelButton;

	private TextFieldInt ftpField;
	private TextFieldInt httpField;
	private TextFieldInt idleField;
	private TextFieldInt connectField;

	/**
	 *  Constructor
	 *
	 */
	InternetFileOptions(MailerFrame Jstreet, Frame parent, InternetDownload dload)
	{
		super(parent, true);
		parentFrame = parent;
		this.Jstreet = Jstreet;
		download = dload;
		this.setTitle(rm.getString("ifile.options"));

		// Runs after download is assigned, because setupDialog reads the current values from its
		// getters.
		setupDialog();
	}

	/**
	 *  Setup the dialog components
	 */
	public void setupDialog()
	{
		GridBagLayout grid = new GridBagLayout();
		// Content sits on odd rows 1 to 9, with spacer rows between them; labels go in column 1
		// and fields or buttons in column 3.
		int[] rowHeights = {5, 20, 5, 20, 5, 20, 5, 20, 10, 20, 5};
		int[] columnWidths = {5,80,5,80, 60};
		double[] rowWeights = {0.,0.,0.,0.,0.,0.,0.,0.,0.};
		double[] columnWeights = {0.,0.,0.,0.,0.,0.,0.,0.};
		grid.rowHeights = rowHeights;
		grid.columnWidths = columnWidths;
		grid.rowWeights = rowWeights;
		grid.columnWeights = columnWeights;
		GridBagConstraints con = new GridBagConstraints();

		Label label = new Label(rm.getString("ftp.port"), Label.RIGHT);
		add(label);
		// Clears the values left from the previous component; GridBagLayout keeps its own copy of
		// each constraints object, so reusing con is fine.
		Jstreet.reset(con);
		con.gridx = 1; con.gridy = 1;
		grid.setConstraints(label, con);

		ftpField = new TextFieldInt(download.getFtpPort());
		add(ftpField);
		Jstreet.reset(con);
		con.gridx = 3; con.gridy = 1;
		grid.setConstraints(ftpField, con);

		label = new Label(rm.getString("http.port"), Label.RIGHT);
		add(label);
		Jstreet.reset(con);
		con.gridx = 1; con.gridy = 3;
		grid.setConstraints(label, con);

		httpField = new TextFieldInt(download.getHttpPort());
		add(httpField);
		Jstreet.reset(con);
		con.gridx = 3; con.gridy = 3;
		grid.setConstraints(httpField, con);

		label = new Label(rm.getString("connect.time"), Label.RIGHT);
		add(label);
		Jstreet.reset(con);
		con.gridx = 1; con.gridy = 5;
		grid.setConstraints(label, con);

		connectField = new TextFieldInt(download.getConnectTime());
		add(connectField);
		Jstreet.reset(con);
		con.gridx = 3; con.gridy = 5;
		grid.setConstraints(connectField, con);

		label = new Label(rm.getString("idle.time"), Label.RIGHT);
		add(label);
		Jstreet.reset(con);
		con.gridx = 1; con.gridy = 7;
		grid.setConstraints(label, con);

		idleField = new TextFieldInt(download.getIdleTime());
		add(idleField);
		Jstreet.reset(con);
		con.gridx = 3; con.gridy = 7;
		grid.setConstraints(idleField, con);

		okButton = new Button(rm.getString("ok"));
		okButton.addActionListener(this);
		// The key listener lets Enter on a focused button trigger its action through keyReleased.
		okButton.addKeyListener(this);
		add(okButton);
		Jstreet.reset(con);
		con.gridx = 1; con.gridy = 9;
		grid.setConstraints(okButton, con);

		cancelButton = new Button(rm.getString("cancel"));
		cancelButton.addActionListener(this);
		cancelButton.addKeyListener(this);
		add(cancelButton);
		Jstreet.reset(con);
		con.gridx = 3; con.gridy = 9;
		grid.setConstraints(cancelButton, con);

		setLayout(grid);
		pack();
		setResizable(false);
		Gui.centerDialog(this, parentFrame);
		// Makes processWindowEvent receive the window-closing event.
		enableEvents(AWTEvent.WINDOW_EVENT_MASK);
	}

	/**
	 * Set on any key press and cleared on every release, so a release is acted on only when a
	 * press was seen on a listened component first.
	 */
	private boolean keyPressed;

	/**	Key pressed */
	public void keyPressed(KeyEvent keyevent) {
		keyPressed = true;
	}	

	/**	Key released	*/
	public void keyReleased(KeyEvent e)
	{
		if (keyPressed)	{
			if (e.getKeyCode() == KeyEvent.VK_ENTER) {
				Object evt = okButton;
				// Enter on Cancel cancels; Enter on any other listened component, which here is
				// only OK, counts as OK.
				if (e.getSource() == cancelButton)	{
					evt = cancelButton;
				}
				ActionEvent ae =
					new ActionEvent(evt, ActionEvent.ACTION_PERFORMED, "");
				actionPerformed(ae);
			}
		}
		keyPressed = false;
	}

	/**	Key typed	*/
	public void keyTyped(KeyEvent keyevent) {}
	
	/**	Action performed	*/
	public void actionPerformed(ActionEvent e)
	{
		if (e.getSource() == okButton) {
			// If a value is invalid, the dialog stays open and focus moves to the offending field.
			if (checkFields()) {
				download.setFtpPort(Numbers.intValue(ftpField.getText()));
				download.setHttpPort(Numbers.intValue(httpField.getText()));
				download.setConnectTime(Numbers.intValue(connectField.getText()));
				download.setIdleTime(Numbers.intValue(idleField.getText()));
				dispose();
			}
		} else if (e.getSource() == cancelButton) {
			dispose();
		}
	}

	/** When a window event occurs, shut down if it is a window closing */
	public void processWindowEvent(WindowEvent evt) {				
		// Closing the window discards edits, the same as Cancel.
		if (evt.getID() == WindowEvent.WINDOW_CLOSING) {
			dispose();
		} else {
			super.processWindowEvent(evt);
		}
	}

	/**
	 *  Check entry fields
	 */
	public boolean checkFields()
	{
		// Fields are checked in order and checking stops at the first failure, so only one message
		// appears. Ports must be 0 to 10000 and times 30 to 1000, bounds included. For example, a
		// connect time of 20 shows the connect.range message and focuses that field.
		boolean ret_code = true;
		int val = ftpField.getInt();
		if ((val < 0) || (val > 10000)) {
			new OKDialog(parentFrame, rm.getString("ftp.port.range"));
			ftpField.requestFocus();
			ret_code = false;
		}
		if (ret_code) {
			val = httpField.getInt();
			if ((val < 0) || (val > 10000)) {
				new OKDialog(parentFrame, rm.getString("http.port.range"));
				httpField.requestFocus();
				ret_code = false;
			}
		}
		if (ret_code) {
			val = connectField.getInt();
			if ((val < 30) || (val > 1000)) {
				new OKDialog(parentFrame, rm.getString("connect.range"));
				connectField.requestFocus();
				ret_code = false;
			}
		}
		if (ret_code) {
			val = idleField.getInt();
			if ((val < 30) || (val > 1000)) {
				new OKDialog(parentFrame, rm.getString("idle.range"));
				idleField.requestFocus();
				ret_code = false;
			}
		}
		return ret_code;
	}
}
