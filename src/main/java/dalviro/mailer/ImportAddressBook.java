/*
 * Imports a tab- or comma-delimited text file into the address book, one record per line, under
 * the user's control. The constructor asks for a file and builds the dialog. setupScrollPanel
 * reads every line and turns the first record into one ImportColumn per field, where the user
 * picks what each field holds. The import buttons start run on a new thread. run calls
 * loadOneRecord to build an Address or AddressGroup from the shown values and jumpOneRecord to
 * show the next line. close sets the shared stop flag that run and loadOneRecord check. lines,
 * nextLine and currentRecord form the shared cursor over the file, so setupScrollPanel must run
 * before any jump or load.
 */
package dalviro.mailer;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.ScrollPane;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Vector;

import org.dratedor.dialogs.OKDialog;
import org.dratedor.dialogs.PersistentDialog;
import org.dratedor.dialogs.YesNoDialog;
import org.dratedor.gui.Gui;
import org.dratedor.gui.PBMDialog;
import org.dratedor.util.FileUtil;
import org.dratedor.util.ResourceManager;
import org.dratedor.util.StringUtil;

/**
 * ImportAddressBook class extends PBMDialog to implement an address book import
 * dialog. Has the following instance methods:
 * ImportAddressBook(Frame, AddrBook) creates an ImportAddressBook dialog
 * object, designating the parent frame and AddrBook object to reference.
 * setupScrollPanel(Panel) creates the 'import column' components and adds them
 * on the given panel.
 * keyPressed(KeyEvent) sets keyPressed to true.
 * keyReleased(KeyEvent) if enter key is pressed for this dialog an action event
 * is sent to the 'import-all' button, or to the 'close' button if it has focus.
 * keyTyped(KeyEvent) does nothing.
 * actionPerformed(ActionEvent) performs one of the following tasks: If event
 * source is 'import-all' button, create a thread to load all addresses.
 * If event source is 'import-one' button, create a thread to load one address.
 * If event source is 'skip-one' button, jump to one address without loading it
 * If event source is 'close' button, the dialog is closed; if an import is
 * running the user is first asked whether to stop it.
 * run() loads addresses into the Addressbook and closes the dialog when done.
 * processWindowEvent(WindowEvent) terminates the dialog.
 * setEnabled(boolean) sets enable state of the import dialog components.
 * close() stops all import processing and terminates the dialog.
 * jumpOneRecord(boolean) jumps to the next address to import and displays
 * the next address line in the import dialog.
 * loadNewRecord(String) loads a new address record into the dialog.
 * loadOneRecord() loads address record into the AddrBook (one at a time). Each
 * column is read and the column is mapped into the corresponding field type
 * and then inserted into the current Address object. If the import
 * 'prompt-on-blank' (checkSome) flag is set and the nickname value is blank
 * or already in use, the user is prompted for the nickname for this address.
 * parseRecord(String) will parse a record string into a vector of columns.
 */
public class ImportAddressBook extends PBMDialog implements ActionListener, KeyListener, Runnable
{
   // resource strings
   private static final ResourceManager rm = ResourceManager.current();

   // private constants
   private static final int CHECK_GEN  = 0;
   /**
    * Nickname modes that getNickname picks from the three radio buttons: CHECK_GEN generates a
    * nickname, CHECK_SOME prompts only for a blank or taken one, and CHECK_ALL prompts for every
    * address.
    */
   private static final int CHECK_SOME = 1;
   private static final int CHECK_ALL  = 2;

   // member variables
   private String[] lines;
   /**
    * Index into lines of the next line jumpOneRecord reads; it is -1 until setupScrollPanel finds
    * the first record, and then points one past that record.
    */
   private int nextLine;
   /**
    * Counts the fields of the first record and only ever grows, so a second setupScrollPanel call
    * would number its new columns after the old ones.
    */
   private int columns;   // number of columns in CSV fid
   /**
    * Non-blank lines from the first record on, shown as the total in the record label.
    */
   private int totalRecords;
   /**
    * 1-based number of the record now shown; jumpOneRecord raises it before showing the next
    * record.
    */
   private int currentRecord;
   private Checkbox checkGen;
   private Checkbox checkSome;
   private Checkbox checkPrompt;
   /**
    * Non-null while an import thread runs; close uses it to decide whether to ask before stopping.
    */
   public Thread   thread;
   public Frame    frame;
   public AddrBook addrbook;
   private File file;
   /**
    * ImportColumn objects in field order; element i receives field i of every record.
    */
   private Vector importVector;
   private Label  textLabel;         // shows current address line
   private DataInputStream fin;
   private Button okButton;
   private Button cancelButton;
   private Button skipButton;
   private Button oneButton;
   /**
    * Set by the button pressed: true makes run load every remaining record, false only the one
    * shown.
    */
   private boolean loadAll;
   /**
    * Set by close and checked by run before each record and by loadOneRecord, so an import ends
    * after the record in hand.
    */
   private boolean stop;

   // private constants
   private static final int MAXIMPORTITEMS = 17;

   /**
    * Column types. Each value equals the index of its entry in the choice that ImportColumn.addTo
    * builds, so ImportColumn.getType can be compared with these constants directly. The 17 entries
    * match MAXIMPORTITEMS, and reordering either list changes which field a column fills.
    */
   private static final int DONOTUSE = 0;
   private static final int EMAIL = 1;
   private static final int FAX = 2;
   private static final int FIRSTNAME = 3;
   private static final int FULLNAME = 4;
   private static final int GROUPMEMBER = 5;
   private static final int GROUPNAME = 6;
   private static final int GROUPNICKNAME = 7;
   private static final int LASTNAME = 8;
   private static final int NICKNAME = 9;
   private static final int NOTES = 10;
   private static final int COMPANY = 11;
   private static final int PERSONA = 12;
   private static final int ADDRESS = 13;
   private static final int SHORTLIST = 14;
   private static final int TELEPHONE = 15;
   private static final int TITLE = 16;

   /**
    * Set on key press and cleared on release, so keyReleased acts on Enter only when the press
    * also came to one of this dialog's buttons.
    */
   private boolean keyPressed;


//-----------------------------------------------------------------------------
// ImportAddressBook
//-----------------------------------------------------------------------------
   ImportAddressBook(Frame frame, AddrBook addrbook)
   {
      // The title starts plain and gains the file path only once an existing file is known. A null
      // or missing file leads straight to dispose, and the dialog is never shown.
      super(frame, false);
      this.setTitle(rm.getString("import.delimited.file"));
      this.currentRecord = 1;
      this.frame = frame;
      this.addrbook = addrbook;

      this.file = getFile(frame);

      if (file != null)
      {
         if (!file.exists())
         {
            file = null;
            new OKDialog(frame, rm.getString("file.notfound"));
         }
      }

      if (file != null)
      {
         // A small notice stays up while initDialog reads and parses the whole file, and it is
         // disposed whatever the result.
         Dialog d = new Dialog(frame, getTitle(), false);
         d.add("Center", new Label(rm.getString("analyze.addresses"), Label.CENTER));
         d.pack();
         Gui.centerDialog(d, frame);
         d.show();
         this.setTitle(getTitle() + " [" + file.getAbsolutePath() + "]");
         // initDialog reports whether the file held a record. Without one the dialog is disposed
         // instead of shown, after setupScrollPanel has already shown its message.
         boolean OK = initDialog();
         d.dispose();

         if (OK)
           this.show();
         else
           this.dispose();
      }
      else
        this.dispose();
   }


//-----------------------------------------------------------------------------
// getFile
//-----------------------------------------------------------------------------
   private File getFile(Frame frame)
   {
      return PersistentDialog.loadDialog("AddrImportDir", frame, rm.getString("load.delimited.file"));
   }


//-----------------------------------------------------------------------------
// initDialog
//-----------------------------------------------------------------------------
   private boolean initDialog()
   {
      boolean ret_code = true;
      this.setLayout(new BorderLayout(0, 0));
      Panel panel = new Panel();
      // No layout manager: ImportColumn places its labels and choice at absolute bounds, one
      // 50-pixel band per field, and the scroll pane lets the user reach every band.
      panel.setLayout(null);
      this.textLabel = new Label("");
      // The file is read and the columns are built first; that result is returned, though the rest
      // of the dialog is built either way.
      ret_code = setupScrollPanel(panel);
      ScrollPane pane = new ScrollPane();
      pane.add(panel);
      this.add("Center", pane);
      panel = new Panel();
      this.add("South", panel);
      GridBagLayout grid = new GridBagLayout();
      // Odd rows and columns hold content and even ones are 5-pixel gaps. Rows 1 to 3 carry the
      // record label and the radio buttons, and row 5 carries the four buttons in columns 1, 3, 5
      // and 7.
      int[] rowHeights    = {5, 20, 20, 20, 5, 20, 5};
      int[] columnWidths  = {5, 80, 5, 80, 5, 120, 5, 120, 5};
      double[] rowWeights = {0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0};
      double[] columnWeights = {0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0};
      grid.rowHeights    = rowHeights;
      grid.columnWidths  = columnWidths;
      grid.rowWeights    = rowWeights;
      grid.columnWeights = columnWeights;
      GridBagConstraints con = new GridBagConstraints();
      GridBagConstraints con2 = new GridBagConstraints();
      con2.anchor = GridBagConstraints.WEST;
      panel.add(textLabel);
      jstreet.reset(con);
      con.gridx = 1;
      con.gridy = 1;
      con.gridwidth = 3;
      grid.setConstraints(textLabel, con);
      // The three checkboxes share one group, so only one is set at a time; getNickname reads them
      // to choose its mode, and prompting for blank or taken nicknames is the starting choice.
      CheckboxGroup group = new CheckboxGroup();
      this.checkGen = new Checkbox(rm.getString("autoassign.nick"), false, group);
      panel.add(this.checkGen);
      con2.gridx = 5;
      con2.gridy = 1;
      con2.gridwidth = 4;
      grid.setConstraints(this.checkGen, con2);
      this.checkSome = new Checkbox(rm.getString("prompt.nickname"), true, group);
      panel.add(this.checkSome);
      con2.gridy = 2;
      grid.setConstraints(this.checkSome, con2);
      this.checkPrompt = new Checkbox(rm.getString("prompt.allnick"), false, group);
      panel.add(this.checkPrompt);
      con2.gridy = 3;
      grid.setConstraints(this.checkPrompt, con2);
      okButton = new Button(rm.getString("import.all"));
      okButton.addActionListener(this);
      // Each button also gets the key listener, so Enter on it reaches keyReleased.
      okButton.addKeyListener(this);
      panel.add(okButton);
      jstreet.reset(con);
      con.gridx = 1;
      con.gridy = 5;
      grid.setConstraints(okButton, con);
      cancelButton = new Button(rm.getString("close"));
      cancelButton.addActionListener(this);
      cancelButton.addKeyListener(this);
      panel.add(cancelButton);
      jstreet.reset(con);
      con.gridx = 3;
      con.gridy = 5;
      grid.setConstraints(cancelButton, con);
      oneButton = new Button(rm.getString("import.record"));
      oneButton.addActionListener(this);
      oneButton.addKeyListener(this);
      panel.add(oneButton);
      jstreet.reset(con);
      con.gridx = 5;
      con.gridy = 5;
      grid.setConstraints(oneButton, con);
      skipButton = new Button(rm.getString("skip.record"));
      skipButton.addActionListener(this);
      skipButton.addKeyListener(this);
      panel.add(skipButton);
      jstreet.reset(con);
      con.gridx = 7;
      con.gridy = 5;
      grid.setConstraints(skipButton, con);
      panel.setLayout(grid);
      pack();
      // The width comes from pack, but the height is fixed at 450 pixels whatever the number of
      // columns; the scroll pane covers the rest.
      setSize(this.getSize().width, 450);
      Gui.centerDialog(this, frame);
      // Window events must be enabled for processWindowEvent to see the close box.
      enableEvents(AWTEvent.WINDOW_EVENT_MASK);
      return ret_code;
   }


//-----------------------------------------------------------------------------
// setupScrollPanel
//-----------------------------------------------------------------------------
   public boolean setupScrollPanel(Panel panel)
   {
      boolean ret_code = false;
      String text;
      Vector vector;
      int cnt = 0;
      this.totalRecords = 0;
      this.lines = FileUtil.readLineFile(file);
      // -1 marks that no record has been found yet.
      nextLine = -1;

      if (lines.length > 0)
      {
         for (int i = 0; i < lines.length; i++)
         {
            text = lines[i];

            // Blank lines are skipped here and never counted.
            if (text.trim().length() > 0)
            {
               if (cnt == 0)
               {
                  if (text.substring(0, 1).equals(";"))
                    continue;
                  importVector = new Vector();
                  vector = parseRecord(text);

                  for (int v = 0; v < vector.size(); v++)
                  {
                     columns++;
                     ImportColumn col = new ImportColumn(columns, (String)vector.elementAt(v));
                     col.addTo(panel);
                     importVector.addElement(col);
                  }
               }

               // Every later non-blank line adds to totalRecords, whatever character it starts
               // with.
               cnt++;
               this.totalRecords++;
               // nextLine points just past the first record, because that record is already shown
               // as record 1.
               if (nextLine == -1) nextLine = i + 1;
            }
         }

         // cnt is still 0 when the file holds only blank lines and lines starting with ';'.
         if (cnt == 0)
           new OKDialog(addrbook, rm.getString("no.address.imported"));
         else
         {
            this.currentRecord = 1;
            // Shows record 1 of the total; the ']' appended here closes the bracket.
            textLabel.setText(rm.getString("record1.of") + totalRecords + "]");
            ret_code = true;
         }
      }
      else
        new OKDialog(addrbook, rm.getString("delimited.not.opened"));
      return ret_code;
   }


//-----------------------------------------------------------------------------
// keyPressed
//-----------------------------------------------------------------------------
   public void keyPressed(KeyEvent keyevent) { keyPressed = true; }

//-----------------------------------------------------------------------------
// keyReleased
//-----------------------------------------------------------------------------
   public void keyReleased(KeyEvent e)
   {
      // Enter from any button except Close is sent as Import All, including Enter from the
      // one-record and skip buttons; Enter from Close closes the dialog.
      if (keyPressed && e.getKeyCode() == KeyEvent.VK_ENTER)
      {
         Object  evt = this.okButton;
         if (e.getSource() == this.cancelButton) evt = this.cancelButton;
         ActionEvent ae = new ActionEvent(evt, ActionEvent.ACTION_PERFORMED, "");
         actionPerformed(ae);
      }

      keyPressed = false;
   }

//-----------------------------------------------------------------------------
// keyTyped
//-----------------------------------------------------------------------------
   public void keyTyped(KeyEvent keyevent) {}


//-----------------------------------------------------------------------------
// actionPerformed
//-----------------------------------------------------------------------------
   public void actionPerformed(ActionEvent e)
   {
      // Both import buttons run this object on a new thread, so the event thread stays free to
      // redraw and to take Close; run disables the other buttons while it works.
      if (e.getSource() == this.okButton)
      {
         loadAll = true;
         thread = new Thread(this, "ImportAddressBook.actionPerformed");
         thread.start();
      }
      else if (e.getSource() == oneButton)
      {
         loadAll = false;
         thread = new Thread(this, "ImportAddressBook.actionPerformed");
         thread.start();
      }
      else if (e.getSource() == skipButton)
      {
         // Skipping moves to the next record without loading the shown one, and shows the
         // end-of-file message when none is left; the declared IOException is ignored.
         try { jumpOneRecord(true); } catch (IOException e1) {}
      }
      else if (e.getSource() == cancelButton)
        close();
   }


//-----------------------------------------------------------------------------
// run
//-----------------------------------------------------------------------------
   public synchronized void run()
   {
      // Being synchronized, a second import thread waits until the first one ends. stop is reset
      // so each run starts with it cleared.
      stop = false;
      // Disabling the columns and import buttons keeps the field types fixed while records are
      // read; Close stays enabled.
      this.setEnabled(false);
      load:
      try
      {
         if (loadAll)
         {
            do
            {
               // A stop from close ends the loop before the next record. select(0) is called on
               // the address book, and the break skips to re-enabling the dialog.
               if (stop)
               {
                  addrbook.select(0);
                  break load;
               }
               // The result of loadOneRecord is not used here, so a cancelled nickname prompt
               // skips that address and the import goes on with the next record.
               loadOneRecord();
            }
            while (jumpOneRecord(false));

            // A finished import-all closes the dialog; thread is cleared first, so close does not
            // ask whether to stop an import that has ended. The close runs on the event thread,
            // because disposing waits for it and it needs this dialog's lock, held here.
            thread = null;
            java.awt.EventQueue.invokeLater(() -> close());
            return;
         }

         // In one-record mode the view advances only when the record was loaded. After a cancelled
         // prompt the same record stays shown for another try, and the end-of-file message appears
         // when it was the last.
         if (loadOneRecord()) jumpOneRecord(true);
      }
      catch (IOException e) {}

      this.setEnabled(true);
      thread = null;
   }


//-----------------------------------------------------------------------------
// processWindowEvent
//-----------------------------------------------------------------------------
   public void processWindowEvent(WindowEvent evt)
   {
      // Closing the window goes through close, so a running import is asked about first; other
      // window events are passed on.
      if (evt.getID() == WindowEvent.WINDOW_CLOSING)
      {
         this.close();
         return;
      }
      super.processWindowEvent(evt);
   }


//-----------------------------------------------------------------------------
// setEnabled
//-----------------------------------------------------------------------------
   public void setEnabled(boolean val)
   {
      // Overrides the dialog's own enabling: only the column widgets and the three import buttons
      // change, while Close and the nickname radio buttons stay active.
      for (int i = 0; i < importVector.size(); i++)
        ((ImportColumn)importVector.elementAt(i)).setEnabled(val);
      okButton.setEnabled(val);
      oneButton.setEnabled(val);
      skipButton.setEnabled(val);
   }


//-----------------------------------------------------------------------------
// closeInput
//-----------------------------------------------------------------------------
   private void closeInput()
   {
      try
      {
         if (fin != null)
         {
            fin.close();
            // Resetting to null makes a second close skip the stream.
            fin = null;
         }
      }
      catch (IOException e) {}
   }


//-----------------------------------------------------------------------------
// close
//-----------------------------------------------------------------------------
   public void close()
   {
      YesNoDialog msg;
      boolean go = true;

      // While a thread runs the user is asked first, and a 'no' leaves everything as it is so the
      // import continues.
      if (thread != null)
      {
         msg = new YesNoDialog(this, rm.getString("stop.import"));
         if (!msg.isYes()) go = false;
      }

      if (go)
      {
         // stop is set before hiding, so the import thread ends at its next check.
         stop = true;
         closeInput();
         setVisible(false);
         addrbook.toFront();
         addrbook.requestFocus();
         try { dispose(); } catch (NullPointerException e) {}
      }
   }


//-----------------------------------------------------------------------------
// jumpOneRecord
//-----------------------------------------------------------------------------
   public boolean jumpOneRecord(boolean prompt) throws IOException
   {
      String text;
      boolean ret_code = false;

      if (this.lines != null)
      {
         // Blank lines and lines starting with ';' are passed over. The first other line becomes
         // the shown record and true is returned. At the end nextLine stays at lines.length, so
         // later calls return false at once.
         while (nextLine < lines.length && !ret_code)
         {
            text = lines[nextLine++];

            if (text.trim().length() > 0 && text.charAt(0) != ';')
            {
               currentRecord++;
               loadNewRecord(text);
               return true;
            }
         }

         // display message at end of file
         if (prompt)
            new OKDialog(this, rm.getString("end.of.file"));
      }

      return false;
   }


//-----------------------------------------------------------------------------
// loadNewRecord
//-----------------------------------------------------------------------------
   private void loadNewRecord(String rec)
   {
      // Fields are matched to columns by position. A record with fewer fields blanks the extra
      // columns through setText(null), and fields beyond the column count are dropped. Example:
      // with 3 columns, 'Bob,Ray' leaves column 3 empty.
      Vector vector = parseRecord(rec);
      String text = "";
      ImportColumn col = null;

      for (int i = 0; i < importVector.size(); i++)
      {
         if (i < vector.size())
           text = (String)vector.elementAt(i);
         else
           text = null;
         col = (ImportColumn)importVector.elementAt(i);
         col.setText(text);
      }
      textLabel.setText(rm.getString("record.bracket") + currentRecord + rm.getString("of.bracketed") + totalRecords + "]");
   }


//-----------------------------------------------------------------------------
// loadOneRecord
//-----------------------------------------------------------------------------
   public boolean loadOneRecord()
   {
      // Returns false only when getNickname refuses the address, as with a cancelled prompt, or
      // when stop is set during it. Records with no used column, group records and stopped runs
      // all return true.
      boolean ret_code = true;

      if (!stop)
      {
         String text;
         AddressGroup group = null;
         Address addr = new Address();
         ImportColumn col = null;
         boolean go = false;

         for (int i = 0; i < importVector.size(); i++)
         {
            col  = (ImportColumn)importVector.elementAt(i);
            // go records whether any column is in use; with every column set to do-not-use,
            // nothing is added.
            if (col.getType() != DONOTUSE) go = true;
            text = col.getText();

            // Repeated types are joined. Full name, company, persona, e-mail, fax, phone and title
            // use a space; notes and postal address use a newline; nickname uses '_'. Example:
            // nickname columns 'ann' and 'lee' give 'ann_lee'. FIRSTNAME and LASTNAME have no case
            // here.
            switch (col.getType())
            {
               case DONOTUSE : break;

               case FULLNAME  : if (addr.fullname.length() > 0)
                                  addr.fullname += (" " + text);
                                else
                                  addr.fullname = text;
                                break;

               case COMPANY   : if (addr.org.length() > 0)
                                  addr.org += (" " + text);
                                else
                                  addr.org = text;
                                break;

               case NOTES     : if (addr.notes.length() > 0)
                                  addr.notes += ("\n" + text);
                                else
                                  addr.notes = text;
                                break;

               case PERSONA   : if (addr.persona.length() > 0)
                                  addr.persona += (" " + text);
                                else
                                  addr.persona = text;
                                break;

               case EMAIL     : if (addr.email.length() > 0)
                                  addr.email += (" " + text);
                                else
                                  addr.email = text;
                                break;

               case FAX       : if (addr.fax.length() > 0)
                                  addr.fax += (" " + text);
                                else
                                  addr.fax = text;
                                break;

               case TELEPHONE : if (addr.phone.length() > 0)
                                  addr.phone += (" " + text);
                                else
                                  addr.phone = text;
                                break;

               case TITLE     : if (addr.title.length() > 0)
                                  addr.title += (" " + text);
                                else
                                  addr.title = text;
                                break;

               case NICKNAME  : if (addr.nickname.length() > 0)
                                  addr.nickname += ("_" + text);
                                else
                                  addr.nickname = text;
                                break;

               case ADDRESS   : if (addr.postal.length() > 0)
                                  addr.postal += ("\n" + text);
                                else
                                  addr.postal = text;
                                break;

               // Only the exact text 'true' sets the flag. It goes to the group if a group column
               // came earlier in the row, and otherwise to the address, so column order decides.
               case SHORTLIST  : boolean b = text.equals("true");
                                 if (group != null)
                                   group.setShortlist(b);
                                 else
                                   addr.shortlist = b;
                                 break;

               // Any group column turns the record into a group, and the address built alongside
               // it is then not added.
               case GROUPNAME  : if (group == null)
                                   group = new AddressGroup();
                                 group.setName(text);
                                 break;

               case GROUPNICKNAME : if (group == null)
                                      group = new AddressGroup();
                                    group.setNickname(text);
                                    break;

               case GROUPMEMBER   : if (group == null)
                                      group = new AddressGroup();
                                    group.add(text);
                                    break;
            }
         }

         if (go && !stop)
         {
            // if full name was blank build it from the first and last name columns
            if (addr.fullname.length() == 0)
            {
               // The full name is built only when no full-name column gave text: first all
               // first-name columns in order, then all last-name columns, separated by spaces.
               // Example: First 'Ann' and Last 'Lee' give 'Ann Lee'.
               for (int i = 0; i < importVector.size(); i++)
               {
                  col = (ImportColumn)importVector.elementAt(i);
                  if (col.getType() == FIRSTNAME)
                  {
                     if (addr.fullname.length() > 0)
                        addr.fullname += (" " + col.getText());
                     else
                        addr.fullname = col.getText();
                  }
               }

               for (int i = 0; i < importVector.size(); i++)
               {
                  col = (ImportColumn)importVector.elementAt(i);
                  if (col.getType() == LASTNAME)
                  {
                     if (addr.fullname.length() > 0)
                        addr.fullname += (" " + col.getText());
                     else
                        addr.fullname = col.getText();
                  }
               }
            }

            if (group != null)
            {
               // A group without a nickname is dropped silently but still counts as loaded.
               if (group.getNickname().length() > 0)
                 addrbook.getAddressBook().addGroup(group);
            }
            else
            {
               // getNickname may show a prompt, and stop is checked again after it because Close
               // can be pressed while the prompt waits.
               if (   getNickname(addr)
                   && !stop)
               {
                  addrbook.addAddress(addr);
               }
               else
                 ret_code = false;
            }
         }
      }

      return ret_code;
   }


//-----------------------------------------------------------------------------
// getNickname
//-----------------------------------------------------------------------------
   private boolean getNickname(Address addr)
   {
      // Settles the final nickname for addr under the selected mode and returns false only when
      // the user cancels a prompt.
      boolean ret_code = true;
      int  check = 0;

      addr.nickname = StringUtil.removeSpaces(addr.nickname);

      // In generate mode a blank nickname is first made from the letters and digits of the full
      // name. Example: 'Ann Lee-Smith' gives 'AnnLeeSmith'.
      if (checkGen.getState())
      {
         if (   addr.nickname.length() == 0
             && addr.fullname.length() > 0)
         {
            StringBuffer sb = new StringBuffer(addr.fullname.length());
            char  c;
            for (int i = 0; i < addr.fullname.length(); i++)
            {
               c = addr.fullname.charAt(i);
               if (   !Character.isWhitespace(c)
                    && Character.isLetterOrDigit(c))
                 sb.append(c);
            }
            addr.nickname = sb.toString();
         }
         check = CHECK_GEN;
      }
      else if (checkSome.getState())
        check = CHECK_SOME;
      else
        check = CHECK_ALL;

      String nick;
      int    cnt;
      boolean quit;

      switch (check)
      {
         case CHECK_GEN : cnt = 0;
                          quit = false;
                          // this solves the problem of a null nickname
                          // and an address that has no fullname and no
                          // email address
                          if (addr.nickname.length() == 0)
                          {
                             int at;
                             // use the user name of the e-mail address; a dotted
                             // user name also supplies the full name
                             if (addr.email.length() > 0)
                             {
                                at = addr.email.indexOf("@");
                                if (at > 0) addr.nickname = addr.email.substring(0, at);
                             }

                             if (addr.nickname.length() == 0)
                               addr.nickname = "person";
                             else if (addr.fullname.length() == 0)
                             {
                                int dot;
                                addr.fullname = addr.nickname.replace('.', ' ');
                                dot = addr.nickname.indexOf('.');
                                if (dot > 0) addr.nickname = addr.nickname.substring(0, dot);
                             }
                          }

                          nick = addr.nickname;

                          // append a counter until the nickname is unique
                          while (!quit)
                          {
                             if (!addrbook.getAddressBook().checkNickname(addr.nickname))
                               quit = true;
                             else
                             {
                                cnt++;
                                addr.nickname = nick + "(" + cnt + ")";
                             }
                          }
                          break;

         case CHECK_SOME : // only prompt if the nickname is blank or already taken
                           if (   addr.nickname.length() == 0
                               || addrbook.getAddressBook().checkNickname(addr.nickname))
                           {
                              // The prompt's text replaces the nickname only when getReturn is
                              // true; otherwise the address is skipped.
                              GetNickname getnick = new GetNickname(this.frame, addrbook, addr);
                              if (getnick.getReturn())
                                addr.nickname = getnick.getText();
                              else
                                ret_code = false;
                           }
                           break;

         // Every address is prompted for, even one with a unique nickname, and the prompted text
         // is not checked again here.
         case CHECK_ALL  : GetNickname getnick = new GetNickname(this.frame, addrbook, addr);
                           if (getnick.getReturn())
                             addr.nickname = getnick.getText();
                           else
                             ret_code = false;
                           break;
      }

      return ret_code;
   }


//-----------------------------------------------------------------------------
// parseRecord
//-----------------------------------------------------------------------------
   public Vector parseRecord(String text)
   {
      Vector vector = null;
      int spot = -1;
      int spot1;

      // assume text is a tab field file and try this way
      if (text.indexOf(9) >= 0)
      {
         vector = new Vector();
         spot  = -1;
         spot1 = 0;

         do
         {
            if (spot < 0)
              spot = text.indexOf(9);
            else
              spot = text.indexOf(9, spot1);

            if (spot >= 0)
              vector.addElement(text.substring(spot1, spot).trim());
            else
              vector.addElement(text.substring(spot1).trim());
            spot1 = spot + 1;
         }
         while (spot >= 0);
      }
      else
      {
         // assume text is comma field file
         vector = new Vector();
         spot  = -1;
         spot1 = 0;
         // Comma mode trims the whole line and returns an empty vector for a blank one, so charAt
         // below always has a character to read.
         text  = text.trim();
         if (text.length() == 0) return vector;

         do
         {
            // if field starts with a double-quote
            if (text.charAt(spot1) == '"')
            {
               spot = text.indexOf('"', spot1 + 1);

               if (spot < 0)
                 spot = text.length();
               else
                 spot++;
            }
            else
              spot = text.indexOf(',', spot1);

            if (spot >= 0)
              vector.addElement(text.substring(spot1, spot).trim());
            else
              vector.addElement(text.substring(spot1).trim());
            spot1 = spot + 1;
         }
         while (spot >= 0 && spot1 < text.length());
      }

      return vector;
   }
}
