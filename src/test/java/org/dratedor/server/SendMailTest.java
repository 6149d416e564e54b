package org.dratedor.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.internet.MimeMessage;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.dratedor.gui.LogLabel;
import org.dratedor.gui.ProgressIndicator;
import org.dratedor.mail.EMailAddress;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Send mail (job 7) through the own SMTP and authenticated SMTP drivers, the way the message queue
 * of ServerDriver drives them: logon, one TRANSFER event per message, logoff.
 */
class SendMailTest {
	private GreenMail mail;

	@BeforeEach
	void start() {
		mail = new GreenMail(ServerSetup.dynamicPort(new ServerSetup[] { ServerSetupTest.SMTP }));
		mail.start();
		mail.setUser("alice@example.test", "alice", "secret");
	}

	@AfterEach
	void stop() {
		mail.stop();
	}

	private static void send(OutgoingDriver driver, String subject) throws MailTransferException {
		String text = "From: alice@example.test\r\nTo: bob@example.test\r\nSubject: " + subject + "\r\n\r\nhello\r\n";
		MessageWrapper msg = new MessageWrapper(new ByteArrayInputStream(text.getBytes(StandardCharsets.ISO_8859_1)),
			new EMailAddress("alice@example.test"), new EMailAddress("bob@example.test"));
		msg.setProgressIndicator(new ProgressIndicator(new LogLabel()));
		driver.logon();
		try {
			driver.messageChanged(new MessageEvent(driver, msg, MessageEvent.TRANSFER));
		} finally {
			driver.logoff();
		}
		assertFalse(driver.isActive());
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

		// A refused AUTH LOGIN fails the logon, so the queue tries the next server.
		MailTransferException x = assertThrows(MailTransferException.class,
			() -> new AuthSMTPDriver("127.0.0.1", port, "alice", "wrong").logon());
		assertEquals(1, x.getErrorCode());
	}
}
