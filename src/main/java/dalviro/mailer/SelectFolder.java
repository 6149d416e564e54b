package dalviro.mailer;

import java.awt.AWTEvent;
import java.awt.Button;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.ScrollPane;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Hashtable;

import org.dratedor.dialogs.OKDialog;
import org.dratedor.gui.Gui;
import org.dratedor.gui.INode;
import org.dratedor.gui.PBMDialog;
import org.dratedor.gui.Tree;
import org.dratedor.util.ResourceManager;
import org.dratedor.util.SystemSettings;

/**
 * This <code>PBMDialog</code> class is responsible for presenting
 * a Tree view of the current mailbox so that a user may select an
 * existing folder or create a new sub-folder under the selected folder.
 * If the selected folder is not valid, a message is displayed and the
 * <code>SelectFolder</code> dialog continues.
 */
public class SelectFolder extends PBMDialog implements KeyListener,
ActionListener, MouseListener {
  
  /**
   * Indicates that this dialog is being used for copy messages.
   */
  public static final boolean COPY_MODE = true;
  
  /**
   * Indicates that this dialog is being used for move messages.
   */
  public static final boolean MOVE_MODE = true;

  /**
   * Indicates that this dialog is being used for selecting filter folder.
   */
  public static final boolean FILTER_MODE = false;
  
  /**
   * Indicates that this dialog is being used for selecting sent folder.
   */
  public static final boolean SENT_FOLDER_MODE = false;  
  
  /**
   * Static, so folder expansion and the selected folder carry over from one SelectFolder to the
   * next. Keys are buildPath() strings; only their presence matters.
   */
  private static Hashtable expanded = new Hashtable();
  private static String selectedNode;

  /**
   * Resource Manager reference.  
   */
  private static final ResourceManager rm = ResourceManager.current();

  /**
   * A key was pressed.
   */
  private boolean keyPressed;

  /**
   * The <code>ScrollPane</code> used by the tree view for the Folder list.
   */
  private ScrollPane scrollPane;

  /** The folder we were in when we started */
  private FolderItem currentFolder;

  /** The folder root */
  private FolderItem rootFolder;
  
  /**
   * The top level node.
   */
  private FolderNode rootNode;
  
  /**
   * The tree representing the Folder list.
   */
  private Tree tree;
  
  /**
   * The main application window.
   */
  private jstreet parent;

  /**
   * The <code>Gui Frame</code> to use when creating child
   * <code>Dialog</code> objects.
   */
  private Frame frame;

  /**
   * Button to close the <code>Dialog</code> and accept the selected
   * folder.
   */
  private Button okButton;
  
  /**
   * Button to close the <code>Dialog</code> and reject the selected
   * folder.
   */
  private Button cancelButton;
  
  /**
   * Button to create a new sub-folder under the selected folder.
   */
  private Button createButton;
  
  /**
   * Button to expand all folders.
   */
  private Button expandButton;
  
  /**
   * Button to collapse all folders.
   */
  private Button collapseButton;
  
  
  /** Should we allow outbox in the selection. */
  private boolean allowOutbox;

  /** OK flag.  Set when the selection is processed. */
  private boolean ok;
  
  
  /** Select folder mode.  true=copy/move. */
  private boolean mode;
  
  /** The selected folder. */
  private INode selected;
  

  
  /**
   * Creates an instance of this class.
   * 
   * @param frame The calling frame.
   * @param currentFolder The current folder.
   * @param allowOutbox Can we include Outbox in this mode?
   * @param mode Select folder mode.  If true, the current folder may not
   * be selected.
   * @return Returns an instance of the <code>SelectFolder</code> class.
   */
  public static synchronized SelectFolder getInstance(Frame frame, FolderItem currentFolder,
                                         boolean allowOutbox, boolean mode) {
    // Each call builds a new dialog; nothing is cached. The constructor does not show it.
    return new SelectFolder(frame,currentFolder,allowOutbox,mode);
  }

  
  /**
   * Creates an instance of this class.
   * 
   * @param frame The calling frame.
   * @param currentFolder The current folder.
   * @param allowOutbox Can we include Outbox in this mode?
   * @param mode Select folder mode.  If true, the current folder may not
   * be selected.
   */
  protected SelectFolder(Frame frame, FolderItem currentFolder,
                      boolean allowOutbox, boolean mode) {
    super(frame,true);
    setTitle(rm.getString("select.afolder"));
    this.frame = frame;
    this.mode = mode;
    parent = jstreet.getInstance();
    this.currentFolder = currentFolder;
    this.allowOutbox = allowOutbox;
    initDialog();
  }


  private void initDialog() {
    // set dialog layout, use a grid bag
    GridBagLayout grid = new GridBagLayout();

    // Row 0 is the 250-pixel tree and row 5 the buttons; the rest is spacing. Buttons sit in the
    // 80-wide odd columns 1 to 9, with 5-wide gaps between.
    int[] rowHeights = new int[] { 250,2,2,2,5,20,5 };
    int[] columnWidths = new int[] { 5,80,5,80,5,80,5,80,5,80,5 };
    double[] rowWeights = new double[] { 10.0,0.0,0.0,0.0,0.0,0.0,0.0 };
    double[] columnWeights = new double[] { 10.0,10.0,10.0,10.0,10.0,10.0,10.0, 10.0,10.0,10.0,10.0 };

    grid.rowHeights = rowHeights;
    grid.columnWidths = columnWidths;
    grid.rowWeights = rowWeights;
    grid.columnWeights = columnWeights;

    GridBagConstraints con = new GridBagConstraints();

    // add the tree scroll pane to the dialog
    scrollPane = new ScrollPane();
    add(scrollPane);

    jstreet.reset(con);
    con.gridx = 0;
    con.gridy = 0;
    // The scroll pane spans all eleven columns.
    con.gridwidth = 11;
    grid.setConstraints(scrollPane, con);
    
    // add the OK button, listen for a button press
    okButton = new Button(rm.getString("ok"));
    okButton.addActionListener(this);
    okButton.addKeyListener(this);
    add(okButton);

    jstreet.reset(con);
    con.gridx = 1;
    con.gridy = 5;
    grid.setConstraints(okButton, con);

    // add the cancel button, listen for a button press
    cancelButton = new Button(rm.getString("cancel"));
    cancelButton.addActionListener(this);
    cancelButton.addKeyListener(this);
    add(cancelButton);

    jstreet.reset(con);
    con.gridx = 3;
    con.gridy = 5;
    grid.setConstraints(cancelButton, con);

    // add the new folder button, listen for a button press
    createButton = new Button(rm.getString("newword"));
    createButton.addActionListener(this);
    createButton.addKeyListener(this);
    add(createButton);

    jstreet.reset(con);
    con.gridx = 5;
    con.gridy = 5;
    grid.setConstraints(createButton, con);

    // add the expand button, listen for a button press
    expandButton = new Button(rm.getString("expand.all"));
    expandButton.addActionListener(this);
    expandButton.addKeyListener(this);
    add(expandButton);
    
    jstreet.reset(con);
    con.gridx = 7;
    con.gridy = 5;
    grid.setConstraints(expandButton, con);
    
    // add the collapse button, listen for a button press
    collapseButton = new Button(rm.getString("collapse.all"));
    collapseButton.addActionListener(this);
    collapseButton.addKeyListener(this);
    add(collapseButton);
    
    jstreet.reset(con);
    con.gridx = 9;
    con.gridy = 5;
    grid.setConstraints(collapseButton, con);
        
    // all set up now, set the dialog visible
    setLayout(grid);

    // Bounds saved by close(true) are reused; without them the dialog is packed and centred.
    Rectangle pos = SystemSettings.getInstance().getSelectFolderPosition();
    if (pos != null) {
      setLocation(pos.x,pos.y);
      setSize(pos.width,pos.height);
    }
    else {
      pack();
      Gui.centerDialog(this, null);
    }
    
    enableEvents(AWTEvent.WINDOW_EVENT_MASK);

    initTree();
  }
 

  private void initTree() {
    
    // Cleared so that restoreExpandedState() can set it from selectedNode for the new tree.
    selected = null;
    tree = jstreet.folderlist.createTree(scrollPane,allowOutbox);
    tree.setRootVisible(true);

    // Save root node reference
    rootNode = (FolderNode)tree.getRootNode();
    rootFolder = rootNode.getFolderItem();
   
    // Expansion is restored before the refresh so the first paint already shows it.
    restoreExpandedState(rootNode);
    tree.notifyNodeChange(null);

    if (selected != null)
      tree.selectNode(selected);
    tree.addMouseListener(this);
    tree.addKeyListener(this);
  }
  
  
  /** MouseListener: Mouse click event. */
  public void mouseClicked(MouseEvent e) {
    // Only a plain left double click, with no modifier keys, counts as OK.
    if (e.getModifiers() == InputEvent.BUTTON1_MASK)
      if (e.getClickCount() > 1) {
        ActionEvent ev = new ActionEvent(okButton,ActionEvent.ACTION_PERFORMED,"");
        actionPerformed(ev);
      }
    
  }

  
  /** MouseListener: Not implemented */
  public void mouseEntered(MouseEvent event) {}
  
  
  /** MouseListener: Not implemented */
  public void mouseExited(MouseEvent event) {}
  
  
  /** MouseListener: Not implemented */
  public void mousePressed(MouseEvent event) {}
  
  
  /** MouseListener: Not implemented */
  public void mouseReleased(MouseEvent event) {}


  /**
   * KeyListener interface method implementation.  A key is pressed.
   */
  public void keyPressed(KeyEvent e) {
    keyPressed = true;
  }


  /**
   * KeyListener interface method implementation.  A key is released.
   */
  public void keyReleased(KeyEvent e) {
    if (keyPressed) {
      if (e.getKeyCode() == KeyEvent.VK_ENTER) {
        // Enter from the tree or the OK button acts as OK; the other buttons trigger their own
        // action.
        Object evt = okButton;
        if (e.getSource() == cancelButton)
          evt = cancelButton;
        else if (e.getSource() == createButton)
          evt = createButton;
        else if (e.getSource() == expandButton)
          evt = expandButton;
        else if (e.getSource() == collapseButton)
          evt = collapseButton;
        ActionEvent ae = new ActionEvent(evt,ActionEvent.ACTION_PERFORMED,"");
        actionPerformed(ae);
      }
    }
    keyPressed = false;
  }

  /** KeyListener: Not implemented */
  public void keyTyped(KeyEvent e) {}

  
  /**
   * This method handles the <code>ActionEvent</code> that are
   * raised by the buttons of this dialog.
   * 
   * @param e The <code>ActionEvent</code> raised.
   */
  public void actionPerformed(ActionEvent e) {

    if (e.getSource() == okButton) {
      // The dialog stays open when the selection is rejected; processSelection() has already shown
      // the reason.
      if (processSelection(mode))
        close(true);
    } else if (e.getSource() == cancelButton) {
      // Cancel keeps the window bounds unsaved, but expansion and selection are still stored.
      close();
    } else if (e.getSource() == createButton) {
      createFolder();
    } else if (e.getSource() == expandButton) {
      expandCollapse(true);
    } else if (e.getSource() == collapseButton) {
      expandCollapse(false);
    }
  }
  
  
  private void createFolder() {
    // This local shadows the field; the current folder used by processSelection() is unchanged.
    FolderItem currentFolder = jstreet.folderlist.createSubFolder(getSelectedFolder());
    selectedNode = buildPath(currentFolder);
    // The expansion is saved afresh, then every ancestor of the new folder is added, so the
    // rebuilt tree shows it and selects it through selectedNode.
    expanded.clear();
    saveExpandedState(rootNode);
    INode n = currentFolder.getParentNode();
    while (n != null) {
      String path = buildPath(n);
      if (!expanded.containsKey(path))
        expanded.put(path,"");
      n = n.getParentNode();
    }
    initTree();
  }
  
  
  private void expandCollapse(boolean expand) {
    // 1 = expanded, 0 = collapsed
    FolderList.expandCollapse(rootNode,expand?1:0);
    // The root stays expanded even after collapse all, so the top-level folders remain visible.
    rootNode.setExpanded(1);
    tree.notifyNodeChange(null);
  }

  /**
   * This method retrieves the currently selected folder from the
   * folder view of the Email service.

   * @return The selected <code>FolderItem</code>.
   */
  public FolderItem getSelectedFolder() {
    Object[] sel = tree.getSelectedObjects();
    if (sel != null && sel.length > 0)
      return ((FolderNode)sel[0]).getFolderItem();
    return null;
  }
  
  
  public boolean processSelection(boolean notActive) {
    ok = false;
    FolderItem item = getSelectedFolder();
    // The root folder can never be chosen. A null current folder allows any other folder.
    if (item != null && !item.equals(rootFolder)) {
      File fpath = item.getPath();
      if (currentFolder == null)
        ok = true;
      else if (notActive) {
        File cpath = currentFolder.getPath();
        // Folders are compared by path, so in this mode the active folder is refused.
        if (!fpath.equals(cpath))
          ok = true;
        else
          new OKDialog(parent, rm.getString("active.folder.not.valid"));       
      }
      else
        ok = true;
    }
    else
      new OKDialog(parent, rm.getString("no.folder.selected"));
    return ok;
  }

  
  /**
   * This method handles all Window Events that this class is
   * interested in. <code>WindowEvent.WINDOW_CLOSING</code>
   */
  public void processWindowEvent(WindowEvent evt) {
    // Closing the window saves its bounds but leaves ok as last set, so it counts as OK only after
    // an accepted selection.
    if (evt.getID() == WindowEvent.WINDOW_CLOSING)
      close(true);
    else
      super.processWindowEvent(evt);
  }
  

  /**
   * Names run from the node up to the root, each followed by ':'; "Work" under "Inbox" under
   * "Mail" gives "Work:Inbox:Mail:".
   */
  private static String buildPath(INode node) {
    StringBuffer buf = new StringBuffer();
    while (node != null) {
      String name = node.getName();
      buf.append(name).append(':');
      node = node.getParentNode();
    }
    return buf.toString();
  }
  
  
  private void close() {
    close(false);
  }
  
  
  private void close(boolean saveWindowPosition) {
    
    if (saveWindowPosition) {
      Point p = getLocation();
      Dimension d = getSize();
      SystemSettings.getInstance().setSelectFolderPosition(p.x,p.y,d.width,d.height);
    }
    
    // Only folders expanded now are remembered; earlier entries are dropped.
    expanded.clear();
    saveExpandedState(rootNode);
    
    // The selection is kept as a path, since the next tree is built from new node objects.
    Object[] s = tree.getSelectedObjects();
    if (s != null && s.length > 0) {
      INode sel = (INode)s[0];
      selectedNode = buildPath(sel);
    }
    else
      selectedNode = null;
    dispose();
  }
  
  
  /**
   * Walks every node: expands those whose path was saved and remembers the one matching
   * selectedNode.
   */
  private void restoreExpandedState(INode n) {
    String path = buildPath(n);
    if (expanded.containsKey(path))
      n.setExpanded(1);
    if (path.equals(selectedNode))
      selected = n;
    for (int i=0; i<n.getChildCount(); ++i) {
      INode c = n.getChild(i);
      restoreExpandedState(c);
    }
  }
  
  
  /**
   * Children without children of their own are skipped, since their expansion shows nothing; the
   * starting node is always checked.
   */
  private static void saveExpandedState(INode n) {
    if (n.getExpanded() > 0)
      expanded.put(buildPath(n),"");
    for (int i=0; i<n.getChildCount(); ++i) {
      INode c = n.getChild(i);
      if (c.getChildCount() > 0)
        saveExpandedState(c);
    }
  }
  
  
  /**
   * True only after OK with an accepted folder.
   */
  public boolean isOK() { return ok; }
}
