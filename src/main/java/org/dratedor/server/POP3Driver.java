/*
 * Fetches mail from a POP3 server over one socket. doLogon opens the streams, reads the greeting
 * and authenticates with APOP or USER/PASS. The inner inbox folder then issues STAT, LIST and, if
 * enabled, UIDL to build one lazy ServerMessage per message. getMessages walks those messages, and
 * each download sends RETR or TOP and hands the shared MimeInputStream to listeners in a
 * MessageEvent. Messages already read are tracked either as UIDL strings in readUidl or by the
 * counter lastMsg, and both are loaded and saved through the session-data hooks unless the driver
 * was built as a helper.
 */
package org.dratedor.server;

import dalviro.mailer.Headers;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.StringTokenizer;

import org.dratedor.gui.ProgressIndicator;
import org.dratedor.io.MimeInputStream;
import org.dratedor.util.Hex;
import org.dratedor.util.Numbers;
import org.dratedor.util.ResourceManager;
import org.dratedor.util.Sort;

/**
 * POP3 Driver.
 * <p>
 * POP3 provides access to a mailserver that can deliver and accept
 * incoming mail.
 */
public class POP3Driver extends RemoteInboundMailDriver
	{


	private static org.apache.log4j.Logger log = org.apache.log4j.Logger.getLogger(POP3Driver.class.getName());

	
	/** Type identifier for POP3 drivers */
	public  static final String TYPE = "POP3";


	private static final int HANDLE_UIDL = 1;

	/**
	 * When true, each raw LIST and UIDL line is logged.
	 */
	private boolean debug = false;
	
	// *****************************************************************************
	// This section contains transient attributes (not stored to configfile)
	//


	// Do not take any action with the server
	private static final int DONT = 0;
	// Retrieve the full message
	private static final int FULL = 1;
	// Do not retrieve the full message, inform the user it is too large
	private static final int TOOBIG = 2;
	
	private transient	ServerConnection conn;
	private transient	DataOutputStream sout;
	/**
	 * Shared by every command and every message download, so a message body must be read off it
	 * before the next command is sent.
	 */
	private transient	MimeInputStream sin;
	private transient	java.util.Hashtable hash;
	/**
	 * Set by the helper constructors; when true, the session-data hooks neither load nor save
	 * readUidl and lastMsg.
	 */
	private transient	boolean ignoreSettings;
	private transient   int messageCount;


	/**
	 * UIDL strings of messages already downloaded, used when the server answers UIDL.
	 */
	private transient	HashSet readUidl;
	/**
	 * Without UIDL, message numbers up to this count are treated as already downloaded.
	 */
	private transient	int lastMsg;

	private transient ServerFolder root;
	private transient ServerFolder inbox;
	
	
	/**
	 * The only folder that holds messages; the root folder above it always reports none.
	 */
	class Pop3Inbox extends ServerFolder
		{
		
		Pop3Inbox(ServerFolder parent)
			{
			super(parent, "INBOX");
			}
		
		
		public AbstractMailDriver getServer()
			{
			return POP3Driver.this;
			}


		/**
		 * The count is the first number after +OK in the STAT reply, so "+OK 3 1200" gives 3, and
		 * a reply without a number gives 0.
		 */
		public int getMessageCount()
			throws MailTransferException
			{
			int count = 0;
			
			try	{
				count = sendIntegerCommand("STAT");
				}
			catch (java.io.IOException x)
				{
				log.error("getMessageCount failed", x);
				
				getServer().setStatus(2);
				}
			
			return count;
			}

		
		
		public ServerMessage[] loadMessages()
			throws MailTransferException
			{

			try	{
				//Count/Size
				int count = getMessageCount();
				MessageInfo[] info = getMessageInfo(count);
				
				// UIDL runs after LIST because it attaches IDs to the entries LIST created.
				// msgUidl is null when UIDL is disabled or refused, and that switches read
				// tracking to lastMsg.
				String[] msgUidl = getUIDLs(count, info);
				
				if (state().isMessageSort() && (info.length > 0))
					{
					// Sorting comes after the IDs are attached, so each entry keeps its own
					// number, size and ID wherever it moves.
					Sort.sortArray(info, info[0]);
					
					if (log.isDebugEnabled())
						log.debug("Sorted the server message list");
					}
				
				ServerMessage[] res = new ServerMessage[count];
				// Events with action 4 and action 5 and no message bracket the building of the
				// list.
				sendEvent(null, 0, 0, 4);
				boolean reverse = state().isReverseDownload();
				
				for (int i=0; i<count; i++)
					{
					// With reverse download and count 3, res[0] takes info[2] and res[2] takes
					// info[0].
					final int messageIndex = reverse ? count - 1 - i : i;
					// The server's message number is captured here, so every command of this
					// message targets it whatever its position in res.
					final int messageNr = info[messageIndex].getNumber();
					final int msgSize = info[messageIndex].getSize();
					final String id = info[messageIndex].getID();
					
					res[i] = new ServerMessage(this, i+1)
						{
						public int getSize()
							throws java.io.IOException, MailTransferException
							{ return msgSize; }


						// Action 3 fetches the headers plus 50 body lines with TOP and never marks
						// the message read. Action 1 is a real download: it applies the size limit
						// and may delete the message or advance lastMsg. Any other action sends
						// RETR with no size check and only marks the message read.
						public void download(int action)
							throws java.io.IOException, MailTransferException
							{
							int downloadMode = FULL;
							String command;
							
							if (action == 3) // headers and top lines only
								command = "TOP " + messageNr + " 50";
							else
								{
								command = "RETR " + messageNr;
								
								if (action == 1) // real download
									downloadMode = getDownloadMode(this);
								}
							
							switch (downloadMode)
								{
								case DONT:
									break;
								
								// The message is not retrieved. Listeners get a warning built
								// around its headers, and it is marked read so that, under UIDL
								// tracking, it no longer counts as new.
								case TOOBIG:
									sendEvent(
										getTooLargeWarningStream(this, messageNr),
										messageNr, msgSize, 1);
									markAsRead(msgUidl, id);
									break;
									
								case FULL:
									// an empty messages makes no sense, delete it
									if (msgSize == 0)
										{
										// A zero-size message is removed with DELE without being
										// retrieved.
										delete();
										}
									else
										{
										if (sendBooleanCommand(command))
											{
											// Listeners read the body straight off the connection
											// stream, up to the dot boundary.
											sendEvent(sin,
												messageNr, msgSize, 1);
											
											// Only a real download can delete; otherwise the
											// message is marked read, and lastMsg grows only for
											// action 1.
											if (action == 1 && state().isDeleteRetrievedMessages())
												delete();
											else
												{
												if (action != 3)
													{
													markAsRead(msgUidl, id);
													
													if (action == 1)
														lastMsg++;
													}
												}
											}
										else 
											getServer().setStatus(6);
										}
									break;
								}
							}

						
						public void delete()
							throws java.io.IOException, MailTransferException
							{
							// After a successful DELE, the ID leaves readUidl and lastMsg shrinks
							// if this number was counted, so lastMsg 5 becomes 4 when message 3 is
							// deleted.
							if (sendBooleanCommand("DELE " + messageNr))
								{
								if (msgUidl != null)
									readUidl.remove(id);
								
								if (messageNr <= lastMsg)
									lastMsg--;
								
								setDeleted();
								}
							else
								getServer().setStatus(6);
							}

						
					    protected Headers loadHeaders()
					    	throws java.io.IOException, MailTransferException
							{
							// "TOP n 0" returns the headers only. A zero-size message skips the
							// command, sets status 6 and yields null.
							if ((msgSize > 0) && sendBooleanCommand("TOP " + messageNr + " 0"))
								{
								Headers h = new Headers();
								h.read(sin);
								// Consumes the blank line that closes the headers.
								sin.hasMoreParts(); // consume empty line at end of headers
								
								return h;
								}
							else
								getServer().setStatus(6);
								
							return null;
							}

					    
						// Without UIDL, a message is new when its number is above lastMsg; with
						// UIDL, it is new when its ID is not in readUidl.
						public boolean isNew()
							{
							if (msgUidl == null)
								{
								if (messageNr <= lastMsg)
									return false; // user already downloaded this message
								}
							else
								if (readUidl.contains(id))
									return false; // user already downloaded this message
							
							return true;
							}
							
						};
					}
							
				sendEvent(null, 0, 0, 5);
				
				return res;
				}
			catch (java.io.IOException x)
				{
				log.error("loadMessages failed", x);
				return new ServerMessage[0];
				}
			}
			

		/**
		 * Only UIDL tracking records the ID; without UIDL, only lastMsg in a real download records
		 * progress.
		 */
		private void markAsRead(String[] msgUidl, String id)
			{
			if (msgUidl != null)
				readUidl.add(id);
			}

		
		/**
		 * A null stream produces an event without a message, as used for the action 4 and 5
		 * markers.
		 */
		private void sendEvent(InputStream in, int msgNr, int len, int action)
			throws MailTransferException
			{
			MessageWrapper msg = null;
			
			if (in != null)
				{
				msg = new MessageWrapper(in);
				msg.setMessageNr(msgNr);
				msg.setLength(len);
				}
			
			MessageEvent evt = new MessageEvent(this, msg, action);
			sendMessageEvent(evt);
			}
		}
	

	private static final String[] optionText = {"retrieve.new.mail.only", "mail.supports.uidl", "revdown",
		"delete.retrieved.msgs", "apop.support", "sort.server.msgs"};


	/**
	 * Unlike the DriverState constructor below, this one leaves the secure flag at its default.
	 */
	public POP3Driver(String server, int port, String user, String pwd, boolean helper)
		{
		this();
		state().setHost(server);
		state().setPort(port);
		state().setUser(user);
		state().setPassword(pwd);
		ignoreSettings = helper;
		}


	/**
	 * Create POP3 driver using settings from another driver.
	 * 
	 * @param helper If true, ignore session data (PC sync, POP3 before SMTP),
	 * if false, restore session data (UIDL etc.)
	 */
	public POP3Driver(DriverState driverState, boolean helper)
		{
		// Copies the connection settings only; the UIDL and message counters stay untouched in the
		// other state.
		this();
		state().setHost(driverState.getHost());
		state().setPort(driverState.getPort());
		state().setUser(driverState.getUser());
		state().setPassword(driverState.getPassword());
		state().setSecure(driverState.getSecure());
		ignoreSettings = helper;
		}


	public POP3Driver()
		{
		// Empty placeholder parent that reports no messages, so the inbox created next is the only
		// source of mail.
		root = new ServerFolder(null, "")
			{
			public int getMessageCount() { return 0; }
			public ServerMessage[] loadMessages() { return new ServerMessage[0]; }
			public AbstractMailDriver getServer() { return POP3Driver.this; }
			};
			
		inbox = new Pop3Inbox(root);
		}


	protected ServerConnection makeServerConnection()
		{
		return new ServerConnection(this, true, true);
		}
		

	public String getDescription()
		{
		return TYPE;
		}

	
	public int getDefaultPort()
		{
		return 110;
		}
	

	public int getDefaultPortSecure()
		{
		return 995;
		}
	

	/**
	 * Resets the dot boundary so the reply and any listing are read up to their terminating line.
	 * The password is masked in the log, and the flush is needed because the output is buffered.
	 */
	private String sendRequest(String cmd)
		throws java.io.IOException
		{
		sin.setBoundary(".");
		
		if (cmd.startsWith("PASS "))
			log.warn("PASS *"); // do not log password
		else
			log.warn(cmd);
		
		sout.writeBytes(cmd);
		sout.writeBytes("\r\n");
		sout.flush();
		
		String res = getResponse();
		log.warn(res);
		
		return res;
		}

	
	int sendIntegerCommand(String cmd)
		throws java.io.IOException
		{
		String res = sendRequest(cmd);
		
		// A reply such as "-ERR", or "+OK" with no number, gives 0.
		if (res != null && res.charAt(0) == '+')
			{
			StringTokenizer tok = new StringTokenizer(res);
			tok.nextToken(); // skip +OK
			
			if (tok.hasMoreTokens())
				return Numbers.intValue(tok.nextToken());
			}
			
		return 0;
		}

	
	private boolean sendBooleanCommand(String cmd)
		throws java.io.IOException
		{
		String res = sendRequest(cmd);
		
		return res != null && res.startsWith("+OK");
		}

		
	private String getResponse()
		throws java.io.IOException
		{
		return sin.readLine();
		}
		


	/**
	 * A reply line "1 abc123" gives message 1 the ID "abc123" and adds "abc123" to the result.
	 * Lines with no space after their first character are skipped, and getResponse returning null
	 * ends the listing. If the number of IDs differs from the STAT count, status 5 is set.
	 * readUidl is reloaded from the state here.
	 */
	public String[] getUIDLs(int count, MessageInfo[] msgInfo)
		throws java.io.IOException, MailTransferException
		{
		if (state().isUIDLEnabled() && sendBooleanCommand("UIDL"))
			{
			readUidl = state().getUIDL();
			
			ArrayList listUidl = new ArrayList();
			
			while (true)
				{	
				String info = getResponse();
				
				if(info == null)
					break; // end of list

				if (debug)
					log.info(info);
				
				int spaceOffset = info.indexOf(' ');
				
				if (spaceOffset > 0)
					{
					MessageInfo.updateID(msgInfo, Numbers.intValue(info.substring(0, spaceOffset).trim()), info.substring(spaceOffset + 1).trim());
					listUidl.add(info.substring(spaceOffset + 1).trim());
					}
				}
		
			if (listUidl.size() != count)
				setStatus(5);
			
			String[] newUidl = new String[listUidl.size()];
			
			return (String[]) listUidl.toArray(newUidl);
			}
	
		return null; // UIDL not supported
		}


	/**
	 * Each LIST line becomes one MessageInfo. Lines beyond count are dropped and missing lines
	 * leave null slots; either mismatch sets status 5.
	 */
	public MessageInfo[] getMessageInfo(int count)
		throws java.io.IOException, MailTransferException
		{
		boolean ok = sendBooleanCommand("LIST");
		
		if (!ok)
			setStatus(5);

		MessageInfo[] res = new MessageInfo[count];
		int i = 0;
		
		while (true)
			{	
			String info = getResponse();
			
			if(info == null)
				break; // end of list

			if (debug)
				log.info(info);
			
			if (i < res.length)
				res[i] = new MessageInfo(info);
			
			i++;
			}

		if (res.length != i)
			setStatus(5);
	
		return res;
		}


	/**
	 * A greeting that does not start with '+' fails the logon. APOP needs a timestamp with '<'
	 * after the first four characters, followed by '@' and then '>'.
	 */
	public void doLogon()
	    throws MailTransferException
		{
		if (conn == null)
			conn = getServerConnection();
	
		Socket socket = conn.getConnection();
		
		if (socket == null)
			setStatus(1); 
			
		String welcome = "-";
		
		try	{
			sout = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream(), 256));
			sin = new MimeInputStream(socket.getInputStream(), ".", true);
			
			welcome = getResponse();
			log.warn(welcome);
			}
		catch (java.io.IOException x)
			{
			log.error("doLogon failed", x);
			setStatus(2);
			}
			

		try	{
			boolean logonFailed = false;
			
			if (welcome != null && welcome.startsWith("+"))
				{
				// APOP to support Authentication of mail servers
				int pos1 = welcome.indexOf("<");
				int pos2 = welcome.indexOf("@");
				int pos3 = welcome.indexOf(">");
	
				if (state().isAPOPSupport())
					{
					if (pos1 > 3 && pos2 > pos1 && pos3 > pos2)
						{
						// For the timestamp "<123.456@host>" and password "pw", the digest is
						// taken over "<123.456@host>pw".
						String hash = apop(welcome.substring(pos1, pos3 + 1) + state().getPassword());
								
						if (hash == null || !sendBooleanCommand("APOP " + state().getUser() + " " + hash))
							logonFailed = true;
						}
					else
						setStatus(11); // APOP required, but no timestamp
					}
				else if (!sendBooleanCommand("USER " + state().getUser()) || !sendBooleanCommand("PASS " + state().getPassword()))
					logonFailed = true;
				}
			else
				logonFailed = true;
				
				
			if (logonFailed)
				setStatus(1); 
			}
		catch (java.io.IOException x)
			{
			log.error("doLogon failed", x);
			setStatus(2);
			}
			
		setStatus(0);
		}


	public void doLogoff()
		{
		// The fields are cleared at the end, so a second call does nothing and the next logon asks
		// for a new connection.
		if (sin == null || sout == null)
			return; // logoff was already done
		
		// QUIT and close failures are ignored so that the connection is still released.
		try	{ sendBooleanCommand("QUIT"); }
		catch (java.io.IOException x) { }
		
		try	{ sin.close(); }
		catch (java.io.IOException x) { }
		
		try	{ sout.close(); }
		catch (java.io.IOException x) { }
		
		conn.close();
		conn = null;
		sout = null;
		sin = null;
		}
	

	private InputStream getMessageStream(int msg)
		{
		return sin;
		}
	

	/**
	 * A limit of 0 or less means no limit. Integer division rounds down: 2,100,000 bytes is 2050
	 * KB, which exceeds a limit of 2000, while 2,048,999 bytes is still 2000 KB and is retrieved
	 * fully.
	 */
	private int getDownloadMode(ServerMessage msg)
		throws java.io.IOException, MailTransferException
		{
		int maxKiloBytes = state().getMaxKiloBytes();
	
		if (maxKiloBytes > 0)
			{
			int messageSize = msg.getSize();
	
			if ((messageSize / 1024) > maxKiloBytes)
				{
				return TOOBIG;
				}
			}
		
		return FULL;
		}


	/**
	 * Joins a header text, the message headers returned by "TOP n 0" on the shared stream, and the
	 * warning text into one stream. The headers are read lazily as that stream is consumed.
	 */
	private InputStream getTooLargeWarningStream(ServerMessage msg, int msgnr)
	    throws java.io.IOException, MailTransferException
		{
		ResourceManager rm = ResourceManager.current();
		
		if (sendBooleanCommand("TOP " + msgnr + " 0"))
			{
			int msgSize = msg.getSize();
			int maxKiloBytes = state().getMaxKiloBytes();
			
			String warning =
				rm.getString("max.size.msgh1")
				+ rm.getString("max.size.msg1") + msgSize + rm.getString("max.size.msg2") + (maxKiloBytes * 1024) + rm.getString("max.size.msg3")
				+ rm.getString("max.size.msgh2")
				+ rm.getString("max.size.msg4") + msgSize + rm.getString("max.size.msg5") + (maxKiloBytes * 1024) + rm.getString("max.size.msg6")
				+ rm.getString("max.size.msgh3");
			
			java.util.Vector parts =  new java.util.Vector(3);
			parts.addElement(new java.io.StringBufferInputStream(rm.getString("max.size.hdr")));
			parts.addElement(sin);
			parts.addElement(new java.io.StringBufferInputStream(warning));
		
			return new java.io.SequenceInputStream(parts.elements());
			}
	
		setStatus(6);
		
		return null;
		}


	public ServerFolder getRoot()
		{
		return root;
		}
		
		
	/**
	 * A message is downloaded only if it is not deleted, is new or new-mail-only is off, and
	 * accept approves it. A MailMapException skips just that message, an IOException ends the
	 * loop, and the inbox is closed in every case.
	 */
	public void getMessages(int action, ProgressIndicator progress)
	    throws MailTransferException
		{
		ServerMessage[] msg = inbox.getMessages();
		
		try	{
			for (int i=0; i<msg.length; i++)
				{
				try	{
					if (!msg[i].isDeleted())
						{
						boolean download = false;
						
						if (!state().isNewMailOnly() || msg[i].isNew())
							download = true;
							
						if (download && !accept(msg[i]))
						    download = false;
						
						if (download)
							msg[i].download(action);
						}
					}
				catch (MailMapException x)
					{ // do not forward exceptions for messages with a mapped header
					}
				}
			}
		catch (java.io.IOException x)
			{
			log.error("getMessages failed", x);
			setStatus(2);
			}
		finally
			{
			inbox.close();
			}
		}
		
		
	/**
	 * The MD5 digest of the timestamp-and-password string is taken over its bytes in the platform
	 * default charset and hex-encoded. If MD5 is unavailable, null is returned and the logon
	 * fails.
	 */
	private String apop(String tspw)
		{
		try	{
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] hash = digest.digest(tspw.getBytes());
			
			return Hex.toString(hash);
			}
		catch (java.security.NoSuchAlgorithmException x)
			{
			return null;
			}
		}
		
		
	public void setDebug(boolean enabled)
		{
		debug = enabled;
		}
			
			
	/**
	 * Helper drivers skip this, so a helper logon does not overwrite or reuse the stored read
	 * state.
	 */
	public void loadSessionData(DriverState state)
		{
		if (!ignoreSettings)
			{
			readUidl = state.getUIDL();
			lastMsg = state.getOldMessages();
			}
		}


	public void saveSessionData(DriverState state)
		{
		if (!ignoreSettings)
			{
			state.setUIDL(readUidl);
			state.setOldMessages(lastMsg);
			}
		}


	}
