/*
 * A settings panel that shows four choices for one account value, the multiple-addressing mode,
 * stored as an integer from 0 to 3. initPanel builds one item per choice, all in the same option
 * group, and hands them to the dialog. Each item's getter reports whether the stored mode equals
 * its own value, and each setter writes that value only when the item is switched on.
 */
package org.dratedor.settings;

/**
 * This class provides the addressing approach settings panel.
 */
public class AddressApproachSettings
extends SettingsPanel {

    /**
     * Create a new instance of AddressApproachSettings.
     * @param dialog The settings dialog.
     */
    public
    AddressApproachSettings(
    ChangeSettingsDialog dialog) {
        super("address.approach", dialog);
    }

    public void
    initPanel() {
        // One group key is shared by all four items, so they form a single option group.
        int sendAsGroup = dialog.getGroupKey();
        
        // The array order is not the numeric mode order: BccMultiple (2) comes before Multiple
        // (1).
        optionSettings = new SettingItem[] {
            // Addressing mode option group.
            new SettingItem("AddressingSingle", 8, this)
            .setBean(this)
            .setCaption(rm.getString("address.single"))
            .setGroupNumber(sendAsGroup),
            new SettingItem("AddressingBccMultiple", 8, this)
            .setBean(this)
            .setCaption(rm.getString("address.bcc.multiple"))
            .setGroupNumber(sendAsGroup),
            new SettingItem("AddressingMultiple", 8, this)
            .setBean(this)
            .setCaption(rm.getString("address.multiple"))
            .setGroupNumber(sendAsGroup),
            new SettingItem("AddressingUndisclosed", 8, this)
            .setBean(this)
            .setCaption(rm.getString("address.undisclosed"))
            .setGroupNumber(sendAsGroup)
        };

        // Setup the panel.
        dialog.setupSettings(this, optionSettings);
    }

    public boolean
    getAddressingSingle() {
        int mode = accountSettings.getMultipleAddressing();
        // Mode 0 means single addressing. If the stored mode is outside 0 to 3, all four getters
        // return false.
        return (mode == 0);
    }

    public void
    setAddressingSingle(boolean newMode) {
        // A false value is ignored, because the newly chosen item's own setter writes the mode.
        // For example, moving from Single to Multiple stores 1 through setAddressingMultiple, and
        // setAddressingSingle(false) changes nothing.
        if(newMode) {
            accountSettings.setMultipleAddressing(0);
        }
    }

    public boolean
    getAddressingMultiple() {
        int mode = accountSettings.getMultipleAddressing();
        return (mode == 1);
    }

    public void
    setAddressingMultiple(boolean newMode) {
        if(newMode) {
            accountSettings.setMultipleAddressing(1);
        }
    }

    public boolean
    getAddressingUndisclosed() {
        int mode = accountSettings.getMultipleAddressing();
        return (mode == 3);
    }

    public void
    setAddressingUndisclosed(boolean newMode) {
        if(newMode) {
            accountSettings.setMultipleAddressing(3);
        }
    }

    public boolean
    getAddressingBccMultiple() {
        int mode = accountSettings.getMultipleAddressing();
        return (mode == 2);
    }

    public void
    setAddressingBccMultiple(boolean newMode) {
        if(newMode) {
            accountSettings.setMultipleAddressing(2);
        }
    }
}
