/*
 * Builds the cleanup settings page: an exit-program picker, a tray-icon checkbox, log and trash
 * cleanup checkboxes that each have a numeric maximum, a trash checkbox and two log line limits.
 * initPanel fills optionSettings and passes it to the dialog. It then enables each maximum field
 * only when its checkbox is set. The stateChange methods update those fields when the checkboxes
 * change. validatePanel runs every numeric field back through validateProperty, which rejects
 * values below 1. commitPanel applies the tray-icon choice through jstreet.
 */
package org.dratedor.settings;

import dalviro.mailer.jstreet;

import java.beans.PropertyVetoException;

public class CleanupSettings extends SettingsPanel {
	/**
	 * Kept as a field so commitPanel can read the checkbox value after the panel is built.
	 */
	private SettingItem trayIcon;
	/**
	 * The checkbox and its maximum are kept together because the checkbox decides both whether the
	 * maximum is editable and whether it is validated.
	 */
	private SettingItem cleanLog, cleanLogMax;
	/**
	 * useTrash is bound to this panel rather than to accountSettings, so reads and writes go
	 * through getTrashUse and setTrashUse.
	 */
	private SettingItem cleanTrashStyle, cleanTrashMax, useTrash;
	/**
	 * Status and console limits are always validated, whatever any checkbox says.
	 */
	private SettingItem logStatusLines;
	private SettingItem logConsoleLines;
	
	/*
	 * Constructor
	 * @param dialog the parent settings dialog
	 */
	public CleanupSettings(ChangeSettingsDialog dialog) {
		// construct superclass
		super("cleanup", dialog);

		// Construct CleanupLogSettings
		new CleanupLogSettings(this);
	}

	/**
	 * initPanel
	 * initialize option panel.
	 */
	public void initPanel() {
		// prepare array of options
		optionSettings = new SettingItem[] {
			new SettingItemCaption(this,
				rm.getString("find.exit.pgm"),
				8388608).setCaptionWidth(2),
			new SettingItemFilename(this,
				"ExitProgram", rm.getString("find"),
				"LaunchDir", rm.getString("find"), 
				systemSettings,
				8, 40
			).setInputWidth(2),
			// checkboxes
			trayIcon = new SettingItem("TrayIconEnable",
				8, this).setBean(systemSettings).setCaption(rm.getString("enable.trayicon")),
			cleanLog = new SettingItem("CleanLog",
				8, this).setBean(accountSettings).setCaption(rm.getString("maintain.tranlog")),
				cleanLogMax = new SettingItem("CleanLogMax",
					4, this).setBean(accountSettings).setCaption(rm.getString("max.log.items")).setInputColumns(5),
			// trash folder and trash messages
			cleanTrashStyle = new SettingItem("CleanTrashStyle",
				8, this).setBean(accountSettings).setCaption(rm.getString("maintain.trash.folder")),
				cleanTrashMax = new SettingItem("CleanTrashMax",
					4, this).setBean(accountSettings).setCaption(rm.getString("max.trash.msgs")).setInputColumns(5),
				useTrash = new SettingItem("TrashUse",
					136, this).setBean(this).setCaption(rm.getString("copy.discarded.msgs")),
			// log options
			logStatusLines = new SettingItem("LogStatusLines",
				132, this).setBean(systemSettings).setCaption(rm.getString("max.status.msgs")).setInputColumns(5),
			logConsoleLines = new SettingItem("LogConsoleLines",
				4, this).setBean(systemSettings).setCaption(rm.getString("max.console.msgs")).setInputColumns(5),
		};
		
		// set up the panel
		dialog.setupSettings(this, optionSettings);

		// enable changing the number of trash and log entries
		// if clean up is checked for them
		dialog.enableDisableItem(cleanLogMax, ((Boolean)cleanLog.getValue()).booleanValue());
		dialog.enableDisableItem(cleanTrashMax, ((Boolean)cleanTrashStyle.getValue()).booleanValue());
	}
	
	// set state of log and trash
	public void stateChangeCleanLog() {
		// Keeps cleanLogMax in step with the CleanLog checkbox after initPanel has set its
		// starting state.
		dialog.enableDisableItem(cleanLogMax);
	}
	public void stateChangeCleanTrashStyle() {
		// Same handling as the log maximum, but for cleanTrashMax and the CleanTrashStyle
		// checkbox.
		dialog.enableDisableItem(cleanTrashMax);
	}	

	/**
	 * get/setTrashUse
	 */
	public boolean getTrashUse() {
		// The checkbox shows the inverse of the stored flag, so it is checked when getUseTrash
		// returns false.
		return !accountSettings.getUseTrash();
	}
	public void setTrashUse(boolean newValue) {
		// Stores the inverse of the checkbox, so setTrashUse(getTrashUse()) leaves the stored flag
		// unchanged.
		accountSettings.setUseTrash(!newValue);
	}
	
	/**
	 * ---> Panel Validation
	 */
	protected void validatePanel() throws PropertyVetoException {
		// re-validate clean up fields
		validateProperty("CleanLogMax", cleanLogMax.getValue(), cleanLogMax.getValue());
		// The current value is passed as both old and new value, and only newValue is read.
		validateProperty("CleanTrashMax", cleanTrashMax.getValue(), cleanTrashMax.getValue());
		// re-validate other fields
		validateProperty("LogStatusLines", logStatusLines.getValue(), logStatusLines.getValue());
		validateProperty("LogConsoleLines", logConsoleLines.getValue(), logConsoleLines.getValue());
	}

	/**
	 * validateProperty
	 */
	protected void validateProperty(String property, Object oldValue, Object newValue) throws PropertyVetoException {
		
		// check on initialization
		if(!isInitialized()) return;
		
		// validate clean up properties
		if(property.equals("CleanLogMax")) {
			// An empty field (null) becomes -1, so it fails the check below in the same way as 0.
			int maxlog = (newValue == null) ? -1 : ((Integer) newValue).intValue();
			// Only enforced while CleanLog is checked; for example, a value of 0 is vetoed when
			// checked and accepted when unchecked.
			if(dialog.isChecked(cleanLog) && maxlog < 1)
				throw new PropertyVetoException(rm.getString("max.log.items.invalid"), null);

		}else
		if(property.equals("CleanTrashMax")) {
			int maxtrash = (newValue == null) ? -1 : ((Integer) newValue).intValue();
			// Uses the same rule as the log maximum, gated by the CleanTrashStyle checkbox.
			if(dialog.isChecked(cleanTrashStyle) && maxtrash < 1)
				throw new PropertyVetoException(rm.getString("max.trash.msgs.invalid"), null);
				
		}else
		if(property.equals("LogStatusLines")) {
			int maxStatus = (newValue == null) ? -1 : ((Integer) newValue).intValue();
			// No checkbox gate here, so a null or 0 value is always vetoed.
			if(maxStatus < 1)
				throw new PropertyVetoException(rm.getString("log.status.lines.invalid")+"0", null);
				
		}else
		if(property.equals("LogConsoleLines")) {
			int maxConsole = (newValue == null) ? -1 : ((Integer) newValue).intValue();
			if(maxConsole < 1)
				throw new PropertyVetoException(rm.getString("log.console.lines.invalid")+"0", null);
		}
	}
	
	/**
	 * commitPanel
	 * commit the settings panel
	 */
	protected void commitPanel() throws PropertyVetoException {
				
		// check on initialization
		if(!isInitialized()) return;
		
		// set tray icon on/off
		Boolean enabled = (Boolean)trayIcon.getValue();
		// The value of a checkbox item is a Boolean, as the casts in initPanel also assume.
		jstreet.getInstance().setSystemTrayIcon(enabled);
	}
}
