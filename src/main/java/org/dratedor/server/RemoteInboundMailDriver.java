package org.dratedor.server;

import dalviro.mailer.FolderItem;
import dalviro.mailer.Headers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.dratedor.mail.EMailAddress;

/**
 * Base for remote inbound drivers. It keeps the listeners that receive message events and filters
 * messages with a mail map. The map is a comma-separated list of fragments matched
 * case-insensitively against the recipient addresses: the To, CC and BCC headers plus every "for
 * <...>" clause in the Received header. A match accepts the message unless exclude mode is set,
 * and exclude mode inverts the result when nothing matches.
 */
public abstract class RemoteInboundMailDriver extends BaseMailDriver implements InboundMailDriver {

	private static Logger log = Logger.getLogger(RemoteInboundMailDriver.class.getName());


	private transient ArrayList targets = new ArrayList();

	protected RemoteInboundMailDriver() {
	}

	protected RemoteInboundMailDriver(String host, int port) {
		super(host, port);
	}

	public void addMessageListener(MessageListener target) {
		targets.add(target);
	}

	public void removeMessageListener(MessageListener target) {
		targets.remove(target);
	}

	public void sendMessageEvent(MessageEvent evt) throws MailTransferException {
		evt.logEvent("RemoteInboundMailDriver.sendMessageEvent");

		// Listeners run in the order they were added; an exception from one stops the rest.
		for(int i = 0; i < targets.size(); i++) {
			MessageListener listener = (MessageListener)targets.get(i);
			log.info("RemoteInboundMailDriver.sendMessageEvent calling listener " + listener + " messageChanged (" + i + ")");
			listener.messageChanged(evt);
		}
	}

	public FolderItem getDefaultFolder(Headers h) {
		return null;
	}

	public boolean accept(ServerMessage msg)
		throws IOException, MailTransferException
	{

		String mailMap = state().getMailMap();
		if(mailMap != null && mailMap.length() != 0) {

			Headers h = msg.getHeaders();

			EMailAddress[] to = h.getToAddresses();
			EMailAddress[] cc = h.getCCAddresses();
			EMailAddress[] bcc = h.getBCCAddresses();
			// Lowercased so that the "for <" search and the address text do not depend on case.
			String received = h.getReceived().toLowerCase();

			int size = 0;
			if(to != null) { size += to.length; }
			if(cc != null) { size += cc.length; }
			if(bcc != null) { size += bcc.length; }
			if(received.length() > 0) {
				// Counts every "for <" clause so the array is large enough before any addresses
				// are copied in.
				for(int pos = 0; (pos = received.indexOf("for <", pos)) != -1; pos++) { size++; }
			}

			EMailAddress[] all = new EMailAddress[size];
			int off = 0;
			if(to != null) { System.arraycopy(to, 0, all, off, to.length); off += to.length; }
			if(cc != null) { System.arraycopy(cc, 0, all, off, cc.length); off += cc.length; }
			if(bcc != null) { System.arraycopy(bcc, 0, all, off, bcc.length); off += bcc.length; }
			if(size > off) {
				// Entries without a closing '>' leave their slot null, so the match loop only
				// looks at the filled slots.
				for(int pos = 0; (pos = received.indexOf("for <", pos)) != -1; pos++) {
					int pos2 = received.indexOf(">", pos);
					if(pos2 != -1) {
						all[off++] = new EMailAddress("Received:", received.substring(pos + 4, pos2 + 1));
					}
				}
			}

			// Only commas split the map and tokens are not trimmed, so "sales, help" gives "sales"
			// and " help"; the second matches only where a space comes before "help".
			StringTokenizer tok = new StringTokenizer(mailMap, ",");
			while(tok.hasMoreTokens()) {
				String s = tok.nextToken();
				for(int i = 0; i < off; i++) {
					if(all[i].toString().toLowerCase().indexOf(s.toLowerCase()) >= 0) {
						// The first match decides: accept in normal mode, reject in exclude mode.
						return !state().isMailMapExclude();
					}
				}
			}

			// No fragment matched any address, so the message is rejected in normal mode and
			// accepted in exclude mode.
			return state().isMailMapExclude();

		}

		// An empty or missing mail map accepts every message.
		return true;

	}

}
