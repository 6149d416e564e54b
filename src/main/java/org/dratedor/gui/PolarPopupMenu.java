/*
 * Popup menu that prefixes one space to any label it is given.
 */
package org.dratedor.gui;

import java.awt.PopupMenu;

public class PolarPopupMenu extends PopupMenu {
	public PolarPopupMenu() {
		super();
	}

	public PolarPopupMenu( String label ) {
		super(" " + label);
	}
}
