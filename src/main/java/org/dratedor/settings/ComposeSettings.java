package org.dratedor.settings;

import java.awt.Font;
import java.awt.GridBagConstraints;

import org.dratedor.font.ColorPair;
import org.dratedor.font.FontManager;

/**
 * Settings page for compose options, attachment encoding choice and the compose window font and
 * colors.
 */
public class ComposeSettings extends SettingsPanel { 

	/**
	 * Must match the positions of the font action and the color action in optionSettings; adding
	 * or removing an earlier item breaks the chaining.
	 */
	private final int COMPOSEFONT = 11;
	private final int COMPOSECOLOR = 12;
	private FontManager fm = FontManager.getInstance();

	/*
	 * Constructor
	 * @param dialog the parent settings dialog
	 */
	public ComposeSettings(ChangeSettingsDialog dialog) {
		// construct superclass
		super("compose", dialog);
	}

	/**
	 * initPanel
	 * initialize option panel
	 */
	public void initPanel() {

		GridBagConstraints myGbc = (GridBagConstraints) GBC_StandardInput.clone();
		myGbc.fill = GridBagConstraints.HORIZONTAL;

		// group for the encoding choice
		int encodeGroup = dialog.getGroupKey();

		// prepare array of options
		optionSettings = new SettingItem[] {
			// checkboxes
			new SettingItem("ForwardHeaders",
				8, this).setBean(accountSettings).setCaption(rm.getString("include.msg.hdrs.fwd")),
			new SettingItem("WordWrap",
				8, this).setBean(accountSettings).setCaption(rm.getString("default.wordwrap.on")),
			new SettingItem("AutoComplete",
				8, this).setBean(accountSettings).setCaption(rm.getString("auto.complete.email")),
			new SettingItem("AskAttachMode",
				8, this).setBean(accountSettings).setCaption(rm.getString("ask.att.mode")),
			new SettingItem("QuoteOnRight",
				8, this).setBean(accountSettings).setCaption(rm.getString("display.quoted.right")),
			new SettingItem("ComposeShowDetails",
				8, this).setBean(accountSettings).setCaption("Show detail settings on compose window"),			
			new SettingItem("NewsGroup",
				8, this).setBean(accountSettings).setCaption(rm.getString("interpret.addresses")),
			// attachment and UUencoding
			new SettingItem("MimeEncoding",
				136, this).setBean(this).setCaption(rm.getString("default.mime.encode")).setGroupNumber(encodeGroup),
			new SettingItem("UUEncoding",
				264, this).setBean(this).setCaption(rm.getString("default.uuencode")).setGroupNumber(encodeGroup),
			// font and colors
			new SettingItemBox(this, 0, 7, 1, 2),
			new SettingItemCaption(this,
				rm.getString("compose.font"), 8388608),
			new SettingItemAction(this,
				"FontCompose", rm.getString("select"),
				null, this, 200712, 7, 30, myGbc),
			new SettingItemAction(this,
				"ColorCompose", null, null, this, 524288)
		};
		
		// initialize chained items for fonts and colors
		optionSettings[COMPOSEFONT].setChainedItem(optionSettings[COMPOSECOLOR]);
		
		// set up the panel
		dialog.setupSettings(this, optionSettings);
	}

	/*
	 * get/setFontCompose
	 */
	public Font getFontCompose() {
		// Font slot 1 is the one this page reads and writes for the compose window.
		Font rFont = fm.getFont(1);
		// if font does not exist, use current one
		if(rFont == null) rFont = getFont();
		// Falls back to this panel's own font when the manager has none for slot 1.
		return rFont;
	}

	public void setFontCompose(Font newFont) {
		// Keeps the current colors of slot 1 and replaces only the font.
		fm.changeFontAndColors(1, newFont, fm.getColors(1));
	}

	/*
	 * get/setColorCompose
	 */
	public ColorPair getColorCompose() {
		ColorPair rPair = fm.getColors(1);
		return rPair;
	}

	/**
	 * Changes the default color of the Compose dialog.
	 * @param newColor The color of the foreground and the background
	 */
	public void setColorCompose(ColorPair newColor) {
		// make sure color is not NULL
		if(newColor != null)
			fm.changeFontAndColors(1, fm.getFont(1), newColor);
	}
	/**
	 * get/set MimeEncoding
	 */
	public boolean getMimeEncoding() {
		// Any nonzero encoding counts as MIME; 0 means UU.
		return (accountSettings.getAttachmentEncoding() != 0);
	}
	public void setMimeEncoding(boolean flag) {
		// MimeEncoding and UUEncoding share one stored value and are grouped as a radio pair, so
		// setting one implies the other.
		accountSettings.setAttachmentEncoding(flag?1:0);
	}
	/**
	 * get/set UUEncoding
	 */
	public boolean getUUEncoding() {
		return (accountSettings.getAttachmentEncoding() == 0);
	}
	public void setUUEncoding(boolean flag) {
		// Setting UU true stores 0, setting it false stores 1, the inverse of setMimeEncoding.
		accountSettings.setAttachmentEncoding(flag?0:1);
	}	
}
