/*
 * Builds the custom program page: five caption and file-picker pairs, each bound to an
 * accountSettings property that names a program to run before or after retrieving, before or after
 * sending, or after composing. All five pickers share ExitProgramDir as their browse-directory
 * property. The trailing comments give each item's index in optionSettings. Two note captions
 * close the list, and the array is handed to dialog.setupSettings.
 */
package org.dratedor.settings;

import java.awt.GridBagConstraints;

public class CustomProgramSettings extends SettingsPanel {
	
	/*
	 * Constructor
	 * @param dialog the parent settings dialog
	 */
	public CustomProgramSettings(ChangeSettingsDialog dialog) {
		// construct the superclass
		super("custom.pgms", dialog);
	}

	/**
	 * initPanel
	 * initialize option panel.
	 */
	public void initPanel() {
		
		// A clone is made so that changing fill does not alter the shared GBC_StandardInput that
		// other panels copy.
		GridBagConstraints myGbc = (GridBagConstraints) GBC_StandardInput.clone();
		// Horizontal fill lets each file name field stretch across its cell, and all five pickers
		// share this same constraints object.
		myGbc.fill = GridBagConstraints.HORIZONTAL;

		// prepare array of options
		optionSettings = new SettingItem[] {
			new SettingItemCaption(this, rm.getString("exec.before.retrieve"),
				8388608),// 0
			new SettingItemFilename(this,
				"BeforeRetrieveExit", rm.getString("find"),
				"ExitProgramDir", rm.getString("find.exit.pgm"), 
				accountSettings,
				8, 30, 
				myGbc),// 1
			
			new SettingItemCaption(this, rm.getString("exec.after.retrieve"),
				8388608),// 2
			new SettingItemFilename(this,
				"AfterRetrieveExit", rm.getString("find"),
				"ExitProgramDir", rm.getString("find.exit.pgm"), 
				accountSettings,
				8, 30,
				myGbc),// 3

			new SettingItemCaption(this, rm.getString("exec.before.sending"),
				8388608),// 4
			new SettingItemFilename(this,
				"BeforeSendExit", rm.getString("find"),
				"ExitProgramDir", rm.getString("find.exit.pgm"), 
				accountSettings,
				8, 30,
				myGbc),// 5

			new SettingItemCaption(this, rm.getString("exec.after.sending"),
				8388608),// 6
			new SettingItemFilename(this,
				"AfterSendExit", rm.getString("find"),
				"ExitProgramDir", rm.getString("find.exit.pgm"), 
				accountSettings,
				8, 30,
				myGbc),// 7

			new SettingItemCaption(this, rm.getString("exec.after.compose"),
				8388608),// 8
			new SettingItemFilename(this,
				"ComposeExit", rm.getString("find"),
				"ExitProgramDir", rm.getString("find.exit.pgm"), 
				accountSettings,
				8, 30,
				myGbc),// 9

			new SettingItemCaption(this, rm.getString("note.custom.pgm1"),
				2097152),
			new SettingItemCaption(this, rm.getString("note.custom.pgm2"),
				2097152)
		};
		
		// set up the panel
		dialog.setupSettings(this, optionSettings);
	}
}
