package org.dratedor.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.internet.MimeMessage;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.dratedor.gui.LogLabel;
import org.dratedor.gui.ProgressIndicator;
import org.dratedor.mail.EMailAddress;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Send mail (job 7) through each outbound driver, the way the message queue
 * of ServerDriver drives them: logon, one TRANSFER event per message, logoff.
 */
class SendMailTest {
	private GreenMail mail;

	@BeforeEach
	void start() {
		// Only SMTP here. POP3 and news servers are scripted with LineServer where needed.
		mail = new GreenMail(ServerSetup.dynamicPort(new ServerSetup[] { ServerSetupTest.SMTP }));
		mail.start();
		// The account used by AUTH SMTP and the JavaMail driver.
		mail.setUser("alice@example.test", "alice", "secret");
	}

	@AfterEach
	void stop() {
		mail.stop();
	}

	/** The message as SendItem hands it on: CRLF lines, a leading dot stuffed. */
	private static final String BODY = "hello\r\n..dot line\r\n";

	private static void send(OutgoingDriver driver, String subject) throws MailTransferException {
		send(driver, subject, new EMailAddress("bob@example.test"));
	}

	private static void send(OutgoingDriver driver, String subject, EMailAddress to) throws MailTransferException {
		// The header To stays fixed. The envelope recipient comes from the to argument.
		String text = "From: alice@example.test\r\nTo: bob@example.test\r\nSubject: " + subject + "\r\n\r\n" + BODY;
		MessageWrapper msg = new MessageWrapper(new ByteArrayInputStream(text.getBytes(StandardCharsets.ISO_8859_1)),
			new EMailAddress("alice@example.test"), to);
		msg.setProgressIndicator(new ProgressIndicator(new LogLabel()));
		driver.logon();
		// Logoff runs even when the transfer throws, so a failed send does not leave a session
		// open.
		try {
			driver.messageChanged(new MessageEvent(driver, msg, MessageEvent.TRANSFER));
		} finally {
			driver.logoff();
		}
		// PPO (out) reports its Active setting, the others whether a session is open.
		assertEquals(driver instanceof PPOOutDriver, driver.isActive());
	}

	@Test
	void sendThroughSmtpAndAuthSmtp() throws Exception {
		int port = mail.getSmtp().getPort();
		send(new SMTPDriver("127.0.0.1", port), "plain");
		send(new AuthSMTPDriver("127.0.0.1", port, "alice", "secret"), "authenticated");

		MimeMessage[] got = mail.getReceivedMessages();
		assertEquals(2, got.length);
		assertEquals("plain", got[0].getSubject());
		assertEquals("authenticated", got[1].getSubject());
		// The stuffed "..dot line" arrives as ".dot line". The driver sends SendItem's stuffing as
		// is and the server takes it off once.
		assertEquals("hello\r\n.dot line", GreenMailUtil.getBody(got[0]).stripTrailing());

		// A refused AUTH LOGIN fails the logon, so the queue tries the next server.
		MailTransferException x = assertThrows(MailTransferException.class,
			() -> new AuthSMTPDriver("127.0.0.1", port, "alice", "wrong").logon());
		// Error code 1 is what a refused logon reports.
		assertEquals(1, x.getErrorCode());
	}

	@Test
	void sendThroughJavaMailSmtpAndPop3BeforeSmtp() throws Exception {
		int port = mail.getSmtp().getPort();
		JavaMailSMTPDriver javaMail = new JavaMailSMTPDriver();
		javaMail.state().setHost("127.0.0.1");
		javaMail.state().setPort(port);
		javaMail.state().setUser("alice");
		javaMail.state().setPassword("secret");
		send(javaMail, "javamail");
		// The POP3 logon goes to the POP3 port, not to the SMTP one.
		try (LineServer pop3 = new LineServer(110, "+OK ready", line -> "+OK\r\n")) {
			// The driver gets only the SMTP port, so the POP3 server must listen on the standard
			// port 110.
			send(new POP3BeforeSMTPDriver("127.0.0.1", port, "alice", "secret"), "pop3 before smtp");
			// Every line got "+OK", so this is the full dialogue the driver sent.
			assertEquals(List.of("USER alice", "PASS secret", "QUIT"), pop3.lines);
		}

		MimeMessage[] got = mail.getReceivedMessages();
		assertEquals(2, got.length);
		assertEquals("javamail", got[0].getSubject());
		// The dot SendItem stuffed is not stuffed a second time by JavaMail's DATA stream.
		assertEquals("hello\r\n.dot line", GreenMailUtil.getBody(got[0]).stripTrailing());
		assertEquals("pop3 before smtp", got[1].getSubject());
	}

	@Test
	void sendThroughXtndXmitNewsAndPpo(@TempDir Path dir) throws Exception {
		// True while message text is being received. Both scripts share it, which is safe only
		// because they are used one after the other.
		boolean[] data = new boolean[1];
		try (LineServer pop3 = new LineServer(0, "+OK ready", line -> {
				if (data[0]) {
					data[0] = !line.equals(".");
					return data[0] ? null : "+OK sent\r\n";
				}
				// Only the XTND XMIT command starts message text. Any other command gets +OK and
				// leaves text mode.
				data[0] = line.equals("XTND XMIT");
				return "+OK\r\n";
			});
			LineServer news = new LineServer(0, "200 ready", line -> {
				if (data[0]) {
					data[0] = !line.equals(".");
					return data[0] ? null : "240 posted\r\n";
				}
				data[0] = line.equals("POST");
				return data[0] ? "340 send\r\n" : "205 bye\r\n";
			})) {
			send(new Pop3OutDriver("127.0.0.1", pop3.getPort(), "alice", "secret"), "xtnd");
			// The stuffed dot stays stuffed on the wire, and "." alone ends the message.
			assertEquals(List.of("USER alice", "PASS secret", "XTND XMIT", "From: alice@example.test", "To: bob@example.test",
				"Subject: xtnd", "", "hello", "..dot line", ".", "QUIT"), pop3.lines);

			send(new NewsPostDriver("127.0.0.1", news.getPort()), "news", new EMailAddress("Newsgroups:", "local.test"));
			assertEquals(List.of("POST", "Newsgroups: local.test", "From: alice@example.test", "To: bob@example.test",
				"Subject: news", "", "hello", "..dot line", ".", "QUIT"), news.lines);
		}
		// A message the server refuses at its end line fails instead of counting as sent.
		try (LineServer refusing = new LineServer(0, "+OK ready",
				line -> line.equals(".") ? "-ERR refused\r\n" : line.matches("USER .*|PASS .*|XTND XMIT|QUIT") ? "+OK\r\n" : null)) {
			// A refusal after the end line gives error code 6.
			assertEquals(6, assertThrows(MailTransferException.class,
				() -> send(new Pop3OutDriver("127.0.0.1", refusing.getPort(), "alice", "secret"), "refused")).getErrorCode());
		}

		// The drop directory gets the message as written, without the stuffed dot.
		PPOOutDriver ppo = new PPOOutDriver();
		ppo.state().setDirectoryPath(dir.toString());
		send(ppo, "ppo");
		File[] files = dir.toFile().listFiles();
		assertEquals(1, files.length);
		// The file keeps CRLF line ends as written.
		assertTrue(Files.readString(files[0].toPath(), StandardCharsets.ISO_8859_1).endsWith("Subject: ppo\r\n\r\nhello\r\n.dot line\r\n"));
	}
}
