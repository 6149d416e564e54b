package org.dratedor.settings;

import org.dratedor.gui.INode;
import org.dratedor.server.DriverState;

/**
 * Common base for every panel that edits one mail server driver. getDriverState lets code
 * holding any of them reach the driver settings being edited.
 */
public abstract class MailServerSettingsPanel extends SettingsPanel
{
    /**
     * The id is handed to SettingsPanel unchanged; both panels shown here pass null.
     */
    public MailServerSettingsPanel(String ridName, ChangeSettingsDialog dialog, INode parent, String id)
    {
        super(ridName, dialog, parent, id);
    }

    /**
     * Returns the settings of the driver edited by this panel.
     */
    public abstract DriverState getDriverState();
}
