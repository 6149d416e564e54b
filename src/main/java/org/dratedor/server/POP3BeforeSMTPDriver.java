package org.dratedor.server;

/**
 * SMTP Driver that uses a POP3 server for authentication.
 */
public class POP3BeforeSMTPDriver extends SMTPDriver
	{
	
	
	public static final String TYPE = "POP3BeforeSMTP";
	
	
	public POP3BeforeSMTPDriver()
		{
		super();
		}
	
	
	public POP3BeforeSMTPDriver(String server, int port, String user, String password)
		{
		super(server, port);
		state().setUser(user);
		state().setPassword(password);
		}
	
	
	protected ServerConnection makeServerConnection()
		{
		return new ServerConnection(this, true, false);
		}
		

	public String getDescription()
		{
		return TYPE;
		}

	
	/**
	 * A POP3 logon and logoff with the same host, credentials and security runs before the SMTP
	 * greeting. Logon failures are not reported here.
	 */
	protected boolean sayHello(String myname)
		{
		// With helper true, this session neither loads nor saves UIDL or message-count data.
		POP3Driver pop3 = new POP3Driver(state(), true);
		// The state's port is the SMTP one; the POP3 logon goes to the POP3 default port.
		pop3.state().setPort(state().isSecure() ? pop3.getDefaultPortSecure() : pop3.getDefaultPort());
		
		try	{
			pop3.logon();
			}
		catch (MailTransferException x)
			{ // throw exceptions away, caller will detect problems with next SMTP command
			}
		finally
			{
			// Logoff runs even when logon failed.
			pop3.logoff();
			}
		
		return super.sayHello(myname);
		}


	}
