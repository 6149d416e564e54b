package org.dratedor.gui;

import java.awt.Font;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Popup menu built at run time from a menu tree.
 * <BR>Menu building and activation handling are delegated to an AppMenu.</BR>
 */
public class ContextMenu extends PopupMenu implements ActionListener, ItemListener
{
	private AppMenu appMenu;
	/**
	 * Tag passed to AppMenu to mark the menu items it builds for this popup.
	 */
	private static final String UIDNAME = "C@M@";
	public ActionEvent actionEvent;
	public ItemEvent   itemEvent;
	/**
	 * Constructor. 
	 * 
	 * @param 	menuTree	Menu tree array describing the menu items.
	 * @param 	implementor	The object that this menu will notify of actions.
	 */
	public ContextMenu(String[] menuTree, Object implementor)
	{
		appMenu = new AppMenu(menuTree, implementor, UIDNAME, this);
	}
	public final MenuItem getMenuItem(String label) { return appMenu.getMenuItem(label); }
	public final Menu getMenu(String label) { return appMenu.getMenu(label); }
	public final boolean getState(String menuLabel) { return appMenu.getState(menuLabel); }
	public final void setEnabled(String menuLabel, boolean state) { appMenu.setEnabled(menuLabel, state); }
	public final void setState(String menuLabel, boolean state) { appMenu.setState(menuLabel, state); }
	/**
	 * Records the latest event and clears the other kind, so a handler can tell which kind of
	 * event fired during the call.
	 */
	public void actionPerformed(ActionEvent evt)
	{
		actionEvent = evt;
		itemEvent = null;
		appMenu.actionPerformed(evt);
	}
	public void itemStateChanged(ItemEvent evt)
	{
		itemEvent = evt;
		actionEvent = null;
		appMenu.itemStateChanged(evt);
	}
	public void setAllFonts(Font f)
	{
		appMenu.setAllFonts(f);
	}
}
