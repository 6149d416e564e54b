package org.dratedor.settings;

import dalviro.mailer.jstreet;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;

import org.apache.log4j.Logger;
import org.dratedor.dialogs.OKDialog;
import org.dratedor.gui.Gui;
import org.dratedor.util.AccountSettings;
import org.dratedor.util.PBMTimeZone;
import org.dratedor.util.SystemSettings;
import org.dratedor.util.Util;

/**
 * The Settings dialog (Tools &gt; Settings, and at the first start when no mail server is set):
 * a tree of all settings pages, with the incoming and outgoing mail servers first. Only one
 * modeless instance is open at a time; OK saves every page, Cancel discards the changes.
 */
public class OptionsDialog extends ChangeSettingsDialog
{
	private static Logger log = Logger.getLogger(OptionsDialog.class.getName());
	/**
	 * The one open dialog; only close clears it.
	 */
	private static OptionsDialog dialog;

	private PersonaSettings personaSettings;
	private FontSettings fontSettings;

	/**
	 * Returns the open Settings dialog, creating it when none is open.
	 */
	public static OptionsDialog getInstance(Frame parent, String title)
	{
		// The parent and title are used only when a dialog is created; an open dialog is returned
		// unchanged.
		if (dialog == null)
			dialog = new OptionsDialog(parent, title);
		return dialog;
	}

	public static boolean isDialogActive()
	{
		return dialog != null;
	}

	/** Shows the fonts page of the open dialog. */
	public static void selectFontPanel()
	{
		if (dialog != null)
			dialog.switchToPanel(dialog.fontSettings);
	}

	/** Shows the personas page of the open dialog. */
	public static void selectPersonaPanel()
	{
		if (dialog != null)
			dialog.switchToPanel(dialog.personaSettings);
	}

	/** Brings the open dialog to the front. */
	public static void grabFocus()
	{
		if (dialog != null)
		{
			dialog.toFront();
			dialog.requestFocus();
		}
	}

	private OptionsDialog(Frame parent, String title)
	{
		super(parent, title, false);

		new ServerDriverSettingsPanel(this, false);
		new ServerDriverSettingsPanel(this, true);
		// selectPersonaPanel and selectFontPanel switch to these two fields, so they must stay
		// set.
		personaSettings = new PersonaSettings(this);
		new ComposeSettings(this);
		new CharacterSettings(this);
		new AddressApproachSettings(this);
		new BrowserSettings(this);
		new CleanupSettings(this);
		new CustomProgramSettings(this);
		fontSettings = new FontSettings(this);
		new PgpSettings(this);
		new PlatformSettings(this);
		new SpellCheckSettings(this);
		new TimeZoneSettings(this);
		new UpdateSettings(this);
		// The registry page calls native Windows functions.
		if (Util.isWindows())
			new WinRegistrySettings(this);

		SystemSettings sys = SystemSettings.getInstance();
		// With no stored position, the dialog takes 80% of the screen at the minimum resolution
		// and 50% otherwise, and is centred.
		if (!sys.restoreOptionsSettingsPosition(this))
		{
			Dimension newSize = Gui.sizeToPercentage(Gui.isMinimumResolution() ? 0.8d : 0.5d);
			setSize((int) newSize.getWidth(), (int) newSize.getHeight());
			Gui.centerDialog(this, parent);
		}
		// The stored splitter position is applied in either case.
		getSplitter().setSplitterPosition(sys.getOptionsSplitterPos());
	}

	/**
	 * OK saves all pages, the account and the system settings and closes the dialog; a page that
	 * rejects its input keeps it open. Cancel (or closing the window) discards the changes.
	 */
	public void actionPerformed(ActionEvent e)
	{
		// The base class runs first, so isOK, isCanceled and isHelp reflect this event.
		super.actionPerformed(e);

		if (isOK())
		{
			debug();
			// When a page rejects its input, nothing is saved and the dialog stays open.
			if (commitSettings())
			{
				SystemSettings sys = SystemSettings.getInstance();
				sys.storeOptionsSettingsPosition(this);
				sys.setOptionsSplitterPercentage(getSplitter().getSplitterPosition());
				// The account is saved before the system settings. If that save fails, the dialog
				// stays open with a message, but the system settings are already saved and the
				// time zone applied.
				boolean saved = AccountSettings.getCurrentInstance().save();
				sys.save();
				PBMTimeZone.getInstance().setupTimeZone(sys);
				jstreet.getInstance().checkAutoRefresh();
				if (saved)
				{
					jstreet.getInstance().showStatus(rm.getString("all.changes.saved"));
					close();
				}
				else
					new OKDialog(getFrame(), rm.getString("account.settings.not.saved"));
			}
		}
		else if (isCanceled())
		{
			jstreet.getInstance().showStatus(rm.getString("changes.cancelled"));
			close();
		}
		else if (isHelp())
		{
			jstreet.getInstance().showHelpWindow("options.htm#TOP");
		}
	}

	/**
	 * Closes the dialog; the next getInstance builds a new one.
	 */
	public void close()
	{
		if (log.isDebugEnabled())
			log.debug("Settings dialog closing");
		// The field is cleared before dispose, so a getInstance call during the disposal builds a
		// new dialog.
		dialog = null;
		dispose();
	}
}
