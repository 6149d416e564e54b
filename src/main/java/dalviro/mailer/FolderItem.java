package dalviro.mailer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.dratedor.MailerFrame;
import org.dratedor.gui.INode;
import org.dratedor.gui.Node;
import org.dratedor.mail.Message;

/**
 * One mail folder: a directory holding message files and their index (PopFiles.Inx), shown as a
 * node of the folder tree. The special folders inbox, outbox, drafts, trash and sent sit directly
 * in the account directory; any other directory below it is a sub-folder, and a remote folder is a
 * directory elsewhere registered in the Remote.Folder.Index. The folder's own settings (its
 * expanded state) are kept in its Folder.Options file. Changes of its messages are sent as
 * FolderEvents to its listeners while it is active.
 */
public class FolderItem extends Node {
    /** Logging */
    private static Logger log = Logger.getLogger(FolderItem.class.getName());

    // Node types; each selects an icon column of FolderList.getTreeImage().
    static final int FOLDER = 1;
    static final int INBOX = 3;
    static final int OUTBOX = 4;
    static final int TRASH = 5;
    static final int DRAFTS = 6;
    static final int SENT = 7;

    private static final String EXPANDED = "Expanded";

    private MailerFrame frame;
    private FolderList list;
    private File path;
    private String title;
    private boolean remote;
    private boolean active;
    private int unread;
    private FolderIndex index;
    private Vector<FolderListener> listeners = new Vector<FolderListener>();

    /**
     * A folder of the folder tree (list may be null for a folder used outside the tree).
     *
     * @param parentDir directory holding the folder
     * @param name folder directory name
     */
    public FolderItem(MailerFrame frame, String parentDir, String name, FolderList list) {
        // The type must be known in the super call, before any field is set, so typeOf is static
        // and works only on its arguments.
        super(null, typeOf(parentDir, name, list));
        this.frame = frame;
        this.list = list;
        this.path = new File(parentDir, name);
        this.title = name;
        // Only "1" marks the folder as expanded; a missing file or any other value leaves the
        // default state.
        if (readOptions().getProperty(EXPANDED, "0").equals("1"))
            setExpanded(INode.STATE_EXPANDED);
    }

    /**
     * A folder used outside the folder tree.
     */
    public FolderItem(MailerFrame frame, String parentDir, String name) {
        this(frame, parentDir, name, null);
    }

    /**
     * The special folders are recognised by name in the account directory (or in any directory
     * for a folder outside the tree).
     */
    private static int typeOf(String parentDir, String name, FolderList list) {
        // Inside the tree, only direct children of the account directory can be special folders;
        // with no list, the name alone decides.
        if (list != null && !new File(parentDir).equals(list.getAccountDir()))
            return FOLDER;
        if (name.equals(jstreet.INBOX))
            return INBOX;
        if (name.equals(jstreet.OUTBOX))
            return OUTBOX;
        if (name.equals(jstreet.TRASHBOX))
            return TRASH;
        if (name.equals(jstreet.DRAFTS))
            return DRAFTS;
        if (name.equals(jstreet.SENTBOX))
            return SENT;
        return FOLDER;
    }

    MailerFrame getFrame() {
        return frame;
    }

    void setRemote(boolean remote) {
        this.remote = remote;
    }

    /**
     * The folder's index, loaded on first use.
     */
    public synchronized FolderIndex getFolderIndex() {
        // The method is synchronized so that concurrent callers share a single FolderIndex.
        if (index == null)
            index = new FolderIndex(this);
        return index;
    }

    /** Number of messages in the folder. */
    public int countMessages() {
        return getFolderIndex().loadIndex(false);
    }

    /** Number of unopened messages in the folder. */
    public int countTotalUnread() {
        return getFolderIndex().countUnread();
    }

    /** The folder directory. */
    public File getPath() {
        return path;
    }

    /**
     * The folder's path relative to the account directory ("work/projects"), or the full path of
     * a folder outside it.
     */
    public String getPathName() {
        // A null account directory is taken as "". The trailing separator stops a sibling such as
        // /mail2 from matching /mail. For example, account /home/u/mail and path
        // /home/u/mail/work/projects give "work/projects".
        String account = new File(jstreet.getAccountDir() == null ? "" : jstreet.getAccountDir())
                .getAbsolutePath() + File.separator;
        String p = path.getAbsolutePath();
        return p.startsWith(account) ? p.substring(account.length()) : p;
    }

    /** The folder's directory name. */
    public String getTitle() {
        return title;
    }

    /**
     * The tree label: the folder name, followed by the number of unopened messages (pending
     * messages for the outbox) when there are any.
     */
    public String getName() {
        return unread > 0 ? title + " (" + unread + ")" : title;
    }

    public String getId() {
        return path.getAbsolutePath();
    }

    public String toString() {
        return getPathName();
    }

    /**
     * The folder after this one in tree order (children first), or null after the last.
     */
    public FolderItem getNextOne() {
        // A node with children goes to its first child. Otherwise it goes to the next sibling of
        // the nearest ancestor (itself included) that has one. A last child never matches the
        // inner loop, so the search climbs up.
        if (getChildCount() > 0)
            return (FolderItem) getChild(0);
        INode node = this;
        for (INode parent = node.getParentNode(); parent != null; parent = node.getParentNode()) {
            for (int i = 0; i < parent.getChildCount() - 1; i++) {
                if (parent.getChild(i) == node)
                    return (FolderItem) parent.getChild(i + 1);
            }
            node = parent;
        }
        return null;
    }

    public boolean isInbox() {
        return getNodeType() == INBOX;
    }

    public boolean isOutbox() {
        return getNodeType() == OUTBOX;
    }

    public boolean isDraft() {
        return getNodeType() == DRAFTS;
    }

    public boolean isTrash() {
        return getNodeType() == TRASH;
    }

    public boolean isSent() {
        return getNodeType() == SENT;
    }

    /** Inbox, outbox, drafts, trash and sent are the special folders. */
    public boolean isSpecial() {
        return getNodeType() != FOLDER;
    }

    /** A folder outside the account directory, registered in the Remote.Folder.Index. */
    public boolean isRemote() {
        return remote;
    }

    public void addFolderListener(FolderListener l) {
        // A listener that is already registered is not added again, so it is never called twice
        // for one event.
        if (!listeners.contains(l))
            listeners.addElement(l);
    }

    public void removeFolderListener(FolderListener l) {
        listeners.removeElement(l);
    }

    /** Events are sent to the listeners only while the folder is shown in a list. */
    public void setActive(boolean active) {
        this.active = active;
    }

    private void fire(int action, Message msg) {
        // Changes made while the folder is inactive send no events.
        if (!active)
            return;
        FolderEvent evt = new FolderEvent(this, action, msg);
        // The listeners are copied first, so a listener may add or remove listeners during its
        // callback.
        Object[] targets = listeners.toArray();
        for (int i = 0; i < targets.length; i++)
            ((FolderListener) targets[i]).folderChanged(evt);
    }

    /**
     * Recounts the messages and refreshes the tree label: the count in the label and bold style
     * while there are unopened messages (pending messages for the outbox).
     */
    public void setLabel() {
        // In the outbox every message is pending, so all messages are counted rather than only
        // unopened ones.
        unread = isOutbox() ? countMessages() : countTotalUnread();
        setStyle(unread > 0 ? INode.STYLE_BOLD : INode.STYLE_REGULAR);
        if (list != null)
            list.nodeChanged(this);
    }

    /** Marks the index for a fresh read from its file at the next use. */
    public void setDirty(boolean dirty) {
        if (dirty)
            getFolderIndex().setDirty();
    }

    /**
     * Adds a message just stored in this folder to the index.
     */
    public void addMessage(Message msg) {
        getFolderIndex().appendToIndexFile(msg);
        fire(FolderEvent.ADDED, msg);
    }

    /**
     * Removes a message's entry from the index (the file is left alone).
     */
    public void removeMessage(Message msg) {
        FolderIndex fi = getFolderIndex();
        // REMOVED is sent before the entry is removed, so listeners can still find the message's
        // position in the index.
        if (fi.getItemIndex(msg) < 0)
            return;
        fire(FolderEvent.REMOVED, msg);
        fi.remove(msg);
    }

    /**
     * Saves a changed entry and lets the lists show it again.
     */
    public void updateMessage(Message msg) {
        save(msg, FolderEvent.UPDATED);
    }

    /**
     * Saves an entry whose flags changed and lets the lists repaint its row.
     */
    public void changeMessage(Message msg) {
        save(msg, FolderEvent.CHANGED);
    }

    /**
     * Saves the entry in this index and, for a message of another folder (a virtual folder's
     * entry), in that folder's index too.
     */
    private void save(Message msg, int action) {
        // update() ignores a message that is not in this index.
        getFolderIndex().update(msg);
        fire(action, msg);
        FolderItem owner = msg.getFolder();
        // The owner is compared by reference, so an owner that is a different FolderItem for this
        // same directory is updated twice.
        if (owner != null && owner != this) {
            owner.getFolderIndex().update(msg);
            owner.fire(action, msg);
        }
    }

    private File getOptionsFile() {
        // The name comes from the frame when it is a jstreet; otherwise the default name is used.
        String name = frame instanceof jstreet ? ((jstreet) frame).getFolderSettingsName()
                : jstreet.FOLDERPROFILE;
        return new File(path, name);
    }

    private Properties readOptions() {
        Properties options = new Properties();
        File file = getOptionsFile();
        if (file.exists()) {
            try {
                InputStream in = new FileInputStream(file);
                try {
                    options.load(in);
                } finally {
                    in.close();
                }
            } catch (IOException x) {
                // A read error is only logged; the folder then uses whatever was read, at worst
                // the defaults.
                log.error("Cannot read " + file, x);
            }
        }
        return options;
    }

    /**
     * Stores the folder's settings (its expanded state) in its Folder.Options file.
     */
    void saveOptions() {
        // The stored file is read again so its other properties are kept, and nothing is written
        // when the value is unchanged.
        Properties options = readOptions();
        String value = getExpanded() > 0 ? "1" : "0";
        if (value.equals(options.getProperty(EXPANDED, "0")))
            return;
        options.setProperty(EXPANDED, value);
        File file = getOptionsFile();
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                options.store(out, null);
            } finally {
                out.close();
            }
        } catch (IOException x) {
            log.error("Cannot write " + file, x);
        }
    }
}
