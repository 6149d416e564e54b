package org.dratedor.dialogs;

import dalviro.mailer.AccountIndex;
import dalviro.mailer.jstreet;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.io.File;

import org.dratedor.gui.Gui;
import org.dratedor.gui.PBMTextField;

/**
 * Dialog that asks for a new account name and creates its directory. At startup it explains that
 * no default account exists and offers Exit instead of Cancel.
 */
public class NewAccount extends StandardDialog
{  private boolean startup;
   private String account;
   private File CurrentDirectory;
   private AccountIndex accountIndex;
   private TextField accountField;
  
   public NewAccount(Frame parent, boolean start, AccountIndex accountIndex, String dir)
   { super(true, parent);
     startup = start;
     CurrentDirectory = new File(dir);
     this.accountIndex = accountIndex;
     account = "";
     setupDialog(rm.getString("create.new.account"), true);
     pack();
     Gui.centerDialog(this, parent);
   } // end constructor
  
   public NewAccount(Frame parent, AccountIndex accountIndex, String dir)
   { this(parent, false, accountIndex, dir);
   } // end constructor

   /**
    * Setup the dialog.
    */
   @Override
   protected void setupDialog(Panel upperPanel)
   { Label label = null;

     // Create the grid bag layout
     GridBagLayout upperLayout = new GridBagLayout();
     GridBagConstraints constraints = new GridBagConstraints();
     upperPanel.setLayout(upperLayout);

     // Create the Account label and text field
     constraints.weightx = 1.0;
     constraints.insets.top = 7;
     // When not at startup, the bottom inset gives the buttons space, because no explanation
     // labels follow.
     if (!startup)
       constraints.insets.bottom = 10;
     label = new Label(rm.getString("account.name"), Label.RIGHT);
     upperPanel.add(label);
     upperLayout.setConstraints(label, constraints);
     accountField = new PBMTextField();
     accountField.addKeyListener(this);
     accountField.setColumns(40);
     upperPanel.add(accountField);
     constraints.gridwidth = GridBagConstraints.REMAINDER;
     upperLayout.setConstraints(accountField, constraints);
     constraints.insets.top = 0;
     constraints.insets.bottom = 0;

     // At startup explain that there is no default account
     if (startup)
     { label = new Label(rm.getString("no.default.account"), Label.LEFT);
       upperPanel.add(label);
       constraints.insets.top = 7;
       constraints.gridy = 1;
       upperLayout.setConstraints(label, constraints);
       constraints.insets.top = 0;
       label = new Label(rm.getString("enter.account.name"), Label.LEFT);
       upperPanel.add(label);
       constraints.gridy = 2;
       constraints.insets.bottom = 7;
       upperLayout.setConstraints(label, constraints);
       constraints.insets.bottom = 0;
       // Resets the constraints to relative placement after the explicit rows 1 and 2.
       constraints.gridx = -1;
       constraints.gridy = -1;
       createButtons(17);
     } // end if startup
     else
       createButtons(9);
   } // end setupDialog

   /**
    * At startup the dialog has an Exit button instead of Cancel, so the state to check depends on
    * which mode it is in.
    */
   public final boolean cancelled()
   { if (startup)
       return isExit();
     else
       return isCanceled();
   } // end cancelled

   /**
    * actionPerformed() - This method handles button events such as OK
    * and Cancel.
    */
   @Override
   public void actionPerformed(ActionEvent e)
   { super.actionPerformed(e);
     if (isOK())
     { boolean done = false;  // Are we done getting the account name or not
       Frame frame = getFrame();
       account = accountField.getText().trim(); // Get the account name
       if (account.length() == 0)
       { new OKDialog(frame, rm.getString("enter.account"));
         accountField.requestFocus();
       } // end if nothing typed in
       else if (account.length() >= 2 && (account.charAt(1) == ':'
         || account.indexOf(File.separator) >= 0))
       { // Check to see if this is a pure file path or if it is
         // actually a name which includes path info.
         if (!accountIndex.exists(account))
         { File file = new File(account);

           // If the account directory does not exist, create it
           if (file.isDirectory())
             done = true;  // All done
           else
           { YesNoDialog msgbox = new YesNoDialog(
               frame, rm.getString("account.not.exist"));
             if (msgbox.isYes())
             { if (file.mkdir())
                 done = true;
               else
                 new OKDialog(frame, rm.getString("account.cannot.create"));
             } // end if we should create the account
             else
               accountField.requestFocus();  // Have another try
           } // end else directory does not exist
         } // end if not found
         else
         { new OKDialog(frame,
              rm.getString("account.exists.profile") +
              jstreet.PROFILENAME + "].");
           accountField.requestFocus();
         } // end if we previously have this account in use
       } // end else if they specified a full name
       else if (startup)
         done = true;
       else if (!accountIndex.exists(account))
       { File file = new File(
           CurrentDirectory.getAbsolutePath() + File.separator, account);
         // An existing directory is accepted as it is; otherwise the code tries to create it, and
         // only a failure keeps the dialog open.
         if (file.isDirectory() || file.mkdir())
           done = true;
         else
         { new OKDialog(frame, rm.getString("account.cannot.create"));
           accountField.requestFocus();
         } // end if the account cannot be created
       } // end if the account does not exist
       else
       { new OKDialog(frame, rm.getString("account.exists"));
         accountField.requestFocus();
       } // end else if the account already exists

       // Were we successful?
       if (done)
         dispose();
     } // end if OK clicked

     // Were we canceled?
     if (isCanceled() || isExit())
       dispose();
   } // end actionPerformed

   /**
    * getAccount() - This method returns the account name
    * of the requested account.
    */
   public String getAccount()
   { return account;
   } // end getAccount
} // end class NewAccount
