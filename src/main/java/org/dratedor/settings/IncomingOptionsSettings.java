/*
 * Builds the retrieval options page of one incoming server, choosing its items by the driver type
 * of the DriverState it edits. Each SettingItem names a bean property of that state, so a name
 * such as "UIDLEnabled" must match an accessor pair there (isUIDLEnabled and setUIDLEnabled), and
 * edits go straight into the state's table.
 */
package org.dratedor.settings;

import java.util.ArrayList;

import org.dratedor.server.DriverState;

/**
 * The "options" page of a POP3 or IMAP4 server: how mail is retrieved (new mail only, UIDL,
 * reverse order, delete from the server, APOP, sorting, NOOP).
 */
class IncomingOptionsSettings extends MailServerSettingsPanel
{
    private DriverState driverState;

    /** The APOP item of a POP3 server, read by IncomingMainSettings for its connection test. */
    SettingItem aPopItem;

    IncomingOptionsSettings(IncomingMainSettings parent, DriverState ds)
    {
        super("options", parent.getDialog(), parent, null);
        this.driverState = ds;
    }

    public DriverState getDriverState()
    {
        return driverState;
    }

    public void initPanel()
    {
        ArrayList<SettingItem> items = new ArrayList<SettingItem>();
        // Any server for which isPOP3 is false, whatever its type, gets the four-item branch
        // below.
        if (driverState.isPOP3())
        {
            items.add(new SettingItem(this, "NewMailOnly", rm.getString("retrieve.new.mail.only"), driverState, 8));
            items.add(new SettingItem(this, "UIDLEnabled", rm.getString("mail.supports.uidl"), driverState, 8));
            items.add(new SettingItem(this, "ReverseDownload", rm.getString("revdown"), driverState, 8));
            items.add(new SettingItem(this, "DeleteRetrievedMessages", rm.getString("delete.retrieved.msgs"), driverState, 8));
            // aPopItem stays null until initPanel has run for a POP3 server, so code reading it
            // must allow for null.
            items.add(aPopItem = new SettingItem(this, "APOPSupport", rm.getString("apop.support"), driverState, 8));
            items.add(new SettingItem(this, "MessageSort", rm.getString("sort.server.msgs"), driverState, 8));
        }
        else
        {
            // Only the IMAP4 keys ImapUseNoop and ImapNewMailOnly appear here; NewMailOnly and
            // UIDLEnabled are POP3 settings.
            items.add(new SettingItem(this, "ImapUseNoop", rm.getString("use.noop"), driverState, 8));
            items.add(new SettingItem(this, "ImapNewMailOnly", rm.getString("retrieve.new.mail.only"), driverState, 8));
            items.add(new SettingItem(this, "ReverseDownload", rm.getString("revdown"), driverState, 8));
            items.add(new SettingItem(this, "DeleteRetrievedMessages", rm.getString("delete.retrieved.msgs"), driverState, 8));
        }
        optionSettings = items.toArray(new SettingItem[items.size()]);
        dialog.setupSettings(this, optionSettings);
    }
}
