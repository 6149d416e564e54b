package dalviro.mailer;

import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Frame;
import java.awt.Panel;
import java.awt.event.ActionEvent;

import org.dratedor.dialogs.OKDialog;
import org.dratedor.dialogs.StandardDialog;
import org.dratedor.gui.Gui;
import org.dratedor.gui.PBMTextField;
import org.dratedor.util.StringUtil;

/**
 * Modal dialog that asks for the nickname of an address being imported into an address book.
 * It shows the address and its current nickname and accepts only a nickname the book does not
 * use yet. The constructor shows it; getReturn() is false when the user cancelled.
 */
public class GetNickname extends StandardDialog
{  private AddrBook addrbook;
   private Address addr;
   private PBMTextField field;
   /**
    * Starts empty, so getText() never returns null after a cancel.
    */
   private String text = "";
   private boolean ret_code;

   public GetNickname(Frame frame, AddrBook addrbook, Address addr)
   { super(true, frame);
     this.addrbook = addrbook;
     this.addr = addr;
     setupDialog(rm.getString("nickname"), true);
     Gui.centerDialog(this, frame);
     // The modal show blocks until dispose, so the results are ready when the constructor returns.
     show();
   } // end constructor

   @Override
   protected void setupDialog(Panel upperPanel)
   { upperPanel.setLayout(new GridLayout(0, 1, 0, 4));
     upperPanel.add(new Label(addr.fullname + " <" + addr.email + ">"));
     upperPanel.add(new Label(rm.getString("enter.nickname")));
     field = new PBMTextField(addr.nickname, 30);
     field.addKeyListener(this);
     upperPanel.add(field);
     createButtons(9);
   } // end setupDialog

   @Override
   public void setInitialFocus()
   { field.requestFocus();
     // Selected, so typing replaces the proposed nickname.
     field.selectAll();
   } // end setInitialFocus

   /**
    * OK takes a non-empty nickname (spaces removed) that is not yet in the book.
    */
   @Override
   public void actionPerformed(ActionEvent e)
   { super.actionPerformed(e);
     if (isOK())
     { String nick = StringUtil.removeSpaces(field.getText());
       // An empty or already used nickname keeps the dialog open for another try.
       if (nick.length() == 0 || addrbook.getAddressBook().checkNickname(nick))
       { new OKDialog(getFrame(), rm.getString(nick.length() == 0 ? "enter.nickname" : "nickname.not.unique"));
         field.requestFocus();
         return;
       } // end if not usable
       text = nick;
       ret_code = true;
     } // end if OK
     // Any other button closes the dialog with getReturn() false and getText() empty.
     dispose();
   } // end actionPerformed

   public boolean getReturn()
   { return ret_code;
   } // end getReturn

   /**
    * The nickname entered.
    */
   public String getText()
   { return text;
   } // end getText
} // end class GetNickname
