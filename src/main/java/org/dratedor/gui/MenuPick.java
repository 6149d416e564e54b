/*
 * Plain record tying a menu item and its shortcut to a method name and id, with dupe linking
 * another MenuPick.
 */
package org.dratedor.gui;

import java.awt.MenuItem;
import java.awt.MenuShortcut;

public final class MenuPick {
    public String method;
    public String id;
    public MenuShortcut shortCut;
    public MenuItem menu;
    public MenuPick dupe;

    public MenuPick(String meth, String id, MenuShortcut key, MenuItem mi) {
        method = meth;
        this.id = id;
        shortCut = key;
        menu = mi;
    }
}
