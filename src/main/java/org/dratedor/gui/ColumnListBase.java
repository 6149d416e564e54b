/*
 * Implements an AWT panel that draws a scrollable table whose rows come from a subclass (row count
 * and row data) and whose cells come from pluggable column objects, with a header, two scrollbars,
 * a selection set, a separate keyboard cursor and item events for registered listeners. The inner
 * header keeps the columns plus a trailing filler column, maps display slots to columns, lays out
 * their x positions, and paints each visible row cell by cell when the panel asks it to. Header
 * drags resize or reorder columns, and header clicks or popup choices raise SORT and COLUMNCHANGE
 * events for listeners to act on. Painting recomputes the margin, row height, visible-row count
 * and scrollbar ranges, so those fields reflect the last paint. Column layout is read from and
 * written to the system settings as five-field string records, one per column name.
 */
package org.dratedor.gui;

import SolvaRex.ToolTip;

import java.awt.BorderLayout;
import java.awt.Canvas;
import java.awt.CheckboxMenuItem;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.ItemSelectable;
import java.awt.Menu;
import java.awt.Panel;
import java.awt.Point;
import java.awt.PopupMenu;
import java.awt.Rectangle;
import java.awt.Scrollbar;
import java.awt.SystemColor;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dratedor.NoteContainerCmds;
import org.dratedor.font.FontFactory;
import org.dratedor.font.FontManager;
import org.dratedor.mail.EMailAddress;
import org.dratedor.settings.FontColorListener;
import org.dratedor.util.RFC822Date;
import org.dratedor.util.ResourceManager;
import org.dratedor.util.Sort;
import org.dratedor.util.SystemSettings;
import org.dratedor.util.Util;

/**
 * This class implements a column oriented list.
 * 
 */
public abstract class ColumnListBase extends Panel implements AdjustmentListener, ComponentListener, FocusListener, ItemSelectable, MouseListener,
        MouseMotionListener, MouseWheelListener, KeyListener {
    private static Logger log = Logger.getLogger(ColumnListBase.class.getName());

    /**
     * Number of one-pixel shaded lines drawn on each side of a column-move drop marker; the header
     * background colour is also divided into steps + 1 shades for that gradient.
     */
    private static final int steps = 12;

    /** Width given to columns that have no positive width. */
    public static final int DEFAULT_COLUMN_WIDTH = 0x0014;

    /** Local flag indicating the buttons have text on them. */
    public static final int BUTTONTITLES = 0x0010;

    /** Local flag indicating the buttons should look clickable. */
    public static final int CLICKABLEBUTTONS = 0x0020;

    /** Local flag indicating the column should not be displayed. */
    public static final int HIDDEN = 0x0100;

    /** Local flag indicating the List should never be in selected state. */
    public static final int NOSELECTIONS = 0x0040;

    /** Local flag indicating the List should have multiple selections. */
    public static final int MULTIPLESELECTION = 0x0080;

    /** Event dispatched when a list item is opened by the user. */
    public static final int OPENED = 0x0216;

    /** Event dispatched when a list item is force sorted by the user. */
    public static final int SORT = 0x0217;

    /** Event dispatched when the column layout is changed by the user. */
    public static final int COLUMNCHANGE = 0x0218;

    // don't compute this all the time
    private static int hor_incr = 1;

    /**
     * Tooltip position tweaks keyed by point size 8 to 24, one table per platform family; x is
     * added to the tooltip's horizontal position and y to its vertical one. The constructor fills
     * all three tables the first time the macOS table is still null, and every list instance
     * shares them.
     */
    private static Map<Integer, Point> osxFontAdjustments;
    private static Map<Integer, Point> unxFontAdjustments;
    private static Map<Integer, Point> winFontAdjustments;

    /**
     * Holds the horizontal scrollbar and the corner filler; updateScrollBars shows it when the
     * table is wider than the panel and hides it otherwise.
     */
    private Panel southPanel;
    private Font font;
    private ColumnListBase.ScrollbarFiller scrollbarFiller;
    /**
     * Width of the letter N in the list or header font, reset by each paint of the panel and of
     * the header; used as cell padding, for text offsets and when columns are widened to fit their
     * contents.
     */
    private int margin;
    private int arrowWidth;
    /**
     * List-level flags tested with CLICKABLEBUTTONS, NOSELECTIONS and MULTIPLESELECTION;
     * setMultipleSelect changes the last of these at run time.
     */
    private int flags;
    /**
     * Count of whole rows that fit below the header, set by paintRows and updateScrollBars and
     * used as the page size for scrolling, paging and keeping selected rows in view.
     */
    private int nr_rows;
    /**
     * The vertical value is the index of the first visible row; the horizontal value times
     * hor_incr is the pixel offset of the table.
     */
    private Scrollbar vscroll, hscroll;
    /**
     * Component that held focus before a scrollbar took it; focus is handed back to it when the
     * scrollbar loses focus or a mouse button is released on it.
     */
    private Component lastScrollComponentFocus;
    /**
     * Selected row indexes in the order they were added; getSelectedIndex reports the first entry
     * and shift-range selection starts from the last one.
     */
    private ArrayList<Integer> selectedItems = new ArrayList<Integer>(10);
    /**
     * Row holding the keyboard focus rectangle; it moves independently of the selection, for
     * example under Ctrl with arrow keys.
     */
    private int currentCursor;
    /**
     * Set whenever the size, content or column layout may have changed; updateScrollBars does its
     * work only while this is set and clears it.
     */
    private boolean recalcBars;
    private ArrayList<ItemListener> listeners = new ArrayList<ItemListener>(4);
    private Header header;
    /**
     * Display slot whose header draws the sort arrow, or -1 for none; it is compared with slot
     * numbers, not column indexes.
     */
    protected int sortColumn = -1;
    /**
     * 1 for ascending and -1 for descending; ColumnData.compare multiplies every comparison by it.
     */
    protected int sortDirection = 1;
    /**
     * Total width of the visible columns from positionColumns, with the trailing filler column's
     * width subtracted.
     */
    private int tableWidth;
    protected boolean shiftSelectionMode;
    /**
     * Set by mouse presses, cursor moves and select-all-clear; in single-selection mode a select
     * call on the already-selected row re-fires the current state once while it is set, then
     * clears it.
     */
    private boolean scheduledKeyEvent;
    private Font headerFont;
    private Font listFont;
    private Color headerBgColor;
    private Color headerFgColor;
    private Color listBgColor;
    private Color listFgColor;
    private FontMetrics metrics;
    /**
     * headerHeight is reset by each header cell paint and rowHeight by each paintRows; rowGap is
     * the extra pixels added below each text line, 1 to 3 from the header popup and 2 by default.
     */
    private int headerHeight, rowHeight, rowGap;
    /**
     * insidePaint stops paint from running inside itself; queuedPaint records that a paint arrived
     * meanwhile so another repaint is requested once the current one ends.
     */
    private boolean insidePaint;
    private boolean queuedPaint;
    /**
     * While set, paint returns without drawing anything.
     */
    protected boolean loading;
    private boolean hasFocus;
    private GridToolTip toolTip;
    /**
     * Row and column of the cell the tooltip was last placed for, or -1; the tooltip is moved and
     * refilled only when the pointer reaches a different cell.
     */
    private int lastToolCol = -1, lastToolRow = -1;
    /**
     * True while select(-1, ...) is emptying the selection, so listeners reacting to those
     * DESELECTED events can tell a full clear from a single deselect.
     */
    protected boolean deselecting;
    /**
     * Time of the last vertical-scrollbar press that was handled; presses within 20 ms of it are
     * ignored.
     */
    private long lastEventTime;

    /**
     * Draws the column headings and owns the column list: columns holds the column objects with a
     * filler column kept last, and map turns a display slot into an index into columns. Every
     * slot-based method here indexes through map, so reordering changes map alone.
     */
    private class Header extends Canvas implements MouseListener, MouseMotionListener {
        /**
         * Slot whose heading is pressed or whose left border is being dragged, or -1.
         */
        private int depressed = -1;
        /**
         * Slot whose left border was grabbed for resizing; the column actually resized is the
         * nearest visible one to its left.
         */
        private int borderDrag = -1;
        /**
         * Slot whose left edge is under the pointer while a heading is dragged to a new place, or
         * -1.
         */
        private int target = -1;
        private ColumnData[] columns;
        private int[] map;

        /**
         * Filler kept as the last column: it shows no title or data, compares all rows equal, and
         * the header paint stretches it to the full header width.
         */
        private class LastColumn extends ColumnData {
            LastColumn() {
                super("");
            }

            public int compareColumns(int row_a, int row_b) {
                return 0;
            }

            public String getDisplayString(int row) {
                return "";
            }

            protected void paintColumn(int row, Graphics g, int x, int y) {
            }
        }

        /**
         * Starts with only the filler column, so getColumns returns 1 for a list with no real
         * columns.
         */
        Header() {
            addMouseListener(this);
            addMouseMotionListener(this);
            columns = new ColumnData[1];
            map = new int[1];
            columns[0] = new LastColumn();
            columns[0].width = 1;
        }

        /**
         * Grows both arrays by one, moves the filler to the new last index and puts the new column
         * where the filler was, so it appears just before the filler. Example: columns [A, F] with
         * map [0, 1] become [A, B, F] with map [0, 1, 2]. Earlier map entries are copied as they
         * are.
         */
        synchronized void addColumn(ColumnData newColumn) {
            int count = columns.length;
            ColumnData[] newColumns = new ColumnData[count + 1];
            System.arraycopy(columns, 0, newColumns, 0, count);
            columns = newColumns;
            int[] i = new int[newColumns.length];
            System.arraycopy(map, 0, i, 0, count);
            map = i;
            columns[count] = columns[count - 1];
            map[count] = count;
            columns[--count] = newColumn;
            map[count] = count;
        }

        /**
         * Returns the display slot whose border lies within 5 pixels of x after adding the
         * horizontal scroll, or -1. With isVisible true it tests the left edge of visible columns;
         * with false it tests the right edge of any column, hidden ones included. Example: a
         * column at xpos 100 with no scroll is hit by x from 95 to 105.
         */
        int columnBorderHitTest(int x, boolean isVisible) {
            // Turns the component x into a table x, since xpos values ignore scrolling.
            x += hscroll.getValue() * hor_incr;

            for (int i = 0; i < columns.length; i++) {
                ColumnData cd = columns[map[i]];
                int border = isVisible ? cd.xpos : cd.xpos + cd.width;

                if (x >= (border - 5) && x <= (border + 5)) {
                    if (isVisible && cd.isVisible()) {
                        return i;
                    }
                    if (!isVisible) {
                        return i;
                    }
                }
            }

            return -1;
        }

        /**
         * Repaints a 26-pixel-wide strip from 13 pixels left of the slot's left edge, which covers
         * the shaded lines drawn on both sides of that edge by paintColHeader.
         */
        private void drawTarget(int slot) {
            if (slot >= 0) {
                int x = columns[map[slot]].xpos;
                repaint(x - 12 - 1, 0, 26, getSize().height);
            }
        }

        /**
         * Subtraction binds before &, so this is (1.5 × margin − 4) with the lowest bit cleared.
         * Example: margin 9 gives 13 − 4 = 9, masked to 8; margin 8 also gives 8.
         */
        final int getArrowWidth() {
            return margin * 3 / 2 - 4 & 0x000ffffe;
        }

        ColumnData getColumn(int i) {
            return columns[map[i]];
        }

        /**
         * The count includes the filler column, so callers treat getColumns() − 1 as the filler's
         * slot.
         */
        int getColumns() {
            return columns == null ? 0 : columns.length;
        }

        /**
         * Returns the first visible slot whose right edge lies past the scrolled x, which can be
         * the filler slot, or -1 when x is beyond every column. A point left of the first column
         * also yields that first visible slot.
         */
        int getColumnFromX(int x) {
            x += hscroll.getValue() * hor_incr;

            for (int i = 0; i < columns.length; i++) {
                ColumnData cd = columns[map[i]];
                if (cd.isVisible() && x < cd.xpos + cd.width) {
                    return i;
                }
            }

            return -1;
        }

        /**
         * One entry per display slot: 1 when the column there is hidden, 0 otherwise.
         */
        int[] getColumnHidden() {
            int[] res = new int[columns.length];

            for (int i = 0; i < columns.length; i++) {
                res[i] = columns[map[i]].isVisible() ? 0 : 1;
            }

            return res;
        }

        /**
         * A copy, so callers can edit the result without changing the live order.
         */
        int[] getColumnOrder() {
            return map.clone();
        }

        /**
         * Widths in display-slot order, including the filler's current width.
         */
        int[] getColumnWidths() {
            int[] res = new int[columns.length];

            for (int i = 0; i < columns.length; i++) {
                res[i] = columns[map[i]].width;
            }

            return res;
        }

        public Font getFont() {
            Font baseFont = getHeaderFont();
            if (baseFont != null) {
                return baseFont;
            } else {
                return super.getFont();
            }
        }

        /**
         * Height is the header font's ascent, descent and leading plus 6 pixels, or 17 when there
         * is no header font; the width of 10 leaves width to the layout.
         */
        public Dimension getMinimumSize() {
            Font font = getHeaderFont();
            if (font != null) {
                FontMetrics metrics = getFontMetrics(font);
                int height = metrics.getMaxAscent() + metrics.getMaxDescent() + metrics.getLeading();
                return new Dimension(10, height + 6);
            } else {
                return new Dimension(10, 17);
            }
        }

        public Dimension getPreferredSize() {
            return getMinimumSize();
        }

        public void mouseEntered(MouseEvent evt) {
        }

        public void mouseExited(MouseEvent evt) {
        }

        /**
         * A double click within 5 pixels of a column's right border auto-sizes that slot; clicks
         * that land in the filler slot or past all columns are ignored.
         */
        public void mouseClicked(MouseEvent evt) {
            int hit = getColumnFromX(evt.getX());
            if (hit == getColumnCount() - 1)
                hit = -1;
            int borderHit = columnBorderHitTest(evt.getX(), false);
            if (borderHit != -1 && hit != -1 && evt.getClickCount() == 2) {
                autoSizeColumn(borderHit);
            }
        }

        /**
         * While resizing, the nearest visible column left of the grabbed border is given the width
         * that puts its right edge under the pointer, at least 10 pixels. Example: xpos 50, no
         * scroll, pointer at 130 gives width 80. A wider column repaints slots borderDrag − 1
         * through borderDrag; a narrower one repaints through the last slot.
         */
        public void mouseDragged(MouseEvent evt) {
            if (borderDrag > 0) {
                Graphics g = getGraphics();
                try {
                    int col = borderDrag;
                    ColumnData cd;
                    // Steps left past hidden columns, stopping at slot 0.
                    do {
                        col--;
                        cd = columns[map[col]];
                    } while (!cd.isVisible() && col > 0);
                    int xScroll = hscroll.getValue() * hor_incr;
                    int newWidth = evt.getX() + xScroll - cd.xpos;
                    int max = columns.length - 1;
                    if (newWidth == cd.width) {
                        return;
                    }
                    if (newWidth > cd.width) {
                        max = borderDrag;
                    }
                    cd.width = newWidth < 10 ? 10 : newWidth;
                    positionColumns();
                    for (int i = borderDrag - 1; i <= max; i++) {
                        paintColHeader(g, i, xScroll);
                    }
                } finally {
                    g.dispose();
                }
            } else if (depressed != -1) {
                setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
                int newTarget = columnBorderHitTest(evt.getX(), true);

                if (newTarget != target) {
                    drawTarget(target);
                    target = newTarget;
                    drawTarget(newTarget);
                }
            }
        }

        /**
         * Shows the resize cursor near any visible column's left edge, including the edge of slot
         * 0 at the far left.
         */
        public void mouseMoved(MouseEvent evt) {
            int borderHit = columnBorderHitTest(evt.getX(), true);
            setCursor(Cursor.getPredefinedCursor(borderHit != -1 ? Cursor.E_RESIZE_CURSOR : Cursor.DEFAULT_CURSOR));
        }

        /**
         * With CLICKABLEBUTTONS set and the first button down, a press on a left border other than
         * slot 0's starts a resize; otherwise it depresses the heading under the pointer for
         * sorting or moving. The filler slot and points past all columns leave nothing depressed.
         */
        public void mousePressed(MouseEvent evt) {
            requestFocus();

            if (evt.isPopupTrigger()) {
                showColumnMenu(evt);
                evt.consume();
                return;
            }

            if ((flags & CLICKABLEBUTTONS) != 0 && (evt.getModifiers() & MouseEvent.BUTTON1_MASK) != 0) {
                depressed = getColumnFromX(evt.getX());
                borderDrag = columnBorderHitTest(evt.getX(), true);

                // Slot 0's left edge has no column to its left to resize, so only borders above
                // slot 0 start a drag.
                if (borderDrag > 0) {
                    setCursor(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
                    depressed = borderDrag;
                } else if (depressed >= 0 && depressed < getColumnCount() - 1) {
                    Graphics g = getGraphics();
                    try {
                        paintColHeader(g, depressed);
                    } finally {
                        g.dispose();
                    }
                } else {
                    depressed = -1;
                }
            }
        }

        /**
         * Ends a resize, or handles a pressed heading: released without reaching another edge, it
         * sends SORT for that slot when the pointer is still over the same heading; dropped on an
         * edge, it moves the column there.
         */
        public void mouseReleased(MouseEvent evt) {
            if (evt.isPopupTrigger()) {
                showColumnMenu(evt);
                evt.consume();
                return;
            }

            // Ending a resize clears all drag state and repaints the whole list, since every later
            // column has shifted.
            if (borderDrag != -1) {
                setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                borderDrag = target = depressed = -1;
                ColumnListBase.this.repaint();
                return;
            }

            if (depressed != -1) {
                // No drop edge was reached, so this is treated as a click; the heading is
                // repainted in its raised state after depressed is cleared.
                if (target == -1) {
                    int hit = getColumnFromX(evt.getX());
                    int y = evt.getY();
                    if (hit == depressed && y >= 0 && y < getSize().height) {
                        ColumnListBase.this.dispatchEvent(SORT, depressed);
                    }
                    Graphics g = getGraphics();
                    try {
                        int col = depressed;
                        depressed = -1;
                        paintColHeader(g, col);
                    } finally {
                        g.dispose();
                    }
                    return;
                }

                // Erases the drop marker before the map changes.
                drawTarget(target);

                // Shifts map entries by one between the two slots and puts the moved column into
                // the gap; a rightward move lands just before the target edge. Example: map
                // [0,1,2,3,4], drag slot 1 to the edge of slot 3: target becomes 2 and map becomes
                // [0,2,1,3,4]. Dragging slot 3 to slot 1 gives [0,3,1,2,4].
                if (target != depressed) {
                    int i = depressed;
                    int step = 1;

                    if (target < depressed) {
                        step = -1;
                    } else {
                        target--;
                    }

                    int v = map[i];
                    while (i != target) {
                        map[i] = map[i + step];
                        i += step;
                    }
                    map[i] = v;
                    // Both fields are cleared before dispatch, so the COLUMNCHANGE event carries
                    // -1 as its item.
                    target = depressed = -1;
                    positionColumns();

                    ColumnListBase.this.repaint();
                    ColumnListBase.Header.this.repaint();

                    ColumnListBase.this.dispatchEvent(COLUMNCHANGE, depressed);
                }

                else {
                    // Dropping a heading on its own left edge leaves the order unchanged and only
                    // recalculates the scrollbars.
                    recalcBars = true;
                    updateScrollBars();
                }
            }

            // Reached on every path that does not return early, so no drop target outlives the
            // gesture.
            target = -1;
        }

        /**
         * Recomputes margin and arrow width from the header font, stretches the filler to the
         * whole header width so the space after the last real column is drawn as an empty heading,
         * then draws the outer bevel, every heading, and the bevel again on top.
         */
        public void paint(Graphics g) {
            FontMetrics metrics;
            metrics = g.getFontMetrics(getHeaderFont());

            margin = metrics.charWidth('N');
            arrowWidth = getArrowWidth();

            Dimension size = getSize();

            // Because the filler width changes here, positionColumns subtracts it back out when
            // computing tableWidth.
            columns[columns.length - 1].width = size.width;

            int height = metrics.getMaxAscent() + metrics.getMaxDescent() + metrics.getLeading();

            int ybox = height + 4;
            int xScroll = hscroll.getValue() * hor_incr;

            // The first bevel pass is clipped 2 pixels below the box; the headings then paint over
            // its inner part.
            g.setClip(0, 0, size.width, ybox + 2);
            g.setColor(Palette.threedRaised);
            g.drawLine(0, ybox, 0, 0);
            g.drawLine(0, 0, size.width, 0);
            g.setColor(Palette.threedSunken);
            g.drawLine(0, ybox, size.width - 1, ybox);
            g.drawLine(size.width - 1, ybox, size.width - 1, 0);

            for (int i = 0; i < columns.length; i++) {
                paintColHeader(g, i, xScroll);
            }

            // Redraws the outer frame because the heading backgrounds were filled across it.
            g.setClip(0, 0, size.width, ybox);
            g.setColor(Palette.threedRaised);
            g.drawLine(0, ybox, 0, 0);
            g.drawLine(0, 0, size.width, 0);
            g.setColor(Palette.threedSunken);
            g.drawLine(size.width - 1, ybox, size.width - 1, 0);
            g.drawLine(0, ybox, size.width - 1, ybox);
        }

        private final void paintColHeader(Graphics g, int col) {
            paintColHeader(g, col, hscroll.getValue() * hor_incr);
        }

        /**
         * Paints one heading: background fill, a bevel that is inverted while the heading is
         * pressed, the title shifted 1 pixel down-right when pressed, the sort arrow for the sort
         * slot, and the drop-marker shading for the current target. Hidden columns paint nothing.
         */
        private final void paintColHeader(Graphics g, int col, int xScroll) {
            ColumnData cd = columns[map[col]];
            int x = cd.xpos - xScroll;

            if (!cd.isVisible()) {
                return;
            }

            int x1 = x + cd.width;

            FontMetrics metrics = g.getFontMetrics(getHeaderFont());

            // Also refreshes the panel-wide headerHeight that tooltip placement uses.
            headerHeight = metrics.getMaxAscent() + metrics.getMaxDescent() + metrics.getLeading();

            g.setColor(cd.getHeaderBackgroundColor());
            g.setClip(x, 0, (x1 - x) + 1, headerHeight + 4);
            g.fillRect(x, 0, (x1 - x) + 1, headerHeight + 4);

            boolean isDepressed = col == depressed;

            int ybox = headerHeight + 4;

            int xbox0 = x;
            int xbox1 = x1 - 1;

            g.setColor(isDepressed ? Palette.threedSunken : Palette.threedRaised);
            g.drawLine(xbox0, ybox, xbox0, 1);

            g.setColor(isDepressed ? Palette.threedRaised : Palette.threedSunken);
            g.drawLine(xbox1, ybox, xbox1, 1);

            if (cd.title != "") {
                g.setColor(cd.getHeaderForegroundColor());
                g.drawString(cd.title, x + margin / 2 + (isDepressed ? 1 : 0), headerHeight - 1 + (isDepressed ? 1 : 0));
            }

            // The arrow is a filled triangle of the arrow width and half that height near the
            // right edge: ascending has its base at mid-height and apex above, descending has its
            // base near the bottom and apex below. Example: width 8, headerHeight 16, ascending
            // gives base y 8 and apex y 4.
            if (col == sortColumn) {
                int width = getArrowWidth();
                int _height = width / 2;

                int _x = x1 - width - 2;
                int _y = headerHeight / 2;

                if (sortDirection == -1) {
                    _y = headerHeight - metrics.getDescent();
                }

                int xp[] = new int[4];
                int yp[] = new int[4];

                xp[0] = _x;
                yp[0] = _y;

                xp[1] = _x + width / 2;
                yp[1] = _y + -sortDirection * _height;

                xp[2] = _x + width;
                yp[2] = _y;

                xp[3] = xp[0];
                yp[3] = yp[0];

                g.drawPolygon(xp, yp, xp.length);
                g.fillPolygon(xp, yp, xp.length);
            }

            // The target slot is shaded inward from its left edge and the slot before it inward
            // from its right edge, so the marker straddles the shared border. Each line uses (i +
            // 1) / 13 of the background components, darkest at the edge. Example: a white
            // background gives 19, 38, … up to 228 per channel.
            if (col == target || col == target - 1) {
                int xpos;
                int step;
                if (col == target) {
                    xpos = xbox0 + 1;
                    step = 1;
                } else {
                    xpos = xbox1 - 1;
                    step = -1;
                }
                int deltaRed = cd.getHeaderBackgroundColor().getRed() / (steps + 1);
                int deltaGreen = cd.getHeaderBackgroundColor().getGreen() / (steps + 1);
                int deltaBlue = cd.getHeaderBackgroundColor().getBlue() / (steps + 1);
                for (int i = 0; i < steps; i++) {
                    g.setColor(new Color(deltaRed * (i + 1), deltaGreen * (i + 1), deltaBlue * (i + 1)));
                    g.drawLine(xpos, 1, xpos, ybox);
                    xpos += step;
                }
            }
        }

        /**
         * Paints one row's cells in slot order, each clipped to its width minus the margin and
         * shifted by scroll, which is the negative horizontal offset. Columns lying fully left of
         * the scroll offset are skipped. Selected rows keep the foreground colour the caller set;
         * others take each column's own colour.
         */
        void paintRow(Graphics g, int row, int y, int scroll, boolean isRowSelected) {
            int halfMargin = margin / 2;
            for (int i = 0; i < columns.length; i++) {
                ColumnData cd = columns[map[i]];
                if (cd.isVisible()) {
                    int visWidth = cd.width - margin;
                    if (scroll != 0 && cd.xpos > Math.abs(scroll)) {
                        g.setClip(cd.xpos + scroll, y, visWidth, rowHeight);
                    } else if (scroll != 0 && cd.xpos < Math.abs(scroll) && (cd.xpos + visWidth) < Math.abs(scroll)) {
                        continue;
                    } else {
                        g.setClip(cd.xpos + scroll, y, visWidth, rowHeight);
                    }
                    // Rows past the end still get their clip set but draw no cell content.
                    if (row < getRowCount()) {
                        if (!isRowSelected) {
                            g.setColor(cd.getForegroundColor());
                        }
                        cd.paintColumn(row, g, cd.xpos + halfMargin + scroll, y);
                    }
                }
            }
        }

        /**
         * Lays the visible columns out left to right in slot order, giving any with zero or
         * negative width the default width; hidden columns keep their old xpos. Example: widths
         * 100, 0, 50 and filler 1 give xpos 0, 100, 120 and filler at 170, so tableWidth is 170.
         */
        void positionColumns() {
            int x = 0;

            for (int i = 0; i < columns.length; i++) {
                ColumnData cd = columns[map[i]];
                if (cd.isVisible()) {
                    if (cd.width <= 0) {
                        cd.width = DEFAULT_COLUMN_WIDTH;
                    }
                    cd.xpos = x;

                    x += cd.width;
                }
            }
            tableWidth = x - columns[columns.length - 1].width;
        }

        /**
         * An order of the wrong length is ignored; one of the right length is stored without
         * copying, so later edits to the caller's array change the live order.
         */
        void setColumnOrder(int[] o) {
            if (o.length == map.length) {
                map = o;
            }
        }

        /**
         * Widths are applied by display slot, and a hidden entry of 1 sets HIDDEN; no entry here
         * clears HIDDEN. Extra entries in either array are ignored.
         */
        void setColumnWidths(int[] v, int[] hidden) {
            for (int i = 0; i < columns.length && i < v.length; i++) {
                columns[map[i]].width = v[i];
                if (i < hidden.length && hidden[i] == 1) {
                    columns[map[i]].flags |= HIDDEN;
                }
            }
            positionColumns();
        }

        /**
         * Builds a popup with a checkbox per real column that toggles its visibility, plus a
         * row-gap submenu with gaps 1, 2 and 3. The popup is attached to the header and removed
         * after a choice is made.
         */
        private void showColumnMenu(MouseEvent evt) {
            PopupMenu popup = new PolarPopupMenu();
            for (int i = 0; i < columns.length; i++) {
                final ColumnData cd = columns[map[i]];
                if (!(cd instanceof LastColumn)) {
                    CheckboxMenuItem item = new PolarCheckboxMenuItem(cd.title, cd.isVisible());
                    popup.add(item);
                    item.addItemListener(new ItemListener() {
                        public void itemStateChanged(ItemEvent e) {
                            // Toggles visibility from the column's current state rather than
                            // reading the checkbox.
                            if (!cd.isVisible()) {
                                cd.flags &= ~HIDDEN;
                            } else {
                                cd.flags |= HIDDEN;
                            }
                            // A column shown again with no usable width gets the default width so
                            // it can be seen.
                            if (cd.isVisible() && cd.width <= 0)
                                cd.width = DEFAULT_COLUMN_WIDTH;
                            ColumnListBase.this.dispatchEvent(COLUMNCHANGE, depressed);
                            positionColumns();
                            remove(popup);
                            recalcBars = true;
                            updateScrollBars();
                            ColumnListBase.this.repaint();
                        }
                    });
                }
            }

            ResourceManager rm = ResourceManager.current();
            Menu rowGapMenu = new PolarMenu(rm.getString("inner.row.gap"));

            CheckboxMenuItem item = new PolarCheckboxMenuItem(rm.getString("compact"), rowGap == 1);
            item.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    ColumnListBase.this.setRowGap(1);
                    remove(popup);
                }
            });
            rowGapMenu.add(item);

            item = new PolarCheckboxMenuItem(rm.getString("Medium"), rowGap == 2);
            item.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    ColumnListBase.this.setRowGap(2);
                    remove(popup);
                }
            });
            rowGapMenu.add(item);

            item = new PolarCheckboxMenuItem(rm.getString("Large"), rowGap == 3);
            item.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    ColumnListBase.this.setRowGap(3);
                    remove(popup);
                }
            });
            rowGapMenu.add(item);

            popup.addSeparator();
            popup.add(rowGapMenu);

            add(popup);
            popup.show(this, evt.getX(), evt.getY());

            ColumnListBase.this.requestFocus();
        }

        /**
         * Delegates to the column at that slot, which may only widen itself to fit the row.
         */
        void sizeColumn(int col, Graphics g, int row) {
            ColumnData cd = columns[map[col]];
            cd.sizeColumn(g, row);
        }

        /**
         * Calling paint directly skips the background clear that the default update performs
         * before painting.
         */
        public void update(Graphics g) {
            paint(g);
        }
    }

    /**
     * Fills the corner right of the horizontal scrollbar: as wide as the vertical bar's preferred
     * width and as tall as the horizontal bar's preferred height minus 32, at least 1 pixel,
     * painted in the horizontal bar's background colour.
     */
    private static class ScrollbarFiller extends Canvas {
        private Scrollbar hor, vert;

        public ScrollbarFiller(Scrollbar hor, Scrollbar vert) {
            this.hor = hor;
            this.vert = vert;
        }

        public Dimension getMinimumSize() {
            return new Dimension(vert.getPreferredSize().width, Math.max(1, hor.getPreferredSize().height - 32));
        }

        public Dimension getPreferredSize() {
            return getMinimumSize();
        }

        public void paint(Graphics g) {
            g.setColor(hor.getBackground());
            Rectangle r = g.getClipBounds();
            g.fillRect(r.x, r.y, r.width, Math.max(1, r.height - 32));
        }
    }

    /**
     * Cell tooltip whose colours come from the font manager's colour set 14 and whose font is the
     * list font; it registers for font and colour changes so it can pick them up again.
     */
    private class GridToolTip extends ToolTip implements FontColorListener {
        public GridToolTip(Panel parentComponent, int x, int y) {
            super(parentComponent, x, y);
            fontColorChanged();
            FontManager.addListener(this);
        }

        public void fontColorChanged() {
            FontManager fontManager = FontManager.getInstance();
            setBubbleHelpBackgroundColor(fontManager.getColors(14).getBackground());
            setBubbleHelpForegroundColor(fontManager.getColors(14).getForeground());
            setBubbleHelpFont(ColumnListBase.this.getListFont());
        }
    }

    /**
     * <p>
     * Abstract class defines a particular column. A column can contain strings, icons, or other data. Columns are
     * specified by adding them to a ColumnListBase with the addColumn(ColumnData) call.
     * </p>
     * 
     * 
     */
    public abstract class ColumnData implements Sort.IntegerComparator {
        /* package */String title;
        /* package */Color fg, bg;
        /* package */int flags;
        /* package */int defaultWidth;
        /* package */int width;
        /* package */int xpos;

        /**
         * Columns built from a title alone carry CLICKABLEBUTTONS in their own flags; of these
         * column flags, the shown code tests only HIDDEN.
         */
        protected ColumnData(String title) {
            this(title, CLICKABLEBUTTONS);
        }

        protected ColumnData(String title, int flags) {
            this.title = title;
            this.flags = flags;
        }

        /**
         * The starting width also becomes the width auto-sizing falls back to.
         */
        protected ColumnData(String colTitle, int colFlags, int colWidth) {
            this.title = colTitle;
            this.flags = colFlags;
            this.width = colWidth;
            this.defaultWidth = width;
        }

        protected ColumnData(String colTitle, int colFlags, int colWidth, int defWidth) {
            this.title = colTitle;
            this.flags = colFlags;
            this.width = colWidth;
            this.defaultWidth = defWidth;
        }

        /**
         * Shows a tooltip with the full cell text when that text is wider than the column, placed
         * from the column's xpos and the row's position below the header. The point size is
         * clamped to 8–24 so the per-platform table lookup finds an entry, and Windows places it a
         * further 5 pixels up. Example: xpos 100, no scroll and macOS at 12 points (adjust 0, 1)
         * give x 104.
         */
        public void checkToolTips(MouseEvent me, int col, int row) {
            if (col >= 0 && row >= 0) {
                String data = getDisplayString(row);
                // Measures with a graphics context from the list panel, not from the tooltip.
                Graphics g = getGraphics();

                FontMetrics fm = g.getFontMetrics(getListFont());
                int displayWidth = fm.stringWidth(data);

                int pointSize = fm.getFont().getSize();
                if (pointSize < 8) {
                    pointSize = 8;
                } else if (pointSize > 24) {
                    pointSize = 24;
                }

                Point adjustments;

                if (Util.isOSx()) {
                    adjustments = osxFontAdjustments.get(new Integer(pointSize));
                } else if (Util.isWindows()) {
                    adjustments = winFontAdjustments.get(new Integer(pointSize));
                } else {
                    adjustments = unxFontAdjustments.get(new Integer(pointSize));
                }

                int yAdj = 0;

                if (Util.isOSx() || Util.isLinux()) {
                    yAdj = -fm.getDescent();
                } else {
                    yAdj = -5 - fm.getDescent();
                }

                yAdj += adjustments.y;

                int xAdj = 0;

                if (Util.isOSx() || Util.isLinux()) {
                    xAdj = 0;
                } else {
                    xAdj = 0;
                }

                xAdj += adjustments.x;

                int x = xpos + hscroll.getValue() + 4 + xAdj;
                int y = headerHeight + (row - vscroll.getValue()) * rowHeight + fm.getMaxAscent() + yAdj;

                // need to be able to hit the cell after you've moved onto the
                // tooltip at its preferred location
                if (displayWidth > width) {
                    // The tooltip is created on first need; a press on it is forwarded to the list
                    // with y moved to one pixel below the tooltip's anchor, so the row beneath it
                    // is the one selected.
                    if (toolTip == null) {
                        toolTip = new GridToolTip(ColumnListBase.this, x, y);
                        toolTip.addMouseListener(new MouseAdapter() {
                            public void mousePressed(MouseEvent evt) {
                                evt.translatePoint(0, toolTip.getWhere().y - evt.getY() + 1);
                                ColumnListBase.this.mousePressed(evt);
                            }
                        });
                    } else {
                        // An existing tooltip has its bubble disabled first; it is re-anchored and
                        // re-shown only when the pointer has reached a different cell.
                        toolTip.setBubbleHelpEnabled(false);
                    }
                    if ((lastToolRow != row) || (lastToolCol != col)) {
                        lastToolRow = row;
                        lastToolCol = col;
                        toolTip.setWhere(new Point(x, y));
                        toolTip.mouseEntered(me);
                        toolTip.setToolTip(ColumnListBase.this, data);
                    }
                } else {
                    // When the text fits, the last cell is forgotten so the next overflowing cell
                    // shows its tooltip again, and any open tooltip is hidden.
                    lastToolCol = lastToolRow = -1;
                    if (toolTip != null) {
                        toolTip.setBubbleHelpEnabled(false);
                        toolTip.mouseExited(me);
                    }
                }
            }
        }

        /**
         * Applies the list's sort direction to the subclass comparison. Example: compareColumns
         * returns -3 and sortDirection is -1, so the result is 3 and the order is reversed.
         */
        public int compare(int r1, int r2) {
            return compareColumns(r1, r2) * sortDirection;
        }

        public abstract int compareColumns(int row_a, int row_b);

        /**
         * Per-column colours default to the list's colours; subclasses can override them for a
         * single column.
         */
        public Color getBackgroundColor() {
            return getListBackgroundColor();
        }

        public abstract String getDisplayString(int row);

        public Color getForegroundColor() {
            return getListForegroundColor();
        }

        public Color getHeaderBackgroundColor() {
            return ColumnListBase.this.getHeaderBackgroundColor();
        }

        public Color getHeaderForegroundColor() {
            return ColumnListBase.this.getHeaderForegroundColor();
        }

        public boolean isVisible() {
            return (flags & HIDDEN) == 0;
        }

        /**
         * x is the left of the cell's text area with the margin and scroll applied, and y is the
         * top of the row; callers have already clipped to the cell.
         */
        protected abstract void paintColumn(int row, Graphics g, int x, int y);

        /**
         * Called once per row by autoSizeColumn; implementations only widen width to fit that row,
         * so the loop ends with the widest needed width.
         */
        protected void sizeColumn(Graphics g, int row) {
        }

        public void update(Graphics g) {
            ColumnListBase.this.paint(g);
        }
    }

    /**
     * Text column whose cells show getData and sort by getSortData, which may differ from the
     * shown text.
     */
    public abstract class StringColumn extends ColumnData {
        protected StringColumn(String title) {
            super(title);
        }

        protected StringColumn(String title, int flags) {
            super(title, flags);
        }

        protected StringColumn(String title, int flags, int width) {
            super(title, flags, width);
        }

        protected StringColumn(String title, int flags, int width, int defaultWidth) {
            super(title, flags, width, defaultWidth);
        }

        public int compareColumns(int row_a, int row_b) {
            String data_a = getSortData(row_a);
            String data_b = getSortData(row_b);

            // Null on one side only sorts the null value before the non-null one.
            if (data_a != null) {
                // Comparison is by String.compareTo, so it is case-sensitive unless getSortData
                // normalises case.
                return data_b == null ? 1 : data_a.compareTo(data_b);
            } else if (data_b != null) {
                return -1;
            }

            return 0;
        }

        public String getDisplayString(int row) {
            return getData(row);
        }

        protected void paintColumn(int row, Graphics g, int x, int y) {
            String data = getData(row);

            if (data != null) {
                // The text baseline is the row top plus the list font's ascent.
                g.drawString(data, x, y + g.getFontMetrics(getListFont()).getAscent());
            }
        }

        /**
         * Widens the column to the text width plus one margin when the text exceeds width minus
         * margin; it never narrows. Example: text 90, width 80, margin 8: 90 > 72, so width
         * becomes 98.
         */
        protected void sizeColumn(Graphics g, int row) {
            String data = getData(row);
            if (data != null) {
                int w = g.getFontMetrics(getListFont()).stringWidth(data);
                if (w > width - margin)

                {
                    width = w + margin;
                }
            }
        }

        protected abstract String getData(int row);

        protected abstract String getSortData(int row);
    }

    /**
     * A right aligned column that knows how to draw itself.
     * 
     * 
     */
    public abstract class RightAlignedStringColumn extends ColumnData {
        protected RightAlignedStringColumn(String title) {
            super(title);
        }

        protected RightAlignedStringColumn(String title, int flags) {
            super(title, flags);
        }

        protected RightAlignedStringColumn(String title, int flags, int width) {
            super(title, flags, width);
        }

        protected RightAlignedStringColumn(String title, int flags, int width, int defaultWidth) {
            super(title, flags, width, defaultWidth);
        }

        public int compareColumns(int row_a, int row_b) {
            // Example: "9" against "10" returns 1 − 2 = -1 before any character is compared.
            String s1 = getSortData(row_a);
            String s2 = getSortData(row_b);
            int l1 = s1.length();
            int l2 = s2.length();
            if (l1 == l2) {
                return s1.compareTo(s2);
            }

            return l1 - l2;
        }

        public String getDisplayString(int row) {
            return getData(row);
        }

        protected void paintColumn(int row, Graphics g, int x, int y) {
            FontMetrics fm = g.getFontMetrics(getListFont());
            String s = getData(row);

            if (s != null) {
                // The cell's x already includes half a margin, so subtracting 1.5 margins ends the
                // text one margin before the column's right edge. Example: xpos 0, width 60,
                // margin 8, text 20 wide: x = 4, drawn at 32, ending at 52.
                g.drawString(s, x + width - fm.stringWidth(s) - margin - margin / 2, y + fm.getAscent());
            }
        }

        /**
         * Same rule as for left-aligned text: widen to text width plus one margin, never narrow.
         */
        protected void sizeColumn(Graphics g, int row) {
            String data = getData(row);
            if (data != null) {
                int w = g.getFontMetrics(getListFont()).stringWidth(data);
                if (w > width - margin)

                {
                    width = w + margin;
                }
            }
        }

        protected abstract String getData(int row);

        protected abstract String getSortData(int row);
    }

    /**
     * Column of RFC822Date values that shows each date's toString text and blanks out rows without
     * a date.
     */
    public abstract class DateColumn extends ColumnData {
        protected DateColumn(String title) {
            super(title);
        }

        protected DateColumn(String title, int flags) {
            super(title, flags);
        }

        protected DateColumn(String title, int flags, int width) {
            super(title, flags, width);
        }

        protected DateColumn(String title, int flags, int width, int defaultWidth) {
            super(title, flags, width, defaultWidth);
        }

        public String getDisplayString(int row) {
            RFC822Date data = getData(row);

            if (data != null) {
                return data.toString();
            }

            return "";
        }

        public int compareColumns(int row_a, int row_b) {
            RFC822Date data_a = getData(row_a);
            RFC822Date data_b = getData(row_b);

            if (data_a != null) {
                return data_a.compareTo(data_b);
            } else if (data_b != null) {
                return data_b.compareTo(data_a);
            }

            return 0;
        }

        protected void paintColumn(int row, Graphics g, int x, int y) {
            Object data = getData(row);

            if (data != null) {
                g.drawString(data.toString(), x, y + g.getFontMetrics(getListFont()).getAscent());
            }
        }

        /**
         * Measures the same toString text that paintColumn draws.
         */
        protected void sizeColumn(Graphics g, int row) {
            RFC822Date date = getData(row);
            if (date != null) {
                int w = g.getFontMetrics(getListFont()).stringWidth(date.toString());
                if (w > width - margin) {
                    width = w + margin;
                }
            }
        }

        protected abstract RFC822Date getData(int row);
    }

    /**
     * Right-aligned column showing an int as decimal text and sorting by the same text. For
     * non-negative values the length-first comparison equals numeric order, for example 9 before
     * 10 before 100.
     */
    public abstract class IntegerColumn extends RightAlignedStringColumn {
        protected IntegerColumn(String title) {
            super(title);
        }

        protected IntegerColumn(String title, int flags) {
            super(title, flags);
        }

        protected IntegerColumn(String title, int flags, int width) {
            super(title, flags, width);
        }

        protected IntegerColumn(String title, int flags, int width, int defaultWidth) {
            super(title, flags, width, defaultWidth);
        }

        protected String getData(int row) {
            return String.valueOf(getIntegerData(row));
        }

        public String getDisplayString(int row) {
            return getData(row);
        }

        protected String getSortData(int row) {
            return getData(row);
        }

        protected abstract int getIntegerData(int row);
    }

    /**
     * Column drawing one image per row, sorted by getOrder numbers rather than by the images;
     * getDisplayString is empty, so these cells never produce a tooltip.
     */
    public abstract class ImageColumn extends ColumnData {
        protected ImageColumn(String title) {
            super(title);
        }

        protected ImageColumn(String title, int flags) {
            super(title, flags);
        }

        protected ImageColumn(String title, int flags, int width) {
            super(title, flags, width);
        }

        protected ImageColumn(String title, int flags, int width, int defaultWidth) {
            super(title, flags, width, defaultWidth);
        }

        public int compareColumns(int row_a, int row_b) {
            return getOrder(row_a) - getOrder(row_b);
        }

        protected abstract Image getData(int row);

        public String getDisplayString(int row) {
            return "";
        }

        protected abstract int getOrder(int row);

        protected void paintColumn(int row, Graphics g, int x, int y) {
            Image img;

            if ((img = getData(row)) != null) {
                // Subtracting half a margin undoes the text padding, so the image starts at the
                // column's left edge.
                g.drawImage(img, x - margin / 2, y, null);
            }
        }

        protected void sizeColumn(Graphics g, int row) {
            Image img = getData(row);
            if (img != null) {
                // Image.getWidth(null) returns -1 while the width is still unknown.
                int imgWidth = img.getWidth(null);
                if (imgWidth > width - margin) {
                    width = imgWidth + margin;
                }
            }
        }
    }

    /**
     * Text column built on EMailAddress objects: rows without an address show an empty string, and
     * sorting compares the address objects themselves.
     */
    public abstract class EMailAddressColumn extends StringColumn {
        protected EMailAddressColumn(String title) {
            super(title);
        }

        protected EMailAddressColumn(String title, int flags) {
            super(title, flags);
        }

        protected EMailAddressColumn(String title, int flags, int width) {
            super(title, flags, width);
        }

        protected EMailAddressColumn(String title, int flags, int width, int defaultWidth) {
            super(title, flags, width, defaultWidth);
        }

        public int compareColumns(int row_a, int row_b) {
            EMailAddress address_a = getAddress(row_a);
            EMailAddress address_b = getAddress(row_b);
            if (address_a == null || address_b == null) {
                // Rows without an address sort before rows with one, and two missing addresses
                // compare equal. Example: a missing, b present gives 0 − 1 = -1.
                return (address_a == null ? 0 : 1) - (address_b == null ? 0 : 1);
            }
            return address_a.compareTo(address_b);
        }

        protected String getData(int row) {
            if (getAddress(row) == null) {
                return "";
            }

            return getAddress(row).toString();
        }

        protected String getSortData(int row) {
            // getData maps a missing address to an empty string, so lower-casing here has text to
            // work on.
            return getData(row).toLowerCase();
        }

        protected abstract EMailAddress getAddress(int row);
    }

    public ColumnListBase(int flags) {
        this(flags, null);
    }

    /**
     * Lays the panel out with the header north, a vertical scrollbar east and a south panel
     * holding the horizontal scrollbar and corner filler; both scroll areas start hidden. The
     * panel registers itself for its own mouse, wheel, key, component and focus events. The font
     * argument is stored in a field that the shown drawing code does not read.
     */
    public ColumnListBase(int flags, Font font) {
        this.flags = flags;
        this.font = font;

        // The three tables are filled together, so one null check guards all of them.
        if (osxFontAdjustments == null) {
            // initialize adjustments
            osxFontAdjustments = new HashMap<Integer, Point>();

            osxFontAdjustments.put(new Integer(8), new Point(-1, 2));
            osxFontAdjustments.put(new Integer(9), new Point(-1, 2));
            osxFontAdjustments.put(new Integer(10), new Point(-1, 2));
            osxFontAdjustments.put(new Integer(11), new Point(0, 1));
            osxFontAdjustments.put(new Integer(12), new Point(0, 1));
            osxFontAdjustments.put(new Integer(13), new Point(0, 1));
            osxFontAdjustments.put(new Integer(14), new Point(1, 0));
            osxFontAdjustments.put(new Integer(15), new Point(1, 1));
            osxFontAdjustments.put(new Integer(16), new Point(2, -2));
            osxFontAdjustments.put(new Integer(17), new Point(2, -2));
            osxFontAdjustments.put(new Integer(18), new Point(2, -2));
            osxFontAdjustments.put(new Integer(19), new Point(2, -3));
            osxFontAdjustments.put(new Integer(20), new Point(3, -4));
            osxFontAdjustments.put(new Integer(21), new Point(3, -4));
            osxFontAdjustments.put(new Integer(22), new Point(4, -4));
            osxFontAdjustments.put(new Integer(23), new Point(4, -5));
            osxFontAdjustments.put(new Integer(24), new Point(4, -6));

            winFontAdjustments = new HashMap<Integer, Point>();

            winFontAdjustments.put(new Integer(8), new Point(-1, 6));
            winFontAdjustments.put(new Integer(9), new Point(-1, 5));
            winFontAdjustments.put(new Integer(10), new Point(0, 4));
            winFontAdjustments.put(new Integer(11), new Point(0, 1));
            winFontAdjustments.put(new Integer(12), new Point(1, 2));
            winFontAdjustments.put(new Integer(13), new Point(0, 2));
            winFontAdjustments.put(new Integer(14), new Point(1, 1));
            winFontAdjustments.put(new Integer(15), new Point(1, 3));
            winFontAdjustments.put(new Integer(16), new Point(2, -2));
            winFontAdjustments.put(new Integer(17), new Point(2, -2));
            winFontAdjustments.put(new Integer(18), new Point(3, -2));
            winFontAdjustments.put(new Integer(19), new Point(3, -2));
            winFontAdjustments.put(new Integer(20), new Point(4, -4));
            winFontAdjustments.put(new Integer(21), new Point(4, -4));
            winFontAdjustments.put(new Integer(22), new Point(5, -6));
            winFontAdjustments.put(new Integer(23), new Point(5, -6));
            winFontAdjustments.put(new Integer(24), new Point(5, -8));

            unxFontAdjustments = new HashMap<Integer, Point>();

            unxFontAdjustments.put(new Integer(8), new Point(-1, 3));
            unxFontAdjustments.put(new Integer(9), new Point(-1, 3));
            unxFontAdjustments.put(new Integer(10), new Point(-1, 1));
            unxFontAdjustments.put(new Integer(11), new Point(-1, 1));
            unxFontAdjustments.put(new Integer(12), new Point(0, 0));
            unxFontAdjustments.put(new Integer(13), new Point(0, 0));
            unxFontAdjustments.put(new Integer(14), new Point(1, -1));
            unxFontAdjustments.put(new Integer(15), new Point(1, -1));
            unxFontAdjustments.put(new Integer(16), new Point(2, -2));
            unxFontAdjustments.put(new Integer(17), new Point(2, -2));
            unxFontAdjustments.put(new Integer(18), new Point(2, -4));
            unxFontAdjustments.put(new Integer(19), new Point(2, -4));
            unxFontAdjustments.put(new Integer(20), new Point(3, -4));
            unxFontAdjustments.put(new Integer(21), new Point(3, -4));
            unxFontAdjustments.put(new Integer(22), new Point(3, -5));
            unxFontAdjustments.put(new Integer(23), new Point(3, -5));
            unxFontAdjustments.put(new Integer(24), new Point(4, -7));
        }

        rowGap = 2;

        setLayout(new BorderLayout());

        header = new Header();
        add("North", header);

        // Starts hidden; updateScrollBars shows it once there are more rows than fit.
        vscroll = new Scrollbar();
        vscroll.setVisible(false);
        vscroll.addAdjustmentListener(this);
        vscroll.setUnitIncrement(1);
        // Focus moves back from the scrollbar to whatever held it before, so keyboard handling
        // stays with the list after the bar is used.
        vscroll.addFocusListener(new FocusAdapter() {
            public void focusGained(FocusEvent evt) {
                Component oldFocus = evt.getOppositeComponent();
                if (oldFocus != null) {
                    lastScrollComponentFocus = oldFocus;
                }
            }

            public void focusLost(FocusEvent evt) {
                if (lastScrollComponentFocus != null) {
                    lastScrollComponentFocus.requestFocus();
                }
            }
        });
        // A Ctrl-press on the vertical bar jumps to the first page when the press is above the
        // estimated thumb and to the last page otherwise. The estimate is rowHeight × (value /
        // nr_rows) with integer division, plus the bar's screen y. Example: rowHeight 18, value
        // 40, nr_rows 10 puts it 72 pixels below the bar's top. A zero estimate while scrolled
        // counts as a press above.
        vscroll.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent event) {
                if (event.getWhen() - lastEventTime < 20) {
                    return;
                }
                lastEventTime = event.getWhen();
                if (event.isControlDown()) {
                    Point location = event.getLocationOnScreen();
                    Point vLocation = vscroll.getLocationOnScreen();
                    int vLocationY = (int) vLocation.getY();
                    int thumbLocation;
                    thumbLocation = rowHeight * (vscroll.getValue() / nr_rows);
                    boolean forceAbove = false;
                    if (thumbLocation == 0 && vscroll.getValue() != 0) {
                        forceAbove = true;
                    } else {
                        thumbLocation += vLocationY;
                    }
                    boolean above = thumbLocation > location.getY();
                    if (forceAbove) {
                        above = true;
                    }
                    if (log.isDebugEnabled()) {
                        log.debug("Thumb location " + thumbLocation + ", rowHeight " + rowHeight + ", nr_rows " + nr_rows + ", value " + vscroll.getValue()
                                + ", click is " + (above ? "ABOVE" : "BELOW") + "\nevent location x/y is " + location.getX() + "/" + location.getY()
                                + "\nvscrl location x/y is " + vLocation.getX() + "/" + vLocation.getY());
                    }
                    // Jumps run later on the event queue, after the scrollbar has processed the
                    // press itself.
                    vscroll.setVisibleAmount(1);
                    if (above) {
                        EventQueue.invokeLater(new Runnable() {
                            public void run() {
                                vscroll.setValue(vscroll.getMinimum());
                                repaint();
                            }
                        });
                    } else {
                        EventQueue.invokeLater(new Runnable() {
                            public void run() {
                                // Scrollbar.setValue clamps an out-of-range value, so a list
                                // shorter than a page ends at the minimum.
                                vscroll.setValue(getRowCount() - nr_rows);
                                repaint();
                            }
                        });
                    }
                }
            }

            public void mouseReleased(MouseEvent event) {
                if (lastScrollComponentFocus != null) {
                    lastScrollComponentFocus.requestFocus();
                }
            }
        });
        add("East", vscroll);

        hscroll = new Scrollbar(Scrollbar.HORIZONTAL);
        hscroll.addAdjustmentListener(this);
        hscroll.addFocusListener(new FocusAdapter() {
            public void focusGained(FocusEvent evt) {
                Component oldFocus = evt.getOppositeComponent();
                if (oldFocus != null) {
                    lastScrollComponentFocus = oldFocus;
                }
            }

            public void focusLost(FocusEvent evt) {
                if (lastScrollComponentFocus != null) {
                    lastScrollComponentFocus.requestFocus();
                }
            }
        });
        hscroll.addMouseListener(new MouseAdapter() {
            public void mouseReleased(MouseEvent event) {
                if (lastScrollComponentFocus != null) {
                    lastScrollComponentFocus.requestFocus();
                }
            }
        });

        addMouseMotionListener(this);

        southPanel = new Panel();
        southPanel.setVisible(false);
        southPanel.setLayout(new BorderLayout());
        southPanel.add("Center", hscroll);
        scrollbarFiller = new ScrollbarFiller(hscroll, vscroll);
        southPanel.add("East", scrollbarFiller);
        add("South", southPanel);

        // Makes the first paint lay out the scrollbars.
        recalcBars = true;

        addMouseListener(this);
        addMouseWheelListener(this);
        addKeyListener(this);
        addComponentListener(this);
        addFocusListener(this);

        setBackground(getListBackgroundColor());
    }

    /**
     * The new column appears just before the filler but has no position until positionColumns
     * runs.
     */
    public void addColumn(ColumnData columnObject) {
        header.addColumn(columnObject);
    }

    /**
     * When exactly one row is selected, its data object is remembered so the selection can follow
     * that object to its new index.
     */
    protected void addRow(int row) {
        Object currentObjectSelected = null;
        int currSelection = getSelectedIndex();
        if (currSelection >= 0 && selectedItems.size() == 1) {
            currentObjectSelected = getRowData(currSelection);
        }
        addRow(row, currentObjectSelected);
    }

    /**
     * Adjusts view and cursor for a row inserted at index row: repaints from that row down when it
     * is on screen, scrolls down one when the insert is at or above the top so the shown rows stay
     * put, and moves the cursor down one when the insert is at or above it. A remembered selected
     * object is found again by equals and re-selected at its new index.
     */
    protected void addRow(int row, Object selectedObject) {
        boolean didVScroll = false;
        int position = row - vscroll.getValue();
        if (position < nr_rows && position >= 0) {
            Rectangle rect = getItemRect(row);
            // Repaints from the inserted row to the bottom, since every row below it moved down.
            repaint(rect.x, rect.y, rect.width, getSize().height - header.getSize().height - rect.y);
            if (selectedObject != null) {
                if (position <= 0) {
                    vscroll.setValue(vscroll.getValue() + 1);
                }
                didVScroll = true;
            } else {
                if (getRowCount() < 2)
                    currentCursor = 0;
            }
        } else {
            // An insert above the visible part scrolls by one so the shown rows do not shift.
            if (position <= 0) {
                vscroll.setValue(vscroll.getValue() + 1);
                didVScroll = true;
                if (getRowCount() < 2) {
                    currentCursor = 0;
                }
            }
        }

        // Example: cursor 5 and an insert at 2 move the cursor to 6, keeping it on the same item.
        if (row <= currentCursor) {
            ++currentCursor;
            if (!didVScroll && getItemIndex(row) <= currentCursor) {
                vscroll.setValue(vscroll.getValue() + 1);
                didVScroll = true;
            }
            if (getRowCount() < 2) {
                currentCursor = 0;
            }
        }
        if (selectedObject != null) {
            // Drops the old first entry and searches for the object's new row; when no row
            // matches, the stored index equals the row count.
            selectedItems.remove(0);
            int selectedRow;
            for (selectedRow = 0; selectedRow < getRowCount() && !getRowData(selectedRow).equals(selectedObject); selectedRow++)
                ;
            selectedItems.add(new Integer(selectedRow));
            dispatchEvent(4, currentCursor);
        }
    }

    /**
     * Widens the column at that slot to its widest row and at least its title, toggling: when the
     * fitted width differs from the current one it is applied, capped at half the table width when
     * wider than the whole table; when it equals the current width, the column returns to
     * defaultWidth. Example: width 60 with a row needing 120 becomes 120 and defaultWidth becomes
     * 60; a second call returns it to 60.
     */
    void autoSizeColumn(int col) {
        boolean changed = false;
        Graphics g = getGraphics();
        try {
            ColumnData cd = getColumn(col);
            int widest = 0;
            int widestRow = -1;
            int origWidth = cd.width;
            for (int i = 0; i < getRowCount(); i++) {
                // Each call may widen cd.width, so widest ends up at least the original width
                // whenever there are rows.
                header.sizeColumn(col, g, i);
                if (cd.width > widest) {
                    if (log.isDebugEnabled()) {
                        log.debug("Row " + i + " is wider @ " + cd.width);
                    }
                    widest = cd.width;
                    widestRow = i;
                }
            }

            String title = cd.title;
            if (title != null && title.length() > 0) {
                int w = g.getFontMetrics(getHeaderFont()).stringWidth(title);
                // The title is measured with the header font, since headings use it.
                if (w > widest - margin)

                {
                    if (log.isDebugEnabled()) {
                        log.debug("Column HEADING " + col + " is wider than column data @ " + w);
                    }
                    widest = w + margin;
                    cd.width = widest;
                }
            }

            if (widest != origWidth) {
                if (widest > tableWidth) {
                    if (log.isDebugEnabled()) {
                        log.debug("Width " + widest + " exceeds table width " + tableWidth);
                    }
                    // Example: a needed width of 900 in a 600-pixel table becomes 300.
                    widest = tableWidth / 2;
                }
                if (origWidth < widest)

                {
                    // The pre-fit width is kept as the width the next toggle returns to.
                    cd.defaultWidth = origWidth;
                }
                if (log.isDebugEnabled()) {
                    log.debug("Setting the widest row " + widestRow + " to " + widest + ", the default width is " + cd.defaultWidth);
                }
                cd.width = widest;
                changed = true;
            } else {
                if (origWidth != cd.defaultWidth) {
                    cd.width = cd.defaultWidth;
                    changed = true;
                }
            }
        } finally {
            g.dispose();
        }
        // A width change moves every later column, so positions, scrollbars and the whole list are
        // refreshed.
        if (changed) {
            positionColumns();
            recalcBars = true;
            updateScrollBars();
            repaint();
        }
    }

    /**
     * Any scroll repaints the whole list; the header is repainted too when the horizontal bar
     * moved, because headings scroll sideways with the cells.
     */
    public void adjustmentValueChanged(AdjustmentEvent evt) {
        Dimension size = getSize();
        repaint(0, 0, size.width, size.height);
        if (evt.getSource() == hscroll) {
            header.repaint();
        }
    }

    public void addItemListener(ItemListener listener) {
        listeners.add(listener);
    }

    /**
     * Only flags the scrollbars; the next paint recomputes them.
     */
    public void componentResized(ComponentEvent e) {
        recalcBars = true;
    }

    public void componentMoved(ComponentEvent e) {
    }

    public void componentShown(ComponentEvent e) {
    }

    public void componentHidden(ComponentEvent e) {
    }

    /**
     * Hands the index to select, which removes an already-selected index only in
     * multiple-selection mode.
     */
    public void deselect(int index) {
        if (isIndexSelected(index)) {
            select(index, true);
        }
    }

    public void deSelectAll() {
        deSelectAll(true);
    }

    /**
     * Removes entries one at a time, oldest first, repainting each row and optionally sending
     * DESELECTED for it. remove is passed the Integer object, so it removes by value rather than
     * by position.
     */
    public void deSelectAll(boolean fireEvent) {
        if (selectedItems != null) {
            while (selectedItems.size() > 0) {
                Integer selectedItem = selectedItems.get(0);
                selectedItems.remove(selectedItem);
                repaintRow(selectedItem.intValue());
                if (fireEvent) {
                    dispatchEvent(ItemEvent.DESELECTED, selectedItem);
                }
            }
        }
    }

    /**
     * Boxes the row so it becomes the event's item.
     */
    private void dispatchEvent(int action, int row) {
        dispatchEvent(action, Integer.valueOf(row));
    }

    /**
     * The action is passed as the ItemEvent state-change value, so listeners receive OPENED, SORT,
     * COLUMNCHANGE or the ItemEvent SELECTED and DESELECTED codes there; listeners are called on
     * the caller's thread in registration order.
     */
    private void dispatchEvent(int action, Object row) {
        ItemEvent evt = new ItemEvent(this, ItemEvent.ITEM_STATE_CHANGED, row, action);
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).itemStateChanged(evt);
        }
    }

    /**
     * Focus changes repaint the cursor row, whose focus rectangle and selection colours depend on
     * hasFocus.
     */
    public void focusGained(FocusEvent evt) {
        hasFocus = true;
        repaintRow(currentCursor);
    }

    public void focusLost(FocusEvent evt) {
        hasFocus = false;
        repaintRow(currentCursor);
    }

    /**
     * i is a display slot; the filler column sits in the last slot.
     */
    public ColumnData getColumn(int i) {
        return header.getColumn(i);
    }

    public int getColumnCount() {
        return header.getColumns();
    }

    public int[] getColumnHidden() {
        return header.getColumnHidden();
    }

    public int[] getColumnOrder() {
        return header.getColumnOrder();
    }

    public int[] getColumnWidths() {
        return header.getColumnWidths();
    }

    public int getCurrentCursor() {
        return currentCursor;
    }

    /**
     * The list font takes precedence over the component font for text measured and drawn in the
     * list.
     */
    public Font getFont() {
        Font baseFont = getListFont();
        if (baseFont != null) {
            return baseFont;
        } else {
            return super.getFont();
        }
    }

    /**
     * Without a set colour the heading background is white.
     */
    public Color getHeaderBackgroundColor() {
        return headerBgColor == null ? new Color(255, 255, 255) : headerBgColor;
    }

    public Font getHeaderFont() {
        return headerFont == null ? super.getFont() : headerFont;
    }

    public Color getHeaderForegroundColor() {
        return headerFgColor == null ? SystemColor.textText : headerFgColor;
    }

    protected int getIndexCursor() {
        return currentCursor;
    }

    /**
     * Identity mapping from list position to row index, used by addRow and removeRow; subclasses
     * can override it.
     */
    public int getItemIndex(int row) {
        return row;
    }

    /**
     * Gets the bounds of the cell at a particular row and column.
     * 
     * 
     */
    private synchronized Rectangle getItemRect(int row, int column) {
        // Combines the row's vertical span with the column's unscrolled xpos and width; a row off
        // screen yields an empty rectangle.
        Rectangle r = getItemRect(row);
        ColumnData cd = header.getColumn(column);
        return new Rectangle(cd.xpos, r.y, cd.width, r.height);
    }

    /**
     * Converts a row index into its on-screen strip below the header, or an empty rectangle when
     * the row is past the end or scrolled out of view. Example: scroll 10, nr_rows 20, index 15
     * gives y = header height + 5 × rowHeight.
     */
    private synchronized Rectangle getItemRect(int index) {
        try {
            if (index < getRowCount()) {
                index -= vscroll.getValue();
                if (index >= 0 && index < nr_rows) {
                    return new Rectangle(0, header.getSize().height + index * rowHeight, getSize().width, rowHeight);
                } else {
                    return new Rectangle();
                }
            } else {
                return new Rectangle();
            }
        } catch (Exception e) {
            log.error("getItemRect error " + e, e);
            return new Rectangle();
        }
    }

    public Color getListBackgroundColor() {
        return listBgColor == null ? new Color(255, 255, 255) : listBgColor;
    }

    public Font getListFont() {
        return (listFont == null ? super.getFont() : listFont);
    }

    public Color getListForegroundColor() {
        return listFgColor == null ? SystemColor.textText : listFgColor;
    }

    public int getMargin() {
        return margin;
    }

    /**
     * Sizes for at least one row: header height plus horizontal-bar height plus rows at the list
     * font's line height, which leaves out rowGap. It also raises nr_rows to 1 when it was lower.
     */
    public Dimension getMinimumSize() {
        nr_rows = nr_rows < 1 ? 1 : nr_rows;
        int headerHeight = (int) header.getMinimumSize().getHeight();
        headerHeight += (int) hscroll.getMinimumSize().getHeight();
        Font font = getListFont();

        if (font != null) {
            int rowHeights = nr_rows * getFontMetrics(font).getHeight();
            return new Dimension(0, headerHeight + rowHeights);
        } else {
            return new Dimension(tableWidth, nr_rows * rowHeight + headerHeight);
        }
    }

    public Dimension getPreferredSize() {
        return getMinimumSize();
    }

    /**
     * Gets the background color for the row at a particular index.
     * 
     * 
     */
    public Color getRowBackgroundColor(int row) {
        // Selected rows use the active or inactive selection colours depending on whether the list
        // has focus; any other index, including -1, gets the list background.
        if (isIndexSelected(row)) {
            return hasFocus ? Palette.activeSelectionBackground : Palette.inactiveSelectionBackground;
        } else {
            return getListBackgroundColor();
        }
    }

    protected abstract int getRowCount();

    public abstract Object getRowData(int row);

    /**
     * Rows past the end use the list foreground, selected rows the focus-dependent selection
     * foreground, and other rows the component foreground rather than the list foreground.
     */
    public Color getRowForegroundColor(int row) {
        if (row >= getRowCount()) {
            return getListForegroundColor();
        } else if (isIndexSelected(row)) {
            return hasFocus ? Palette.activeSelectionForeground : Palette.inactiveSelectionForeground;
        } else {
            return getForeground();
        }
    }

    /**
     * Gets the row at a vertical position, or -1 if there is none.
     * 
     * 
     */
    private int getRowFromY(int y) {
        // Steps down from the first visible row one row height at a time, returning -1 above the
        // first row or past the last one. Example: header 20, rowHeight 18, scroll 3, y 50: after
        // one step y is 32, above 20, so row 4; the next step gives 14 and stops.
        int headerHeight = header.getMinimumSize().height;
        if (y >= headerHeight) {
            int row = vscroll.getValue();
            int rowCount = getRowCount();
            if (row >= rowCount) {
                return -1;
            }
            for (y -= rowHeight; y > headerHeight; y -= rowHeight) {
                if (++row >= rowCount) {
                    return -1;
                }
            }

            return row;
        } else {
            return -1;
        }
    }

    public final int getRowGap() {
        return rowGap;
    }

    /**
     * The oldest remaining selection, or -1 when nothing is selected.
     */
    public int getSelectedIndex() {
        if (selectedItems.size() == 0) {
            return -1;
        } else {
            return selectedItems.get(0).intValue();
        }
    }

    /**
     * Returns the selected row indexes as Integer objects, not the rows' data.
     */
    public Object[] getSelectedObjects() {
        return selectedItems.toArray();
    }

    public int[] getSelectedIndexes() {
        int[] res = new int[selectedItems.size()];
        for (int i = 0; i < res.length; i++) {
            res[i] = selectedItems.get(i).intValue();
        }
        return res;
    }

    public int getSelectedItemCount() {
        return selectedItems.size();
    }

    /**
     * A popup on an unselected row first adds that row to the selection, firing SELECTED only when
     * exactly one row was already selected, and then calls showPopup on a new thread; on an
     * already-selected row showPopup runs directly on the current thread.
     */
    private void handlePopup(final MouseEvent evt) {
        final int row = getRowFromY(evt.getY());

        if (row != -1) {
            if (!isIndexSelected(row)) {
                if (getSelectedItemCount() == 1) {
                    select(row, true);
                } else {
                    select(row, false);
                }
                Thread popup = new Thread("ColumnListBase.popup") {
                    public void run() {
                        showPopup(evt, row);
                    }
                };
                popup.start();
            } else {
                showPopup(evt, row);
            }
        }
    }

    public boolean isFocusTraversable() {
        return true;
    }

    /**
     * The int is boxed, so contains matches entries by value.
     */
    public boolean isIndexSelected(int i) {
        return selectedItems.contains(i);
    }

    public boolean isMultipleSelect() {
        return (flags & MULTIPLESELECTION) != 0;
    }

    public final boolean isSortedAscending() {
        return sortDirection == 1;
    }

    public final boolean isSortedDescending() {
        return sortDirection == -1;
    }

    public void keyTyped(KeyEvent e) {
    }

    public void keyReleased(KeyEvent e) {
        shiftSelectionMode = false;
        if (scheduledKeyEvent) {
            scheduledKeyEvent = false;
        }
    }

    /**
     * Keys that NoteContainerCmds maps to a command are left for other handlers, except Space.
     * Remaining keys open, toggle or move the cursor, with the view scrolled to follow. When the
     * cursor moved, Shift extends the selection along the path, Ctrl or the platform selection
     * modifier moves only the focus rectangle, and a plain move selects just the new cursor row.
     */
    public void keyPressed(KeyEvent evt) {
        if (Gui.isEventSelectionMode(evt)) {
            shiftSelectionMode = true;
        } else {
            shiftSelectionMode = false;
        }
        if (log.isDebugEnabled()) {
            log.debug("working on key event " + evt.getKeyCode());
        }
        int scroll_value = vscroll.getValue();
        int old_cursor = currentCursor;
        NoteContainerCmds cmd = NoteContainerCmds.determineCommand(evt);
        if (cmd == null || evt.getKeyCode() == KeyEvent.VK_SPACE) {
            switch (evt.getKeyCode()) {
            case KeyEvent.VK_ENTER:
                dispatchEvent(OPENED, currentCursor);
                break;
            // Plain Space collapses a multi-row selection to the cursor row, or toggles the cursor
            // row otherwise; Shift-Space selects every row between the most recently added
            // selection and the cursor; Ctrl-Space toggles the cursor row without events.
            case KeyEvent.VK_SPACE:
                if ((evt.getModifiers() == 0)) {
                    if (selectedItems.size() > 1) {
                        select(-1, false, false);
                        select(currentCursor, true);
                    } else {
                        select(currentCursor, true);
                    }
                } else if (evt.isShiftDown() && selectedItems.size() > 0) {
                    int first = selectedItems.get(selectedItems.size() - 1).intValue();
                    int last = currentCursor;

                    if (first > last) {
                        int swap = first;
                        first = last;
                        last = swap;
                    }

                    for (int i = first; i <= last; i++) {
                        if (!isIndexSelected(i)) {
                            select(i, false);
                        }
                    }
                } else if (evt.isControlDown() || Gui.isPlatformSelectionEvent(evt)) {
                    select(currentCursor, false);
                }
                break;
            // Scrolls up by one only when the cursor has moved above the first visible row.
            case KeyEvent.VK_UP:
                if (currentCursor > 0) {
                    --currentCursor;

                    // correct our vertical scroll.
                    if (currentCursor < scroll_value) {
                        vscroll.setValue(scroll_value - 1);
                        repaint();
                    }
                }

                break;
            // Scrolls down by one only when the cursor has moved below the last fully visible row.
            case KeyEvent.VK_DOWN:
                if (currentCursor < getRowCount() - 1) {
                    ++currentCursor;

                    // Correct for scrolling.
                    if (currentCursor >= scroll_value + nr_rows) {
                        vscroll.setValue(scroll_value + 1);
                        repaint();
                    }
                }

                break;
            // Pages only when a full page fits before the last row. Example: cursor 5, nr_rows 10,
            // 30 rows: 15 < 29, so the cursor moves to 15 and the view scrolls 10 rows.
            case KeyEvent.VK_PAGE_DOWN:
                if (currentCursor + nr_rows < getRowCount() - 1) {
                    currentCursor += nr_rows;
                    vscroll.setValue(scroll_value + nr_rows);
                    repaint();
                }
                break;
            case KeyEvent.VK_PAGE_UP:
                if (currentCursor >= nr_rows) {
                    currentCursor -= nr_rows;
                    vscroll.setValue(scroll_value - nr_rows);
                    repaint();
                }
                break;
            // The scroll value row count − nr_rows puts the last row at the bottom; setValue
            // clamps it when negative.
            case KeyEvent.VK_END:
                currentCursor = getRowCount() - 1;
                vscroll.setValue(getRowCount() - nr_rows);
                repaint();
                break;
            case KeyEvent.VK_HOME:
                currentCursor = 0;
                if (vscroll.getValue() > 0) {
                    vscroll.setValue(0);
                    repaint();
                }
                break;

            // Left and Right scroll the table sideways by the bar's unit increment and repaint
            // only when the value actually changed.
            case KeyEvent.VK_RIGHT: {
                int hscroll_value = hscroll.getValue();
                hscroll.setValue(hscroll_value + hscroll.getUnitIncrement());
                if (hscroll_value != hscroll.getValue()) {
                    repaint();
                }
            }
                break;

            case KeyEvent.VK_LEFT: {
                int hscroll_value = hscroll.getValue();
                hscroll.setValue(hscroll_value - hscroll.getUnitIncrement());
                if (hscroll_value != hscroll.getValue()) {
                    repaint();
                }
            }
                break;

            // Shift-F10 or the platform selection modifier builds a mouse event inside the cursor
            // row's strip, at half the table width, and opens the popup from it.
            case KeyEvent.VK_F10: {
                if (evt.isShiftDown() || Gui.isPlatformSelectionEvent(evt)) {

                    Rectangle rect = getItemRect(currentCursor);
                    MouseEvent me = new MouseEvent(evt.getComponent(), evt.getID(), evt.getWhen(), evt.getModifiers(), rect.x + tableWidth / 2,
                            rect.y + rowHeight, 1, false);

                    evt.consume();

                    handlePopup(me);
                }
                break;
            }

            }

            // A moved cursor marks the move so a later single-selection reselect re-fires its
            // state.
            if (currentCursor != old_cursor) {
                scheduledKeyEvent = true;
                if (evt.isShiftDown()) {
                    // Walks from the old cursor to the new one, toggling rows with select; the
                    // offset is 0 when the next row on the path is already selected, so moving
                    // back over a selection deselects. Example: rows 2–4 selected, cursor 4,
                    // Shift-Up: row 3 is selected, offset 0, so row 4 is toggled off.
                    int step = currentCursor > old_cursor ? 1 : -1;
                    int selectionOffset = isIndexSelected(old_cursor + step) ? 0 : step;
                    int logicalCursor = currentCursor;

                    // always highlight the last selection
                    // clicked/focus-chased
                    if (!isIndexSelected(old_cursor)) {
                        select(old_cursor, true);
                    }

                    for (int i = old_cursor; i != logicalCursor; i += step) {
                        select(i + selectionOffset, true);
                    }
                    repaintRow(old_cursor);
                    repaintRow(currentCursor);
                } else if (Gui.isPlatformSelectionEvent(evt) || evt.isControlDown()) {

                    // move only the focus cursor, keep the selection
                    repaintRow(old_cursor);
                    repaintRow(currentCursor);
                } else {
                    // Clears the selection without events or scrolling, then selects the cursor
                    // row with an event and brings it into view.
                    select(-1, true, false);
                    select(currentCursor, true, true);
                }
                evt.consume();
            }
        }
    }

    /**
     * For each column, builds a default record — title or a space, default width, flags, width,
     * order — passes it through the settings under that column's name, and applies what comes back
     * before adding the column. A field that fails to parse stops that record's remaining numeric
     * fields. The order array has columns.size() + 1 entries with the filler last, so it takes
     * effect only when the list held no columns before.
     */
    public final void loadColumnSettings(List<ColumnData> columns, List<String> columnNames, List<String> columnTitles, List<Integer> columnOrder,
            List<Integer> defaultWidths) {
        SystemSettings profile = SystemSettings.getInstance();
        int[] colOrder = new int[columns.size() + 1];
        int colIndex = 0;
        String[] colSettings = new String[5];
        List<Integer> ordersUsed = new ArrayList<Integer>();
        for (ColumnData cd : columns) {
            if (cd.title != null && !cd.title.equals("")) {
                colSettings[0] = cd.title;
            } else {
                colSettings[0] = " ";
            }
            colSettings[1] = "" + defaultWidths.get(colIndex);
            colSettings[3] = "" + cd.width;
            colSettings[2] = "" + cd.flags;
            colSettings[4] = "" + columnOrder.get(colIndex);
            colSettings = profile.getMessageColumn(columnNames.get(colIndex), colSettings);
            try {
                cd.title = colSettings[0];
                cd.width = Integer.parseInt(colSettings[3]);
                cd.flags = Integer.parseInt(colSettings[2]);
                int order = Integer.parseInt(colSettings[4]);
                // Duplicate order values are bumped to the next unused one. Example: 0, 1, 1, 2
                // become 0, 1, 2, 3.
                if (ordersUsed.contains(order)) {
                    log.info("Duplicate column order (" + order + ") for column '" + cd.title + "', auto-correcting conflicts.");
                    while (ordersUsed.contains(order)) {
                        order++;
                    }
                }
                ordersUsed.add(Integer.valueOf(order));
                colOrder[colIndex] = order;
            } catch (NumberFormatException nfe) {
                nfe.printStackTrace();
            }
            // A stored width of zero or less falls back to the stored default width, then to
            // DEFAULT_COLUMN_WIDTH.
            if (cd.width <= 0) {
                try {
                    cd.width = Integer.parseInt(colSettings[1]);
                    if (cd.width <= 0) {
                        cd.width = ColumnListBase.DEFAULT_COLUMN_WIDTH;
                    }
                } catch (NumberFormatException nfe) {
                    nfe.printStackTrace();
                    cd.width = ColumnListBase.DEFAULT_COLUMN_WIDTH;
                }
            }
            addColumn(cd);
            colIndex++;
        }
        colOrder[columns.size()] = columns.size();
        this.setColumnOrder(colOrder);
        positionColumns();
    }

    /**
     * Entering is handled like exiting: the tooltip is hidden when the event position lies outside
     * the checked bounds.
     */
    public void mouseEntered(final MouseEvent evt) {
        mouseExited(evt);
    }

    public void mouseExited(MouseEvent evt) {
        Rectangle rect = getBounds();
        if (toolTip != null && (evt.getX() < 0 || evt.getX() >= rect.width || evt.getY() < rect.y || evt.getY() >= rect.height)) {
            toolTip.mouseExited(evt);
        }
    }

    public void mouseClicked(MouseEvent evt) {
        if (evt.isPopupTrigger()) {
            handlePopup(evt);
        }
    }

    public void mouseDragged(MouseEvent evt) {
    }

    /**
     * Hovering over a data cell lets that column decide whether its text needs a tooltip.
     */
    public void mouseMoved(MouseEvent evt) {
        final int row = getRowFromY(evt.getY());
        if (row >= 0 && row < getRowCount()) {
            int columnNumber = header.getColumnFromX(evt.getX());
            if (columnNumber >= 0) {
                ColumnData cd = getColumn(columnNumber);
                cd.checkToolTips(evt, columnNumber, row);
            }
        }
    }

    /**
     * Some platforms report the popup trigger on release rather than press, so it is checked here
     * too.
     */
    public void mouseReleased(MouseEvent evt) {
        if (evt.isPopupTrigger()) {
            handlePopup(evt);
        }

        if (scheduledKeyEvent) {
            scheduledKeyEvent = false;
        }
    }

    /**
     * The third button or a popup trigger opens the popup; any other press moves the cursor to the
     * row under the pointer and updates the selection. An empty list or a press below the rows
     * moves nothing.
     */
    public void mousePressed(MouseEvent evt) {
        if (evt.isPopupTrigger() || evt.getButton() == MouseEvent.BUTTON3) {
            handlePopup(evt);
        } else {
            if (Gui.isEventSelectionMode(evt)) {
                shiftSelectionMode = true;
            } else {
                shiftSelectionMode = false;
            }
            requestFocus();

            int rowCount = getRowCount();

            if (rowCount == 0) {
                return;
            }

            int row = getRowFromY(evt.getY());

            if (row != -1) {
                if (row != currentCursor) {
                    // The old cursor row is repainted so its focus rectangle disappears.
                    repaintRow(currentCursor);
                }

                currentCursor = row;

                if (isMultipleSelect()) {
                    // Shift adds every unselected row between the most recently added selection
                    // and the clicked row; adding only unselected rows means none of them is
                    // toggled off.
                    if (evt.isShiftDown() && selectedItems.size() > 0) {
                        int first = selectedItems.get(selectedItems.size() - 1).intValue();
                        int last = row;

                        if (first > last) {
                            int swap = first;
                            first = last;
                            last = swap;
                        }

                        for (int i = first; i <= last; i++) {
                            if (!isIndexSelected(i)) {
                                select(i, true);
                            }
                        }
                    } else if (Gui.isPlatformSelectionEvent(evt) || evt.isControlDown()) {
                        // Ctrl or the platform selection modifier toggles the clicked row and
                        // keeps the rest.
                        select(row, true);
                    } else {
                        select(-1, false, false);
                        select(currentCursor, true);
                    }
                } else if (getSelectedIndex() != row && evt.getClickCount() == 1) {
                    select(-1, true, false); // deselect all
                    select(row, true);
                }

                scheduledKeyEvent = true;

                // A double click opens the row in addition to any selection change.
                if (evt.getClickCount() == 2) {
                    dispatchEvent(OPENED, row);
                }
            }
        }
    }

    /**
     * Scrolls one row per wheel notch, held between 0 and row count − nr_rows. Example: value 5
     * with rotation -8 stops at 0.
     */
    public void mouseWheelMoved(MouseWheelEvent evt) {
        int originalValue = vscroll.getValue();
        int currentValue = originalValue;
        int rotation = evt.getWheelRotation();

        currentValue += rotation;

        if (currentValue < 0) {
            currentValue = 0;
        } else if (currentValue > getRowCount() - nr_rows) {
            currentValue = getRowCount() - nr_rows;
        }

        if (originalValue != currentValue) {
            vscroll.setValue(currentValue);
            repaint();
        }
    }

    /**
     * Skips drawing while loading and refuses to nest: a paint arriving during another sets
     * queuedPaint, and the running paint requests one more repaint when it ends. The margin comes
     * from the width of N in the current font, or 10 when no font can be had.
     */
    public void paint(Graphics g) {
        if (loading) {
            return;
        }
        boolean enter;
        synchronized (this) {
            enter = !insidePaint;
            insidePaint = true;
        }
        if (enter) {
            g.getClipBounds();
            Font marginFont = getFont();
            if (marginFont == null) {
                System.err.println("no marginfont!");
                FontFactory factory = new FontFactory();
                marginFont = factory.makeFont("MainFont", false, false, 12);
                if (marginFont != null) {
                    setFont(marginFont);
                }
            }
            // The margin must be known before updateScrollBars and paintRows, which both depend on
            // it through column widths and cell offsets.
            margin = marginFont == null ? 10 : g.getFontMetrics(marginFont).charWidth('N');

            updateScrollBars();
            paintRows(g);
            if (queuedPaint) {
                repaint();
                queuedPaint = false;
            }
            insidePaint = false;
        } else {
            queuedPaint = true;
        }
    }

    /**
     * Recomputes rowHeight and nr_rows, skips rows lying wholly above the clip, then paints each
     * row strip's background, cells and focus rectangle until the clip or the rows run out, and
     * fills whatever clip area is left. Example: clip y 60, rowHeight 18 gives (60 − 18 + 1) / 18
     * = 2 rows skipped; integer division truncates toward zero, so a clip starting at 0 skips
     * none.
     */
    protected void paintRows(Graphics g) {
        Rectangle clip = g.getClipBounds();
        int headerHeight = header.getMinimumSize().height;
        int y, rowCount, rownr;
        int x, width, height;
        int skipRows;
        metrics = g.getFontMetrics(getListFont());
        rowHeight = metrics.getHeight() + rowGap;
        nr_rows = (getSize().height - headerHeight) / rowHeight;
        x = -hscroll.getValue() * hor_incr;
        skipRows = (clip.y - rowHeight + 1) / rowHeight;
        rownr = vscroll.getValue() + skipRows;
        y = headerHeight + skipRows * rowHeight + 1;
        rowCount = getRowCount();
        width = clip.x + clip.width;
        height = clip.y + clip.height;

        // When the first row to paint is past the end, the whole clip is filled with background.
        if (rownr >= rowCount) {
            g.setColor(getRowBackgroundColor(rownr));
            g.fillRect(clip.x, clip.y, clip.width, clip.height);
            return;
        }

        while (y < height && rownr < rowCount) {
            g.setClip(0, y, width, rowHeight);
            g.setColor(getRowBackgroundColor(rownr));
            g.fillRect(0, y, width, rowHeight);
            g.setColor(getRowForegroundColor(rownr));
            header.paintRow(g, rownr, y, x, isIndexSelected(rownr));

            // The focus rectangle is drawn in the text colour on a selected cursor row and in the
            // highlight colour otherwise.
            if (hasFocus && rownr == currentCursor) {
                g.setColor(Palette.activeSelectionBorder);
                g.setClip(0, y, width, rowHeight);

                if (isIndexSelected(currentCursor)) {
                    g.setColor(SystemColor.textText);
                } else {
                    g.setColor(SystemColor.textHighlight);
                }

                Gui.paintFocusRectangle(g, 0, y, width, rowHeight);
            }
            y += rowHeight;
            rownr++;
        }
        // Fills the space below the last row with the list background, since -1 is never selected.
        if (y < height) {
            g.setClip(clip);
            g.setColor(getRowBackgroundColor(-1));
            g.fillRect(clip.x, y, clip.width, height - y);
        }
    }

    /**
     * Column positions must be recomputed after widths, order or visibility change;
     * loadColumnSettings calls this at its end.
     */
    public final void positionColumns() {
        header.positionColumns();
    }

    public void refresh() {
        repaint();
    }

    public void removeItemListener(ItemListener l) {
        listeners.remove(l);
    }

    /**
     * Adjusts cursor, scroll and repaint for a removed row: when the cursor was on it and it was
     * not the first row, the cursor moves up if the index is now past the end and the view scrolls
     * up one if scrolled. Then the whole list is repainted when the row was at or above the top,
     * or just from its strip down when it was on screen.
     */
    public void removeRow(int row) {
        row = getItemIndex(row);
        if (row >= 0) {
            int vscrollPosition = vscroll.getValue();
            int position = row - vscrollPosition;
            if (currentCursor == row && row > 0) {
                if (row >= getRowCount()) {
                    --currentCursor;
                }
                if (vscrollPosition > 0) {
                    vscroll.setValue(vscrollPosition - 1);
                }
            }
            if (isVisible()) {
                if (position <= 0) {

                    // repaint all
                    repaint();
                } else if (position < nr_rows) {
                    int y = header.getSize().height + position * rowHeight;
                    repaint(0, y, getSize().width, getSize().height - y);
                }
            }
        }
    }

    /**
     * Besides queuing a paint, repaints the header and recomputes the scrollbars at once; that
     * recomputation waits until a first paint has set rowHeight.
     */
    public void repaint() {
        header.repaint();
        super.repaint();
        recalcBars = true;
        updateScrollBars();
    }

    /**
     * Rows not on screen produce an empty rectangle and are not repainted.
     */
    public void repaintRow(int i) {
        Rectangle rect = getItemRect(i);
        if (rect.height > 0) {
            repaint(rect.x, rect.y, rect.width, rect.height);
        }
    }

    public void repaintRowColumn(int row, int column) {
        Rectangle rect = getItemRect(row);
        // Only visible columns of on-screen rows are repainted; the region starts at the column's
        // xpos without the horizontal scroll applied.
        if (rect.height > 0 && column >= 0 && column < header.getColumns()) {
            ColumnData cd = header.getColumn(column);
            if (cd.isVisible()) {
                repaint(rect.x + cd.xpos, rect.y, rect.width - cd.width, rect.height);
            }
        }
    }

    protected void resetScrollBarValue() {
        hscroll.setValue(0);
        vscroll.setValue(0);
    }

    /**
     * Writes one record per column in the layout loadColumnSettings reads: title from columnTitles
     * when the column has a title, else a space; default width; flags; current width; and the map
     * entry at that index as the order. Returns whether the settings were saved.
     */
    public final boolean saveColumnSettings(List<ColumnData> columns, List<String> columnNames, List<String> columnTitles, List<Integer> defaultWidths) {
        SystemSettings profile = SystemSettings.getInstance();
        String[] colSettings = new String[5];
        int[] colOrder = getColumnOrder();
        String title;
        for (int colIndex = 0; colIndex < columns.size(); colIndex++) {
            ColumnData cd = columns.get(colIndex); // Fetch the column object
            title = cd.title;
            if (title != null && !title.equals("")) {
                title = columnTitles.get(colIndex);
                if (title != null && !title.equals("")) {
                    colSettings[0] = title;
                } else {
                    colSettings[0] = " ";
                }
            } else {
                colSettings[0] = " ";
            }
            colSettings[1] = "" + defaultWidths.get(colIndex);
            colSettings[3] = "" + cd.width;
            colSettings[2] = "" + cd.flags;
            colSettings[4] = "" + colOrder[colIndex];
            profile.setMessageColumn(columnNames.get(colIndex), colSettings);
        }
        return profile.save();
    }

    public void select(int index) {
        select(index, true);
    }

    protected void select(int index, boolean fireEvent) {
        select(index, fireEvent, true);
    }

    /**
     * Core selection logic: with NOSELECTIONS nothing changes. -1 clears every selection,
     * optionally firing DESELECTED for each. An unselected index is added, repainted, optionally
     * scrolled into view, and optionally reported as SELECTED. An already-selected index is
     * toggled off in multiple-selection mode; in single mode it re-fires the current state once
     * when scheduledKeyEvent is set.
     */
    protected synchronized void select(int index, boolean fireEvent, boolean scrollVisible) {
        if ((flags & NOSELECTIONS) == NOSELECTIONS) {
            return;
        }

        if (!isIndexSelected(index)) {
            if (index == -1) {
                deselecting = true;
                while (selectedItems.size() > 0) {
                    Integer selectedItem = selectedItems.get(0);
                    selectedItems.remove(selectedItem);
                    if (fireEvent) {
                        dispatchEvent(ItemEvent.DESELECTED, selectedItem);
                    }
                }
                deselecting = false;
                repaint();
                scheduledKeyEvent = true;
            }

            if (index != -1) {
                selectedItems.add(Integer.valueOf(index));
                repaintRow(index);
                if (scrollVisible) {
                    // A row above the view becomes the first visible row.
                    if (index < vscroll.getValue()) {
                        vscroll.setValues(index, nr_rows, 0, getRowCount());
                        vscroll.setBlockIncrement(nr_rows);
                        repaint();
                    } else if (nr_rows > 0 && index > vscroll.getValue() + nr_rows - 1) {
                        int subrows = 1;
                        vscroll.setValues(Math.max(0, index - Math.max(0, nr_rows - subrows)), nr_rows, 0, getRowCount());
                        vscroll.setBlockIncrement(nr_rows);
                        repaint();
                    }
                }

                if (fireEvent) {
                    dispatchEvent(ItemEvent.SELECTED, index);
                }
            }
        } else {
            if (isMultipleSelect()) {
                selectedItems.remove(Integer.valueOf(index));
                repaintRow(index);
                if (fireEvent) {
                    dispatchEvent(ItemEvent.DESELECTED, index);
                }
            } else {
                if (scheduledKeyEvent) {
                    scheduledKeyEvent = false;
                    if (selectedItems.size() == 0) {
                        dispatchEvent(ItemEvent.DESELECTED, -1);
                    } else {
                        dispatchEvent(ItemEvent.SELECTED, selectedItems.get(0));
                    }
                }
            }
        }
    }

    /**
     * Clears, then adds every row without events or scrolling, so listeners hear nothing of the
     * change.
     */
    public void selectAll() {
        select(-1, false, false);
        int count = getRowCount();
        for (int i = 0; i < count; i++) {
            select(i, false, false);
        }
    }

    /**
     * Selects with an event but leaves the scroll position as it is.
     */
    public void selectNoScroll(int index) {
        select(index, true, false);
    }

    public void setColumnWidths(int[] v, int[] hidden) {
        header.setColumnWidths(v, hidden);
    }

    public void setColumnOrder(int[] o) {
        header.setColumnOrder(o);
    }

    /**
     * Out-of-range positions are ignored; nothing is repainted, so callers repaint as needed.
     */
    public void setCurrentCursor(int newPosition) {
        if (newPosition >= 0 && newPosition < getRowCount()) {
            currentCursor = newPosition;
        }
    }

    /**
     * Colour and font setters only store the value; the change shows on the next paint.
     */
    public void setHeaderBackgroundColor(Color c) {
        headerBgColor = c;
    }

    public void setHeaderFont(Font f) {
        headerFont = f;
    }

    public void setHeaderForegroundColor(Color c) {
        headerFgColor = c;
    }

    public void setListBackgroundColor(Color c) {
        listBgColor = c;
    }

    public void setListFont(Font f) {
        listFont = f;
    }

    public void setListForegroundColor(Color c) {
        listFgColor = c;
    }

    public void setMultipleSelect(boolean enable) {
        flags &= ~MULTIPLESELECTION;

        if (enable) {
            flags |= MULTIPLESELECTION;
        }
    }

    /**
     * The new gap takes effect through paintRows, which rebuilds rowHeight from the font height
     * plus the gap.
     */
    public final void setRowGap(int newGap) {
        rowGap = newGap;
        repaint();
    }

    /**
     * Stores the sort slot and direction, then repaints the heading at the slot passed in unless
     * it is -1; the value is a display slot, matching the slot test in paintColHeader.
     */
    public void setSortColumn(int sortColumn, int sortDirection) {
        int oldSortColumn = sortColumn;

        this.sortColumn = sortColumn;
        this.sortDirection = sortDirection;

        // repaint the sort column header
        if (oldSortColumn != -1) {
            Graphics g = header.getGraphics();
            try {
                header.paintColHeader(g, oldSortColumn);
            } finally {
                g.dispose();
            }
        }
    }

    /**
     * Hook for subclasses to show a row popup; handlePopup may call it from a separate thread.
     */
    protected void showPopup(MouseEvent evt, int row) {
    }

    /**
     * Measures with the list font through getFont; null text has width 0.
     */
    int stringWidth(String string) {
        FontMetrics metrics = getFontMetrics(getFont());

        if (string == null) {
            return 0;
        }

        return metrics.stringWidth(string);
    }

    public void update(Graphics g) {
        paint(g);
    }

    /**
     * Runs only when flagged and after a paint has set rowHeight. It sizes the horizontal bar in
     * pixels to the table width, shows the south panel when the table is wider than the panel,
     * recomputes the page size, sizes the vertical bar to the row count and shows it when rows
     * overflow or it is scrolled, then re-lays out when any bar appeared or vanished. Example:
     * tableWidth 900 in a 600-pixel panel gives a range of 900 with 600 visible.
     */
    protected void updateScrollBars() {
        if (recalcBars && rowHeight > 0) {
            recalcBars = false;
            boolean layoutBars = false;
            boolean southPanelVisible = southPanel.isVisible();
            int w = getSize().width;
            hor_incr = 1;

            if (tableWidth > w) {
                int temp = ((tableWidth / (tableWidth - w)) + 1) / 2;

                if (temp == 0) {
                    temp = 1;
                }
            }

            // Keeps the current value, so a relayout does not jump the horizontal position.
            hscroll.setValues(hscroll.getValue(), w / hor_incr, 0, (tableWidth + hor_incr - 1) / hor_incr);

            boolean showSouthPanel = tableWidth > w;
            if (showSouthPanel != southPanelVisible) {
                layoutBars = true;
                southPanel.setVisible(showSouthPanel);
            }

            // Example: height 400, header 20, rowHeight 19 gives 20 rows.
            nr_rows = (getSize().height - header.getMinimumSize().height) / rowHeight;

            int nRows = getRowCount();

            // With no rows the value resets to 0; otherwise it is kept.
            vscroll.setValues(nRows == 0 ? 0 : vscroll.getValue(), nr_rows, 0, nRows);
            vscroll.setBlockIncrement(nr_rows);

            // The bar also stays shown while it was already visible and the horizontal panel has
            // just appeared.
            boolean showVscroll = nRows > nr_rows || vscroll.getValue() > 0 || (vscroll.isVisible() && !southPanelVisible && southPanel.isVisible());
            if (showVscroll != vscroll.isVisible()) {
                layoutBars = true;
                vscroll.setVisible(showVscroll);
            }

            if (layoutBars) {
                // The corner filler is shown only when both scrollbars are, since it fills the
                // corner where they meet.
                scrollbarFiller.setVisible(vscroll.isVisible() && southPanel.isVisible());
                if (southPanel.isVisible()) {
                    southPanel.doLayout();
                }
                doLayout();
            }
        }
    }
}
