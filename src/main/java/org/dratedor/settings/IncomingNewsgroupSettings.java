/*
 * Builds the newsgroup panel for a news server. It holds a newsgroup name and a last-article-read
 * number, both bound to driverState, plus a catch-up action. Catch-up connects an NNTPDriver using
 * the host, port, timeout and attempts currently in the parent main panel's fields. It then writes
 * the newsgroup's last article number into the last-article field.
 */
package org.dratedor.settings;

import java.awt.GridBagConstraints;

import org.dratedor.dialogs.OKDialog;
import org.dratedor.gui.TextFieldInt;
import org.dratedor.server.DriverState;
import org.dratedor.server.MailTransferException;
import org.dratedor.server.NNTPDriver;

/*
 * The newsgroup settings panel of a news server
 */
public class IncomingNewsgroupSettings extends MailServerSettingsPanel {

	private SettingItem newsGroup;
	private SettingItem lastArticleRead;
	private DriverState driverState;
	private IncomingMainSettings parent;

	public IncomingNewsgroupSettings(IncomingMainSettings parent, DriverState driverState) {
		super("srvr.nws.lbl", parent.getDialog(), parent, null);
		this.driverState = driverState;
		this.parent = parent;
	}
	
	public DriverState getDriverState() { return driverState; }

	public void initPanel() {		
		GridBagConstraints myGbc = (GridBagConstraints) GBC_StandardInput
			.clone();
		myGbc.fill = GridBagConstraints.HORIZONTAL;
		optionSettings = new SettingItem[] {
			newsGroup = new SettingItem("Newsgroup", 4).setBean(driverState).setCaption(rm.getString("srvr.nws.lbl"))
			.setInputColumns(30).setInputConstraints(myGbc).setInputWidth(2).setSettingsPanel(this),
			lastArticleRead = new SettingItem("LastArticleRead", 4).setBean(driverState).setCaption(rm.getString("last.art.read"))
			.setInputColumns(10).setInputConstraints(myGbc).setSettingsPanel(this),
			new SettingItemAction(this,	"CatchUp", rm.getString("ctchp"), null, this, 34)
		};
		dialog.setupSettings(this, optionSettings);
	}

	/**
	 * Reads the parent's values by the public NNTP_ indices, so it depends on the news-layout
	 * order in IncomingMainSettings. The newsgroup comes from this panel's own field, so unsaved
	 * edits in both panels are used.
	 */
	public void actionCatchUp() {
		String host = (String) parent.optionSettings[IncomingMainSettings.NNTP_HOST].getValue();
		int port = ((Integer) parent.optionSettings[IncomingMainSettings.NNTP_PORT].getValue()).intValue();
		int timeout = ((Integer) parent.optionSettings[IncomingMainSettings.NNTP_CONNECTIONTIMEOUT].getValue()).intValue();
		int attempts = ((Integer) parent.optionSettings[IncomingMainSettings.NNTP_ATTEMPTS].getValue()).intValue();
		TextFieldInt larField = (TextFieldInt) lastArticleRead
			.getInputField();
		NNTPDriver tServer = new NNTPDriver(host, port);
		tServer.state().setAttempts(attempts);
		tServer.state().setConnectionTimeout(timeout);
		tServer.state().setNewsgroup((String) newsGroup.getValue());
		try {
			tServer.logon();
			// Logon can return without throwing yet leave the driver inactive. That case gets a
			// message pointing at the newsgroup name, while a thrown MailTransferException points
			// first at the server connection.
			if (tServer.isActive()) {
				larField.setText("" + tServer.state().getLastArticle());
			} else {
				new OKDialog(dialog.getFrame(), "Can't get newsgroup info - check for a valid name.");
			}
		} catch (MailTransferException x) {
			new OKDialog(dialog.getFrame(), "Can't get newsgroup info - check server connection first.\nCheck to make sure newsgroup name is valid." );
		}
		// logoff runs after both the inactive and the exception paths, as well as after success.
		tServer.logoff();
	}
}
