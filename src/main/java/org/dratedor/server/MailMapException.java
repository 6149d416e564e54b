/*
 * A MailTransferException subtype that passes message, source and code through unchanged.
 */
package org.dratedor.server;

public class MailMapException extends MailTransferException {
	public MailMapException(String msg, AbstractMailDriver source, int errorCode){
		super(msg,source,errorCode);
	}

}
