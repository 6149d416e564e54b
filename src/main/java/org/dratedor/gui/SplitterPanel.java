package org.dratedor.gui;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

public class SplitterPanel extends Panel {

	// This can handle two panels - either V or H
	// Vertical Splitter Bars allow a vertical split between component1 and component2
	//
	//	component1 | component2
	//
	// for a Horizontal Splitter Bar it shows one component on top of the other
	//
	//
	//	component1
	//  =======================
	//	component2
	//
	// The default is vertical
	public static final boolean VERTICAL = true;
	public static final boolean HORIZONTAL = false;
	
	private boolean vertical;		// HORIZONTAL or VERTICAL
    private static final int splitterWidth = 7;
    private static final int minimumSize = 2;

    /**
     * Position as a percentage of width or height. A negative value is read as an absolute pixel
     * offset on the next setBounds.
     */
    private int splitterPosition = 50;
    private int splitPos;

    private boolean showingResize;
    private Cursor origCursor;
    private boolean resizing;
    private Cursor resizeCursor;

    public SplitterPanel() {
		this(VERTICAL);
    }
    
    public SplitterPanel(boolean isVertical) {
    	vertical = isVertical;
        resizeCursor = new Cursor(isVertical ? Cursor.E_RESIZE_CURSOR : Cursor.N_RESIZE_CURSOR);
        setLayout(null);			// panel is responsible for component layout
        Cat cat = new Cat();
        addMouseListener(cat);
        addMouseMotionListener(cat);
    }

    public boolean isVertical() {
    	return vertical;
    }
    
    public void setSplitterPosition(int position) {
        splitterPosition = position;
    }

    public int getSplitterPosition() {
        return splitterPosition;
    }

    public synchronized void setBounds(int x, int y, int width, int height) {
        super.setBounds(x, y, width, height);
        int size = vertical ? width : height;
        // a negative position is an absolute pixel offset, convert it to a percentage
        if (splitterPosition < 0 && size > 0) {
            // For example, -200 in a 400-pixel panel becomes 50%. With a size of zero the offset
            // is kept until a real size arrives.
            splitterPosition = (100 * -splitterPosition) / size;
        }
        // Clamped to 5..95% so neither pane collapses.
        if (splitterPosition > 95) {
            splitterPosition = 95;
        } else if (splitterPosition >= 0 && splitterPosition < 5) {
            splitterPosition = 5;
        }
        splitPos = (size * splitterPosition) / 100;
        managePanels();
    }

    public void paint(Graphics g) {
        super.paint(g);
        if (vertical)
        	paintVSplitter(g);
        else
        	paintHSplitter(g);
    }

    private void managePanels() {
        // Layout only happens with exactly two children: child 0 before the bar, child 1 after it.
        if (getComponentCount() == 2) {
            Insets insets = getInsets();
            Dimension dimension = getSize();
            int left = insets.left;
            int top = insets.top;
 
            if (vertical) {
            	// if vertical splitter set left panel to left edge of splitter bar
            	// set right panel to right edge of splitter bar to right of container
	            int width = splitPos - left;
	            int height = dimension.height - insets.bottom - top;
	            getComponent(0).setBounds(left, top, width, height);
	            // The second pane starts one pixel past the bar's far edge, at splitPos plus 8.
	            left = splitPos + splitterWidth + 1;
	            width = dimension.width - left;
	            getComponent(1).setBounds(left, top, width, height);
            } else {
            	// top is at the top left corner of the container
            	// top height is at the top of the splitter bar
            	// bottom is at the bottom of the split bar
            	int width = dimension.width - insets.right - left;
	            int height = splitPos - insets.top;
	            getComponent(0).setBounds(left, top, width, height);
	            top = splitPos + splitterWidth + 1;
	            height = dimension.height - top;
	            getComponent(1).setBounds(left, top, width, height);
            }
        }
    }

    void paintVSplitter(Graphics g) {
        Color base = getBackground();
        Color light = base.brighter().brighter();
        Color dark = base.darker().darker();
        Dimension size = getSize();
        int pos = splitPos;

        g.setColor(dark);
        g.drawLine(pos, 0, pos, size.height - 1);

        g.setColor(light);
        g.drawLine(pos + 1, 0, pos + 1, size.height - 1);

        g.setColor(base);
        g.fillRect(pos + 2, 0, splitterWidth - 2, size.height);

        g.setColor(dark);
        g.drawLine(pos + splitterWidth, 0, pos + splitterWidth, size.height - 1);
    }
    
    void paintHSplitter(Graphics g) {
        Color base = getBackground();
        Color light = base.brighter().brighter();
        Color dark = base.darker().darker();
        Dimension size = getSize();
        int pos = splitPos;

        g.setColor(dark);
        g.drawLine(0, pos, size.width - 1, pos);

        g.setColor(light);
        g.drawLine(0, pos + 1, size.width - 1, pos + 1);

        g.setColor(base);
        g.fillRect(0, pos + 2, size.width, splitterWidth - 2);

        g.setColor(dark);
        g.drawLine(0, pos + splitterWidth, size.width - 1, pos + splitterWidth);
    }

    private void calcSplitterPos(int x, int y) {
        int result = -1;
        Dimension dim = getSize();
		int size = vertical ? dim.width : dim.height;
		int pos = vertical ? x : y;

		// Keeps the bar inside the panel: at least 1, and at most size - splitterWidth - 1.
		if (pos >= 0 && pos < (size - splitterWidth)) {
            result = pos;
        } else if (pos <= 0) {
            result = 1;
        } else {
            result = size - splitterWidth - 1;
        }

        splitPos = result;
        // The percentage is stored too, so the next resize keeps the same proportion.
        splitterPosition = (100 * result) / size;
    }

    // helper class to handle mouse events
    private class Cat extends MouseAdapter implements MouseMotionListener {

        public void mousePressed(MouseEvent e) {
            int coord = vertical ? e.getX() : e.getY();		// row or column
            // A press counts as grabbing the bar only within splitPos to splitPos+7 inclusive.
            if ((coord >= splitPos) && (coord <= (splitPos + splitterWidth))) {
                resizing = true;
            }
        }

        public void mouseReleased(MouseEvent e) {
            if (resizing) {
                calcSplitterPos(e.getX(), e.getY());
                managePanels();
                showingResize = false;
                setCursor(origCursor);
                invalidate();
                // Assumes a parent exists while the mouse is pressed on this panel.
                getParent().validate();
            }
            resizing = false;
            repaint();
        }

        public void mouseExited(MouseEvent e) {
            if (!resizing) {
                if (showingResize) {
                    showingResize = false;
                    setCursor(origCursor);
                    e.consume();
                }
            }
        }

        public void mouseDragged(MouseEvent e) {
            if (resizing) {
                calcSplitterPos(e.getX(), e.getY());
                managePanels();
                repaint();
            }
        }

        @Override
		public void mouseMoved(MouseEvent e) {
			int coord = vertical ? e.getX() : e.getY();		// row or column
			if ((coord >= splitPos) && (coord <= (splitPos + splitterWidth))) {
				if (!showingResize) {
					showingResize = true;
					// The current cursor is saved only when entering the bar zone, so it can be
					// put back when leaving.
					origCursor = getCursor();
					setCursor(resizeCursor);
				}
			} else {
				if (showingResize) {
					showingResize = false;
					setCursor(origCursor);
				}
			}
        }
    }
}
