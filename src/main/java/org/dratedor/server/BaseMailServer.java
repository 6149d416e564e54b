package org.dratedor.server;

import java.io.IOException;
import java.io.ObjectInput;
import java.util.Hashtable;

/**
 * Older stored form of a server reached over the network: a version number followed by the
 * fields of its connection ({@link AbstractMailServer.SC}).
 */
abstract class BaseMailServer extends AbstractMailServer {

	static final long serialVersionUID = -1306204471520592787L;

	private int version;

	private transient SC connection;

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// The version comes first in the stream and decides the layout of the connection fields
		// that follow.
		version = in.readInt();
		getServerConnection().readExternal(in, version);
	}

	/** The layout version read; 1 is the first layout, which kept the IP range in the connection. */
	int getSerializedVersion() {
		return version;
	}

	SC getServerConnection() {
		if (connection == null) {
			// The subclass's SC sets the default port and whether user, password and IP range are
			// read.
			connection = makeServerConnection();
		}
		return connection;
	}

	protected abstract SC makeServerConnection();

	void convert(Hashtable h) {
		// The common settings go in first, then the connection's.
		super.convert(h);
		getServerConnection().convert(h);
	}
}
