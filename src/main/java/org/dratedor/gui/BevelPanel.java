package org.dratedor.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Panel;

import org.apache.log4j.Logger;

/**
 * Provide a panel with a recessed or raised bevels.
 *
 */
public class BevelPanel extends Panel
{
   private static Logger log = Logger.getLogger(BevelPanel.class.getName());

   private boolean raised;
   private int     width;
   private int     panelWidth;
   private int     panelHeight;

   /**
    * create a default bevel width 1 panel that is raised
    */
   public BevelPanel()
   {
      this(true,1);
   }

   /**
    * create a default bevel width 1 panel that is either raised or recessed
    */
   public BevelPanel(boolean raised)
   {
      this(raised,1);
   }

   /**
    * create a panel  with the specified bevel width that is raised
    */
   public BevelPanel(int width)
   {
      this(true,width);
   }

   /**
    * create a panel with the specified bevel width that is either raised or recessed
    */
   public BevelPanel(boolean raised,int width)
   {
      this.raised = raised;
      this.width = width;
      // -1 means no preferred size has been set; getPreferredSize then falls back to the minimum
      // size.
      this.panelHeight = -1;
      this.panelWidth = -1;
   }

   /**
    * create a default bevel panel and add the passed component 
    */
   public BevelPanel(Component comp)
   {
      this(true,1,comp);
   }


   /**
    * create a raised panel with the specified bevel width and add the
    * passed component 
    */
   public BevelPanel(int width,Component comp)
   {
      this(true,width,comp);
   }

   /**
    * create a bevel width 1 panel that is either raised or recessed and
    * add the passed component to it
    */
   public BevelPanel(boolean raised,Component comp)
   {
      this(raised,1,comp);
   }

   /**
    * create a panel with the specified bevel width and that is either 
    * raised or recessed and add the passed component to it
    */
   public BevelPanel(boolean raised,int width,Component comp)
   {
      this(raised,width);
      // use a one by one grid to automatically size the component to 
      // be the panel's size.
      setLayout(new GridLayout(1, 1));
      add(comp);
   }

   /**
    * set the bevel width of the panel
    */
   public void setBevelWidth(int w)
   {
      width = w;
   }

   /**
    * return the bevel width
    */
   public int getBevelWidth()
   {
      return width;
   }

   /**
    * get the raised state of the panel
    */
   public boolean isRaised()
   {
      return raised;
   }

   /**
    * set the raised state of the panel
    */
   public void setRaised(boolean r)
   {
      raised = r;
   }

   /**
    * return the border size for a panel with a bevel in it's border.
    */
   public Insets getInsets()
   {
      // Insets equal to the bevel width keep child components from covering the bevel.
      return new Insets(width, width, width, width);
   }

   /**
    * handle drawing the panel
    */
   public void paint(Graphics g)
   {
      Dimension size = getSize();
      Color c = getBackground();
      Color f = getForeground();
      Color darker = c.darker();
      Color brighter = c.brighter();
 
      // Each pass draws one ring, one pixel further in: light top and left with dark bottom and
      // right when raised, reversed when recessed. With width 2 on a 10 by 10 panel, ring 0 spans
      // 0 to 9 and ring 1 spans 1 to 8.
      for (int i = 0; i < width; i++)
      {
         int x = size.width - 1 - i;
         int y = size.height - 1 - i;
         g.setColor(raised ? brighter : darker);
         g.drawLine(i, i, x-1, i);
         g.drawLine(i, i, i, y);
         g.setColor(raised ? darker : brighter);
         g.drawLine(x, i, x, y);
         g.drawLine(1+i, y, x, y);
      }
      setBackground(c);
      setForeground(f);
      g.setColor(f);
   }

   public void setPreferredSize(int w,int h)
   {
      panelWidth  = w;
      panelHeight = h;
   }

   public Dimension getPreferredSize()
   {
      // If either dimension is unset, the minimum size is returned for both.
      if (panelWidth == -1 || panelHeight == -1)
         return super.getMinimumSize();
      return new Dimension(panelWidth,panelHeight);
   }

   /**
    * prevent flashing
    */
   public void update(Graphics g)
   {
      // Calls paint directly without clearing the background first.
      paint(g);
   }
}
