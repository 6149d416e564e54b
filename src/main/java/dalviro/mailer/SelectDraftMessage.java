package dalviro.mailer;

import java.awt.AWTEvent;
import java.awt.Button;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.dratedor.dialogs.OKDialog;
import org.dratedor.dialogs.YesNoDialog;
import org.dratedor.gui.ChoiceList;
import org.dratedor.gui.Gui;
import org.dratedor.gui.PBMDialog;
import org.dratedor.mail.Message;
import org.dratedor.util.ResourceManager;

/**
 * This <code>PBMDialog</code> class is responsible for displaying a
 * scrollable list of available draft messages or message templates.
 */
public class SelectDraftMessage extends PBMDialog implements KeyListener, ActionListener {

  /**
   * Log4j output device.
   */
  private static Logger  log = Logger.getLogger(SelectDraftMessage.class.getName());
  
  /**
   * Resource Manager reference.  
   */
  private static final ResourceManager rm = ResourceManager.current();
 
  /**
   * A user has pressed a key.
   */
  private boolean keyPressed;

  /**
   * The Gui <code>Frame</code> to use when making this <code>Dialog</code>
   */
  private Frame frame;

  /**
   * The <code>Panel</code> to hold visual elements.
   */
  private Panel panel;

  /**
   * Closes this <code>Dialog</code> and opens the selected message.
   */
  private Button okButton;

  /**
   * Closes this <code>Dialog</code> and does not open a message.
   */
  private Button cancelButton;

  /**
   * The delete button deletes the selected draft message from the
   * system.
   */
  private Button deleteButton;

  /**
   * The file extension of the listed messages.
   */
  private String ext;

  /**
   * True if the user selected a message.
   */
  private boolean ret_code;
  
  /**
   * True if this is a MessageTemplateselector.
   */
  private boolean template;

  /**
   * The filename of the selected message, including its extension.
   */
  private String filename;

  /**
   * This is the folder to use for template files. 
   */
  private File templateDir;
  
  /**
   * This is the selected draft folder.
   */
  private FolderItem draftFolder;

  /**
   * The Gui control that allows the user to select a draft
   * message.
   */  
  private ChoiceList list;

  
  
  private void setup(Frame frame, FolderItem draftFolder,
                     File templateDir, boolean template, String title) {
    setTitle(rm.getString(title));    
    this.template = template;
    this.frame = frame;
    this.draftFolder = draftFolder;
    this.templateDir = templateDir;    
    setupDialog(rm);
  }
  
  
  /**
   * Constructs a <code>SelectDraftMessage</code> dialog.
   * 
   * @param frame The calling frame.
   * @param draftFolder The draft folder.
   */
  public SelectDraftMessage(Frame frame, FolderItem draftFolder) {
    super(frame,true);
    // The extension keeps its leading dot, so it must be set before setup(): loadDraftList()
    // filters by it and the chosen file name is rebuilt from it.
    ext = "." + jstreet.DRAFTEXT;
    setup(frame, draftFolder, null, false, "open.draft.msg");
  }


  /**
   * Constructs a <code>SelectDraftMessage</code> dialog for Template use.
   *
   * @param frame The calling frame.
   * @param templateDir The template directory.
   */
  public SelectDraftMessage(Frame frame, File templateDir) {
    super(frame,true);
    ext = "." + jstreet.TEMPLATEEXT;
    setup(frame, null, templateDir, true, "open.msg.template");    
  }

  
  /**
   * Does the actual work of layout out the <code>PBMDialog</code>
   * 
   * @param rm The <code>ResourceManager</code> to use.
   */
  public void setupDialog(ResourceManager rm) {

    // set dialog layout, use a grid bag
    GridBagLayout grid = new GridBagLayout();

    // Row 0 holds the 150-pixel list and row 2 the buttons; rows 1 and 3 and the 5-wide columns
    // are spacing. The buttons sit in the 60-wide columns 1, 3 and 5.
    int[] rowHeights = new int[] { 150,5,20,5 };
    int[] columnWidths = new int[] { 5,60,5,60,5,60,100,5 };
    double[] rowWeights = new double[] { 0.0,0.0,0.0,10.0 };
    double[] columnWeights = new double[] { 0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,10.0 };

    grid.rowHeights = rowHeights;
    grid.columnWidths = columnWidths;
    grid.rowWeights = rowWeights;
    grid.columnWeights = columnWeights;

    GridBagConstraints con = new GridBagConstraints();

    // add the message list control to the grid bag layout
    list = new ChoiceList(4,2);
    list.addActionListener(this);
    add(list.getComponent());

    jstreet.reset(con);
    con.gridx = 0;
    con.gridy = 0;
    // The list spans all eight columns above the button row.
    con.gridwidth = 8;
    grid.setConstraints(list.getComponent(), con);

    loadDraftList();

    // add the open button, listen for a button press
    okButton = new Button(rm.getString("open"));
    okButton.addActionListener(this);
    okButton.addKeyListener(this);
    add(okButton);

    jstreet.reset(con);
    con.gridx = 1;
    con.gridy = 2;
    grid.setConstraints(okButton, con);

    // add the delete button, listen for a button press
    deleteButton = new Button(rm.getString("delete"));
    deleteButton.addActionListener(this);
    deleteButton.addKeyListener(this);
    add(deleteButton);

    jstreet.reset(con);
    con.gridx = 3;
    con.gridy = 2;
    grid.setConstraints(deleteButton, con);

    // add the cancel button, listen for a button press
    cancelButton = new Button(rm.getString("cancel"));
    cancelButton.addActionListener(this);
    cancelButton.addKeyListener(this);
    add(cancelButton);

    jstreet.reset(con);
    con.gridx = 5;
    con.gridy = 2;
    grid.setConstraints(cancelButton, con);

    // all set up now, set the dialog visible
    setLayout(grid);
    pack();

    setResizable(false);
    Gui.centerDialog(this, frame);
    enableEvents(AWTEvent.WINDOW_EVENT_MASK);
    // Shown only after every control exists and the list is filled.
    show();

  }


  /**
   * Returns the selected filename.
   * 
   * @return The selected filename.
   */
  public String getFilename(){return filename;}

  
  /**
   * Gets the return code result of this dialog.
   * 
   * @return True if <code>OK</code> the user selecetd a filename.
   */
  public boolean getReturn(){return ret_code;}


  /**
   * KeyListener interface method implementation. Sets keyPressed flag
   * to true.
   */
  public void keyPressed(KeyEvent e) {
    keyPressed = true;
  }


  /**
   * KeyListener interface method implementation. Handles the users
   * hitting the <code>Return</code> key.
   */
  public void keyReleased(KeyEvent e) {
    // Enter acts only if its press also reached one of these buttons, so a key pressed elsewhere
    // and released here does nothing.
    if (keyPressed) {
      if (e.getKeyCode() == KeyEvent.VK_ENTER) {        
        Object evt = okButton;
        // Enter on the cancel button cancels; from any other source, the delete button included,
        // it acts as Open.
        if (e.getSource() == cancelButton)
          evt = cancelButton;
        ActionEvent ae = new ActionEvent(evt,ActionEvent.ACTION_PERFORMED,"");
        actionPerformed(ae);
      }
    }
    keyPressed = false;
  }


  /** KeyListener: Not implemented.. */
  public void keyTyped(KeyEvent e) {}

  
  /**
   * This method handles the <code>ActionEvent</code> that are
   * raised by the buttons and the message list.
   * 
   * @param e The <code>ActionEvent</code> raised.
   */
  public void actionPerformed(ActionEvent e) {
    
    // An action from the list itself, such as a double click, opens the selected entry just as the
    // Open button does.
    if (e.getSource() == okButton || e.getSource() == list.getComponent()) {
      int item = list.getSelectedIndex();
      if (item >= 0) {
        // List entries carry no extension, so it is appended again to name the file.
        filename = list.getItem(item) + ext;
        ret_code = true;
        dispose();
      }
      else {
        new OKDialog(frame, rm.getString("no.item.selected"));
      }
      
    } else if (e.getSource() == cancelButton) {
      dispose();
      
    } else if (e.getSource() == deleteButton) {
      int item = list.getSelectedIndex();
      if (item >= 0) {
        String name = list.getItem(item);
        if (checkDelete(name)) {
          // The File is used only for templates; drafts are removed through Message.trash() on the
          // draft folder.
          File file = new File(getDir(), name + ext);
          if (template)
            file.delete();    
          else {
            Message draftMessage = new Message(draftFolder,name+ext);
            try { draftMessage.trash(); }
            catch (IOException x) { log.error("actionPerformed error " + x,x); }
          }
          // The entry leaves the list whatever the outcome of the delete, an IOException included.
          list.remove(item);
        }
      }
      else {
        new OKDialog(frame, rm.getString("no.item.selected"));
      }
    }
  }
  
  
  private boolean checkDelete(String item) {
    YesNoDialog msg = new YesNoDialog(this,rm.getString("draft.delete") + item + "]?");
    return msg.isYes();
  }
  
  
  /**
   * This method handles all Window Events that this class is
   * interested in. <code>WindowEvent.WINDOW_CLOSING</code>
   */
  public void processWindowEvent(WindowEvent evt) {
    // Closing the window behaves like Cancel: ret_code stays false and filename unset.
    if (evt.getID() == WindowEvent.WINDOW_CLOSING)
      dispose();
    else
      super.processWindowEvent(evt);
  }


  /**
   * In template mode draftFolder is null, so the template flag must be checked first.
   */
  public File getDir() {
    if (template)
      return templateDir;
    else
      return draftFolder.getPath();
  }
  
  
  /**
   * Loads all draft messages into the <code>ChoiceList</code> object
   * used by this <code>Dialog</code>.
   */
  public void loadDraftList() {
    // File.list() returns null when the folder is missing or not a directory; the list then stays
    // empty and nothing is selected.
    String[] file = getDir().list();
    int spot = 0;
    if (file != null) {
      for (int i=0; i<file.length; ++i) {
        if (file[i].endsWith(ext)) {
          // Because ext begins with a dot, the last dot is the start of ext, so "a.b" plus ext
          // lists as "a.b".
          spot = file[i].lastIndexOf('.');
          list.add(file[i].substring(0,spot));
        }
      }
      // The first entry is preselected so Open works without a click.
      if (list.getItemCount() > 0)
        list.select(0);
    }
  }
  
}
