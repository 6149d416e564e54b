/*
 * Posts a message to an NNTP server when a listener call brings a TRANSFER event. doLogon opens
 * the socket and reads the greeting. messageChanged sends POST and, on the 340 go-ahead, writes a
 * Newsgroups header from the addressees, copies the message stream in 1 KB chunks while updating
 * the progress indicator, and ends with a lone dot line. safeState is false while an article body
 * is in flight, which decides whether doLogoff sends QUIT.
 */
package org.dratedor.server;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.Enumeration;

import org.apache.log4j.Logger;
import org.dratedor.gui.ProgressIndicator;
import org.dratedor.mail.EMailAddress;
import org.dratedor.util.Numbers;

/**
  * The news posting driver. It posts the message to the news server
  * when notified of a transfer event.
  */
public class NewsPostDriver extends OutgoingDriver {
	private static Logger log =
		Logger.getLogger(NewsPostDriver.class.getName());

	public static final String TYPE = "News";

	private transient Socket socket;
	private transient DataOutputStream sout;
	private transient DataInputStream sin;

	/**
	 * False from construction until the first article terminator is sent.
	 */
	private transient boolean safeState;

	public NewsPostDriver() {
	}

	public NewsPostDriver(String server, int port) {
	    super(server, port);
	}

	protected ServerConnection makeServerConnection() {
		return new ServerConnection(this, false, false);
	}

	public String getDescription() { return TYPE; }

	public int getDefaultPort() {
		return 119;
	}

	public void messageChanged(MessageEvent evt)
    throws MailTransferException {
		MessageWrapper msg = evt.getMessage();

		if(evt.getCommand() == MessageEvent.TRANSFER) {
			EMailAddress from = msg.getFrom();

			if(from == null)
				setStatus(10);

			if(!msg.isNewsPost())
				setStatus(12);

			int res = sendCommand("POST");

			if(res == 340) {
				try {
					Enumeration my_enum = msg.getAddressees();
					// Joins the addressees with commas, e.g. groups a.b and c.d give "Newsgroups:
					// a.b,c.d".
					String sep = "Newsgroups: ";
					StringBuffer buf = new StringBuffer();

					while(my_enum.hasMoreElements()) {
						EMailAddress to = (EMailAddress)my_enum.nextElement();

						buf.append(sep).append(to);
						sep = ",";
					}

					sout.write(buf.append("\r\n").toString().getBytes());

					safeState = false;

					ProgressIndicator indicator = msg.getProgressIndicator();

					indicator.setMessageSize(msg.getLength());

					InputStream in = msg.getInputStream();
					int done = 0;
					byte[] buffer = new byte[1024];
					byte last = 0;			// last two characters, to check for finishing \r\n
					byte nextLast = 0;

					while(true) {
						int count = in.read(buffer);

						// A read of zero or less ends the copy; if no bytes were copied at all,
						// the message is marked failed.
						if(count <= 0) {
							if(done <= 0) {
								indicator.setMessageFailed();
								msg.setStatus(MessageWrapper.FAILED);
								setStatus(6);
							} else {
								// The terminating dot must start its own line, so CRLF is
								// prepended unless the copied data already ended with CR LF.
								if(last == '\n' && nextLast == '\r')
		     						res = sendCommand(".");
				     			else {
									if(log.isDebugEnabled()) log.debug( "Message did not end in CR/LF.");
									res = sendCommand("\r\n.");
				     			}
				     			safeState = true;
				     			indicator.setMessageDone();
				     		}

							// Maps the reply to the final dot: 240 (article posted) to status 0,
							// 440 to 4, and anything else to 5.
							switch(res) {
								case 240: setStatus(0); return;
								case 440: setStatus(4); return;
								default:
									if(log.isDebugEnabled()) log.debug( "news transfer error "+ res);

									setStatus(5);
									return;
							}
						}
						sout.write(buffer, 0, count);
						done += count;
						indicator.setBytesDone(done);
						// Keeps the last two bytes across reads; a one-byte read shifts the
						// previous last byte down, so a chunk ending in CR followed by a read of
						// just LF still counts as CR LF.
						if(count > 1) {
						    last = buffer[count - 1];
							nextLast = buffer[count - 2];
						} else {
							nextLast = last;
							last = buffer[0];
						}
					}
				} catch(IOException x) {
					log.error("messageChanged failed", x);

					setStatus(2);
				}
			} else if(res == 440 || res == 441)
				setStatus(4);
			else
				setStatus(5);
		}
	}

    /**
     * Sends the command plus CRLF and returns the number before the first space of the one-line
     * reply, e.g. "240 article posted" gives 240; no reply or an IOException gives 441, the same
     * as a refused post.
     */
    protected int sendCommand(String cmd) {
		int code = 441;
		String resp = "";

		try {
			sout.writeBytes(cmd);
			log.warn(cmd);
			sout.writeBytes("\r\n");
			sout.flush();

			resp = getResponse();
			if(resp == null) {
				log.error("no response");
				return 441;
			}

			log.warn(resp);

			int spoff = resp.indexOf(' ');

			if(spoff > 0)
				code = Numbers.intValue(resp.substring(0, spoff));
			else
				code = Numbers.intValue(resp);
		} catch(IOException e) {
			log.error("SMTP IO Exception sending " + cmd + " (" +
				resp + ")", e);
			code = 441;
		}
		return code;
	}


	private String getResponse() throws IOException {
		return sin.readLine();
	}

	public void doLogon() throws MailTransferException {
		if(!withinIPRange())
			setStatus(7);

		socket = getServerConnection().getConnection();

		if(socket == null)
			setStatus(9);

		try {
			sout = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream(), 256));
			sin = new DataInputStream(new BufferedInputStream(socket.getInputStream(), 256));

			String welcome = getResponse();

			log.warn(welcome);
		} catch(IOException x) {
			log.error("doLogon failed", x);
			setStatus(2);
		}
	}

	public void doLogoff() {
		// Returns early when never connected; clearing the fields at the end makes repeat calls
		// no-ops.
		if(socket == null || sout == null) return;

		// Send QUIT only after a completed post
		if(safeState) sendCommand("QUIT");

		try { sin.close(); } catch(IOException e) { }
		try { sout.close(); } catch(IOException e) { }

		getServerConnection().close();

		socket = null;
		sout = null;
		sin = null;
	}

	public void loadSessionData(DriverState state) {
	}

	public void saveSessionData(DriverState state) {
	}
}
