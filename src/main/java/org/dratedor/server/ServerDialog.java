/*
 * Lets the user pick a server type from the descriptions of the given drivers. The constructor
 * builds, centres and shows the dialog. After that, getSelection returns the chosen description,
 * or null if the dialog was cancelled.
 */
package org.dratedor.server;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import org.dratedor.dialogs.StandardDialog;
import org.dratedor.gui.ChoiceList;
import org.dratedor.gui.Gui;

public class ServerDialog extends StandardDialog implements ItemListener {
    private String selection;
    private AbstractMailDriver[] drivers;
    private ChoiceList l;

    public ServerDialog(Frame f, AbstractMailDriver[] drivers) {
        super(true, f);
        this.drivers = drivers;
        setupDialog(rm.getString("new.server"),true);
        pack();
        Gui.centerDialog(this, f);
        show();
    }

    protected void setupDialog(Panel panel) {
        panel.setLayout(new BorderLayout());
        l = new ChoiceList(6,2);
        for (int i = 0; i < drivers.length; i++) {
            l.add(drivers[i].getDescription());
        }
        l.addItemListener(this);
        l.addActionListener(this);
        panel.add(new Label(rm.getString("select.server.type")), BorderLayout.NORTH);
        panel.add(l.getComponent(),BorderLayout.CENTER);
        createButtons(9);
    }

    /**
     * Records the entry just selected; for actions fired by the list itself this is the only
     * source of the selection.
     */
    public void itemStateChanged(ItemEvent evt) {
        selection = (String)(evt.getItemSelectable().getSelectedObjects()[0]);
    }

    public String getSelection() {
        return isCanceled() ? null : selection;
    }

	/**
	 * Actions from the list bypass the standard button handling and simply close the dialog,
	 * keeping the selection already recorded. Button actions go to the superclass first, and on OK
	 * the first selected list item replaces the recorded one.
	 */
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() != l) {
			super.actionPerformed(e);
			if (isOK()) {
				String[] a = l.getSelectedItems();
				if (a.length > 0) {
					selection = a[0];
				}
			}
		}
		dispose();
	}

}
