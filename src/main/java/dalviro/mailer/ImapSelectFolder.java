package dalviro.mailer;

import dalviro.mail.Imap4Folder;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Panel;
import java.awt.ScrollPane;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import org.apache.log4j.Logger;
import org.dratedor.dialogs.StandardDialog;
import org.dratedor.gui.Gui;
import org.dratedor.gui.Node;
import org.dratedor.gui.Tree;

/**
 * Modal dialog to choose the IMAP folder that messages of the preview are copied or moved to, as
 * SelectFolder does for local folders. It shows a tree of its own over the folders of the
 * preview's folder tree; getFolder() gives the chosen folder, or null when cancelled.
 */
public class ImapSelectFolder extends StandardDialog {
    private static Logger log = Logger.getLogger(ImapSelectFolder.class.getName());

    private ImapTree imapTree;
    private Tree tree;
    private Imap4Folder folder;

    /**
     * A node of this dialog's tree, standing for one server folder, so that expanding here leaves
     * the preview's tree as it is.
     */
    private static class FolderNode extends Node {
        private Imap4Folder folder;

        FolderNode(FolderNode parent, Imap4Folder folder) {
            super(parent, 2);
            this.folder = folder;
        }

        public String getName() {
            return folder.getName();
        }

        public String getId() {
            return folder.getPathName();
        }
    }

    public ImapSelectFolder(PreviewImapMail frame, ImapTree imapTree) {
        super(true, frame);
        this.imapTree = imapTree;
        setupDialog(rm.getString("select.afolder"), true);
        Gui.centerDialog(this, frame);
        // The dialog is shown from the constructor. Being modal, the constructor returns only once
        // it is closed, and getFolder() then holds the result.
        show();
    }

    protected void setupDialog(Panel upperPanel) {
        upperPanel.setLayout(new BorderLayout());
        tree = new Tree(FolderList.getTreeImage());
        tree.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                // A double click on a folder chooses it, as OK does.
                if (evt.getClickCount() == 2 && tree.getSelectedObjects() != null) {
                    choose();
                }
            }
        });
        ScrollPane pane = new ScrollPane(ScrollPane.SCROLLBARS_AS_NEEDED);
        pane.setPreferredSize(new Dimension(260, 300));
        pane.add(tree);
        upperPanel.add(pane, BorderLayout.CENTER);
        Object root = imapTree.getTree().getRootNode();
        // Only an Imap4Folder root is copied. Otherwise the tree stays empty and nothing can be
        // chosen.
        if (root instanceof Imap4Folder) {
            tree.setRootNode(copyNodes(null, (Imap4Folder)root));
        }
        createButtons(9);
    }

    /**
     * Copies a folder and every folder below it. The result of the recursive call is not kept,
     * because each new node is given its parent in its constructor.
     */
    private static FolderNode copyNodes(FolderNode parent, Imap4Folder folder) {
        FolderNode node = new FolderNode(parent, folder);
        for (int i = 0; i < folder.getChildCount(); i++) {
            // Every child of an Imap4Folder is taken to be an Imap4Folder.
            copyNodes(node, (Imap4Folder)folder.getChild(i));
        }
        return node;
    }

    public void actionPerformed(ActionEvent evt) {
        super.actionPerformed(evt);
        if (isOK()) {
            choose();
        } else if (isCanceled()) {
            // Cancelling leaves no folder, so getFolder() gives null.
            folder = null;
            dispose();
        }
    }

    private void choose() {
        Object[] sel = tree.getSelectedObjects();
        // Only the first selected node counts. The root cannot be chosen, and with the root or
        // nothing selected the dialog stays open.
        if (sel != null && sel[0] != tree.getRootNode()) {
            folder = ((FolderNode)sel[0]).folder;
            if (log.isDebugEnabled()) {
                log.debug("chosen folder " + folder.getPathName());
            }
            dispose();
        }
    }

    /**
     * The chosen folder, or null.
     */
    public Imap4Folder getFolder() {
        return folder;
    }
}
