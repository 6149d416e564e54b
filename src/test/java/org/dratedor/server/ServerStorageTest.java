/*
 * Checks that ServerStorage keeps server settings in an AccountSettings profile file and reads
 * them back after a reload. The first test fills a DriverState, registers its id in the inbound
 * list, saves both, and then reads the raw file to see that the password is stored encoded. The
 * second test converts the single-server POP and SMTP keys of an old profile with Convert121b into
 * server entries and clears the old keys. It then runs the conversion again to show that nothing
 * is added twice.
 */
package org.dratedor.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Hashtable;

import org.dratedor.util.AccountSettings;
import org.dratedor.util.Profile;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Server settings (job 21) kept in the account profile: a save and load round trip with the
 * password encoded, removal, and the conversion of the single-server keys of old accounts.
 */
class ServerStorageTest {
	@TempDir
	Path dir;

	@Test
	void saveAndLoadServers() throws Exception {
		File file = dir.resolve("Account.Settings").toFile();
		// The storage wraps the profile kept for this file, so each later getInstance call on the
		// same file sees the same settings.
		ServerStorage storage = new ServerStorage(AccountSettings.getInstance(file));
		DriverState s = new DriverState();
		s.getHashtable().put(DriverState.TYPE, POP3Driver.TYPE);
		s.setHost("pop.example.test");
		s.setPort(995);
		s.setSecure(true);
		s.setUser("alice");
		s.setPassword("se cret=1");
		HashSet<String> uidl = new HashSet<>();
		uidl.add("a1");
		uidl.add("b2");
		s.setUIDL(uidl);
		s.setID(storage.createId(true));
		// Each createId call hands out a new id, so a second call never repeats the one just
		// assigned.
		assertNotEquals(s.getID(), storage.createId(true));
		// saveServer alone stores the entry; the inbound list is what makes the reloaded storage
		// find it, as the size check below shows.
		storage.getInboundServers().addElement(s.getID());
		storage.saveServer(s);
		storage.save();
		// Profile.doSave writes the profiles to disk; without it, the raw file read below would
		// not hold the saved server.
		Profile.doSave();

		String text = new String(Files.readAllBytes(file.toPath()), "ISO-8859-1");
		// The plain password must not appear in the file, so the round trip below shows that it is
		// encoded on save and decoded on load.
		assertFalse(text.contains("se cret"), text);

		ServerStorage again = new ServerStorage(AccountSettings.getInstance(file));
		assertEquals(1, again.getInboundServers().size());
		DriverState loaded = new DriverState();
		loaded.getHashtable().putAll(again.loadServer(s.getID()));
		assertEquals("se cret=1", loaded.getPassword());
		assertEquals(995, loaded.getPort());
		assertTrue(loaded.isSecure() && loaded.isPOP3());
		assertEquals(uidl, loaded.getUIDL());
		// The name is built from the driver type and the host, here "POP3" and "pop.example.test".
		assertEquals("POP3 - pop.example.test", loaded.getName());

		// With true, the drop also removes the id from the inbound list, as the last assertion
		// checks.
		again.dropServer(s.getID(), true);
		assertTrue(again.loadServer(s.getID()).isEmpty());
		assertTrue(again.getInboundServers().isEmpty());
	}

	@Test
	void convertOldAccountSettings() throws Exception {
		AccountSettings profile = AccountSettings.getInstance(dir.resolve("Account.Settings").toFile());
		profile.setPopServer("pop.example.test");
		profile.setPopUserID("alice");
		profile.setPopPassword("secret");
		profile.setPopPort(110);
		profile.setRetrDelete(false);
		profile.writeString("GeneralSettings", "SmtpServer", "smtp.example.test");
		profile.writeString("GeneralSettings", "SmtpAuthLogin", "true");
		profile.writeString("GeneralSettings", "SmtpAuthLoginUser", "alice");

		Convert121b.convertIncoming(profile);
		Convert121b.convertOutgoing(profile);

		ServerStorage storage = new ServerStorage(profile);
		Hashtable in = storage.loadServer((String) storage.getInboundServers().elementAt(0));
		assertEquals(POP3Driver.TYPE, in.get(DriverState.TYPE));
		assertEquals("secret", in.get(DriverState.PASSWORD));
		assertEquals("false", in.get("DeleteRetrievedMessages"));
		Hashtable out = storage.loadServer((String) storage.getOutboundServers().elementAt(0));
		assertEquals(AuthSMTPDriver.TYPE, out.get(DriverState.TYPE));
		assertEquals("smtp.example.test", out.get("Host"));
		// After conversion the old POP host key reads null and the first SMTP server key reads as
		// an empty string.
		assertNull(profile.getPopServer());
		assertEquals("", profile.getSmtpServer1());

		// Converted once: a second run adds nothing.
		Convert121b.convertIncoming(profile);
		Convert121b.convertOutgoing(profile);
		// A fresh ServerStorage reads the lists again from the profile, so the counts reflect what
		// the second conversion stored.
		storage = new ServerStorage(profile);
		assertEquals(1, storage.getInboundServers().size());
		assertEquals(1, storage.getOutboundServers().size());
	}
}
