package org.dratedor.settings;

import dalviro.mailer.CharacterSets;

import java.awt.GridBagConstraints;
import java.util.ArrayList;
import java.util.Iterator;

import org.dratedor.gui.ChoiceList;

/**
 * This class provides the character set settings panel.
 */
public class CharacterSettings
extends SettingsPanel {

    // Import character sets
    private SettingItem importChars;

    // Outbound messages
    private SettingItem charSetChars;


    // Names of available character sets
    private static String[] charSetNames;

    /**
     * Create a new instance of CharacterSettings.
     * @param dialog The settings dialog.
     */
    public
    CharacterSettings(
    ChangeSettingsDialog dialog) {
        super("charset", dialog);
    }

    /** Create the panel. */
    public void
    initPanel() {
        // Array for the character set names.
        ArrayList charSets = CharacterSets.getInstance().getNames();
        // charSetNames is static, so every instance shares it, and each initPanel rebuilds it. The
        // array keeps the list's order, and choice indexes refer to that order.
        Iterator iter = charSets.iterator();
        charSetNames = new String[charSets.size()];
        int index = 0;
        while(iter.hasNext()) {
            charSetNames[index++] = (String) iter.next();
        }


        // Setup the GridBagConstraints for text input fields.
        GridBagConstraints myGbc = (GridBagConstraints) GBC_StandardInput.clone();
        myGbc.fill = GridBagConstraints.HORIZONTAL;

        
        int encodingGroup = dialog.getGroupKey();
        // Encode style values are 0 for quoted-printable only, 1 for always quoted-printable and 2
        // for 8-bit. Only one of the three can be selected.
        optionSettings = new SettingItem[] {
            // Import character sets.
            new SettingItemCaption(this, rm.getString("charset.import"),
            8388608),
            importChars = new SettingItem("ImportCharSets", 8,
            this).setBean(this).setInputConstraints(myGbc),
            
            // Default send character set
            new SettingItemCaption(this, rm.getString("charset.outbound"),
            8388608),
            charSetChars = new SettingItem("CharSet", 8,
            this).setBean(this).setInputConstraints(myGbc),
            
            // Character set style options.
            new SettingItemCaption(this, rm.getString("encoding.style.char"),
            8388736),
            new SettingItem("QPOnly", 8, this)
            .setBean(this)
            .setCaption(rm.getString("quoted.printable"))
            .setGroupNumber(encodingGroup),
            new SettingItem("QPAlways", 8, this)
            .setBean(this)
            .setCaption(rm.getString("quoted.printable.always"))
            .setGroupNumber(encodingGroup),
            new SettingItem("8Bit", 264,
            this).setBean(this)
            .setCaption(rm.getString("eight.bit"))
            .setGroupNumber(encodingGroup),
            new SettingItemBox(this, 0, 4, 1, 4),
            
            new SettingItem("ExceptUUEncode", 8, this)
            .setBean(accountSettings)
            .setCaption(rm.getString("permit.high.ascii")),
            
            new SettingItem("ConvertAsciiToLatin", 8,
            this).setBean(accountSettings)
            .setCaption(rm.getString("convert.ascii.to.latin")),
            
            new SettingItem("ConvertLatinToWindows", 8,
            this).setBean(accountSettings)
            .setCaption(rm.getString("convert.latin.to.windows")),
        };

        // Setup the panel.
        dialog.setupSettings(this, optionSettings);

        // Set the correct default choice for these combo boxes.
        setDefaultChoice(importChars, accountSettings.getImportCharset());
        // Starting choices are set after setupSettings has created the choice items.
        setDefaultChoice(charSetChars, accountSettings.getDefaultCharset());
    }

    /**
     * Set the default choice in the indicated SettingItem.
     * @param item The SettingItem to be initialized.
     * @param defaultValue The default setting.
     */
    private void
    setDefaultChoice(SettingItem item, String defaultValue) {
        // List entries have the form "NAME:description". Adding the colon anchors the match to the
        // whole name, so "ISO-8859-1" matches "ISO-8859-1:..." but not "ISO-8859-15:...".
        // defaultValue must not be null.
        String comp = defaultValue.toUpperCase() + ":";

        // Walk through the list of character set encoding names and find
        // the string representing the default choice -- as represented
        // in the map of CharacterSets objects combined with their
        // descriptions.
        ArrayList setNames = CharacterSets.getInstance().getNames();
        Iterator iterate = setNames.iterator();
        // Stays -1 when neither the requested name nor ISO-8859-1 is in the list.
        int select = -1;
        int index = 0;
        while(iterate.hasNext()) {
            // Match the encoding name, ignoring case.
            String key = (String) iterate.next();
            String keyUpper = key.toUpperCase();
            // A later match overwrites an earlier one, so the last matching entry wins.
            if(keyUpper.startsWith(comp)) {
                select = index;
            }

            // Until the specified encoding name is found, fall back to
            // ISO-8859-1.
            if(select == -1 && keyUpper.startsWith("ISO-8859-1:")) {
                select = index;
            }
            index++;
        }

        // Set the default value of the item index number is the position
        // in the list of where the character set is located.
        item.setStartingValue(select);
    }

    /**
     * This gets the name of the character set from the description of the
     * character set name.
     * @param description The complete description of the character set.
     */
    private String
    getCharSetName(String description) {
        if(description == null) {
            return "";
        }
        // Keeps the text before the first colon: "UTF-8:Unicode" gives "UTF-8". Text with no colon
        // is returned whole, and null gives "".
        int pos = description.indexOf(':');
        if(pos >= 0) {
            description = description.substring(0, pos);
        }
        return description;
    }

    /**
     * Get the list of character sets for import and outbound mail messages.
     * @return A description of current choices.
     */
    public String[]
    getImportCharSets() {
        // Returns the shared static array itself, not a copy.
        return charSetNames;
    }

    /**
     * Set the character to be used for imports.
     * @param value The array index for the selected character set.
     */
    public void
    setImportCharSets(int value) {
        // The index argument is not used. The selected item's text is read from the choice list
        // instead.
        ChoiceList list = importChars.getChoiceList();
        accountSettings.setImportCharset(CharacterSets.parseCharSetChoice(getCharSetName(list.getSelectedItem())));
    }

    /** The set of supported character sets. */
    public String[]
    getCharSet() {
        return charSetNames;
    }

    /**
     * Set the default character set for outbound messages.
     * @param value The array index for the selected character set.
     */
    public void
    setCharSet(int value) {
        ChoiceList list = charSetChars.getChoiceList();
        accountSettings.setDefaultCharset(CharacterSets.parseCharSetChoice(getCharSetName(list.getSelectedItem())));
    }

    /**
     * Get whether or not quoted printable is used for message bodies and headers.
     * @return The current flag.
     */
    public boolean
    getQPOnly() {
        int encodeStyle = accountSettings.getEncodeStyle();
        return (encodeStyle == 0);
    }

    /**
     * Set whether or not quoted printable is used for message bodies and headers.
     * @param isOn The new flag.
     */
    public void
    setQPOnly(boolean isOn) {
        if(isOn) {
            accountSettings.setEncodeStyle(0);
        }
    }

    /**
     * Get whether or not to send quoted printable for both message bodies
     * and headers.
     * @return The current flag.
     */
    public boolean
    getQPAlways() {
        int encodeStyle = accountSettings.getEncodeStyle();
        return (encodeStyle == 1);
    }

    /**
     * Set whether or not to always send quoted printable.
     * @param isOn The new flag.
     */
    public void
    setQPAlways(boolean isOn) {
        if(isOn) {
            accountSettings.setEncodeStyle(1);
        }
    }

    /**
     * Get whether or not 8bit sending is enabled by default.
     * @return The current flag.
     */
    public boolean
    get8Bit() {
        int encodeStyle = accountSettings.getEncodeStyle();
        return (encodeStyle == 2);
    }

    /**
     * Set whether or not to send unencoded 8bit message bodies by default.
     * @param isOn The new flag.
     */
    public void
    set8Bit(boolean isOn) {
        if(isOn) {
            accountSettings.setEncodeStyle(2);
        }
    }
}
