package org.dratedor.gui.fx;

import java.awt.MenuShortcut;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.ToggleGroup;

import org.apache.log4j.Logger;
import org.dratedor.gui.MenuPick;

/**
 * Builds menus from a flat token array. The tokens are "_" for a separator, "`" to close a radio
 * group, "label {" ... "}" for a submenu, "label method key" for a plain item, "* label method key
 * state" for a checkbox and "* | label method key state" for the first radio item of a group.
 */
public class FXUtils {

	private static Logger log = Logger.getLogger(FXUtils.class.getName());

	/**
	 *	Build a context menu from a text description
	 *
	 * @param	contextMenu the context menu to build on
	 * @param	menuTree	a text representation of the menu
	 * @param	menuHandler	the menu handler for callbacks
	 * @return	the built menu
	 */

	public static ContextMenu buildContextMenu(ContextMenu contextMenu, String[] menuTree, MenuHandler menuHandler) {

		String token;
		String label;
		String method;
		Menu menu, subMenu;
		int item_ptr, nestLevel;
		int items = menuTree.length;
		ToggleGroup toggleGroup = null;

		/* create the top level of menu tree and add its associated menu items
		 */
		item_ptr = 0;
		nestLevel = 0;
		menu = null;
		Vector menuStack = new Vector();

		Hashtable menuPicks = new Hashtable(179);
		Vector menuItems = new Vector(50);
		Hashtable menuSets = new Hashtable(37);
		Vector checkboxMenus = new Vector();
		Vector submenuVector = new Vector();

		// Each pass consumes one entry; item_ptr always points at the next unread token.
		while (item_ptr < items) {
			token = menuTree[item_ptr++].trim();

			if (log.isDebugEnabled()) {
				log.debug("Token: '" + token);
			}

			if (token.equals("_")) {

				// This is a separator.  Add it to the menu and continue.

				if (menu != null) {
					menu.getItems().add(new SeparatorMenuItem());
				} else {
					contextMenu.getItems().add(new SeparatorMenuItem());
				}
				continue;
			}

			if (token.equals("`")) {

				// This is the end of a toggle group.  Clear the
				// current working ToggleGroup.

				toggleGroup = null;
				continue;
			}

			if (token.equals("}")) {

				/* Done adding a submenu tree.  Pop the working menu
				 * off the stack and set the working menu to one level
				 * higher
				 */
				if (--nestLevel < 0) {
					break;
				}
				menu = (Menu) menuStack.elementAt(nestLevel);

				continue;
			}

			/* Otherwise, we must have a valid primative menu item or the
			 * start of a submenu
			 */
			String nextToken = menuTree[item_ptr];

			if (nextToken != null && nextToken.equals("{")) {
				item_ptr++;              // skip the token we just read

				/* this is the start of a sub-menu tree, so add it to the tree
				 * and mark it as the new working sub-menu
				 */
				subMenu = new Menu(token);
				// Nested submenus are added to their parent menu, others to the context menu.
				if (menu != null) {
					menu.getItems().add(subMenu);
				} else {
					contextMenu.getItems().add(subMenu);
				}

				// Slots on the stack are reused, so the parent menu is stored at the current
				// depth.
				if (nestLevel < menuStack.size()) {
					menuStack.setElementAt(menu, nestLevel);
				} else {
					menuStack.addElement(menu);
				}

				submenuVector.addElement(subMenu);

				menu = subMenu;
				nestLevel++;
				continue;
			}

			/* This is a primitive menu item.  Add it to the vector where all
			 * of the menu items are stored and also to the appropriate menu
			 * or sub-menu.  Also, store the menu item in the menuPicks
			 * hash table with the label as the key.
			 */
			boolean isCB = false;
			boolean onOff = false;
			boolean dupe = false;

			/* If the token is an asterisk, the menu item
			 * is a checkbox.  token need to be bumped so that it points to
			 * the next token after this one.
			 */
			if (token.equals("*")) {
				isCB = true;
				token = nextToken;
				item_ptr++;
				nextToken = menuTree[item_ptr];

				/* If the first token is not the pipe symbol, then the next one is
				 * the method for the checkbox.  Following that is the quick key.
				 * Store the initial state of the check on the menu item to
				 * avoid calling the method.
				 */
				if (!token.equals("|")) {
					// The state token is two past the method token, after the method and the key.
					onOff = Boolean.valueOf(menuTree[item_ptr + 2]).booleanValue();
				}
			}

			/* If the first token is a pipe symbol, then the next token is
			 * a label for the checkbox radio group
			 */
			if (token.equals("|")) {

				// Create a new ToggleGroup for radio selection

				toggleGroup = new ToggleGroup();

				token = nextToken;
				item_ptr++;
				nextToken = menuTree[item_ptr];

				// Save the initial state on the item

				onOff = Boolean.valueOf(menuTree[item_ptr + 2]).booleanValue();
			}

			method = nextToken;
			item_ptr++;

			String sKey = menuTree[item_ptr];

			label = token;

			Object menuPick;
			MenuShortcut msc = null;
			MenuPick mbp = null;

			if (isCB) {
				if (toggleGroup == null) {
					CheckMenuItem cmi = new CheckMenuItem(label);
					cmi.setOnAction((final ActionEvent event) -> {
						menuHandler.handleCheckbox(event);
					});

					cmi.setSelected(onOff);
					menuPick = cmi;
				} else {
					RadioMenuItem rmi = new RadioMenuItem(label);
					rmi.setToggleGroup(toggleGroup);
					rmi.setOnAction((final ActionEvent event) -> {
						menuHandler.handleCheckbox(event);
					});
					rmi.setSelected(onOff);
					menuPick = rmi;
				}

				// Skips the state token, which a plain item does not have.
				label = token;
				item_ptr++;
			} else {
				menuPick = new MenuItem(label);
				label = token;
				((MenuItem) menuPick).setOnAction((final ActionEvent event) -> {
					menuHandler.handleAction(event);
				});
			}

			if (!dupe) {
				FXMenuData mData = new FXMenuData(method, (MenuItem) menuPick);
				((MenuItem) menuPick).setUserData(mData);

				if (log.isDebugEnabled()) {
					log.debug("Menu pick token is '" + label + "'");
				}

				menuPicks.put(label, menuPick);
				menuItems.addElement(menuPick);

				// A null method name leaves the item shown but disabled.
				if (method == null) {
					((MenuItem) menuPick).setDisable(true);
				}

			}

			if (menu != null) {
				menu.getItems().add((MenuItem) menuPick);
			} else {
				contextMenu.getItems().add((MenuItem) menuPick);
			}
			// Skips the key token.
			item_ptr++;
		}

		return contextMenu;
	}

	/**
	 *	Get a sub menu
	 *
	 * @param	label the menu's label
	 * @return	the menu
	 */
	public static Menu getMenu(ObservableList<MenuItem> items, String label) {
		Menu menu = null;
		if (label != null && items != null) {
			Iterator iterator = items.iterator();
			while (iterator.hasNext()) {
				MenuItem item = (MenuItem) iterator.next();
				if (item instanceof Menu && label.equals(item.getText())) {
					menu = (Menu) item;
					break;
				}
			}
		}
		return menu;
	}

	/**
	 *	Get a particular menu item
	 *
	 * @param	label menu item's label
	 * @return	the menu item
	 */
	public static MenuItem getMenuItem(ObservableList<MenuItem> items, String label) {
		MenuItem menuItem = null;

		if (label != null && items != null) {
			// The search is depth-first through submenus, and the first match wins. Menu labels
			// are never matched themselves.
			for (MenuItem item : items) {
				if (item instanceof Menu) {
					Menu menu = (Menu) item;
					menuItem = getMenuItem(menu.getItems(), label);
					if (menuItem != null) {
						break;
					}
				} else if (label.equals(item.getText())) {
					menuItem = item;
					break;
				}
			}
		}
		return menuItem;
	}
}
