package org.dratedor.server;

import java.awt.Label;

import org.apache.log4j.Logger;

/**
 * Base of the drivers that talk to one server through a {@link ServerConnection}. The
 * connection holds the driver's {@link DriverState}. Logon loads the session data (UIDLs, old
 * message count, last article) from the state, runs the driver's own logon and marks the driver
 * active; logoff runs the driver's own logoff, writes the session data back into the state and
 * saves the state through the storage.
 */
public abstract class BaseMailDriver extends AbstractMailDriver {
	private static Logger log = Logger.getLogger(BaseMailDriver.class.getName());

	private transient ServerConnection connection;

	protected BaseMailDriver() {
	}

	protected BaseMailDriver(String host, int port) {
		// This calls state() during construction, so the subclass's makeServerConnection runs
		// before the subclass's own fields are set and must not rely on them.
		state().setHost(host);
		state().setPort(port);
	}

	/**
	 * The connection of this driver, made on first use by makeServerConnection.
	 */
	public ServerConnection getServerConnection() {
		// The connection is made once and kept; it holds the state, so state() returns the same
		// object for the driver's lifetime.
		if (connection == null) {
			connection = makeServerConnection();
		}
		return connection;
	}

	protected abstract ServerConnection makeServerConnection();

	public DriverState state() {
		return getServerConnection().state();
	}

	/**
	 * Loads the session data, logs on and marks the driver active when the driver's logon
	 * returns normally. A failed logon throws and leaves the driver inactive.
	 */
	public void logon() throws MailTransferException {
		// Cleared first, so a driver that was online and then fails to log on again is left
		// inactive.
		setOnline(false);
		loadSessionData(state());
		doLogon();
		// Reached only when doLogon returns without throwing.
		setOnline(true);
	}

	/**
	 * Logs off, keeps the session data in the state and stores the state, so that the next
	 * session (which builds its drivers anew from storage) sees it.
	 */
	public void logoff() {
		try {
			// The finally block runs even when doLogoff throws, so the session data is still
			// written and stored.
			doLogoff();
		} finally {
			setOnline(false);
			saveSessionData(state());
			// Without a storage or an ID, the state is only updated in memory.
			if (storage != null && state().getID() != null) {
				storage.saveServer(state());
			}
		}
	}

	public boolean isActive() {
		return isOnline();
	}

	public abstract void doLogon() throws MailTransferException;

	public abstract void doLogoff();

	/** Restores the driver's session data (UIDLs and the like) from the state. */
	public abstract void loadSessionData(DriverState state);

	/** Writes the driver's session data into the state. */
	public abstract void saveSessionData(DriverState state);

	/** Traces the server dialogue; drivers that can, override it. */
	public void setDebug(boolean debug) {
	}

	/** A label for the driver's progress texts; drivers that report steps override it. */
	public void setLabel(Label label) {
	}

	/** Called when a preview window starts using this driver. */
	public void startPreview() {
	}

	/** Called when the preview window is done with this driver. */
	public void endPreview() {
	}

	public String getName() {
		return state().getName();
	}
}
