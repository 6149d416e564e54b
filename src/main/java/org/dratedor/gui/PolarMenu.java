/*
 * Menu whose label gets one leading space in both constructors.
 */
package org.dratedor.gui;

import java.awt.Menu;

public class PolarMenu extends Menu {
	public PolarMenu( String label ) {
		super(" " + label);
	}

	public PolarMenu( String label, boolean tearoff ) {
		super(" " + label, tearoff);
	}
}
