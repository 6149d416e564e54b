/*
 * Callbacks for events from plain items and from checkbox or radio items.
 */
package org.dratedor.gui.fx;

import javafx.event.ActionEvent;

public interface MenuHandler {
	void handleAction(ActionEvent event);
	void handleCheckbox(ActionEvent event);
}
