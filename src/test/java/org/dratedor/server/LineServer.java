package org.dratedor.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.UnaryOperator;

/**
 * A scripted line server on loopback for the protocols GreenMail lacks (NNTP, POP3 XTND XMIT): it
 * greets each connection, records every line it gets and answers it with the script's reply
 * (null: no answer, as for message text).
 */
class LineServer extends Thread implements AutoCloseable {
	/**
	 * Synchronized because the server thread adds lines while the test thread reads and compares
	 * them.
	 */
	final List<String> lines = Collections.synchronizedList(new ArrayList<>());
	private final ServerSocket server;
	private final String greeting;
	private final UnaryOperator<String> script;

	LineServer(int port, String greeting, UnaryOperator<String> script) throws IOException {
		// Port 0 picks a free port. Binding to loopback keeps the server off outside interfaces.
		server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
		this.greeting = greeting;
		this.script = script;
		// A daemon thread blocked in accept() does not keep the JVM alive if close() is never
		// reached.
		setDaemon(true);
		start();
	}

	int getPort() {
		return server.getLocalPort();
	}

	public void run() {
		try {
			for (;;) {
				// One connection at a time. A second connection waits in the backlog until this
				// one ends.
				try (Socket s = server.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
					OutputStream out = s.getOutputStream();
					out.write((greeting + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
					for (String line; (line = in.readLine()) != null; ) {
						lines.add(line);
						String reply = script.apply(line);
						if (reply != null) {
							// The reply is written as given, so the script must supply its own
							// CRLF.
							out.write(reply.getBytes(StandardCharsets.ISO_8859_1));
						}
					}
				}
			}
		} catch (IOException closed) {
		}
	}

	/**
	 * Closing the socket makes the blocked accept() throw, which ends run().
	 */
	public void close() throws IOException {
		server.close();
	}
}
