/*
 * Label that shows whether automatic mail retrieval is running by swapping the foreground and
 * background of color set 2, and toggles retrieval on a double-click. The two state methods first
 * store the chosen pair in currentBackground and currentForeground and then call setBackground and
 * setForeground. Those overrides ignore their argument and apply the stored colors, falling back
 * to set 2 while none are stored. fontColorChanged reloads the tooltip's colors and font from set
 * 14 and reapplies the state by asking the shared jstreet instance.
 */
package org.dratedor.gui;

import dalviro.mailer.jstreet;

import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import org.dratedor.font.ColorPair;
import org.dratedor.font.FontManager;
import org.dratedor.util.ResourceManager;

/**
* Provides an indicator showing whether autoretrieval is active.
*/
public class LastOnline extends ToolTipLabel {
   /**
    * Kept so the anonymous listener can compare the event source against this label.
    */
   private LastOnline ourself = this;
   private Color currentBackground, currentForeground;

   public LastOnline(String text, int alignment) {
      super(text, alignment);

      // configure tool tip
      getToolTip().setToolTip(jstreet.getInstance(), ResourceManager.current().getString("looked.in.box"));

      // add double click handler
      addMouseListener(new MouseAdapter() {
         private boolean doubleClicked; 

         public void mousePressed(MouseEvent e) {
            if (e.getSource() == ourself && e.getClickCount() > 1) {
               // Remembers a multi-click press, so mouseReleased toggles when either the press or
               // the release reports more than one click; any single press clears it.
               doubleClicked = true;
            } else {
               doubleClicked = false;
            }
         }

         public void mouseReleased(MouseEvent e) {
            if (e.getSource() == ourself) {
               if (e.getClickCount() > 1 || doubleClicked) {
                  jstreet.getInstance().toggleAutoRetrieve();
               }
            }
         }
      });

   }
   
   public final void autoRetrieveActive() {
      ColorPair pair = FontManager.getInstance().getColors(2);
      currentBackground = pair.getBackground();
      currentForeground = pair.getForeground();
      setBackground(currentBackground);
      setForeground(currentForeground);
   }
   
   public final void autoRetrieveInactive() {
      ColorPair pair = FontManager.getInstance().getColors(2);
      // The inactive look is set 2 with its foreground and background swapped.
      currentBackground = pair.getForeground();
      currentForeground = pair.getBackground();
      setBackground(currentBackground);
      setForeground(currentForeground);
   }
   

   public void fontColorChanged() {
      FontManager fontManager = FontManager.getInstance();
      getToolTip().setBubbleHelpBackgroundColor(fontManager.getColors(14).getBackground());
      getToolTip().setBubbleHelpForegroundColor(fontManager.getColors(14).getForeground());
      getToolTip().setBubbleHelpFont(fontManager.getFont(14));

      // Starts from the inactive look. When a popper exists, only its state decides, and the
      // auto-refresh check runs only when there is no popper.
      autoRetrieveInactive();
      if (jstreet.getInstance().getPopper() != null){
         if (jstreet.getInstance().getPopper().isPopperActive()){
            autoRetrieveActive();
         }
      }else{
         if (jstreet.getInstance().getAutoRefresh() != null &&
         jstreet.getInstance().getAutoRefresh().isActive()) {
            autoRetrieveActive();
         }
      }
   }
   
   public void setBackground(java.awt.Color c) {
      if (currentBackground != null) {
         super.setBackground(currentBackground);
      } else {
         super.setBackground(FontManager.getInstance().getColors(2).getBackground());
      }
   }
 
   public void setForeground(java.awt.Color c) {
      if (currentForeground != null) {
         super.setForeground(currentForeground);
      } else {
         super.setForeground(FontManager.getInstance().getColors(2).getForeground());
      }
   }
}
