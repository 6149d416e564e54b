package org.dratedor.virtual;

import java.awt.Panel;
import java.io.Externalizable;

import org.dratedor.mail.Message;

/**
 * One search criterion of a virtual folder: it tests a message, edits its own settings in a panel
 * of the virtual folder dialog, and tells its cost so that cheap tests can run first.
 */
public interface VirtualFilter extends Externalizable {
	/** Resets the settings to their defaults; the editor must have been built. */
	void clear();

	/**
	 * True when the message meets the criterion. SelectFilters stops at the first false.
	 */
	boolean filterMessage(Message item);

	/** Fills the panel with the controls that edit the settings. */
	void editFilter(Panel container);

	/** Resource key of the criterion's label. */
	String getDescriptionID();

	/** Relative cost of filterMessage; lower runs first. */
	int getComplexity();
}
