package dalviro.mailer;

import java.awt.Button;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.dratedor.MailerFrame;
import org.dratedor.gui.Gui;
import org.dratedor.gui.PBMDialog;
import org.dratedor.util.AccountSettings;
import org.dratedor.util.ResourceManager;

/**
 * A modal dialog that trims the action log and the trash folder on a low-priority background
 * thread. The thread is started once the window opens and the dialog closes itself when the work
 * is done.
 */
public class MaintainTrash
extends PBMDialog
implements KeyListener
  ,ActionListener
  ,WindowListener
  ,Runnable
{
   static private Logger log = Logger.getLogger(MaintainTrash.class.getName());
   static final private ResourceManager rm = ResourceManager.current();

   private MailerFrame parent;
   private FolderItem folder;
   private Button cancelButton;
   private Label text;
   private AccountSettings profile;

   public Thread mthread;
   private boolean keyPressed ;

   /**
    *  Construct the dialog and display it. The cleanup work is started
    *  once the window has opened.
    */
   public MaintainTrash(MailerFrame parent)
   {
      super(parent,true);
      setTitle(rm.getString("maintain.account"));

      this.parent = parent;
      profile = AccountSettings.getCurrentInstance();

      initDialog();
      addWindowListener(this);
      try
      {
         // A modal show() blocks here until the dialog is disposed, so the cleanup runs while the
         // constructor waits.
         show();
      }
      catch (NullPointerException e)
      {
         log.error("Null Pointer showing the maintain trash dialog " + e, e);
      }
   }

   /**
    *  Initialze this with some text and a cancel button.
    */
   private void initDialog ()
   {
      GridBagLayout grid = new GridBagLayout();
      int rowHeights []= new int [] {5, 20, 5};    // Height of rows
      int colWidths [] = new int [] {5, 200, 5};   // Width of columns

      double rowWeight [] = new double [] {0.0, 0.0, 0.0, 0.0, 0.0, 0.0 ,0.0, 0.0, 0.0};
      double colWeight [] = new double [] {0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0};

      grid.rowHeights = rowHeights;
      grid.columnWidths = colWidths;
      grid.rowWeights = rowWeight;
      grid.columnWeights = colWeight;
      GridBagConstraints con = new GridBagConstraints();

      text = new Label(rm.getString("processing"), Label.CENTER);
      add(text);

      jstreet.reset(con);
      con.gridx = 1 ;
      con.gridy = 1 ;
      grid.setConstraints(text, con);

      /*
       * Add the cancel button
       */
      cancelButton = new Button (rm.getString("cancel"));
      cancelButton.addActionListener (this);
      cancelButton.addKeyListener(this);

      // The layout is set after the label's constraints are registered. The cancel button gets
      // listeners but is never added to the dialog.
      setLayout(grid);

      pack();
      setResizable(false);
      Gui.centerDialog(this, parent);
   }

   /**
    * Handle when a key is pressed
    */
   @Override
   public void keyPressed(KeyEvent keyevent)
   {
      keyPressed = true;
   }

   /**
    * Handle when a key is released
    */
   @Override
   public void keyReleased(KeyEvent e)
   {
      // Enter acts as a button press only when the press was seen by this component, so a release
      // carried over from another window is ignored.
      if (keyPressed && e.getKeyCode() == KeyEvent.VK_ENTER)
      {
         Object evt = e.getSource();
         ActionEvent ae = new ActionEvent(evt, ActionEvent.ACTION_PERFORMED, "" );
         actionPerformed(ae);
      }
      keyPressed = false;
   }

   /**
    * Handle when a key is typed.
    */
   @Override
   public void keyTyped(KeyEvent keyevent)
   {
   }

   /**
    *
    * Action occurred
    */
   @Override
   public void actionPerformed (ActionEvent e)
   {
      if (e.getSource () == cancelButton)
      {
         if (mthread != null)
         {
            // Thread.stop() can halt the cleanup at any point, including between deleting the old
            // log and renaming the new one.
            mthread.stop();
         }
         close();
      }
   }

   /**
    * Handle window events. Only handle when a window is closing.
    */
   @Override
   public void processWindowEvent (WindowEvent evt)
   {
      if (evt.getID () == WindowEvent.WINDOW_CLOSING)
      {
         close ();
      }
      else
      {
         super.processWindowEvent(evt);
      }
   }

   /**
    * Close the window
    */
   public void close ()
   {
      try
      {
         dispose();
      }
      catch (NullPointerException e) {}
   }

   /**
    *  Do the actual work.
    */
   public void cleanup()
   {
      // The log is cleaned before the trash, and each step runs only when its profile flag is set.
      if (profile.isCleanLog() )
         cleanupLog();
      if (profile.isCleanTrashStyle())
         cleanupTrash();
   }

   /**
    *  Check the log file to see if it needs cleaning up. If so
    *  it shortens the file.
    */
   public void cleanupLog()
   {
      // max is the number of entries to keep; it also sizes the ring of offsets, so it must be at
      // least 1.
      int max = profile.getCleanLogMax();
      String logFile = jstreet.ACTION_LOG_FILE;
      File file = new File(jstreet.getAccountDir(), logFile);
      if (!file.exists())
         return;

      text.setText(rm.getString("clean.tranlog"));
      try
      {
         log.info("cleanupLog starting " + file);

         // Find out where we need to start copying from
         InputStream in = new BufferedInputStream(new FileInputStream (file),32768);
         int startOffset;
         try
         {
            // Record the offsets of the last entries, each starting after a blank line
            int offsets[] = new int[max];
            // Offsets form a ring of the last max entry starts, where an entry starts just after a
            // blank line ("\n\n"); slot is the newest recorded start. Once slot has wrapped, the
            // oldest start to keep is the next slot on.
            offsets[0] = 0;
            int slot=0, offset=0, prev=0;
            boolean wrapped = false;
            int ch = 0;

            while ((ch = in.read()) != -1)
            {
               if (ch == '\n' && prev == '\n')
               {
                  // wrapped becomes true once max blank lines have been seen, that is once the log
                  // holds more than max entries. A shorter log is left untouched.
                  if (++slot == max)
                  {
                     slot = 0;
                     wrapped = true;
                  }
                  offsets[slot] = offset+1;
               }
               prev = ch;
               offset++;
            }

            if (wrapped)
            {
               startOffset = offsets[(slot+1)%max];
            }
            else
            {
               // Log does not need maintaining, just get out
               log.info("cleanupLog no maintainance required");
               return;
            }
         }
         finally
         {
            in.close();
         }

         // Copy from startOffset into a new file
         File newLog = new File(jstreet.getAccountDir(),
                                logFile.substring(0, logFile.length()-3) + "NEW");

         RandomAccessFile raf = new RandomAccessFile(file, "r");
         // The whole tail is held in memory and the int cast limits this to logs under 2 GB.
         byte buf [] = new byte[(int)file.length()-startOffset];
         try
         {
            raf.seek(startOffset);
            raf.readFully(buf);
         }
         finally
         {
            raf.close();
         }

         OutputStream out = new FileOutputStream(newLog);
         try
         {
            out.write(buf);
         }
         finally
         {
            out.close();
         }

         // Replace the old log with the shortened one
         log.info("cleanupLog file delete OK: " + file.delete());
         boolean renamed = false;

         renamed = newLog.renameTo(file);
         if (false == renamed)
         {
            log.info("cleanupLog rename failed, retrying");
            try
            {
               // A single retry after 250 ms gives the file system a moment to release the deleted
               // file before renaming again.
               TimeUnit.MILLISECONDS.sleep(250);
            }
            catch (InterruptedException x)
            {
            }
            renamed = newLog.renameTo(file);
            if (false == renamed)
               log.error("cleanupLog rename failed twice");
            else
               log.info("cleanupLog rename now OK");
         }
         else
         {
            log.info("cleanupLog rename OK");
         }
      }
      catch (IOException x)
      {
         log.error("cleanupLog error " + x, x);
      }
   }

   /**
    * Check the trash file to see if it needs cleaning up. If so
    * it shortens the file.
    */
   public void cleanupTrash()
   {
      int max = profile.getCleanTrashMax();
      FolderItem folder = jstreet.folderlist.getTrashFolder();
      text.setText(rm.getString("clean.trash"));

      if (folder != null)
      {
         //  Tell the NoteList we are batching changes until our update
         //  is complete.

         parent.notelist.setBatched(true);

         FolderIndex index = folder.getFolderIndex();
         if (index.getMessageCount() > max)
         {
            // top is the surplus count. For example, with 120 messages and max=100, indexes 19
            // down to 0 are deleted.
            int top = index.getMessageCount() - max;
            // Delete the surplus messages, highest index first
            for (int i = top -1 ; i >= 0; i--)
            {
               index.getIndexItem(i).delete();
            }
            // The tree label counts the trash's unread messages.
            folder.setLabel();
         }

         parent.notelist.setBatched(false);
      }
   }

   @Override
   public void windowActivated(WindowEvent windowevent)   { }
   @Override
   public void windowClosed(WindowEvent windowevent)      { }
   @Override
   public void windowClosing(WindowEvent windowevent)     { }
   @Override
   public void windowDeactivated(WindowEvent windowevent) { }
   @Override
   public void windowDeiconified(WindowEvent windowevent)  { }
   @Override
   public void windowIconified(WindowEvent windowevent)    { }
   @Override
   public void windowOpened(WindowEvent e)
   {
      /*
       * Here the thread is created to do the cleanup.
       */
      mthread = new Thread(this,"MaintainTrash.windowOpened");
      // Minimum priority keeps the file work from starving the GUI thread.
      mthread.setPriority(Thread.MIN_PRIORITY);
      mthread.start();
   }

   /**
    * This is what run the background thread.
    */
   @Override
   public void run()
   {
      cleanup();
      // The thread reference is cleared before closing, so a late cancel does not stop a thread
      // that has already finished.
      mthread = null;
      close();
   }
}
