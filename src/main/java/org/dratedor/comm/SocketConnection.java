package org.dratedor.comm;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.log4j.Logger;
import org.dratedor.server.DriverState;

/**
 * Opens the socket to a mail server as the server settings say: plain or SSL, accepting any
 * certificate when the settings ask for that, with the connection timeout used both for the
 * connect and for each read.
 */
public class SocketConnection {
	private static Logger log = Logger.getLogger(SocketConnection.class.getName());

	private DriverState state;

	public SocketConnection(DriverState state) {
		this.state = state;
	}

	/**
	 * A connected socket, or null when the server cannot be reached.
	 */
	public Socket getSocket() {
		// The setting is in seconds; for example, 30 gives 30000 ms for the connect and for each
		// read.
		int timeout = state.getConnectionTimeout() * 1000;
		Socket socket = null;
		try {
			if (state.isSecure()) {
				// Created unconnected so that the connect below takes the same timeout as for a
				// plain socket.
				socket = getSSLFactory().createSocket();
			} else {
				socket = new Socket();
			}
			socket.connect(new InetSocketAddress(state.getHost(), state.getPort()), timeout);
			socket.setSoTimeout(timeout);
			if (socket instanceof SSLSocket) {
				// A refused certificate counts as a failed connection, not as a broken dialogue.
				((SSLSocket) socket).startHandshake();
			}
			return socket;
		} catch (IOException | GeneralSecurityException | IllegalArgumentException x) {
			log.error("Cannot connect to " + state.getHost() + ":" + state.getPort() + " (" + x + ")");
			// Closes a socket that connected but failed later, for example in the handshake.
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException e) {
				}
			}
			return null;
		}
	}

	private SSLSocketFactory getSSLFactory() throws GeneralSecurityException {
		// A new context is built on each call; when isSecureCert is false, the platform's default
		// factory is used.
		if (!state.isSecureCert()) {
			return (SSLSocketFactory) SSLSocketFactory.getDefault();
		}
		TrustManager trustAll = new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}

			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		};
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, new TrustManager[] { trustAll }, null);
		return context.getSocketFactory();
	}
}
