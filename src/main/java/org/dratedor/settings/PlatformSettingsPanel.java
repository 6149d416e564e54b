package org.dratedor.settings;

import org.dratedor.gui.INode;
import org.dratedor.util.PlatformElement;

/**
 * Base class for settings panels that edit a platform element.
 */
public abstract class PlatformSettingsPanel extends SettingsPanel {

	/**
	 * Constructs and initializes the Panel.
	 *
	 * @param ridName the resource identifier name
	 * @param dialog The dialog associated with the panel.
	 */
	public PlatformSettingsPanel(String ridName, ChangeSettingsDialog dialog) {
		super(ridName, dialog);
	}
	
	/**
	 * Constructs and initializes the Panel.
	 *
	 * @param ridName the resource identifier name
	 * @param dialog The dialog associated with the panel.
     * @param parent the parent node of the panel.
	 */
	public PlatformSettingsPanel(String ridName, ChangeSettingsDialog dialog, INode parent) {
		// The parent node places this panel under another node in the settings tree.
		super(ridName, dialog, parent);
	}
    
    /**
     * Subclasses return the platform element that the panel edits.
     */
    public abstract PlatformElement getPlatformElement();
}
