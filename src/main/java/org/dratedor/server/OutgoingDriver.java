/*
 * Base for outgoing mail drivers. It passes host and port up to BaseMailDriver and lets subclasses
 * test whether this machine lies inside the configured IP range, by matching its local addresses
 * against semicolon-separated prefixes. Its session-data hooks do nothing.
 */
package org.dratedor.server;

import java.net.InetAddress;

/**
 * Abstract class for outgoing mail drivers.
 * <p>
 * Outgoing mail is sent through different protocols, such as
 * {@link org.dratedor.server.SMTPDriver SMTP}, or
 * {@link org.dratedor.server.POP3BeforeSMTPDriver POP3Before SMTP}.
 */
public abstract class OutgoingDriver
	extends BaseMailDriver
	implements MessageListener
	{


	
	
	protected OutgoingDriver()
		{ super(); }
	
	
	protected OutgoingDriver(String host, int port)
		{
		super(host, port);
		}
	
	
	/**
	 * Resolves every address bound to the local host name and drops the literal 127.0.0.1. If the
	 * name cannot be resolved, the result is an empty array, not null.
	 */
	public static String[] getLocalIPAddresses()
		{
		java.util.Vector list = new java.util.Vector();

		try	{
			InetAddress[] addresses = InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());
			
			for (int i=0; i<addresses.length; ++i)
				{
				String addr = addresses[i].getHostAddress();

				if (!addr.equals("127.0.0.1")) // do not add loopback address 127.0.0.1
					list.addElement(addr);
				}
			}
		catch (java.net.UnknownHostException x)
			{
			}
		
		String[] res = new String[list.size()];
		list.copyInto(res);

		return res;
		}

	
	protected boolean withinIPRange()
		{
		String ipRange = state().getIPRange();
		
		if (ipRange != null && ipRange.length() > 0)
			{
			java.util.StringTokenizer tok = new java.util.StringTokenizer(ipRange, ";");
			
			String[] ipAddress = getLocalIPAddresses();
		
			while (tok.hasMoreTokens())
				{
				String range = tok.nextToken();
				
				for (int i=0; i<ipAddress.length; i++)
					{
					if (ipAddress[i].startsWith(range))
						{
						return true;
						}
					}
				}
			
			return false;
			}
		else
			return true;
		}


	public void loadSessionData(DriverState state)
		{
		}


	public void saveSessionData(DriverState state)
		{
		}
	
	
	}
