package org.dratedor.server;

import org.apache.log4j.Logger;

/**
 * Root of all mail server drivers, inbound and outbound: the common type for the driver lists,
 * the owner of the logon status and of the error raising, and the holder of the storage the
 * driver's settings are kept in.
 */
public abstract class AbstractMailDriver {
	private static Logger log = Logger.getLogger(AbstractMailDriver.class.getName());

	/** Where the server definitions of the account are kept. */
	protected transient ServerStorage storage;

	/** Set by setStatus(0), cleared when the driver logs off. */
	private transient boolean online;

	/** The driver type, stored as "ServerType" and shown in the server lists. */
	public abstract String getDescription();

	/** The settings and session state of this server. */
	public abstract DriverState state();

	public int getDefaultPort() {
		return 0;
	}

	public int getDefaultPortSecure() {
		// Drivers without a separate secure port use the plain default port for both.
		return getDefaultPort();
	}

	public void setStorage(ServerStorage storage) {
		this.storage = storage;
	}

	public String getID() {
		return state().getID();
	}

	/**
	 * Code 0 marks the driver as logged on; any other code (1 to 12, see
	 * MailTransferException) is raised as a MailTransferException with this driver as source.
	 */
	public void setStatus(int code) throws MailTransferException {
		// Only code 0 changes state; any other code throws and leaves the online flag as it was.
		if (code == 0) {
			online = true;
			return;
		}
		// The exception carries the server name and this driver, so a handler can tell which
		// server failed.
		MailTransferException x = new MailTransferException(state().getName(), this, code);
		// The guard skips building the message text when debug logging is off.
		if (log.isDebugEnabled()) {
			log.debug("setStatus " + x);
		}
		throw x;
	}

	protected boolean isOnline() {
		return online;
	}

	protected void setOnline(boolean online) {
		this.online = online;
	}

	public String toString() {
		return state().getName();
	}
}
