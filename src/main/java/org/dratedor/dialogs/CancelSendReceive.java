package org.dratedor.dialogs;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;

import org.dratedor.gui.Gui;

/**
 * Asks, while mail is both sent and received, which of the two transfers to stop: both, the
 * receiving or the sending. The dialog is modal and shown by the constructor.
 */
public class CancelSendReceive extends StandardDialog
{  private static final int BOTH = 0;
   /**
    * These values are the positions of the buttons in getUserButtons; the two must stay in the
    * same order.
    */
   private static final int RECEIVE = 1;
   private static final int SEND = 2;

   public CancelSendReceive(Frame parent)
   { super(parent, rm.getString("stop.mail.title"), true);
     Gui.centerDialog(this, parent);
     // Modal, so show returns only after the dialog is closed, and the cancel methods can be asked
     // as soon as construction ends.
     show();
   } // end constructor

   @Override
   protected String[] getUserButtons()
   { return new String[] {rm.getString("stop.both"), rm.getString("stop.receive"), rm.getString("stop.send")};
   } // end getUserButtons

   @Override
   protected void setupDialog(Panel upperPanel)
   { upperPanel.setLayout(new BorderLayout());
     upperPanel.add(new Label(rm.getString("stop.which")), BorderLayout.CENTER);
     createButtons(8);
   } // end setupDialog

   @Override
   public void setInitialFocus()
   { requestUserButtonFocus(BOTH);
   } // end setInitialFocus

   @Override
   public void actionPerformed(ActionEvent e)
   { super.actionPerformed(e);
     // Every action closes the dialog; the choice is read afterwards through getUserButtonClick.
     dispose();
   } // end actionPerformed

   public boolean cancelBoth()
   { return getUserButtonClick() == BOTH;
   } // end cancelBoth

   public boolean cancelReceive()
   { return getUserButtonClick() == RECEIVE;
   } // end cancelReceive

   public boolean cancelSend()
   { return getUserButtonClick() == SEND;
   } // end cancelSend
} // end class CancelSendReceive
