package org.dratedor.server;

import java.net.Socket;

public class JavaMailServerConnection extends ServerConnection {

	public JavaMailServerConnection(BaseMailDriver server, boolean useAuthentication, boolean incoming) {
		super(server, useAuthentication, incoming);
	}

	public Socket getConnection() {
		// JavaMail handles the connection itself, so there is no socket here
		return null;
	}
	public void close() {
		//close is ignored
	}

	/**
	 * The clone gets state.copy() instead of the same state reference.
	 */
	public ServerConnection createClone() {
		JavaMailServerConnection res = new JavaMailServerConnection(server, useAuthentication, incoming);
		res.state = state.copy();
		return res;
	}

	/**
	 * Replaces the state the connection uses. The SMTP driver sets its own state here.
	 */
	public void setState(DriverState newState) {
		state = newState;
	}

}
