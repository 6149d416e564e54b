/*
 * Builds a tabbed container from a row of clickable tab labels and a card area that shows one page
 * at a time, with the row placed above or below the pages. Each add appends a tab name and a card
 * under the same key, so tab indexes and card order stay in step; selectPage updates both the
 * highlighted tab and the visible card. The inner TabRow works out how wide each tab may be,
 * paints it through a top or bottom painter, and handles mouse clicks, Page Up/Down keys and
 * first-letter jumps. Focus on the outer panel is passed to the row so keys reach it and the focus
 * rectangle is drawn.
 */
package org.dratedor.gui;

import java.awt.BorderLayout;
import java.awt.Canvas;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import org.dratedor.util.Util;

public class TabPanel extends Panel implements FocusListener
{
	private Panel cards;
	private TabRow tabs;
	private CardLayout cardLayout;
	private boolean hasFocus;
	
	/**
	 * Pixels of padding on each side of a tab name; a tab's natural width is twice this plus the
	 * text width.
	 */
	private static final int textMargin = 5;

	public TabPanel()
	{
		this(false);
	}
	
	public TabPanel(final boolean bottomTabs)
	{
		// Card area with a one-pixel bevel on three sides, left open on the side that faces the
		// tabs.
		cards = new Panel()
			{
				public Insets getInsets()
				{
					return new Insets(bottomTabs ? 1 : 0, 1, bottomTabs ? 0 : 1, 1);
				}
				
				// Paints without clearing the background first, as AWT's default update would do.
				public void update(Graphics g)
				{
					paint(g);
				}

				public void paint(Graphics g)
				{
		
					Dimension dim = getSize();
					g.setColor(TabPanel.this.getBackground().brighter());
					g.drawLine(0, 0, 0, dim.height - 1);
					if (bottomTabs)
					{
						g.drawLine(0, 0, dim.width - 1, 0);
					}
					g.setColor(TabPanel.this.getBackground().darker());
					g.drawLine(dim.width - 1, 0, dim.width - 1, dim.height - 1);
					if (!bottomTabs)
					{
						g.drawLine(0, dim.height - 1, dim.width - 1, dim.height - 1);
					}
				}
			};
		cardLayout = new CardLayout();
		cards.setLayout(cardLayout);
		tabs = new TabRow(bottomTabs);

		setLayout(new BorderLayout());
		super.add(bottomTabs ? "South" : "North", tabs);
		super.add("Center", cards);
		addFocusListener(this);
	}

	/**
	 * Passes focus to the tab row so it receives key events; the flag also makes the painters draw
	 * the focus rectangle.
	 */
	public void focusGained(FocusEvent evt)
	{
		hasFocus = true;
		tabs.requestFocus();
	}
	
	public void focusLost(FocusEvent evt)
	{
		hasFocus = false;
		tabs.repaint();
	}
	
	public boolean hasFocus()
	{
		return hasFocus;
	}
	
	public Insets getInsets()
	{
		return new Insets(5, 5, 5, 5);
	}

	public int getSelectedIndex()
	{
		return tabs.getSelectedIndex();
	}
	
	/**
	 * Pairs a tab with a card under the same key; CardLayout only accepts a String constraint, and
	 * selectPage shows cards by the tab name, so s should be the same string as its toString.
	 */
	public void add(Component comp, Object s)
	{
		tabs.addTab(s.toString());
		cards.add(comp, s);
	}
	
	/**
	 * Finds the page's index by identity among the cards, which matches the tab index because add
	 * appends to both lists in the same order, then reselects so the shown card follows the
	 * adjusted active tab.
	 */
	public void remove(Component comp)
	{
		Component[] c = cards.getComponents();
		for (int i = 0; i < c.length; i++)
		{
			if (c[i] == comp)
			{
				cards.remove(comp);
				tabs.removeTab(i);
				if (cards.getComponentCount() > 0)
				{
					selectPage(tabs.getSelectedIndex());
				}
			}
		}
	}
	
	public void selectPage(int page)
	{
		tabs.selectTab(page);
		cardLayout.show(cards, tabs.getTabName(page));
	}
	
	public void selectPage(String s)
	{
		selectPage(tabs.getTabNumber(s));
	}
	
	public synchronized void setFont(Font font)
	{
		tabs.setFont(font);
	}
	
	public Dimension getMinimumSize()
	{
		Dimension dimension = tabs.getMinimumSize();
		Dimension dimension1 = cards.getMinimumSize();
		// Sums both the widths and the heights of the tab row and the card area.
		return new Dimension(dimension.width + dimension1.width, dimension.height + dimension1.height);
	}
	
	public Dimension getPreferredSize()
	{
		Dimension dimension = tabs.getPreferredSize();
		Dimension dimension1 = cards.getPreferredSize();
		return new Dimension(dimension.width + dimension1.width, dimension.height + dimension1.height);
	}
	
	/**
	 * Canvas that draws all tab labels and turns clicks and keys into selectPage calls on the
	 * outer panel.
	 */
	private class TabRow extends Canvas implements FocusListener, KeyListener
	{
		private ArrayList tabNames = new ArrayList();
		private int activeTab;
		private int thickness = 2;
		private boolean bottomTabs;
		/**
		 * Display widths from the last layout pass, read by click and key handling; null until the
		 * first paint.
		 */
		private int[] tabWidth;
		private TabPainter painter;
		private boolean hasFocus;
		
		abstract class TabPainter
		{
			public abstract void paint(Graphics g, int[] tabWidth);
		}
		
		class BottomPainter extends TabPainter
		{
			public void paint(Graphics g, final int[] tabWidth)
			{
				Color background = TabPanel.this.getBackground();
				Dimension size = getSize();
				int tabCount = tabWidth.length;
				int height = size.height;
				g.setColor(background);
				int width = size.width;
				g.fillRect(0, 1, width, height);
				g.setColor(background.darker());
				g.drawLine(0, 0, width - 1, 0);
				int x = 0;
				for (int i = 0; i < tabCount; i++)
				{
					boolean isActive = i == activeTab;
					int h = isActive ? height - 1 : height - 2;
					int base = isActive ? 0 : 1;
					String tabName = (String) tabNames.get(i);
					g.setFont(isActive ? getBoldFont() : getFont());
					FontMetrics fontmetrics = g.getFontMetrics();
					int w = textMargin * 2 + fontmetrics.stringWidth(tabName);
					g.setClip(x, 0, tabWidth[i], height);
					g.setColor(TabPanel.this.getForeground());
					// Tabs up to the active one draw their full-width outline from the left of
					// their slot, later ones from the right, and the clip cuts whatever does not
					// fit.
					int tx = i <= activeTab ? x : x + tabWidth[i] - w;
					g.drawString(tabName, tx + textMargin, h - textMargin - fontmetrics.getMaxDescent());
					g.setColor(background.darker());
					g.drawPolyline(new int[]
						    {
						    tx + 3, tx + w - 3, tx + w - 1, tx + w - 1
						    }, new int[]
						    {
						    h, h, h - 2, base - 1
						    }, 4);
					g.setColor(background.darker());
					g.drawLine(tx + w - 2, h - 2, tx + w - 2, 1);
					g.setColor(background.brighter());
					g.drawPolyline(new int[]
						    {
						    tx, tx, tx + 3
						    }, new int[]
						    {
						    base, h - 2, h + 1
						    }, 3);
					if (isActive)
					{
						g.setColor(background);
						g.drawLine(tx + 1, 0, (tx + w - 1) - 1, 0);
						// The focus rectangle appears when either this row or the outer panel
						// reports focus.
						if (hasFocus() || TabPanel.this.hasFocus())
						{
							g.setColor(background.darker());
							Gui.paintFocusRectangle(g, x + 2, h - fontmetrics.getHeight() - 7, w - textMargin, fontmetrics.getHeight() + textMargin);
						}
					}
					x += tabWidth[i];
				}

			}
		}

		class TopPainter extends TabPainter
		{
			public void paint(Graphics g, final int[] tabWidth)
			{
				Color background = TabPanel.this.getBackground();
				Dimension size = getSize();
				int tabCount = tabWidth.length;
				int height = size.height;
				g.setColor(background);
				int width = size.width;
				g.fillRect(0, 0, width, height - 1);
				g.setColor(background.brighter());
				g.drawLine(0, height - 1, width - 1, height - 1);
				int x = 0;
				for (int i = 0; i < tabCount; i++)
				{
					boolean isActive = i == activeTab;
					int base = isActive ? 0 : 1;
					String tabName = (String) tabNames.get(i);
					g.setFont(isActive ? getBoldFont() : getFont());
					FontMetrics fontmetrics = g.getFontMetrics();
					int w = textMargin * 2 + fontmetrics.stringWidth(tabName);
					g.setClip(x, 0, tabWidth[i], height);
					g.setColor(TabPanel.this.getForeground());
					int tx = i <= activeTab ? x : x + tabWidth[i] - w;
					g.drawString(tabName, tx + textMargin, height - textMargin - fontmetrics.getMaxDescent() + base);
					g.setColor(background.darker());
					g.drawPolyline(new int[]
						    {
						    tx + w - 3, tx + w - 1, tx + w - 1
						    }, new int[]
						    {
						    base, base + 2, height - 1
						    }, 3);
					g.setColor(background.darker());
					g.drawLine(tx + w - 2, height - 2, tx + w - 2, 3);
					g.setColor(background.brighter());
					g.drawPolyline(new int[]
						    {
						    tx, tx, tx + 3, tx + w - 3
						    }, new int[]
						    {
						    height - 1, base + 2, base, base
						    }, 4);
					if (isActive)
					{
						g.setColor(background);
						g.drawLine(tx + 1, height - 1, (tx + w - 1) - 1, height - 1);
						if (hasFocus() || TabPanel.this.hasFocus())
						{
							g.setColor(background.darker());
							Gui.paintFocusRectangle(g, x + 2, height - fontmetrics.getHeight() - 7, w - textMargin, fontmetrics.getHeight() + textMargin);
						}
					}
					x += tabWidth[i];
				}

			}
		}

		TabRow(final boolean bottomTabs)
		{
			if (bottomTabs)
			{
				painter = new BottomPainter();
			}
			else
			{
				painter = new TopPainter();
			}
			
			addMouseListener(new MouseAdapter()
				{
					public void mousePressed(MouseEvent evt)
					{
						int x = evt.getX();
						// Subtracts slot widths until x goes negative; with widths 60 and 80, x =
						// 100 leaves 40 then -40, so tab 1 is chosen. Clicks past the last tab
						// select nothing.
						for (int i = 0; tabWidth != null && i < tabWidth.length; i++)
						{
							x -= tabWidth[i];
							if (x < 0)
							{
								selectPage(i);
								// Focus is requested here only when Util.isJDK1dot1() reports
								// true.
								if (Util.isJDK1dot1()) {
									requestFocus();
								}
								return;
							}
						}
						
					}
				}
			);
			addFocusListener(this);
			addKeyListener(this);
		}
		
		public int getSelectedIndex()
		{
			return activeTab;
		}
		
		public void keyPressed(KeyEvent evt)
		{
			int count = tabWidth.length;
			switch (evt.getKeyCode())
			{
			case KeyEvent.VK_PAGE_UP:
				// Ctrl+Page Up jumps to the first tab, plain Page Up moves one left and stops at
				// the first.
				if ((evt.getModifiers() & Event.CTRL_MASK) != 0)
				{
					selectPage(0);
				}
				else
					if (activeTab > 0)
				{
					selectPage(activeTab - 1);
				}
				break;
				
			case KeyEvent.VK_PAGE_DOWN:
				// Ctrl+Page Down jumps to the last tab, plain Page Down moves one right and stops
				// at the last.
				if ((evt.getModifiers() & Event.CTRL_MASK) != 0)
				{
					if (count > 0)
					{
						selectPage(count - 1);
					}
				}
				else
					if (activeTab < count - 1)
				{
					selectPage(activeTab + 1);
				}
				
				break;

			default:
				// Any other key searches cyclically from the tab after the active one for a name
				// starting with that letter, ignoring case, and stops before coming back to the
				// active tab; with three tabs and tab 1 active it checks 2 then 0.
				char c = Character.toUpperCase(evt.getKeyChar());
				if (count > 0)
				{
					// Start the search at the next tab
					for (int i = (activeTab+1)%count; i != activeTab; i = (i+1)%count)
					{
						// See if the first letter of the tab name matches
						String s = (String) tabNames.get(i);
						if (Character.toUpperCase(s.charAt(0)) == c)
						{
							selectPage(i);
							break;
						}
					}
				}
				break;
			}
		}
		
		public void keyReleased(KeyEvent evt)
		{
		}
		
		public void keyTyped(KeyEvent evt)
		{
		}
		
		public void focusGained(FocusEvent evt)
		{
			hasFocus = true;
			repaint();
		}

		public void focusLost(FocusEvent evt)
		{
			hasFocus = false;
			repaint();
		}
		
		public boolean hasFocus()
		{
			return hasFocus;
		}
		
		public void addTab(String s)
		{
			tabNames.add(s);
			if (isVisible())
			{
				repaint();
			}
		}
		
		public void removeTab(int index)
		{
			tabNames.remove(index);
			// Keeps the same tab active when an earlier one is removed: active 2, remove 0, active
			// becomes 1. If the active tab was last and is removed, it moves to the new last tab.
			if (index < activeTab || activeTab >= tabNames.size())
			{
				activeTab = Math.max(0, activeTab - 1);
			}
			if (isVisible())
			{
				repaint();
			}
		}
		
		void selectTab(int i)
		{
			activeTab = i;
			repaint();
		}
		
		private String getTabName(int i)
		{
			return (String) tabNames.get(i);
		}
		
		int getTabNumber(String s)
		{
			return tabNames.indexOf(s);
		}
		
		/**
		 * Gives the active tab its full bold width, then shares what is left among the other tabs
		 * from narrowest to widest. Each gets the smaller of its natural width and an equal share
		 * of the remaining space. With 300 pixels, active 100 and others 40, 80 and 120, the 200
		 * left gives 40 (share 66), 80 (share 80) and 80 (share 80), so only the widest is cut.
		 */
		private int[] determineOffsets(Graphics g)
		{
			FontMetrics fmNormal = g.getFontMetrics(getFont());
			FontMetrics fmSelected = g.getFontMetrics(getBoldFont());
			int tabCount = tabNames.size();
			int[] tabWidth = new int[tabCount];
			for (int i = 0; i < tabCount; i++)
			{
				String t = (String) tabNames.get(i);
				tabWidth[i] = 2 * textMargin + (i == activeTab ? fmSelected.stringWidth(t) : fmNormal.stringWidth(t));
			}
			
			if (tabCount == 0)
			{
				this.tabWidth = tabWidth;
				return tabWidth;
			}
			
			int[] sort = new int[tabCount];
			for (int i = 0; i < tabCount; i++)
			{
				sort[i] = i;
			}
			
			// Swaps the active tab into sort position 0 so it is excluded from the sort below and
			// allocated first. An empty row returns before this point.
			sort[activeTab] = 0;
			sort[0] = activeTab;
			
			// Sorts positions 1 onward by ascending natural width; the active tab at position 0 is
			// left out.
			for (int i = 1; i < tabCount - 1; i++)
			{
				for (int j = i + 1; j < tabCount; j++)
				{
					if (tabWidth[sort[j]] < tabWidth[sort[i]])
					{
						int tmp = sort[j];
						sort[j] = sort[i];
						sort[i] = tmp;
					}
				}
			}
			int[] dispWidth = new int[tabCount];
			dispWidth[sort[0]] = tabWidth[sort[0]];
			int w = getSize().width - dispWidth[sort[0]];
			// Stops once the space runs out; tabs not reached keep width 0 and are not drawn.
			for (int i = 1; w > 0 && i < tabCount; i++)
			{
				dispWidth[sort[i]] = Math.min(tabWidth[sort[i]], w / (tabCount - i));
				w -= dispWidth[sort[i]];
			}
			this.tabWidth = dispWidth;
			return dispWidth;
		}
		
		public void update(Graphics g)
		{
			paint(g);
		}

		public void paint(Graphics g)
		{
			// Widths are recalculated on every paint, so the active tab's bold width and the
			// current row width always apply.
			painter.paint(g, determineOffsets(g));
		}
		
		public Dimension getMinimumSize()
		{
			Font boldFont = getBoldFont();
			// Height fits the bold font plus margins and two pixels; a 15-pixel font gives 15 + 10
			// + 2 = 27, and 27 is also used when no font is set.
			int h = boldFont == null ? 25 + 2 : getFontMetrics(boldFont).getHeight() + 2 * textMargin + 2;
			return new Dimension(50, h);
		}
		
		public Dimension getPreferredSize()
		{
			return getMinimumSize();
		}

		private Font getBoldFont()
		{
			Font f = getFont();
			if (f != null)
			{
				return new Font(f.getName(), Font.BOLD, f.getSize());
			}
			else
			{
				return null;
			}
		}
	}

	/**
	 * Demo frame with bottom tabs and nine pages whose names start with different letters, for
	 * trying clicks, paging and letter jumps.
	 */
	public static void main(String[] arg)
	{
		Frame f = new Frame();
		f.setSize(1024, 768);
		TabPanel tp = new TabPanel(true);
		tp.add(new Panel(), "C Page Number 1");
		tp.add(new Panel(), "A Page Number 2");
		tp.add(new Panel(), "F Page Number 3");
		tp.add(new Panel(), "G Page 4");
		tp.add(new Panel(), "F Page Number 5");
		tp.add(new Panel(), "A Page 6");
		tp.add(new Panel(), "R Page Number 7");
		tp.add(new Panel(), "O This is Page Number 8");
		tp.add(new Panel(), "Q Page Number 9");
		f.setLayout(new GridLayout(1, 1));
		f.add(tp);
		f.show();
	}
}
