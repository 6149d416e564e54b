/*
 * Builds the mailbox-mapping panel for a POP3 or IMAP4 driver. It holds an address field bound to
 * driverState's MailMap and two options, include-only and exclude, which share one group key from
 * the dialog. The two options are enabled only while the address field holds non-blank text.
 * initPanel applies this rule to the stored value, and validateProperty re-applies it on each
 * MailMap edit.
 */
package org.dratedor.settings;

import java.awt.GridBagConstraints;
import java.beans.PropertyVetoException;

import org.apache.log4j.Logger;
import org.dratedor.server.DriverState;

/*
 * The incoming mailbox mapping settings panel
 */
public class IncomingMappingSettings extends MailServerSettingsPanel {

	private static Logger log = Logger.getLogger(IncomingMappingSettings.class.getName());

	private SettingItem mailMap;
	private SettingItem includeMM;
	private SettingItem excludeMM;

	private DriverState driverState;

	public IncomingMappingSettings(IncomingMainSettings parent, DriverState driverState) {
		super("mailbox.mapping", parent.getDialog(), parent, null);
		this.driverState = driverState;
		
	}
	
	public DriverState getDriverState() { return driverState; }

	public void initPanel() {
		GridBagConstraints myGbc = (GridBagConstraints) GBC_StandardInput.clone();
		myGbc.fill = GridBagConstraints.HORIZONTAL;
		
		int excludeGroup = dialog.getGroupKey();
		optionSettings = new SettingItem[] {
				mailMap = new SettingItem("MailMap", this).setBean(driverState).setCaption(rm.getString("addresses")).setInputColumns(30).setInputConstraints(myGbc),
				new SettingItemCaption(this, rm.getString("options")),
				includeMM = new SettingItem("MailMapInclude",	40, this).setBean(driverState).setCaption(rm.getString("retrieve.mail.only.addr")).setGroupNumber(excludeGroup),
				new SettingItemCaption(this, ""),
				excludeMM = new SettingItem("MailMapExclude", 40, this).setBean(driverState).setCaption(rm.getString("retrieve.mail.excl.addr")).setGroupNumber(excludeGroup),
		};
		dialog.setupSettings(this, optionSettings);
		checkState(driverState.getMailMap());
	}

	/**
	 * Whitespace-only text counts as empty, so a value of "  " disables both options just as null
	 * does.
	 */
	private void checkState(String value) {
		if (value != null && value.trim().length() >= 1) {
			dialog.enableDisableItem(includeMM, true);
			dialog.enableDisableItem(excludeMM, true);
		} else {
			dialog.enableDisableItem(includeMM, false);
			dialog.enableDisableItem(excludeMM, false);
		}
	}

	protected void validateProperty(String property, Object oldValue, Object newValue) throws PropertyVetoException {
		// Edits made before the panel reports itself initialized are ignored. initPanel sets the
		// starting state itself through checkState.
		if (isInitialized() && property.equals("MailMap")) {
			if (log.isDebugEnabled())
				log.debug("validating '" + newValue + "'");
			checkState((String) newValue);
		}
	}
}
