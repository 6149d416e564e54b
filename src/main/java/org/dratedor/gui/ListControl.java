/*
 * AWT list themed with color and font set 7 that adds type-ahead: a typed character selects the
 * next item whose first letter matches it regardless of case. The search starts after the item
 * last made visible and wraps around. Each constructor registers the same key listener and applies
 * the theme.
 */
package org.dratedor.gui;

import dalviro.mailer.jstreet;

import java.awt.AWTEvent;
import java.awt.List;
import java.awt.event.ItemEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import org.dratedor.font.ColorPair;
import org.dratedor.font.FontManager;

public class ListControl extends List {
   public ListControl() {
      super();
      
      addKeyListener(new KeyAdapter() {
         public void keyTyped(KeyEvent evt) {
            keyTypedHandler(evt);
         }
      });
      setFM();
   }
   
   public ListControl(int rows) {
      super(rows);
      addKeyListener(new KeyAdapter() {
         public void keyTyped(KeyEvent evt) {
            keyTypedHandler(evt);
         }
      });
      setFM();
   }

   public ListControl(int rows, boolean multipleMode) {
      super(rows, multipleMode);
      addKeyListener(new KeyAdapter() {
         public void keyTyped(KeyEvent evt) {
            keyTypedHandler(evt);
         }
      });
      setFM();
   }
   
   private void setFM() {
      FontManager fm = FontManager.getInstance();
      ColorPair fgbg = fm.getColors(7);
      setBackground(fgbg.getBackground());
      setForeground(fgbg.getForeground());
      setFont(fm.getFont(7, jstreet.profile));
   }
   
   /**
    * Exposes the protected processEvent so other code can push events through this list.
    */
   public void fireEvent(AWTEvent e) {
      super.processEvent(e);
   }
   
   private void keyTypedHandler(KeyEvent evt) {
      int size = getItemCount();
      if (size
            > 0) {
         int count = size;
         int currentIndex = getVisibleIndex();
         
         char c = evt.getKeyChar();
         c = Character.toUpperCase(c);
         boolean found = false;
         
         String s;
         // The search starts just after the last visible index and wraps. With 5 items and index 3
         // it checks 4, 0, 1, 2, 3, so count = size visits every item once and the current item is
         // matched only last.
         int i = (currentIndex + 1) % size;
         
         while (count-- > 0) {
            s = getItem(i);
            if (s.length() == 0) {
               // Empty items become a space so charAt(0) cannot throw.
               s = " ";
            }
            
            if (Character.toUpperCase(s.charAt(0)) == c) {
               makeVisible(i);
               select(i);
               evt.consume();
               found = true;
               break;
            }
            i = (i + 1) % size;
         }
         if (found) {
            // A programmatic select does not notify item listeners, so an event is raised here for
            // the new selection.
            processItemEvent(new ItemEvent(this, 1, getSelectedItem(), ItemEvent.SELECTED));
         }
      }
   }
   
   /** Replaces all list items with the given Strings */
   public void setItems(String[] items) {
      removeAll();
      for (int i = 0; i
            < items.length; i++) {
         add(items[i]);
      }
   }
}
