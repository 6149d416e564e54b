/*
 * Sends queued outgoing messages through the server driver on one background thread, and files
 * each message once the driver reports it transferred. The static send creates the single instance
 * on first use. That instance registers itself as a message listener on the server driver and
 * starts the worker thread. Messages join its queue one at a time, or all at once from the outbox
 * folder. For each message, run streams the content through a pipe fed by a separate upload thread
 * while the driver reads the other end, and it records a MessageInfo keyed by the wrapper so
 * messageChanged can find it. switchAccount queues null, which ends the worker and detaches the
 * instance.
 */
package dalviro.mailer;

import java.io.File;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.dratedor.dialogs.OKDialog;
import org.dratedor.gui.ProgressIndicator;
import org.dratedor.mail.EMailAddress;
import org.dratedor.mail.Message;
import org.dratedor.server.MessageEvent;
import org.dratedor.server.MessageListener;
import org.dratedor.server.MessageWrapper;
import org.dratedor.util.Queue;

/**
 * Queue for outgoing messages.
 * Messages are taken from the queue one at a time by a background thread
 *  and handed to the server driver.
 */
class OutgoingMessages implements MessageListener, Runnable {
	private static Logger log = Logger.getLogger(OutgoingMessages.class.getName());
	/**
	 * Created on demand by send and cleared by switchAccount, so a later send builds a new
	 * instance with its own queue, listener registration and thread.
	 */
	private static OutgoingMessages instance;

	private jstreet app = jstreet.getInstance();

	/**
	 * Ties a driver wrapper to its stored message and to the folder it is filed into after
	 * sending; a null sentFolder makes messageChanged delete the message instead of moving it.
	 */
	static class MessageInfo {
		MessageWrapper wrap;
		Message item;
		FolderItem sentFolder;
	}
	/**
	 * Maps each MessageWrapper handed to the driver to its MessageInfo, so messageChanged can
	 * resolve evt.getMessage(); an entry is removed only when its transfer reports status 1.
	 */
	private Hashtable info;
	private Queue queue;

	/**
	 * Makes the before-send exit program run once per batch: it is set when the first message is
	 * taken and cleared when the driver reports command 3.
	 */
	private boolean sendExitInvoked;

	/**
	 * If item is null then all messages in the OUTBOX are inserted into the
	 *  queue. If item is not null then the message is added to the queue.
	 */
	public static synchronized void send(Message item) {
		if (instance == null) {
			instance = new OutgoingMessages();
		}
		if (item == null) {
			instance.sendOutbox();
		} else {
			instance.addMessage(item);
		}
	}

	/**
	 * The null entry makes the worker thread remove its listener and return once it reaches that
	 * entry, and dropping the instance lets the next send start fresh.
	 */
	public static void switchAccount() {
		if (instance != null) {
			instance.queue.put(null);
			instance = null;
		}
	}

	/**
	 * The listener is registered before the worker starts, so driver events for the first message
	 * sent can reach messageChanged.
	 */
	private OutgoingMessages() {
		app.getServerDriver().addMessageListener(this);
		info = new Hashtable();
		queue = new Queue();
		new Thread(this, "Outgoing messages").start();
	}

	/**
	 * Reloads the outbox index and queues every entry in it; nothing is queued when there is no
	 * outbox folder or no index.
	 */
	private synchronized void sendOutbox() {
		FolderItem outbasket = jstreet.folderlist.getOutbasketFolder();
		if (outbasket != null) {
			FolderIndex index = outbasket.getFolderIndex();
			if (index != null) {
				index.loadIndex(true);
				int count = index.getMessageCount();
				for (int i = 0; i < count; i++) {
					instance.addMessage(index.getIndexItem(i));
				}
			}
		}
	}

	/** Synchronised in static send method */
	public void addMessage(Message item) {
		queue.putUnique(item);
	}

	public void run() {
		for (;;) {
			// The item is only peeked here, so it stays at the head of the queue until the finally
			// block below calls get.
			final Message item = (Message)queue.peek();
			if (item == null) {
				app.getServerDriver().removeMessageListener(this);
				return;
			}
			try {
				if ( ! sendExitInvoked) {
					app.runExitProgram(jstreet.profile.getBeforeSendExit());
					sendExitInvoked = true;
				}
				// The send menu item stays disabled while a batch is in progress and is re-enabled
				// on command 3 in messageChanged.
				if (app.getMenus() != null && app.getMenus().getFileSendMenuItem() != null) {
					app.getMenus().getFileSendMenuItem().setEnabled(false);
					app.setLedColour(2, 5);
				}
				// All information relating to message
				final MessageInfo mi = new MessageInfo();
				try {
					mi.item = item;
					/* Setup addresses */
					final SendItem senditem = new SendItem(app, mi.item);
					EMailAddress addr = senditem.getFrom();
					// The reply-to address is used as the sender when the message has no From.
					if (addr == null) {
						addr = senditem.getReplyTo();
					}
					senditem.setupAddresses();
					Vector multiple = senditem.getMultipleAddresses();
					// Each address in getMultipleAddresses gets its own SendItem, pipe, upload
					// thread and a wrapper addressed to that recipient alone; these copies have no
					// sent folder and are not given a wrapper listener.
					for (int k = 0; k < multiple.size(); k++) {
						if (log.isDebugEnabled()) {
							log.debug("multiple send");
						}
						MessageInfo mi_mult = new MessageInfo();
						mi_mult.item = mi.item;
						final SendItem si_mult = new SendItem(app, mi_mult.item);
						final PipedInputStream pin_mult = new PipedInputStream();
						// Connected here, before the driver can read: read() on an unconnected pipe
						// fails the send with "Pipe not connected" when the upload thread starts late.
						final PipedOutputStream pout_mult = new PipedOutputStream(pin_mult);
						EMailAddress to = (EMailAddress)multiple.elementAt(k);
						mi_mult.wrap = new MessageWrapper(pin_mult, addr, to);
						info.put(mi_mult.wrap, mi_mult);
						mi_mult.wrap.setLength(si_mult.getLength());
						mi_mult.sentFolder = null;
						// Addressing approach 2 puts each separate recipient on the Bcc line; any
						// other approach keeps the recipient's own Bcc, Cc or To role.
						if (si_mult.getAddressingApproach() == 2) {
							si_mult.addBccAddress(to);
						} else {
							if (to.isBcc()) {
								si_mult.addBccAddress(to);
							} else if (to.isCc()) {
								si_mult.addCcAddress(to);
							} else {
								si_mult.addToAddress(to);
							}
						}
						new Thread("OutgoingMessage.run2") {
							public void run() {
								try {
									try {
										si_mult.uploadMessage(new PrintStream(pout_mult), mi_mult.item);
									} finally {
										pout_mult.close();
									}
								} catch (IOException x) {
									log.error("run(1) caught "+x, x);
								}
							}
						}.start();
						// The driver reads pin_mult while the upload thread writes the other end;
						// closing pout_mult in finally ends the stream even when the upload fails.
						app.getServerDriver().sendMessage(mi_mult.wrap);
					}
					PipedInputStream pin = new PipedInputStream();
					final PipedOutputStream pout = new PipedOutputStream(pin);
					mi.wrap = new MessageWrapper(pin, addr, senditem.getToAddresses());
					info.put(mi.wrap, mi);
					mi.wrap.setLength(senditem.getLength());
					mi.sentFolder = senditem.getFolder();
					if (log.isDebugEnabled()) {
						log.debug("mi.sentFolder = "+mi.sentFolder);
					}
					if (log.isDebugEnabled()) {
						log.debug("Launching new thread");
					}
					new Thread("OutgoingMessage.run3") {
						public void run() {
							try {
								try {
									senditem.uploadMessage(new PrintStream(pout), mi.item);
								} finally {
									pout.close();
								}
							} catch (IOException x) {
								log.error("run(2) caught "+x, x);
							}
						}
					}.start();

					mi.wrap.addMessageListener(this);
					app.getServerDriver().sendMessage(mi.wrap);
				} finally {
					// Removing the head even when setup throws keeps the peek above from picking
					// the same failing message again.
					queue.get();
				}
			} catch (IOException x) {
				log.error("run(3) caught "+x, x);
			}
			// Without a send menu item (no menus in -mailto mode) the loop ends after one message
			// and the listener stays registered.
			if (app.getMenus() == null || app.getMenus().getFileSendMenuItem() == null) {
				return;
			}
		}
	}

	/**
	 * Command 2 reports a status change for one wrapper. Status 1 files or deletes the message and
	 * forgets the wrapper, and status 2 is only logged, leaving its entry in info. Command 3
	 * closes a batch.
	 */
	public void messageChanged(MessageEvent evt) {
		switch (evt.getCommand()) {
		case 2: {
				MessageInfo mi = (MessageInfo)info.get(evt.getMessage());
				if (mi != null) {
					switch (mi.wrap.getStatus()) {
					case 1:
						if (log.isDebugEnabled()) {
							log.debug("Message transferred.");
						}
						mi.wrap.removeMessageListener(this);
						Message item = mi.item;
						File outFile = item.getFile();
						FolderItem outbox = item.getFolder();
						// With a sent folder, the send is logged and the message is marked opened
						// and sent, then moved; without one, the outbox copy is deleted.
						if (mi.sentFolder != null) {
							String serverText = "Server: (unknown)";
							ProgressIndicator indicator = mi.wrap.getProgressIndicator();
							if (indicator != null) {
								serverText = "Server: "+indicator.getServer();
							}
							// Record the send in the transaction log
							LogMessage.log(null, outFile, 2, serverText);
							try {
								item.setOpened(true);
								item.setSent(true);
								item.move(mi.sentFolder);
								mi.sentFolder.setLabel();
							} catch (IOException x) {
								// A failed move leaves the message where it was and only tells the
								// user; the info entry is still removed below.
								new OKDialog(app, "Failed to move " + outFile.getAbsolutePath() + " after sending.");
							}
						} else {
							item.delete();
						}
						outbox.setLabel();
						info.remove(mi.wrap);
						break;
					case 2:
						if (log.isDebugEnabled()) {
							log.debug("Message send failed.");
						}
						break;
					default:
						break;
					}
				}
			}
			break;
		case 3:
			if (app.getMenus() != null && app.getMenus().getFileSendMenuItem() != null) {
				app.getMenus().getFileSendMenuItem().setEnabled(true);
			}
			app.runExitProgram(jstreet.profile.getAfterSendExit());
			// Clearing the flag after the after-send exit lets the next message queued run the
			// before-send exit again.
			sendExitInvoked = false;
			app.sortMessages();
			app.updateSendStatus();
			break;
		default:
			break;
		}
	}
}
