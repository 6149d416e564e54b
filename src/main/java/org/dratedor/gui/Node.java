package org.dratedor.gui;

import java.util.ArrayList;

/**
 * A tree node that links itself into its parent's child list when it is constructed.
 */
public abstract class Node implements INode {
    private Node parent;
    private int expanded;
    private int nodeType;
    private int style;
    private ArrayList children;

    public Node(Node parent, int nodeType) {
        this.parent = parent;
        this.nodeType = nodeType;
        // This runs inside the constructor, so the parent lists the child before any subclass
        // constructor finishes.
        addParentChildren(this);
    }

    public void addChild(Node child) {
        if (children == null) {
            // Child lists are created lazily; a node without children keeps children null.
            children = new ArrayList(4);
        }
        children.add(child);
    }

    private void addParentChildren(Node child) {
        if (parent != null) {
            if (parent.children == null) {
                parent.children = new ArrayList(4);
            }
            parent.children.add(child);
        }
    }

    /**
     * Implementation of INode.getNodeType - gets the type of the node.
     */
    public int getNodeType() {
        return nodeType;
    }

    /**
     * Implementation of INode.getName - gets the name of the node.
     */
    public abstract String getName();

    /**
     * Implementation of INode.getId - gets the id of the node.
     */
    public abstract String getId();

    /**
     * Implementation of INode.getParentNode - gets the parent node, null if root.
     */
    public INode getParentNode() {
        return parent;
    }

    /**
     * Implementation of INode.getChildCount - gets the number of child nodes.
     */
    public int getChildCount() {
        return ((children == null) ? 0 : children.size());
    }

    /**
     * Implementation of INode.getChild - gets the child node at the index specified, null if
     * there are no children.
     */
    public INode getChild(int index) {
        // If children is null this returns null for any index; otherwise an index out of range
        // throws.
        return (children == null) ? null : (INode) children.get(index);
    }

    /**
     * Implementation of INode.removeChild - removes the given child node.
     */
    public void removeChild(INode child) {
        if (children != null) {
            // If the child is absent, indexOf gives -1 and remove throws.
            children.remove(children.indexOf(child));
        }
    }

    public Node getNode() {
        return this;
    }

    @Override
    public void setExpanded(int e) {
        expanded = e;
    }

    /**
     * Get the expanded value indicating state
     *
     * @return an int indicting whether this node is expanded or not.
     */
    public int getExpanded() {
        return expanded;
    }

    public void setStyle(int style) {
        this.style = style;
    }

    /**
     * Get the style node
     *
     * @return the style of the current node
     */
    public int getStyle() {
        return style;
    }

    public void setParentNode(INode newParent) {
        parent = (Node) newParent;
        // This adds the node to the new parent's list without removing it from the old one, and
        // re-adding to the same parent lists it twice.
        addParentChildren(this);
    }
}
