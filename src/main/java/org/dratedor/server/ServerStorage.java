package org.dratedor.server;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.dratedor.util.AccountSettings;

/**
 * Keeps the server definitions of an account in its profile (Account.Settings). Each server
 * has its own section, named by its ID, holding every entry of its {@link DriverState} table; the
 * password is encoded as the profile encodes passwords. The section "Servers" lists the IDs of
 * the inbound and outbound servers in the order they are tried.
 */
public class ServerStorage {
	private static Logger log = Logger.getLogger(ServerStorage.class.getName());

	private static final String SERVERS = "Servers";
	private static final String INBOUND = "Inbound";
	private static final String OUTBOUND = "Outbound";
	/**
	 * A server's entries sit in the profile under keys beginning "ID<~>"; loadServer,
	 * removeSection and createId find them by that prefix.
	 */
	private static final String SEPARATOR = "<~>";

	private AccountSettings profile;
	private Vector inbound;
	private Vector outbound;
	/** IDs handed out by createId, so two servers added before saving differ. */
	private Vector issued = new Vector();

	public ServerStorage(AccountSettings profile) {
		this.profile = profile;
		inbound = readList(INBOUND);
		outbound = readList(OUTBOUND);
	}

	private Vector readList(String key) {
		Vector res = new Vector();
		// Empty or doubled commas yield no empty IDs; no stored list gives an empty one.
		StringTokenizer tok = new StringTokenizer(profile.readString(SERVERS, key, ""), ",");
		while (tok.hasMoreTokens()) {
			res.addElement(tok.nextToken());
		}
		return res;
	}

	private void writeList(String key, Vector ids) {
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < ids.size(); i++) {
			if (i > 0) {
				buf.append(',');
			}
			buf.append(ids.elementAt(i));
		}
		profile.writeString(SERVERS, key, buf.toString());
	}

	/** The IDs of the inbound servers; callers change this list in place. */
	public Vector getInboundServers() {
		return inbound;
	}

	/** The IDs of the outbound servers; callers change this list in place. */
	public Vector getOutboundServers() {
		return outbound;
	}

	/**
	 * The settings stored for the server, as a table of strings (empty if there are none).
	 */
	public Hashtable loadServer(String id) {
		Hashtable res = new Hashtable();
		// The separator belongs to the prefix, so "Inbound1" does not match the keys of
		// "Inbound10".
		String prefix = id + SEPARATOR;
		Enumeration keys = profile.keys();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			if (key.startsWith(prefix)) {
				String name = key.substring(prefix.length());
				String value = profile.getProperty(key);
				if (name.equals(DriverState.PASSWORD)) {
					// Only the password entry is decrypted; every other value is returned as
					// stored.
					value = profile.decrypt(value);
				}
				res.put(name, value);
			}
		}
		return res;
	}

	/**
	 * Replaces the stored settings of the server with the entries of the state.
	 */
	public void saveServer(DriverState state) {
		String id = state.getID();
		// The old section is cleared first, so keys removed from the table do not linger in the
		// profile.
		removeSection(id);
		Hashtable table = state.getHashtable();
		Enumeration keys = table.keys();
		while (keys.hasMoreElements()) {
			String key = keys.nextElement().toString();
			// Non-string values are stored as their text.
			String value = String.valueOf(table.get(key));
			if (key.equals(DriverState.PASSWORD)) {
				value = profile.encrypt(value);
			}
			profile.writeString(id, key, value);
		}
		profile.save();
		if (log.isDebugEnabled()) {
			log.debug("saveServer " + id + " " + state.getName());
		}
	}

	/**
	 * Removes the server's settings and its ID from the server lists.
	 *
	 * @param save also write the lists and queue the profile for saving
	 */
	public void dropServer(String id, boolean save) {
		removeSection(id);
		// removeElement drops only the first occurrence of the ID in each list.
		inbound.removeElement(id);
		outbound.removeElement(id);
		if (save) {
			save();
		}
	}

	private void removeSection(String id) {
		String prefix = id + SEPARATOR;
		// The keys are collected first and removed afterwards, so the profile is not changed while
		// its keys are enumerated.
		Vector drop = new Vector();
		Enumeration keys = profile.keys();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			if (key.startsWith(prefix)) {
				drop.addElement(key);
			}
		}
		for (int i = 0; i < drop.size(); i++) {
			profile.remove(drop.elementAt(i));
		}
	}

	/**
	 * A new ID that no listed or stored server uses, such as "Inbound3" or "Outbound1".
	 */
	public String createId(boolean inboundServer) {
		String base = inboundServer ? INBOUND : OUTBOUND;
		// The lowest free number is used: with Inbound1 and Inbound2 taken, the result is
		// Inbound3.
		for (int n = 1; ; n++) {
			String id = base + n;
			if (!inbound.contains(id) && !outbound.contains(id) && !issued.contains(id)
				&& profile.getProperty(id + SEPARATOR + DriverState.TYPE) == null) {
				issued.addElement(id);
				return id;
			}
		}
	}

	/** Writes both server lists and queues the profile for saving. */
	public void save() {
		writeList(INBOUND, inbound);
		writeList(OUTBOUND, outbound);
		profile.save();
	}
}
