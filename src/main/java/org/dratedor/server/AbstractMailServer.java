package org.dratedor.server;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.util.Hashtable;

/**
 * The older stored form of a mail server (before {@link DriverState}). Such objects are only
 * read back, from the "MailTargets" setting of old accounts, and {@link #convert(Hashtable)}
 * turns them into the settings table of the matching driver.
 */
abstract class AbstractMailServer implements Externalizable {

	/**
	 * Must stay unchanged, or Java serialization rejects the objects already stored in old
	 * accounts.
	 */
	static final long serialVersionUID = 2417359880744353530L;

	/**
	 * The older form of the server connection: host, port, credentials, timeout, attempts and,
	 * in the first stored version, the outgoing IP range.
	 */
	static class SC implements Serializable {

		/**
		 * The same rule holds for the stored connections.
		 */
		static final long serialVersionUID = -3059120843658815245L;

		private transient AbstractMailServer server;
		private boolean useAuthentication;
		private boolean incoming;
		private String host = "";
		private int port;
		private String user = "";
		private String password = "";
		private int timeout = 60;
		private int attempts = 1;
		private String ipRange;

		SC(AbstractMailServer server, int defaultPort, boolean useAuthentication, boolean incoming) {
			this.server = server;
			this.port = defaultPort;
			this.useAuthentication = useAuthentication;
			this.incoming = incoming;
		}

		/**
		 * Reads the stored fields: host and port, user and password when the server
		 * authenticates, timeout and attempts, and in version 1 the IP range of outgoing servers.
		 */
		void readExternal(ObjectInput in, int version) throws IOException {
			// The read order is the stored layout; changing it or any condition below misreads
			// every later field.
			host = in.readUTF();
			port = in.readInt();
			// User and password are in the stream only for servers that authenticate, so the flag
			// passed by the subclass must match the stored kind.
			if (useAuthentication) {
				user = in.readUTF();
				password = in.readUTF();
			}
			timeout = in.readInt();
			attempts = in.readInt();
			// Only the version 1 layout of an outgoing server has the IP range, after the
			// attempts.
			if (version == 1 && !incoming) {
				ipRange = in.readUTF();
			}
		}

		String getIpRangeFromVersion1() {
			return ipRange;
		}

		/**
		 * The IP range is not put into the table; callers get it through getIpRangeFromVersion1.
		 * Numbers are stored as strings.
		 */
		void convert(Hashtable h) {
			h.put("Host", host);
			h.put("Port", String.valueOf(port));
			if (useAuthentication) {
				h.put("User", user);
				h.put(DriverState.PASSWORD, password);
			}
			h.put("ConnectionTimeout", String.valueOf(timeout));
			h.put("Attempts", String.valueOf(attempts));
		}
	}

	/**
	 * Nothing is stored at this level; the subclasses read their own fields.
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
	}

	public void writeExternal(ObjectOutput out) throws IOException {
	}

	/**
	 * Puts the settings common to all older servers into the table; the subclasses add theirs
	 * and the "ServerType" of the driver that replaces them.
	 */
	void convert(Hashtable h) {
		h.put("DisableServer", "false");
	}
}
