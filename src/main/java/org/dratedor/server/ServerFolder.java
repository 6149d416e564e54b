package org.dratedor.server;

import java.io.IOException;

import org.dratedor.gui.Node;

/**
 * This represents a folder within a mail server's mailbox.
 */
public abstract class ServerFolder
extends Node {
    /** The object type returned by getType. */
    private static final int SERVER_FOLDER = 2;
    /** The folder's name. */
    private String name;
    /** The folder's messages. */
    private ServerMessage[] messages;

    /**
     * Create a new node.
     * @param parent The folder's parent.
     * @param name The folder's name.
     */
    public
    ServerFolder(
    ServerFolder parent,
    String name
    ) {
        // SERVER_FOLDER is the type that getType reports for this node.
        super(parent, SERVER_FOLDER);
        this.name = name;

    }

    /**
     * Set the name.
     * @param name The folder's name.
     */
    public void
    setName(String name) {
        this.name = name;
    }

    /**
     * Get the name.
     * @return The folder's name.
     */
    public String
    getName() {
        return name;
    }

    /**
     * Get the id used for display purposes.
     * @return The id string.
     */
    public String
    getId() {
        return getName();
    }

    /**
     * Get the number of messages in the folder.
     * @return The number of messages.
     * @throws MailTransferException.
     */
    public int
    getMessageCount()
    throws MailTransferException {
        // Loads the message list from the server if it is not already cached.
        return getMessages().length;
    }

    /**
     * Get the number of unseen messages.
     * @return The number of unseen messages.
     * @throws MailTransferException.
     */
    public int
    getUnseenCount()
    throws MailTransferException {
        // Loads the list if needed, then counts only messages with FLAG_UNSEEN set.
        ServerMessage[] msg = getMessages();
        int res = 0;
        for(int i = 0; i < msg.length; i++) {
            if(msg[i].isUnseen()) {
                res++;
            }
        }
        return res;
    }

    /**
     * Get the number of new messages.
     * @return The number of new messages.
     * @throws MailTransferException.
     */
    public int
    getNewCount()
    throws MailTransferException {
        // Loads the list if needed, then counts only messages with FLAG_NEW set.
        ServerMessage[] msg = getMessages();
        int res = 0;
        for(int i = 0; i < msg.length; i++) {
            if(msg[i].isNew()) {
                res++;
            }
        }
        return res;
    }

    /**
     * Force a refresh of the list of messages.
     */
    public void
    refresh() {
        // Only drops the cached array. The server is contacted on the next getMessages or
        // getMessage call.
        messages = null;
    }

    /**
     * Load a list of messages for this folder. Must be implemented by a subclass.
     * @return The array of messages.
     * @throws MailTransferException.
     */
    protected abstract ServerMessage[]
    loadMessages()
    throws MailTransferException;

    /**
     * Return a list of messages for this folder.
     * @return The array of messages.
     * @throws MailTransferException.
     */
    public synchronized ServerMessage[]
    getMessages()
    throws MailTransferException {
        // The list is loaded once and kept until refresh or close clears it. Holding the lock here
        // stops two callers from loading it at the same time. If loadMessages returns null, the
        // next call tries to load again.
        if(messages == null) {
            messages = loadMessages();
        }
        return messages;
    }

    /**
     * Get a single message for the folder.
     * @param index The index in the array of the message.
     * @return The message.
     * @throws MailTransferException.
     */
    public synchronized ServerMessage
    getMessage(int index)
    throws MailTransferException {
        if(messages == null) {
            messages = loadMessages();
        }
        // An index at or past the end returns null. A negative index throws
        // ArrayIndexOutOfBoundsException.
        return (index >= messages.length) ? null : messages[index];
    }

    /**
     * Close the folder, dropping the loaded messages.
     */
    public void
    close() {
        messages = null;
    }

    /**
     * Delete the folder.
     * @throws IOException.
     */
    public void
    delete()
    throws IOException {
        // Base folders refuse deletion. A subclass must override this method to allow it.
        throw new IOException("Cannot delete system folder");
    }

    /**
     * Rename the folder.
     * @param newname The folder's new name.
     * @throws IOException.
     */
    public void
    rename(String newname)
    throws IOException {
        throw new IOException("Cannot rename system folder");
    }

    /**
     * Create a folder in the folder.
     * @param name The folder's name.
     * @return The new folder.
     */
    public ServerFolder
    createFolder(String name)
    throws IOException {
        throw new IOException("Cannot create a folder");
    }

    /**
     * Copy the messages represented by the array msg from this folder to the
     * folder nbox.
     * @param msg The message ids to copy, an array of integers.
     * @param nbox The folder to copy the messages to.
     * @throws IOException.
     */
    public boolean
    copyMessages(int[] msg, ServerFolder nbox)
    throws IOException {
        throw new IOException("Cannot copy messages to system folder");
    }

    /**
     * Get a reference to the mail server that this folder is on.
     * @return The MailServer.
     */
    public abstract AbstractMailDriver
    getServer();
}
