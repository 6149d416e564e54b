/*
 * Opens SocketConnection against a port with no listener and against a GreenMail POP3S server. It
 * checks that getSocket returns null when the connection fails or the certificate is refused, and
 * a readable socket when setSecureCert is true.
 */
package org.dratedor.comm;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.net.ServerSocket;
import java.net.Socket;

import org.dratedor.server.DriverState;
import org.junit.jupiter.api.Test;

/**
 * The socket to a mail server: none when nothing listens or the SSL certificate is not trusted,
 * and a connected one when any certificate is accepted.
 */
class SocketConnectionTest {

	/**
	 * anyCert is passed to setSecureCert, which the test expects to make a self-signed certificate
	 * acceptable.
	 */
	private static DriverState state(int port, boolean secure, boolean anyCert) {
		DriverState s = new DriverState();
		s.setHost("127.0.0.1");
		s.setPort(port);
		s.setSecure(secure);
		s.setSecureCert(anyCert);
		s.setConnectionTimeout(5);
		return s;
	}

	@Test
	void plainAndSslConnections() throws Exception {
		int unused;
		// Port 0 lets the system pick a free port, and closing the probe leaves it free, so
		// nothing listens there when the connection is tried.
		try (ServerSocket probe = new ServerSocket(0)) {
			unused = probe.getLocalPort();
		}
		assertNull(new SocketConnection(state(unused, false, false)).getSocket());

		// dynamicPort gives POP3S a free port instead of the fixed test port.
		GreenMail mail = new GreenMail(ServerSetup.dynamicPort(new ServerSetup[] { ServerSetupTest.POP3S }));
		mail.start();
		try {
			int port = mail.getPop3s().getPort();
			// GreenMail's certificate is self-signed.
			assertNull(new SocketConnection(state(port, true, false)).getSocket());
			try (Socket socket = new SocketConnection(state(port, true, true)).getSocket()) {
				assertNotNull(socket);
				// A POP3 server sends a greeting line first, so reading one line shows the TLS
				// handshake finished and data flows.
				assertNotNull(new java.io.BufferedReader(new java.io.InputStreamReader(socket.getInputStream())).readLine());
			}
		} finally {
			// Stopped in finally so the server threads do not outlive a failed assertion.
			mail.stop();
		}
	}
}
