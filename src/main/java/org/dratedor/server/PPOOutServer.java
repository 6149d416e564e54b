/*
 * Holds directory settings for outgoing file delivery. readExternal reads a path stored with '/'
 * separators and an active flag; convert writes both back with '/' separators under the
 * PPOOutDriver keys, tagged with its type.
 */
package org.dratedor.server;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Hashtable;

class PPOOutServer
	extends AbstractMailServer
{

	static final long serialVersionUID = 3193150257006405302L;

	private File directory;

	private boolean active;

	public PPOOutServer() {
	}

	public void readExternal(ObjectInput in)
		throws IOException, ClassNotFoundException
	{
		directory = new File(in.readUTF().replace('/', File.separatorChar));
		active = in.readBoolean();
	}

	public void writeExternal(ObjectOutput out)
		throws IOException
	{
	}

	void convert(Hashtable h) {
		super.convert(h);
		// Stored with '/' so that the same setting reads back correctly on platforms with another
		// separator.
		h.put(PPOOutDriver.DIRECTORY, directory.getPath().replace(File.separatorChar, '/'));
		h.put(PPOOutDriver.ACTIVE, active ? "true" : "false");
		h.put("ServerType", PPOOutDriver.TYPE);
	}

}
