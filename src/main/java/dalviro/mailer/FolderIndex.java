package dalviro.mailer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dratedor.MailerFrame;
import org.dratedor.mail.Message;
import org.dratedor.util.FileUtil;

/**
 * The ordered message entries of one folder, kept in the folder's PopFiles.Inx. Entries are in
 * arrival order (position 0 is the oldest) and stay contiguous when one is removed.
 * <p>
 * The file starts with a short marker and a short version. Then follow records, each a type byte,
 * the owning folder's directory ("" for this folder; a virtual folder holds messages of many
 * folders) and the entry: ADD and UPDATE records carry the whole entry (Message.writeEntry), a
 * REMOVE record the file name. Every change is appended to the file, so nothing is rewritten while
 * the folder is in use; the file is compacted to ADD records when it is next read, by writing a
 * .NEW file and renaming it over the index. Without an index file, with a damaged one, or on
 * Reindex, the entries are rebuilt from the folder's *.POP files.
 */
public class FolderIndex {
    /** Logging */
    private static Logger log = Logger.getLogger(FolderIndex.class.getName());

    /**
     * The first two shorts of the file must equal these values; any other value makes read()
     * rebuild the index from the *.POP files.
     */
    private static final short INDEX_MARKER = 0x5049;
    private static final short INDEX_VERSION = 1;
    private static final String NEW_EXT = ".NEW";
    private static final String POP_EXT = ".POP";

    /**
     * These bytes are stored in index files; read() handles REMOVE apart and reads any other type
     * as a whole entry.
     */
    private static final byte ADD = 1;
    private static final byte UPDATE = 2;
    private static final byte REMOVE = 3;

    private FolderItem folder;
    private File file;
    private ArrayList<Message> entries = new ArrayList<Message>();
    private boolean loaded;
    /** Folders of the entries that belong to other folders, by directory. */
    private Map<String, FolderItem> folders = new HashMap<String, FolderItem>();

    public FolderIndex(FolderItem folder) {
        this.folder = folder;
        this.file = new File(folder.getPath(), jstreet.INDEXFILE);
    }

    /**
     * Loads the index if it is not loaded yet, or again from its file when forced.
     *
     * @return the number of messages
     */
    public synchronized int loadIndex(boolean force) {
        if (force || !loaded)
            read();
        return entries.size();
    }

    /** The next use reads the index file again. */
    synchronized void setDirty() {
        loaded = false;
    }

    public synchronized int getMessageCount() {
        loadIndex(false);
        return entries.size();
    }

    /** The entry at the given position (0 = oldest). */
    public synchronized Message getIndexItem(int position) {
        loadIndex(false);
        return entries.get(position);
    }

    /** The entry of the given message file, or null if it is not in the index. */
    public synchronized Message getIndexItem(File popFile) {
        loadIndex(false);
        for (Message m : entries) {
            if (m.getFile().equals(popFile))
                return m;
        }
        return null;
    }

    /** Position of the message in the index, or -1. */
    public synchronized int getItemIndex(Message msg) {
        if (msg == null)
            return -1;
        loadIndex(false);
        return entries.indexOf(msg);
    }

    /** Number of unopened messages. */
    public synchronized int countUnread() {
        loadIndex(false);
        int count = 0;
        for (Message m : entries) {
            if (!m.isOpened())
                count++;
        }
        return count;
    }

    /**
     * Position of the next unopened message after the one at fromPosition (-1: from the start),
     * in the display order of the list when it shows this folder, else in index order.
     *
     * @return the position, or -1 if there is none
     */
    public synchronized int getNextUnreadMessage(int fromPosition, NoteList list) {
        int count = getMessageCount();
        if (list == null || list.getCurrentFolder() != folder) {
            for (int i = fromPosition + 1; i < count; i++) {
                if (!entries.get(i).isOpened())
                    return i;
            }
            return -1;
        }
        int inc = list.isSortedDescending() ? -1 : 1;
        // With no start position, the first step lands on the first row of the list. For example,
        // with count 5 and a descending sort, row starts at 5 and the first row checked is 4.
        int row = fromPosition < 0 ? (inc > 0 ? -1 : count) : list.getIndexForItem(fromPosition);
        for (row += inc; row >= 0 && row < count; row += inc) {
            int pos = list.getItemIndex(row);
            // List positions outside the index are skipped.
            if (pos >= 0 && pos < count && !entries.get(pos).isOpened())
                return pos;
        }
        return -1;
    }

    /**
     * Adds the message at the end of the index and appends its record to the file. A message
     * already there (read from its file when the index was built just now) keeps its place.
     */
    public synchronized void appendToIndexFile(Message msg) {
        loadIndex(false);
        // The entry may already be there when loadIndex just rebuilt the index from the folder's
        // files; in that case the rebuilt file already holds it and no record is appended.
        int pos = entries.indexOf(msg);
        if (pos >= 0) {
            entries.set(pos, msg);
            return;
        }
        entries.add(msg);
        writeRecord(ADD, msg);
    }

    /** Removes the message's entry; the later entries move up one position. */
    synchronized void remove(Message msg) {
        loadIndex(false);
        // A record is written only when an entry was removed, so removing the same message twice
        // writes one record.
        if (entries.remove(msg))
            writeRecord(REMOVE, msg);
    }

    /** Saves the changed entry of the message. */
    synchronized void update(Message msg) {
        int pos = getItemIndex(msg);
        // Messages that are not in this index are ignored and nothing is written.
        if (pos < 0)
            return;
        entries.set(pos, msg);
        writeRecord(UPDATE, msg);
    }

    /**
     * Rebuilds the index from the folder's *.POP files: entries whose file is still there are
     * kept in their order with their state, new files follow in the order they arrived, read from
     * their headers.
     */
    public synchronized void reindex() {
        loadIndex(false);
        File[] files = folder.getPath().listFiles();
        // listFiles gives null when the directory is missing or unreadable; then no new files are
        // found.
        if (files == null)
            files = new File[0];
        Arrays.sort(files, new Comparator<File>() {
            public int compare(File a, File b) {
                // Modification time stands for arrival order; equal times are ordered by name so
                // the order stays the same across rebuilds.
                int c = Long.compare(a.lastModified(), b.lastModified());
                return c != 0 ? c : a.getName().compareTo(b.getName());
            }
        });
        ArrayList<Message> rebuilt = new ArrayList<Message>();
        for (Message m : entries) {
            // Entries of other folders are dropped, as are entries whose file is gone.
            if (m.getFolder().getPath().equals(folder.getPath()) && m.getFile().isFile())
                rebuilt.add(m);
        }
        for (File f : files) {
            if (f.isFile() && f.getName().toUpperCase().endsWith(POP_EXT)) {
                Message m = new Message(folder, f);
                // A file that is already kept from the old entries is not added a second time.
                if (!rebuilt.contains(m))
                    rebuilt.add(m);
            }
        }
        entries = rebuilt;
        loaded = true;
        write();
    }

    private void read() {
        entries = new ArrayList<Message>();
        // This is set before anything else because reindex() calls loadIndex(false), which would
        // call read() again while loaded is false.
        loaded = true;
        // This runs before the exists check because write() deletes the index before renaming the
        // .NEW file over it.
        FileUtil.recoverBackup(file, NEW_EXT);
        if (!file.exists()) {
            reindex();
            return;
        }
        boolean compact = false;
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
            try {
                if (in.readShort() != INDEX_MARKER || in.readShort() != INDEX_VERSION) {
                    log.error(file + " is not a folder index; rebuilding it");
                    // The stream is closed before reindex() rewrites the file; the second close in
                    // finally has no effect.
                    in.close();
                    reindex();
                    return;
                }
                while (true) {
                    // A result of -1 only means a clean end between records; an end inside a
                    // record makes the reads below throw EOFException.
                    int type = in.read();
                    if (type < 0)
                        break;
                    FolderItem owner = getOwner(in.readUTF());
                    if (type == REMOVE) {
                        File gone = new File(owner.getPath(), in.readUTF());
                        for (int i = 0; i < entries.size(); i++) {
                            if (entries.get(i).getFile().equals(gone)) {
                                entries.remove(i);
                                break;
                            }
                        }
                        // Any REMOVE record makes the file longer than its entries need, so the
                        // file is compacted.
                        compact = true;
                        continue;
                    }
                    Message m = new Message(owner, in);
                    // An ADD or UPDATE for an entry that was already read replaces it in place,
                    // keeping its position.
                    int pos = entries.indexOf(m);
                    if (pos >= 0) {
                        entries.set(pos, m);
                        compact = true;
                    } else {
                        entries.add(m);
                    }
                }
            } finally {
                in.close();
            }
        } catch (EOFException x) {
            log.warn(file + " ends in an incomplete record; rebuilding it");
            reindex();
            return;
        } catch (IOException x) {
            log.error("Cannot read " + file + "; rebuilding it", x);
            reindex();
            return;
        }
        if (compact)
            write();
    }

    /** The folder of an entry: this one, a folder of the tree, or one made for the directory. */
    private FolderItem getOwner(String dir) {
        // An empty directory stands for this folder, as written by ownerDir.
        if (dir.length() == 0)
            return folder;
        FolderItem owner = folders.get(dir);
        if (owner == null) {
            File d = new File(dir);
            // folderlist can be null; then a FolderItem is made for the directory. The map keeps
            // one owner per directory for this index.
            if (MailerFrame.folderlist != null)
                owner = MailerFrame.folderlist.findLeaf(d);
            if (owner == null)
                owner = new FolderItem(folder.getFrame(), d.getParent(), d.getName());
            folders.put(dir, owner);
        }
        return owner;
    }

    private String ownerDir(Message msg) {
        FolderItem owner = msg.getFolder();
        // The path is compared too, so another FolderItem for this same directory is still written
        // as "".
        if (owner == folder || owner.getPath().equals(folder.getPath()))
            return "";
        // Registering the owner here lets getOwner give back this same FolderItem for the written
        // path.
        folders.put(owner.getPath().getAbsolutePath(), owner);
        return owner.getPath().getAbsolutePath();
    }

    private void writeRecord(byte type, Message msg) {
        try {
            // The marker and version are written only at the start of a new or empty file;
            // otherwise the record is appended.
            boolean fresh = !file.exists() || file.length() == 0;
            DataOutputStream out = new DataOutputStream(
                    new BufferedOutputStream(new FileOutputStream(file, true)));
            try {
                if (fresh) {
                    out.writeShort(INDEX_MARKER);
                    out.writeShort(INDEX_VERSION);
                }
                out.writeByte(type);
                out.writeUTF(ownerDir(msg));
                // A REMOVE record holds only the file name; read() joins it with the owner's
                // directory.
                if (type == REMOVE)
                    out.writeUTF(msg.getPopName());
                else
                    msg.writeEntry(out);
            } finally {
                out.close();
            }
        } catch (IOException x) {
            // A failed write is only logged; the entry list keeps the change.
            log.error("Cannot write " + file, x);
        }
    }

    /**
     * Writes all entries to the .NEW file and renames it over the index file.
     */
    private void write() {
        File newFile = FileUtil.getBackup(file, NEW_EXT);
        try {
            DataOutputStream out = new DataOutputStream(
                    new BufferedOutputStream(new FileOutputStream(newFile)));
            try {
                out.writeShort(INDEX_MARKER);
                out.writeShort(INDEX_VERSION);
                for (Message m : entries) {
                    out.writeByte(ADD);
                    out.writeUTF(ownerDir(m));
                    m.writeEntry(out);
                }
            } finally {
                out.close();
            }
            // The old file is deleted first because renameTo can fail when the target exists.
            // Until the rename, only the .NEW file exists, and read() recovers it.
            file.delete();
            if (!newFile.renameTo(file))
                log.error("Cannot rename " + newFile + " to " + file);
        } catch (IOException x) {
            log.error("Cannot write " + newFile, x);
        }
    }
}
