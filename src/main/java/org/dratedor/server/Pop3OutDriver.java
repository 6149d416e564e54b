/*
 * Sends outgoing mail through a POP3 server that supports the XTND XMIT extension. doLogon opens
 * buffered streams on the connection's socket, reads the greeting, then sends USER and PASS.
 * messageChanged then sends XTND XMIT, copies the message bytes and ends with a lone "." line.
 * doLogoff sends QUIT and closes everything. The shared sin and sout streams tie these calls
 * together, so messages can only be sent between a logon and a logoff.
 */
package org.dratedor.server;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.dratedor.gui.ProgressIndicator;
import org.dratedor.util.Numbers;

public class Pop3OutDriver extends OutgoingDriver {

	private static Logger log = Logger.getLogger(Pop3OutDriver.class.getName());

	public static final String TYPE = "POP3 (out)";

	private transient Socket socket;

	/**
	 * Set by doLogon and cleared by doLogoff; doLogoff reads null as not logged on.
	 */
	private transient DataOutputStream sout;

	private transient DataInputStream sin;

	public Pop3OutDriver() {
	}

	public Pop3OutDriver(String server, int port, String user, String pwd) {
		super(server, port);
		state().setUser(user);
		state().setPassword(pwd);
	}

	protected ServerConnection makeServerConnection() {
		return new ServerConnection(this, true, false);
	}

	public String getDescription() {
		return Pop3OutDriver.TYPE;
	}

	public int getDefaultPort() {
		return 110;
	}

	/*
	 * Send message to the server via XTND XMIT
	 */
	public void messageChanged(MessageEvent evt)
		throws MailTransferException
	{
		MessageWrapper msg = evt.getMessage();
		if(evt.getCommand() == 1) {

			if(msg.isNewsPost()) {
				// News posts get status 12.
				setStatus(12);
			}
			// The server must reply "+OK" to XTND XMIT before the body is sent.
			if(!sendBooleanCommand("XTND XMIT")) {
				setStatus(4);
			}
			try {
				InputStream in = msg.getInputStream();

				ProgressIndicator indicator = msg.getProgressIndicator();
				indicator.setMessageSize(msg.getLength());

				int done = 0;
				byte[] buf = new byte[1024];
				int count;
				// Bytes are written unchanged in 1 KB blocks, and the indicator is updated after
				// each block.
				while((count = in.read(buf)) > 0) {
					sout.write(buf, 0, count);
					done += count;
					indicator.setBytesDone(done);
				}

				// A lone "." ends the message body; the server must accept it for the message to count as sent.
				boolean accepted = sendBooleanCommand(".");

				// Success needs both a non-empty body and an accepted terminator.
				if(done > 0 && accepted) {
					indicator.setMessageDone();
					setStatus(0);
				}
				else {
					indicator.setMessageFailed();
					msg.setStatus(2);
					setStatus(6);
				}
			}
			catch(IOException x) {
				if(log.isDebugEnabled()) {
					log.debug(x);
				}
				// An I/O failure while sending gives status 2, without the indicator or message
				// status updates of the rejected case.
				setStatus(2);
			}
		}
	}

	private String getResponse() throws IOException {
		// Returns one reply line, or null at end of stream.
		return sin.readLine();
	}

	private String sendRequest(String cmd) {
		try {
			// The password is never logged; only "PASS *" appears.
			if(cmd.startsWith("PASS ")) {
				log.warn("PASS *");
			}
			else {
				log.warn(cmd);
			}
			sout.writeBytes(cmd);
			sout.writeBytes("\r\n");
			sout.flush();
			String res = getResponse();
			log.warn(res);
			return res;
		}
		catch(IOException e) {
			log.error("POP3 IO Exception ", e);
			// Null tells the callers that the exchange failed, and they treat it as a rejection.
			return null;
		}
	}

	private int sendIntegerCommand(String cmd) {
		String res = sendRequest(cmd);
		// Only replies starting with '+' are parsed; the second token is the number, so "+OK 3
		// 420" gives 3. Other replies give 0.
		if(res == null || res.charAt(0) != '+') {
			return 0;
		}
		StringTokenizer tok = new StringTokenizer(res);
		tok.nextToken();
		return Numbers.intValue(tok.nextToken());
	}

	private boolean sendBooleanCommand(String cmd) {
		String res = sendRequest(cmd);
		// Any reply not starting with "+OK", such as "-ERR", counts as failure.
		return res != null && res.startsWith("+OK");
	}

	public void doLogon()
		throws MailTransferException
	{
		if(!withinIPRange()) {
			setStatus(7);
		}
		Socket socket = getServerConnection().getConnection();
		if(socket == null) {
			setStatus(1);
		}
		// Starts as "-" so that a failed read counts as a bad greeting.
		String welcome = "-";
		try {
			sout = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream(), 256));
			sin = new DataInputStream(new BufferedInputStream(socket.getInputStream(), 256));
			welcome = getResponse();
		}
		catch(IOException x) {
			log.error("doLogon failed", x);
			setStatus(2);
		}
		// Short-circuit order matters: USER is sent only after a '+' greeting, and PASS only after
		// USER is accepted.
		if(welcome == null || !welcome.startsWith("+")
		|| !sendBooleanCommand("USER " + state().getUser())
	 	|| !sendBooleanCommand("PASS " + state().getPassword()))
		{
			setStatus(1);
		}
		setStatus(0);
	}

	public void doLogoff() {
		// Returns early when not logged on, so calling it twice is harmless.
		if(sin == null || sout == null) {
			return;
		}
		sendBooleanCommand("QUIT");
		// Close errors are ignored; the streams are cleared either way.
		try {
			sin.close();
			sout.close();
			getServerConnection().close();
		}
		catch(IOException e) {
		}
		sout = null;
		sin = null;
	}

}
