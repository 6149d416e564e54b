package org.dratedor.settings;

import dalviro.mailer.Persona;

import java.awt.GridBagConstraints;

/**
 * Send options for one persona: where sent messages are filed, extra headers, and how recipients
 * are addressed. The two radio groups bind to this panel (setBean(this)), not to the persona. The
 * persona keeps each group as a single integer code, which the getter and setter pairs below
 * translate to and from one boolean per button. Items are bound by name through introspection, so
 * renaming an item such as "FileNone" also requires renaming getFileNone and setFileNone.
 */
public class PersonaSendSettings extends PersonaSettingsPanel
{
    /**
     * References to the sent folder items
      */
    private SettingItem fileNone, fileMonth, fileHere, sentFolder;

    /**
     * Reference to the persona to represent
     */
    private Persona persona;

    // ----------------------------------------------------------------------
    public PersonaSendSettings(SettingsPanel parent, Persona persona)
    {
        // The parent is the persona's main panel, so this node sits under that persona in the
        // tree.
        super("send.options", parent.getDialog(), parent);
        this.persona = persona;
    }

    // ----------------------------------------------------------------------
    public void initPanel()
    {
        // Cloned so the changes below do not alter the shared GBC_StandardInput template.
        GridBagConstraints fileGbc = (GridBagConstraints) GBC_StandardInput.clone();
        fileGbc.anchor = GridBagConstraints.NORTHWEST;
	fileGbc.fill = GridBagConstraints.HORIZONTAL;

        GridBagConstraints xhdrGbc = (GridBagConstraints) GBC_StandardInput.clone();
        xhdrGbc.fill = GridBagConstraints.HORIZONTAL;

        // Lets the multi-line XHeaders field span three grid rows.
        xhdrGbc.gridheight = 3;

        // Group key for sent and addr options
        int sentGroup = dialog.getGroupKey();
        // Two separate group keys keep the filing and addressing radio sets independent. With one
        // shared key, choosing an address option would clear the filing choice.
        int addrGroup = dialog.getGroupKey();

        // Layout follows array order. The XHeaders caption carries no caption of its own on the
        // item, so caption and field share one line.
        optionSettings = new SettingItem[]{ 

            // ----------------------------------------------------------
            // caption separator
            // ----------------------------------------------------------
            new SettingItemCaption(this, rm.getString("sent.folder"), 8388608),

	    fileNone = new SettingItem("FileNone", 8, this)
	      .setBean(this)
	      .setCaption(rm.getString("do.not.file.msgs"))
	      .setGroupNumber(sentGroup)
	      .setInputWidth(2),

	    fileMonth = new SettingItem("FileMonth", 8, this)
	      .setBean(this)
	      .setCaption(rm.getString("file.to.month.folder"))
	      .setGroupNumber(sentGroup)
	      .setInputWidth(2),

	    fileHere = new SettingItem("FileHere", 8, this)
	      .setBean(this)
	      .setCaption(rm.getString("file.here"))
	      .setGroupNumber(sentGroup),
  
	    sentFolder = new SettingItemAction("SentFolder", 327720, this)
	      .setBean(this)
	      .setCaption(rm.getString("select"))
	      .setInputColumns(25)
	      .setInputConstraints(fileGbc),
  
            // ----------------------------------------------------------
            // optional external headers caption
            // ----------------------------------------------------------
            new SettingItemCaption(this, rm.getString("optional.headers"), 8388736),

            // We combine the caption and item on one line.
            new SettingItemCaption(this, rm.getString("xhdr"), 164),
            new SettingItem("XHeaders", 131232, this)
                .setBean(persona)
                .setInputColumns(15)
		.setInputConstraints(xhdrGbc)
                .setInputHeight(4)
                .setInputRows(3),

            new SettingItem("IncludePlatform", 8, this)
                .setBean(persona)
                .setCaption(rm.getString("include.platform.hdr"))
                .setInputWidth(2),

            new SettingItem("IncludeJavaVM", 264, this)
                .setBean(persona)
                .setCaption(rm.getString("include.java.vm.hdr"))
                .setInputWidth(2),

            // box to group some of the options in this panel
            new SettingItemBox(this, 0, 4, 3, 3),
            new SettingItemCaption(this, rm.getString("address.approach"), 8388608)
                .setCaptionWidth(2),
            new SettingItem("CheckGlobal", 8, this)
                .setBean(this)
                .setCaption(rm.getString("use.global.setting"))
                .setGroupNumber(addrGroup)
                .setInputWidth(3),
            new SettingItem("CheckSingle", 8, this)
                .setBean(this)
                .setCaption(rm.getString("address.single"))
                .setGroupNumber(addrGroup)
                .setInputWidth(3),
            new SettingItem("CheckBccMultiple", 8, this)
                .setBean(this)
                .setCaption(rm.getString("address.bcc.multiple"))
                .setGroupNumber(addrGroup)
                .setInputWidth(3),
            new SettingItem("CheckMultiple", 8, this)
                .setBean(this)
                .setCaption(rm.getString("address.multiple"))
                .setGroupNumber(addrGroup)
                .setInputWidth(3),
            new SettingItem("CheckUndisclosed", 8, this)
                .setBean(this)
                .setCaption(rm.getString("address.undisclosed"))
                .setGroupNumber(addrGroup)
                .setInputWidth(3)
        };
        // After setup, the stateChange methods below keep the SentFolder button enabled in line
        // with the FileHere choice.
        dialog.setupSettings(this, optionSettings);
    }

    // ----------------------------------------------------------------------
    /**
     * Returns the current persona.
     */
    // ----------------------------------------------------------------------
    public Persona getPersona()
    {
        return persona;
    }
    
    // ----------------------------------------------------------------------
    /**
     * Called when a file option radio button changes, to keep the sent
     * folder button in step.
     */ 
    // ----------------------------------------------------------------------
    public void stateChangeFileNone()
    {
	// All three filing buttons funnel into one check, so the SentFolder button follows the group
	// whichever button changed.
	checkFileHereState();
    }
    
    // ----------------------------------------------------------------------
    public void stateChangeFileMonth()
    {
	checkFileHereState();
    }
    
    // ----------------------------------------------------------------------
    public void stateChangeFileHere()
    {
	checkFileHereState();
    }

    // ----------------------------------------------------------------------
    /**
     * Based on which group is selected, we're going to make the Sent
     * Folder button be enabled or not
     */
    // ----------------------------------------------------------------------
    private void checkFileHereState()
    {
	// Enable the button if the local option is chosen
	if (dialog.getState(fileHere))
	    dialog.enableDisableItem(sentFolder, true);
	else
	    dialog.enableDisableItem(sentFolder, false);
    }

    // ----------------------------------------------------------------------
    /**
     * This method gets the sent folder for this persona
     */
    // ----------------------------------------------------------------------
    public String getSentFolder()
    {
	// Reads persona.getFileFolder(), the same property setSentFolder writes through persona.setFileFolder().
	return persona.getFileFolder();
    }

    // ----------------------------------------------------------------------
    /**
     * This method sets the persona's sent folder, and it is used by the
     * automatic settings method introspection
     */
    // ----------------------------------------------------------------------
    public void setSentFolder(String newValue)
    {
	persona.setFileFolder(newValue);
    }

    // ----------------------------------------------------------------------
    /**
     * This method gets the persona's file setting. Since the file options
     * are radiobuttons, we return true if the value matches this radio
     * button, or false if it doesn't
     */
    // ----------------------------------------------------------------------
    public boolean getFileNone()
    {
	// File type codes: 0 is file here, 1 is do not file, 2 is month folder. A code outside 0 to 2
	// leaves all three buttons clear. Each setter acts only on true, so the false sent to the
	// button being deselected cannot overwrite the code just written by the newly chosen one.
	return persona.getFileType() == 1;
    }

    // ----------------------------------------------------------------------
    /**
     * This method sets the persona's file option
     */
    // ----------------------------------------------------------------------
    public void setFileNone(boolean newValue)
    {
	// Only set the persona settings item if it's true
	if (newValue == true)
	    persona.setFileType(1);
    }

    // ----------------------------------------------------------------------
    /**
     * This method gets the persona's file setting. Since the file options
     * are radiobuttons, we return true if the value matches this radio
     * button, or false if it doesn't
     */
    // ----------------------------------------------------------------------
    public boolean getFileMonth()
    {
	// Month-folder button, code 2; follows the same true-only setter rule as above.
	return persona.getFileType() == 2;
    }

    // ----------------------------------------------------------------------
    /**
     * This method sets the persona's file option
     */
    // ----------------------------------------------------------------------
    public void setFileMonth(boolean newValue)
    {
	// Only set the persona settings item if it's true
	if (newValue == true)
	    persona.setFileType(2);
    }

    // ----------------------------------------------------------------------
    /**
     * This method gets the persona's file setting. Since the file options
     * are radiobuttons, we return true if the value matches this radio
     * button, or false if it doesn't
     */
    // ----------------------------------------------------------------------
    public boolean getFileHere()
    {
	// File-here button, code 0. It is also the only choice that enables the SentFolder button.
	return persona.getFileType() == 0;
    }

    // ----------------------------------------------------------------------
    /**
     * This method sets the persona's file option
     */
    // ----------------------------------------------------------------------
    public void setFileHere(boolean newValue)
    {
	// Only set the persona settings item if it's true
	if (newValue == true)
	    persona.setFileType(0);
    }

    // ----------------------------------------------------------------------
    /**
     * This method gets the persona's address setting. Since the address
     * options are radiobuttons, we return true if the value matches this
     * radio button, or false if it doesn't
     */
    // ----------------------------------------------------------------------
    public boolean getCheckGlobal()
    {
	// Address mode codes: 0 global setting, 1 single, 2 multiple, 3 BCC multiple, 4 undisclosed.
	// Setters write only on true, as with the file type.
	return persona.getAddressMode() == 0;
    }

    // ----------------------------------------------------------------------
    /**
     * This method sets the persona's address option
     */
    // ----------------------------------------------------------------------
    public void setCheckGlobal(boolean newValue)
    {
	// Only set the persona settings item if it's true
	if (newValue == true)
	    persona.setAddressMode(0);
    }

    // ----------------------------------------------------------------------
    /**
     * This method gets the persona's address setting. Since the address
     * options are radiobuttons, we return true if the value matches this
     * radio button, or false if it doesn't
     */
    // ----------------------------------------------------------------------
    public boolean getCheckSingle()
    {
	return persona.getAddressMode() == 1;
    }

    // ----------------------------------------------------------------------
    /**
     * This method sets the persona's address option
     */
    // ----------------------------------------------------------------------
    public void setCheckSingle(boolean newValue)
    {
	// Only set the persona settings item if it's true
	if (newValue == true)
	    persona.setAddressMode(1);
    }

    // ----------------------------------------------------------------------
    /**
     * This method gets the persona's address setting. Since the address
     * options are radiobuttons, we return true if the value matches this
     * radio button, or false if it doesn't
     */
    // ----------------------------------------------------------------------
    public boolean getCheckBccMultiple()
    {
	// Code 3 belongs to BCC multiple even though that button appears before "multiple" (code 2).
	// The codes do not follow display order.
	return persona.getAddressMode() == 3;
    }

    // ----------------------------------------------------------------------
    /**
     * This method sets the persona's address option
     */
    // ----------------------------------------------------------------------
    public void setCheckBccMultiple(boolean newValue)
    {
	// Only set the persona settings item if it's true
	if (newValue == true)
	    persona.setAddressMode(3);
    }

    // ----------------------------------------------------------------------
    /**
     * This method gets the persona's address setting. Since the address
     * options are radiobuttons, we return true if the value matches this
     * radio button, or false if it doesn't
     */
    // ----------------------------------------------------------------------
    public boolean getCheckMultiple()
    {
	return persona.getAddressMode() == 2;
    }

    // ----------------------------------------------------------------------
    /**
     * This method sets the persona's address option
     */
    // ----------------------------------------------------------------------
    public void setCheckMultiple(boolean newValue)
    {
	// Only set the persona settings item if it's true
	if (newValue == true)
	    persona.setAddressMode(2);
    }

    // ----------------------------------------------------------------------
    /**
     * This method gets the persona's address setting. Since the address
     * options are radiobuttons, we return true if the value matches this
     * radio button, or false if it doesn't
     */
    // ----------------------------------------------------------------------
    public boolean getCheckUndisclosed()
    {
	// Undisclosed is code 4, the highest address mode handled here.
	return persona.getAddressMode() == 4;
    }

    // ----------------------------------------------------------------------
    /**
     * This method sets the persona's address option
     */
    // ----------------------------------------------------------------------
    public void setCheckUndisclosed(boolean newValue)
    {
	// Only set the persona settings item if it's true
	if (newValue == true)
	    persona.setAddressMode(4);
    }
}
