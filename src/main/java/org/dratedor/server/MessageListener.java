/*
 * Callback that receives each MessageEvent and may fail with MailTransferException.
 */
package org.dratedor.server;

public interface MessageListener {
	public void messageChanged(MessageEvent evt) throws MailTransferException;
    }
