package org.dratedor.gui;

import SolvaRex.ToolTip;

import java.awt.Button;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

/**
 * This button (<code>ToolTipButton</code>) is identical to the 
 * <code>java.awt.Button</code> except that it has the added capability 
 * of associating the button with a <code>SolvaRex.ToolTip</code>.
 */
public class ToolTipButton extends Button implements MouseMotionListener, MouseListener {

  private ToolTip toolTip;
  private String toolTipText;

  /**
   * Constructor for Button
   */
  public ToolTipButton(ToolTip tt) {
    init(tt);
  }
  
  /**
   * Constructor for Button
   */
  public ToolTipButton(ToolTip tt, String text) {
    super(text);
    init(tt);
  }
  
  /**
   * Constructor for Button
   */
  public ToolTipButton(Component parent, ToolTip tt,
                 String text, String toolTip) {
    super(text);
    toolTipText = toolTip;
    init(tt);
  }
    
  /**
   * Initializes the widget
   */
  private void init(ToolTip tt) {
    toolTip = tt;
    toolTip.setKeepVisibleDelay(10);
    addMouseListener(this);
    addMouseMotionListener(this);
  }

  /**
   * Get the object of the associated tooltip
   * @return ToolTip
   */
  public final ToolTip getToolTip() {
    return toolTip;
  }

  /**
   * Set the font used to display the bubble help
   * @param newFont java.awt.Font
   */
  public final void setTextFont(Font newFont) {
    if(null != toolTip) toolTip.setBubbleHelpFont(newFont);
  }

  public void mouseDragged(MouseEvent evt) {}

  public void mouseEntered(MouseEvent evt) {
    if (null != toolTip) {
      // The tooltip is cleared before it is repositioned and re-armed at this button's location.
      toolTip.setToolTip(null, null);
      toolTip.setWhere(getLocation());
      toolTip.setToolTip(this,
                         (toolTipText == null) ? getLabel() : toolTipText);
    }
  }

  /**
   * Hides the tooltip and repaints the button directly. Any exception here is swallowed.
   */
  public void mouseExited(MouseEvent e) {
      try {
          disableToolTip();
          Graphics g = getGraphics();
          if(null != g) {
           try {
             paint(g);
           } finally {
             g.dispose();
           } // try-finally
          } // null g
      } catch (Exception e1) {}
  } //mouseExited

	private void disableToolTip() {
        if (null != toolTip) toolTip.setToolTip(null, null);
	}

	public void mouseClicked(MouseEvent evt) {}

  /**
   * Re-arms the tooltip on every move, the same way as on entering.
   */
  public void mouseMoved(MouseEvent e) {
    if (null != toolTip) {
      toolTip.setToolTip(null, null);
      toolTip.setWhere(getLocation());
      toolTip.setToolTip(this,
                         (toolTipText == null) ? getLabel() : toolTipText);
    }
  }

	public void mousePressed(MouseEvent e) {}

	public void mouseReleased(MouseEvent e) {}

}
