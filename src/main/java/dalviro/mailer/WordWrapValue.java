package dalviro.mailer;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;

import org.dratedor.dialogs.OKDialog;
import org.dratedor.dialogs.StandardDialog;
import org.dratedor.gui.Gui;
import org.dratedor.gui.TextFieldInt;

/**
 * Modal dialog that asks for the column at which text is wrapped. The caller shows it and then
 * reads getValue(), which keeps the value it was given unless OK was pressed.
 */
public class WordWrapValue extends StandardDialog
{  private TextFieldInt field;
   private int value;

   public WordWrapValue(Frame parent, int value)
   { super(true, parent);
     // Set before the dialog is built, because setupDialog fills the field from it.
     this.value = value;
     setupDialog(rm.getString("word.wrap.value"), true);
     Gui.centerDialog(this, parent);
   } // end constructor

   @Override
   protected void setupDialog(Panel upperPanel)
   { upperPanel.setLayout(new BorderLayout(6, 0));
     upperPanel.add(new Label(rm.getString("word.wrap.column")), BorderLayout.WEST);
     field = new TextFieldInt(value, 4);
     field.addKeyListener(this);
     upperPanel.add(field, BorderLayout.CENTER);
     createButtons(9);
   } // end setupDialog

   @Override
   public void setInitialFocus()
   { field.requestFocus();
     field.selectAll();
   } // end setInitialFocus

   /**
    * OK takes a column of 1 or more; another number keeps the dialog open.
    */
   @Override
   public void actionPerformed(ActionEvent e)
   { super.actionPerformed(e);
     if (isOK())
     { int column = field.getInt();
       // Zero and negative columns are refused. value keeps its old number and the dialog stays
       // open for another try.
       if (column < 1)
       { new OKDialog(getFrame(), rm.getString("word.wrap.invalid"));
         field.requestFocus();
         return;
       } // end if not a column
       // Only an accepted OK reaches this line; Cancel or closing leaves the value given to the
       // constructor.
       value = column;
     } // end if OK
     dispose();
   } // end actionPerformed

   public int getValue()
   { return value;
   } // end getValue
} // end class WordWrapValue
