package org.dratedor.server;

/**
 * This exception is used to signal that a data transfer has been intentionally
 * interrupted by the client application.
 */
public class TransferInterruptedException
extends RuntimeException {
    /**
     * Creates a new TransferInterruptedException object.
     * @param msg The message descripting the event.
     */
    public
    TransferInterruptedException(String msg) {
        // Unchecked, so it can pass through methods that declare only IOException or
        // MailTransferException.
        super(msg);
    }
}
