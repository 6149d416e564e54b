package org.dratedor.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;

import org.dratedor.util.Util;

/**
 * The <code>TitleBevelPanel</code> creates a panel with a title bar 
 * containing the panel's title.
 */
public class TitleBevelPanel extends BevelPanel {
	/**
	 * The height of the title's font in pixels.
	 **/
  private int fontHeight;
  
  /**
   * The font descent in pixels.
   */
  private int descent;

  /**
   * The background image for the title if this is Java 1.1.x.
   **/
  private static Image background;
  
  /**
   * The title of the panel.
   **/
  private String title;
  
	/**
	 * The title font.  If null when appropriate, getTitleFont() will return 
	 * the panel's font.
	 */
	private Font titleFont;

	/**
	 * The title background color.  If null when appropriate, getTitleBackground() 
	 * will return the panel's background.
	 */
	private Color titleBackground;

	/**
	 * The title foreground color.  If null when appropriate, getTitleForeground() 
	 * will return the panel's foreground.
	 */
	private Color titleForeground;
	
	/**
	 * Creates a new <code>TitleBevelPanel</code> with the given title.
	 * @param	title	the title of the panel.
	 */
	public TitleBevelPanel(String title) {
		super(false, 2);
		init(title);
	}
	
	/**
	 * Creates a new <code>TitleBevelPanel</code> with the given title and with 
	 * the given <code>Component</code> added to it.
	 * @param	title	the title of the panel.
	 * @param	comp	the <code>Component</code> to be included in this 
	 * <code>TitleBevelPanel</code>.
	 */
	public TitleBevelPanel(String title, Component comp) {
		super(false, 2, comp);
		init(title);
	}
	
	private void init(String title) {
		this.title = title;
		fontHeight = 0;
    // The gradient image is shared across all instances and loaded once, only on JDK 1.1, where
    // GradientPaint is unavailable.
    if (Util.isJDK1dot1() && background == null) {
      background = ImageTools.loadImage("cpath:/image/gradient.jpg", this);
    }
	}
	
  /**
   * Cached; fontHeight == 0 means "recompute". Descent is rounded up to even, adjusting the height
   * to match, and then the height is rounded up to even. For example, height 15 with descent 3
   * gives 16 and 4.
   */
  private void calculateHeight() {
  	if (fontHeight == 0) {
  		Font f = getTitleFont();
  		FontMetrics fm = getFontMetrics(f);
    	fontHeight = fm.getHeight();
    	descent = fm.getMaxDescent();
    	// ensure even number of pixels for centering below
    	if (descent % 2 == 1) {
    		descent++;
    		fontHeight++;
    	}
    	if (fontHeight % 2 == 1) {
    		fontHeight++;
    	}
    }
  }

  public Insets getInsets() {
    calculateHeight();
    Insets insets = super.getInsets();
    // Reserves the title bar height plus 4 pixels above the content area.
    return new Insets(insets.top + 4 + fontHeight, insets.left, insets.bottom, insets.right);
  }
  
  public void paint(Graphics g) {
    super.paint(g);

    Dimension size = getSize();

    g.setFont(getTitleFont());

    if (Util.isJDK1dot1()) {
    	g.draw3DRect(2, 2, size.width - 5, fontHeight+1, true);
			g.drawImage(background, 3, 3, size.width - 6, fontHeight, this);
    	g.setColor(Color.white);
    	g.drawString(title, 6, fontHeight);
    } else {
    	Graphics2D g2d = (Graphics2D) g;
    	// The gradient runs from the foreground colour to the background colour, and the text is
    	// drawn in the background colour.
    	GradientPaint gradient = new GradientPaint(2, 2, getTitleForeground(), size.width - 6, fontHeight+1, getTitleBackground());
    	g2d.setPaint(gradient);
    	g.fillRect(2, 2, size.width - 5, fontHeight+1);
    	g.draw3DRect(2, 2, size.width - 5, fontHeight+1, true);
    	g2d.setColor(getTitleBackground());
    	g2d.drawString(title, 6, fontHeight - descent + 1);
    }

  }

	public String getTitle() {
		return title;
	}
	
	public void setTitle(String title) {
		this.title = title;
		repaint();
	}

	/**
	 * Sets this panel's title background.  Set this to null to use this panel's 
	 * background color.
	 */
	public void setTitleBackground(Color titleBackground) {
		this.titleBackground = titleBackground;
	}

	/**
	 * Sets this panel's title font.  Set this to null to use this panel's 
	 * font.
	 */
	public void setTitleFont(Font titleFont) {
		// Resets the cached metrics so the next layout uses the new font's height.
		this.titleFont = titleFont;
		fontHeight = 0;
		calculateHeight();
	}

	/**
	 * Sets this panel's title foreground.  Set this to null to use this panel's 
	 * foreground color.
	 */
	public void setTitleForeground(Color titleForeground) {
		this.titleForeground = titleForeground;
	}
	
	public Color getTitleBackground() {
		return (titleBackground == null) ? getBackground() : titleBackground;
	}
	
	public Font getTitleFont() {
		return (titleFont == null) ? getFont() : titleFont;
	}
	
	public Color getTitleForeground() {
		return (titleForeground == null) ? getForeground() : titleForeground;
	}
}
