package org.dratedor.server;

import com.sun.mail.smtp.SMTPTransport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.URLName;

import org.apache.log4j.Logger;
import org.dratedor.gui.ProgressIndicator;

public class JavaMailSMTPTransport extends com.sun.mail.smtp.SMTPTransport {
	private static Logger log = Logger.getLogger(JavaMailSMTPTransport.class.getName());

	public JavaMailSMTPTransport(Session session, URLName server) {
		// SSL is chosen from the protocol name: only pbmsmtps is secure. The protocol is also the
		// name under which the mail.PROTOCOL.* session properties (port, auth, ssl.trust) are read.
		super(session, server, server.getProtocol(), "pbmsmtps".equals(server.getProtocol()));
	}

	/**
	 * Connects during construction. Failures are only logged, so the object may come back
	 * unconnected.
	 */
	public JavaMailSMTPTransport(Session session, URLName server, DriverState state) {
		super(session, server, server.getProtocol(), false);
		try {
			if (state.getUser() != null) {
				connect(state.getHost(), state.getPort(), state.getUser(), state.getPassword());
			} else {
				connect();
			}
		} catch (Exception ex) {
			log.error("Failed to connect " + ex.getLocalizedMessage(), ex);
		}
	}

	public JavaMailSMTPTransport(Session session, URLName server, DriverState state, String name) {
		// This constructor always asks for SSL.
		super(session, server, name, true);
		try {
			if (state.getUser() != null) {
				connect(state.getHost(), state.getPort(), state.getUser(), state.getPassword());
			} else {
				connect();
			}
		} catch (Exception ex) {
			log.error("Failed to connect " + ex.getLocalizedMessage(), ex);
		}
	}


	/**
	 * Copies the message into the DATA stream in 1 KB chunks and reports progress after each one.
	 * It returns 250 whenever finishData completes, and an I/O error becomes a
	 * MailTransferException with no source and code 0. Synchronized as SMTPTransport.data and
	 * finishData require.
	 */
	public synchronized int sendData(MessageWrapper msg) throws MessagingException, MailTransferException {
		OutputStream sout = super.data();
		ProgressIndicator indicator = msg.getProgressIndicator();
		indicator.setMessageSize(msg.getLength());
		try {
			InputStream in = msg.getInputStream();
			int count, done = 0;
			byte buf[] = new byte[1024];
			byte last = 0;
			byte nextLast = 0; // The last and next-to-last byte
			//	 in buf
			boolean bol = true;
			while ((count = in.read(buf)) > 0) {
				// SendItem has dot-stuffed the message and the DATA stream stuffs again, so the
				// first dot of a line is dropped here.
				for (int i = 0; i < count; i++) {
					if (!bol || buf[i] != '.') {
						sout.write(buf[i]);
					}
					bol = buf[i] == '\n';
				}
				done += count;
				indicator.setBytesDone(done);
				// remember the last two bytes written
				if (count > 1) {
					last = buf[count - 1];
					nextLast = buf[count - 2];
				} else if (count > 0) {
					nextLast = last;
					last = buf[0];
				}
			}
			finishData();
			indicator.setMessageDone();
			return 250;

		} catch (IOException x) {
			log.error("messageChanged failed", x);
			throw new MailTransferException(x.getLocalizedMessage(), null, 0);
		}
	}

}
