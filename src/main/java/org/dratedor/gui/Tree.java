/*
 * Draws a tree of INode objects on an AWT canvas, one row per visible node, and lets the user
 * expand, collapse and select rows with the mouse and keyboard. Each layout pass (positionTree)
 * flattens the visible nodes into nodeList in display order, so a row's list index times
 * nodeHeight gives its y; hit testing, keyboard moves and scrolling all read that list. Painting
 * walks the node tree again to draw connector lines and expander boxes, then draws each label from
 * its list entry. Selection changes redraw only the affected rows when the layout is unchanged and
 * fire ItemEvents, deselection before selection, to registered listeners.
 */
package org.dratedor.gui;

import java.awt.Adjustable;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.ItemSelectable;
import java.awt.Point;
import java.awt.ScrollPane;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.dratedor.font.FontManager;

/**
 * Image strips are read as two rows of nodeHeight squares: column 0 holds the expander glyph
 * (lower row when expanded), and column getNodeType() holds the node icon (lower row when
 * selected).
 */
public class Tree extends Canvas implements ItemSelectable {
    private static Logger log = Logger.getLogger(Tree.class.getName());

    /**
     * Source x of the expander glyph in the image strip.
     */
    private static final int PLUSMINUS = 0;

    private Image image;
    private boolean showIcons;
    private boolean rootVisible;
    private INode root;
    /**
     * Layout metrics filled by positionTree; nodeHeight is also the indent per tree level and the
     * width of the expander column.
     */
    private int nodeHeight, iconWidth, expanderWidth, baseline;

    private Image offImage;
    private Graphics offGraphics;
    private boolean doRender;
    private boolean needsPositioning;

    private boolean autoExpand;
    private boolean gotFocus;
    private boolean delayedScrolling;

    private Font regularFont, italicFont, boldFont;
    private Color foregroundColor, backgroundColor;
    private Font font;
    private int width, height;
    /**
     * Visible rows in top-to-bottom order, rebuilt on every layout; an entry's index equals its y
     * divided by nodeHeight.
     */
    private ArrayList<NodeInfo> nodeList;
    private INode selectedNode;
    private ArrayList listeners;

    /**
     * One laid-out row: x is the left edge of the expander column, so the label starts at x +
     * nodeHeight; w runs from x to the end of the text; expanded is a snapshot of the node's state
     * at layout time.
     */
    private static class NodeInfo {
        INode node;
        int x, y, w;
        int expanded;

        public String toString() {
            return "node=" + node.getName() + ",x=" + x + ",y=" + y + ",w=" + w;
        }
    }

    /**
     * Icons are shown by default only when an image strip is supplied.
     */
    public Tree(Image img) {
        this.image = img;
        this.showIcons = img != null;

        FontManager.register(this, 3);

        addFocusListener(new FocusListener() {
            // The focus rectangle depends on gotFocus, so the selected row is redrawn on each
            // focus change.
            public void focusGained(FocusEvent evt) {
                gotFocus = true;
                drawSelectedNode();
            }

            public void focusLost(FocusEvent evt) {
                gotFocus = false;
                drawSelectedNode();
            }
        });

        addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent evt) {
                // Rows are found from y alone, so a click anywhere across a row's height hits that
                // row.
                NodeInfo ni = findNodeInfo(evt.getY());
                if (ni != null) {
                    int x = evt.getX();

                    // A click inside the expander column of a node with children toggles it
                    // between collapsed and expanded and lays the tree out again.
                    if (ni.node.getChildCount() > 0
                            && x >= ni.x && x < ni.x + nodeHeight) {
                        ni.node.setExpanded(ni.node.getExpanded() > 0 ? 0 : 1);
                        repaintTree();
                    }

                    // Clicks on the icon or text select the row; reselecting the current row is
                    // skipped so no listener events fire.
                    if (x >= ni.x + nodeHeight && x < ni.x + ni.w) {
                        NodeInfo selNI = findNodeInfo(selectedNode);
                        if (ni != selNI)
                            selectNode(ni.node);

                    }
                }
            }
        });

        addKeyListener(new KeyAdapter() {
            // Keys act on release; any key with Shift held does nothing.
            public void keyReleased(KeyEvent evt) {
                INode selectedNode = Tree.this.selectedNode;
                INode newSelection = null;

                // -1 when nothing is selected or the selected node is inside a collapsed branch.
                int currentIndex = getCurrentIndex();

                if (!evt.isShiftDown()) {
                    switch (evt.getKeyCode()) {
                        case KeyEvent.VK_HOME:
                            // Home goes to the root only when it is drawn, otherwise to the root's
                            // first child.
                            if (rootVisible)
                                newSelection = root;
                            else
                                if (root.getChildCount() > 0)
                                    newSelection = root.getChild(0);
                            break;

                        case KeyEvent.VK_END:
                            if (root.getChildCount() > 0)
                                newSelection = root.getChild(root.getChildCount() - 1);
                            break;

                        case KeyEvent.VK_UP:
                            // With no selection, Up starts from the last row and Down from the
                            // first.
                            if (selectedNode == null) {
                                if (nodeList.size() > 0)
                                    newSelection = nodeList.get(nodeList.size() - 1).node;
                            }
                            else
                                if (currentIndex > 0)
                                    newSelection = nodeList.get(currentIndex - 1).node;
                            break;

                        case KeyEvent.VK_DOWN:
                            if (selectedNode == null) {
                                if (nodeList.size() > 0)
                                    newSelection = nodeList.get(0).node;
                            }
                            else
                                if (currentIndex < nodeList.size() - 1)
                                    newSelection = nodeList.get(currentIndex + 1).node;
                            break;

                        case KeyEvent.VK_PAGE_UP:
                        {
                            Adjustable adj = getVAdjustable();
                            if (adj != null && nodeList.size() > 0) {
                                // The vertical scrollbar's block increment is used as a row offset
                                // and clamped to the list; for example index 3 minus 10 clamps to
                                // row 0.
                                int x = currentIndex - adj.getBlockIncrement();
                                if (x < 0)
                                    x = 0;
                                newSelection = nodeList.get(x).node;
                            }
                        }
                        break;

                        case KeyEvent.VK_PAGE_DOWN:
                        {
                            Adjustable adj = getVAdjustable();
                            if (adj != null && nodeList.size() > 0) {
                                int x = currentIndex + adj.getBlockIncrement();
                                if (x >= nodeList.size())
                                    x = nodeList.size() - 1;
                                newSelection = nodeList.get(x).node;
                            }
                        }
                        break;

                        // Right moves to the first child even when the node is collapsed;
                        // selectNode then expands ancestors only if autoExpand is on.
                        case KeyEvent.VK_RIGHT:
                            if (selectedNode != null && selectedNode.getChildCount() > 0)
                                newSelection = selectedNode.getChild(0);
                            break;

                        case KeyEvent.VK_LEFT:
                            if (selectedNode != null && selectedNode != root)
                                newSelection = selectedNode.getParentNode();
                            break;

                        default:
                            if (evt.getModifiers() != 0)
                                break;

                            // Only reached when no modifier is held: '+' or '=' expands, '-'
                            // collapses, any other character jumps to a row by first letter.
                            char c = evt.getKeyChar();
                            switch (c) {
                                case '+':
                                case '=':
                                    if (selectedNode != null && selectedNode.getChildCount() > 0) {
                                        selectedNode.setExpanded(1);
                                        repaintTree();
                                    }
                                    break;

                                case '-':
                                    if (selectedNode != null && selectedNode.getChildCount() > 0) {
                                        selectedNode.setExpanded(0);
                                        repaintTree();
                                    }
                                    break;

                                default:
                                    // Type-ahead search starts at the row after the selection and
                                    // wraps around, checking each row once; with currentIndex -1
                                    // it starts at row 0, and with 5 rows and currentIndex 4 it
                                    // checks rows 0 to 4.
                                    c = Character.toUpperCase(c);
                                    int count = nodeList.size(), i, size = count;
                                    if (count > 0) {
                                        i = (currentIndex + 1) % size;
                                        while (count-- > 0) {
                                            NodeInfo ni = nodeList.get(i);
                                            String name = ni.node.getName();
                                            if (name != null && name.length() > 0
                                                    && Character.toUpperCase(name.charAt(0)) == c) {
                                                newSelection = ni.node;
                                                break;
                                            }
                                            i = (i + 1) % size;
                                        }
                                    }
                            }
                    }

                    // The root is only selectable by key when it is visible.
                    if (newSelection != null && (newSelection != root || rootVisible))
                        selectNode(newSelection);
                }
            }
        });

        nodeList = new ArrayList<>();
        listeners = new ArrayList(2);
    }

    public void addItemListener(ItemListener l) {
        listeners.add(l);
    }

    public void removeItemListener(ItemListener l) {
        listeners.remove(l);
    }

    public void setAutoExpand(boolean b) {
        autoExpand = b;
    }

    public boolean isAutoExpand() {
        return autoExpand;
    }

    /**
     * Returns null, not an empty array, when nothing is selected.
     */
    public Object[] getSelectedObjects() {
        if (selectedNode != null)
            return new Object[] { selectedNode };
        else
            return null;
    }

    public int getNodeHeight() {
        return nodeHeight;
    }

    /**
     * The root is forced to expanded so its children form the first rows.
     */
    public void setRootNode(INode n) {
        root = n;
        root.setExpanded(1);
        repaintTree();

        if (needsPositioning) {
            // Rough size estimate from the root's direct children, replaced on the next layout.
            width = iconWidth + nodeHeight + 100;
            height = (n).getChildCount() * nodeHeight + 4;
        }
    }

    public INode getRootNode() {
        return root;
    }

    public void setRootVisible(boolean b) {
        rootVisible = b;
    }

    public boolean isRootVisible() {
        return rootVisible;
    }

    public void setShowIcons(boolean b) {
        showIcons = b;
    }

    public boolean isShowIcons() {
        return showIcons;
    }

    /**
     * Walks up to the root to see whether every ancestor is expanded; if the walk ends at null the
     * node is not under this tree's root and nothing is removed.
     */
    public void remove(INode n) {
        INode p = n;
        boolean visible = true;
        while (p != null && p != root) {
            p = p.getParentNode();
            if (p != null && p.getExpanded() == 0)
                visible = false;
        }

        if (p == null)
            return;

        n.getParentNode().removeChild(n);
        // A node hidden in a collapsed branch takes no rows, so no relayout is needed.
        if (visible)
            repaintTree();
    }

    /**
     * Moves the selection to n, or clears it when n is null; with autoExpand, branches opened for
     * an earlier selection (expanded == 2) are collapsed when the new node has a different parent,
     * and collapsed ancestors of the new node are opened with value 2.
     */
    public void selectNode(INode n) {
        INode node = n;
        boolean fullRepaint = false;

        NodeInfo ni = findNodeInfo(selectedNode);

        boolean newParent = (node == null || selectedNode == null ||
                node.getParentNode() != selectedNode.getParentNode());

        // The auto-collapse runs only when the old selection is on a visible row.
        if (ni != null && autoExpand && newParent) {
            for (int i = 0; i < nodeList.size(); i++) {
                NodeInfo xni = nodeList.get(i);
                if (xni.expanded == 2) {
                    xni.node.setExpanded(0);
                    fullRepaint = true;
                }
            }
        }

        // A collapse changes the rows, so the list is rebuilt before the old row is redrawn;
        // otherwise just the old row is repainted without highlight.
        if (fullRepaint)
            positionTree();
        else
        if (ni != null)
            drawNode(ni, false);

        // The deselect event is sent while selectedNode still holds the old node, since the event
        // carries the current selectedNode.
        notifyListeners(false);
        selectedNode = node;

        if (node != null) {
            ni = findNodeInfo(node);

            // A node without a row is hidden by a collapsed ancestor; it is revealed only with
            // autoExpand on.
            if (ni == null && autoExpand) {
                for (INode p = node.getParentNode(); p != null; p = p.getParentNode()) {
                    if (p.getExpanded() == 0) {
                        p.setExpanded(2);
                        fullRepaint = true;
                    }
                }
            }

            notifyListeners(true);

            if (fullRepaint) {
                repaintTree();
                // The row must be looked up again because repaintTree rebuilt nodeList.
                ni = findNodeInfo(node);
            }
            else {
                drawNode(ni, true);
            }

            if (ni != null)
                scrollToLocation(ni);
        }
        else {
            if (fullRepaint)
                repaintTree();
        }
    }

    /**
     * Lays the tree out again when the new child's parent is expanded or this is its first child,
     * which means the parent row now needs an expander box; otherwise only the parent's row is
     * redrawn.
     */
    public void notifyAddNode(INode node) {
        INode parent = node.getParentNode();

        if (parent.getExpanded() > 0 || parent.getChildCount() == 1) {
            repaintTree();
        }
        else {
            NodeInfo ni = findNodeInfo(parent);
            if (ni != null)
                drawNode(ni, node == selectedNode);
        }
    }

    /**
     * A null node means a change of unknown scope and relays the whole tree; a node whose expanded
     * state differs from its layout snapshot also needs a relayout, since rows appear or vanish.
     */
    public void notifyNodeChange(INode node) {
        if (node == null) {
            repaintTree();
        }
        else {
            NodeInfo ni = findNodeInfo(node);

            if (ni != null) {
                if (ni.expanded != node.getExpanded())
                    repaintTree();
                else
                    drawNode(ni, node == selectedNode);
            }
        }
    }

    /**
     * Skips the default background clear; renderTree fills the background itself.
     */
    public void update(Graphics g) {
        paint(g);
    }

    public void paint(Graphics g) {
        if (doRender && needsPositioning) {
            positionTree();
            needsPositioning = false;
        }

        // Full repaint of background, lines, expander boxes and labels from the current layout.
        renderTree(g);

        doRender = false;

        // Finishes a scroll that scrollToLocation put off while the canvas was not showing.
        if (delayedScrolling) {
            NodeInfo ni = findNodeInfo(selectedNode);
            if (ni != null)
                scrollToLocation(ni);
            else
                delayedScrolling = false;
        }
    }

    /** The row fonts are derived in positionTree, so a new font lays the tree out again. */
    public void setFont(Font f) {
        super.setFont(f);
        repaintTree();
    }

    public Dimension getPreferredSize() {
        return new Dimension(width, height);
    }

    /**
     * Makes the canvas take keyboard focus so the key handler receives events.
     */
    public boolean isFocusTraversable() {
        return true;
    }

    /**
     * Rows are laid out at once, and drawing is left to the AWT paint call.
     */
    private void repaintTree() {
        if (root != null) {
            positionTree();
            doRender = true;
            repaint();
        }
    }

    private void positionTree() {
        nodeList.clear();

        Font f = getFont();
        // Plain, italic and bold variants are rebuilt from the current font on every layout, so
        // font changes take effect here.
        regularFont = new Font(f.getName(), f.isBold() ? Font.BOLD : Font.PLAIN, f.getSize());
        italicFont = new Font(f.getName(), f.isBold() ? Font.BOLD | Font.ITALIC : Font.ITALIC, f.getSize());
        boldFont = new Font(f.getName(), f.isBold() ? Font.BOLD | Font.ITALIC : Font.BOLD, f.getSize());

        FontMetrics fm = getFontMetrics(regularFont);

        expanderWidth = iconWidth = 0;
        nodeHeight = 0;
        // Row height starts from half the image strip height, which is one glyph square; expander
        // and icon columns use that square size.
        if (image != null) {
            nodeHeight = image.getHeight(this) / 2;
            if (showIcons)
                iconWidth = nodeHeight;
            expanderWidth = nodeHeight;
        }

        if (nodeHeight < fm.getHeight()) {
            nodeHeight = fm.getHeight();
        }

        // Three pixels of padding, then the baseline centers the text height in the row; for
        // example an image 32 high gives 16, a font height 15 and descent 3 keep 16, nodeHeight
        // becomes 19 and baseline (19 + 15) / 2 - 3 = 14.
        nodeHeight += 3;
        baseline = (nodeHeight + fm.getHeight()) / 2 - fm.getDescent();

        int y = 0;

        if (rootVisible) {
            positionNode(root, 0, 0);
            y += nodeHeight;
        }

        positionChildren(root, 0, y);

        width = 0;
        NodeInfo ni;

        // Entries are new with w 0, so every label width is measured with the regular font;
        // drawing may widen it later for italic or bold rows.
        for (int i = 0, count = nodeList.size(); i < count; i++) {
            ni = nodeList.get(i);
            if (ni.w == 0) {
                String name = ni.node.getName();
                if (name == null)
                    name = " ";
                ni.w = fm.stringWidth(name) + 5 + nodeHeight + iconWidth;
            }

            if (ni.x + ni.w > width)
                width = ni.x + ni.w;
        }

        // Four pixels of slack below the last row.
        height = nodeList.size() * nodeHeight + 4;

        Adjustable adj = getVAdjustable();
        if (adj != null) {
            // One scrollbar step moves one row, and the ScrollPane is laid out again to pick up
            // the new preferred size.
            adj.setUnitIncrement(nodeHeight);
            (getParent()).doLayout();
        }
    }

    /**
     * Returns null unless the tree sits directly in a ScrollPane.
     */
    private Adjustable getVAdjustable() {
        Component parent = getParent();
        if (parent instanceof ScrollPane) {
            ScrollPane sp = (ScrollPane) parent;
            return sp.getVAdjustable();
        }
        return null;
    }

    /**
     * Depth-first walk that adds each visible child's row after its parent's and indents each
     * level by nodeHeight; returns the y just below the last row it added.
     */
    private int positionChildren(INode node, int x, int y) {
        if (node.getExpanded() > 0) {
            for (int i = 0; i < node.getChildCount(); i++) {
                INode n = node.getChild(i);
                positionNode(n, x + nodeHeight, y);
                y = positionChildren(n, x + nodeHeight, y + nodeHeight);
            }
        }

        return y;
    }

    private void positionNode(INode n, int x, int y) {
        NodeInfo ni = new NodeInfo();
        ni.node = n;
        // Shifting left by one level makes x the start of the expander column; the root's children
        // get x 0 and a visible root gets -nodeHeight.
        ni.x = x - nodeHeight;
        ni.y = y;
        ni.w = 0;
        ni.expanded = n.getExpanded();
        nodeList.add(ni);
    }

    private void renderTree(Graphics g) {
        g.setColor(getBackground());
        // Fills one extra row below the canvas size.
        g.fillRect(0, 0, getSize().width, getSize().height + nodeHeight);

        if (root != null) {
            int x = 0, y = 0;

            if (rootVisible) {
                drawNode(g, root, x, y);
                y += nodeHeight;
            }
            drawChildren(g, root, x, y);
        }
    }

    /**
     * Mirrors positionChildren, drawing the vertical connector for the children of an expanded
     * node before drawing each child row.
     */
    private int drawChildren(Graphics g, INode node, int x, int y) {
        if (node.getExpanded() > 0) {
            // Rows from the first child down to the last child, so the line stops at the last
            // child's connector; children A (collapsed), B (expanded with two leaves) and C give 1
            // + 1 + 3 = 5, and the line runs 4 rows plus half a row.
            int count = getExpandedCount(node);
            g.setColor(getForeground());
            g.drawLine(x + nodeHeight / 2, y, x + nodeHeight / 2, y + (count - 1) * nodeHeight + nodeHeight / 2);

            for (int i = 0; i < node.getChildCount(); i++) {
                INode n = node.getChild(i);
                drawNode(g, n, x + nodeHeight, y);
                y = drawChildren(g, n, x + nodeHeight, y + nodeHeight);
            }
        }

        return y;
    }

    /**
     * Starts at 1 for the last child's row and adds the full visible subtree of every earlier
     * child.
     */
    private int getExpandedCount(INode n) {
        int count = 1;

        if (n.getExpanded() > 0) {
            for (int i = n.getChildCount() - 2; i >= 0; i--) {
                count += getExpandedChildCount(n.getChild(i));
            }
        }

        return count;
    }

    /**
     * Counts the node's own row plus all visible rows below it.
     */
    private int getExpandedChildCount(INode n) {
        int count = 1;

        if (n.getExpanded() > 0) {
            for (int i = n.getChildCount() - 1; i >= 0; i--) {
                count += getExpandedChildCount(n.getChild(i));
            }
        }

        return count;
    }

    /**
     * Draws the tree decoration for one row (horizontal connector and expander box for nodes with
     * children), then the label through its layout entry.
     */
    private void drawNode(Graphics g, INode n, int x, int y) {
        // The expander box is about half the glyph square and centered in the row; delta picks the
        // expanded glyph row of the image.
        int pmsize = expanderWidth / 2 + 1;
        int boxOffset = (nodeHeight - pmsize) / 2;
        int boxCenterY = y + nodeHeight / 2;
        int delta = n.getExpanded() > 0 ? expanderWidth : 0;

        if (n != root) {
            g.setColor(getForeground());
            g.drawLine(x - nodeHeight / 2, boxCenterY, x, boxCenterY);

            if (n.getChildCount() > 0 && image != null)
                g.drawImage(image, x - nodeHeight + boxOffset, y + boxOffset, x - nodeHeight + boxOffset + pmsize, y + boxOffset + pmsize,
                        PLUSMINUS, delta, pmsize, delta + pmsize, this);
        }

        // Linear search of the row list; if the node has no row the label is not drawn.
        drawNode(findNodeInfo(n), n == selectedNode);
    }

    private NodeInfo findNodeInfo(int y) {
        // Falls back to 16 pixels per row while no layout has set nodeHeight, so division by zero
        // is avoided.
        int i = y / (nodeHeight > 0 ? nodeHeight : 16);
        if (i >= 0 && i < nodeList.size())
            return nodeList.get(i);

        return null;
    }

    private NodeInfo findNodeInfo(INode n) {
        if (n == null)
            return null;

        for (int i = 0, count = nodeList.size(); i < count; i++) {
            NodeInfo ni = nodeList.get(i);
            if (ni.node == n)
                return ni;
        }

        return null;
    }

    /**
     * Linear scan of visible rows; -1 when the selection is null or not on a visible row.
     */
    private int getCurrentIndex() {
        for (int i = 0, count = nodeList.size(); i < count; i++) {
            NodeInfo ni = nodeList.get(i);
            if (ni.node == selectedNode) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Returns (0,0) when there is no visible selection; a visible root reports a negative x.
     */
    public Point getCurrentNodePoint() {

        Point p = new Point(0,0);
        NodeInfo ni;
        int currentIndex = getCurrentIndex();

        if (currentIndex >= 0)
        {
            ni = nodeList.get(currentIndex);
            if (ni != null)
            {
                p.setLocation(ni.x, ni.y);
            }
        }
        return p;
    }
    private void drawSelectedNode() {
        if (selectedNode != null && getCurrentIndex() >= 0) {
            NodeInfo ni = nodeList.get(getCurrentIndex());
            drawNode(ni, true);
        }
    }

    /**
     * Draws one row right away outside paint, with its own Graphics that is always disposed;
     * nothing is drawn when the canvas has no Graphics yet.
     */
    private void drawNode(NodeInfo n, boolean s) {
        Graphics g = getGraphics();
        if (g != null) {
            try {
                drawNode(g, n, s);
            }
            finally {
                g.dispose();
            }
        }
    }

    /**
     * Repaints a row's icon and label area, leaving connector lines and the expander box alone.
     */
    private void drawNode(Graphics g, NodeInfo ni, boolean select) {
        if (ni != null) {
            Color bg = getBackground(), fg = getForeground();
            int nodeHeight = this.nodeHeight;

            g.setColor(bg);
            g.fillRect(ni.x + nodeHeight, ni.y, ni.w - nodeHeight, nodeHeight);

            int oldWidth = ni.w, iconWidth = this.iconWidth;

            if (iconWidth > 0) {
                // The lower image row holds the selected form of the icon.
                int delta = select ? iconWidth : 0;

                int offset = (ni.node).getNodeType() * iconWidth;
                g.drawImage(image, ni.x + nodeHeight, ni.y,
                        ni.x + nodeHeight + iconWidth, ni.y + iconWidth,
                        offset, delta, offset + iconWidth, delta + iconWidth, this);
            }

            // Style 1 draws italic, 2 bold, any other value regular.
            switch (ni.node.getStyle()) {
                case 1:
                    g.setFont(italicFont);
                    break;

                case 2:
                    g.setFont(boldFont);
                    break;

                default:
                    g.setFont(regularFont);
            }

            int x = ni.x + nodeHeight + iconWidth + 1;

            FontMetrics fm = getFontMetrics(g.getFont());

            int boxHeight = fm.getHeight() + 2;
            int boxYOffset = (nodeHeight - boxHeight) / 2;

            String name = ni.node.getName();
            if (name == null)
                name = " ";

            // Width is measured again with the style font, so clicks reach the full drawn text.
            ni.w = fm.stringWidth(name) + 5 + nodeHeight + iconWidth;

            // Selected rows are drawn in inverted colors behind the text; unselected rows get a
            // background box that erases any earlier highlight.
            g.setColor(select ? fg : bg);
            g.fillRect(x, ni.y + boxYOffset, ni.w - nodeHeight - iconWidth - 1, boxHeight);
            if (select) {
                g.setColor(bg);
                if (gotFocus)
                    Gui.paintFocusRectangle(g, x, ni.y + boxYOffset, ni.w - nodeHeight - iconWidth - 1, boxHeight);
            }
            else {
                g.setColor(fg);
            }

            g.drawString(name, x + 2, ni.y + baseline);

            if (log.isDebugEnabled())
                log.debug("repaint " + ni.x + "," + ni.y + "," + Math.max(ni.w, oldWidth) + "," + nodeHeight);
        }
    }

    /**
     * Scrolls only when the parent is a ScrollPane; before the canvas is showing, the scroll is
     * put off to the next paint.
     */
    private void scrollToLocation(NodeInfo ni) {
        if (getParent() instanceof ScrollPane) {
            if (!isShowing()) {
                delayedScrolling = true;
            }
            else {
                ScrollPane parent = (ScrollPane) getParent();

                Point p = parent.getScrollPosition();
                Dimension dim = parent.getViewportSize();

                // Rows above the viewport go to its top; rows within 5 pixels of its bottom are
                // brought up to 5 pixels above it, e.g. viewport height 200, scroll y 0, row y
                // 190, nodeHeight 19 gives 214 >= 200, so scroll y becomes 190 + 19 - 200 + 5 =
                // 14.
                if (ni.y < p.y)
                    parent.setScrollPosition(p.x, ni.y);
                else
                    if (ni.y + nodeHeight + 5 >= p.y + dim.height)
                        parent.setScrollPosition(p.x, ni.y + nodeHeight - dim.height + 5);
                delayedScrolling = false;
            }
        }
    }

    /**
     * The event's item is the current selectedNode, which may be null; listeners are called in the
     * order they were added.
     */
    private void notifyListeners(boolean select) {
        ItemEvent evt = new ItemEvent(this, ItemEvent.ITEM_STATE_CHANGED,
                selectedNode, select ? ItemEvent.SELECTED : ItemEvent.DESELECTED);

        for (int i = 0; i < listeners.size(); i++) {
            ((ItemListener) listeners.get(i)).itemStateChanged(evt);
        }
    }
}
