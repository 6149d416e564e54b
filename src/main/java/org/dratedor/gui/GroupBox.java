/*
 * Panel that paints a titled frame around whatever it contains, either as two-tone chiseled lines
 * or as a rounded rectangle, with the title text set into a gap in the top edge. getInsets
 * reserves the title's font height at the top and a fixed margin on the other sides, so a layout
 * manager places children inside the frame. paint draws the frame from the font metrics current at
 * paint time. Sizes passed to setPreferredSize win over the layout's own until either value is -1.
 */
package org.dratedor.gui;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Panel;

public class GroupBox extends Panel {
   private static final int MARGIN = 8;  // pixels

   public static final int STYLE_CHISELED = 1;
   public static final int STYLE_ROUNDED  = 2;

   private String title;
   private int style;
   private int panelWidth, panelHeight;
   private int margin;

   public GroupBox(String title) {
       this(title, STYLE_CHISELED);
   }
   
   public GroupBox(String title, int style) {
       this.title = title;
       this.style = style;
       this.margin = MARGIN;

       // -1 in either field means no preferred size was set, so getPreferredSize defers to the
       // superclass.
       panelHeight = panelWidth = -1;
   }

   public String getTitle() {
       return title;
   }

   public void setTitle(String title) {
       this.title = title;
   }
   
   public Insets getInsets() {
       int fontHeight = 2;
       Graphics g = getGraphics();

       // no graphics context before the panel is displayable; keep the default height
       if (g != null) {
           try {
               fontHeight = g.getFontMetrics().getHeight();
           } finally {
               // getGraphics hands out a new context, so it is released here even if reading the
               // metrics throws.
               g.dispose();
           }
       }
       return new Insets(fontHeight, margin, margin, margin);
   }

   public void paint(Graphics g) {
        FontMetrics fm = g.getFontMetrics();
        int fontHeight = fm.getHeight();
        int titleWidth = fm.stringWidth(title);
        Dimension size = getSize();
        int width = size.width;
        int height = size.height;
        // The top edge runs through the middle of the title: a 16-pixel font gives y = 9, and the
        // gap left for the title spans x = 6 to MARGIN + titleWidth + 2, which is 50 for a
        // 40-pixel title.
        int y = ((fontHeight /2) +1);

        if (style == STYLE_CHISELED) {
            g.setColor(getBackground().brighter());
            g.drawLine(1, y+1, 6, y+1);
            g.drawLine(MARGIN+titleWidth+2, y+1, width-3, y+1);
            g.drawLine(1, y+1, 1, height - 3);
            g.drawLine(0, height - 1, width-1, height-1);
            g.drawLine(width-1, y, width-1, height-1);

            g.setColor(getBackground().darker());
            g.drawLine(0, y, 6, y);
            g.drawLine(MARGIN+titleWidth+2, y, width-2, y);
            g.drawLine(0, y, 0, height-2);
            g.drawLine(1, height-2, width-2, height-2);
            g.drawLine(width-2, y+1, width-2, height-2);
        } else {
            g.setColor(getBackground().darker());
            g.drawRoundRect(0, y, width-1, height-y-1, margin, margin);
            g.setColor(getBackground());
            // Overpaints part of the rounded top edge in the background color to open the gap the
            // title is drawn into.
            g.drawLine(6, y, MARGIN+titleWidth+2, y);
        }
        g.setColor(getForeground());
        g.drawString(title, MARGIN, fontHeight-2);
    }

    public int getStyle() {
        return style;
    }

    public void setPreferredSize(int w, int h) {
        panelWidth  = w;
        panelHeight = h;
    }

    public Dimension getPreferredSize() {
        if (panelWidth == -1 || panelHeight == -1)
             return super.getPreferredSize();
        else return new Dimension(panelWidth, panelHeight);
    }

}
