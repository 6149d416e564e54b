package org.dratedor.server;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Hashtable;

/**
 * Abstract class for outgoing mail servers.
 * <p>
 * Outgoing mail is sent through different protocols, such as
 * {@link org.dratedor.server.SMTPServer SMTP} or
 * {@link org.dratedor.server.POP3BeforeSMTPServer POP3Before SMTP}
 */
abstract class OutgoingServer extends BaseMailServer
	{
	
	
	//  Serialized attributes
	
	static final long serialVersionUID = -7677363102702034800L;


	
	
	private String ipRange = null;

	
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
		{
		super.readExternal(in);
		
		// Version 1 streams hold no range string, so it comes from the server connection. Later
		// versions read it here, after the base class fields.
		if (getSerializedVersion() == 1)
			ipRange = getServerConnection().getIpRangeFromVersion1();
		else
			ipRange = in.readUTF();
		}

	
	public void writeExternal(ObjectOutput out) throws IOException
		{
		}

	
	void convert(Hashtable table)
		{
		super.convert(table);
		
		// When no range is set, the table gets no "IPRange" key at all.
		if (ipRange != null)
			table.put("IPRange", ipRange);
		}

	}
