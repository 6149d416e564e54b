package org.dratedor.settings;

import java.awt.GridBagConstraints;
import java.beans.PropertyVetoException;

import org.dratedor.util.Util;

/**
 * This class provides the browser settings panel.
 */
public class BrowserSettings
extends SettingsPanel {
    /** Use the WebKit browser setting. */
    private SettingItem webKitBrowser;
    /** First user defined browser. */
    private SettingItem userBrowser1;
    /** First user defined browser file chooser. */
    private SettingItem fileBrowser1;
    /** Second user defined browser. */
    private SettingItem userBrowser2;
    /** Second user defined browser file chooser. */
    private SettingItem fileBrowser2;
    /** Third user defined browser. */
    private SettingItem userBrowser3;
    /** Third user defined browser file chooser. */
    private SettingItem fileBrowser3;
    /** Default download folder. */
    private SettingItem downloadFolder;

    /**
     * Create a new instance of BrowserSettings.
     * @param dialog The settings dialog.
     */
    public
    BrowserSettings(
    ChangeSettingsDialog dialog) {
        super("web.browser", dialog);
    }

    /**
     * Create the panel.
     */
    public void
    initPanel() {
        int webBrowserGroup = dialog.getGroupKey();

        // Stretch the file and folder input fields horizontally.
        GridBagConstraints myGbc = (GridBagConstraints) SettingsPanel.GBC_StandardInput.clone();
        // The change is made on a clone, so the shared GBC_StandardInput template stays unchanged
        // for other panels.
        myGbc.fill = GridBagConstraints.HORIZONTAL;

        // WebKit is browser type 1 and the three user browsers are types 2 to 4. Each user browser
        // choice is followed by its own path field. All three path fields share the "BrowserDir"
        // chooser directory key.
        optionSettings = new SettingItem[] {
            // Web browser option group.
            webKitBrowser = new SettingItem("WKBrowser", 8, this)
            .setBean(this)
            .setCaption(rm.getString("webkit.browser.win"))
            .setGroupNumber(webBrowserGroup),
            userBrowser1 = new SettingItem("Browser1", 8, this)
            .setBean(this)
            .setCaption(rm.getString("user.browser1"))
            .setGroupNumber(webBrowserGroup),
            fileBrowser1 = new SettingItemFilename(this, "BrowserOne",
            rm.getString("find"), "BrowserDir", rm.getString("find.browser"),
            accountSettings, 8, 30, myGbc),
            userBrowser2 = new SettingItem("Browser2", 8, this)
            .setBean(this)
            .setCaption(rm.getString("user.browser2"))
            .setGroupNumber(webBrowserGroup),
            fileBrowser2 = new SettingItemFilename(this, "BrowserTwo",
            rm.getString("find"), "BrowserDir", rm.getString("find.browser"),
            accountSettings, 8, 30, myGbc),
            userBrowser3 = new SettingItem("Browser3", 8, this)
            .setBean(this)
            .setCaption(rm.getString("user.browser3"))
            .setGroupNumber(webBrowserGroup),
            fileBrowser3 = new SettingItemFilename(this, "BrowserThree",
            rm.getString("find"), "BrowserDir", rm.getString("find.browser"),
            accountSettings, 8, 30, myGbc),
            // Downloader options.
            new SettingItemCaption(this, rm.getString("download.defaultfolder"),
            8388608),
            downloadFolder = new SettingItemDirectory(this, "DownloadFolder",
            rm.getString("select"), "DownloadFolder",
            rm.getString("download.defaultfolder"), accountSettings,
            8, 30, myGbc),
        };

        // Setup the panel.
        dialog.setupSettings(this, optionSettings);
        // Below JDK 7 only the WebKit option is disabled. A stored browser type of 1 is left as it
        // is.
        if(!Util.isJDK7plus()) {
            // You can't use the webkit browser below JDK7.
            dialog.enableDisableItem(webKitBrowser, false);
        }
    }

    /**
     * Get the current browser type setting.
     * @return The WebKit browser flag.
     */
    public boolean
    getWKBrowser() {
        int browserType = accountSettings.getBrowserType();
        return (browserType == 1);
    }

    /**
     * Set the current browser type setting. This is called as the group changes.
     * @param isOn The new WebKit browser flag.
     */
    public void
    setWKBrowser(boolean isOn) {
        // Acts only on true. The newly selected option in the group writes its own type, replacing
        // this one.
        if(isOn) {
            accountSettings.setBrowserType(1);
        }
    }

    /**
     * Get the current browser type setting.
     * @return The first user browser flag.
     */
    public boolean
    getBrowser1() {
        int browserType = accountSettings.getBrowserType();
        return (browserType == 2);
    }

    /**
     * Set the current browser type setting. This is called as the group changes.
     * @param isOn The first user browser flag.
     */
    public void
    setBrowser1(boolean isOn) {
        if(isOn) {
            accountSettings.setBrowserType(2);
        }
    }

    /**
     * Get the current browser type setting.
     * @return The second user browser flag.
     */
    public boolean
    getBrowser2() {
        int browserType = accountSettings.getBrowserType();
        return (browserType == 3);
    }

    /**
     * Set the current browser type setting. This is called as the group changes.
     * @param isOn The second user browser flag.
     */
    public void
    setBrowser2(boolean isOn) {
        if(isOn) {
            accountSettings.setBrowserType(3);
        }
    }

    /**
     * Get the current browser type setting.
     * @return The third user browser flag.
     */
    public boolean
    getBrowser3() {
        int browserType = accountSettings.getBrowserType();
        return (browserType == 4);
    }

    /**
     * Set the current browser type setting. This is called as the group changes.
     * @param isOn The third user browser flag.
     */
    public void
    setBrowser3(boolean isOn) {
        if(isOn) {
            accountSettings.setBrowserType(4);
        }
    }

    /**
     * Get the default filename download folder.
     * @return A string representing the folder path.
     */
    public String
    getDownloadFolder() {
        // The folder path goes straight to the account settings with no check here.
        return accountSettings.getDownloadFolder();
    }

    /**
     * Set the default filename download folder.
     * @param newValue A string representing the folder path.
     */
    public void
    setDownloadFolder(String newValue) {
        accountSettings.setDownloadFolder(newValue);
    }

    /**
     * Validate the panel given the current settings.
     * @throws PropertyVetoException.
     */
    protected void
    validatePanel()
    throws PropertyVetoException {
        // Validate the current values.
        validateProperty("BrowserOne", fileBrowser1.getValue(), fileBrowser1.getValue());
        // Old and new values are the same object, and only the new value is checked.
        validateProperty("BrowserTwo", fileBrowser2.getValue(), fileBrowser2.getValue());
        validateProperty("BrowserThree", fileBrowser3.getValue(), fileBrowser3.getValue());
    }

    /**
     * Check that a property and value are valid.
     * @param property The property that is changing.
     * @param oldValue The old value of the property.
     * @param newValue The new value of the property.
     * @throws PropertyVetoException if the value is not valid.
     */
    protected void
    validateProperty(String property,
    Object oldValue,
    Object newValue)
    throws PropertyVetoException {
        // Ignore bean events during initialization
        if(!isInitialized()) {
            // While the panel is being built, values are accepted without checks.
            return;
        }
        // A path is required only for the user browser whose option is checked. A null, empty or
        // whitespace-only path is vetoed; for example, "  " trims to length 0.
        if(property.equals("BrowserOne")) {
            String browser = (String) newValue;
            if(dialog.isChecked(userBrowser1) && (browser == null || browser.trim().length() == 0)) {
                throw new PropertyVetoException(rm.getString("no.browser1.specified"), null);
            }
        } else if(property.equals("BrowserTwo")) {
            String browser = (String) newValue;
            if(dialog.isChecked(userBrowser2) && (browser == null || browser.trim().length() == 0)) {
                throw new PropertyVetoException(rm.getString("no.browser2.specified"), null);
            }
        } else if(property.equals("BrowserThree")) {
            String browser = (String) newValue;
            if(dialog.isChecked(userBrowser3) && (browser == null || browser.trim().length() == 0)) {
                throw new PropertyVetoException(rm.getString("no.browser3.specified"), null);
            }
        }
    }
}
