/*
 * Edits the ordered list of incoming or outgoing mail servers in the settings dialog, with one
 * child settings panel per server. The constructor and loadList wrap each server's DriverState in
 * an IncomingMainSettings or OutgoingMainSettings panel. initPanel lays out the name list and the
 * move, create and remove buttons, whose attribute names reach the action methods here through
 * SettingItemAction.invokeAction. Edits stay in serverPanels and deletedPanels until commitPanel
 * saves the surviving states to ServerStorage, drops the removed ones and refills the driver's
 * server list in panel order. Moves, adds and removes keep serverPanels and the driverList entries
 * in the same order.
 */
package org.dratedor.settings;

import dalviro.mailer.jstreet;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.List;
import java.beans.PropertyVetoException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.dratedor.gui.ChoiceList;
import org.dratedor.gui.INode;
import org.dratedor.server.AbstractMailDriver;
import org.dratedor.server.DriverState;
import org.dratedor.server.ServerDialog;
import org.dratedor.server.ServerDriver;
import org.dratedor.server.ServerStorage;

public class ServerDriverSettingsPanel extends SettingsPanel {

    private static Logger log = Logger.getLogger(ServerDriverSettingsPanel.class.getName());

    /**
     * True for the outgoing-server page. It picks the storage key, the panel class, the driver set
     * offered by actionAddDriver, the server list that is read and written, and the createId
     * argument.
     */
    private boolean outbound;
    /**
     * Holds one MailServerMainSettingsPanel per server, in the order the servers are committed;
     * entry i matches entry i of driverList.
     */
    private ArrayList serverPanels;
    /**
     * Holds panels taken out with actionRemove since the last commit; commitPanel drops their IDs
     * from storage and then empties this list.
     */
    private ArrayList deletedPanels = new ArrayList();
    private SettingsPanel currentPanel;

    /**
     * These three are kept so checkUpDownState can enable or disable them as the selection
     * changes.
     */
    private SettingItem upItem;
    private SettingItem downItem;
    private SettingItem removeItem;

    /**
     * Set by initPanel from the Drivers item; the constructor and refreshDriverName test it for
     * null before use.
     */
    private ChoiceList driverList;

    public ServerDriverSettingsPanel(ChangeSettingsDialog dialog, boolean out) {
        super((out) ? "out.servers" : "in.servers", dialog);
        this.outbound = out;
        loadList();
        // As the dialog's first page, initPanel already ran from super() before the servers were
        // loaded; their names are listed now, as initPanel lists them.
        String[] names = getDrivers();
        // The null check skips filling the list when driverList was never set.
        for (int i=0;driverList != null && i<names.length;i++) driverList.add(names[i]);
        checkPanel();
    }

    /**
     * Rebuilds serverPanels from the servers that the frame's ServerDriver holds for this
     * direction, reusing the list object if one exists. Each panel is built around the DriverState
     * returned by that driver's state().
     */
    private void loadList() {
        if (serverPanels == null) serverPanels = new ArrayList();
        else serverPanels.clear();

        jstreet f = (jstreet) dialog.getFrame();
        Vector servers = f.getServerDriver().getServers(outbound);

        DriverState attributes;
        int driverCount = servers.size();
        for (int i=0;i<driverCount;i++) {
            attributes = ((AbstractMailDriver) servers.elementAt(i)).state();
            if (outbound) serverPanels.add(new OutgoingMainSettings(this, attributes));
            else serverPanels.add(new IncomingMainSettings(this, attributes));
        }
    }

    /**
     * Swaps the server at i with its neighbour at i+offset (offset -1 or 1) in serverPanels, in
     * the AWT list and in the dialog, then selects i+offset so the selection follows the moved
     * server. Both indices must be in range. E.g. i=2, offset=-1 puts the panel from 2 at 1 and
     * the one from 1 at 2, then selects 1.
     */
    private void moveServerUpDown(int i, int offset) {
        MailServerMainSettingsPanel prevPanel = (MailServerMainSettingsPanel) serverPanels.get(i);
        MailServerMainSettingsPanel thisPanel = (MailServerMainSettingsPanel) serverPanels.get(i+offset);

        serverPanels.set(i, thisPanel);
        serverPanels.set(i+offset, prevPanel);

        List l = (List) driverList.getComponent();
        l.replaceItem(thisPanel.getDriverState().getName(), i);
        l.replaceItem(prevPanel.getDriverState().getName(), i+offset);
        driverList.select(i+offset);

        dialog.swapPanels(prevPanel, thisPanel);
        checkUpDownState();
    }

    private void removeServer(MailServerMainSettingsPanel msp) {
    }

    /**
     * Returns the nearest earlier index whose panel is not deleted, else the nearest later one,
     * else -1; i itself is never checked. E.g. with four panels, i=2 and panels 0 and 1 deleted,
     * the backward scan finds nothing and 3 is returned if that panel is live.
     */
    private int getActiveServer(int i) {
        MailServerMainSettingsPanel msp;
        int start = i;
        // look backwards first, then forwards, for a server not marked deleted
        while (i>0) {
            msp = (MailServerMainSettingsPanel) serverPanels.get(--i);
            if (!msp.isDeleted()) return i;
        }
        i = start;
        while (++i<serverPanels.size()) {
            msp = (MailServerMainSettingsPanel) serverPanels.get(i);
            if (!msp.isDeleted()) return i;
        }
        return -1;
    }

    /**
     * Counts the panels not marked deleted; an empty list gives 0.
     */
    private int getActiveServers() {
        MailServerMainSettingsPanel server;
        Iterator iter = serverPanels.iterator();
        int active = 0;
        while (iter.hasNext()) {
            server = (MailServerMainSettingsPanel) iter.next();
            if (!server.isDeleted()) active++;
        }
        return active;
    }

    /**
     * Builds the page from a caption, the Drivers list and four action buttons, reusing the single
     * dummy item as a spacer between them.
     */
    public void initPanel() {
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.NORTH;
        gbc.ipadx = 160;

        // The top-anchored constraint with ipadx 160 widens the list's cell.
        SettingItem driverItem = new SettingItem("Drivers", 512, this).setBean(this).
                setInputConstraints(gbc).setInputRows(11).setInputHeight(5);

        SettingItem dummy = new SettingItem(this, "");

        gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(2,21,2,7);

        int flags = 34;
        // SettingItemAction.invokeAction prefixes "action" to the attributes MoveUp, MoveDown,
        // AddDriver and Remove and looks the result up on this bean. That turns them into
        // actionMoveUp, actionMoveDown, actionAddDriver and actionRemove.
        upItem = new SettingItemAction("MoveUp", flags, this).setBean(this).setCaption(rm.getString("up")).
                setCaptionConstraints(gbc);
        downItem = new SettingItemAction("MoveDown", flags, this).setBean(this).setCaption(rm.getString("down")).
                setCaptionConstraints(gbc);
        SettingItem createItem = new SettingItemAction("AddDriver", flags, this).setBean(this).setCaption(rm.getString("create")).
                setCaptionConstraints(gbc);
        removeItem = new SettingItemAction("Remove", flags, this).setBean(this).setCaption(rm.getString("remove")).
                setCaptionConstraints(gbc);

        optionSettings = new SettingItem[] {
            new SettingItemCaption(this, rm.getString("ord.drv"), 2097152),
            new SettingItem(this, ""),
            driverItem,
            dummy,
            upItem,
            dummy,
            downItem,
            dummy,
            createItem,
            dummy,
            removeItem
        };
        dialog.setupSettings(this, optionSettings);
        // checkUpDownState reads driverList, so it has to follow this assignment.
        driverList = driverItem.getChoiceList();
        checkUpDownState();
    }

    /**
     * Writes the edits back. Each live panel's state is saved and mapped to a driver in panel
     * order, deleted states are dropped, and the server list is refilled to match.
     */
    protected void commitPanel() throws PropertyVetoException {
        jstreet parent = (jstreet) dialog.getFrame();
        ServerDriver driver = parent.getServerDriver();
        ServerStorage storage = driver.getServerStorage();

        Vector servers = driver.getServers(outbound);
        Iterator iter = serverPanels.iterator();
        Vector newServers = new Vector();
        MailServerMainSettingsPanel panel;
        while (iter.hasNext()) {
            panel = (MailServerMainSettingsPanel) iter.next();
            DriverState driverState = panel.getDriverState();
            if (!driverState.isDeleted()) {

                AbstractMailDriver srvr = null;
                AbstractMailDriver d;
                // do we have an existing driver for this state?
                for (int i=0;i<servers.size();i++) {
                    d = (AbstractMailDriver) servers.elementAt(i);
                    if (d.state().getID().equals(driverState.getID())) {
                        srvr = d;
                        break;
                    }
                }
                // A state with no driver of the same ID, such as one made by actionAddDriver, gets
                // a new driver from instantiateDriver. A state that matches keeps its existing
                // driver instance.
                if (srvr == null) srvr = driver.instantiateDriver(driverState);
                newServers.addElement(srvr);

                storage.saveServer(driverState);
                if (log.isDebugEnabled()) log.debug("commitPanel.saveServer '" + srvr.getDescription() + "' id is '" + srvr.getID() + "'");
            } else storage.dropServer(driverState.getID(), false);
        }
        // Panels taken out by actionRemove are no longer in serverPanels, so their IDs are dropped
        // here. Clearing the list afterwards stops a later commit from dropping them again.
        iter = deletedPanels.iterator();
        while (iter.hasNext()) {
            panel = (MailServerMainSettingsPanel) iter.next();
            storage.dropServer(panel.getDriverState().getID(), false);
        }
        deletedPanels.clear();
        // Refills the Vector from getServers in place, so its order becomes the panel order.
        // Deleted servers are absent because they were never added to newServers.
        servers.removeAllElements();
        for (int i=0;i<newServers.size();i++) servers.addElement(newServers.elementAt(i));

        driver.save(accountSettings);
    }

	/**
	 * Returns the names of this panel's tree children in child order, or an empty array when it
	 * has none.
	 */
	public String[] getDrivers() {
		INode ourNode = (INode) this;
		String[] res = new String[ourNode.getChildCount()];
		for (int i=0;i<ourNode.getChildCount();i++) {
			INode child = ourNode.getChild(i);
			res[i] = child.getName();
		}
		return(res);
	}
	
	public void setDrivers(int i) {
	}
	
	/**
	 * Recomputes the move and remove button states from the list's current selection.
	 */
	public void stateChangeDrivers() {
        checkUpDownState();
	}

    /**
     * Offers target drivers on the outbound page and source drivers on the inbound one; a null
     * selection changes nothing. The new driver's ID comes from storage.createId(!outbound), so
     * true is passed for incoming servers. The driver is appended to serverPanels and driverList,
     * but it reaches storage only in commitPanel.
     */
    public void actionAddDriver() {
        jstreet parent = (jstreet) dialog.getFrame();
        ServerDriver serverDriver = parent.getServerDriver();

        ServerDialog dlg = new ServerDialog(dialog.getFrame(), (outbound) ? ServerDriver.targetDrivers : ServerDriver.sourceDrivers);
        String selection = dlg.getSelection();
        if (selection != null) {
            AbstractMailDriver amd = serverDriver.createDriver(selection);

            ServerStorage storage = serverDriver.getServerStorage();
            DriverState ds = amd.state();
            ds.setID(storage.createId(!outbound));

            SettingsPanel newPanel;
            if (outbound) newPanel = new OutgoingMainSettings(this, ds);
            else newPanel = new IncomingMainSettings(this, ds);

            serverPanels.add(newPanel);
            dialog.switchToPanel(newPanel);
            driverList.add(newPanel.getName());
        }
    }

	public void actionMoveUp() {
        int i = driverList.getSelectedIndex();
        // Both index 0 (already at the top) and -1 (nothing selected) return early.
        if (i<1) return;

        moveServerUpDown(i, -1);
	}
	
	public void actionMoveDown() {
        int i = driverList.getSelectedIndex();
        // Only the no-selection case is tested here, because checkUpDownState disables the down
        // button on the last entry.
        if (i<0) return;
        moveServerUpDown(i, 1);
	}
	
	public void actionRemove() {
        int deleteIdx = driverList.getSelectedIndex();
        if (deleteIdx < 0) return;

        MailServerMainSettingsPanel p = (MailServerMainSettingsPanel) serverPanels.get(deleteIdx);
        // Marked deleted before removal, then moved from serverPanels to deletedPanels, so
        // commitPanel drops its state from storage.
        p.setDeleted(true);
        deletedPanels.add(p);
        dialog.removePanel(p);
        driverList.remove(deleteIdx);
        serverPanels.remove(p);
        // If the removed entry was the last one, the selection steps back by one. With three
        // entries, removing index 2 leaves two and selects 1; removing the only entry gives -1.
        if (deleteIdx == driverList.getItemCount()) deleteIdx--;
        driverList.select(deleteIdx);

        checkUpDownState();
	}

    /**
     * Up needs a selection below the top, down needs one above the bottom, and remove needs any
     * selection. E.g. with three entries and index 2 selected, up and remove are enabled and down
     * is not.
     */
    private void checkUpDownState() {
        int sel = driverList.getSelectedIndex();
        dialog.enableDisableItem(upItem, sel > 0);
        dialog.enableDisableItem(downItem, sel >= 0 && sel < driverList.getItemCount() - 1);
        dialog.enableDisableItem(removeItem, sel >= 0);
    }

    /**
     * Copies the panel's DriverState name into the list entry at the panel's serverPanels index,
     * which relies on both lists sharing one order. It then renames the panel's node and has the
     * dialog redraw its tree.
     */
    void refreshDriverName(MailServerMainSettingsPanel node) {
        if (driverList != null) {
            int i = serverPanels.indexOf(node);

            List l = (List) driverList.getComponent();
            String newName = node.getDriverState().getName();
            l.replaceItem(newName, i);

            node.setName(newName);
            dialog.redoTree();
        }
    }
}
