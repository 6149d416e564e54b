package org.dratedor.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.InputEvent;

import org.dratedor.util.Util;

/**
 * Miscellaneous Gui utilities.
 */
public class Gui
{
  /** Screen width threshold used by the resolution checks */
  public  static final double MIN_RESOLUTION_WIDTH = 1024;

  /** Screen height threshold used by the resolution checks */  
  public  static final double MIN_RESOLUTION_HEIGHT = 768;
  
  /**
   * Centers a window on screen, or within a frame. 
   * 
   * @param dlg  the dialog window
   * @param frm  frame to center window in, or null for center of screen
   */
  public static void centerDialog(Window dlg, Frame frm)
  {
    Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
    int dialogWidth  = dlg.getSize().width;
    int dialogHeight = dlg.getSize().height;
    int y, x;

    if (frm == null) {
       x = (screen.width - dialogWidth) / 2;
       y = (screen.height - dialogHeight) / 2;
    } else {
       x = frm.getLocation().x + (frm.getSize().width / 2) - (dialogWidth / 2);
       y = frm.getLocation().y + (frm.getSize().height / 2) - (dialogHeight / 2);
    }
    // A negative position, such as a frame partly off screen, falls back to screen centering.
    if (x < 0) {
       x = (screen.width - dialogWidth) / 2;
    }
    if (y < 0) {
       y = (screen.height - dialogHeight) / 2;
    }
    
    // now make sure it is entirely within screen boundary
    if ((x+dialogWidth) > screen.width) {
       // Right or bottom overflow is pulled back with a 10 pixel gap; a dialog larger than the
       // screen still ends at a negative coordinate.
       x = screen.width - dialogWidth - 10;
    }
    
    if ((y+dialogHeight) > screen.height) {
       y = screen.height - dialogHeight - 10;
    }
    
    dlg.setBounds(x, y, dialogWidth, dialogHeight);
  }

  /**
   * Checks to see if there is a screen resolution problem for the specified window.
   * If window is too big for screen resolution, then it's size is adjusted accordingly.
   * @param window window to evaluate
   * @return <code>true</code> if window resized, <code>false</code> if not resized.
   */
  public static boolean checkOversize(Window window)
  {
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    Dimension winSize    = window.getSize();

    boolean resize = false;
    // Only shrinks; each axis is capped at the screen size independently and the window is resized
    // only when one changed.
    if (screenSize.width < winSize.width) {
       winSize.width = screenSize.width;
       resize = true;
    }
    if (screenSize.height < winSize.height) {
       winSize.height = screenSize.height;
       resize = true;
    }
    if (resize) {
       window.setSize(winSize);
    }
    return resize;
  }

  /**
   * Prints contents of grid bag constraints to console.
   * @param compName component name to associate with constraints
   * @param gbc GridBagConstraints object to report on.
   */
  public static void dumpConstraints(String compName, GridBagConstraints gbc)
  {
     System.out.format("%s x/y %d/%d\nw/h %d/%d\nwtX/wtY %f/%f\nanchor %d\n" +
                       "fill %d\npadx/y %d/%d\ninsets %d, %d, %d, %d\n\n",
                       compName, gbc.gridx, gbc.gridy, gbc.gridwidth,
                       gbc.gridheight, gbc.weightx, gbc.weighty, gbc.anchor,
                       gbc.fill, gbc.ipadx, gbc.ipady, gbc.insets.top,
                       gbc.insets.left, gbc.insets.bottom, gbc.insets.right);
  }

  /** Creates a lighter version of passed color using a factor of 0.1.
   * @param original color to be adjusted
   * @return lighter version of color
   */
  public static Color makeLighter(Color original)
  {
      return makeLighter(original, 0.1f);
  }

  /**
   * Creates a lighter version of passed color by scaling its RGB values by a
   * common amount derived from the given factor; the result is clamped to 0-255.
   * @param original color to be adjusted
   * @param percentage adjustment factor
   * @return lighter version of color
   */
  public static Color makeLighter(Color original, float percentage)
  {
      float col[] = new float[3];
      col[0] = (float) original.getRed();
      // A zero channel becomes 3 x percentage so the multiplication below can raise it above zero.
      if (col[0] == 0) {
         col[0] = percentage * 3;
      }
      col[1] = (float) original.getGreen();
      if (col[1] == 0) {
         col[1] = percentage * 3;
      }
      col[2] = (float) original.getBlue();
      if (col[2] == 0) {
         col[2] = percentage * 3;
      }
      float lighten = col[0] + col[1] + col[2];
      // Multiplier is |255 x percentage - channel sum|; for mid gray (128,128,128) and 0.1 that is
      // |25.5 - 384| = 358.5, so nonzero channels usually hit 255 after clamping.
      float plus = Math.abs(((255.0f * percentage) - lighten) * percentage / percentage);
      col[0] = col[0] * plus;
      col[1] = col[1] * plus;
      col[2] = col[2] * plus;

      // clamp_rgb always constructs a Color, so the fallback to the original below is not reached
      // from this path.
      Color c = clamp_rgb(col);

      // Give up, return original color.
      if (c == null) {
          return original;
      } else {
          return c;
      }
  }

  /** Clamp the values of an RGB array to Color 0-255 values. */
  private static Color clamp_rgb(float[] col)
  {
      // Caps each channel at 255 and truncates toward zero; negative inputs are not raised, so
      // Color would reject them.
      return new Color(
          (int) Math.min(255.F, col[0]),
          (int) Math.min(255.F, col[1]),
          (int) Math.min(255.F, col[2]));
  }

  /** Lightens an RGB color array by adding the same amount to each
   * channel, derived from the brightness factor.
   * @param col array of RGB colors
   * @param percentage the brightness factor (0 - 1.0)
   * @return the lighter RGB Color
   */
  private static Color lighter_rgb(float[] col, float percentage)
  {
    float lighten = col[0] + col[1] + col[2];
    // Same amount is added to every channel; for (100,50,0) at 0.1 it is |25.5 - 150| = 124.5.
    float plus = Math.abs(((255.0f * percentage) - lighten) * percentage / percentage);
    col[0] += plus;
    col[1] += plus;
    col[2] += plus;

    return new Color(
        (int) Math.min(255.F, col[0]),
        (int) Math.min(255.F, col[1]),
        (int) Math.min(255.F, col[2]));
  }

  /** Redistributes the values of an RGB color array whose brightest
   * channel exceeds the displayable range, moving the excess into the
   * other channels towards gray; arrays already in range are only clamped.
   * @param col array of RGB colors
   * @param percentage the brightness factor (0 - 1.0)
   * @return the lighter RGB Color
   */
  private static Color redistribute_rgb(float[] col, float percentage)
  {
    float r = col[0];
    float g = col[1];
    float b = col[2];
    float newMax = 255.999f;

    float max = Math.max(Math.max(r, g), b);

    // Colors whose brightest channel is below 255.999 are only truncated, not redistributed.
    if (max < newMax) {
        return new Color(
            (int) Math.min(255.F, col[0]),
            (int) Math.min(255.F, col[1]),
            (int) Math.min(255.F, col[2]));
    }

    float sum     = r + g + b;

    // If the total already reaches the target brightness the result is white.
    if (sum >= (newMax * percentage)) {
        col[0] = newMax;  col[1] = newMax; col[2] = newMax;
        return new Color ((int) col[0], (int) col[1], (int) col[2]);
    }
    // k scales distances from the max so the brightest channel lands on 255.999 while the sum
    // becomes newMax x percentage, pushing channels toward gray.
    float k       = (newMax * percentage - sum) / (max * percentage - sum);
    float newMin  = newMax - k * max;
    col[0] = newMin + k * r;
    col[1] = newMin + k * g;
    col[2] = newMin + k * b;

    return new Color (
        (int) Math.min(255.0f, col[0]),
        (int) Math.min(255.0f, col[1]),
        (int) Math.min(255.0f, col[2]));
  }

  /**
   * Finds the dialog that anchors a component.
   * @param c the component being tested
   * @return the component itself or its nearest containing dialog, or <code>null</code> if not found.
   */
  public static Dialog getDialog(Component c)
  {
      if (c instanceof Dialog) {
          return (Dialog)c;
      }
      // Walks the parent chain upward; passing null throws NullPointerException.
      while ((c = c.getParent()) != null) {
          if (c instanceof Dialog) {
              return (Dialog)c;
          }
      }
      return null;
  }

  /**
   * Finds the frame that anchors a component.
   * @param c the component being tested
   * @return the component itself or its nearest containing frame, or <code>null</code> if not found.
   */
  public static Frame getFrame(Component c)
  {
      if (c instanceof Frame) {
          return (Frame)c;
      }
      while ((c = c.getParent()) != null) {
          if (c instanceof Frame) {
              return (Frame)c;
          }
      }
      return null;
  }

  /**
   * Adjusts font size by one, wrapping around between 8 and 32.
   * @param comp component to change font size on
   * @param bigger if <code>true</code> then font is adjusted larger by one, if <code>false</code> then
   *  font is adjusted smaller by one.
   */
  public static void rollFont(Component comp, boolean bigger)
  {
      Font f = comp.getFont();

      int size = f.getSize();
      if (bigger) size++; else size--;
      // Wraps rather than clamps: 33 becomes 8 and 7 becomes 32.
      if (size > 32) size = 8;
      if (size < 8) size = 32;

      comp.setFont(new Font(f.getName(), f.getStyle(), size));
  }
 
    /**
     * Waits up to 100 ms for the pixels of an image to be loaded.
     * <P>
     * @param comp Component to load image on
     * @param image the image to load
     */
    public static void waitForImage(Component comp, Image image)
    {
        MediaTracker tracker = new MediaTracker(comp);
     
        try {
     	   // Interruptions are ignored and the image may still be incomplete after 100 ms; callers
     	   // must check the size.
     	   tracker.addImage(image, 0);
     	   tracker.waitForID(0, 100L);
        }
        catch(InterruptedException x) {}
    }

    /*
     * Tiles the image over the whole component.
     */
    public static void wallPaper(Component comp, Graphics g, Image image)
    {
        Dimension compsize = comp.getSize();

        waitForImage(comp, image);
        int patchW = image.getWidth(comp);
        int patchH = image.getHeight(comp);

        // size still unknown; nothing to tile with
        if (patchW <= 0 || patchH <= 0) {
            return;
        }

        // Tiles start at the origin; the last row and column may extend past the component and are
        // clipped by the Graphics.
        for (int r = 0; r < compsize.width; r+=patchW) {
            for (int c = 0; c < compsize.height; c+=patchH) {
                g.drawImage(image, r, c, comp);
            }
        }
    }
    /**
     * Scales the image to exactly fill the component, ignoring aspect ratio.
     */
    public static void stretchImage(Component comp, Graphics g, Image image)
    {
        Dimension sz = comp.getSize();

        waitForImage(comp, image);

        g.drawImage(image, 0, 0, sz.width, sz.height, comp);
    }

   /**
    * Sets mouse cursor over the specified component.
    * @param cursor Cursor type
    * @param component component to set the cursor on
    */
    public static void setCursor(int cursor, Component component)
    {
        component.setCursor(Cursor.getPredefinedCursor(cursor));
    }
   
    /**
     * Paints a line-segmented (dashed) focus rectangle.
     * @param g Graphics to paint on
     * @param x x postion
     * @param y y position
     * @param width width
     * @param height height
     */
    public static void paintFocusRectangle(Graphics g, int x, int y, int width, int height)
    {
        // Draws 2 pixel dashes every 3 pixels along top and bottom; the final pixel gets a single
        // dot so it does not run past the width.
        for (int i = 0; i < width; i += 3) {
            int w = ((i == (width-1)) ? 0 : 1);
            g.drawLine(x + i, y, x + i + w, y);
            g.drawLine(x + i, y + height - 1, x + i + w, y + height - 1);
        }
        for (int i = 0; i < height; i += 3) {
            int h = ((i == (height-1)) ? 0 : 1);
            g.drawLine(x, y + i, x, y + i + h);
            g.drawLine(x + width - 1, y + i, x + width - 1, y + i + h);
        }
    }

   /**
    * Checks the specified event to see if it was a selection key event.
    * Shift always counts; on Windows the Ctrl key is used, Linux and OSx use the 'Meta' key.
    * @param evt the event to check
    * @return <code>true</code> if the event is a selection key event, <code>false</code> if not.
    */
    public static boolean isEventSelectionMode(InputEvent evt)
    {
        if (evt.isShiftDown() || (Util.isWindows() && evt.isControlDown()) || 
            ((Util.isOSx() || Util.isLinux()) && evt.isMetaDown())) 
            return true;
        return false;
    }

   /**
    * Checks for platform specific selection event.
    * On Windows the Ctrl key is used, Linux and OSx use the 'Meta' key.
    */
    public static boolean isPlatformSelectionEvent(InputEvent evt)
    {
        if ((Util.isWindows() && evt.isControlDown()) ||
            ((Util.isOSx() || Util.isLinux()) && evt.isMetaDown())) 
            return true;
        return false;
    }

  /**
   * Tests whether the screen is at or below the minimum resolution given by
   * <code>Gui.MIN_RESOLUTION_WIDTH</code> and <code>Gui.MIN_RESOLUTION_HEIGHT</code>.
   * @return <code>true</code> if screen width or height is at or below the minimum
   */
  public static boolean isMinimumResolution()
  {
      Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
      
      // Threshold is inclusive: exactly 1024x768 counts as minimum resolution.
      if (d.getWidth()  <= Gui.MIN_RESOLUTION_WIDTH || 
          d.getHeight() <= Gui.MIN_RESOLUTION_HEIGHT) {
          return true;
      }
      return false;
  }


  /**
   * Determine size based on the frame size and percentage to be checked of size.
   * For example calling this method with '<code>sizeToPercentage(frame, 0.85)</code>' would return
   * a size of 85% of the frame.
   */  
  public static Dimension sizeToPercentage(Frame frame, double percentOfSize)
  {
      return calcSizeForPercent(frame.getSize(), percentOfSize);
  }
  
  /**
   * Determine size based on screenSize and percentage to be checked of size.
   * For example calling this method with '<code>sizeToPercentage(0.85)</code>' would return
   * a size of 85% of the current screen.
   */
  public static Dimension sizeToPercentage(double percentOfSize)
  {
      Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
      
      // Only when both width and height are below the minimum is the full screen size returned
      // without scaling.
      if (d.getWidth()  < Gui.MIN_RESOLUTION_WIDTH && 
          d.getHeight() < Gui.MIN_RESOLUTION_HEIGHT) {
          return d;
      } else {
    	  return calcSizeForPercent(d, percentOfSize);
      }
  }

  /**
   * Determine size based on the frame size and percentage to be checked of size.
   * For example calling this method with '<code>sizeToPercentage(frame, 0.85, 0.85)</code>'
   * would return
   * a size of 85% of the frame.
   */  
  public static Dimension sizeToPercentage(Frame frame, double percentOfWidth, double percentOfHeight)
  {
      return calcSizeForPercent(frame.getSize(), percentOfWidth, percentOfHeight);
  }
  
  /**
   * Determine size based on screenSize and percentage to be checked of size.
   * For example calling this method with '<code>sizeToPercentage(0.85, 0.85)</code>'
   * would return
   * a size of 85% of the current screen.
   */  
  public static Dimension sizeToPercentage(double percentOfWidth, double percentOfHeight)
  {
      Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
      
      if (d.getWidth()  < Gui.MIN_RESOLUTION_WIDTH && 
          d.getHeight() < Gui.MIN_RESOLUTION_HEIGHT) {
          return d;
      } else {
          return calcSizeForPercent(d, percentOfWidth, percentOfHeight);
      }
  }
  
  /**
   * Sizes a window to a fixed pecentage of width and heigth.
   * 
   * @param startSize the initial target size
   * @param percentOfSize the percentage (0-1 or 1-100) to resize window
   * @return recalculated dimensions
   */
  private static Dimension calcSizeForPercent(Dimension startSize, double percentOfSize)
  { 
     double height = startSize.getHeight();
     double width = startSize.getWidth();
     
     percentOfSize = checkRange(percentOfSize);
     return new Dimension((int) (width*percentOfSize), (int) (height*percentOfSize));
  }
  
  /**
   * Sizes window based on different percentage levels for the width and height targets
   * @param startSize dimension basis
   * @param percentOfWidth percentage of width basis must be 0-1 or 0-100
   * @param percentOfHeight percentage of height basis must be 0-1 or 0-100
   */
  private static Dimension calcSizeForPercent(Dimension startSize, double percentOfWidth, double percentOfHeight)
  {
     double height = startSize.getHeight();
     double width = startSize.getWidth();
     
     percentOfWidth = checkRange(percentOfWidth);
     percentOfHeight = checkRange(percentOfHeight);
  
     return new Dimension((int) (width*percentOfWidth), (int) (height*percentOfHeight));
  }
  
  /**
   * Takes in a percentage value and adjusts it to a fraction. Values
   * above 2 are taken as being on a 0-100 scale and divided by 100.
   * 
   * @param range
   *          input value
   * @return adjusted value
   */
  private static double checkRange(double range)
  {
     // Values up to 2 are already fractions, so 1.5 means 150% while 85 means 0.85; a value
     // between 2 and 100 like 3 becomes 0.03.
     if (range <= 2) return range;
     else return range / 100.0;
  }
  
}
