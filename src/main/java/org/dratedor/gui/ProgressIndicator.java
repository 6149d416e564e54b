package org.dratedor.gui;

import dalviro.mailer.CharacterSets;

import org.apache.log4j.Logger;
import org.dratedor.server.MailTransferException;
import org.dratedor.server.TransferInterruptedException;
import org.dratedor.util.ResourceManager;

/**
 * Helper class that manages progress messages in the status area.
 *
 */
public class ProgressIndicator {

	private static Logger log = Logger.getLogger(ProgressIndicator.class.getName());

	private static final int MSG_START = 0;
	private static final int MSG_PROGRESS = 1;
	private static final int MSG_DONE = 2;
	private static final int MSG_FAILED = 3;
	private static final int MSG_USER = 4;
	private static final int MSG_IP_RANGE = 5;
	private static final int MSG_LOGON = 6;
	private static final int MSG_LOGON_OK = 7;
	private static final int MSG_LOGON_FAILED = 8;
	private static final int MSG_NOT_MAIL_MAPPED = 9;

	// update message only after this time (int msec)

	private static final int TIME_INTERVAL = 3000;

	private static final ResourceManager rm = ResourceManager.current();

	// message properties

	private int messageCount;	// number of messages
	private int currentMessage;	// index of current message
	private long messageSize;	// size of current message
	private long bytesDone;		// number of bytes transFrom for current message
	private long bytesLast;		// number of bytes at last update
	private long bytesNext;		// number of bytes to transFrom before next update
	private long timestamp;		// when to post next update
	private String from;		// the "From" header field

	private String baseText;

	// the text field where we post progress
	
	private LogLabel statusField;

	// user supplied message and the kind of message to show

	private String userMessage;
	private int messageType;
	
	// the name of the current server

	private String server = "";
	
	private boolean stopRequested;
	
	public ProgressIndicator(String rid, LogLabel statusField) {
		baseText = rm.getString(rid);
		this.statusField = statusField;
	}

	public ProgressIndicator(LogLabel statusField) {
		this.statusField = statusField;
		baseText = "";
	}

	public String getServer() {
		return server;
	}

	public void setServer(String srvr) {
		server = srvr;
		messageType = MSG_START;
		update(true);
	}

	public void startLogon() {
		messageType = MSG_LOGON;
		update(true);
	}

	public void logonDone(boolean success) {
		messageType = success ? MSG_LOGON_OK : MSG_LOGON_FAILED;
		update(true);
	}

	public void setUserMessage(String msg) {
		userMessage = msg;
		messageType = MSG_USER;
		update(true);
	}

	public void setMessageCount(int count) {
		messageCount = count;
		currentMessage = 0;
		messageSize = 0;
		bytesDone = 0;
		bytesLast = 0;
		bytesNext = 0;
		from = null;
	}

	public int getCurrentMessage() {
		return currentMessage;
	}

	public void setCurrentMessage(int messageNr) {
		currentMessage = messageNr;
		from = null;
		messageSize = 0;
		messageType = MSG_PROGRESS;
		bytesDone = 0;
		bytesLast = 0L;
		bytesNext = 0L;
		timestamp = System.currentTimeMillis() + TIME_INTERVAL;
	}

	// size == 0	-> size unknown
	// size != 0	-> update status text in at most ten steps of the message size

	public void setMessageSize(long size) {
		messageSize = size;
		messageType = MSG_PROGRESS;

		if (log.isDebugEnabled()) {
			log.debug("setMessageSize: size is " + size);
		}
		
		if (size == 0) {
			// don't know the message size -> set bytesNext to -1 for update method
			bytesNext = -1;
		} else {
			// Number of byte-based update steps: one per started 4 KiB block, at most ten.
			// Example: size 20000 gives (20000+4095)/4096 = 5 steps.
			long count = Math.min(10, (size + 0x0FFF) / 0x1000);
			if (log.isDebugEnabled()) {
				log.debug("setMessageSize: count is " + count);
			}
			// Only reachable when size is negative, since any positive size yields at least one
			// step.
			if (count == 0) {
				// that's right: it's very small
				count = 10;
			}
			// Bytes between updates. Example: size 20000 with 5 steps gives 24095/5 = 4819 bytes.
			bytesNext = (size + 0x0FFF) / count;
			if (log.isDebugEnabled()) {
				log.debug("setMessageSize: bytesNext is " + bytesNext);
			}
		}
		if (log.isDebugEnabled()) {
			log.debug("setMessageSize: bytesLast is " + bytesLast);
		}
	}

	public void setBytesDone(int done) {
		bytesDone = done;
		update(false);
	}

	public void setFrom(String from) {
		this.from = CharacterSets.getInstance().isoTranslate(from);
	}
	
	public void setBaseText(String rid) {
		baseText = rm.getString(rid);
	}
	
	public void setMessageDone() {
		if (messageType != MSG_DONE) {
			messageType = MSG_DONE;
			update(true);
		}
	}

	public void setMessageFailed() {
		if (messageType != MSG_FAILED) {
			messageType = MSG_FAILED;
			update(true);
		}
	}

	public void setMessageIPRange() {
		if (messageType != MSG_IP_RANGE) {
			messageType = MSG_IP_RANGE;
			update(true);
		}
	}

	public void setMessageRejected() {
		if (messageType != MSG_NOT_MAIL_MAPPED) {
			messageType = MSG_NOT_MAIL_MAPPED;
			update(true);
		}
	}

	public void setMailTransferError(MailTransferException mtx) {
		int statusCode = -1;
		// Maps transfer error codes to a status; codes not listed leave statusCode at -1 and
		// change nothing.
		switch (mtx.getErrorCode()) {
		case 1:
		case 3:
		case 4:
		case 9:
			statusCode = MSG_LOGON_FAILED;
			break;

		case 2:
			// Code 2 counts as a logon failure only while the logon message is showing.
			if (messageType == MSG_LOGON) {
				statusCode = MSG_LOGON_FAILED;
			} else {
				statusCode = MSG_FAILED;
			}
			break;

		case 6:
			statusCode = MSG_FAILED;
			break;

		case 7:
			statusCode = MSG_IP_RANGE;
			break;
		
		// ignore errors that are irrelevant to the status string
		}

		// Skips the redraw when the status is already showing, like the setMessage methods.
		if (statusCode >= 0 && messageType != statusCode) {
			messageType = statusCode;
			update(true);
		}
	}

	// the resulting text looks like this: base_text server: [n of m] status from
	//
	// - base_text: the message base text
	// - server: the current server, if set
	// - n of m: message number and count
	// - from: the from field, if present

	private String getText() {
		StringBuffer buf = new StringBuffer(100);

		buf.append(baseText).append(' ');
		if (server != null && server.length() > 0) {
			buf.append(server).append(": ");
		}

		switch (messageType) {
		case MSG_START:
			buf.append(rm.getString("connect.server"));
			break;

		case MSG_LOGON:
			buf.append(rm.getString("logon.msg.server"));
			break;

		case MSG_LOGON_OK:
			buf.append(rm.getString("logon.success"));
			break;

		case MSG_LOGON_FAILED:
			buf.append(rm.getString("logon.unsuccess"));
			break;

		case MSG_USER:
			buf.append(userMessage);
			break;

		default:
			// Message numbering shows only once setCurrentMessage has been given a positive
			// number.
			if (currentMessage > 0) {
				buf.append('[').append(currentMessage);
				if (messageCount > 0) {
					buf.append(rm.getString("of.bracketed")).append(messageCount); 
				}
				buf.append("] ");
			}
			switch (messageType) {
			case MSG_PROGRESS:
				if (messageSize == 0) {
					buf
						.append('(')
						.append(bytesDone)
						.append(' ')
						.append(rm.getString("bytes"))
						.append(')');
				} else {
					// Integer percentage; 100L keeps the product in long range. Example: 4819 of
					// 20000 bytes gives 24.
					buf
						.append('(')
						.append((100L * bytesDone) / messageSize)
						.append(rm.getString("percent.of"))
						.append(messageSize)
						.append(')');
				}
				break;

			case MSG_DONE:
				buf.append(rm.getString("was.cpl.ok"));
				break;

			case MSG_FAILED:
				buf.append(rm.getString("trns.fl"));
				break;

			case MSG_IP_RANGE:
				buf.append(rm.getString("not.in.ip.range"));
				break;
				
			case MSG_NOT_MAIL_MAPPED:
				buf.append(rm.getString("mail.map.reject"));
				break;
				
			}

			if (from != null) {
				buf.append(' ').append(rm.getString("from")).append(' ').append(from);
			}
			break;
		}
		
		return buf.toString();
	}

	private void update(
		boolean forceUpdate
	) {
		// A pending stop is reported and cleared here, then thrown, so any progress call after
		// requestStop aborts the transfer once.
		if (stopRequested) {
			statusField.setProgress(rm.getString("process.halted"));
			stopRequested = false;
			throw new TransferInterruptedException("Interrupted!");
		}
		
		long t = System.currentTimeMillis();

		// Posts when forced, when TIME_INTERVAL has passed, or when byte-based updates are on and
		// bytesDone has reached the next threshold.
		if (forceUpdate
			|| (t >= timestamp)
			|| ((bytesNext != 0) && (bytesDone >= bytesLast))) {
			
			// The -1 marker from setMessageSize is turned into 0 on the first update, which turns
			// byte-triggered updates off.
			if (bytesNext == -1) {
				// message size isn't known -> no byte based updates
				bytesNext = 0;
			} else if (bytesNext != 0 && messageSize != 0 && bytesDone > messageSize) {
				// message is longer than announced
				bytesNext = 0;
				messageSize = 0;
			}

			// Next byte threshold for an update; with bytesNext 0 it only tracks bytesDone and
			// never triggers anything.
			bytesLast = bytesDone + bytesNext;
			statusField.setProgress(getText());
			// A forced or byte-based update also restarts the time interval.
			timestamp = t + TIME_INTERVAL;
		}
	}

	// makes the next update interrupt the transfer
	public void requestStop() {
		// Takes effect only on the next update call; this method itself doesn't stop anything.
		stopRequested = true;
	}
}
