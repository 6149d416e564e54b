/*
 * Defines a button tied to one SettingItem and one of five type codes. At construction it takes
 * FontManager's colour pair 0 and its font 0 for jstreet.profile. Each is...Button predicate
 * compares the stored type exactly, so a code outside 1 to 5 makes all of them return false.
 */
package org.dratedor.settings;

import dalviro.mailer.jstreet;

import org.dratedor.font.ColorPair;
import org.dratedor.font.FontManager;
import org.dratedor.gui.PBMButton;

public class SettingsButton extends PBMButton {

    /**
     * These are the values for the constructor's type argument, and each is...Button method tests
     * for exactly one of them.
     */
    public static final int ACTION = 0x01;
    public static final int FILESELECTION = 0x02;
    public static final int FOLDERSELECTION = 0x03;
    public static final int FONTSELECTION = 0x04;
    public static final int DIRSELECTION = 0x05;

    private SettingItem settingItem;
    private int buttonType;

    public SettingsButton(SettingItem item, String caption, int type) {
        super(caption);

        // The item is kept so a handler of this button can reach it through getSettingItem.
        settingItem = item;
        buttonType = type;

        FontManager fm = FontManager.getInstance();
        ColorPair fgbg = fm.getColors(0);
        setBackground(fgbg.getBackground());
        setForeground(fgbg.getForeground());
        setFont(fm.getFont(0, jstreet.profile));
    }

    public final SettingItem getSettingItem() {
        return settingItem;
    }

    public final boolean isActionButton() {
        return buttonType == ACTION;
    }

    public final boolean isFileSelectionButton() {
        return buttonType == FILESELECTION;
    }

    public final boolean isDirSelectionButton() {
        return buttonType == DIRSELECTION;
    }

    public final boolean isFolderSelectionButton() {
        return buttonType == FOLDERSELECTION;
    }

    public final boolean isFontSelectionButton() {
        return buttonType == FONTSELECTION;
    }
}
