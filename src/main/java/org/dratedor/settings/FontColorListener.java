package org.dratedor.settings;

/**
 * Interface FontColorListener
 * This interface must be implemented by classes that listen to changes
 * in font and colors.
 */
public interface FontColorListener {

	// fontColorChanged
	public void fontColorChanged();
}
