package org.dratedor.settings;

import dalviro.mailer.jstreet;

import java.awt.AWTEvent;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;

import org.apache.log4j.Logger;
import org.dratedor.dialogs.OKDialog;
import org.dratedor.gui.Gui;
import org.dratedor.util.AccountSettings;
import org.dratedor.util.SystemSettings;

/**
 * Font Configuration Dialog
 */
@SuppressWarnings("serial")
public class FontSettingsDialog extends ChangeSettingsDialog implements
	ChangeSettingsDialogNoTree
{

	private static Logger log = Logger.getLogger(FontSettingsDialog.class.getName());
	private FontSettings fontSettings;

	/**
	 * Get the single instance of a dialog
	 * 
	 * @param parent
	 * @param caption
	 * @return the dialog
	 */
	public static FontSettingsDialog getInstance(Frame parent, String caption) {
		// While the combined options dialog is open and no standalone font dialog exists, its font
		// panel is brought forward instead and null is returned to the caller.
		if (OptionsDialog.isDialogActive() && dialog == null) {
			OptionsDialog.selectFontPanel();
			OptionsDialog.grabFocus();
		} else if (dialog == null) {
			dialog = new FontSettingsDialog(parent, caption, false);
		}
		return dialog;
	}

	/**
	 * Check to see if a FontSettings Dialog is active
	 * 
	 * @return true if there is an active dialog
	 */
	public static boolean isDialogActive() {
		return dialog != null;
	}

	/**
	 * Holds the one open instance; close() resets it to null so that the next getInstance() builds
	 * a new dialog.
	 */
	private static FontSettingsDialog dialog;

	/**
	 * Build the dialog and restore its position
	 */
	private FontSettingsDialog(Frame parent, String title, boolean modal) {
		super(parent, title, modal);
		
		// Window events must be enabled for processWindowEvent to see WINDOW_CLOSING and route it
		// through close().
		enableEvents(AWTEvent.WINDOW_EVENT_MASK);
		
		fontSettings = new FontSettings(this);

		switchToPanel(fontSettings);
		createButtons(9);
		// When no saved position can be restored, the dialog is sized to 40% of the parent and
		// centred on it.
		if (!SystemSettings.getInstance().restoreFontSettingsPosition(this)) {
			Dimension newSize = Gui.sizeToPercentage(parent, .4);
			setSize((int) newSize.getWidth(), (int) newSize.getHeight());
			Gui.centerDialog(this, parent);
		}
	}

	/**
	 * What to do when a button or menu item is invoked
	 */
	public void actionPerformed(ActionEvent e) {
		// The superclass records which button was pressed, and the isOK/isCanceled/isHelp checks
		// below depend on that.
		super.actionPerformed(e); // sets status based on button press
		boolean okToSave;
		if (isOK()) {
			debug();
			// The position is stored and the account saved only after the settings commit. If the
			// save fails, an error dialog appears and the window stays open.
			okToSave = commitSettings();
			if (okToSave) {
				SystemSettings.getInstance().storeFontSettingsPosition(
					this);
				okToSave = AccountSettings.getCurrentInstance().save();
				if (okToSave) {
					jstreet.getInstance().showStatus(
						rm.getString("all.changes.saved"));
					close();
				} else {
					new OKDialog(getFrame(), rm
						.getString("account.settings.not.saved"));
				}
			}
		} else if (isCanceled()) {
			jstreet.getInstance().showStatus(
				rm.getString("changes.cancelled"));
			close();
		} else if (isHelp()) {
			jstreet.getInstance().showHelpWindow("fonts.htm#TOP");
		}
	}

	/**
	 * Cleanup resources prior to closing
	 */
	public void close() {
		// The static reference is cleared before disposing so that isDialogActive() reports false
		// from here on.
		dialog = null;
		dispose();
	}

	/**
	 * Override superclass processWindowEvent() method to process window events.
	 */
	public void processWindowEvent(WindowEvent e) {
		// Check for the window-closing event, and close the dialog if it occurs
		if (e.getID() == WindowEvent.WINDOW_CLOSING) {
			if (log.isDebugEnabled()) {
				log.debug("Persona Window Closing");
			}
			close();
		} else {
			super.processWindowEvent(e);
		}
	}

}
