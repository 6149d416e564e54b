/*
 * Builds a PlatformMainSettings sub-panel for each element of the PlatformCollection singleton. It
 * keeps the elements and their panels in two lists at matching indexes. switchToPlatform finds an
 * element by name and asks the dialog to show the panel at the same index. The panel itself shows
 * only a prompt caption.
 */
package org.dratedor.settings;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.dratedor.util.PlatformCollection;
import org.dratedor.util.PlatformElement;

/**
 * Top settings panel for platforms; holds one sub-panel per platform element.
 */
public class PlatformSettings extends SettingsPanel {
    private static Logger log = Logger.getLogger(PlatformSettings.class.getName());
    /**
     * PlatformList and PlatformPanels are parallel lists, and addPlatform is the only place that
     * fills them, so index i in one matches index i in the other.
     */
    private ArrayList PlatformList;
    private ArrayList PlatformPanels;
    private PlatformElement originalDefault;
    private PlatformElement currentDefault;
	private SettingsPanel currentPanel;

    
    public PlatformSettings(ChangeSettingsDialog dialog) {
        super("platform.settings.title", dialog);
        PlatformCollection collection = PlatformCollection.getInstance();
        PlatformList = new ArrayList();
        PlatformPanels = new ArrayList();
      
        // A null collection leaves both lists empty.
        if (collection != null) {
            for (int index = 0; index < collection.numberOfElements(); index++) {
                PlatformElement element = collection.getElement(index);
                addPlatform(element);
            }
        }

    }

    
    /*
     * init the panel
     */
    @Override
    public void initPanel() {

        optionSettings = new SettingItem[] {
                new SettingItemCaption(
                    this, "", 2097152),
                new SettingItemCaption(
                this, rm.getString("platform.settings.prompt"), 2097152)

        };
        dialog.setupSettings(this, optionSettings);        
    }
    
    
    
	/**
	 * Matching is by name, not by object identity, and the first match wins. When nothing matches
	 * it returns false and leaves the dialog as it was.
	 */
	public boolean switchToPlatform(PlatformElement newElement) {
		Iterator iter = PlatformList.iterator();
		int index = 0;
		while ((iter != null) && (iter.hasNext())) {
			PlatformElement element = (PlatformElement) iter.next();
			if (element.getName().equals(newElement.getName())) {
				currentPanel = (SettingsPanel) PlatformPanels.get(index);
				if (log.isDebugEnabled()) {
					log.debug("switchToPlatform found node: " + currentPanel.getName());
				}
				dialog.switchToPanel(currentPanel);
				return true;
			}
			index++;
		}
		if (log.isDebugEnabled()) log.debug("switchToPlatform didn't find: " + newElement.getName());
		return false;
	}	

	private void addPlatform(PlatformElement newElement) {
		PlatformList.add(newElement);
		// The sub-panel's constructor also registers it with the dialog.
		PlatformPanels.add(new PlatformMainSettings(this, newElement));
	}
	
    /**
     * Returns -1 when no element has the same name.
     */
    private int getPlatformIndex(PlatformElement elementParm) {
        Iterator it = PlatformList.iterator();
        PlatformElement element;
        int index = 0;
		while ((it != null) && (it.hasNext())) {
			element = (PlatformElement) it.next();
			if (element.getName().equals(elementParm.getName())) {
				return index;
			}
			++index;
		}
		return -1;
    }	

    /**
     * Returns startIndex minus 1. The result of get is discarded, so the call only matters when it
     * throws IndexOutOfBoundsException for an index outside the list.
     */
    private int getActivePlatform(int startIndex) {
        int index = startIndex;
		PlatformList.get(--index);
        return index;
    }

    /**
     * Counts every element in the list.
     */
    private int getActivePlatforms() {
        Iterator iter = PlatformList.iterator();
        int active = 0;
        while ((iter != null) && (iter.hasNext())) {
            iter.next();
            active++;
        }
        return active;
    }
}
