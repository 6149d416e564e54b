/*
 * Menu item that prefixes one space to its label and keeps any shortcut as given.
 */
package org.dratedor.gui;

import java.awt.MenuItem;
import java.awt.MenuShortcut;

public class PolarMenuItem extends MenuItem {
	public PolarMenuItem( String label ) {
		super(" " + label);
	}

	public PolarMenuItem( String label, MenuShortcut s ) {
		super(" " + label, s);
	}
}
