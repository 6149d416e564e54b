package org.dratedor.dialogs;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.event.ActionEvent;

import org.dratedor.gui.Gui;
import org.dratedor.gui.PBMTextArea;

/**
 * Modal dialog that shows a read-only message and closes on any button.
 */
public final class OKDialog extends StandardDialog
{  private PBMTextArea message;

   public OKDialog(Component component, String text)
   { this(Gui.getFrame(component), text, false);
   } // end constructor

   public OKDialog(Frame parent, String text)
   { this(parent, text, false);
   } // end constructor

   /**
    * Constructor for the OKDialog with a specific title.
    */
   public OKDialog(Frame parent, String title, String text)
   { super(parent, title, true);
     createButtons(1);
     message.setText(text);
     Gui.centerDialog(this, parent);
     show();
   } // end constructor

   /**
    * Constructor for the OKDialog with an optional Cancel button.
    */
   public OKDialog(Frame parent, String text, boolean useCancel)
   { super(parent, "Message Window", true);
     // Button code 9 adds Cancel next to OK; code 1 gives OK alone.
     if (useCancel)
       createButtons(9);
     else
       createButtons(1);
     message.setText(text);
     Gui.centerDialog(this, parent);
     show();
   } // end constructor

   /**
     * Ensure the dialog gets focus.
   **/
   @Override
   public void setInitialFocus()
   { requestButtonFocus(1);
   } // end setInitialFocus

   /**
    * Setup the dialog.
    */
   @Override
   protected void setupDialog(Panel upperPanel)
   { message = new PBMTextArea("", 7, 75, TextArea.SCROLLBARS_VERTICAL_ONLY)
     { @Override
       public boolean isFocusTraversable()
       { return false;
       } // end isFocusTraversable
      };
     // The message area cannot take focus through traversal, so its key listener lets keystrokes
     // reach the dialog's handling.
     message.addKeyListener(this);
     message.setEditable(false);
     upperPanel.setLayout(new BorderLayout());
     upperPanel.add(message);
   } // end setupDialog

   /**
    * actionPerformed() - This method handles button events such as OK
    * and Cancel.
    */
   @Override
   public void actionPerformed(ActionEvent e)
   { super.actionPerformed(e);
     dispose();
   } // end actionPerformed
} // end class OKDialog
