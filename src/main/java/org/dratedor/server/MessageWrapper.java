/*
 * Wraps a message stream with its sender, addressees, length, number and progress indicator, and
 * tracks a transfer status. Changing the status through setStatus notifies every registered
 * listener in registration order with a STATUS_CHANGE event whose source and message are both this
 * wrapper. The stream belongs to the wrapper until releaseWrapper closes it.
 */
package org.dratedor.server;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.dratedor.gui.ProgressIndicator;
import org.dratedor.mail.EMailAddress;

public class MessageWrapper {
	private static Logger log =
		Logger.getLogger(MessageWrapper.class.getName());

	private InputStream msgStream;
	private Vector to;
	private EMailAddress from;
	private int status;
	private int messageNr;
	private int initialMessageLength;
	private Vector listeners = new Vector(1);
	private ProgressIndicator indicator;

	public static final int PENDING = 0;
	public static final int TRANSFERRED = 1;
	public static final int FAILED = 2;

	public MessageWrapper(InputStream in) {
		this(in, null, (Vector)null);
	}

	/**
	 * The single address is stored as a one-element vector, so getAddressees and isNewsPost behave
	 * the same for both address forms.
	 */
	public MessageWrapper(InputStream in, EMailAddress from, EMailAddress to) {
		this.to = new Vector(1);
		this.to.addElement(to);
		this.msgStream = in;
		this.from = from;
	}

	public MessageWrapper(InputStream in, EMailAddress from, Vector to) {
		this.to = to;
		this.msgStream = in;
		this.from = from;
	}

	public InputStream getInputStream() { return msgStream; }

	/** Closes the message stream, if any, and releases its reference. */
	public void releaseWrapper() {
		try {
			if(msgStream != null) {
				msgStream.close();
				msgStream = null;
			}
		} catch(IOException x) { }
	}

	public Enumeration getAddressees() {
		return to.elements();
	}

	public EMailAddress getFrom() {
		return from;
	}

	public int getLength() { return initialMessageLength; }
	public void setLength(int length) { initialMessageLength = length; }

	/**
	 * Stores the status before notifying, so listeners reading getStatus see the new value; an
	 * exception from a listener propagates, and the remaining listeners are not called.
	 */
	public void setStatus(int status) throws MailTransferException {
		this.status = status;
		sendMessageEvent();
	}

	public int getStatus() { return status; }

	public void addMessageListener(MessageListener l) {
		listeners.addElement(l);
	}

	public void removeMessageListener(MessageListener l) {
		listeners.removeElement(l);
	}

	private void sendMessageEvent() throws MailTransferException {
		MessageEvent evt = new MessageEvent(this, this, MessageEvent.STATUS_CHANGE);

		evt.logEvent("MessageWrapper.sendMessageEvent");
		for(int i = 0; i < listeners.size(); i++) {
			MessageListener listener =(MessageListener)listeners.elementAt(i);

			log.info("MessageWrapper.sendMessageEvent calling listener " +
				listener + " messageChanged (" + i + ")");
			listener.messageChanged(evt);
		}
	}

	public ProgressIndicator getProgressIndicator() { return indicator; }
	public void setProgressIndicator(ProgressIndicator indicator) {
		this.indicator = indicator;
	}

	/**
	 * True if any addressee is a news address; e.g. one newsgroup among several mail recipients is
	 * enough.
	 */
	public boolean isNewsPost() {
		for(int i = 0; i < to.size(); i++)
			if(((EMailAddress)to.elementAt(i)).isNews())
				return true;

		return false;
	}

	public int getMessageNr() { return messageNr; }
	public void setMessageNr(int messageNr) { this.messageNr = messageNr; }
}
