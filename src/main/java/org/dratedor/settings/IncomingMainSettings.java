/*
 * Shows the incoming-server settings panel and validates it, with a different item layout for
 * POP3/IMAP4, directory-based (PPO) and news-reader drivers. The constructor creates child panels
 * and registers this panel with the dialog. initPanel then builds the optionSettings array, whose
 * fixed entry order the index constants below depend on. Checkbox and property callbacks keep the
 * port, TLS and test-button state in step with the user's edits. actionConnectionTest builds a
 * throwaway driver from the unsaved field values and tries a logon. validatePanel writes the host
 * or directory and the user back into driverState.
 */
package org.dratedor.settings;

import dalviro.mail.Imap4;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.GridBagConstraints;
import java.awt.Label;
import java.beans.PropertyVetoException;
import java.io.File;

import org.apache.log4j.Logger;
import org.dratedor.dialogs.OKDialog;
import org.dratedor.gui.PBMTextField;
import org.dratedor.server.DriverState;
import org.dratedor.server.JavaMailDriver;
import org.dratedor.server.JavaMailDriverIMAP4;
import org.dratedor.server.MailTransferException;
import org.dratedor.server.NNTPDriver;
import org.dratedor.server.POP3Driver;
import org.dratedor.server.RemoteInboundMailDriver;

/*
 * The main incoming server settings panel
 */
public class IncomingMainSettings extends MailServerMainSettingsPanel {

	private static Logger log = Logger.getLogger(IncomingMainSettings.class.getName());

	/**
	 * Positions in the POP3/IMAP4 optionSettings array built by initPanel. For example, PASSWORD 2
	 * is the password item and PORT 19 is the port item that actionConnectionTest reads. Adding or
	 * removing an entry in that array shifts all of these.
	 */
	private static final int PASSWORD = 2;
	private static final int PROMPTLOGON = 4;
	private static final int OAUTH = 10;
	private static final int DISABLESERVER = 12;
	private static final int DEBUG = 13;
	private static final int FREQUENCY = 14;
	private static final int MAXKILOBYTES = 16;
	private static final int CONNECTIONTIMEOUT = 17;
	private static final int ATTEMPTS = 18;
	private static final int PORT = 19;
	private static final int CONNECTIONTEST = 23;

	private static final int MOVEUP = 26;
	private static final int REMOVE = 27;
	private static final int MOVEDOWN = 28;

	/**
	 * Positions used with the directory-based (PPO) layout. validateProperty enables or disables
	 * optionSettings[ACTIVATEPPO] as the directory path changes.
	 */
	private static final int EXTENSIONSPROMPT = 2;
	private static final int EXTENSIONS = 4;
	private static final int ACTIVATEPPO = 6;
	private static final int PPO_FREQUENCY = 7;
	private static final int PPO_MOVEUP = 10;
	private static final int PPO_REMOVE = 11;
	private static final int PPO_MOVEDOWN = 12;

	/**
	 * Positions in the news-reader layout. IncomingNewsgroupSettings.actionCatchUp reads the
	 * public ones, so its host, port, timeout and attempts depend on this array's order.
	 */
	public static final int NNTP_HOST = 0;
	public static final int NNTP_PROMPTLOGON = 2;
	public static final int NNTP_DISABLESERVER = 4;
	
	private static final int NNTP_FREQUENCY = 5;

	public static final int NNTP_MAXKILOBYTES = 7;
	public static final int NNTP_CONNECTIONTIMEOUT = 8;
	public static final int NNTP_ATTEMPTS = 9;
	public static final int NNTP_PORT = 10;
	public static final int NNTP_CONNECTIONTEST = 14;

	private static final int NNTP_MOVEUP = 17;
	private static final int NNTP_REMOVE = 18;
	private static final int NNTP_MOVEDOWN = 19;

	private SettingItem debugItem;
	private SettingItem hostItem;
	private SettingItem userItem;
	private SettingItem sslItem;
	private SettingItem sslCertItem;
	private SettingItem tlsItem;
	private SettingItem oauthItem;

	private SettingItem portItem;

	private SettingItem portCaption;

	/**
	 * At most one of these children is created, depending on the driver type. makeTempCopy reads
	 * optionsChild for the APOP flag.
	 */
	private IncomingOptionsSettings optionsChild;
	private IncomingNewsgroupSettings newsChild;

	/**
	 * Holds the connection-test button, captured by actionConnectionTest, so that validateProperty
	 * can reset its label once any field changes.
	 */
	private Button button;

	/**
	 * Static, so the debug-logging warning appears once for every panel of this class, not once
	 * per panel.
	 */
	private static boolean warnedAboutDebugLogging;

	/**
	 * Child panels are built before this panel is registered with the dialog. POP3 and IMAP4
	 * drivers get an options child and a mailbox-mapping child, news readers get a newsgroup
	 * child, and other types get none.
	 */
	public IncomingMainSettings(ServerDriverSettingsPanel parent,
		DriverState driverState) {
		super(parent, driverState);
		if (driverState.isPOP3() || driverState.isIMAP4()) {
			optionsChild = new IncomingOptionsSettings(this, driverState);
			new IncomingMappingSettings(this, driverState);
		} else if (driverState.isNewsReader()) {
			newsChild = new IncomingNewsgroupSettings(this, driverState);
		}
		dialog.addSettingsPanel(this);
		checkPanel();
	}

	public void initPanel() {
		GridBagConstraints myGbc = (GridBagConstraints) GBC_StandardInput
			.clone();
		myGbc.fill = GridBagConstraints.HORIZONTAL;
		GridBagConstraints centerGbc = (GridBagConstraints) GBC_StandardInput
			.clone();
		centerGbc.anchor = GridBagConstraints.CENTER;
		GridBagConstraints rightGbc = (GridBagConstraints) GBC_StandardInput
			.clone();
		rightGbc.anchor = GridBagConstraints.WEST;
		hostItem = new SettingItem(this, "Host", rm.getString("mail.server"),
			driverState, 4, 25);
		userItem = new SettingItem(this, "User", rm.getString("userid"),
			driverState, 4, 25);

		SettingItem previewItem = new SettingItem(this, "Preview", rm
			.getString("prompt.conn"), driverState,
			40);

		SettingItem disableItem = new SettingItem(this,
			"DisableServer", rm.getString("disable.server"),	driverState, 40);

		SettingItem frequencyItem = new SettingItem(this,	"Interval", rm.getString("refresh.interval"),
				driverState, 4, 3);

		SettingItem maxKItem = new SettingItem(this, "MaxKiloBytes",
			rm.getString("max.msg.size.comm"), driverState,	0x200028, 3);

		SettingItem connItem = new SettingItem(this, "ConnectionTimeout",
			rm.getString("connection.timeout"), driverState,
			4, 3);

		SettingItem attemptItem = new SettingItem(this, "Attempts", rm
			.getString("attempts"), driverState, 32, 3);

		portItem = new SettingItem(this, "Port", rm.getString("port"),
			driverState, 4, 3);

		// The caption first shows the plain default port. For POP3/IMAP4 it is reset after the
		// array is built, and shows the secure default when driverState.isSecure() holds.
		portCaption = new SettingItemCaption(this, rm.getString("usually") + driverState.getDefaultPort(), 0x200028);

		if (driverState.isPOP3() || driverState.isIMAP4()) {
			// Each value starts at 0x10000 and is cleared to 0 for the types below, then ORed into
			// the 0x28 flags of the matching checkbox item. SSL is cleared for both JavaMail types
			// and any POP3 driver. Debug is cleared only for the two JavaMail types. TLS is
			// cleared only for JavaMail IMAP4. OAUTH is cleared for JavaMail IMAP4 and for any
			// driver where isIMAP4 holds.
			int disableSSL = 0x10000;
			int disableTLS = 0x10000;
			int disableDebug = 0x10000;
			int disableOAUTH = 0x10000;
			if ("JavaMail POP3".equals(driverState.getType())
				|| "JavaMail IMAP4".equals(driverState.getType())
				|| driverState.isPOP3()) {
				disableSSL = 0;
				if ("JavaMail POP3".equals(driverState.getType())
					|| "JavaMail IMAP4".equals(driverState.getType())) {
					disableDebug = 0;
				}
			}
			if ("JavaMail IMAP4".equals(driverState.getType())) {
				disableTLS = 0;
				disableOAUTH = 0;
			}
			if(driverState.isIMAP4()) {
				disableOAUTH = 0;
			}

			sslItem = new SettingItem(this, "Secure", rm
				.getString("use.ssl.connection"), driverState, 0x28
				| disableSSL);

			sslCertItem = new SettingItem(this, "SecureCert", rm
				.getString("ignore.ssl.certerrors"), driverState, 0x28
				| disableSSL);

			tlsItem = new SettingItem(this, "TLS", rm
				.getString("use.tls"), driverState, 0x28
				| disableTLS);

			oauthItem = new SettingItem(this, "OAUTH", rm
					.getString("use.oauth"), driverState, 0x28
					| disableOAUTH);

			debugItem = new SettingItem(this, "Debug", rm
				.getString("debug.mode"), driverState, 0x28
				| disableDebug);

			// The entry order is fixed by the index constants above. The empty captions fill
			// positions too, so that, for example, CONNECTIONTEST lands on 23 and PORT on 19.
			optionSettings = new SettingItem[] {
				hostItem.setInputWidth(3),
				userItem.setInputWidth(3),
				new SettingItem(this, "Password", rm.getString("password"), driverState, 0x4004, 25).setInputWidth(3),
				new SettingItemCaption(this, ""),
				previewItem.setInputWidth(3),
				new SettingItemCaption(this, ""), 
				sslItem,
				sslCertItem,
				new SettingItemCaption(this, ""), 
				tlsItem, 
				oauthItem,
				new SettingItemCaption(this, ""),
				disableItem,debugItem, frequencyItem,
				new SettingItemCaption(this, rm.getString("max.size"),
					4),
				maxKItem.setCaptionWidth(2), 
				connItem, 
				attemptItem, 
				portItem,
				portCaption,
				new SettingItemCaption(this, ""),
				new SettingItemCaption(this, ""), 
				new SettingItemAction(this,	"ConnectionTest", rm.getString("connection.test"), null, this, 42),
				new SettingItemCaption(this, ""), 
				new SettingItemCaption(this, ""),
				};
			portCaption.setCaption(rm.getString("usually") + (driverState.isSecure() ? driverState.getDefaultPortSecure() : driverState.getDefaultPort()));
		} else if (driverState.isPPOIn()) {
			// For a directory-based inbox, hostItem is replaced by a DirectoryPath item.
			// validatePanel's blank-field check and write-back then apply to the directory path.
			hostItem = new SettingItem(this, "DirectoryPath", rm
				.getString("directory"), driverState, 4, 30);

			optionSettings = new SettingItem[] {
				hostItem,
				new SettingItemCaption(this, ""),
				new SettingItemCaption(this, rm.getString("supported.ppo.ext"),
					32),
				new SettingItemCaption(this, ""),
				new SettingItem(this, "Extensions", null, driverState, 0x24, 25),
				new SettingItemCaption(this, rm.getString("options"), 4),
				new SettingItemCaption(this, ""),
				disableItem,
				frequencyItem.setInputWidth(3), 
				new SettingItemCaption(this, ""),
			};
			
		} else if (driverState.isNewsReader()) {
			optionSettings = new SettingItem[] {
				hostItem.setInputWidth(3), 
				new SettingItemCaption(this, ""),
				previewItem.setInputWidth(3),
				new SettingItemCaption(this, ""),
				disableItem.setInputWidth(3), 
				frequencyItem.setInputWidth(3),
				new SettingItemCaption(this, rm.getString("max.size"),
					4),
				maxKItem.setCaptionWidth(2),
				connItem.setCaptionWidth(2),
				attemptItem,
				portItem,
				portCaption,
				new SettingItemCaption(this, ""),
				new SettingItemCaption(this, ""),
				new SettingItemAction(this,	"ConnectionTest", rm.getString("connection.test"), null, this,	42),
				new SettingItemCaption(this, ""),
				new SettingItemCaption(this, ""),
			};
		}
		dialog.setupSettings(this, optionSettings);
	}

	public void stateChangeDebug() {
		if (!warnedAboutDebugLogging) {
			new OKDialog(this, rm.getString("java.mail.debug.warning"));
			warnedAboutDebugLogging = true;
		}
	}

	/**
	 * Acts only when sslItem exists, which is the POP3 and IMAP4 layouts. Checking SSL puts the
	 * secure default port into the port field and caption, and unchecking puts the plain default
	 * back, overwriting any port the user typed. For JavaMail IMAP4 the TLS box follows the SSL
	 * box in both enabled state and value. For other types TLS is cleared and disabled.
	 */
	public void stateChangeSecure() {
		if (sslItem != null) {
			boolean flag = dialog.isChecked(sslItem);
			boolean isImap = "JavaMail IMAP4".equals(driverState.getType());
			PBMTextField input = (PBMTextField) portItem.getInputField();
			input.setText("" + (flag ? driverState.getDefaultPortSecure() : driverState.getDefaultPort()));
			((Label) portCaption.getCaptionLabel()).setText(rm.getString("usually") + (flag ? driverState.getDefaultPortSecure() : driverState.getDefaultPort()));
			if(isImap) {
				tlsItem.getInputField().setEnabled(flag);
				((Checkbox) tlsItem.getInputField()).setState(flag);					
			} else {
				((Checkbox) tlsItem.getInputField()).setState(false);					
				tlsItem.getInputField().setEnabled(false);
			}
		}
	}

	public void stateChangeSecureCert() {
	}

	/**
	 * Tries a logon with the current, unsaved field values and shows the result on the button
	 * itself. News servers take host and port from the fields, but attempts and connection timeout
	 * from the saved driverState. The newsgroup falls back to an empty string when none is stored.
	 */
	public void actionConnectionTest() {
		String buttonMsg = "";
		int port = 0;
		String user = userItem == null ? null : (String) userItem.getValue();
		String pwd = null;
		RemoteInboundMailDriver tServer = null;
		String host = (String) hostItem.getValue();
		if (driverState.isNewsReader()) {
			button = (Button) optionSettings[NNTP_CONNECTIONTEST]
				.getCaptionLabel();
			port = ((Integer) optionSettings[NNTP_PORT].getValue())
				.intValue();
			tServer = new NNTPDriver(host, port);
			tServer.state().setAttempts(driverState.getAttempts());
			tServer.state().setConnectionTimeout(
				driverState.getConnectionTimeout());
			tServer.state().setNewsgroup(
				driverState.getNewsgroup() == null ? ""
					: driverState.getNewsgroup());
		} else {
			button = (Button) optionSettings[CONNECTIONTEST]
				.getCaptionLabel();
			port = ((Integer) optionSettings[PORT].getValue()).intValue();
			// The password is read from the PASSWORD index of the POP3/IMAP4 layout.
			pwd = (String) optionSettings[PASSWORD].getValue();
			// The POP3 and JavaMail drivers test against a copy built from the unsaved field
			// values, so driverState is not altered.
			if (driverState.isPOP3()) {
				if ("JavaMail POP3".equals(driverState.getType())) {
					DriverState temp = makeTempCopy(driverState, host, user, pwd, port);
					tServer = new JavaMailDriver(temp);
				} else { // internal POP server
					tServer = new POP3Driver(makeTempCopy(driverState, host, user, pwd, port), true);
				}
			} else if ("JavaMail IMAP4".equals(driverState.getType())) {
				DriverState temp = makeTempCopy(driverState, host, user, pwd, port);
				tServer = new JavaMailDriverIMAP4(temp);
			} else {
				// This branch builds Imap4 directly from host, port, user and password only. The
				// SSL, TLS and other checkbox values are not passed to it.
				tServer = new Imap4(host, port, user, pwd);
			}
		}
		// A MailTransferException from logon only changes the button label. logoff is still called
		// afterwards.
		try {
			tServer.logon();
			buttonMsg = rm.getString("connection.ok");
		} catch (MailTransferException x) {
			buttonMsg = rm.getString("connection.failed");
		}
		button.setLabel(buttonMsg);
		tServer.logoff();
	}

	/**
	 * The debug, SSL, TLS and OAUTH items are all cast from Boolean. This is only reached for the
	 * POP3 and IMAP4 types, where initPanel has created those items.
	 */
	private DriverState makeTempCopy(DriverState template, String host, String user, String pwd, int port) {
		// Working on a copy keeps the test from writing unsaved field values into driverState.
		DriverState temp = template.copy();
		temp.setHost(host);
		temp.setUser(user);
		temp.setPassword(pwd);
		temp.setPort(port);
		temp.setDebug(((Boolean) debugItem.getValue()).booleanValue());
		temp.setSecure(((Boolean) sslItem.getValue()).booleanValue());
		temp.setTLS(((Boolean) tlsItem.getValue()).booleanValue());
		temp.setOAUTH(((Boolean) oauthItem.getValue()).booleanValue());
		// APOP is copied only for JavaMail POP3, and only when the options child has created its
		// APOP item.
		if ("JavaMail POP3".equals(driverState.getType()) && optionsChild != null && optionsChild.aPopItem != null) {
			temp.setAPOPSupport((Boolean) optionsChild.aPopItem.getValue());
		}
		return temp;
	}

	/**
	 * Deleted drivers skip every check. A missing or blank host field raises a veto, with a
	 * directory message or a mail-server message depending on type. Otherwise the untrimmed text
	 * is written to DirectoryPath or Host, and the user field is copied if present. The parent
	 * then refreshes the driver's displayed name from the new values.
	 */
	protected void validatePanel() throws PropertyVetoException {
		if (!driverState.isDeleted()) {
			PBMTextField fld;
			PBMTextField host = ((PBMTextField) hostItem
				.getInputField());
			if (host == null
				|| host.getText() == null
				|| host.getText().trim().length() == 0) {
				String msgId = driverState.isPPOIn() ? "specify.inbox.dir"
					: "specify.mail.server";
				throw new PropertyVetoException(rm.getString(msgId), null);
			}
			if (driverState.isPPOIn())
				driverState.setDirectoryPath(host.getText());
			else
				driverState.setHost(host.getText());
	
			if (userItem != null) {
				fld = ((PBMTextField) userItem.getInputField());
				if (fld != null) {
					driverState.setUser(fld.getText());
				}
			}
			ourParent.refreshDriverName(this);
		}
	}

	/**
	 * Any property change resets the test button's caption, so an earlier OK or failed result is
	 * not left showing for changed values.
	 */
	protected void validateProperty(String property, Object oldValue, Object newValue) throws PropertyVetoException {
		if (button != null)
			button.setLabel(rm.getString("connection.test"));
		if (driverState.isPPOIn()) {
			if (property.equals("DirectoryPath")) {
				if (log.isDebugEnabled())
					log.debug("validating '" + newValue + "'");
				// The check runs on every edit. A path naming an existing directory enables the
				// ACTIVATEPPO item. Anything else, including the path of a plain file, disables
				// it.
				File file = new File((String) newValue);
				if (file.isDirectory()) {
					dialog.enableDisableItem(optionSettings[ACTIVATEPPO],	true);
				} else {
					dialog.enableDisableItem(optionSettings[ACTIVATEPPO],	false);
				}
			} else if (property.equals("Interval")) {
				// A null interval is treated as -1, so an empty value and values such as 0 are
				// both vetoed. Values of 1 and above pass.
				int interval = newValue == null ? -1 : ((Integer) newValue).intValue();
				if (interval < 1) {
					throw new PropertyVetoException(rm.getString("bad.refresh.interval"), null);
				}
			}
		}
	}
}
