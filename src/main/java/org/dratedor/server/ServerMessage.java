package org.dratedor.server;

import dalviro.mailer.Headers;

import java.io.IOException;

/**
 * This implements a server message. It contains headers and a local file
 * obtained by downloading the actual message from the server. 
 */
public abstract class ServerMessage {
    /** The message is new. */
    public static final int FLAG_NEW = 0x01;
    /** The message has be deleted on the server. */
    public static final int FLAG_DELETED = 0x02;
    /** The message is unseen. */
    public static final int FLAG_UNSEEN = 0x04;

    /** Message headers. */
    private Headers headers;
    /** The server folder containing this message. */
    private ServerFolder folder;
    /** The message's id on the server. */
    private int messageId;
    /** The message's flags. */
    private int flags;
    /** The marked state of the message. */
    private boolean marked;

    /**
     * Create a new ServerMessage object.
     * @param messageId The message identifier.
     */
    public
    ServerMessage(
    ServerFolder folder,
    int messageId
    ) {
        this.folder = folder;
        this.messageId = messageId;
    }

    /**
     * Get the message headers, loading them if needed.
     * @return The message headers or null.
     * @throws IOException, MailTransferException.
     */
    public synchronized Headers
    getHeaders()
    throws IOException, MailTransferException {
        // Both overloads lock the same message, and Java monitors are reentrant, so this nested
        // call cannot block itself.
        return getHeaders(false);
    }

    /**
     * Get the message headers if they can be retrieved.
     * @param refresh Get the headers from the server.
     * @return The message headers or null.
     * @throws IOException, MailTransferException.
     */
    public synchronized Headers
    getHeaders(boolean refresh)
    throws IOException, MailTransferException {
        // Headers are cached after the first load. Passing refresh reloads them even if cached. A
        // null result is retried on the next call.
        if(refresh || headers == null) {
            headers = loadHeaders();
        }
        return headers;
    }

    /**
     * Load the headers for this message. Must be implemented by a subclass.
     * @return The headers.
     * @throws IOException, MailTransferException.
     */
    protected abstract Headers
    loadHeaders()
    throws IOException, MailTransferException;

    /**
     * Set a flag on the message.
     * @param flag The flag.
     */
    public void
    setFlag(int flag) {
        // Flags form a bit set, so this adds one bit and leaves the others alone. For example,
        // FLAG_NEW on 0x04 gives 0x05.
        flags |= flag;
    }

    /**
     * Clear a flag on the message.
     * @param flag The flag.
     */
    public void
    clearFlag(int flag) {
        // Clears only the given bits. For example, clearFlag(FLAG_NEW) on 0x05 leaves 0x04.
        flags &= (~flag);
    }

    /**
     * Size of the message. Subclasses may contact the server to find it.
     */
    public abstract int
    getSize()
    throws IOException, MailTransferException;

    /**
     * Get the message identifier.
     * @return The identifier.
     */
    public int
    getMessageId() {
        return messageId;
    }

    /**
     * Get the containing folder.
     * @return The folder.
     */
    public ServerFolder
    getFolder() {
        return folder;
    }

    /**
     * Download the message from the server. Must be implemented by a subclass.
     * @param size Don't download if the message is larger than this amount;
     * @throws IOException, MailTransferException.
     */
    public abstract void
    download(int size)
    throws IOException, MailTransferException;

    /**
     * Delete the message on the server. Must be implemented by a subclass.
     * @throws IOException, MailTransferException.
     */
    public abstract void
    delete()
    throws IOException, MailTransferException;

    /**
     * Return all of the flags of the message.
     * @return The flags.
     */
    public int
    getFlags() {
        return flags;
    }

    /**
     * Return true if the message is new.
     * @return True if the message is new, otherwise, false.
     */
    public boolean
    isNew() {
        return (flags & FLAG_NEW) != 0;
    }

    /**
     * Return true if the message is unseen.
     * @return True if the message is unseen, otherwise, false.
     */
    public boolean
    isUnseen() {
        return (flags & FLAG_UNSEEN) != 0;
    }

    /**
     * Set the deleted flag of a message.
     */
    public void
    setDeleted() {
        // Only records the flag locally. Removing the message on the server is done by delete().
        setFlag(FLAG_DELETED);
    }

    /**
     * Return true if the message should be deleted.
     * @return True if the message should be deleted, otherwise, false.
     */
    public boolean
    isDeleted() {
        return (flags & FLAG_DELETED) != 0;
    }

    /**
     * Set the marked state of the message.
     * @param flag The new marked state.
     */
    public void
    setMarked(boolean flag) {
        // The marked state is kept apart from the flag bits and does not appear in getFlags.
        marked = flag;
    }

    /**
     * Return true if the message is marked.
     * @return True if the message is marked, otherwise, false.
     */
    public boolean
    isMarked() {
        return marked;
    }
}
