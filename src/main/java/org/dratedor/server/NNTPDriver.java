/*
 * Reads Usenet articles from an NNTP server over one socket whose output and line input are shared
 * by every request, so requests run one at a time and each reply must be consumed before the next.
 * doLogon reads the greeting, then either lists all groups once, adding a folder per group, or
 * selects the configured group to learn its article range. loadMessages turns that range into
 * lazily fetched messages. Downloading one sends ARTICLE, hands the stream to listeners as a
 * TRANSFER event and advances the last-read mark kept between sessions.
 */
package org.dratedor.server;

import dalviro.mailer.Headers;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.io.StringBufferInputStream;
import java.net.Socket;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.dratedor.gui.ProgressIndicator;
import org.dratedor.io.MimeInputStream;
import org.dratedor.util.Numbers;

public class NNTPDriver extends RemoteInboundMailDriver implements Cloneable {
	private static Logger log = Logger.getLogger(NNTPDriver.class.getName());

	public static final String TYPE = "news:";

	private static final int HANDLE_LAST_ARTICLE_READ = 1;

	class NNTPInbox extends ServerFolder {
		private boolean connected = false;
		private int firstArticle;
		private int lastArticle;
		private int articleCount;
		private int estimatedArticleCount;
		private int lastArticleRead;

		NNTPInbox(ServerFolder root, String name) {
			super(root, name);
		}

		public String getName() {
			String name = super.getName();


			// The placeholder inbox shows the host name when all groups are listed, and the
			// configured newsgroup otherwise; that name is also what GROUP and the synthesized To:
			// header use.
			if(name.equals(INBOX_GROUP))
				if(state().isAllNewsgroups())
					name = state().getHost();
				else
					name = state().getNewsgroup();

			return name;
		}

		public AbstractMailDriver getServer() {
			return NNTPDriver.this;
		}

		public int getMessageCount() {
			// In all-groups mode each folder selects its group on the first count request;
			// connected is set only if connectToGroup returns normally, so a thrown failure is
			// retried on the next call.
			if(state().isAllNewsgroups() && !connected)
				try {
					connectToGroup(this);
					connected = true;
				} catch(MailTransferException x) {
					log.error("getMessageCount failed", x);
				}

			return articleCount;
		}

		public ServerMessage[] loadMessages()
		throws MailTransferException {
			// Builds one message per number from firstArticle upward, e.g. first 3000 and count 3
			// give 3000, 3001 and 3002; nothing is fetched until the headers or the article are
			// needed.
			ServerMessage[] res = new ServerMessage[articleCount];
			int article = firstArticle;

			sendEvent(null, 0, MessageEvent.STARTTRANSFER);
			for(int i = 0; i < articleCount; i++) {
				final int artNr = article;

				res[i] = new ServerMessage(this, article++) {
					int lines;
					boolean withdrawn;

					public int getSize() throws IOException {
						return lines;
					}

					public void download(int action)
					throws IOException, MailTransferException {
						if(withdrawn) {
							sendEvent(null, 0, MessageEvent.MISSING);
							return;
						}

						InputStream ms = getMessageStream(artNr,
							NNTPInbox.this);

						if(ms == null)
							sendEvent(null, 0, MessageEvent.MISSING);
						else {
							sendEvent(ms, 0, MessageEvent.TRANSFER);
							// The mark only moves forward, so downloading an older article never
							// lowers it.
							if(artNr > getLastArticleRead()) {
								if(HANDLE_LAST_ARTICLE_READ != 0)
									setLastArticleRead(artNr);
							}

							// Called on the shared input stream once the listeners have handled
							// the article, before the next request reads from it.
							sin.hasMoreParts();
						}
					}

					public void delete() throws IOException {
					}

					protected Headers loadHeaders() throws IOException {
						NNTPResponse resp = sendRequest("HEAD " + artNr);

						if(resp.isOk()) {
							// Start the header set with a To: field
							// naming the newsgroup.
							Headers h = new Headers();

							h.put("To: " + NNTPInbox.this.getName());
							h.read(sin);

							String s = h.get("lines:");

							lines = Numbers.intValue(s);
							sin.hasMoreParts();
							return h;
						}

						// A failed HEAD marks the article withdrawn, so download reports MISSING
						// and isUnseen returns false.
						withdrawn = true;

						return null;
					}

					public boolean isUnseen() {
						return artNr > getLastArticleRead() && !withdrawn;
					}
				};
			}
			sendEvent(null, 0, MessageEvent.ENDTRANSFER);

			return res;
		}

		/**
		 * Wraps the stream, if one is given, in a MessageWrapper and sends an event with this
		 * folder as its source to the listeners.
		 */
		private void sendEvent(InputStream in, int len, int action)
		throws MailTransferException {
			MessageWrapper msg = null;

			if(in != null) {
				msg = new MessageWrapper(in);
				msg.setLength(len);
			}

			MessageEvent evt = new MessageEvent(this, msg, action);

			sendMessageEvent(evt);
		}

		public int getFirstArticle() { return firstArticle; }
		public void setFirstArticle(int value) {
			firstArticle = value;
			articleCount = 1;
		}

		public int getLastArticle() { return lastArticle; }
		public void setLastArticle(int value) {
			lastArticle = value;

			// Computed as a long and clamped to 0..Integer.MAX_VALUE so extreme numbers cannot
			// overflow; e.g. first 3000 and last 4233 give 1234, and a last below the first gives
			// 0.
			long count = (long)lastArticle - firstArticle + 1;

			if(count < 0)
				count = 0;
			else if(count > Integer.MAX_VALUE)
				count = Integer.MAX_VALUE;
			articleCount = (int)count;
		}

		public int getEstimatedMessageCount() {
			return estimatedArticleCount;
		}
		public void setEstimatedMessageCount(int value) {
			estimatedArticleCount = value;
		}

		public int getLastArticleRead() { return lastArticleRead; }
		public void setLastArticleRead(int value) { lastArticleRead = value; }
	}

	private static final String INBOX_GROUP = "$group$";

	/**
	 * Set after the first successful LIST, so later logons do not add the group folders again.
	 */
	private boolean haveGroupList;

	private transient DataOutputStream sout;
	private transient MimeInputStream sin;
	/**
	 * True when the driver is constructed with an explicit server and port, which turns loading
	 * and saving session data into no-ops.
	 */
	private transient boolean ignoreSettings;

	private transient ServerFolder root;
	private transient NNTPInbox inbox;
	private transient ServerConnection connection;

	public NNTPDriver() {
		init();
	}

	public NNTPDriver(String server, int port) {
		super(server, port);
	    ignoreSettings = true;
	    init();
	}

	private void init() {
		root = new ServerFolder(null, "") {
			public int getMessageCount() {
				return 0;
			}

			public ServerMessage[] loadMessages() {
				return new ServerMessage[0];
			}

			public AbstractMailDriver getServer() {
				return NNTPDriver.this;
			}

		};

        inbox = new NNTPInbox(root, INBOX_GROUP);
    }

	protected ServerConnection makeServerConnection() {
		return new ServerConnection(this, false, true);
	}

	public String getDescription() { return TYPE; }

	public int getDefaultPort() {
		return 119;
	}

	static class NNTPResponse {
		int resultCode;
		int articleNumber;
		String messageId;
		String response;

		/**
		 * Parses a status line into the leading code and, for article replies, the article number;
		 * a null line or one without a space gives code -1. For "211 1234 3000 4233 misc.test",
		 * response is everything after the code.
		 */
		NNTPResponse(String s) {
			if(s == null) {
				resultCode = -1;
				return;
			}

			int pos = s.indexOf(' ');

			if(pos > 0) {
				try {
					resultCode = Integer.parseInt(s.substring(0, pos));
				} catch(NumberFormatException ex) {
					resultCode = -1;
				}

				if(isOk()) {
					int pos2 = s.indexOf(' ', pos + 1);

					if(pos2 > 0) {
						try {
							articleNumber = Integer.parseInt(s.substring(pos + 1, pos2));
						} catch(NumberFormatException ex) {
							articleNumber = -1;
						}

						pos = s.indexOf(' ', pos2 + 1);

						if(pos > 0) {
							messageId = s.substring(pos + 1);
						}
					} else
						pos = pos2;
				}

				response = s.substring(pos + 1);
			} else
				resultCode =-1;
		}

		boolean isOk() {
			return resultCode >= 220 && resultCode <= 223;
		}
	}

	/**
	 * Sends one command line ending in CRLF, flushes, and reads exactly one reply line; any
	 * multi-line body is left on sin for the caller.
	 */
	private NNTPResponse sendRequest(String cmd) throws IOException {
		log.warn(cmd);
		sout.writeBytes(cmd);
		sout.writeBytes("\r\n");
		sout.flush();

		String res = getResponse();
		log.warn(res);
		return new NNTPResponse(res);
	}


	private String getResponse() throws IOException {
		return sin.readLine();
	}


	public void doLogon() throws MailTransferException {
		connection = getServerConnection();

		Socket socket = connection.getConnection();

		if(socket == null)
			setStatus(1);

		try {
			sout = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream(), 256));
			// Articles come dot-stuffed; the stream undoes it.
			sin = new MimeInputStream(socket.getInputStream(), ".", true);

			String welcome = getResponse();

			log.warn(welcome);

			// LIST is issued once per driver; the first token of each line becomes a child folder
			// of the inbox, and lines are read until readLine returns null.
			if(state().isAllNewsgroups()) {
				if(!haveGroupList) {
					NNTPResponse resp = sendRequest("LIST");

					if(resp.resultCode == 215) {
						String response = sin.readLine();

						while(response != null) {
							StringTokenizer tok = new StringTokenizer(response, " ");

							if(tok.hasMoreTokens())
								new NNTPInbox(inbox, tok.nextToken());
							response = sin.readLine();
						}
						sin.hasMoreParts();
						haveGroupList = true;
					} else
						setStatus(1);
				}
			} else
				connectToGroup(inbox);

			setStatus(0);
		} catch(IOException x) {
			log.error("doLogon failed", x);
			setStatus(2);
		}
	}

	public void doLogoff() {
		if(sout == null)
			return;

		try {
			sendRequest("QUIT");
		} catch(IOException x) {
		}

		try {
			sin.close();
		} catch(IOException e) { }

		try {
			sout.close();
		} catch(IOException e) { }

		connection.close();

		sout = null;
		sin = null;
	}

	/**
	 * Sends GROUP and reads the count, first and last numbers from the reply, e.g. "1234 3000
	 * 4233" gives the range 3000 to 4233; without a last number, it is first plus count minus 1.
	 * Skipped for the placeholder inbox in all-groups mode, whose name is the host.
	 */
	void connectToGroup(NNTPInbox folder) throws MailTransferException {
		if(folder == inbox && state().isAllNewsgroups())
			return;

		try {
			NNTPResponse resp = sendRequest("GROUP " + folder.getName());

			if(resp.resultCode == 211) {
				StringTokenizer tok = new StringTokenizer(resp.response, " ");

				if(tok.hasMoreTokens()) {
					folder.setEstimatedMessageCount(Numbers.intValue(tok.nextToken()));

					if(tok.hasMoreTokens()) {
						folder.setFirstArticle(Numbers.intValue(tok.nextToken()));

						if(tok.hasMoreTokens())
							folder.setLastArticle(Numbers.intValue(tok.nextToken()));
						else
							folder.setLastArticle(folder.getFirstArticle() + folder.getEstimatedMessageCount() - 1);
					}
				}
				state().setLastArticle(folder.getLastArticle());
			} else
				setStatus(1);
		} catch(IOException x) {
			log.error("connectToGroup failed", x);
			setStatus(2);
		}
	}

	/**
	 * On success returns a stream that yields a synthesized "To: group" line and then the article
	 * from the shared input, so it must be read before the next request; otherwise returns null.
	 */
	InputStream getMessageStream(int msg, NNTPInbox folder)
	throws IOException {
		NNTPResponse resp = sendRequest("ARTICLE "+ msg);

		if(resp.isOk()) {
			final String to = "To: " + folder.getName() + "\n";

			InputStream in = new SequenceInputStream(
				new StringBufferInputStream(to), sin);

			return in;
		}

		return null;
	}

	public ServerFolder getRoot() { return root; }

	public void getMessages(int action, ProgressIndicator progress)
	throws MailTransferException {
		// Get the message list of the inbox
		ServerMessage[] msg = inbox.getMessages();

		// Only unseen articles are downloaded; a failure on one is logged, and the loop moves on
		// to the next.
		for(int i = 0; i < msg.length; i++)
			try {
				if(msg[i].isUnseen())
					msg[i].download(action);
			} catch(IOException x) {
				log.error("getMessages failed", x);
			} catch(MailTransferException mtx) {
				log.error("getMessages failed", mtx);
			}

		inbox.close();
	}

	public void loadSessionData(DriverState state) {
		if(!ignoreSettings)
			inbox.setLastArticleRead(state.getLastArticleRead());
	}

	public void saveSessionData(DriverState state) {
		if(!ignoreSettings)
			state.setLastArticleRead(inbox.getLastArticleRead());
	}
}
