/*
 * A lightweight AWT container that covers a parent Frame or Dialog and shows the wait cursor while
 * the pointer is over it. init sizes it to the parent's bounds less its own insets, and those
 * dimensions also serve as its preferred and minimum size. One Cat instance handles both mouse and
 * mouse-motion events, switching to the wait cursor on enter and move and back to the default
 * cursor on exit. paint draws nothing and only logs at debug level.
 */
package org.dratedor.gui;

import java.awt.AWTEvent;
import java.awt.AWTEventMulticaster;
import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

import org.apache.log4j.Logger;

public class BusyWindow extends Container 
{
	private static Logger log = Logger.getLogger(BusyWindow.class.getName());
	ActionListener actionListener;
	/**
	 * Both constructors share init, so a Frame and a Dialog parent are handled identically.
	 */
	public BusyWindow(Frame parent) { init(parent); }
	public BusyWindow(Dialog parent) { init(parent); }
	public void paint(Graphics g)
	{
		if (log.isDebugEnabled()) log.debug("paint()");
	}
	private int height;
	private void init(Container parent)
	{
		setLayout(null);
		enableEvents(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK | AWTEvent.WINDOW_EVENT_MASK);
	   resizable = true;
		background = Color.white;
		foreground = Color.black;
		border = Color.gray;
		// This check must come before parent.getBounds(), which would otherwise fail with a
		// NullPointerException instead of a clear message.
		if (parent == null) throw new IllegalArgumentException("BusyWindow given null parent frame");
		this.parent = parent;
		Rectangle b = parent.getBounds();
		// The insets are this container's own, not the parent's. For example, a 400x300 parent
		// with insets of 2 on every side gives a 396x296 box placed at 2,2.
		Insets i = getInsets();
		// Size to parent, less insets
		width = b.width - i.right - i.left;
		height = b.height - i.top - i.bottom;
		setBounds(i.left, i.top, width, height);
	   if (log.isDebugEnabled()) log.debug("init bounds are; " +
			(i.left) + "." + i.top + " dim: " + width + "w x " + height + "h");
		text = "I am busy!";
		Cat cat = new Cat();
		addMouseListener(cat);
		addMouseMotionListener(cat);
		// Setting the wait cursor here makes it show before any mouse event reaches Cat.
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	}
	/**
	 * Reporting the preferred size keeps a layout manager from shrinking the window below the size
	 * taken from the parent.
	 */
	public Dimension getMinimumSize()
	{
		return getPreferredSize();
	}
	public Dimension getPreferredSize()
	{
		return new Dimension(width, height);
	}
	public FontMetrics getFontMetrics()
	{
		return getToolkit().getFontMetrics(getFont());
	}
	/**
	 * Stores the color only in this class's own field; the inherited Component background is not
	 * changed by this override.
	 */
	public void setBackground(Color color)
	{
		background = color;
	}
	public void setForeground(Color color)
	{
		foreground = color;
	}
	private static Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
	private boolean resizable;
	private int align;
	private int baseline;
	private Container parent;
	private Color background;
	private Color foreground;
	private Color border;
	private int xpos;
	private int ypos;
	private int width;
	private String text;
	private FontMetrics fm;
	private class Cat extends MouseAdapter implements MouseMotionListener
	{
		public void mouseEntered (MouseEvent e) {
			if (log.isDebugEnabled()) log.debug("Cat.Mouse enter @ " + e.getX() + "." + e.getY());
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		}
		public void mouseExited (MouseEvent e) {
			if (log.isDebugEnabled()) log.debug("Cat.Mouse exit @ " + e.getX() + "." + e.getY());
			// Leaving restores the default cursor; entering or moving sets the wait cursor again.
			setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}
		public void mouseDragged (MouseEvent e) {}
		public void mouseMoved (MouseEvent e) 
		{ 
			if (log.isDebugEnabled()) log.debug("Cat.Mouse " + e.getX() + "." + e.getY());
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		}
	}

	public void addActionListener(ActionListener listener)
	{
      	// AWTEventMulticaster.add returns the other argument when one is null, so the first
      	// listener is stored directly and later ones are chained.
      	actionListener = AWTEventMulticaster.add(actionListener, listener);
      	enableEvents(AWTEvent.MOUSE_EVENT_MASK);
   }
	public void removeActionListener(ActionListener listener)
	{
      	// Removing the last registered listener leaves actionListener null.
      	actionListener = AWTEventMulticaster.remove(actionListener, listener);
   }
}
