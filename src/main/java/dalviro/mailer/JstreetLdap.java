/*
 * Shows a non-modal dialog that opens a connection to an LDAP directory server and then hands it
 * to a search window. Previously used servers are read from the LDAPSettings profile into
 * serverVector; the first one fills the fields, and a choice list appears when there is more than
 * one. OK checks that a server name was entered, disables the controls and starts a thread that
 * runs run(). That thread connects and authenticates, moves the server to the front of the list,
 * saves up to 15 entries back to the profile, opens JstreetLdapSearch and closes this dialog. On
 * an LDAPException it shows a message and enables the controls again so the user can retry.
 */
package dalviro.mailer;

import com.unboundid.ldap.sdk.migrate.ldapjdk.LDAPConnection;
import com.unboundid.ldap.sdk.migrate.ldapjdk.LDAPException;

import java.awt.AWTEvent;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.util.Vector;

import org.dratedor.MailerFrame;
import org.dratedor.comm.Connection;
import org.dratedor.dialogs.OKDialog;
import org.dratedor.gui.AddressChoice;
import org.dratedor.gui.ChoiceList;
import org.dratedor.gui.Gui;
import org.dratedor.gui.PBMDialog;
import org.dratedor.gui.PBMTextField;
import org.dratedor.gui.TextFieldInt;
import org.dratedor.util.LDAPSettings;
import org.dratedor.util.ResourceManager;

/**
 *  Open LDAP connection to server
 */
public class JstreetLdap
	extends PBMDialog
	implements ItemListener, KeyListener, ActionListener, Runnable
{
	private final static ResourceManager rm = ResourceManager.current();
	/**
	 * The port field starts at this value, and a saved server's port replaces it in
	 * loadDefaultValues.
	 */
	final static int DEFAULT_PORT = 389;
	
	private Frame frame;
	private MailerFrame Jstreet;
	private AddressChoice toChoice;
	private LDAPSettings profile;
	private Label text;
	private Checkbox checkPw;
	/**
	 * Holds JstreetLdapServer entries with the most recently used at index 0; choice list indices
	 * match positions in this vector.
	 */
	private Vector serverVector;
	private ChoiceList serverchoice;
	/**
	 * Set when OK starts a connection attempt; closeWindow stops it if it is non-null.
	 */
	public Thread thread;

	private Button okButton, cancelButton, pushedButton;

	private TextField server;
	private TextFieldInt port;
	private TextField userid;
	private TextField password;

	/**
	 *  Constructor
	 */
	public JstreetLdap(Frame frame, AddressChoice toChoice,
		LDAPSettings profile, MailerFrame Jstreet)
	{
		super(frame, false);
		this.setTitle(rm.getString("connect.dir.server"));
		this.frame = frame;
		this.toChoice = toChoice;
		this.profile = profile;
		this.Jstreet = Jstreet;
		// Must run before initWindow, which uses the vector's size to decide on the choice list
		// and to fill the default values.
		serverVector = loadServers();
		initWindow();
		enableEvents(AWTEvent.WINDOW_EVENT_MASK);
		show();
	}

	/**
	 *  Setup the application window
	 */
	public void initWindow()
	{
		GridBagLayout grid = new GridBagLayout();
		// Row 2 holds the optional server choice list; its 1-pixel minimum height lets it take
		// almost no space when the list is not added.
		int[] rowHeights = {5,20,1,5,20,5,20,5,20,20,5,20,20,5};
		int[] columnWidths = {5,60,5,60,5,50,160,5};
		// Only the last row and column 6 have weight, so any extra space goes below the buttons
		// and to the wide field column.
		double[] rowWeights = {0.,0.,0.,0.,0.,0.,0.,0.,0.,0.,0.,0.,0.,10.};
		double[] columnWeights = {0.,0.,0.,0.,0.,0.,10.};
		grid.rowHeights = rowHeights;
		grid.columnWidths = columnWidths;
		grid.rowWeights = rowWeights;
		grid.columnWeights = columnWeights;
		GridBagConstraints con = new GridBagConstraints();

		Label label = new Label(rm.getString("server.name"),
			Label.RIGHT);
		this.add(label);
		Jstreet.reset(con);
		con.gridx = 1; con.gridy = 1; con.gridwidth=3;
		grid.setConstraints(label, con);
		label = new Label(rm.getString("port.number"), Label.RIGHT);
		this.add(label);
		Jstreet.reset(con);
		con.gridx = 1; con.gridy = 4; con.gridwidth=3;
		grid.setConstraints(label, con);
		label = new Label(rm.getString("userid.optional"),
			Label.RIGHT);
		this.add(label);
		Jstreet.reset(con);
		con.gridx = 1; con.gridy = 6; con.gridwidth=3;
		grid.setConstraints(label, con);
		label = new Label(rm.getString("password.optional"),
			Label.RIGHT);
		this.add(label);
		Jstreet.reset(con);
		con.gridx = 1; con.gridy = 8; con.gridwidth=3;
		grid.setConstraints(label, con);

		server = new PBMTextField();
		server.addKeyListener(this);
		this.add(server);
		Jstreet.reset(con);
		con.gridx = 5; con.gridy = 1; con.gridwidth=2;
		grid.setConstraints(server, con);

		// The choice list is built only for two or more saved servers; a single server just fills
		// the fields.
		if (serverVector.size() > 1) {
			serverchoice = new ChoiceList();
			serverchoice.addItemListener(this);
			for (int i = 0; i < serverVector.size(); i++) {
				// Items are added in vector order, so a selected index can be used directly as a
				// vector index in selectChoice.
				serverchoice.add(((JstreetLdapServer)
					serverVector.elementAt(i)).getConnection().getServer());
			}
			this.add(serverchoice.getComponent());
			Jstreet.reset(con);
			con.gridx = 5; con.gridy = 2; con.gridwidth=2;
			grid.setConstraints(serverchoice.getComponent(), con);
		}

		port = new TextFieldInt(DEFAULT_PORT);
		port.addKeyListener(this);
		this.add(port);
		Jstreet.reset(con);
		con.gridx = 5; con.gridy = 4;
		grid.setConstraints(port, con);

		userid = new PBMTextField();
		userid.addKeyListener(this);
		this.add(userid);
		Jstreet.reset(con);
		con.gridx = 5; con.gridy = 6; con.gridwidth=2;
		grid.setConstraints(userid, con);

		password = new PBMTextField();
		password.addKeyListener(this);
		this.add(password);
		Jstreet.reset(con);
		con.gridx = 5; con.gridy = 8; con.gridwidth=2;
		grid.setConstraints(password, con);

		checkPw = new Checkbox(rm.getString("save.password"), false);
		checkPw.addKeyListener(this);
		this.add(checkPw);
		Jstreet.reset(con);
		con.gridx = 5; con.gridy = 9; con.gridwidth=2;
		grid.setConstraints(checkPw, con);

		text = new Label("");
		this.add(text);
		Jstreet.reset(con);
		con.gridx = 1; con.gridy = 11; con.gridwidth = 6;
		grid.setConstraints(text, con);

		okButton = new Button(rm.getString("ok"));
		okButton.addActionListener(this);
		okButton.addKeyListener(this);
		this.add(okButton);
		Jstreet.reset(con);
		con.gridx = 1; con.gridy = 12;
		grid.setConstraints(okButton, con);

		cancelButton = new Button(rm.getString("cancel"));
		cancelButton.addActionListener(this);
		cancelButton.addKeyListener(this);
		this.add(cancelButton);
		Jstreet.reset(con);
		con.gridx = 3; con.gridy = 12;
		grid.setConstraints(cancelButton, con);
		// Called after every field exists, because it writes into them.
		loadDefaultValues();

		this.setLayout(grid);
		this.pack();
		this.setResizable(false);
		Gui.centerDialog(this, null);
	}

	/**
	 *  Load the default values
	 */
	private void loadDefaultValues()
	{
		// With no saved servers, the fields stay blank and the port stays at DEFAULT_PORT.
		if (serverVector.size() > 0) {
			if (serverchoice != null) {
				selectChoice(0);
			} else {
				JstreetLdapServer serv = (JstreetLdapServer)
					serverVector.elementAt(0);
				Connection conn = serv.getConnection();
				server.setText(conn.getServer());
				port.setText(conn.getPort());
				userid.setText(conn.getUser());
				password.setText(conn.getPassword());
				checkPw.setState(serv.getSave());
			}
		}
	}

	/**
	 *  Select an item from the choice list
	 *  @param i the index of the item
	 */
	private void selectChoice(int i)
	{
		// The range check ignores an index of -1, or any index outside the vector.
		if ((i >= 0) && (i < serverVector.size())) {
			JstreetLdapServer serv = (JstreetLdapServer)
				serverVector.elementAt(i);
			serverchoice.select(i);
			Connection conn = serv.getConnection();
			server.setText(conn.getServer());
			port.setText(conn.getPort());
			userid.setText(conn.getUser());
			password.setText(conn.getPassword());
			checkPw.setState(serv.getSave());
		}
	}

	private boolean keyPressed;

	/**	Key pressed */
	public void keyPressed(KeyEvent keyevent) {
		keyPressed = true;
	}	

	/**	Key released	*/
	public void keyReleased(KeyEvent e)
	{
		// Key listeners are also on the text fields and the checkbox, so Enter released in any of
		// them acts as OK.
		if (keyPressed) {
			if (e.getKeyCode() == KeyEvent.VK_ENTER)	{
				Object evt = okButton;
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
	
	/**
	 *  Item has changed in a list or checkbox.
	 */
	public void itemStateChanged(ItemEvent e)
	{
		if (e.getSource() == serverchoice) {
			int i = serverchoice.getSelectedIndex();
			selectChoice(i);
		}
	}

	/**	Action performed	*/
	public void actionPerformed(ActionEvent e)
	{
		if (e.getSource() == okButton)	{
			// Input that is only whitespace trims to empty and counts as no server.
			String serv = server.getText().trim();
			if (serv.length() == 0) {
				new OKDialog(frame, rm.getString("enter.dir.server"));
				server.requestFocus();
			} else {
				// Controls are disabled before the thread starts, so OK cannot start a second
				// attempt while Cancel stays usable.
				enableDialog(this, false);
				text.setText(rm.getString("connect.server"));
				thread = new Thread(this, "Connect LDAP");
				thread.start();
			}
		} else if (e.getSource() == cancelButton) {
			closeWindow();
		}
	}

	/**
	 *  Enable or disable the components of the dialog,
	 *  except the cancel button and the status text
	 */
	public void enableDialog(Container cont, boolean val)
	{
		// Recurses into nested containers and also sets the enabled state of each container
		// itself.
		Component ccomp = null;
		for (int i = 0; i < cont.getComponentCount(); i++) {
			ccomp = cont.getComponent(i);
			if (ccomp instanceof Container)	{
				enableDialog((Container)ccomp, val);
			}
			if ((ccomp != cancelButton) && (ccomp != text))	{
				ccomp.setEnabled(val);
			}
		}
	}

	/** When a window event occurs, shut down if it is a window closing */
	public void processWindowEvent(WindowEvent evt) {
		if (evt.getID() == WindowEvent.WINDOW_CLOSING) {
			closeWindow();
		} else {
			super.processWindowEvent(evt);
		}
	}

	/**
	 *  Close this window when cancel button is used
	 */
	public void closeWindow()
	{
		// Stops any connection thread that was started, then disposes the dialog.
		try	{
			if (thread != null) {
				thread.stop();
			}
			dispose();
		} catch (NullPointerException e) {
		}
	}

	/**
	 *  Load servers into Vector
	 */
	private Vector loadServers()
	{
		Vector vector = new Vector();
		String[] servers = profile.getLDAPServers();
		int x;
		for (int i = 0; i < servers.length; i++)
		{
			// Each profile entry is split at its first ';'. For example, "host;rest" passes "host"
			// and "rest" to the JstreetLdapServer constructor.
			x = servers[i].indexOf(';');
			vector.addElement( new JstreetLdapServer(
				servers[i].substring(0, x), servers[i].substring(x + 1)));
		}
		return vector;
	}

	/**
	 *  The server has been opened.
	 */
	private void readServer()
	{
		// Builds a Connection from the trimmed field values as they were when authentication
		// succeeded.
		Connection conn = new Connection();
		conn.setServer(server.getText().trim());
		conn.setUser(userid.getText().trim());
		conn.setPassword(password.getText().trim());
		conn.setPort(port.getInt());
		addServer(conn, checkPw.getState());
	}

	/**
	 *  Add opened server to vector
	 */
	private void addServer(Connection conn, boolean save)
	{
		// Matches on exact server-name equality. A match has its connection and save flag replaced
		// and is moved to the front, so [a,b,c] becomes [c,a,b] after connecting to c. An unknown
		// server is inserted at the front.
		boolean found = false;
		JstreetLdapServer serv = null;

		for (int i = 0; i < serverVector.size(); i++)
		{
			serv = (JstreetLdapServer) serverVector.elementAt(i);
			if (serv.getConnection().getServer().equals(conn.getServer()))
			{
				found = true;
				serv.setConnection(conn);
				serv.setSave(save);
				if (i != 0) {
					serverVector.removeElementAt(i);
					serverVector.insertElementAt(serv, 0);
				}
				break;
			}
		}
		if (!found) {
			serverVector.insertElementAt(new JstreetLdapServer(conn,
				 checkPw.getState()), 0);
		}
	}

	/**
	 *  Save the host names of the servers
	 */
	private void saveServers()
	{
		JstreetLdapServer serv = null;
		int max = serverVector.size();
		// Since the front holds the most recent servers, a vector of 20 saves only the first 15.
		if (max > 15) {
			max = 15;
		}
		String[] servers = new String[max];
		String[] srvdata = new String[max];

		for (int i = 0; i < max; i++)
		{
			serv = (JstreetLdapServer) serverVector.elementAt(i);
			servers[i] = serv.getConnection().getServer();
			srvdata[i] = serv.toString();
		}
		profile.setLDAPServers(servers, srvdata);
	}

	/**
	 *  Run this thread.
	 */
	public void run()
	{
		String serv = server.getText().trim();
		// The fields are read on the worker thread once, at the start of the attempt.
		int tport = port.getInt();
		try	{
			LDAPConnection ld = new LDAPConnection();
			ld.connect(serv, tport);
			text.setText(rm.getString("authenticating"));
			ld.authenticate(userid.getText().trim(), password.getText().trim());
			// The server list is updated and saved only after authentication succeeds, so a failed
			// attempt is never recorded.
			readServer();
			saveServers();
			// The open connection ld is passed to the search window, whose title ends with the
			// server name inside the closing bracket.
			new JstreetLdapSearch(
				frame, Jstreet, toChoice, ld, profile, serv, 
				rm.getString("search.dir") + serv + "]");
			// The search window keeps the connection open and disconnects it when it closes.
			this.dispose();
		} catch (LDAPException ex) {
			// A missing user moves focus to the user id and a bad password moves it to the
			// password field. Any other result code, including a failed connect, shows the
			// exception text.
			switch (ex.getLDAPResultCode()) {
				case LDAPException.NO_SUCH_OBJECT:
					new OKDialog(frame,
						rm.getString("specified.user.noexist"));
					userid.requestFocus();
					break;
				case LDAPException.INVALID_CREDENTIALS:
					new OKDialog(frame, rm.getString("invalid.password"));
					password.requestFocus();
					break;
				default:
					new OKDialog(frame, ex.toString());
					break;
			}
			// The status line and the re-enabled controls let the user edit the fields and press
			// OK again.
			text.setText(rm.getString("connection.failed"));
			this.enableDialog(this, true);
		}
	}
}
