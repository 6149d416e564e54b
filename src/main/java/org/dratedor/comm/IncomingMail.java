package org.dratedor.comm;

import dalviro.mailer.FilterExecute;
import dalviro.mailer.FilterWrapper;
import dalviro.mailer.FolderItem;
import dalviro.mailer.Headers;
import dalviro.mailer.LogMessage;
import dalviro.mailer.jstreet;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.log4j.Logger;
import org.dratedor.MailerFrame;
import org.dratedor.gui.ProgressIndicator;
import org.dratedor.mail.Message;
import org.dratedor.server.AbstractMailDriver;
import org.dratedor.server.InboundMailDriver;
import org.dratedor.server.MailMapException;
import org.dratedor.server.MailTransferException;
import org.dratedor.server.MessageEvent;
import org.dratedor.server.MessageListener;
import org.dratedor.server.MessageWrapper;
import org.dratedor.server.ServerDriver;
import org.dratedor.server.ServerFolder;
import org.dratedor.server.ServerMessage;
import org.dratedor.server.TransferInterruptedException;
import org.dratedor.util.FileUtil;
import org.dratedor.util.RFC822Date;

/**
 * Retrieves mail into the inbox of the current account. It listens to the inbound drivers and
 * writes every transferred message to a new file inbox/XXXXXXXX.POP, adds it to the inbox index,
 * logs it, runs the Bayesian check when the account asks for it and the incoming-mail filters,
 * and counts the messages downloaded and filtered. The current message can be skipped and the
 * retrieval stopped.
 */
public class IncomingMail implements MessageListener {
	private static Logger log = Logger.getLogger(IncomingMail.class.getName());

	private jstreet parent;
	private FilterExecute filters;
	private int downloaded;
	private int filtered;
	private boolean failed;
	/**
	 * Set from other threads while the transfer thread reads them, so they are volatile.
	 */
	private volatile boolean skip;
	private volatile boolean stopped;

	public IncomingMail(jstreet parent) {
		this.parent = parent;
	}

	/**
	 * Gets the mail of every inbound server due at this tick of the timer (0 = all servers) and
	 * returns when the retrieval is done.
	 */
	public synchronized void getMail(long counter) {
		start();
		parent.startReceiving();
		ServerDriver driver = parent.getServerDriver();
		driver.addMessageListener(this);
		try {
			driver.getMessages(1, counter);
			// The |= keeps a store failure that messageChanged has already recorded during this
			// retrieval.
			failed |= !driver.downloadSuccessful();
		} catch (TransferInterruptedException x) {
			log.info("Retrieval stopped");
		} finally {
			// The listener is removed even after an interruption, so a later retrieval does not
			// store messages twice.
			driver.removeMessageListener(this);
			parent.doneReceiving();
		}
	}

	/**
	 * Retrieves the given messages of a driver that is logged on (the Popper spool, or the
	 * messages chosen in the preview window) into the inbox.
	 *
	 * @param receiving run as a retrieval of the main window, which shows the counts at the end
	 * @param action the download action: 1 retrieves (deleting as the server settings say),
	 *  2 copies the messages and leaves them on the server
	 */
	public synchronized void getMessageList(InboundMailDriver driver, ServerMessage[] msgs, boolean receiving, int action)
		throws IOException, MailTransferException {
		start();
		if (receiving) {
			parent.startReceiving();
		}
		driver.addMessageListener(this);
		try {
			// stopped is checked before each message, so Stop takes effect between messages.
			for (int i = 0; i < msgs.length && !stopped; i++) {
				if (!msgs[i].isDeleted()) {
					try {
						msgs[i].download(action);
					} catch (MailMapException x) {
						// skipped
					}
				}
			}
		} catch (TransferInterruptedException x) {
			log.info("Retrieval stopped");
		} finally {
			driver.removeMessageListener(this);
			if (receiving) {
				parent.doneReceiving();
			}
		}
	}

	/**
	 * A fresh FilterExecute for each retrieval, along with zeroed counts and cleared flags.
	 */
	private void start() {
		downloaded = 0;
		filtered = 0;
		failed = false;
		skip = false;
		stopped = false;
		filters = new FilterExecute(parent);
	}

	public int getDownloaded() {
		return downloaded;
	}

	public int getFiltered() {
		return filtered;
	}

	public boolean downloadSuccessful() {
		return !failed;
	}

	/** The message being transferred is dropped; it stays on the server. */
	public void skipCurrentMessage() {
		skip = true;
	}

	public void stopReceiving() {
		// The flag ends the loop in getMessageList; interrupting the driver ends a transfer that
		// is under way.
		stopped = true;
		parent.getServerDriver().interruptTransaction(false);
	}

	/**
	 * Stores each transferred message. A skipped message is read to its end (so the server
	 * dialogue stays in step), not kept, and reported to the driver as not retrieved.
	 */
	public void messageChanged(MessageEvent evt) throws MailTransferException {
		if (evt.getCommand() != MessageEvent.TRANSFER || evt.getMessage() == null) {
			return;
		}
		AbstractMailDriver server = evt.getSource() instanceof ServerFolder
			? ((ServerFolder) evt.getSource()).getServer() : null;
		File file = FileUtil.generateName(parent.getInboxDir());
		boolean complete;
		try {
			complete = store(evt.getMessage(), file);
		} catch (IOException x) {
			log.error("Cannot store the message in " + file, x);
			// The partial file is removed so that no half message reaches the inbox.
			file.delete();
			failed = true;
			if (server != null) {
				server.setStatus(2);
			}
			return;
		} catch (RuntimeException x) {
			// Unchecked errors also remove the file before they pass on.
			file.delete();
			throw x;
		}
		if (!complete) {
			file.delete();
			log.info("Message skipped");
			// Signals the driver that the message was not retrieved.
			throw new MailMapException("skipped", server, 6);
		}
		// Only complete messages are counted.
		downloaded++;
		receive(file, evt.getMessage().getProgressIndicator());
	}

	/**
	 * Copies the message into the file, after an X-DateReceived header with the current time.
	 *
	 * @return false when the message was skipped
	 */
	private boolean store(MessageWrapper msg, File file) throws IOException {
		ProgressIndicator indicator = msg.getProgressIndicator();
		if (indicator != null) {
			indicator.setMessageSize(msg.getLength());
		}
		InputStream in = msg.getInputStream();
		OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
		boolean complete = true;
		try {
			// Written first, so it becomes the first header of the stored file. ISO-8859-1 keeps
			// one byte per character.
			out.write((Headers.X_DateReceived_header + " " + new RFC822Date() + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
			byte[] buf = new byte[8192];
			int done = 0;
			int count;
			while ((count = in.read(buf)) > 0) {
				// After skip is set, the rest is still read but no longer written, so the server
				// dialogue stays in step. The caller deletes the bytes already written.
				if (skip) {
					complete = false;
					continue;
				}
				out.write(buf, 0, count);
				done += count;
				if (indicator != null) {
					indicator.setBytesDone(done);
				}
			}
		} finally {
			out.close();
		}
		if (!complete) {
			// Cleared only here, so a skip applies to the single message being transferred.
			skip = false;
		}
		return complete;
	}

	/**
	 * Adds the stored message to the inbox and the transaction log, then checks it for spam and
	 * runs the filters on it.
	 */
	private void receive(File file, ProgressIndicator indicator) {
		Headers hdr = new Headers(file);
		if (indicator != null) {
			indicator.setFrom(hdr.getFrom());
		}
		FolderItem inbox = MailerFrame.folderlist.getInbasketFolder();
		Message item = new Message(inbox, hdr);
		LogMessage.log(item, LogMessage.INBOUND);
		try {
			// The spam check needs both the profile setting and a loaded checker; if either is
			// missing, it is left out.
			if (MailerFrame.profile.isBayesianSpamCheck() && parent.bayesian != null) {
				parent.bayesian.checkFilterMessages(new Message[] { item });
			}
			if (filters.runFilter(new FilterWrapper(item, file))) {
				filtered++;
			}
		} catch (IOException x) {
			log.error("Filtering " + file + " failed", x);
		}
		// The folder tree shows the new unread count.
		inbox.setLabel();
	}
}
