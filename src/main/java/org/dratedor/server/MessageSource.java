package org.dratedor.server;

import org.dratedor.gui.ProgressIndicator;

/**
 * Events passed to sendMessageEvent reach the listeners registered through addMessageListener.
 */
public interface MessageSource {
	/**
	 * Get (retrieve) messages from the source.
	 * @param action Controls which messages are to be transferred.
	 */
	void getMessages(int action, ProgressIndicator indicator)
		throws MailTransferException;

	/**
	 * Add a message listener to this MessageSource.
	 */
	void addMessageListener(MessageListener l);

	void removeMessageListener(MessageListener l);

	/**
	 * Send the event to the listeners.
	 */
	void sendMessageEvent(MessageEvent evt)
   		throws MailTransferException;

	/**
	 * Log on to the server for this message source.
	 */
	void logon() throws MailTransferException;

	/**
	 * Reports no failure, so callers cannot tell whether the session ended cleanly.
	 */
	void logoff();

	boolean isActive();
}
