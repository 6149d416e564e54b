/*
 * Sends mail over SMTP by issuing the commands itself through JavaMail. doLogon builds a Session
 * once, registers JavaMailSMTPTransport under the names pbmsmtp and pbmsmtps, and connects the
 * session's transport. messageChanged then opens a new JavaMailSMTPTransport for each outgoing
 * message, sends MAIL FROM and RCPT TO, streams the body via sendData and closes that transport.
 * doLogon must run before messageChanged, because the per-message transport takes its URL from
 * _mailTransport; doLogoff clears both, so the next logon builds a new session.
 */
package org.dratedor.server;

import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Properties;

import javax.mail.MessagingException;
import javax.mail.Provider;
import javax.mail.Session;
import javax.mail.Transport;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.dratedor.log.LoggingOutputStream;
import org.dratedor.mail.EMailAddress;

public class JavaMailSMTPDriver extends OutgoingDriver {
	private static Logger log = Logger.getLogger(JavaMailSMTPDriver.class.getName());

	public static final String TYPE = "JavaMail SMTP";

	private transient boolean ignoreSettings;

	/**
	 * When the state constructor sets this, it takes the place of state() throughout the driver.
	 */
	protected DriverState _state; //VIA KONSTRUKTOR
	protected Session _session;
	protected Transport _mailTransport;

	public JavaMailSMTPDriver() {
	}

	public JavaMailSMTPDriver(DriverState state) {
		this();
		_state = state;
		// The connection object receives the same state as the driver.
		ignoreSettings = true;
		((JavaMailServerConnection) getServerConnection()).setState(state);
	}

	protected ServerConnection makeServerConnection() {
		return (new JavaMailServerConnection(this, true, false));
	}

	public String getDescription() {
		return JavaMailSMTPDriver.TYPE;
	}

	public int getDefaultPort() {
		return 25;
	}

	public int getDefaultPortSecure() {
		return 465;
	}

	public void messageChanged(MessageEvent evt) throws MailTransferException {
		MessageWrapper msg = evt.getMessage();
		// Only command 1 is handled; other commands are ignored.
		if (evt.getCommand() == 1) {
			EMailAddress from = msg.getFrom();
			if (from == null) {
				setStatus(10);
			}
			if (msg.isNewsPost()) {
				setStatus(12);
			}
			DriverState state;
			JavaMailSMTPTransport transport;
			int res;

			state = _state == null ? state() : _state;
			if (state.isSecure()) {
				// Both transport constructors connect at once. The secure one is named after the
				// protocol, so it reads the mail.pbmsmtps.* session properties.
				transport = new JavaMailSMTPTransport(_session, _mailTransport.getURLName(), state, _mailTransport.getURLName().getProtocol());
			} else {
				transport = new JavaMailSMTPTransport(_session, _mailTransport.getURLName(), state);
			}
			try {
				res = transport.simpleCommand("MAIL FROM: " + msg.getFrom().getBracketedAddress());
				if (res == 250) {
					Enumeration addressees = msg.getAddressees();
					// Recipients are sent while the last reply is 250 or 251; the first other
					// reply ends the loop and leads to the error branch, and null addresses are
					// skipped.
					while (addressees.hasMoreElements() && ((res == 250) || (res == 251))) {
						EMailAddress to = (EMailAddress) addressees.nextElement();
						if (to != null) {
							res = transport.simpleCommand("RCPT TO: " + to.getBracketedAddress());
						}
					}
				}
				if (res != 250 && res != 251) {
					log.error("OutgoingDriver error code " + res);
					if (res == 550) {
						log.info("Error 550: Check outgoing email address(es) for validity");
					}
					// Status 2 is set first and then refined by reply class: 550 logs a hint and
					// ends at 4, any 4xx reply ends at 5, and other codes stay at 2.
					setStatus(2);
					if (res >= 500 && res <= 599) {
						setStatus(4);
					} else if (res >= 400 && res <= 499) {
						setStatus(5);
					}
				} else {
					res = transport.sendData(msg);
					setStatus(0);
				}
			} catch (MessagingException ex) {
				log.error("messageChanged failed", ex);
				// The JavaMail error is rethrown with this driver as source and code 0.
				throw new MailTransferException(ex.getLocalizedMessage(), this, 0);
			} finally {
				try {
					// The per-message transport is closed on every path, so each message uses its
					// own connection.
					transport.close();
				} catch (MessagingException ex) {
					log.error("transport close failed", ex);
				}
			}
		}
	}



	public void doLogon() throws MailTransferException {
		DriverState state;
		state = _state == null ? state() : _state;
		String protocol;
		Properties props;
		if (state.isSecure()) {
			protocol = "pbmsmtps";
			props = state.getJavaMailProps(protocol);
		} else {
			protocol = "pbmsmtp";
			props = state.getJavaMailProps(protocol);
		}

		try {
			// Authentication is always switched on for the chosen protocol.
			props.setProperty("mail." + protocol + ".auth", "true");

			// The session is built only once per logon; the two providers make getTransport return
			// JavaMailSMTPTransport for either name.
			if (_session == null) {
				_session = Session.getInstance(props);
				if (state.isDebug()) {
					_session.setDebugOut(new PrintStream(new LoggingOutputStream(Logger.getRootLogger(), Level.INFO), true));
				}
				Provider ourProvider = new Provider(
						Provider.Type.TRANSPORT, "pbmsmtp", JavaMailSMTPTransport.class.getName(), "Dratedor", "1.0");
				_session.addProvider(ourProvider);
				ourProvider = new Provider(
						Provider.Type.TRANSPORT, "pbmsmtps", JavaMailSMTPTransport.class.getName(), "Dratedor", "1.0");
				_session.addProvider(ourProvider);
				_mailTransport = _session.getTransport(protocol);
			}

			// Host, user and password are read from the properties under the protocol's prefix.
			String host = props.getProperty("mail." + protocol + ".host");
			String user = props.getProperty("mail." + protocol + ".user");
			String pwd = props.getProperty("mail." + protocol + ".pwd");
			_mailTransport.connect(host, user, pwd);
			setStatus(0);

		} catch (Exception ex) {
			ex.printStackTrace();
			// Any failure, a missing transport included, sets status 9 instead of throwing.
			setStatus(9);
		}
	}

	public void doLogoff() {
		try {
			_mailTransport.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			// Both are cleared even when close fails, so the next doLogon creates a new session.
			_session = null;
			_mailTransport = null;
		}
	}


}
