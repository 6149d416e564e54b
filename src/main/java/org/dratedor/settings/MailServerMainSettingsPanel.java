package org.dratedor.settings;

import org.dratedor.server.DriverState;

/**
 * The tree node of one mail server driver under the in or out servers page. Its label is the
 * driver name; subclasses lay out the driver's settings with the driver state as the bean.
 */
public abstract class MailServerMainSettingsPanel extends MailServerSettingsPanel
{
    /** The settings of the driver edited here. */
    protected DriverState driverState;

    /** The servers page this node hangs under. */
    protected ServerDriverSettingsPanel ourParent;

    public MailServerMainSettingsPanel(ServerDriverSettingsPanel parent, DriverState driverState)
    {
        super("main", parent.getDialog(), parent, null);
        this.ourParent = parent;
        this.driverState = driverState;
        // The label is taken once, when the node is built; later edits to the type or host do not
        // change it here.
        setName(driverState.getName());
    }

    public DriverState getDriverState()
    {
        return driverState;
    }

    /**
     * True when the server was removed in this dialog; it is dropped when the settings are saved.
     */
    public boolean isDeleted()
    {
        return driverState.isDeleted();
    }

    public void setDeleted(boolean deleted)
    {
        // The flag is kept on the driver state itself, so it is there for whatever later reads
        // that state.
        driverState.setDeleted(deleted);
    }
}
