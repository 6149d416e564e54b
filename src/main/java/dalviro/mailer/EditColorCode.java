package dalviro.mailer;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;

import org.dratedor.dialogs.StandardDialog;
import org.dratedor.gui.Gui;
import org.dratedor.gui.PBMTextField;

/**
 * Modal dialog that edits the description of one colour code. The constructor shows it;
 * getReturn() is true after OK and toString() gives the edited description.
 */
public class EditColorCode extends StandardDialog
{  private PBMTextField field;
   private String description;
   private boolean ret_code;

   public EditColorCode(Frame frame, String description)
   { super(true, frame);
     this.description = description;
     setupDialog(rm.getString("edit.colorcode"), true);
     Gui.centerDialog(this, frame);
     // The dialog is modal, so the constructor returns only after it is closed; the caller then
     // reads getReturn() and toString().
     show();
   } // end constructor

   @Override
   protected void setupDialog(Panel upperPanel)
   { upperPanel.setLayout(new BorderLayout(6, 0));
     upperPanel.add(new Label(rm.getString("description")), BorderLayout.WEST);
     field = new PBMTextField(description, 30);
     field.addKeyListener(this);
     upperPanel.add(field, BorderLayout.CENTER);
     createButtons(9);
   } // end setupDialog

   @Override
   public void setInitialFocus()
   { field.requestFocus();
     // The whole text is selected, so typing replaces it.
     field.selectAll();
   } // end setInitialFocus

   @Override
   public void actionPerformed(ActionEvent e)
   { super.actionPerformed(e);
     if (isOK())
     { description = field.getText().trim();
       ret_code = true;
     } // end if OK
     // Every button closes the dialog.
     dispose();
   } // end actionPerformed

   /**
    * True when the description was changed with OK.
    */
   public boolean getReturn()
   { return ret_code;
   } // end getReturn

   /**
    * The edited description.
    */
   @Override
   public String toString()
   { return description;
   } // end toString
} // end class EditColorCode
