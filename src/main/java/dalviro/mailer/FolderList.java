package dalviro.mailer;

import java.awt.BorderLayout;
import java.awt.Image;
import java.awt.PopupMenu;
import java.awt.ScrollPane;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.log4j.Logger;
import org.dratedor.font.FontManager;
import org.dratedor.MailerFrame;
import org.dratedor.gui.BevelPanel;
import org.dratedor.gui.INode;
import org.dratedor.gui.Tree;
import org.dratedor.mail.Message;
import org.dratedor.util.PBMTimeZone;
import org.dratedor.util.ResourceManager;
import org.dratedor.util.SystemSettings;

/**
 * The folder tree panel of the main window: a Tree of the account's FolderItems (the account
 * directory as root, the special folders first, then the other folders and the remote folders of
 * the Remote.Folder.Index). Selecting a folder fires an ItemEvent from the Tree to the registered
 * listeners. It also creates, deletes, uncatalogs and reindexes folders, builds the separate
 * folder tree of the SelectFolder dialog and creates the sent folders on demand.
 */
public class FolderList extends BevelPanel {
    /** Logging */
    private static Logger log = Logger.getLogger(FolderList.class.getName());

    private static final ResourceManager rm = ResourceManager.current();

    /** Special folders, in the order they head the tree. */
    private static final String[] SPECIAL = { jstreet.INBOX, jstreet.OUTBOX, jstreet.DRAFTS,
            jstreet.SENTBOX, jstreet.TRASHBOX };

    /** Directories of the account directory that are not mail folders. */
    private static final String[] NOT_FOLDERS = { jstreet.PRINTQUEUE, jstreet.TEMPLATES,
            jstreet.ATTACHMENTS, jstreet.COLLECT, jstreet.BACKUP_DIR, jstreet.TEMP_DIR };

    private static Image treeImage;

    private MailerFrame frame;
    private File accountDir;
    private Tree tree;
    private FolderItem root;
    private PopupMenu popup;
    /**
     * Written by the loading thread and read by others through isLoaded().
     */
    private volatile boolean loaded;

    public FolderList(MailerFrame frame, String accountDir) {
        super(false, 1);
        this.frame = frame;
        this.accountDir = new File(accountDir);
        setLayout(new BorderLayout());
        tree = new Tree(getTreeImage());
        tree.setRootVisible(true);
        // The tree needs a font before it is in a window (it never is in the batch modes).
        tree.setFont(FontManager.getInstance().getFont(FontManager.FOLDERLIST));
        // Popup triggers come on press on some platforms and on release on others, so both events
        // are checked.
        tree.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent evt) {
                showPopup(evt);
            }

            public void mouseReleased(MouseEvent evt) {
                showPopup(evt);
            }
        });
        ScrollPane pane = new ScrollPane(ScrollPane.SCROLLBARS_AS_NEEDED);
        pane.add(tree);
        add(pane, BorderLayout.CENTER);
    }

    /**
     * The icon strip of the folder trees: two rows (normal, selected) of 16-pixel tiles, the
     * expander first, then one icon per node type. It is read at once, since the trees size their
     * rows by it.
     */
    public static synchronized Image getTreeImage() {
        // On a failed read this stays null and the next call tries again.
        if (treeImage == null) {
            try {
                // ImageIO decodes the whole image now. A missing resource gives a null URL, which
                // ImageIO rejects with IllegalArgumentException.
                treeImage = ImageIO.read(FolderList.class.getResource("/image/tree.gif"));
            } catch (IOException | IllegalArgumentException x) {
                log.error("Cannot read the folder tree icons", x);
            }
        }
        return treeImage;
    }

    /** The folder popup menu (set up by DratedorMenus) is shown on the tree. */
    public void add(PopupMenu menu) {
        // The popup must belong to a component before it can be shown on the tree.
        super.add(menu);
        popup = menu;
    }

    private void showPopup(MouseEvent evt) {
        if (evt.isPopupTrigger() && popup != null) {
            popup.show(tree, evt.getX(), evt.getY());
            evt.consume();
        }
    }

    public void addItemListener(ItemListener l) {
        tree.addItemListener(l);
    }

    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        tree.setEnabled(enabled);
    }

    public void requestTreeFocus() {
        tree.requestFocus();
    }

    File getAccountDir() {
        return accountDir;
    }

    /** Switches to another account directory; load() must follow. */
    public void changeDirectory(String dir) {
        // Cleared first, so isLoaded() is false while root is null.
        loaded = false;
        accountDir = new File(dir);
        root = null;
        tree.selectNode(null);
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Reads the folder tree in the background, then selects the inbox (or the drafts folder when
     * the program is set to start there).
     */
    public void load() {
        // Cleared before the thread starts, so callers never see a stale true. It is set again
        // even if loading fails, so anyone waiting on it does not wait forever.
        loaded = false;
        new Thread("Load folder list") {
            public void run() {
                try {
                    loadTree();
                } catch (Throwable t) {
                    log.error("Loading the folder list failed", t);
                }
                loaded = true;
            }
        }.start();
    }

    private void loadTree() {
        frame.showStatus(rm.getString("loading.folders"));
        // The root node stands for the account directory itself, built from its parent path and
        // its name.
        FolderItem top = new FolderItem(frame, accountDir.getParent(), accountDir.getName(), this);
        for (int i = 0; i < SPECIAL.length; i++) {
            File dir = new File(accountDir, SPECIAL[i]);
            // A special folder that cannot be created is only logged and is still added to the
            // tree.
            if (!dir.isDirectory() && !dir.mkdir())
                log.error("Cannot create " + dir);
            addFolder(top, new FolderItem(frame, accountDir.getPath(), SPECIAL[i], this));
        }
        // Special folders were added above, and the other names are not mail folders, so neither
        // may appear twice.
        List<String> skip = new ArrayList<String>(Arrays.asList(SPECIAL));
        skip.addAll(Arrays.asList(NOT_FOLDERS));
        for (File dir : subDirectories(accountDir)) {
            if (!skip.contains(dir.getName()))
                addFolder(top, new FolderItem(frame, accountDir.getPath(), dir.getName(), this));
        }
        try {
            // Index entries whose directory is gone are skipped, not removed from the index.
            File[] remote = new RemoteFolderIndex(frame, accountDir).getFolders();
            for (int i = 0; i < remote.length; i++) {
                if (remote[i].isDirectory())
                    addFolder(top, remoteItem(remote[i]));
            }
        } catch (IOException x) {
            log.error("Cannot read the remote folder index", x);
        }
        // Published only when fully built, so lookups never see a half-read tree.
        root = top;
        tree.setRootNode(root);
        // Labels are set after the tree has its root node.
        for (FolderItem f = root; f != null; f = f.getNextOne())
            f.setLabel();
        FolderItem start = SystemSettings.getInstance().isStartupInDraftsFolder()
                ? findSpecial(jstreet.DRAFTS) : getInbasketFolder();
        if (start != null)
            selectNode(start, null);
        frame.showStatus("");
    }

    private FolderItem remoteItem(File dir) {
        // Absolute, so a relative index entry still has a parent path.
        FolderItem item = new FolderItem(frame, dir.getAbsoluteFile().getParent(), dir.getName(), this);
        item.setRemote(true);
        return item;
    }

    /** Adds a folder and, recursively, its sub-folders under the parent. */
    private void addFolder(FolderItem parent, FolderItem item) {
        item.setParentNode(parent);
        // Recursion goes as deep as the directory tree.
        for (File dir : subDirectories(item.getPath()))
            addFolder(item, new FolderItem(frame, item.getPath().getPath(), dir.getName(), this));
    }

    private static File[] subDirectories(File dir) {
        // listFiles gives null when dir is not a readable directory, and that is treated as empty.
        File[] dirs = dir.listFiles(File::isDirectory);
        if (dirs == null)
            return new File[0];
        // Sorted so the folder order is stable between loads.
        Arrays.sort(dirs);
        return dirs;
    }

    /**
     * Stores each folder's settings (its expanded state).
     */
    public void save(boolean exiting) {
        // Does nothing while nothing is loaded.
        for (FolderItem f = root; f != null; f = f.getNextOne())
            f.saveOptions();
    }

    void nodeChanged(FolderItem item) {
        tree.notifyNodeChange(item);
    }

    /** The selected folder, or null. */
    public FolderItem getCurrent() {
        Object[] sel = tree.getSelectedObjects();
        return sel == null ? null : (FolderItem) sel[0];
    }

    /** The selected folder, or null. */
    public FolderItem getSelectedNode() {
        return getCurrent();
    }

    /** The account folder at the top of the tree. */
    public FolderItem getRootNode() {
        return root;
    }

    /**
     * Selects the folder, which loads it into the message list, then selects the given message
     * there when one is given.
     */
    public void selectNode(FolderItem folder, Message msg) {
        tree.selectNode(folder);
        if (msg != null && frame.notelist != null)
            frame.notelist.selectMessage(msg);
    }

    /** The folder whose directory is dir, or null. */
    public FolderItem findLeaf(File dir) {
        // Compared as absolute paths without normalising, so a spelling with ".." does not match.
        File target = dir.getAbsoluteFile();
        for (FolderItem f = root; f != null; f = f.getNextOne()) {
            if (f.getPath().getAbsoluteFile().equals(target))
                return f;
        }
        return null;
    }

    private FolderItem findSpecial(String name) {
        // Null until load() has built the tree.
        return root == null ? null : findLeaf(new File(accountDir, name));
    }

    public FolderItem getInbasketFolder() {
        return findSpecial(jstreet.INBOX);
    }

    public FolderItem getOutbasketFolder() {
        return findSpecial(jstreet.OUTBOX);
    }

    public FolderItem getTrashFolder() {
        return findSpecial(jstreet.TRASHBOX);
    }

    /**
     * Asks for a new folder under the parent (CreateFolder; a name with a path separator makes a
     * remote folder) and adds it to the tree.
     *
     * @return the new folder, or the parent when nothing was created
     */
    public FolderItem createSubFolder(FolderItem parent) {
        if (parent == null)
            parent = root;
        CreateFolder dialog = new CreateFolder(frame, parent.getPath(),
                rm.getString(parent == root ? "create.a.folder" : "create.a.subfolder"));
        dialog.show();
        // On cancel the parent is returned unchanged.
        if (!dialog.ret_code)
            return parent;
        FolderItem item;
        if (dialog.getRemote()) {
            item = remoteItem(new File(dialog.getFolderDir(), dialog.getFolderName()));
            // Remote folders always hang under the root, whatever parent was chosen.
            addFolder(root, item);
        } else {
            item = new FolderItem(frame, dialog.getFolderDir(), dialog.getFolderName(), this);
            addFolder(parent, item);
        }
        // Notified after addFolder has linked the node to its parent.
        tree.notifyAddNode(item);
        return item;
    }

    /**
     * Deletes a folder with its messages and sub-folders. A special folder only loses its content;
     * a remote folder is also dropped from the remote folder index.
     */
    public void deleteFolder(FolderItem folder) {
        // The account root is never deleted.
        if (folder == null || folder == root)
            return;
        // Children go first, from the last index down, so each removal leaves the indexes still to
        // visit unchanged. This also empties the directory before File.delete, which fails on a
        // non-empty one.
        for (int i = folder.getChildCount() - 1; i >= 0; i--)
            deleteFolder((FolderItem) folder.getChild(i));
        // Only plain files here; sub-directories were handled by the recursion.
        deleteFiles(folder.getPath());
        folder.setDirty(true);
        // A special folder keeps its directory and its node; only its label is refreshed.
        if (folder.isSpecial()) {
            folder.setLabel();
            return;
        }
        // Failure is only logged, and the node is still removed below.
        if (!folder.getPath().delete())
            log.error("Cannot delete " + folder.getPath());
        if (folder.isRemote()) {
            try {
                new RemoteFolderIndex(frame, accountDir).remove(folder.getPath());
            } catch (IOException x) {
                log.error("Cannot update the remote folder index", x);
            }
        }
        removeNode(folder);
    }

    private static void deleteFiles(File dir) {
        File[] files = dir.listFiles(File::isFile);
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                if (!files[i].delete())
                    log.error("Cannot delete " + files[i]);
            }
        }
    }

    /**
     * Drops a remote folder from the tree and the remote folder index; its files stay.
     */
    public void uncatalogFolder(FolderItem folder) throws IOException {
        // If the index cannot be updated, the exception leaves the node in the tree.
        new RemoteFolderIndex(frame, accountDir).remove(folder.getPath());
        removeNode(folder);
    }

    private void removeNode(FolderItem folder) {
        // Deselected first, so the selection never refers to a removed node.
        if (getCurrent() == folder)
            tree.selectNode(null);
        tree.remove(folder);
    }

    /**
     * Rebuilds the folder's index from its message files.
     */
    public void reindex(FolderItem folder) {
        folder.getFolderIndex().reindex();
        folder.setLabel();
    }

    /** Expands or collapses every folder of the tree. */
    public void expandCollapse(boolean expand) {
        if (root == null)
            return;
        expandCollapse(root, expand ? INode.STATE_EXPANDED : INode.STATE_COLLAPSED);
        // The root stays open, so a full collapse still shows the top-level folders.
        root.setExpanded(INode.STATE_EXPANDED);
        tree.notifyNodeChange(null);
    }

    /** Sets the expanded state of the node and all nodes below it. */
    public static void expandCollapse(INode node, int state) {
        node.setExpanded(state);
        for (int i = 0; i < node.getChildCount(); i++)
            expandCollapse(node.getChild(i), state);
    }

    /**
     * Builds a separate tree of FolderNodes for a folder selection dialog and adds it to the
     * pane; the outbox is left out unless allowed.
     */
    public Tree createTree(ScrollPane pane, boolean allowOutbox) {
        Tree t = new Tree(getTreeImage());
        pane.add(t);
        // Call only after load(): copyNodes dereferences root.
        t.setRootNode(copyNodes(null, root, allowOutbox));
        return t;
    }

    private static FolderNode copyNodes(FolderNode parent, FolderItem item, boolean allowOutbox) {
        FolderNode node = new FolderNode(parent, item);
        for (int i = 0; i < item.getChildCount(); i++) {
            FolderItem child = (FolderItem) item.getChild(i);
            // A skipped outbox drops its whole subtree.
            if (allowOutbox || !child.isOutbox())
                copyNodes(node, child, allowOutbox);
        }
        return node;
    }

    /**
     * Creates a sent folder directory (and its missing parents) with its tree nodes. A path outside
     * the account directory becomes a remote folder.
     *
     * @return the folder's absolute path, or null if it could not be created
     */
    public String genFolder(String absPath) {
        // Absolute, so getParentFile walks up to the filesystem root.
        File dir = new File(absPath).getAbsoluteFile();
        // mkdirs also creates missing parent directories on disk.
        if (!dir.isDirectory() && !dir.mkdirs())
            return null;
        // Before load() the directory is created but no nodes are added.
        if (findLeaf(dir) == null && root != null) {
            File parentDir = dir.getParentFile();
            FolderItem parent = parentDir == null ? null : findLeaf(parentDir);
            if (parent == null) {
                // A new directory outside the account with no known parent is registered as a
                // remote folder under the root. A directory with no parent (a filesystem root)
                // gets no node.
                if (parentDir != null && !isUnder(dir, accountDir)) {
                    try {
                        new RemoteFolderIndex(frame, accountDir).add(dir);
                    } catch (IOException x) {
                        log.error("Cannot update the remote folder index", x);
                    }
                    FolderItem item = remoteItem(dir);
                    addFolder(root, item);
                    tree.notifyAddNode(item);
                } else if (parentDir != null) {
                    // Inside the account, the recursion climbs until an ancestor that has a node,
                    // then adds nodes on the way back down.
                    genFolder(parentDir.getPath());
                    parent = findLeaf(parentDir);
                }
            }
            if (parent != null) {
                // parentDir is non-null here, since a parent node was found for it.
                FolderItem item = new FolderItem(frame, parentDir.getPath(), dir.getName(), this);
                addFolder(parent, item);
                tree.notifyAddNode(item);
            }
        }
        return dir.getPath();
    }

    private static boolean isUnder(File dir, File top) {
        for (File f = dir; f != null; f = f.getParentFile()) {
            // A directory equal to top counts as under it.
            if (f.equals(top.getAbsoluteFile()))
                return true;
        }
        return false;
    }

    /**
     * The sent folder of the current month, sent/YYYY-MM Mon, created when missing.
     *
     * @return its absolute path, or null if it could not be created
     */
    public String genMonthFolder() {
        Calendar now = PBMTimeZone.getInstance().getCalendar();
        // Calendar.MONTH counts from 0, so March is 2 and becomes 3.
        int month = now.get(Calendar.MONTH) + 1;
        // Zero-padded so the names sort by month: month 3 gives "<year>-03 " followed by
        // findMonth(3), and month 11 gives "<year>-11 ...".
        String name = now.get(Calendar.YEAR) + "-" + (month < 10 ? "0" : "") + month + " "
                + OutboxMessage.findMonth(month);
        return genFolder(new File(new File(accountDir, jstreet.SENTBOX), name).getAbsolutePath());
    }
}
