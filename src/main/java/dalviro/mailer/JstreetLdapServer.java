package dalviro.mailer;

import java.util.StringTokenizer;

import org.dratedor.comm.Connection;

/**
 * The <code>JstreetLdapServer</code> class stores the connection information for a server.
 * It expects a string of the form:
 * 
 * <pre>
 *     port;user;password;save-password
 * </pre>
 */
public class JstreetLdapServer
{
	/**
	 * This field indicates the connection information including host/IP Address
	 * as well as port number.
	 */
	private Connection connection;

	/** This field indicates a flag for the saving of the password. */
	private boolean save;

	/**
	 * Construct a server object for checking the address book.
	 * 
	 * @param conn
	 *            connection information
	 * @param save
	 *            flag to save the password
	 */
	JstreetLdapServer(Connection conn, boolean save)
	{
		connection = conn;
		this.save = save;
	}

	/**
	 * Construct a server object for checking the address book.
	 * 
	 * @param server
	 *            this is the IP/Host Name for the server
	 * @param therest
	 *            is all the rest of the string
	 */
	JstreetLdapServer(String server, String therest)
	{
		// These defaults apply wherever the string is short. User and password start empty, and
		// the port is the standard LDAP port 389.
		connection = new Connection();
		connection.setUser("");
		connection.setPassword("");
		connection.setPort(389);
		connection.setServer(server);
		StringTokenizer tok = new StringTokenizer(therest, ";");
		// Fields are read in the order port;user;password;save. For example, "636;admin;pw;false"
		// gives port 636 and save false.
		if (tok.hasMoreTokens())
			try
			{
				// A non-numeric port leaves 389 in place.
				connection.setPort(Integer.valueOf(tok.nextToken()));
			} catch (NumberFormatException e)
			{}
		if (tok.hasMoreTokens())
			connection.setUser(tok.nextToken());
		if (tok.hasMoreTokens())
			connection.setPassword(tok.nextToken());
		// Any fourth token except exactly "false" turns saving on. Without a fourth token save
		// stays false.
		if (tok.hasMoreTokens())
			save = !tok.nextToken().equals("false");
	}

	/**
	 * Get the save password flag
	 * 
	 * @return the save password
	 */
	public boolean getSave()
	{
		return save;
	}

	/**
	 * Set the connection object.
	 * 
	 * @param conn
	 *            connection information
	 */
	public void setConnection(Connection conn)
	{
		connection = conn;
	}

	/**
	 * Retrieve the connection object.
	 * 
	 * @return the connection object(s).
	 */
	public Connection getConnection()
	{
		return connection;
	}

	/**
	 * Set the flag determining if the password should be saved or not.
	 * 
	 * @param save
	 */
	public void setSave(boolean save)
	{
		this.save = save;
	}

	/**
	 * Convert this object to an output string.
	 * 
	 * @return formatted server string.
	 */
	public String toString()
	{
		StringBuffer text = new StringBuffer(100);
		text.append(connection.getPort()).append(';').append(connection.getUser()).append(';');
		// The password and the trailing flag are written only when save is set.
		if (save)
			text.append(';').append(connection.getPassword()).append(";true;");
		return text.toString();
	}

} // End of JstreetLdapServer Class
