package dalviro.mailer;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.dratedor.MailerFrame;
import org.dratedor.gui.Compose;
import org.dratedor.gui.ICompose;
import org.dratedor.mail.Message;
import org.dratedor.util.AccountSettings;
import org.dratedor.util.MailTo;

/**
 * The composer: opens the compose windows of the program (new message, reply, forward, bounce,
 * edit, mailto) and keeps track of the open ones. At shutdown and before an account switch every
 * open window is saved to its auto-save file and closed; the next time a message is composed in
 * that account the auto-saved messages are opened again.
 */
public class Composer {

	private static Logger log = Logger.getLogger(Composer.class.getName());

	/** The open compose windows. */
	private Vector windows = new Vector();

	/** Set by changeAccount: auto-saved messages of the account are reopened on the next compose. */
	private boolean recoverPending;

	/**
	 * Opens an empty compose window.
	 */
	public void compose(MailerFrame parent) {
		compose(parent, null, null, ICompose.CREATEMSG);
	}

	/**
	 * Opens a compose window acting on a message: ICompose.REPLYMSG, FORWARDMSG, BOUNCEMSG or
	 * EDITMSG. A null message gives an empty window.
	 */
	public void compose(MailerFrame parent, Message msg, int action) {
		compose(parent, null, msg, action);
	}

	/**
	 * Same as compose(MailerFrame, Message, int), with the folder the message is listed in.
	 */
	public void compose(MailerFrame parent, FolderItem folder, Message msg, int action) {
		Compose compose = open(parent);
		compose.setFolderItem(folder);
		compose.setItem(msg);
		// A null message always gives a new-message window, whatever action was asked for.
		compose.setAction(msg == null ? ICompose.CREATEMSG : action);
		compose.showWindow();
	}

	/**
	 * Opens a compose window filled from a mailto: URL.
	 *
	 * @return the window, whose done semaphore is notified when it is sent or closed
	 */
	public ICompose compose(MailerFrame parent, MailTo mailTo) {
		Compose compose = open(parent);
		compose.setAction(ICompose.CREATEMSG);
		compose.getToField().setText(mailTo.getTo());
		compose.setCcText(mailTo.getCc());
		compose.setBccText(mailTo.getBcc());
		compose.setSubject(mailTo.getSubject());
		compose.setText(mailTo.getBody(), false);
		compose.showWindow();
		return compose;
	}

	/**
	 * Saves every open window to its auto-save file and closes it.
	 */
	public synchronized void shutdown() {
		if (log.isDebugEnabled()) {
			log.debug("shutdown(): " + windows.size() + " windows");
		}
		// Iterates over a copy. Each window's shutdown closes it, and the windowClosed listener
		// then removes it from windows; removing from the list being indexed would skip windows.
		Vector open = (Vector) windows.clone();
		for (int i = 0; i < open.size(); i++) {
			((Compose) open.elementAt(i)).shutdown();
		}
		// Emptied here without waiting for the windowClosed events, so the list is empty as soon
		// as shutdown returns.
		windows.removeAllElements();
	}

	/**
	 * A new account is current: its auto-saved messages are reopened on the next compose.
	 */
	public synchronized void changeAccount() {
		recoverPending = true;
	}

	/**
	 * Creates a window and registers it; the first window after an account change is preceded by
	 * the auto-saved messages of the account (not in -mailto batch mode).
	 */
	private synchronized Compose open(MailerFrame parent) {
		if (recoverPending) {
			// Cleared before recovering, so one account change reopens the auto-saved messages at
			// most once, even when nothing is found or in -mailto mode.
			recoverPending = false;
			if (!jstreet.getInstance().isMailto()) {
				recover(parent);
			}
		}
		// The requested window is created after the recovered ones, so it is shown last.
		return register(new Compose(parent));
	}

	/**
	 * Keeps the window in the open list until it is disposed.
	 */
	private Compose register(final Compose compose) {
		windows.addElement(compose);
		compose.addWindowListener(new WindowAdapter() {
			public void windowClosed(WindowEvent e) {
				// A window leaves the list only when it is disposed; one that is only hidden stays
				// registered. The removal runs without the Composer lock and relies on Vector's
				// own locking.
				windows.removeElement(compose);
			}
		});
		return compose;
	}

	/**
	 * Opens one window for each auto-save file of the current account.
	 */
	private void recover(MailerFrame parent) {
		AccountSettings profile = AccountSettings.getCurrentInstance();
		// No current account, or an auto-save count of zero or less: nothing is recovered.
		if (profile == null || profile.getAutoSaveCount() <= 0) {
			return;
		}
		FolderItem drafts = Compose.getDraftFolder(parent);
		File[] files = Compose.getAutoSaveFiles();
		for (int i = 0; i < files.length; i++) {
			log.info("recovering auto-saved message " + files[i]);
			Compose compose = register(new Compose(parent));
			if (compose.autoSaveMessage(new Message(drafts, files[i].getName()))) {
				compose.showWindow();
			} else {
				// A file that cannot be loaded gets no visible window; its window is disposed.
				compose.dispose();
			}
		}
	}
}
