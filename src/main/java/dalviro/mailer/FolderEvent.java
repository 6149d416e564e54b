package dalviro.mailer;

import java.util.EventObject;

import org.dratedor.mail.Message;

/**
 * A change of a folder's messages, sent by a FolderItem to its FolderListeners.
 */
public class FolderEvent extends EventObject {

    /** A message was added to the folder index. */
    public static final int ADDED = 1;
    /** A message entry changed; its row is repainted. */
    public static final int CHANGED = 2;
    /** The whole folder changed. */
    public static final int REFRESH = 3;
    /** A message was updated; it is shown again if it is the displayed one. */
    public static final int UPDATED = 4;
    /** A message is being removed from the folder index. */
    public static final int REMOVED = 5;

    /**
     * Any int is accepted here; listeners compare it with the constants above.
     */
    private int action;
    /**
     * EventObject is Serializable, and a transient field is not serialized, so a deserialized
     * event has a null message.
     */
    private transient Message item;

    public FolderEvent(FolderItem source, int action, Message item) {
        super(source);
        this.action = action;
        this.item = item;
    }

    public int getAction() {
        return action;
    }

    public Message getItem() {
        return item;
    }
}
