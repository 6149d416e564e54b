/*
 * Checkbox menu item whose label always gets one leading space.
 */
package org.dratedor.gui;

import java.awt.CheckboxMenuItem;

public class PolarCheckboxMenuItem extends CheckboxMenuItem {
	public PolarCheckboxMenuItem( String label ) {
		super(" " + label);
	}

	public PolarCheckboxMenuItem( String label, boolean state ) {
		super(" " + label, state);
	}
}
