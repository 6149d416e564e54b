package org.dratedor.server;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.log4j.Logger;

/**
 * SMTP driver that authenticates: it greets the server with EHLO and, when the server offers
 * AUTH LOGIN or AUTH PLAIN, logs on with the user and password of the server settings before
 * any mail is sent. A server that does not understand EHLO is greeted with HELO.
 */
public class AuthSMTPDriver extends SMTPDriver {
	private static Logger log = Logger.getLogger(AuthSMTPDriver.class.getName());

	public static final String TYPE = "Auth SMTP";

	public AuthSMTPDriver() {
		super();
	}

	public AuthSMTPDriver(String server, int port, String user, String password) {
		super(server, port);
		state().setUser(user);
		state().setPassword(password);
	}

	protected ServerConnection makeServerConnection() {
		return new ServerConnection(this, true, false);
	}

	public String getDescription() {
		return TYPE;
	}

	protected boolean sayHello(String myname) {
		String[] reply = sendMultiResponseCommand("EHLO " + myname);
		// A missing, empty or non-250 EHLO reply falls back to the plain greeting of SMTPDriver.
		if (reply == null || reply.length == 0 || !reply[reply.length - 1].startsWith("250")) {
			return super.sayHello(myname);
		}
		boolean login = false;
		boolean plain = false;
		for (int i = 0; i < reply.length; i++) {
			// Extension lines look like "250-AUTH LOGIN PLAIN" or "250 AUTH=LOGIN".
			String line = reply[i].length() > 4 ? reply[i].substring(4).toUpperCase() : "";
			if (line.startsWith("AUTH")) {
				login |= line.indexOf("LOGIN") > 0;
				plain |= line.indexOf("PLAIN") > 0;
			}
		}
		String user = state().getUser();
		String password = state().getPassword();
		// LOGIN is preferred when both are offered; each step must be answered with 334, and the
		// password with 235.
		if (login) {
			return sendCommand("AUTH LOGIN") == 334
				&& sendCommand(encode(user)) == 334
				&& sendCommand(encode(password)) == 235;
		}
		if (plain) {
			// PLAIN sends an empty authorization name, then the user and the password, each
			// preceded by a NUL, in one Base64 line.
			return sendCommand("AUTH PLAIN " + encode("\0" + user + "\0" + password)) == 235;
		}
		// Logon still succeeds here, so the mail goes out without authentication.
		log.warn("The server offers no AUTH LOGIN or PLAIN; sending without authentication");
		return true;
	}

	private static String encode(String text) {
		return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}
}
