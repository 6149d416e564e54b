package org.dratedor.dialogs;

import dalviro.mailer.AccountIndex;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.Label;
import java.awt.List;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.io.File;

import org.apache.log4j.Logger;
import org.dratedor.gui.Gui;

/**
 * Modal dialog that lists the accounts of the account index and lets the user pick one, or
 * create a new one with "New...". With force (an account is required, as at startup) there is
 * no Cancel button. The caller shows the dialog and then reads isOK(), getAccount() and
 * isNewAccount().
 */
public class SelectAccount extends StandardDialog
{  private static Logger log = Logger.getLogger(SelectAccount.class.getName());

   private AccountIndex index;
   private String accountsDir;
   private boolean force;
   private List list;
   /**
    * Stays "" until an account is picked or created.
    */
   private String account = "";
   private boolean chosen;
   private boolean newAccount;

   /**
    * @param accountsDir the directory new accounts are created in (&lt;system dir&gt;/MailData)
    */
   public SelectAccount(Frame frame, AccountIndex index, File indexFile, String accountsDir, boolean force)
   { super(true, frame);
     this.index = index;
     this.accountsDir = accountsDir;
     this.force = force;
     setupDialog(rm.getString("select.account"), true);
     Gui.centerDialog(this, frame);
   } // end constructor

   @Override
   protected String[] getUserButtons()
   { return new String[] {rm.getString("new.account.dots")};
   } // end getUserButtons

   @Override
   protected void setupDialog(Panel upperPanel)
   { upperPanel.setLayout(new BorderLayout(0, 4));
     upperPanel.add(new Label(rm.getString("select.account.prompt")), BorderLayout.NORTH);
     list = new List(8);
     for (String name : index.getAccounts())
       list.add(name);
     if (list.getItemCount() > 0)
       list.select(0);
     list.addActionListener(this);
     list.addKeyListener(this);
     upperPanel.add(list, BorderLayout.CENTER);
     // With force only OK (mask 1) is added; otherwise OK and Cancel (1 + 8). New... comes from
     // getUserButtons() and is placed first in the row.
     createButtons(force ? 1 : 9);
     // With no accounts only New... can produce an account.
     buttonList[0].setEnabled(list.getItemCount() > 0);
   } // end setupDialog

   @Override
   public void setInitialFocus()
   { list.requestFocus();
   } // end setInitialFocus

   /**
    * OK or a double click picks the selected account; New... asks for a new account name.
    */
   @Override
   public void actionPerformed(ActionEvent e)
   { super.actionPerformed(e);
     // super.isOK() is used because isOK() is overridden here to mean "an account was chosen".
     if ((super.isOK() || e.getSource() == list) && list.getSelectedItem() != null)
     { account = list.getSelectedItem();
       chosen = true;
       dispose();
     } // end if an account was picked
     else if (getUserButtonClick() == 0 && e.getSource() != list && e.getSource() != this)
     { NewAccount dlg = new NewAccount(getFrame(), index, accountsDir);
       dlg.show();
       // If NewAccount is cancelled or the name is empty, this dialog stays open so another
       // account can be picked.
       if (!dlg.cancelled() && dlg.getAccount().length() > 0)
       { account = dlg.getAccount();
         chosen = true;
         // This tells the caller that the account was created here rather than picked.
         newAccount = true;
         if (log.isDebugEnabled())
           log.debug("New account " + account);
         dispose();
       } // end if an account was created
     } // end if new account
     else if (isCanceled() || isExit())
       dispose();
   } // end actionPerformed

   /**
    * True when an account was picked or created.
    */
   @Override
   public boolean isOK()
   { return chosen;
   } // end isOK

   public String getAccount()
   { return account;
   } // end getAccount

   public boolean isNewAccount()
   { return newAccount;
   } // end isNewAccount
} // end class SelectAccount
