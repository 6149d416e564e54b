package org.dratedor.dialogs;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;

import org.dratedor.gui.Gui;
import org.dratedor.util.zip.ZipObserver;

/**
 * Modeless window shown while the automatic backup runs at exit. It shows the file being
 * zipped; Cancel asks the backup to stop.
 */
public class BackupRunningDialog extends StandardDialog
{  private ZipObserver observer;
   private Label status;

   public BackupRunningDialog(Frame parent, ZipObserver observer)
   { super(parent, rm.getString("backup.running"), false);
     this.observer = observer;
     Gui.centerDialog(this, parent);
     // Modeless, so show returns at once and the backup runs on while the window is up.
     show();
   } // end constructor

   @Override
   protected void setupDialog(Panel upperPanel)
   { upperPanel.setLayout(new BorderLayout());
     // The blanks give the status line its width before the first file name arrives.
     status = new Label("                                                            ");
     upperPanel.add(status, BorderLayout.CENTER);
     createButtons(8);
   } // end setupDialog

   /**
    * Shows the current file or a message.
    */
   public void setStatus(String text)
   { status.setText(text);
   } // end setStatus

   /**
    * Called when the backup can no longer be cancelled.
    */
   public void disableCancel()
   { buttonList[3].setEnabled(false);
   } // end disableCancel

   @Override
   public void actionPerformed(ActionEvent e)
   { super.actionPerformed(e);
     // Because of the enabled check, cancelOperation is called at most once, and never after
     // disableCancel.
     if (isCanceled() && buttonList[3].isEnabled())
     { observer.cancelOperation();
       buttonList[3].setEnabled(false);
     } // end if cancelled
   } // end actionPerformed
} // end class BackupRunningDialog
