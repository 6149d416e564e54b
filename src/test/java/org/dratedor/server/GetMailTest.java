package org.dratedor.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

import dalviro.mail.Imap4;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.dratedor.gui.LogLabel;
import org.dratedor.util.AccountSettings;
import org.dratedor.util.Profile;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Get mail (job 5): the servers stored in the account profile are loaded by ServerDriver and each
 * inbound driver (own POP3, own IMAP4, JavaMail IMAP4) hands every message to the listeners,
 * deleting it or remembering its UIDL as its settings say.
 */
class GetMailTest {
	private GreenMail mail;

	@TempDir
	Path dir;

	@BeforeEach
	void start() {
		mail = new GreenMail(ServerSetup.dynamicPort(ServerSetupTest.SMTP_POP3_IMAP));
		mail.start();
	}

	@AfterEach
	void stop() {
		mail.stop();
	}

	private void deliver(String user, String subject, String body) throws Exception {
		mail.setUser(user + "@example.test", user, "secret").deliver(GreenMailUtil.newMimeMessage(
			"From: sender@example.test\r\nTo: " + user + "@example.test\r\nSubject: " + subject
				+ "\r\n\r\n" + body + "\r\n"));
	}

	private static void add(ServerStorage storage, String type, int port, String user, boolean delete) {
		DriverState s = new DriverState();
		s.getHashtable().put(DriverState.TYPE, type);
		s.setHost("127.0.0.1");
		s.setPort(port);
		s.setUser(user);
		s.setPassword("secret");
		s.setConnectionTimeout(10);
		s.setDeleteRetrievedMessages(delete);
		s.setNewMailOnly(true);
		s.setID(storage.createId(true));
		storage.saveServer(s);
		storage.getInboundServers().addElement(s.getID());
	}

	@Test
	void getMailFromEachInboundDriver() throws Exception {
		deliver("alice", "pop one", "first");
		deliver("alice", "pop two", ".dotted line");
		deliver("bob", "imap one", "second");
		deliver("carol", "javamail one", "third");
		File file = dir.resolve("Account.Settings").toFile();
		AccountSettings profile = AccountSettings.getInstance(file);
		ServerStorage storage = new ServerStorage(profile);
		add(storage, POP3Driver.TYPE, mail.getPop3().getPort(), "alice", false);
		add(storage, Imap4.TYPE, mail.getImap().getPort(), "bob", true);
		add(storage, JavaMailDriverIMAP4.TYPE, mail.getImap().getPort(), "carol", true);
		storage.save();

		ServerDriver driver = new ServerDriver(new LogLabel(), true);
		driver.load(profile);
		List<String> got = new ArrayList<>();
		driver.addMessageListener(evt -> {
			if (evt.getCommand() == MessageEvent.TRANSFER) {
				try {
					got.add(new String(evt.getMessage().getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1));
				} catch (java.io.IOException x) {
					throw new RuntimeException(x);
				}
			}
		});
		driver.getMessages(1, 0);

		assertTrue(driver.downloadSuccessful());
		assertEquals(4, got.size());
		// POP3 dot-stuffing is undone: the line starts with one dot.
		assertTrue(got.get(0).contains("Subject: pop one") && got.get(1).contains("\n.dotted line"), got.toString());
		assertTrue(got.get(2).contains("Subject: imap one") && got.get(2).trim().endsWith("second"), got.get(2));
		assertTrue(got.get(3).contains("Subject: javamail one"), got.get(3));
		// The IMAP servers deleted what they delivered; the POP3 server kept it and the UIDLs were saved.
		assertEquals(2, mail.getReceivedMessages().length);
		Profile.doSave();
		DriverState pop = new DriverState();
		pop.getHashtable().putAll(new ServerStorage(AccountSettings.getInstance(file)).loadServer("Inbound1"));
		assertEquals(2, pop.getUIDL().size());

		// A second run finds nothing new.
		got.clear();
		driver.load(profile);
		driver.getMessages(1, 0);
		assertEquals(0, got.size());
	}
}
