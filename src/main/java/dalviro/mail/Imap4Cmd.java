package dalviro.mail;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Class associated with IMAP4 Commands.
 */
public class Imap4Cmd
{
	private static Logger log = Logger.getLogger(Imap4Cmd.class.getName());
	/**
	 * Status values. OPEN is 0, so a new command starts out open.
	 */
	static final int OPEN = 0;
	static final int CLOSED = 1;
	static final int TIMEOUT = 2;
	/**
	 * Result values. NONE is 0, so the result stays NONE until a tagged completion line arrives.
	 */
	static final int NONE = 0;
	static final int OK = 1;
	static final int NO = 2;
	static final int BAD = 3;
	/**
	 * Logging of command states is guarded by this value.
	 */
	private boolean logging; 
	/**
	 * Data output stream used to return logon credential information.
	 */
	private DataOutputStream out;
	/**
	 * Reference to the Imap4 driver associated with this command.
	 */
	private Imap4 imap;
	/**
	 * The command issued -- does not include the ID number.
	 */
	private String cmd;
	/**
	 * The command ID.
	 */
	private String cmdID;
	/**
	 * Command response from the host.
	 */
	private String resp;
	/**
	 * The user name.
	 */
	private String user;
	/**
	 * The users password.
	 */
	private String pw;
	/**
	 * Exact text responses received from the host for this command.
	 */
	private Vector text;
	/**
	 * State of the command.
	 */
	private int status;
	/**
	 * Numerical IMAP4 response code for the command request.
	 */
	private int result;
	/**
	 * Command Object Constructor.  Generates an Imap4Cmd object which 
	 * represents a single IMAP4 command request and response sequence.
	 * @param cmdID An identification number that is unique to this command.
	 * This ID is sent in the request and also found in each specific response
	 * that is in reply to this command.
	 * @param cmd The command to the host.  Does not include the command ID 
	 * number.
	 */
	Imap4Cmd(String cmdID, String cmd)
	{
		this.cmdID = cmdID;
		this.cmd = cmd;
		text = new Vector();
	}
	/**
	 * Version of the constructor that is used when the command text is 
	 * expected to be solicited by the host server.  In this way we allow
	 * the credentials to be supplied when asked.
	 * @param cmdID An identification number that is unique to this command.
	 * This ID is sent in the request and also found in each specific response
	 * that is in reply to this command.
	 * @param cmd The command to the host.  Does not include the command ID 
	 * number.
	 * @param user Value to set to the user object if host requests the user
	 * name.
	 * @param pw Value to set to the password object, if the host requests the
	 * password.
	 */
	Imap4Cmd(String cmdID, String cmd, Imap4 imap, DataOutputStream out, String user, String pw)
	{
		this.cmdID = cmdID;
		this.cmd = cmd;
		this.imap = imap;
		this.out = out;
		this.user = user;
		this.pw = pw;
		text = new Vector();
	}
	/**
	 * This method returns the value of the logging bit that is associated
	 * with this command.  If the value returned is true, then the resulting
	 * status of the command is to be logged.
	 * @return boolean value of the logging bit.
	 */
	public boolean getLog()
	{
		return logging;
	}
	/**
	 * This method sets the log bit for this command.
	 * @param logResults boolean to set the value for log.
	 */
	public void setLog(boolean logResults)
	{
		logging = logResults;
	}
	/**
	 * Returns the command ID for this object.
	 * @return String containing the unique command ID.
	 */
	public String getCmdID()
	{
		return cmdID;
	}
	/**
	 * Returns the full text of the command -- including its ID number.
	 * @return Full command string.
	 */
	public String getText()
	{
		return cmdID + ' ' + cmd;
	}
	/**
	 * Sets the status of this command.
	 */
	protected void setStatus(int status)
	{
		this.status = status;
	}
	/**
	 * Informs the caller on the status of this IMAP4 command.
	 * @return the integer value indicating the status of this command.  
	 * The value returned should be considered to be read only meaning that 
	 * to set the value you must use the appropriate method.  The following 
	 * values are valid:  Imap4Cmd.OPEN, Imap4Cmd.CLOSED and Imap4Cmd.TIMEOUT.
	 */
	public int getStatus()
	{
		return status;
	}
	/**
	 * Informs the caller on the result of this imap4 command.
	 * @return the integer value indicating the result of this command.  
	 * The value returned should be considered to be read only meaning that 
	 * to set the value you must use the appropriate method.  The following 
	 * values are valid:  Imap4Cmd.NONE, Imap4Cmd.OK, Imap4Cmd.NO, and 
	 * Imap4Cmd.BAD.
	 */
	public int getResult()
	{
		return result;
	}
	/**
	 *  @return the size of the response in records received so far.
	 */
	public int getSize()
	{
		return text.size();
	}
	/**
	 * Contains the responses sent back from the server.
	 */
	public Vector get()
	{
		return text;
	}
	/**
	 * This method simply returns the contents of the indicated string.
	 * @param i The index of the string to be returned.
	 * @return String representation of the value requested or null if the index
	 * is out of range.
	 **/
	public String get(int i)
	{
		String res = null;
		if((i >= 0) && (i < text.size()))
		{
			res = (String)text.elementAt(i);
		}
		return res;
	}
	/**
	 * The response String sent by the server in response to this command is 
	 * located in the resp field.
	 * @return String representing this value, or a description of the
	 * command status if nothing has been received in response to this command.
	 */
	public String getResponse()
	{
		if(resp == null)
		{
			switch(status)
			{
				case OPEN:
					resp = "IMAP4 Command is still awaiting a response.";
					break;
				case CLOSED:
					resp = "IMAP4 Command was closed with no response.";
					break;
				case TIMEOUT:
					resp = "IMAP4 Command timeout after [" +
						Imap4.getIdleTime() + "] seconds.";
					break;
				default:
					break;
			}
		}
		return resp;
	}
	/**
	 * This method returns true if the command is NOOP, i.e. a 
	 * no operation command.
	 */
	public boolean isNoOp()
	{
		return cmd.equals("NOOP");
	}
	/**
	 * Adds text to an existing command.  The status bit is modified to indicate
	 * that the command has been closed if the text begins with the cmdID
	 * followed by the word NO/OK/BAD.
	 * @param rec The the value to be added.  If rec appears to match the cmdID
	 * string then the result, resp and status fields are modified accordingly.
	 * Otherwise, the text is added to the text fields.  Credential prompts
	 * from the host are answered with the user name or password.
	 **/
	protected void add(String rec)
	{
		boolean go = true;
		// The tag must be followed by a space. J00001 therefore does not match a reply tagged
		// J000010.
		if(rec.startsWith(cmdID + " "))
		{
			String line = rec.substring(cmdID.length() + 1).toUpperCase();
			// Completion lines are not kept in text; they go into resp only. A tagged line that is
			// not BAD, OK or NO is kept like any other line.
			if(line.startsWith("BAD"))
			{
				go = false;
				result = BAD;
				resp = rec;
				status = CLOSED;
			}
			else if(line.startsWith("OK"))
			{
				go = false;
				result = OK;
				resp = rec;
				status = CLOSED;
			}
			else if(line.startsWith("NO"))
			{
				go = false;
				result = NO;
				resp = rec;
				status = CLOSED;
			}
		}
		else if(rec.startsWith("+ VXNlcm5hbWU6"))
		{
			imap.setDebugText(rec, true, getLog());
			imap.setDebugText(user, true, getLog());
			try
			{
				out.writeBytes(user + "\r\n");
				out.flush();
			}
			catch(IOException x)
			{
				log.error("add failed", x);
			}
		}
		else if(rec.startsWith("+ UGFzc3dvcmQ6"))
		{
			imap.setDebugText(rec, true, getLog());
			imap.setDebugText("*", true, getLog());
			try
			{
				out.writeBytes(pw + "\r\n");
				out.flush();
			}
			catch(IOException x)
			{
				log.error("add(2) failed", x);
			}
		}
		// Prompt lines are also added to text, so they count toward the line total that monitorCmd
		// uses to reset its timer.
		if(go)
		{
			text.addElement(rec);
		}
	}
}
