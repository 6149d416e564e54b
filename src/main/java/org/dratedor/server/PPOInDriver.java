/*
 * Exposes a local directory as a single INBOX folder under an empty root folder: each file whose
 * name ends with one of the configured extensions is treated as one message. getMessages runs only
 * when the driver is active and the path is a directory. It downloads every inbox message, and
 * each download passes the file's contents to the registered listeners as a MessageEvent with
 * action 1. A file is deleted after a download with action 1, because deleteRetrievedMessages
 * returns true. There is no socket, and logging on or off does nothing.
 */
package org.dratedor.server;

import dalviro.mailer.FolderItem;
import dalviro.mailer.Headers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.dratedor.gui.ProgressIndicator;
import org.dratedor.io.MimeInputStream;

public class PPOInDriver extends BaseMailDriver implements InboundMailDriver, Cloneable {

	private static Logger log = Logger.getLogger(PPOInDriver.class.getName());

	public static final String TYPE = "PPO";


	class PPOInServerConnection
		extends ServerConnection
	{

		private String name;

		public PPOInServerConnection() {
			super(PPOInDriver.this, false, true);
		}

		public Socket getConnection() {
			return null;
		}

		public String getName() {
			// Shows the directory with its raw extension string, for example "/var/mail
			// (.eml,.msg)", or "undefined" when no path is set.
			return state().getDirectoryPath() == null ? "undefined" : state().getDirectoryPath() + " (" + state().getExtensions() + ")";
		}

		public void close() {
		}

	}

	class PPOInbox
		extends ServerFolder
	{

		/**
		 * Set by getMessageFiles and read by loadMessages to resolve file names, so loadMessages
		 * must list the files before building messages, as it does.
		 */
		File directory;

		PPOInbox(ServerFolder root) {
			super(root, "INBOX");
		}

		public AbstractMailDriver getServer() {
			return PPOInDriver.this;
		}

		private String[] getMessageFiles() {

			// Read on every listing, so a change to the extension setting takes effect on the next
			// count or load.
			final String[] ext = parseExtensions();

			String path = state().getDirectoryPath();
			if(path != null) {
				directory = new File(path);
			}
			else {
				return new String[0];
			}

			// Matching is by case-sensitive suffix: with ".eml" configured, "a.eml" is listed but
			// "a.EML" is not, and an empty extension list matches nothing.
			String[] messageFile = directory.list(new FilenameFilter() {
				public boolean accept(File f, String name)
				{
					for(int i = 0; i < ext.length; i++) {
						if(name.endsWith(ext[i])) {
							return true;
						}
					}
					return false;
				}
			});
			// list() yields null when the path is not a readable directory
			if(messageFile == null) {
				return new String[0];
			}
			return messageFile;

		}

		/**
		 * Lists the directory again on every call, so the count can differ from the array an
		 * earlier loadMessages returned.
		 */
		public int getMessageCount() {
			return getMessageFiles().length;
		}

		protected ServerMessage[] loadMessages()
			throws MailTransferException
		{

			String[] msg = getMessageFiles();

			int count = msg.length;
			ServerMessage[] res = new ServerMessage[count];

			// Event 4 is sent before the message objects are built and event 5 after, both with a
			// null message, so listeners can bracket a load.
			sendEvent(null, 4);

			for(int i = 0; i < count; i++) {
				final File messageFile = new File(directory, msg[i]);
				// Message numbers start at 1, so the file at index 0 becomes message 1; each
				// object holds only the File and reads it when asked.
				res[i] = new ServerMessage(this, i + 1) {

					public int getSize() throws IOException {
						return (int)messageFile.length();
					}

					public void download(int action) throws IOException, MailTransferException {
						InputStream in = new FileInputStream(messageFile);
						try {
							// The stream is closed only after every listener has returned, so a
							// listener must finish reading it inside messageChanged.
							PPOInbox.this.sendEvent(new MimeInputStream(in), 1);
						}
						finally {
							in.close();
						}
						// Deletion needs both action 1 and deleteRetrievedMessages; any other
						// action leaves the file in place.
						if(action == 1 && deleteRetrievedMessages()) {
							delete();
						}
					}

					public void delete() throws IOException {
						// The message is marked deleted only once the file is gone.
						if(!messageFile.delete() && messageFile.exists()) {
							throw new IOException("Could not delete " + messageFile);
						}
						// A file that was already gone before delete was called still counts as
						// deleted.
						setDeleted();
					}

					// Reads the file from the start on every call and keeps only the parsed
					// headers.
					protected Headers loadHeaders() throws IOException {
						Headers h = new Headers();
						InputStream in = new FileInputStream(messageFile);
						try {
							h.read(new MimeInputStream(in, ""));
						}
						finally {
							in.close();
						}
						return h;
					}

				};
			}

			sendEvent(null, 5);
			
			return res;
			
		}

		/**
		 * A null stream yields an event whose message is null; it is used for the start and end
		 * notices.
		 */
		private void sendEvent(InputStream in, int action)
			throws MailTransferException
		{
			MessageWrapper msg = null;
			if(in != null) {
				msg = new MessageWrapper(in);
			}
			MessageEvent evt = new MessageEvent(this, msg, action); 
			PPOInDriver.this.sendMessageEvent(evt);
		}

	}

	private transient ArrayList targets = new ArrayList();

	public void addMessageListener(MessageListener target) {
		targets.add(target);
	}

	public void removeMessageListener(MessageListener target) {
		targets.remove(target);
	}

	public void sendMessageEvent(MessageEvent evt)
		throws MailTransferException
	{
		evt.logEvent("PPOInDriver.sendMessageEvent");

		// Listeners run in the order they were added; an exception from one stops the rest and
		// reaches the caller.
		for(int i = 0; i < targets.size(); i++) {
			MessageListener listener = (MessageListener)targets.get(i);
			log.info("PPOInDriver.sendMessageEvent calling listener " + listener + "messageChanged (" + i + ")");
			listener.messageChanged(evt);
		}

	}

	/**
	 * Parent of the inbox; it reports no messages, so only the inbox holds mail.
	 */
	private ServerFolder root = new ServerFolder(null, "") {

		// Root folder has no messages
		public int getMessageCount() { return 0; }

		public ServerMessage[] loadMessages() { return new ServerMessage[0]; }

		public AbstractMailDriver getServer() {
			return PPOInDriver.this;
		}

	};

	private ServerFolder inbox = new PPOInbox(root);


	public String getDescription() {
		return PPOInDriver.TYPE;
	}

	public String getName() {
		if(state().getDirectoryPath() == null) {
			return getDescription() + " - undefined";
		}
		else {
			return getDescription() + " - " + state().getDirectoryPath();
		}
	}

	public void doLogon() {
	}

	public void doLogoff() {
	}

	private String[] parseExtensions() {
		// Splits on spaces, commas and semicolons, so ".eml, .msg;.txt" gives ".eml", ".msg" and
		// ".txt"; consecutive separators yield no empty entries.
		StringTokenizer tok = new StringTokenizer(state().getExtensions(), " ,;");
		Vector data = new Vector();
		while(tok.hasMoreTokens()) {
			data.addElement(tok.nextToken());
		}
		String[] res = new String[data.size()];
		data.copyInto(res);
		return res;
	}

	public void getMessages(int action, ProgressIndicator progress)
		throws MailTransferException
	{

		File directory = null;

		String path = state().getDirectoryPath();
		if(path != null) {
			directory = new File(path);
		}

		// Skips the whole run when the driver is inactive, the path is unset, or the path is not a
		// directory.
		if(state().isActive()
		&& directory != null
		&& directory.isDirectory())
		{

			ServerMessage[] msg = inbox.getMessages();

			for(int i = 0; i < msg.length; i++) {
				// A failure on one message is logged and the loop moves on, so a single unreadable
				// file does not stop the others.
				try {
					msg[i].download(action);
				}
				catch(IOException x) {
					log.error("getMessages error " + x, x);
				}
				catch(MailTransferException mtx) {
					log.error("getMessages error " + mtx, mtx);
				}
			}

			// Closes the inbox after all downloads, including when some of them failed.
			inbox.close();

		}

	}

	public ServerFolder getInbox() {
		return inbox;
	}

	public ServerFolder getRoot() {
		return root;
	}

	public FolderItem getDefaultFolder(Headers h) {
		return null;
	}

	/*
	 * Can a message be downloaded from the server.
	 * Overriding this to allow e.g. a SPAMM filter.
	 * @param msg Message to test
	 * @return true if message should be downloaded
	 */
	public boolean accept(ServerMessage msg) {
		// Accepts every message.
		return true;
	}

	public boolean deleteRetrievedMessages() {
		return true;
	}

	protected ServerConnection makeServerConnection() {
		return new PPOInServerConnection();
	}

	public void loadSessionData(DriverState state) {
	}

	public void saveSessionData(DriverState state) {
	}
}
