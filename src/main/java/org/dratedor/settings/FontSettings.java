package org.dratedor.settings;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.beans.PropertyVetoException;
import java.io.File;

import org.dratedor.dialogs.PersistentDialog;
import org.dratedor.dialogs.YesNoDialog;
import org.dratedor.font.ColorPair;
import org.dratedor.font.FontManager;
import org.dratedor.font.FontPreviewPanel;
import org.dratedor.gui.Gui;
import org.dratedor.util.AccountSettings;

/**
 * Font and color page: edits are kept per font slot in newFonts/newColors and written to
 * FontManager only on commit.
 */
public class FontSettings extends SettingsPanel { 

	private SettingItem fontList;
	private SettingItem changeAction, colorAction;
	private SettingItem consolidate, consolidateFonts;
	private SettingItem importSettings, exportSettings;
	private int currentSelection;
	private static String fonts[] = {
		FontManager.getFontInfo(0).getTitle(),
		FontManager.getFontInfo(1).getTitle(),
		FontManager.getFontInfo(2).getTitle(),
		FontManager.getFontInfo(3).getTitle(),
		FontManager.getFontInfo(4).getTitle(),
		FontManager.getFontInfo(5).getTitle(),
		FontManager.getFontInfo(6).getTitle(),
		FontManager.getFontInfo(7).getTitle(),
		FontManager.getFontInfo(8).getTitle(),
		FontManager.getFontInfo(9).getTitle(),
		FontManager.getFontInfo(10).getTitle(),
		FontManager.getFontInfo(11).getTitle(),
		FontManager.getFontInfo(12).getTitle(),
		FontManager.getFontInfo(13).getTitle(),
		FontManager.getFontInfo(14).getTitle(),
	};
	/**
	 * Both arrays are indexed like fonts; a null entry means no value loaded or edited yet for
	 * that slot.
	 */
	private Font newFonts[] = new Font[fonts.length];
	private ColorPair newColors[] = new ColorPair[fonts.length];

	/*
	 * Constructor with the prefix for the resources
	 */
	public FontSettings(ChangeSettingsDialog aParentFrame) {
		// construct the parent
		super("fonts", aParentFrame);
	}

	/**
	 * initializePanel
	 * initialize option panel
	 */
	public void initPanel() {
		// prepare layout constraints
		GridBagConstraints selFontGbc = (GridBagConstraints) GBC_StandardInput.clone();
		selFontGbc.gridx = 0;
		selFontGbc.gridy = 1;
		selFontGbc.gridwidth = 2;
		selFontGbc.anchor = GridBagConstraints.CENTER;
		selFontGbc.insets = new Insets(10, 0, 30, 0);
		
		GridBagConstraints fontListGbc = (GridBagConstraints) GBC_StandardInput.clone();
		fontListGbc.gridx = 0;
		fontListGbc.gridy = 3;
		fontListGbc.gridwidth = 2;
		// The list spans one row per font plus one extra row.
		fontListGbc.gridheight = fonts.length+1;
		fontListGbc.anchor = GridBagConstraints.NORTHWEST;
		
		GridBagConstraints colorGbc = (GridBagConstraints) GBC_StandardInput.clone();
		colorGbc.gridx = 2;
		colorGbc.gridy = 4;
		colorGbc.gridwidth = 2;
		colorGbc.anchor = GridBagConstraints.NORTHWEST;
		
		GridBagConstraints previewGbc = (GridBagConstraints) GBC_StandardInput.clone();
		previewGbc.gridx = 2;
		previewGbc.gridy = 4;
		previewGbc.gridwidth = 2;
		previewGbc.anchor = GridBagConstraints.WEST;

		GridBagConstraints changeGbc = (GridBagConstraints) GBC_StandardInput.clone();
		changeGbc.gridx = 2;
		changeGbc.gridy = 3;
		changeGbc.anchor = GridBagConstraints.NORTH;

		GridBagConstraints consol1Gbc = (GridBagConstraints) GBC_StandardInput.clone();
		consol1Gbc.gridx = 2;
		consol1Gbc.gridy = 6;
		consol1Gbc.anchor = GridBagConstraints.WEST;

		GridBagConstraints consol2Gbc = (GridBagConstraints) GBC_StandardInput.clone();
		consol2Gbc.gridx = 2;
		consol2Gbc.gridy = 7;
		consol2Gbc.anchor = GridBagConstraints.WEST;

		GridBagConstraints exportGbc = (GridBagConstraints) GBC_StandardInput.clone();
		exportGbc.gridx = 2;
		exportGbc.gridy = 6;
		exportGbc.anchor = GridBagConstraints.EAST;

		GridBagConstraints importGbc = (GridBagConstraints) GBC_StandardInput.clone();
		importGbc.gridx = 2;
		importGbc.gridy = 7;
		importGbc.anchor = GridBagConstraints.EAST;

		// define change action specially
		changeAction = new SettingItemAction(this,
			"ItemFont", rm.getString("change"), null, 
			this, 50401288,
			changeGbc, previewGbc) {
			public Object getValue() {
				return FontSettings.this.getItemFont();
			}
			// we use the value as the new font!
			public SettingItem setValue(Object newValue) {
				if(newValue != null && newValue instanceof Font) {
					// Stores the chosen font into the slot selected in the list instead of passing
					// it to a bean setter.
					FontSettings.this.newFonts[FontSettings.this.currentSelection] = (Font)newValue;
				}
				return this;
			}
		};
		// define color action specially
		colorAction = new SettingItem("ItemColor", 
			34078720, this) {
			public Object getValue() {
				return FontSettings.this.getItemColor();
			}
			// we use the value as the new color!
			public SettingItem setValue(Object newValue) {
				if(newValue != null && newValue instanceof ColorPair) {
					// Stores the chosen colors into the slot currently selected in the list.
					FontSettings.this.newColors[FontSettings.this.currentSelection] = (ColorPair)newValue;
				}
				return this;
			}
		};
		colorAction.setBean(this);
		colorAction.setCaptionConstraints(colorGbc);
		colorAction.setInputConstraints(colorGbc);

		// create the array
		optionSettings = new SettingItem[] {
				
			new SettingItemCaption(this, rm.getString("select.font"),
					41943040).setCaptionConstraints(selFontGbc),
			fontList = new SettingItem("FontItems",
				33554944, this).setBean(this).
				setInputConstraints(fontListGbc).setInputRows(fonts.length).setInputHeight(fonts.length),
			colorAction,
			changeAction,

			consolidate = new SettingItemAction("Consolidate",
				33554434, this).setBean(this).setCaption(
						rm.getString("main.tool.consolidate.colors")).setCaptionConstraints(consol1Gbc).setInputConstraints(consol1Gbc),
			
			consolidateFonts = new SettingItemAction("ConsolidateFonts",
				33554434, this).setBean(this).setCaption(
						rm.getString("main.tool.consolidate.fonts")).setCaptionConstraints(consol2Gbc).setInputConstraints(consol2Gbc),
				
			exportSettings = new SettingItemAction("Import",
				33554434, this).setBean(this).setCaption("Import")
					.setCaptionConstraints(exportGbc).setInputConstraints(exportGbc),
			importSettings = new SettingItemAction("Export",
				33554434, this).setBean(this).setCaption("Export")
					.setCaptionConstraints(importGbc).setInputConstraints(importGbc),
				SettingItem.SpacerItem,
				SettingItem.SpacerItemSameRow,
				SettingItem.SpacerItemSameRow,
				SettingItem.SpacerItemSameRow
		};

		// chain the change action with color
		changeAction.setChainedItem(colorAction);
		
		// set up the panel
		dialog.setupSettings(this, optionSettings);
			
		// set selection to first font
		getFontByIndex(0);
		getColorByIndex(0);
		fontList.getChoiceList().select(0);
		// Load slot 0 into the arrays before the list is shown selected on it, so currentSelection
		// 0 has values.
		changeAction.setAttribute(fonts[0]);
	}

	/**
	 * get/setFontItems
	 */
	public String[] getFontItems() {
		return fonts;
	}
	/**
	 * Intentionally empty; selection changes are handled in stateChangeFontItems.
	 */
	public void setFontItems(int newValue) {
	}
	/**
	 * get/setItemFont
	 */
	public Font getItemFont() {
		return getFontByIndex(currentSelection);
	}
	public void setItemFont(Font newFont) {
	}
	/**
	 * get/setItemColor
	 */
	public ColorPair getItemColor() {
		return getColorByIndex(currentSelection);
	}
	public void setItemColor(ColorPair newColor) {
	}
	/**
	 * getFontByIndex
	 */
	private Font getFontByIndex(int index) {
		// check if there is a new font
		Font returnFont = newFonts[index];
		// Fallback order: pending edit, then FontManager, then this panel's font; the result is
		// cached so later reads are stable.
		if(returnFont == null)
			returnFont = FontManager.getInstance().getFont(index);
		// if font does not exist, use current one
		if(returnFont == null) returnFont = getFont();
		// set font
		newFonts[index] = returnFont;
		return returnFont;
	}
	/**
	 * getColorByIndex
	 */
	private ColorPair getColorByIndex(int index) {
		// check if there is a new color
		ColorPair returnColor = newColors[index];
		// Missing colors fall back to this panel's background and foreground, with background
		// passed first.
		if(returnColor == null)
			returnColor = FontManager.getInstance().getColors(index);
		// if color does not exist, use current one
		if(returnColor == null) returnColor = new ColorPair(getBackground(), getForeground());
		// set color
		newColors[index] = returnColor;
		return returnColor;
	}

	/*
	 * ---> Action
	 */
	public void stateChangeFontItems() {
		// get current selection
		int index = fontList.getChoiceList().getSelectedIndex();
		// check if something is selected
		if(index >= 0) {
			// get access to preview panel
			FontPreviewPanel sample = (FontPreviewPanel)changeAction.getInputField();
			// first: check if we have to save the current font/color settings
			if(index != currentSelection) {
				// save first current settings
				newFonts[currentSelection] = sample.getPreviewFont();
				// Saves the preview's current state for the previous slot before switching, so
				// unsaved edits in it are kept.
				newColors[currentSelection] = new ColorPair(
						sample.getPreviewBackground(), sample.getPreviewForeground());
			}
			// get the font from new selection
			Font font = getFontByIndex(index);
			sample.setPreviewFont(font);
			ColorPair color = getColorByIndex(index);
			sample.setPreviewForeground(color.getForeground());
			sample.setPreviewBackground(color.getBackground());
			// change heading to font face and size
			sample.setHeading(font.getName()+"-"+font.getSize());
			// change attribute to new selection
			changeAction.setAttribute(fonts[index]);
			// create new selection (must be at the end)
			currentSelection = index;
		}
	}
	
	// actionConsolidate
	public void actionConsolidate() {
		// prompt user to continue with consolidation
		YesNoDialog msgbox = new YesNoDialog(this, 
			rm.getString("consolidate.colors.prompt"));
		// Slot 8 is the source; every other slot gets the same ColorPair object.
		if(msgbox.isYes()) {
			// get main color
			ColorPair main = getColorByIndex(8);
			// set new colors to the same as main colors
			newColors[0] = main;  
			newColors[1] = main;  
			newColors[2] = main;  
			newColors[3] = main;  
			newColors[4] = main;  
			newColors[5] = main;  
			newColors[6] = main;  
			newColors[7] = main;  
			newColors[9] = main;  
			newColors[10] = main;  
			newColors[11] = main;
			newColors[12] = main;  
			newColors[13] = main;  
			newColors[14] = main;  
		}
	}
	
	// actionConsolidateFonts
	public void actionConsolidateFonts() {
		// prompt user to continue with consolidation
		YesNoDialog msgbox = new YesNoDialog(this, 
			rm.getString("consolidate.fonts.prompt"));
		// Slot 8 is the source; every other slot gets the same Font object.
		if(msgbox.isYes()) {
			// get main font
			Font main = getFontByIndex(8);
			// set new fonts to the same as main
			newFonts[0] = main;  
			newFonts[1] = main;  
			newFonts[2] = main;  
			newFonts[3] = main;  
			newFonts[4] = main;  
			newFonts[5] = main;  
			newFonts[6] = main;  
			newFonts[7] = main;  
			newFonts[9] = main;  
			newFonts[10] = main;  
			newFonts[11] = main;  
			newFonts[12] = main;  
			newFonts[13] = main;  
			newFonts[14] = main;  
		}
	}
	
	/**
	 * commitPanel
	 * commit the settings panel
	 */
	protected void commitPanel() throws PropertyVetoException {
		
		// check on initialization
		if(!isInitialized()) return;
		
		// update the current font panel
		stateChangeFontItems();
		// update fonts
		for(int i = 0; i < newFonts.length; i++) {
			// check if i-th item has a font and color change
			if(newFonts[i] != null) {
				// Slots with a font get font and colors together; newColors[i] may still be null
				// here.
				FontManager.getInstance().changeFontAndColors(i, newFonts[i], newColors[i]);
			}
			else if(newColors[i] != null) {
				// Color-only change keeps the font FontManager already holds.
				FontManager.getInstance().changeFontAndColors(i, FontManager.getInstance().getFont(i), newColors[i]);
			}
		}
		// Listeners are notified once after all slots are written rather than per slot.
		FontManager.getInstance().notifyListeners();

	}
	
	/**
	 * Asks for a file and imports the colors and fonts from it.
	 */
	public void actionImport() {
		File fontFile = 
			PersistentDialog.loadDialog("ColorsAndFonts", Gui.getFrame(this), rm.getString("import.colors.fonts"));
		// Null means the dialog was cancelled, so nothing is imported.
		if(fontFile == null) return;
		// import settings
		importSettings(fontFile);
	}

    
    /**
     * Asks for a file and exports the colors and fonts to it.
     */
    public void actionExport() {
		File fontFile = 
			PersistentDialog.saveDialog("ColorsAndFonts", Gui.getFrame(this), rm.getString("export.colors.fonts"), new File("PBMColorsFonts.properties"));
		// Null means the dialog was cancelled, so nothing is exported.
		if(fontFile == null) return;
		// export settings
		exportSettings(fontFile);
   }

	/**
	 * exportSettings
	 * Exports the colors and fonts to a file
	 * @param exportFile the file to export the settings
	 * @return true if saving was successful, false otherwise
	 */
	public boolean exportSettings(File exportFile) {
		// Returns false without writing if the file cannot be opened.
		AccountSettings exportProps = null;
		try {
			// open export file
			exportProps = AccountSettings.getInstance(exportFile);
		}catch(Exception ex) {
			ex.printStackTrace();
			return false;
		}
		
		// create property variables
		ColorPair color = null;
		Font font = null;

		// export each property individually
		for(int i = 0; i < newFonts.length; i++) {
			
			// get the class name
			String setting = FontManager.getWindowClassName(i);
		
			// use new colors and fonts
			color = getColorByIndex(i);
			// Uses pending edits where present and otherwise current values, so every slot is
			// exported.
			font = getFontByIndex(i);
			
			// set font
			exportProps.setFont(setting, font);

			// set colors
			exportProps.setColors(setting, color.getBackground(), color.getForeground());
		}
		// save settings
		return exportProps.save();
	}
	
	/**
	 * importSettings
	 * Imports the colors and fonts from a file
	 * @param importFile the file to import the settings
	 * @return true if loading was successful, false otherwise
	 */
	public boolean importSettings(File importFile) {
		AccountSettings importProps = null;
		try {
			// open import file
			importProps = AccountSettings.getInstance(importFile);
		}catch(Exception ex) {
			// Returns false and leaves pending edits unchanged if the file cannot be opened.
			ex.printStackTrace();
			return false;
		}
		
		// create property variables
		ColorPair color = null;
		Font font = null;

		// import each property individually
		for(int i = 0; i < newFonts.length; i++) {
			
			// get the class name
			String setting = FontManager.getWindowClassName(i);
			
			// read font and color settings
			font = importProps.getFont(setting);
			color = importProps.getColors(setting);
			
			// set current font and color
			newFonts[i] = font;
			// Overwrites every slot, including with null when the file lacks a setting; such slots
			// later fall back to FontManager.
			newColors[i] = color;
		}
		
		/*
		 * update current font and colors panel
		 */
		// get current selection
		int index = fontList.getChoiceList().getSelectedIndex();
		// check if something is selected
		if(index >= 0) {
			// get access to preview panel
			FontPreviewPanel sample = (FontPreviewPanel)changeAction.getInputField();
			// get the font from new selection
			font = getFontByIndex(index);
			// Refreshes the preview for the selection without saving its old contents first, so
			// imported values are not overwritten.
			sample.setPreviewFont(font);
			color = getColorByIndex(index);
			sample.setPreviewForeground(color.getForeground());
			sample.setPreviewBackground(color.getBackground());
			// change heading to font face and size
			sample.setHeading(font.getName()+"-"+font.getSize());
			// change attribute to new selection
			changeAction.setAttribute(fonts[index]);
		}
		
		// import was successful
		return true;
	}
}
