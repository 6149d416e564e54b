package org.dratedor.comm;

import org.apache.log4j.Logger;

/**
 * Where and as whom to connect to a server: host, port, user and password (LDAP directories and
 * the preview window).
 */
public class Connection {
	private static Logger log = Logger.getLogger(Connection.class.getName());

	/**
	 * Values are kept exactly as set, with no checks; fields that are never set stay null, and the
	 * port stays 0.
	 */
	private String server;
	private int port;
	private String user;
	private String password;

	public Connection() {
	}

	public String getServer() {
		return server;
	}

	public void setServer(String server) {
		this.server = server;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
