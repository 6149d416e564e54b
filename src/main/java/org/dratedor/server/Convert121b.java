/*
 * Reads the old single-key server settings of an account profile and writes them as DriverState
 * entries into a ServerStorage built on the same profile. convertIncoming makes at most one POP3
 * or IMAP4 entry and one pick-up directory entry. convertOutgoing takes the serialized MailTargets
 * servers first, falls back to the two SMTP keys, then adds the drop directory. Each entry goes
 * through add, which gives it a fresh ID, saves it and appends the ID to the list for its
 * direction. The lists are written with storage.save before the old keys are cleared.
 */
package org.dratedor.server;

import dalviro.mail.Imap4;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Base64;
import java.util.Hashtable;

import org.apache.log4j.Logger;
import org.dratedor.util.AccountSettings;

/**
 * Turns the server settings of accounts made by release 1.2.1b and before (one POP3 or IMAP4
 * server, up to two SMTP servers and the pick-up and drop directories, kept as single keys of the
 * account profile) into server entries of {@link ServerStorage}. An account is converted once:
 * only while it has no servers of that direction, and the old keys are removed afterwards.
 */
public class Convert121b {
	private static Logger log = Logger.getLogger(Convert121b.class.getName());

	/** MailStyle value of accounts that read their mail from an IMAP4 server. */
	private static final int MAILSTYLE_IMAP4 = 1;

	private Convert121b() {
	}

	public static void convertIncoming(AccountSettings profile) {
		if (profile == null) {
			return;
		}
		ServerStorage storage = new ServerStorage(profile);
		String host = profile.getPopServer();
		String ppoDir = profile.getPPOInbox();
		boolean hasServer = host != null && host.trim().length() > 0;
		// Stops when the account already has inbound servers, or when it has neither a server host
		// nor a pick-up directory; the && binds tighter than the ||.
		if (!storage.getInboundServers().isEmpty() || !hasServer && ppoDir.length() == 0) {
			return;
		}
		if (hasServer) {
			boolean imap = profile.getMailStyle() == MAILSTYLE_IMAP4;
			DriverState s = new DriverState();
			s.getHashtable().put(DriverState.TYPE, imap ? Imap4.TYPE : POP3Driver.TYPE);
			s.setHost(host.trim());
			int port = profile.getPopPort();
			s.setDefaultPort(imap ? 143 : 110);
			s.setDefaultPortSecure(imap ? 993 : 995);
			// A port of 110 with IMAP4 selected is taken as the POP3 default left in place and
			// becomes 143; any other port, say 1143, is kept as stored.
			s.setPort(imap && port == 110 ? 143 : port);
			s.setUser(profile.getPopUserID());
			s.setPassword(profile.getPopPassword());
			s.setConnectionTimeout(profile.getPopTimeout());
			if (imap) {
				s.setImapNewMailOnly(profile.isRetrieveNewOnly());
			} else {
				s.setNewMailOnly(profile.isRetrieveNewOnly());
			}
			s.setDeleteRetrievedMessages(profile.isRetrDelete());
			s.setUIDLEnabled(profile.isUIDLSupported());
			s.setReverseDownload(profile.isReverseRetrieval());
			// The notify size becomes whole kilobytes by integer division, so 51200 gives 50 and
			// 1500 gives 1; 0 is stored when the large-mail notice is off.
			s.setMaxKiloBytes(profile.isNotifyLarge() ? profile.getNotifySize() / 1024 : 0);
			s.setOldMessages(profile.getLastMessage());
			add(storage, s, true);
		}
		if (ppoDir.length() > 0) {
			DriverState s = new DriverState();
			s.getHashtable().put(DriverState.TYPE, PPOInDriver.TYPE);
			s.setDirectoryPath(ppoDir);
			s.setExtensions(profile.getPPOInExtensions());
			s.setActive(profile.isPPOInActive());
			add(storage, s, true);
		}
		// The old server and pick-up keys are cleared only after storage.save has written the new
		// entries.
		storage.save();
		profile.setPopServer(null);
		profile.setPPOInbox(null);
		log.info("Converted the incoming server settings to " + storage.getInboundServers());
	}

	public static void convertOutgoing(AccountSettings profile) {
		if (profile == null) {
			return;
		}
		ServerStorage storage = new ServerStorage(profile);
		if (!storage.getOutboundServers().isEmpty()) {
			return;
		}
		String targets = profile.getMailTargets();
		if (targets != null && targets.length() > 0) {
			convertTargets(storage, targets);
		}
		// The SMTP keys are used only when MailTargets gave no server and sending by SMTP is on;
		// addSmtp skips a blank host, so zero to two servers come out.
		if (storage.getOutboundServers().isEmpty() && profile.isSmtpSend()) {
			addSmtp(storage, profile.getSmtpServer1(), profile.getSmtpPort1(), profile.getSmtpTimeout(),
				profile.useSmtpAuthLogin(), profile.getSmtpAuthLoginUser());
			addSmtp(storage, profile.getSmtpServer2(), profile.getSmtpPort2(), profile.getSmtpTimeout(),
				profile.useSmtpAuthLogin2(), profile.getSmtpAuthLoginUser2());
		}
		String ppoDir = profile.getPPOOutbox();
		if (ppoDir.length() > 0) {
			DriverState s = new DriverState();
			s.getHashtable().put(DriverState.TYPE, PPOOutDriver.TYPE);
			s.setDirectoryPath(ppoDir);
			s.setActive(profile.isPPOOutActive());
			add(storage, s, false);
		}
		// The lists are saved and the old keys dropped only when some outgoing server was added;
		// otherwise the profile keeps its old outgoing keys.
		if (!storage.getOutboundServers().isEmpty()) {
			storage.save();
			profile.dropOldOutgoingSettings();
			profile.setMailTargets(null);
			log.info("Converted the outgoing server settings to " + storage.getOutboundServers());
		}
	}

	private static void addSmtp(ServerStorage storage, String host, int port, int timeout, boolean auth, String user) {
		if (host == null || host.trim().length() == 0) {
			return;
		}
		DriverState s = new DriverState();
		// For authenticating servers only the user is carried over; no password is set here.
		s.getHashtable().put(DriverState.TYPE, auth ? AuthSMTPDriver.TYPE : SMTPDriver.TYPE);
		s.setHost(host.trim());
		s.setPort(port);
		s.setDefaultPort(25);
		s.setDefaultPortSecure(465);
		s.setConnectionTimeout(timeout);
		if (auth) {
			s.setUser(user);
		}
		add(storage, s, false);
	}

	/**
	 * Reads the outgoing servers of the intermediate releases: Base64 text of a serialized
	 * sequence of server objects, each converted into a driver table.
	 */
	private static void convertTargets(ServerStorage storage, String targets) {
		try {
			// The MIME decoder accepts line breaks in the text; malformed Base64 raises
			// IllegalArgumentException, which is caught below.
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getMimeDecoder().decode(targets)));
			try {
				// The stream holds no count, so reading runs until EOFException; objects that are
				// not older servers are skipped.
				for (;;) {
					Object o = in.readObject();
					if (o instanceof AbstractMailServer) {
						DriverState s = new DriverState();
						Hashtable h = s.getHashtable();
						((AbstractMailServer) o).convert(h);
						add(storage, s, false);
					}
				}
			} catch (EOFException end) {
				// all servers read
			} finally {
				in.close();
			}
		} catch (IOException | ClassNotFoundException | IllegalArgumentException x) {
			log.error("Cannot convert the stored outgoing servers", x);
		}
	}

	private static void add(ServerStorage storage, DriverState s, boolean inbound) {
		// The ID is made for the given direction, and the entry is saved before its ID enters the
		// list.
		s.setID(storage.createId(inbound));
		storage.saveServer(s);
		(inbound ? storage.getInboundServers() : storage.getOutboundServers()).addElement(s.getID());
	}
}
