package dalviro.mailer;

import org.dratedor.gui.Node;

/**
 * A node of a folder selection tree (SelectFolder) standing for a FolderItem of the folder list,
 * so that the dialog's tree keeps its own expanded and selection state. Name, id, type and style
 * are those of the folder.
 */
public class FolderNode extends Node {

    private FolderItem item;

    public FolderNode(FolderNode parent, FolderItem item) {
        // The node type is fixed here. Name, id and style are read from the folder on each call,
        // so they follow changes to it.
        super(parent, item.getNodeType());
        this.item = item;
    }

    public FolderItem getFolderItem() {
        return item;
    }

    public String getName() {
        return item.getName();
    }

    public String getId() {
        return item.getId();
    }

    public int getStyle() {
        return item.getStyle();
    }
}
