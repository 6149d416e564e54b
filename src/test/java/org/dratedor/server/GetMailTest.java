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
import java.nio.file.Files;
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
 * inbound driver (own POP3 and IMAP4, JavaMail POP3 and IMAP4, NNTP, PPO) hands every message to the listeners,
 * deleting it or remembering its UIDL as its settings say.
 */
class GetMailTest {
	private GreenMail mail;

	@TempDir
	Path dir;

	@BeforeEach
	void start() {
		// Dynamic ports keep the test clear of the standard mail ports and of other runs.
		mail = new GreenMail(ServerSetup.dynamicPort(ServerSetupTest.SMTP_POP3_IMAP));
		mail.start();
	}

	@AfterEach
	void stop() {
		mail.stop();
	}

	private void deliver(String user, String subject, String body) throws Exception {
		// Each user logs on with its own name and "secret", the password add() stores.
		mail.setUser(user + "@example.test", user, "secret").deliver(GreenMailUtil.newMimeMessage(
			"From: sender@example.test\r\nTo: " + user + "@example.test\r\nSubject: " + subject
				+ "\r\n\r\n" + body + "\r\n"));
	}

	/**
	 * Servers get their IDs in the order they are added. The tests later read "Inbound1" and
	 * "Inbound3" by that order.
	 */
	private static DriverState add(ServerStorage storage, String type, int port, String user, boolean delete) {
		DriverState s = new DriverState();
		s.getHashtable().put(DriverState.TYPE, type);
		s.setHost("127.0.0.1");
		s.setPort(port);
		s.setUser(user);
		s.setPassword("secret");
		s.setConnectionTimeout(10);
		s.setDeleteRetrievedMessages(delete);
		// With the server copy kept, new-mail-only is what makes the second run find nothing.
		s.setNewMailOnly(true);
		s.setID(storage.createId(true));
		storage.saveServer(s);
		// Saving the settings alone does not list the server. The ID must also go into the inbound
		// list, or load() skips it.
		storage.getInboundServers().addElement(s.getID());
		return s;
	}

	/** Every message the drivers hand on, as text. */
	private static List<String> listen(ServerDriver driver) {
		List<String> got = new ArrayList<>();
		// Only TRANSFER events carry a message. Other commands are ignored.
		driver.addMessageListener(evt -> {
			if (evt.getCommand() == MessageEvent.TRANSFER) {
				try {
					got.add(new String(evt.getMessage().getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1));
				} catch (java.io.IOException x) {
					throw new RuntimeException(x);
				}
			}
		});
		return got;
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
		DriverState imap = add(storage, Imap4.TYPE, mail.getImap().getPort(), "bob", true);
		// A password with a space logs on to IMAP too.
		mail.setUser("bob@example.test", "bob", "se cret");
		// The state was already saved with "secret", so it is saved again with the new password.
		imap.setPassword("se cret");
		storage.saveServer(imap);
		add(storage, JavaMailDriverIMAP4.TYPE, mail.getImap().getPort(), "carol", true);
		storage.save();

		ServerDriver driver = new ServerDriver(new LogLabel(), true);
		driver.load(profile);
		List<String> got = listen(driver);
		driver.getMessages(1, 0);

		assertTrue(driver.downloadSuccessful());
		// 4 = alice's two POP3 messages, plus one each for bob and carol.
		assertEquals(4, got.size());
		// POP3 dot-stuffing is undone: the line starts with one dot.
		assertTrue(got.get(0).contains("Subject: pop one") && got.get(1).contains("\n.dotted line"), got.toString());
		assertTrue(got.get(2).contains("Subject: imap one") && got.get(2).trim().endsWith("second"), got.get(2));
		assertTrue(got.get(3).contains("Subject: javamail one"), got.get(3));
		// The IMAP servers deleted what they delivered; the POP3 server kept it and the UIDLs were saved.
		assertEquals(2, mail.getReceivedMessages().length);
		// Writes the profile to the file before the fresh AccountSettings reads it back.
		Profile.doSave();
		DriverState pop = new DriverState();
		// "Inbound1" is alice's POP3 server, the first one added. Its two UIDLs are the two
		// messages it kept.
		pop.getHashtable().putAll(new ServerStorage(AccountSettings.getInstance(file)).loadServer("Inbound1"));
		assertEquals(2, pop.getUIDL().size());

		// A second run finds nothing new.
		got.clear();
		// Reloads the stored servers, now holding the saved UIDLs.
		driver.load(profile);
		driver.getMessages(1, 0);
		assertEquals(0, got.size());
	}

	@Test
	void getMailFromJavaMailPop3NewsAndPpoWithSizeLimit() throws Exception {
		deliver("dave", "javamail pop3", "fourth");
		deliver("dave", "javamail pop3 two", "fifth");
		// 3000 bytes is over the 1 KB limit set on erin's server below.
		deliver("erin", "too big", "x".repeat(3000));
		Path ppoDir = Files.createDirectory(dir.resolve("ppo"));
		// Only *.POP files are picked up. B1.TXT must be left in the directory.
		Files.writeString(ppoDir.resolve("A1.POP"), "Subject: picked up\r\n\r\n.dot line\r\n");
		Files.writeString(ppoDir.resolve("B1.TXT"), "Subject: not mail\r\n\r\n");
		// A news server with articles 1 and 2 in local.test; article 1 was read before.
		try (LineServer news = new LineServer(0, "200 ready", line -> line.startsWith("GROUP ") ? "211 2 1 2 local.test\r\n"
				: line.startsWith("ARTICLE ") ? "220 " + line.substring(8) + " <a@b> article\r\nSubject: news "
					+ line.substring(8) + "\r\n\r\n..dot line\r\n.\r\n" : "205 bye\r\n")) {
			File file = dir.resolve("Account.Settings").toFile();
			AccountSettings profile = AccountSettings.getInstance(file);
			ServerStorage storage = new ServerStorage(profile);
			add(storage, JavaMailDriver.TYPE, mail.getPop3().getPort(), "dave", true);
			DriverState big = add(storage, POP3Driver.TYPE, mail.getPop3().getPort(), "erin", false);
			big.setMaxKiloBytes(1);
			storage.saveServer(big);
			// An empty user means no logon to the news server.
			DriverState nntp = add(storage, NNTPDriver.TYPE, news.getPort(), "", false);
			nntp.setNewsgroup("local.test");
			// With article 1 already read, only article 2 of the 1–2 range in the GROUP reply is
			// fetched.
			nntp.setLastArticleRead(1);
			storage.saveServer(nntp);
			DriverState ppo = add(storage, PPOInDriver.TYPE, 0, "", false);
			ppo.setDirectoryPath(ppoDir.toString());
			storage.saveServer(ppo);
			storage.save();

			ServerDriver driver = new ServerDriver(new LogLabel(), true);
			driver.load(profile);
			List<String> got = listen(driver);
			driver.getMessages(1, 0);

			assertTrue(driver.downloadSuccessful());
			// 5 = dave's two, erin's headers, news article 2 and the pick-up file.
			assertEquals(5, got.size(), got.toString());
			// Both JavaMail POP3 messages come in and are deleted from the server in the one get.
			assertTrue(got.get(0).contains("fourth") && got.get(1).contains("fifth"), got.toString());
			// Over the size limit only the headers and a warning come in; the message stays.
			assertTrue(got.get(2).contains("Subject: too big") && got.get(2).contains("*** Message too large ***")
				&& !got.get(2).contains("xxx"), got.get(2));
			assertEquals(1, mail.getReceivedMessages().length, "only the big one is left");
			// Only the unread article, its stuffed dot undone; the last article read is kept.
			assertEquals("To: local.test\nSubject: news 2\n\n.dot line\n", got.get(3));
			// The last article read is stored as text.
			assertEquals("2", new ServerStorage(AccountSettings.getInstance(file)).loadServer("Inbound3").get("LastArticleRead"));
			// The pick-up directory hands on its *.POP files as they are and empties itself of them.
			assertEquals("Subject: picked up\n\n.dot line\n", got.get(4));
			assertEquals(List.of(ppoDir.resolve("B1.TXT")), Files.list(ppoDir).toList());
		}
	}

	@Test
	void javaMailPop3ReverseDownloadGetsTheNewMessage() throws Exception {
		deliver("frank", "old", "first");
		File file = dir.resolve("Account.Settings").toFile();
		AccountSettings profile = AccountSettings.getInstance(file);
		ServerStorage storage = new ServerStorage(profile);
		DriverState s = add(storage, JavaMailDriver.TYPE, mail.getPop3().getPort(), "frank", false);
		s.setReverseDownload(true);
		storage.saveServer(s);
		storage.save();
		ServerDriver driver = new ServerDriver(new LogLabel(), true);
		driver.load(profile);
		List<String> got = listen(driver);
		// The first run leaves "old" on the server and remembers it, so only "new" is new on the
		// second run.
		driver.getMessages(1, 0);
		// The second get, newest first, brings only the message that came in since.
		deliver("frank", "new", "second");
		got.clear();
		driver.load(profile);
		driver.getMessages(1, 0);
		assertEquals(1, got.size(), got.toString());
		assertTrue(got.get(0).contains("Subject: new"), got.get(0));
	}
}
