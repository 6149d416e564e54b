package org.dratedor.server;

import dalviro.mail.Imap4;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.dratedor.util.Numbers;

/**
 * The settings and session state of one mail server: a table of strings under the keys the
 * drivers, the settings pages and {@link ServerStorage} share. The typed accessors parse and
 * format these strings; the settings panels edit the bean properties by reflection.
 */
public class DriverState {
	/**
	 * Values live in the table as strings; getString reads other value types by toString.
	 */
	private static Logger log = Logger.getLogger(DriverState.class.getName());

	public static final String TYPE = "ServerType";
	public static final String ID = "ID";
	public static final String PASSWORD = "Password";
	public static final String UIDL = "UIDL";

	/**
	 * A missing key means "use the getter's default", so a setter given null removes the key
	 * instead of storing null.
	 */
	private Hashtable table = new Hashtable();

	/** Set while the settings dialog has removed the server; never stored. */
	private transient boolean deleted;

	public DriverState() {
	}

	/**
	 * Copy of the state with its own table, so changes to the copy leave this one alone.
	 */
	public DriverState copy() {
		DriverState res = new DriverState();
		res.table = (Hashtable) table.clone();
		// The deleted flag is copied too, so a copy of a server removed in the dialog is still
		// marked removed.
		res.deleted = deleted;
		return res;
	}

	public Hashtable getHashtable() {
		return table;
	}

	// ---- raw access

	private String getString(String key, String def) {
		Object v = table.get(key);
		return v == null ? def : v.toString();
	}

	private void setString(String key, String value) {
		// Removing the key brings back the getter's default, and saveServer then writes no entry
		// for it.
		if (value == null) {
			table.remove(key);
		} else {
			table.put(key, value);
		}
	}

	private int getInt(String key, int def) {
		String v = getString(key, null);
		// A missing or blank value gives the default; the value is trimmed before parsing.
		if (v == null || v.trim().length() == 0) {
			return def;
		}
		return Numbers.intValue(v.trim());
	}

	private void setInt(String key, int value) {
		table.put(key, String.valueOf(value));
	}

	private boolean getBool(String key, boolean def) {
		String v = getString(key, null);
		// Only the exact text "true" reads true; "TRUE" or "yes" read false, and the default
		// applies only when the key is absent.
		return v == null ? def : v.equals("true");
	}

	private void setBool(String key, boolean value) {
		table.put(key, value ? "true" : "false");
	}

	// ---- identity and type

	public String getID() {
		return getString(ID, null);
	}

	public void setID(String id) {
		setString(ID, id);
	}

	/** The driver description, as stored under "ServerType". */
	public String getType() {
		// The empty default keeps the is... type tests free of null checks.
		return getString(TYPE, "");
	}

	/**
	 * Display name: the type and the host, or the directory for the pick-up and drop directories.
	 */
	public String getName() {
		// An unset or empty host or directory shows as "undefined" after the type.
		String where = isPPOIn() || isPPOOut() ? getDirectoryPath() : getHost();
		return getType() + " - " + (where == null || where.length() == 0 ? "undefined" : where);
	}

	public boolean isPOP3() {
		String type = getType();
		// Both POP3 types count here, so getJavaMailProps gives either of them the pop3 or pop3s
		// protocol.
		return type.equals(POP3Driver.TYPE) || type.equals(JavaMailDriver.TYPE);
	}

	public boolean isIMAP4() {
		String type = getType();
		return type.equals(Imap4.TYPE) || type.equals(JavaMailDriverIMAP4.TYPE);
	}

	public boolean isNewsReader() {
		return getType().equals(NNTPDriver.TYPE);
	}

	public boolean isPPOIn() {
		return getType().equals(PPOInDriver.TYPE);
	}

	public boolean isSMTP() {
		String type = getType();
		return type.equals(SMTPDriver.TYPE) || type.equals(JavaMailSMTPDriver.TYPE);
	}

	public boolean isAuthSMTP() {
		return getType().equals(AuthSMTPDriver.TYPE);
	}

	public boolean isPOP3BeforeSMTP() {
		return getType().equals(POP3BeforeSMTPDriver.TYPE);
	}

	public boolean isPOP3Out() {
		return getType().equals(Pop3OutDriver.TYPE);
	}

	public boolean isPPOOut() {
		return getType().equals(PPOOutDriver.TYPE);
	}

	public boolean isNewsPost() {
		return getType().equals(NewsPostDriver.TYPE);
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	// ---- connection

	public String getHost() {
		return getString("Host", "");
	}

	public void setHost(String host) {
		setString("Host", host);
	}

	public int getPort() {
		return getInt("Port", 0);
	}

	public void setPort(int port) {
		setInt("Port", port);
	}

	public int getDefaultPort() {
		return getInt("DefaultPort", 0);
	}

	public void setDefaultPort(int port) {
		setInt("DefaultPort", port);
	}

	public int getDefaultPortSecure() {
		// With no secure default port stored, the plain default port is used.
		return getInt("DefaultPortSecure", getDefaultPort());
	}

	public void setDefaultPortSecure(int port) {
		setInt("DefaultPortSecure", port);
	}

	public String getUser() {
		return getString("User", "");
	}

	public void setUser(String user) {
		setString("User", user);
	}

	public String getPassword() {
		return getString(PASSWORD, "");
	}

	public void setPassword(String password) {
		setString(PASSWORD, password);
	}

	public boolean isSecure() {
		return getBool("Secure", false);
	}

	public boolean getSecure() {
		return isSecure();
	}

	public void setSecure(boolean secure) {
		setBool("Secure", secure);
	}

	/** Accept any server certificate on secure connections. */
	public boolean isSecureCert() {
		return getBool("SecureCert", false);
	}

	public void setSecureCert(boolean b) {
		setBool("SecureCert", b);
	}

	public boolean isTLS() {
		return getBool("TLS", false);
	}

	public void setTLS(boolean b) {
		setBool("TLS", b);
	}

	public boolean isOAUTH() {
		return getBool("OAUTH", false);
	}

	public void setOAUTH(boolean b) {
		setBool("OAUTH", b);
	}

	public boolean isDebug() {
		return getBool("Debug", false);
	}

	public void setDebug(boolean b) {
		setBool("Debug", b);
	}

	/** Prompt before connecting (the "prompt.conn" item). */
	public boolean isPreview() {
		return getBool("Preview", false);
	}

	public void setPreview(boolean b) {
		setBool("Preview", b);
	}

	/** Number of connection attempts; at least one. */
	public int getAttempts() {
		// A stored 0 or negative count still reads as 1.
		return Math.max(1, getInt("Attempts", 1));
	}

	public void setAttempts(int attempts) {
		setInt("Attempts", attempts);
	}

	/** Connect and read timeout in seconds. */
	public int getConnectionTimeout() {
		return getInt("ConnectionTimeout", 60);
	}

	public void setConnectionTimeout(int seconds) {
		setInt("ConnectionTimeout", seconds);
	}

	// ---- scheduling

	/** Poll the server on every n-th automatic retrieval; at least one. */
	public int getInterval() {
		// A stored 0 or negative interval reads as 1, so the server is polled every time.
		return Math.max(1, getInt("Interval", 1));
	}

	public void setInterval(int interval) {
		setInt("Interval", interval);
	}

	public boolean isDisableServer() {
		return getBool("DisableServer", false);
	}

	public void setDisableServer(boolean b) {
		setBool("DisableServer", b);
	}

	/**
	 * Activation of the pick-up and drop directories. On unless switched off, because the
	 * pick-up directory page has no item for it.
	 */
	public boolean isActive() {
		// Absent reads true; only an explicit "false" switches the directory off.
		return getBool(PPOOutDriver.ACTIVE, true);
	}

	public void setActive(boolean b) {
		setBool(PPOOutDriver.ACTIVE, b);
	}

	// ---- retrieve options

	/** Messages larger than this many kilobytes are replaced by a warning; 0 = no limit. */
	public int getMaxKiloBytes() {
		return getInt("MaxKiloBytes", 0);
	}

	public void setMaxKiloBytes(int kb) {
		setInt("MaxKiloBytes", kb);
	}

	public boolean isNewMailOnly() {
		return getBool("NewMailOnly", false);
	}

	public void setNewMailOnly(boolean b) {
		setBool("NewMailOnly", b);
	}

	public boolean isUIDLEnabled() {
		// UIDL is on unless switched off.
		return getBool("UIDLEnabled", true);
	}

	public void setUIDLEnabled(boolean b) {
		setBool("UIDLEnabled", b);
	}

	public boolean isReverseDownload() {
		return getBool("ReverseDownload", false);
	}

	public void setReverseDownload(boolean b) {
		setBool("ReverseDownload", b);
	}

	public boolean isDeleteRetrievedMessages() {
		// Deleting retrieved messages is on unless switched off.
		return getBool("DeleteRetrievedMessages", true);
	}

	public void setDeleteRetrievedMessages(boolean b) {
		setBool("DeleteRetrievedMessages", b);
	}

	public boolean isAPOPSupport() {
		return getBool("APOPSupport", false);
	}

	public void setAPOPSupport(boolean b) {
		setBool("APOPSupport", b);
	}

	public boolean isMessageSort() {
		return getBool("MessageSort", false);
	}

	public void setMessageSort(boolean b) {
		setBool("MessageSort", b);
	}

	public boolean isImapUseNoop() {
		return getBool("ImapUseNoop", false);
	}

	public void setImapUseNoop(boolean b) {
		setBool("ImapUseNoop", b);
	}

	public boolean isImapNewMailOnly() {
		return getBool("ImapNewMailOnly", false);
	}

	public void setImapNewMailOnly(boolean b) {
		setBool("ImapNewMailOnly", b);
	}

	// ---- session data

	/**
	 * The unique ids of the messages already retrieved: a fresh set on each call, never null.
	 */
	public HashSet getUIDL() {
		HashSet res = new HashSet();
		// Runs of spaces yield no empty ids; a missing or empty entry gives an empty set.
		StringTokenizer tok = new StringTokenizer(getString(UIDL, ""), " ");
		while (tok.hasMoreTokens()) {
			res.add(tok.nextToken());
		}
		return res;
	}

	/** Stores the set as one string of space separated ids (ids hold no spaces). */
	public void setUIDL(HashSet uidl) {
		// A null set removes the entry; an empty set stores an empty string, which reads back as
		// an empty set.
		if (uidl == null) {
			table.remove(UIDL);
			return;
		}
		StringBuffer buf = new StringBuffer();
		Iterator it = uidl.iterator();
		while (it.hasNext()) {
			// Spaces only go between ids. HashSet order is arbitrary, so {a, b} may be stored as
			// "a b" or "b a".
			if (buf.length() > 0) {
				buf.append(' ');
			}
			buf.append(it.next());
		}
		table.put(UIDL, buf.toString());
	}

	public int getOldMessages() {
		return getInt("OldMessages", 0);
	}

	public void setOldMessages(int count) {
		setInt("OldMessages", count);
	}

	// ---- pick-up and drop directories

	/** The directory, or null when none is set. */
	public String getDirectoryPath() {
		return getString(PPOOutDriver.DIRECTORY, null);
	}

	public void setDirectoryPath(String path) {
		// An empty path is stored as absent, so getDirectoryPath returns null rather than "".
		setString(PPOOutDriver.DIRECTORY, path == null || path.length() == 0 ? null : path);
	}

	/** File name endings picked up, separated by space, comma or semicolon. */
	public String getExtensions() {
		// With nothing stored, files ending in "POP" are picked up.
		return getString("Extensions", "POP");
	}

	public void setExtensions(String ext) {
		setString("Extensions", ext);
	}

	// ---- mail map

	/** Comma separated address parts a message must (or must not) be sent to. */
	public String getMailMap() {
		return getString("MailMap", "");
	}

	public void setMailMap(String map) {
		setString("MailMap", map);
	}

	public boolean isMailMapExclude() {
		return getBool("MailMapExclude", false);
	}

	public void setMailMapExclude(boolean b) {
		setBool("MailMapExclude", b);
	}

	public boolean isMailMapInclude() {
		// Include and exclude share the one stored flag; setting either one sets the other.
		return !isMailMapExclude();
	}

	public void setMailMapInclude(boolean b) {
		setMailMapExclude(!b);
	}

	// ---- news

	public String getNewsgroup() {
		return getString("Newsgroup", "");
	}

	public void setNewsgroup(String group) {
		setString("Newsgroup", group);
	}

	/** Without a newsgroup the reader lists all groups of the server. */
	public boolean isAllNewsgroups() {
		// A newsgroup of only spaces also counts as no newsgroup.
		return getNewsgroup().trim().length() == 0;
	}

	public int getLastArticle() {
		return getInt("LastArticle", 0);
	}

	public void setLastArticle(int article) {
		setInt("LastArticle", article);
	}

	public int getLastArticleRead() {
		return getInt("LastArticleRead", 0);
	}

	public void setLastArticleRead(int article) {
		setInt("LastArticleRead", article);
	}

	// ---- outgoing

	/** Semicolon separated prefixes of the local addresses the server may be used from. */
	public String getIPRange() {
		return getString("IPRange", "");
	}

	public void setIPRange(String range) {
		setString("IPRange", range);
	}

	// ---- JavaMail

	/**
	 * Session properties for the JavaMail store of this server, with mail.store.protocol set to
	 * pop3, pop3s, imap or imaps.
	 */
	public Properties getJavaMailProps() {
		String protocol;
		// Every type that is not IMAP4 gets pop3 or pop3s, SMTP types included.
		if (isIMAP4()) {
			protocol = isSecure() ? "imaps" : "imap";
		} else {
			protocol = isSecure() ? "pop3s" : "pop3";
		}
		Properties props = getJavaMailProps(protocol);
		props.setProperty("mail.store.protocol", protocol);
		if (isAPOPSupport()) {
			// The APOP key follows the chosen protocol, e.g. mail.pop3s.apop.enable.
			props.setProperty("mail." + protocol + ".apop.enable", "true");
		}
		return props;
	}

	/**
	 * Session properties for the given JavaMail protocol name: host, port, user, the password
	 * under mail.PROTOCOL.pwd, timeouts and the security options.
	 */
	public Properties getJavaMailProps(String protocol) {
		Properties props = new Properties();
		String prefix = "mail." + protocol + ".";
		props.setProperty(prefix + "host", getHost());
		// With port 0 or unset no port key is written, so JavaMail uses its default port for the
		// protocol.
		if (getPort() > 0) {
			props.setProperty(prefix + "port", String.valueOf(getPort()));
		}
		props.setProperty(prefix + "user", getUser());
		props.setProperty(prefix + "pwd", getPassword());
		// The setting is in seconds and JavaMail takes milliseconds: 60 becomes "60000".
		String timeout = String.valueOf(getConnectionTimeout() * 1000);
		props.setProperty(prefix + "connectiontimeout", timeout);
		props.setProperty(prefix + "timeout", timeout);
		if (isSecureCert()) {
			// "*" makes JavaMail trust the certificate of any host.
			props.setProperty(prefix + "ssl.trust", "*");
		}
		if (isTLS()) {
			props.setProperty(prefix + "starttls.enable", "true");
		}
		if (isOAUTH()) {
			props.setProperty(prefix + "auth.mechanisms", "XOAUTH2");
		}
		if (isDebug()) {
			// mail.debug applies to the whole JavaMail session, so it has no protocol prefix.
			props.setProperty("mail.debug", "true");
		}
		if (log.isDebugEnabled()) {
			Enumeration e = props.propertyNames();
			while (e.hasMoreElements()) {
				String key = (String) e.nextElement();
				// The password entry is left out of the debug log.
				if (!key.endsWith(".pwd")) {
					log.debug(key + "=" + props.getProperty(key));
				}
			}
		}
		return props;
	}

	public String toString() {
		return getName();
	}
}
