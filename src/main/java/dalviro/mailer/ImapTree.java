package dalviro.mailer;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.ItemSelectable;
import java.awt.Label;
import java.awt.Panel;
import java.awt.PopupMenu;
import java.awt.ScrollPane;
import java.awt.event.ActionEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.dratedor.dialogs.OKDialog;
import org.dratedor.dialogs.StandardDialog;
import org.dratedor.gui.Gui;
import org.dratedor.gui.INode;
import org.dratedor.gui.PBMTextField;
import org.dratedor.gui.Tree;
import org.dratedor.server.InboundMailDriver;
import org.dratedor.server.ServerFolder;
import org.dratedor.util.ResourceManager;

/**
 * The folder tree of the preview window: a Tree whose root is the driver's root ServerFolder, so
 * the server's folders (for IMAP all of them, for POP3 and news the one inbox) are its nodes.
 * Selecting a folder fires an ItemEvent to the listeners; folders are created, renamed and
 * deleted on the server through their ServerFolder.
 */
public class ImapTree extends Panel implements ItemSelectable {
    private static Logger log = Logger.getLogger(ImapTree.class.getName());
    private static final ResourceManager rm = ResourceManager.current();

    private PreviewImapMail frame;
    private Tree tree;
    private PopupMenu popup;
    private ServerFolder root;

    public ImapTree(PreviewImapMail frame) {
        this.frame = frame;
        setLayout(new BorderLayout());
        tree = new Tree(FolderList.getTreeImage());
        tree.addMouseListener(new MouseAdapter() {
            // Some platforms raise the popup trigger on press and others on release, so both
            // events are checked.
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

    private void showPopup(MouseEvent evt) {
        // Nothing is shown until setPopup has been called.
        if (evt.isPopupTrigger() && popup != null) {
            popup.show(tree, evt.getX(), evt.getY());
            evt.consume();
        }
    }

    /**
     * The folder popup menu shown on the tree.
     */
    public void setPopup(PopupMenu popup) {
        this.popup = popup;
    }

    public void addItemListener(ItemListener l) {
        tree.addItemListener(l);
    }

    public void removeItemListener(ItemListener l) {
        tree.removeItemListener(l);
    }

    public Object[] getSelectedObjects() {
        return tree.getSelectedObjects();
    }

    public Tree getTree() {
        return tree;
    }

    /**
     * The selected folder, or null.
     */
    public ServerFolder getCurrent() {
        Object[] sel = tree.getSelectedObjects();
        // Only the first selected node counts. The cast holds because the tree is built from the
        // driver's ServerFolder root.
        return (sel == null) ? null : (ServerFolder)sel[0];
    }

    /**
     * Shows the folders of a logged-on driver and selects its inbox (or else its first folder),
     * which loads that folder's messages.
     */
    public void load(InboundMailDriver server, Label text) {
        // Kept so that expandCollapse can reach every folder.
        root = server.getRoot();
        if (log.isDebugEnabled()) {
            log.debug("load folders of " + server.state().getName());
        }
        tree.setRootNode(root);
        ServerFolder first = null;
        // Takes the first child named INBOX in any letter case, or else the first child, and stops
        // at INBOX. For Drafts, inbox, Sent the result is inbox. Without children, first stays
        // null and selectNode gets null.
        for (int i = 0; i < root.getChildCount(); i++) {
            ServerFolder folder = (ServerFolder)root.getChild(i);
            if (first == null || "INBOX".equalsIgnoreCase(folder.getName())) {
                first = folder;
            }
            if ("INBOX".equalsIgnoreCase(folder.getName())) {
                break;
            }
        }
        validate();
        tree.selectNode(first);
    }

    /**
     * Creates a top-level folder on the server.
     */
    public void createFolder(PreviewImapMail preview, InboundMailDriver server) {
        create(preview, server.getRoot());
    }

    /**
     * Creates a folder inside the selected one (top level when none is selected).
     */
    public void createSubFolder(PreviewImapMail preview, InboundMailDriver server) {
        ServerFolder parent = getCurrent();
        create(preview, parent == null ? server.getRoot() : parent);
    }

    private void create(PreviewImapMail preview, ServerFolder parent) {
        // A cancelled or empty name creates nothing.
        String name = askName(preview, rm.getString("create.a.folder"), "");
        if (name != null) {
            try {
                ServerFolder folder = parent.createFolder(name);
                // The parent is expanded before the new node is added and selected, so that the
                // new node can be seen.
                parent.setExpanded(INode.STATE_EXPANDED);
                tree.notifyAddNode(folder);
                tree.selectNode(folder);
            } catch (IOException x) {
                log.error("create folder " + name + " failed", x);
                // On failure the tree is left as it was and the server's message is shown.
                new OKDialog(preview, rm.getString("preview.folder.failed") + " " + x.getMessage());
            }
        }
    }

    /**
     * Renames the selected folder on the server.
     */
    public void renameFolder(PreviewImapMail preview) {
        ServerFolder folder = getCurrent();
        if (folder != null) {
            String name = askName(preview, rm.getString("rename"), folder.getName());
            // An unchanged name makes no call to the server.
            if (name != null && !name.equals(folder.getName())) {
                try {
                    folder.rename(name);
                    tree.notifyNodeChange(null);
                } catch (IOException x) {
                    log.error("rename folder " + folder.getName() + " failed", x);
                    new OKDialog(preview, rm.getString("preview.folder.failed") + " " + x.getMessage());
                }
            }
        }
    }

    /**
     * Deletes a folder on the server and drops it from the tree.
     *
     * @return true when the folder was deleted
     */
    public boolean deleteFolder(PreviewImapMail preview, ServerFolder folder) {
        try {
            folder.delete();
        } catch (IOException x) {
            log.error("delete folder " + folder.getName() + " failed", x);
            new OKDialog(preview, rm.getString("preview.folder.failed") + " " + x.getMessage());
            // The folder stays in the tree when the server did not delete it.
            return false;
        }
        // The selection is dropped before the node goes, so getCurrent() never returns the deleted
        // folder.
        if (folder == getCurrent()) {
            tree.selectNode(null);
        }
        tree.remove(folder);
        return true;
    }

    /**
     * Expands or collapses every folder.
     */
    public void expandCollapse(boolean expand) {
        if (root != null) {
            // Sets every folder, then opens the root again so that the top-level folders stay in
            // sight after a collapse.
            FolderList.expandCollapse(root, expand ? INode.STATE_EXPANDED : INode.STATE_COLLAPSED);
            root.setExpanded(INode.STATE_EXPANDED);
            tree.notifyNodeChange(null);
        }
    }

    /**
     * Asks for a folder name; null when cancelled or left empty.
     */
    private static String askName(Frame frame, String title, String name) {
        NameDialog dialog = new NameDialog(frame, title, name);
        // The name is read after show(). It stays null when the dialog is cancelled.
        dialog.show();
        return dialog.name;
    }

    /**
     * The prompt for a folder name.
     */
    private static class NameDialog extends StandardDialog {
        private PBMTextField field;
        private String initial;
        /**
         * Read by askName. It is null unless OK was pressed with a name that is not blank.
         */
        String name;

        NameDialog(Frame frame, String title, String initial) {
            super(true, frame);
            this.initial = initial;
            setupDialog(title, true);
            Gui.centerDialog(this, frame);
        }

        protected void setupDialog(Panel upperPanel) {
            upperPanel.setLayout(new GridLayout(0, 1, 0, 4));
            upperPanel.add(new Label(rm.getString("folder.name")));
            field = new PBMTextField(initial, 30);
            field.addKeyListener(this);
            upperPanel.add(field);
            createButtons(9);
        }

        public void setInitialFocus() {
            field.requestFocus();
            // The whole initial name is selected, so typing replaces it.
            field.selectAll();
        }

        public void actionPerformed(ActionEvent evt) {
            super.actionPerformed(evt);
            if (isOK()) {
                // Leading and trailing blanks are dropped, and a blank name counts as cancelled.
                String text = field.getText().trim();
                name = (text.length() > 0) ? text : null;
                dispose();
            } else if (isCanceled()) {
                dispose();
            }
        }
    }
}
