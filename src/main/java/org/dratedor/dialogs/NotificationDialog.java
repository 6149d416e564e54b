package org.dratedor.dialogs;

import java.awt.Checkbox;
import java.awt.Component;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.event.ActionEvent;

import org.dratedor.gui.Gui;
import org.dratedor.gui.PBMTextArea;
import org.dratedor.util.AccountSettings;
import org.dratedor.util.Profile;
import org.dratedor.util.SystemSettings;

/**
 * Message dialog that the user can ask never to show again for a given key; the choice is stored
 * in the system or account profile.
 */
public final class NotificationDialog extends StandardDialog
{  private PBMTextArea message;

   private Checkbox hideNextTime;

   private boolean skipDialog;

   public NotificationDialog(Component component, String notificationKey, String text)
   { this(Gui.getFrame(component), notificationKey, null, text, false);
   } // end constructor

   public NotificationDialog(Frame parent, String notificationKey, String text)
   { this(parent, notificationKey, null, text, false);
   } // end constructor

   public NotificationDialog(Frame parent, String notificationKey, String title, String text)
   { this(parent, notificationKey, title, text, false);
   } // end constructor

   /**
    * Constructor for the NotificationDialog with a specific title.
    */
   public NotificationDialog(Frame parent, String notificationKey, String title, String text, boolean accountSpecific)
   { super(parent, (title == null) ? "Message Window" : title, true);

     // Account specific notifications are stored in the account settings
     Profile profile = SystemSettings.getInstance();
     if (accountSpecific)
       profile = AccountSettings.getCurrentInstance();
     // When the stored flag is set, nothing is built or shown, and the constructor returns at
     // once.
     skipDialog = profile.readBool("Notifications", notificationKey, false);
     if (!skipDialog)
     { createButtons(1);
       message.setText(text);
       Gui.centerDialog(this, parent);
       // show() blocks because the dialog is modal, so the checkbox is read only after the user
       // has closed it.
       show();
       if (hideNextTime.getState())
       { profile.writeBool("Notifications", notificationKey, true);
         profile.save();
       } // end if we need to hide this dialog
     } // end if we should be showing this dialog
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
   { hideNextTime = new Checkbox(rm.getString("dont.show"), false);
     message = new PBMTextArea("", 7, 50, TextArea.SCROLLBARS_VERTICAL_ONLY)
     { @Override
       public boolean isFocusTraversable()
       { return false;
       } // end isFocusTraversable
      };

     message.addKeyListener(this);
     message.setEditable(false);
     GridBagLayout grid = new GridBagLayout();
     upperPanel.setLayout(grid);
     GridBagConstraints con = new GridBagConstraints();
     con.insets = new Insets(8,2,8,2);
     con.ipady = 10;
     con.anchor = GridBagConstraints.NORTHWEST;
     con.fill = GridBagConstraints.NONE;
     grid.setConstraints(hideNextTime, con);
     // The same constraints object is reused, with only gridy changed, to put the message below
     // the checkbox.
     con.gridy = 1;
     grid.setConstraints(message, con);
     upperPanel.add(hideNextTime);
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
} // end class NotificationDialog
