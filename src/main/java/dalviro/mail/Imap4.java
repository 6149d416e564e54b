package dalviro.mail;

import java.awt.Label;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.Socket;
import java.util.HashSet;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.dratedor.gui.ProgressIndicator;
import org.dratedor.server.DriverState;
import org.dratedor.server.MailMapException;
import org.dratedor.server.MailTransferException;
import org.dratedor.server.RemoteInboundMailDriver;
import org.dratedor.server.ServerConnection;
import org.dratedor.server.ServerFolder;
import org.dratedor.server.ServerMessage;
import org.dratedor.util.Numbers;
import org.dratedor.util.Util;

/**
 * This is the Imap4 driver.  That is to say that this class provides implementations
 * of all the methods that Imap4 requires as well as private methods needed for 
 * internal operations.
 */
public class Imap4 extends RemoteInboundMailDriver
{
	/**
	 * Shared by every driver instance, so log lines from separate sessions are interleaved in one
	 * logger.
	 */
	private static Logger log = Logger.getLogger(Imap4.class.getName());
	/**
	 * A TYPE name for this driver.
	 */
	public static final String TYPE = "IMAP4";
	/**
	 * The buffer size used to receive data from the server.
	 */
	private static final int bufsize = 2048;
	
	/**
	 * If true, the session data is not loaded/retained for this session.
	 * This ensures that old data saved to disk is ignored and that new data
	 * is NOT saved to disk.
	 */
	private transient boolean ignoreSettings;
	
	/***************************************************************************
	 * This inner class is used to monitor input from the server.
	 **************************************************************************/
	class Imap4ResponseThread extends Thread
	{
		/**
		 * Non-zero only while a FETCH that reported an RFC822.SIZE is still in progress; zero
		 * means no size has been seen yet.
		 */
		private int bytes; // remaining number of bytes to be received.
		/**
		 * Counts received characters plus two per line for the stripped CRLF, so it can be
		 * compared with bytes.
		 */
		private int done; // number of bytes received
		private volatile boolean quit;
		
		/**
		 * Constructor for this thread.
		 */
		Imap4ResponseThread()
		{
			super("IMAP4 response");
		}
		/**
		 * Run method of the thread.  Reads data from the buffer and processes it.
		 */
		public void run()
		{
			// The priority is set explicitly so this thread does not inherit a lower or higher one
			// from the thread that started it.
			this.setPriority(Thread.NORM_PRIORITY);
			// A null reader means the socket stream could not be obtained, and the thread ends at
			// once without ever setting quit.
			BufferedReader in = setupIn();
			if(in != null)
			{
				// Set when the last read timed out, so the next data can be checked for a server
				// farewell.
				boolean timeout = false;
				int buflen = 0;
				char[] buffer = new char[bufsize];
				StringBuffer sb = new StringBuffer(buffer.length);
				do
				{
					buflen = 0;
					try
					{
						buflen = in.read(buffer, 0, buffer.length);
						// A read of -1 is end of stream, so the server has closed the connection.
						if(buflen == -1)
						{
							setText("Lost IMAP4 server connection.");
						}
						else if(timeout && buflen > 0)
						{
							String response = new String(buffer, 0, buflen);
							if(response.startsWith("* BYE"))
							{
								log.warn(response);
								setText("IMAP4 server connection timed out.");
								// Forcing -1 makes the code below quit the loop exactly as if the
								// stream had ended.
								buflen = -1;
							}
						}
						timeout = false;
					}
					catch(InterruptedIOException ie)
					{
						// The read timed out with nothing to return; buflen stays 0, so the loop
						// sleeps and reads again.
						timeout = true;
						if (log.isDebugEnabled ())
						{
							log.debug ("Imap4ResponseThread timeout");
						}
					}
					catch(IOException e)
					{
						if(!quit)
						{
							log.error("Imap4ResponseThread error (1)", e);
							quit();
						}
					}
					// Partial data is appended to what was left over, and examineText hands back
					// only the unfinished tail.
					if(buflen > 0)
					{
						sb = examineText(sb.append(buffer, 0, buflen));
					}
					else if(buflen == -1)
					{
						quit();
					}
					else if(!quit)
					{
						Util.Sleep(500);
					}
				}
				while(!quit);
				try
				{
					// Closing the reader also closes the socket input stream underneath it.
					in.close();
				}
				catch(IOException e)
				{
					log.error("Imap4ResponseThread error (2)", e);
				}
			}
		}
		/**
		 * This method terminates this thread.  This exercise is a little challenging
		 * because of the blocking that could occur but is controlled by a time out.
		 */
		public void quit()
		{
			forceOpenFoldersClosed(root);
			quit = true;
			// The interrupt wakes the thread if it is sleeping between reads.
			interrupt();
		}
		/**
		 * Sets up the buffered reader that this class uses to receive input from the
		 * server.
		 */
		private BufferedReader setupIn()
		{
			BufferedReader in = null;
			try
			{
				// ISO-8859-1 keeps every byte as one char, so fetched message text is not altered.
				in = new BufferedReader(new InputStreamReader
										(socket.getInputStream(), "ISO-8859-1"), bufsize);
			}
			catch(IOException e)
			{
				log.error("setuIn error", e);
			}
			return in;
		}
		/**
		 * This method receives a buffer, processes every complete line in it and
		 * returns a buffer holding the remaining partial line.
		 */
		private StringBuffer examineText(StringBuffer sb)
		{
			String text = sb.toString();
			String line = null;
			int start = 0;
			int spot = text.indexOf("\r\n");
			// With no CRLF present, the same buffer is returned unchanged and keeps growing until
			// a line completes.
			if(spot >= 0)
			{
				while(spot >= 0)
				{
					line = text.substring(start, spot);
					if(!commandText(line))
					{
						hostCmds.addElement(line);
					}
					start = spot + 2;
					spot = text.indexOf("\r\n", start);
				}
				sb = null;
				sb = new StringBuffer(text.substring(start));
			}
			return sb;
		}

		/***********************************************************************
		 * This private method takes command text received from the host and 
		 * offers it to a valid open command for processing.  If the command
		 * is not one that was expected, a return code of false is generated
		 * to indicate this condition.
		 * @param line Line received from the host.
		 * @return true is returned if a command's response or a command request
		 * is examined as part of this processing.
		 **********************************************************************/
		private boolean commandText(String line)
		{
			boolean ret_code = true;
			if(openCmds.size() > 0)
			{
				Imap4Cmd cmd = (Imap4Cmd)openCmds.elementAt(0);
				setDebugText(line, false, cmd.getLog());
				cmd.add(line);
				// When the tagged completion line closes the command, it leaves the queue, and any
				// size tracking for a message download is reset.
				if(cmd.getStatus() == Imap4Cmd.CLOSED)
				{
					openCmds.removeElementAt(0);
					// Completion lines are logged here only when setDebugText has not already
					// logged them for this command.
					if(!debug && !cmd.getLog())
					{
						log.warn(line);
					}
					if(bytes > 0)
					{
						if(indicator != null)
						{
							indicator.setMessageDone();
						}
						bytes = 0;
					}
				}
				else if(bytes == 0)
				{
					int pos = line.indexOf("RFC822.SIZE");
					// The test is pos > 0, so a line that begins with RFC822.SIZE is ignored. The
					// delimiters are returned as tokens, which is why single spaces are skipped.
					if(pos > 0)
					{
						StringTokenizer tok = new StringTokenizer(line, "([{ }])", true);
						int flag = -1;
						while(tok.hasMoreTokens() && flag < 0)
						{
							String token = tok.nextToken();
							switch(flag)
							{
								// State -1 looks for the RFC822.SIZE keyword.
								case -1:
									if(token.equals("RFC822.SIZE"))
									{
										flag = -2;
									}
									break;
								// State -2 takes the first token after the keyword that is not a
								// space as the size. Setting state 0 ends the scan.
								case -2:
									if(!token.equals(" "))
									{
										bytes = Numbers.intValue(token);
										if(indicator != null)
										{
											indicator.setMessageSize(bytes);
										}
										done = 0;
										flag = 0;
									}
									break;
								default:
									break;
							}
						}
					}
				}
				else
				{
					done += line.length() + 2;
					if(indicator != null)
					{
						indicator.setBytesDone(done);
					}
				}
			}
			else
			{
				setDebugText(line, false, false);
				ret_code = false;
			}
			return ret_code;
		}

		//*********************************************************************
	}
	//*************************************************************************

	/**
	 * This Constructor is provided for use in creating a default Imap4.  This 
	 * Imap4 is
	 * generally used during the transfer process and provides the methods
	 * for that activity.
	 */
	public Imap4(String server, int port, String user, String pwd)
	{
		this();
		state().setHost(server);
		state().setPort(port);
		state().setUser(user);
		state().setPassword(pwd);
	}
	/**
	 * This is the basic constructor for this class.
	 */

	public Imap4 ()
	{
		super ();
	}
	
	/***************************************************************************
	 * This method is called to instantiate the subclass appropriate
	 * connection object for use in communicating with the remote
	 * server entity.
	 *
	 * @return an instance of a {@link ServerConnection} appropriate
	 * for this driver.
	 **************************************************************************/

	@Override
	protected ServerConnection makeServerConnection ()
	{
		return new ServerConnection(this,true,true);
	}

	/***************************************************************************
	 * Returns a description of this object.
	 * @return String
	 **************************************************************************/

	@Override
	public String getDescription()
	{
		return "IMAP4";
	}
	/***************************************************************************
	 * Sets the debug mode of this driver.  In debug mode the session traffic
	 * is sent to the user.  The debug level is set before the session is 
	 * initiated.
	 * @param debug  If true then debug mode will be activated.
	 **************************************************************************/

	@Override
	public void setDebug(boolean debug)
	{
		this.debug = debug;
	}
	/***************************************************************************
	 * Sets the progress indicator for this driver.
	 * @param indicator  provides cues as to operations that are being
	 * performed for the IMAP4 client.
	 **************************************************************************/
	public void setProgressIndicator(ProgressIndicator indicator)
	{
		this.indicator = indicator;
	}
	/***************************************************************************
	 * Returns the progress indicator if it was installed previously.
	 * @return The {@link ProgressIndicator} set for this driver.
	 **************************************************************************/
	public ProgressIndicator getProgressIndicator()
	{
		return indicator;
	}
	/***************************************************************************
	 * Sets the debug mode of this class to true.  When the driver is in debug
	 * mode all traffic with the server is sent to the user.
	 * @param debugFile  File object indicating the name of the file to 
	 * write traffic transactions to.  If this value is null, the traffic 
	 * is directed to the log.
	 **************************************************************************/
	public void setDebugFile(File debugFile)
	{
		this.debugFile = debugFile;
		debug = true;
	}

	/***************************************************************************
	 * Sets the label that messages are sent to as the IMAP4 operations are 
	 * carried out.
	 * @param label  Label object to receive the IMAP4 messages.
	 **************************************************************************/
	@Override
	public void setLabel(Label label)
	{
		this.label = label;
	}
	/**
	 * Private method used to set the Socket object for use in this class.
	 * @param socket  Sets the Socket that is passed into this class when
	 * the IMAP4 operations are performed.
	 */
	private void setSocket(Socket socket)
	{
		this.socket = socket;
	}
	/**
	 * Provides the socket object associated with this class.
	 */
	public Socket getSocket()
	{
		return socket;
	}
	/***************************************************************************
	 * Returns the number of seconds that are to pass before an IMAP operation
	 * is terminated.
	 * @return the number of allotted seconds for IMAP transactions as an int.
	 **************************************************************************/
	public static final int getIdleTime()
	{
		return idleTime;
	}
	/***************************************************************************
	 * Returns the debug mode for this driver.
	 * @return true if debug mode has been actived for this driver, false if
	 * debug mode has not been actived.
	 **************************************************************************/
	private boolean getDebug()
	{
		return debug;
	}
	
	/***************************************************************************
	 * This method returns the text label that is assigned to this driver.
	 * @return Label object representing this driver's text label.
	 **************************************************************************/
	private Label getLabel()
	{
		return label;
	}
	/***************************************************************************
	 * This method sets the text label that this driver uses to provide feedback
	 * to the using customer.
	 * @param text  Text that is to be set to the label.
	 **************************************************************************/
	public void setText(String text)
	{
		if (label != null)
		{
			label.setText(text);
		}
	}
	/***************************************************************************
	 * This method's function is to create something like the following:
	 *			J00001 LOGIN "mail"
	 * For LOGIN commands the quoted password is replaced by " *" to mask
	 * it.
	 **************************************************************************/
	public void setDebugText (String text, boolean isCommand, boolean logResponse)
	{
		String logText;
		if ((isCommand) &&
			(text.indexOf ("LOGIN") >= 0) &&
			(text.indexOf ("AUTHENTICATE") < 0))
		{
			logText = text.substring (0, text.indexOf ("\" \"") + 1) + " *";
		}
		else
		{
			logText = text;
		}

		// In debug mode, all traffic is written. Otherwise only commands and the responses of
		// commands marked for logging are written, as warnings.
		if (debug)
		{
			if (debugFile != null)
			{
				// The file is opened in append mode and closed again for every line. Each entry
				// therefore begins with a newline and survives a crash between lines.
				Imap4FileWriter in = new Imap4FileWriter();
				if(in.openAppend(debugFile))
				{
					in.charOut ('\n');
					in.lineOut (logText);
					in.close();
				}
			}
			else
			{
				log.info (logText);
			}
		}
		else if (isCommand)
		{
			log.warn (logText);
		}
		else if (logResponse)
		{
			log.warn (logText);
		}
	}

	
	/**
	 * When ignoreSettings is set, readUidl is not filled from state here, so earlier saved UIDLs
	 * have no effect.
	 */
	@Override
	public void loadSessionData (DriverState state)
	{
		if(!ignoreSettings)
		{
			readUidl = state.getUIDL();
		}
	}
	
	/**
	 * If Imap4Logon refuses to proceed, this returns normally without connecting and without
	 * throwing.
	 */
	@Override
	public void doLogon ()
	throws org.dratedor.server.MailTransferException
	{
		try
		{
			Imap4Logon logon = new Imap4Logon(this);
			if(logon.canProceed())
			{
				log.warn("Attempting to establish the IMAP4 socket " + 
				"connection.");
				socket = getServerConnection().getConnection();
				if(socket != null)
				{
					String message = "Connect attempt successful.  Connected to ["+
						socket.getInetAddress().toString() + "].";
					setDebugText(message, false, false);
					// The reader must be running before the first command is sent, because
					// issueCmd returns a closed, unsent command when no live reader exists.
					startResponseThread();
					// CAPABILITY is sent first so that logon knows whether AUTH with LOGIN is
					// offered.
					Imap4Cmd cmd = issueCmd("CAPABILITY", true);
					cmd.getResult();
					if(logon.logonToServer(hasCapsAuthLogin(cmd.get())))
					{
						fetchSeparator();
					}
					else
					{
						// On a failed logon the reader and socket are torn down before the error
						// reaches the caller, so no half-open session is left.
						closeResponseThread();
						throw new Imap4Exception("Logon attempt failed.");
					}
				}
				else
				{
					throw new Imap4Exception("Connect attempt failed.");
				}
			}
		}
		catch(Imap4Exception x)
		{
			log.error("doLogon failed", x);
			// Every Imap4Exception is reported to the caller as one MailTransferException, and the
			// specific message goes only to the log.
			throw new MailTransferException("logon failed",
			this, 1);
		}
	}

	/**
	 * True only when a response line has AUTH after its first character and LOGIN after that AUTH,
	 * for example "* CAPABILITY IMAP4rev1 AUTH=LOGIN".
	 */
	private static boolean hasCapsAuthLogin(Vector caps)
	{
		for (int i = 0; i < caps.size (); i++)
		{
			String resp = (String)caps.elementAt (i);
			int x = resp.indexOf ("AUTH");
			if (x > 0)
			{
				if (resp.indexOf ("LOGIN") > x)
				{
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Folders are closed normally first, while the reader is still alive to receive their replies.
	 * The socket is closed only after LOGOUT has been sent.
	 */
	@Override
	public void doLogoff ()
	{
		setText ("Closing server connection...");
		closeOpenFolders(root);
		// A LOGOUT that fails or times out does not stop the shutdown.
		issueCmd("LOGOUT");
		closeResponseThread();
	}
	/**
	 * This is a list of options that can be installed into this driver.
	 */
	private static final String[] optionText = 
	{
		"use.noop",
		"retrieve.new.mail.only",
		"delete.retrieved.msgs",
	};
	/**
	 * This set is used to contain the UIDLs of the messages already
	 * loaded. If this information was previously retrieved, it should be
	 * stored in this object prior to executing the getMessages call.
	 */
	public transient HashSet readUidl;
	/**
	 * This is used when a command is issued without being connected to a 
	 * reader.
	 */
	private static final String imap4CmdNotConnect =
		"IMAP4 Command issued while not connected.";
	/**
	 * The port to connect to IMAP on
	 */
	private static final int IMAP4_PORT = 143;
	/**
	 * The port to securely connect to IMAP on
	 */
	private static final int IMAP4_PORT_SSL = 993;
	/**
	 * The number of seconds that are to pass before an IMAP operation is 
	 * terminated.
	 */
	private static int idleTime = 60;
	/**
	 * Vector of command objects that have been issued but have not yet received
	 * a response.
	 */
	private Vector openCmds = new Vector ();
	/**
	 * Lines received from the host that did not belong to an open command.
	 */
	private Vector hostCmds = new Vector ();
	/**
	 * Instance of the thread that monitors the host response
	 */
	private Imap4ResponseThread respThread;
	/**
	 * Indicates whether or not we're in debugging mode.
	 */
	private boolean debug;
	/**
	 * The boolean is set to true if each command is to be followed by a NOOP command
	 */
	private boolean noop;
	/**
	 * Receives the session dump.
	 */
	private File debugFile;
	/**
	 * This label is used to display messages to the user as we process the
	 * IMAP4 steps on the server.
	 */
	private Label label;
	/**
	 * Socket used in the IMAP4 operations.
	 */
	private Socket socket;
	/**
	 * The separator used on this server.
	 */
	private String separator;
	/**
	 * The command index used to generate command IDs.
	 */
	private int cmdIndex;
	/**
	 * This is the entry point to the interesting part of the message structure.
	 */
	private Imap4Folder root = new Imap4Folder(this, null);
	/**
	 * Optional progress indicator
	 */
	private ProgressIndicator indicator;
	
	/***************************************************************************
	 * Returns the separator used to demark the root folder.
	 * @return the separator string as a String object.  This is only set after
	 * the separator has been fetched from the server during logon.
	 **************************************************************************/
	public String getSeparator()
	{
		return separator;
	}
	/***************************************************************************
	 * Request the server to send the hierarchy separator if one has not yet been
	 * loaded.  A list of children is passed back here but not used.
	 * @return String containing the separator string.
	 * @throws Imap4Exception if the LIST attempt
	 * does not complete normally.
	 **************************************************************************/
	private String fetchSeparator()
	throws Imap4Exception
	{
		if(separator == null)
		{
			setText("Retrieving separator...");
			Imap4Cmd cmd = issueCmd("LIST \"\" \"\"");
			if(cmd.getResult() == Imap4Cmd.OK)
			{
				String text = cmd.get(0);
				/*
					Here's what we expect:
						* LIST (\Noselect) "/" ""
					or
						* LIST (\Noselect) nil ""
				*/
				int spot = text.toLowerCase().indexOf("nil");
				if(spot < 0)
				{
					// The search requires the quote to come after position 0, which holds for any
					// untagged LIST line.
					spot = text.indexOf('"');
					if(spot > 0)
					{
						text = text.substring(spot + 1).trim();
						spot = text.indexOf('"');
						if(spot > 0)
						{
							text = text.substring(0, spot);
						}
						separator = text;
					}
				}
			}
			else
			{
				throw new Imap4Exception(cmd.getResponse());
			}
		}
		return separator;
	}
	/***************************************************************************
	 * Requests the LSUB be fetched from the server for the indicated root.  
	 * @param parms  Contains an array of reference names that will be used
	 * to compose the request to fetch the subscribed folder names.
	 * @return An instance of the Imap4Cmd object that describes the extant
	 * command.  SHOULD RECEIVE OK AS A RESULT ON RETURN FROM THIS METHOD or
	 * else an Imap4Exception will be thrown and should be handled from here.
	 * @throws Imap4Exception if the LSUB attempt
	 * does not complete normally.
	 **************************************************************************/
	private Imap4Cmd lsub(String[] parms)
	throws Imap4Exception
	{
		Imap4Cmd cmd = null;
		if((parms != null) && parms.length > 0)
		{
			setText("Getting subscribed...");
			StringBuffer sb = new StringBuffer(1024);
			String sep = "LSUB ";
			for(int i = 0; i < parms.length; i++)
			{
				sb.append(sep).append('"').append(parms[i]).append('"');
				sep = ",";
			}
			cmd = issueCmd(sb.toString());
			if(cmd.getResult() == Imap4Cmd.OK)
			{
				setText("LSUB completed successfully.");
			}
			else
			{
				setText("LSUB failed.");
				throw new Imap4Exception(cmd.getResponse());
			}
		}
		else
		{
			throw new Imap4Exception("LSUB Error: No reference names were specified.");
		}
		return cmd;
	}
	/***************************************************************************
	 * Requests the LIST be fetched from the server for the indicated root.  
	 * @param reference Indicates the folder path that the response is 
	 * being requested for.
	 * @return An instance of the Imap4Cmd object that describes the extant
	 * command.  SHOULD RECEIVE OK AS A RESULT ON RETURN FROM THIS METHOD or
	 * else an Imap4Exception will be thrown and should be handled from here.
	 * @throws Imap4Exception if the LIST attempt
	 * does not complete normally.
	 **************************************************************************/
	private Imap4Cmd list(String reference, String mailbox)
	throws Imap4Exception
	{
		Imap4Cmd cmd = null;
		if((reference != null) && (mailbox != null))
		{
			setText("Executing LIST command...");
			cmd = issueCmd("LIST \"" + reference + "\" \"" + mailbox + '"');
			if(cmd.getResult() == Imap4Cmd.OK)
			{
				setText("LIST completed successfully.");
			}
			else
			{
				setText("LIST failed.");
				throw new Imap4Exception(cmd.getResponse());
			}
		}
		else
		{
			throw new Imap4Exception("LIST Error: Reference value or mailbox value is null.");
		}
		return cmd;
	}
	/***************************************************************************
	 * This is the method that is used to issue commands to the host.  It is 
	 * guarded by synchronization.  Calling this method 
	 * blocks until the host system response has been received or the session is
	 * TCP closed.
	 * @param text  The command -- minus the command ID number -- that is to be 
	 * sent to the host system.
	 * @return An Imap4Cmd with the last command attempted 
	 * by this IMAP4 connection is generated and returned by this method. The
	 * Imap4Cmd object has a detailed look at the responses so that it may
	 * inform the caller of the present status.
	 **************************************************************************/
	public Imap4Cmd issueCmd(String text)
	{
		return(issueCmd(text, null, null, false));
	}
	/**
	 * Issues a command sequence where logging should always occur.
	 * @param text Command text.
	 * @param alwaysLog the value to apply to the logging bit of the command.
	 * @return Imap4Cmd object describing the command state.
	 */
	public Imap4Cmd issueCmd(String text, boolean alwaysLog)
	{
		return(issueCmd(text, null, null, alwaysLog));
	}
	/***************************************************************************
	 * Issues a command to the host.  Also handles commands whose credentials
	 * are solicited by the host during the login dialog.
	 * @param text  Text of the IMAP4 command to be issued.
	 * @param user  User name, if the command is the login prompt that 
	 * will issue the user name here.  If this is null then only the text 
	 * is issued to the host.
	 * @param pw  Password, if the command is the login prompt that 
	 * will issue the password here.
	 * @param alwaysLog the value to apply to the logging bit of the command.
	 * @return Imap4Cmd object describing the command state.
	 **************************************************************************/
	public synchronized Imap4Cmd issueCmd	(String text,
												String user,
												String pw,
												boolean alwaysLog)
	{
		Imap4Cmd cmd = null;
		DataOutputStream out = null;
		// Without a live reader nothing is sent. The command is returned already CLOSED with
		// result NONE, and getResponse reports "closed with no response".
		if((respThread == null) || !respThread.isAlive())
		{
			cmd = new Imap4Cmd(genCmdNumber(), text);
			cmd.setLog(alwaysLog);
			cmd.setStatus(Imap4Cmd.CLOSED);
		}
		else if(socket != null)
		{
			try
			{
				out = new DataOutputStream 
					(new BufferedOutputStream(socket.getOutputStream()));
				if(user == null)
				{
					cmd = new Imap4Cmd(genCmdNumber(), text);
				}
				else
				{
					cmd = new Imap4Cmd(genCmdNumber(), text, this, out, user, pw);
				}
				cmd.setLog(alwaysLog);
				// The NOOP goes first and is waited for before this command is sent, so its reply
				// cannot be mistaken for this one.
				if (state().isImapUseNoop())
				{
					issueNoopCommand(cmd.getCmdID());
				}
				setDebugText(cmd.getText(), true, cmd.getLog());
				// The command is queued before it is written, so a fast reply cannot arrive while
				// no command is waiting and end up in hostCmds.
				openCmds.addElement(cmd);
				out.writeBytes(cmd.getText() + "\r\n");
				out.flush();
				// Blocks the caller until the reply completes, the reader dies or the idle time
				// passes without new lines.
				monitorCmd(cmd);
			}
			catch(IOException e)
			{
				log.error("issueCmd failed", e);
				respThread.quit();
				cmd.setStatus(Imap4Cmd.CLOSED);
			}
		}
		else
		{
			log.error(imap4CmdNotConnect);
		}
		return cmd;
	}
	/**
	 * This method is used from within the issueCmd() method to force an IMAP 
	 * NOOP command to be issued.
	 * @param cmdID The Command ID number that must be associated with this
	 * command.
	 * @return Imap4Cmd the Imap4Cmd that is returned to indicate the status
	 * of the issued NOOP command.
	 */
	private synchronized Imap4Cmd issueNoopCommand(String cmdID)
	{
		// The NOOP takes the command's ID with the leading letter replaced. J00005 becomes N00005,
		// so both tags stay unique and tell the two apart.
		Imap4Cmd cmd = new Imap4Cmd("N" + cmdID.substring(1), "NOOP");
		DataOutputStream out = null;
		if(socket != null)
		{
			try
			{
				out = new DataOutputStream 
					(new BufferedOutputStream(socket.getOutputStream()));
				setDebugText(cmd.getText(), true, cmd.getLog());
				openCmds.addElement(cmd);
				out.writeBytes(cmd.getText() + "\r\n");
				out.flush();
				monitorCmd(cmd);
			}
			catch(IOException e)
			{
				log.error("issueNoopCommand failed", e);
				respThread.quit();
				cmd.setStatus(Imap4Cmd.CLOSED);
			}
		}
		else
		{
			log.error(imap4CmdNotConnect);
		}
		return cmd;
	}
	/**
	 * This method makes sure that the same command number is NOT used twice
	 * in a single IMAP4 Session.
	 * @return a String representing the pass value of the command id, based
	 * on an index field maintained by this class.
	 */
	private String genCmdNumber()
	{
		// The counter is offset by 100000 and its first digit is replaced, giving six-character
		// tags. The first command is J00001. From the 900000th command on, the tags have seven
		// characters.
		StringBuffer buf = new StringBuffer();
		buf.append(++cmdIndex + 100000);
		buf.setCharAt(0, 'J');
		return buf.toString();
	}
	/***************************************************************************
	 * This method waits for the completion of the indicated Imap4CmdObject.
	 * The wait will terminate after the number of seconds indicated by the 
	 * idleTime variable.
	 **************************************************************************/
	private void monitorCmd(Imap4Cmd cmd)
	{
		// Polls every 250 ms, four times a second. An idle time of 60 gives 240 polls. The count
		// restarts whenever new lines arrive, so a long but active reply never times out.
		int cnt = getIdleTime() * 4;
		int recs = 0;
		for(int i = 0; respThread.isAlive() && (cmd.getStatus() != Imap4Cmd.CLOSED) && (i < cnt); i++)
		{
			if(recs != cmd.getSize())
			{
				i = 0;
				recs = cmd.getSize();
			}
			Util.Sleep(250);
		}
		// A reader that died mid-command closes the command rather than marking it as timed out.
		if(!respThread.isAlive())
		{
			cmd.setStatus(Imap4Cmd.CLOSED);
		}
		else if(cmd.getStatus() != Imap4Cmd.CLOSED)
		{
			cmd.setStatus(Imap4Cmd.TIMEOUT);
		}
	}
	/**
	 * This method sets up the response thread that is required to read
	 * the response from the serve.
	 */
	private void startResponseThread()
	{
		respThread = new Imap4ResponseThread();
		respThread.start();
	}
	/**
	 * This method is called when it is time to shutdown this connection.
	 */
	private void closeResponseThread()
	{
		// The reader is told to stop before the socket is closed, so it does not react to a closing
		// socket by logging errors or force-closing folders.
		if(respThread != null)
		{
			respThread.quit = true;
			respThread.interrupt();
			respThread = null;
		}
		if(socket != null)
		{
			try
			{
				socket.close();
			}
			catch(IOException e)
			{
				log.error("closeResponseThread failed", e);
			}
			socket = null;
		}
	}
	@Override
	public void getMessages(int action, ProgressIndicator progress)
	throws org.dratedor.server.MailTransferException
	{
		if (log.isDebugEnabled ())
		{
			log.debug ("getMessage(" + action + "):");
		}
		// Only top-level folders named INBOX, in any letter case, are downloaded; other folders
		// are skipped.
		ServerFolder root = getRoot();
		for(int f=0;f<root.getChildCount ();f++)
		{
			if (log.isDebugEnabled ())
			{
				log.debug (root.getChild(f).getName ());
			}
			if (root.getChild(f).getName ().equalsIgnoreCase ("INBOX"))
			{
				if (log.isDebugEnabled ())
				{
					log.debug ("Found the INBOX.");
				}
				Imap4Folder folder=(Imap4Folder)root.getChild(f);
				ServerMessage[] msg=folder.getMessages();
				msg=folder.getMessages();
				if (log.isDebugEnabled ())
				{
					log.debug ("Download " + msg.length + " messages from " +
							folder.getName ());
				}
				folder.sendEvent (null,0,0,4);
				for(int i=0;i<msg.length;i++)
				{
					try
					{
						if(!msg[i].isDeleted())
						{
							boolean download = false;
							// With the new-mail-only option, messages that are not new are
							// skipped. Every candidate must also pass accept().
							if(!state().isImapNewMailOnly() || msg[i].isNew())
							{
								download = true;
							}
							if(download && !accept(msg[i]))
							{
								download = false;
							}
							if(download)
							{
								msg[i].download(action);
							}
						}
					}
					catch(IOException x)
					{
						log.error("getMessages failed on " + x, x);
					}
					catch(MailMapException x)
					{
					}
					catch(MailTransferException mtx)
					{
						log.error("getMessages caught " + mtx, mtx);
					}
				}
				folder.close ();
				folder.sendEvent (null,0,0,5);
			}
		}
		if (log.isDebugEnabled ())
		{
			log.debug ("...done.");
		}
	}
	/***************************************************************************
	 * This method closes open folders recursively.
	 * @param root Folder to start the closing process from.
	 **************************************************************************/
	private void closeOpenFolders(Imap4Folder root)
	{
		closeOpenFolders(root, false);
	}
	/***************************************************************************
	 * This method closes open folders recursively forcing a hard close on them.
	 * @param root Folder to start the closing process from.
	 **************************************************************************/
	private void forceOpenFoldersClosed(Imap4Folder root)
	{
		closeOpenFolders(root, true);
	}
	/***************************************************************************
	 * This method closes open folders recursively.
	 * @param root Folder to start the closing process from.
	 * @param force if true the close will be forced closed.
	 **************************************************************************/
	private void closeOpenFolders(Imap4Folder root, boolean force)
	{
		for(int f = 0; f < root.getChildCount(); f++)
		{
			Imap4Folder folder = (Imap4Folder)root.getChild(f);
			forceOpenFoldersClosed(folder);
			if(folder.isOpen())
			{
				if(force)
				{
					folder.forceClosed();
				}
				else
				{
					folder.close();
				}
			}
		}
	}
	/**
	 * Root folder method.
	 * @return the root folder for this connection.
	 */
	@Override
	public ServerFolder getRoot()
	{
		return root;
	}
	@Override
	public int getDefaultPort()
	{
		return IMAP4_PORT;
	}
	@Override
	public int getDefaultPortSecure()
	{
		return IMAP4_PORT_SSL;
	}
	@Override
	public void saveSessionData (DriverState state)
	{
		// readUidl is written only when ignoreSettings is not set, so an ignored session never
		// replaces the saved UIDLs.
		if(!ignoreSettings)
		{
			state.setUIDL(readUidl);
		}
	}
}
