/*
 * Reads the IMAP INBOX through JavaMail and turns each message not yet seen into a ServerMessage
 * whose delete, download and header methods reopen the folder when needed. loadMessages lists
 * every message with its UID via getMessageInfo, drops the UIDs already held in readUidl, and
 * builds one anonymous ServerMessage per remaining entry, optionally in reverse order. The folder
 * is closed again before loadMessages returns, so each later call opens it, finds its message by
 * UID rather than by number, and closes it. The readUidl set and the lastMsg counter are shared by
 * the inbox and all its messages, and downloads and deletes update them.
 */
package org.dratedor.server;

import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.IMAPMessage;

import dalviro.mailer.Headers;

import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.io.StringBufferInputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;

import org.apache.log4j.Logger;
import org.dratedor.util.ResourceManager;

/**
 * Retrieves mail from an IMAP4 server
 */
public class JavaMailDriverIMAP4 extends JavaMailDriver {
	public static final String TYPE = "JavaMail IMAP4";
	/**
	 * The logger is keyed to the JavaMailDriver class name, so this driver logs under its parent's
	 * category.
	 */
	private static Logger log = Logger.getLogger(JavaMailDriver.class.getName());

	public JavaMailDriverIMAP4() {
		super(true);
		// Both constructors build the inbox folder over the _root set up by the superclass
		// constructor.
		_inbox = new JavaMailIMAPInbox(_root);
	}

	public JavaMailDriverIMAP4(DriverState state) {
		super(state);
		_inbox = new JavaMailIMAPInbox(_root);
	}

	public String getDescription() {
		return JavaMailDriverIMAP4.TYPE;
	}

	/**
	 * 143 and 993 are the standard ports for IMAP and for IMAP over SSL.
	 */
	public int getDefaultPort() {
		return 143;
	}

	public int getDefaultPortSecure() {
		return 993;
	}

	/**
	 * Lists every message in the folder, which must already be open, as index, size, the Message
	 * itself and its UID as a decimal string; maxInfos is not read.
	 */
	public MessageInfo[] getMessageInfo(Folder folder, int maxInfos) throws IOException, MailTransferException {
		MessageInfo res[] = null;
		int i = 0;
		try {
			Message msgs[] = folder.getMessages();
			res = new MessageInfo[msgs.length];

			if (msgs.length > 0) {
				for (i = 0; i < msgs.length; i++) {
					res[i] = new MessageInfo(i, msgs[i].getSize());
					res[i].setMessage(msgs[i]);
					// The cast needs an IMAP folder; any exception here, a ClassCastException
					// included, is caught below and leaves i short of the array length.
					res[i].setID("" + ((IMAPFolder) (folder)).getUID(msgs[i]));

					if (log.isDebugEnabled()) {
						log.debug(msgs[i]);
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// i counts the entries finished before a failure, so status 5 marks a failed or partial
		// listing: with 10 messages and a failure on the fourth, i is 3 and the array is still
		// returned with empty slots past that point, and a failure in getMessages returns null.
		if (res == null || res.length != i) {
			setStatus(5);
		}
		return (res);
	}

	class JavaMailIMAPInbox extends ServerFolder {
		JavaMailIMAPInbox(ServerFolder root) {
			super(root, FOLDER_NAME);
		}

		public AbstractMailDriver getServer() {
			return (JavaMailDriverIMAP4.this);
		}

		/**
		 * Opens the INBOX read-only just to count, and closes it in finally; a MessagingException
		 * is logged, sets status 2 and yields 0.
		 */
		public int getMessageCount() throws MailTransferException {
			int count = 0;
			Folder folder = null;
			try {
				folder = _mailStore.getFolder(FOLDER_NAME);
				if (!folder.isOpen()) {
					folder.open(Folder.READ_ONLY);
				}
				count = folder.getMessageCount();
			} catch (MessagingException x) {
				log.error("getMessageCount failed", x);
				getServer().setStatus(2);
			} finally {
				if (folder != null && folder.isOpen()) {
					try {
						folder.close(true);
					} catch (MessagingException ex) {
						ex.printStackTrace();
					}
				}
			}
			return count;
		}

		public ServerMessage[] loadMessages() throws MailTransferException {
			ResourceManager rm = ResourceManager.current();
			ServerMessage res[];
			Folder folder = null;
			try {
				folder = _mailStore.getFolder(FOLDER_NAME);
				// Write access is requested only when retrieved messages will be deleted.
				if (!folder.isOpen()) {
					if (state().isDeleteRetrievedMessages()) {
						folder.open(Folder.READ_WRITE);
					} else {
						folder.open(Folder.READ_ONLY);
					}
				}
				boolean reverse = state().isReverseDownload();

				if (log.isDebugEnabled()) {
					log.debug("loadMessages calling getMessageInfo");
				}
				//ziskaj vsetky spravy (vratane uz prevzatych)
				MessageInfo allInfos[] = getMessageInfo(folder, 0);  //vrati nam MessageInfo[]

				//ak je povolene preberat iba nove spravy, tak vezmi UIDL zo state
				if (state().isImapNewMailOnly()) {
					// With new-mail-only, the UIDs kept in the state count as already read;
					// otherwise the set starts empty, so every listed message with an ID counts as
					// new.
					readUidl = state().getUIDL();
				} else {
					//nechcem len nove, tak pre istotu prazdny HashSet
					readUidl = new HashSet();
				}

				String msgUidl[] = getUidArray(allInfos); //vytiahni uid a hod do pola
				if (log.isDebugEnabled()) {
					log.debug("loadMessages calling getNewMessageInfos");
				}
				// Keeps only the entries whose UID is not in readUidl, in listing order.
				MessageInfo info[] = getNewMessageInfos(allInfos); //od vsetkych ostan iba nove

				int totalMsgs = info.length;

				if (log.isDebugEnabled()) {
					log.debug("loadMessages processing " + totalMsgs + " message(s)...");
				}

				res = new ServerMessage[totalMsgs];
				// Events with a null stream bracket the batch: action 4 before the messages are
				// built and action 5 after them.
				sendEvent(null, 0, 0, 4);
				for (int msgIndex = 0; msgIndex < totalMsgs; msgIndex++) {
					// In reverse mode slot msgIndex holds entry totalMsgs-1-msgIndex: with 3 new
					// messages res[0] gets info[2] and res[2] gets info[0].
					int messageIndex = (reverse) ? (totalMsgs - 1 - msgIndex) : msgIndex;
					MessageInfo mi = info[messageIndex];
					final int messageNr = mi.getNumber();
					final int msgSize = mi.getSize();
					// Falls back to asking the folder for the UID when the entry has no ID; the
					// folder is still open at this point.
					final String id = (mi.getID() == null) ? ("" + ((IMAPFolder) (folder)).getUID(mi.getMessage())) : mi.getID();
					final Message srvMsg = mi.getMessage();

					if (progressIndicator != null) {
						progressIndicator.setUserMessage(rm.getString("reading.msg.n") + (msgIndex + 1) + rm.getString("reading.msg.n2") + totalMsgs + "]");
					}
					// The anonymous message captures id, srvMsg, msgSize, messageNr and
					// messageIndex from this pass, plus the shared msgUidl array.
					res[msgIndex] = new ServerMessage(this, mi.getNumber()) { //toto je vnutorna trieda (anonimna) ktora je instancia serverMessage

						public void delete() throws IOException, MailTransferException {
							Folder folder = null;
							try {
								folder = srvMsg.getFolder();
								// Setting the DELETED flag needs write access, so a closed folder
								// is reopened read-write here.
								if (!folder.isOpen()) {
									//mam read-write
									folder.open(Folder.READ_WRITE);
								}
								// Looked up by UID: the folder was closed since listing, and an expunge
								// after an earlier delete shifts the message numbers.
								Message msg = ((IMAPFolder) folder).getMessageByUID(Long.parseLong(id));
								msg.setFlag(Flags.Flag.DELETED, true);
								setDeleted();
								if (msgUidl != null) {
									// A deleted message is taken out of readUidl so the set holds
									// only UIDs still on the server.
									readUidl.remove(id);
								}
								// lastMsg counts downloaded messages, so it drops by one when a
								// message at or below it is removed.
								if (messageIndex <= lastMsg) {
									lastMsg--;
								}
							} catch (MessagingException ex) {
								ex.printStackTrace();
								JavaMailIMAPInbox.this.getServer().setStatus(6);
							} finally {
								if (folder != null) {
									try {
										// Closing with true expunges, so the flagged message is
										// removed from the server at once.
										folder.close(true);
									} catch (Exception ex) {
										ex.printStackTrace();
									}
								}
							}
						}

						// Action 3 fetches the full MIME stream but never marks it read; action 1
						// chooses the mode by size and may delete afterwards; any other action
						// fetches and marks read.
						public void download(int action) throws IOException, MailTransferException {
							int downloadMode;
							boolean doTop = false;
							int linesToFetch = Integer.MAX_VALUE;
							if (action == 3) {
								doTop = true;
								linesToFetch = 50;
								downloadMode = 1;
							} else {
								if (action == 1) {
									downloadMode = getDownloadMode(msgSize);
								} else {
									downloadMode = 1;
								}
							}

							try {
								if (!srvMsg.getFolder().isOpen()) {
									if (state().isDeleteRetrievedMessages()) {
										srvMsg.getFolder().open(Folder.READ_WRITE);
									} else {
										srvMsg.getFolder().open(Folder.READ_ONLY);
									}
								}
								switch (downloadMode) {
									case 1:
										// A zero-size message is deleted instead of being sent on.
										if (msgSize == 0) {
											delete();
											break;
										}
										// Looked up again by UID, as in delete: numbers shift after an expunge.
										Message current = ((IMAPFolder) srvMsg.getFolder()).getMessageByUID(Long.parseLong(id));
										// The raw MIME stream goes to the listeners as a command 1
										// event carrying the message number and size.
										JavaMailIMAPInbox.this.sendEvent(((IMAPMessage) current).getMimeStream(), messageNr, msgSize, 1);
										// With delete-retrieved set, a normal download removes the
										// message instead of marking it read.
										if ((action == 1) && state().isDeleteRetrievedMessages()) {
											delete();
										} else {
											if (action == 3) {
												break;
											}

											JavaMailIMAPInbox.this.markAsRead(msgUidl, id);

											if (action == 1) {
												lastMsg++;
											}
										}
										break;
									// Mode 2, an oversized message, is only marked read; no
									// content is transferred.
									case 2:
										JavaMailIMAPInbox.this.markAsRead(msgUidl, id);
										break;
									default:
										break;
								}
							} catch (MessagingException ex) {
								JavaMailIMAPInbox.this.getServer().setStatus(6);
								ex.printStackTrace();
							}
						}

						public int getSize() throws IOException, MailTransferException {
							return (msgSize);
						}

						// In the shown flow msgUidl is always an array, so the result is whether
						// id is absent from readUidl; the lastMsg comparison applies only when
						// there is no UID array.
						public boolean isNew() {
							if (msgUidl == null) {
								if (messageNr <= lastMsg) {
									return false;
								}
							} else {
								if (readUidl.contains(id)) {
									return false;
								}
							}
							return true;
						}

						private int getDownloadMode(int msgSize) {
							int maxKiloBytes = state().getMaxKiloBytes();
							// Check, if message is too large
							if ((maxKiloBytes > 0) && (((msgSize) / 1024) > maxKiloBytes)) {
								return (2);
							} else {
								return (1);
							}
						}

						// Returns null when the server call fails, and closes the folder with
						// expunge in every case.
						protected Headers loadHeaders() throws IOException, MailTransferException {
							try {
								Headers hdrs = new Headers();
								if (!srvMsg.getFolder().isOpen()) {
									srvMsg.getFolder().open(Folder.READ_ONLY);
								}

								// Looked up by UID, as in delete: numbers shift after an expunge.
								Message current = ((IMAPFolder) srvMsg.getFolder()).getMessageByUID(Long.parseLong(id));
								hdrs.read(((IMAPMessage) (current)).getAllHeaderLines());

								return hdrs;
							} catch (MessagingException ex) {
								ex.printStackTrace();
								return null;
							} finally {
								try {
									srvMsg.getFolder().close(true);
								} catch (MessagingException ex) {
									ex.printStackTrace();
								}
							}
						}

						// Chains three streams: the header text, the original message stream, then
						// a warning that states the size and the limit in bytes, e.g. 102400 for a
						// 100 KB limit.
						private InputStream getTooLargeWarningStream(int msgSize, InputStream sin) {
							ResourceManager rm = ResourceManager.current();
							int maxKiloBytes = state().getMaxKiloBytes();
							String warning = rm.getString("max.size.msgh1") +
									rm.getString("max.size.msg1") +
									msgSize + rm.getString("max.size.msg2") +
									(maxKiloBytes * 1024) + rm.getString("max.size.msg3") +
									rm.getString("max.size.msgh2") +
									rm.getString("max.size.msg4") + msgSize +
									rm.getString("max.size.msg5") + (maxKiloBytes * 1024) +
									rm.getString("max.size.msg6") +
									rm.getString("max.size.msgh3");
							Vector v = new Vector(3);
							v.addElement(new StringBufferInputStream(rm.getString("max.size.hdr")));
							v.addElement(sin);
							v.addElement(new StringBufferInputStream(warning));
							return (new SequenceInputStream(v.elements()));
						}

					};

				}
				sendEvent(null, 0, 0, 5);
			} catch (MessagingException x) {
				log.error("loadMessages failed", x);
				// On failure callers get an empty array, so no messages are processed.
				res = new ServerMessage[0];
			} catch (IOException x) {
				log.error("loadMessages failed", x);
				res = new ServerMessage[0];
			} finally {
				// The folder is closed whether or not listing succeeded; the returned messages
				// reopen it themselves.
				if (folder != null && folder.isOpen()) {
					try {
						folder.close(true);
					} catch (MessagingException me) {
						me.printStackTrace();
					}
				}
			}
			return (res);
		}

		/**
		 * Records the UID as read only when a UID array exists.
		 */
		private void markAsRead(String[] msgUidl, String id) {
			if (msgUidl != null) {
				readUidl.add(id);
			}
		}

		/**
		 * A null stream yields an event with a null message, which the start and end signals use.
		 */
		private void sendEvent(InputStream in, int msgNr, int len, int action) throws MailTransferException {
			MessageWrapper msg = null;
			if (in != null) {
				msg = new MessageWrapper(in);
				msg.setMessageNr(msgNr);
				msg.setLength(len);
			}
			MessageEvent evt = new MessageEvent(this, msg, action);
			sendMessageEvent(evt);
		}

		/**
		 * Entries without an ID are dropped as well.
		 */
		private MessageInfo[] getNewMessageInfos(MessageInfo[] infoList) {
			if (log.isDebugEnabled()) {
				log.debug("getNewMessageInfos processing " + infoList.length + " MessageInfo's");
			}
			//List to store new MessageInfo's
			List newInfos = new ArrayList(infoList.length);
			//Loop through all MessageInfo objects
			for (MessageInfo info : infoList) {
				//If its ID is not in the read UIDL, add the MessageInfo
				if (info.getID() != null && !readUidl.contains(info.getID())) {
					newInfos.add(info);
					if (log.isDebugEnabled()) {
						log.debug("getNewMessageInfos new message #" + info.getNumber() + ", UIDL " + info.getID() + ", size " + info.getSize());
					}
				}
			}
			if (log.isDebugEnabled()) {
				log.debug("getNewMessageInfos found " + newInfos.size() + " new messages");
			}
			MessageInfo[] infos = new MessageInfo[newInfos.size()];
			int index = 0;
			for (Object newInfo : newInfos) {
				infos[index++] = (MessageInfo) newInfo;
			}
			return (infos);
		}

		/**
		 * The array keeps the order of allInfos and may hold null IDs.
		 */
		private String[] getUidArray(MessageInfo[] allInfos) {
			String[] uids = new String[allInfos.length];
			int index = 0;
			for (MessageInfo info : allInfos) {
				uids[index++] = info.getID();
			}
			return (uids);
		}



	}


}
