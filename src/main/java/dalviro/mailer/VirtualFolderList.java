/*
 * Shows, in its own frame, the messages that pass a SelectFilters check, or a single message when
 * built with the one-argument constructor. In list mode, load starts a VFolderLoad and shows its
 * dialog. build takes the current load as its own and, under buildLock, refills a fresh virtual
 * folder index. It fills that index from the selected folders, or from the previous results when
 * searching, and then loads the index into the note list. Both modes share initBegin and
 * initFinish for menus, toolbar and status bar. Menu actions work either on the list selection or,
 * in their v-prefixed forms, on the message shown in the text area. close stops any load and saves
 * the window's settings.
 */
package dalviro.mailer;

import SolvaRex.InnoBar;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.dratedor.MailerFrame;
import org.dratedor.dialogs.OKDialog;
import org.dratedor.dialogs.StandardDialog;
import org.dratedor.dialogs.VFolderLoad;
import org.dratedor.gui.BevelPanel;
import org.dratedor.gui.Gui;
import org.dratedor.gui.LogLabel;
import org.dratedor.gui.NoteListFactory;
import org.dratedor.gui.DratedorMenus;
import org.dratedor.gui.SplitterPanel;
import org.dratedor.mail.Message;
import org.dratedor.util.HeaderRevealState;
import org.dratedor.util.SystemSettings;
import org.dratedor.virtual.SelectFilters;

/**
 * This class builds the list in the virtual folder.
 */

public class VirtualFolderList extends MailerFrame
implements FocusListener, KeyListener {
    private static Logger log =
	Logger.getLogger(VirtualFolderList.class.getName());
    /**
     * Main mailer window; supplies the system directory, initial text area settings, the shared
     * address book and the composer.
     */
    private  MailerFrame mailerFrame;
    /**
     * Index of the virtual folder being filled. It is replaced on each build and in loadFile, and
     * checkIndex appends matches to it.
     */
    private  FolderIndex vFolderIndex;
    private  FolderItem folderItem;
    /**
     * Searched and matched totals for one build; reset at its start and reported to the running
     * load.
     */
    private int msgCnt, fndCnt;
    /**
     * Most recent load started by load(). build clears it only if no newer load has replaced it,
     * and close() tells it to stop.
     */
    private VFolderLoad thread;
    private VFolderLoad building;				// Load whose build is running
    /**
     * Serializes builds so that only one fills vFolderIndex and the counters at a time.
     */
    private final Object buildLock = new Object();
    private BevelPanel	toolPanel;
    private SplitterPanel splitAll;
    /**
     * Folders scanned by a non-search build; null entries are skipped.
     */
    private FolderItem[] selectedFolders;
    private SelectFilters filter;
    private boolean singleMessageViewer;			// True when only viewer used
    private Message message;					// Message used when viewer
    private boolean keyPressed;
    private Object keySource;
	
    /**
     * List-mode constructor; setup errors are logged rather than thrown, so the frame can be left
     * partly built.
     */
    public 
    VirtualFolderList(MailerFrame mf, SelectFilters sf, 
		      FolderItem[] selectedFolders) {
	mailerFrame = mf;
	filter = sf;
	this.selectedFolders = selectedFolders;
	try {
	    listInit();
	} catch (Exception e) {
            log.error("<init> error "+e, e);
	}
    }
		
    // Constructor used when opening a single message
    public 
    VirtualFolderList(MailerFrame mf) {
	// Set before init() runs, because initFinish reads it to decide whether to attach the
	// close-key listeners.
	singleMessageViewer = true;
	mailerFrame = mf;
	try {
	    init();
	} catch (Exception e) {
            log.error("<init2> error "+e, e);
	}
    }
		
    public void
    setFilters(SelectFilters f) {
	// Replaces the filter used by the next build; a search build applies it to the previous
	// build's results.
	filter = f;
    }
		
    public void
    load(boolean searching) {
	// A load already in progress is told to stop before a new one replaces it; each build() keeps
	// its own thread and waits for the older run to end.
	if (thread != null) {
	    thread.setStop(true);
	}
	// The new load becomes the one that build() reads through thread.
	thread = new VFolderLoad(this, searching);	
	thread.start();
	thread.showDialog();
    }
		
    public void
    build(boolean searching) {
	FolderItem vfolder;
	FolderIndex oldVFolderIndex;
	// The loader is captured before waiting on the lock. A build that waits therefore still
	// reports to and checks its own load, even if load() has since replaced thread.
	VFolderLoad loader = thread;
		
	synchronized (buildLock) {
	building = loader;
	if (log.isDebugEnabled()) {
            log.debug(rm.getString("building.virt.folder"));
	}
	fndCnt = 0;
	msgCnt = 0;
	// The old index is kept so a search can scan the previous results while vFolderIndex points at
	// the new, empty one.
	oldVFolderIndex = vFolderIndex;
	vfolder = new VirtualFolderItem(this, new File(mailerFrame.getSystemDir()));
	vFolderIndex = vfolder.getFolderIndex();

	if (searching) {
	    // Build list of matching messages in the previous results
	    filter.optimize();
	    building.setFolderName("search.res");
	    checkIndex(oldVFolderIndex);
	} else {
	    // Build list of matching messages from the current selections
	    filter.optimize();
	    // Stops early once the loader's stop flag is set.
	    for (int i = 0; !building.getStop() && i < selectedFolders.length; i++) {
		FolderItem fi = selectedFolders[i];
		if (fi != null) {
		    building.setFolderName(fi.getPathName());
		    checkDir(fi);
		}
	    }
	}
	// Matches are shown only when the run was not cancelled; a cancelled first build closes the
	// window unless a newer load replaced it, while a cancelled search keeps it open on the
	// earlier results.
	if (!building.getCancel()) {
	    if (log.isDebugEnabled()) {
                log.debug(rm.getString("loading.messages"));
	    }
	    notelist.load(vfolder);
	} else {
	    if (!searching && thread == building)
		close();
	}
		
	// The dialog is closed on every path.
	building.closeDialog();
	// If load A is replaced by B, thread is B when A's build ends, so thread stays B and close()
	// can still stop B.
	if (thread == building)
	    thread = null;
	}
    }
	
    /**
     * @param fi	folder to search
     */
		
    private
    void
    checkDir(FolderItem fi) {
	// A folder is scanned only when loading its index returns a positive value; zero or less skips
	// it.
	FolderIndex index = fi.getFolderIndex();

	if (index.loadIndex(false) > 0 )
	    checkIndex(index);
    }
		
		
    private void
    checkIndex(FolderIndex index) {
	// Counts add up across folders because only build resets them; folders of 10 and 5 messages
	// report 15 searched. Each message that matches is appended to the new virtual index.
	int  size = index.getMessageCount();
	for (int i = 0; !building.getStop() && i < size; i++) {
	    Message msg = index.getIndexItem(i);
	    msgCnt++;
	    building.setSearched(msgCnt);
	    if (filter.matches(msg)) {
		fndCnt++;
		building.setMatched(fndCnt); 
		vFolderIndex.appendToIndexFile(msg);
	    }
	}
    }

    /**
     * Defend against loss of focus by putting focus back on last 
     * element (or 1st element).
     */

    public void
    getFocusBack() {
	textarea.getFocusBack();
    }

    /**
     * When the frame gains focus, focus goes back to the last focused component.
     */
		
    public void focusLost(FocusEvent fe) {}
    /**
     * Nothing is done when no last focused component is known.
     */
    public void focusGained(FocusEvent fe) {
        Component c = getLastFocusWindow();
        if (c != null) {
            c.requestFocus();
        }
    }

    public AttachToolbar getAttachBar() {
	return attachbar;
    }
		
    /**
     *
     * Builds the window.
     */

    private void
    init() throws Exception {
	// Single-viewer layout: the text area alone fills the center, with no list, and the frame
	// listens for the close key.
	initBegin();
	setTitle(rm.getString("view.msg"));
	textAreaPanel = new BevelPanel(false, 2, textarea);
	initFinish(textAreaPanel);
        addKeyListener(this);
    }
		
    /**
     * Initializes the window.
     */

    private
    void initBegin() {
	// Creates the frame's native peer before menus, sizing and layout are set up.
	addNotify();
	menus = new DratedorMenus(this);
	menus.SetupVirtualMenuBar(mailerFrame);
	setStatusField(new LogLabel("",0));
	notes = new NotesLabel(Label.RIGHT);
	notelist = NoteListFactory.create(this);
	textarea = new NoteWin(this);
	attachbar = new AttachToolbar(this, this);
	attachbar.addActionListener(this);
	attachbar.setVisible(false);
	notelist.addItemListener(this);
	menus.setupVirtualMessagePopup();
	menus.setupVirtualViewPopup();
	setLayout(new BorderLayout());
		
	// Without a saved position, the window is sized from the main window with a factor of 0.6 and
	// centered on it.
	if (!SystemSettings.getInstance().restoreVFolderPosition(this)) {
	    Dimension	d = Gui.sizeToPercentage(mailerFrame, 0.6);
	    setSize((int)d.getWidth(), (int)d.getHeight());
	    Gui.centerDialog(this, mailerFrame);
	}

	// When the toolbar is disabled, none is built here and initFinish adds no north panel.
	if (Jstreet.getMenus().isToolbarEnabled()) { 
	    toolbar = new InnoBar();
	    toolbar.setImageFileName("cpath:/image/toolbar1.gif");
	    toolbar.setActionCommand("x-toolbar");
	    menus.addToolbar("x-toolbar", toolbar);
	    // Compose, Reply, Forward, Addressbooks, Print, Move, Delete,
	    // NextMessage, PreviousMessage, NextUnread, PreviousUnread,
	    // Search, Contents
	    int buttonX[] = {100, 130, 160, 190, 230, 260, 290, 330, 360, 390, 420, 460, 520};

	    // buttonX, buttonY and tags each hold 13 entries, one per button in the order listed
	    // above, so adding a button means extending all three.
	    int buttonWidth = 30;
	    int buttonHeight = 29;
	    int buttonY[] = {1, 31, 61, 91, 131, 161, 191, 231, 261, 291, 321, 361, 391};
		    
	    toolbar.defineButton(buttonY, 1, buttonWidth, buttonHeight);
	    toolbar.setButtonPrimaryImage(buttonX, 31);
	    toolbar.setButtonMouseOverImage(buttonX, 61);
	    toolbar.setButtonDisabledImage(buttonX, 91);
	    String tags[] = {
		rm.getString("main.note.compose"), 
		rm.getString("main.note.reply"), 
		rm.getString("fwd"),
		rm.getString("main.tool.addressBooks"),
		rm.getString("main.note.print"), 
		rm.getString("main.note.move"),
		rm.getString("main.note.delete"),
		rm.getString("next.msg"),
		rm.getString("prev.msg"),
		rm.getString("next.unread.msg"),
		rm.getString("prev.unread.msg"),
		rm.getString("search.res")+"...",
		rm.getString("contents")+"..."};
	    toolbar.setButtonTag(tags);
	    setupUserToolbar(toolbar);
	    toolbar.setVisible(true);
	    toolbar.addActionListener(this);
	}
		
	/*
	 * Setup window to last settings.
	 */
		
	setViewStyle(mailerFrame.textarea.getViewStyle());
	setFormatState(mailerFrame.textarea.getFormatState());
	setDecodeState(mailerFrame.textarea.getDecodeState());
    }
	
    /**
     * Lays out the toolbar to the north, the given panel above the attachment bar in the center,
     * and the status and notes labels to the south.
     */
    private void
    initFinish(Panel centerPanel) {
	/*
	 * Install this frame's info toolbar.
	 */
		
	if (toolbar != null) {
	    toolPanel = new BevelPanel(toolbar);
	    add("North", toolPanel);
	    toolbar.Enable();
	    if (singleMessageViewer)
		toolbar.addKeyListener(this);
	}

	/*
	 * Setup center of window.
	 */

	bevpanel2 = new BevelPanel();
	bevpanel2.setLayout(new BorderLayout());
	bevpanel2.add("South", attachbar);
	bevpanel2.add("Center", centerPanel);
	add("Center", bevpanel2);

	/*
	 * Setup standard south of window.
	 */
		
	Panel pan = new Panel();
	GridBagLayout gridbag = new GridBagLayout();
	GridBagConstraints c = new GridBagConstraints();
	// Two grid columns: the status field on the left fills horizontally, and the notes label is
	// anchored to the right.
	int[] columnWidths = {85, 15};
	gridbag.columnWidths = columnWidths;
	double[] columnWeights = {85.0, 10.0};
	gridbag.columnWeights = columnWeights;
		
	c.gridx = 0;
	c.gridy = 0;
	c.gridwidth = 1;
	c.gridheight = 1;
	c.anchor = GridBagConstraints.WEST;
	c.fill = GridBagConstraints.HORIZONTAL;

	pan.setLayout(gridbag);
	gridbag.setConstraints(getStatusField(), c);
	pan.add(new BevelPanel(false, getStatusField()), c);
		
	c.gridx = 1;
	c.anchor = GridBagConstraints.EAST;
	pan.add(new BevelPanel(false, notes), c);
	add("South", pan);
	// The text area starts empty until a message is loaded.
	textarea.setText("");

	/*
	 * Register any pertinent listeners.
	 */
		
	if (singleMessageViewer)
	    textarea.getTextArea().addCustomKeyListener(this);
    }
	
    /**
     *
     * Builds the list window.
     */

    private void
    listInit() throws Exception {
	initBegin();
	setTitle(rm.getString("vf.results"));
	splitAll = new SplitterPanel(false);
	splitAll.setSplitterPosition(SystemSettings.getInstance().getVFolderSplitPosition());
	bevelPanel1 = new BevelPanel(false, 2, (Component)notelist);
	BevelPanel tap = new BevelPanel(false, 2, textarea);
	textAreaPanel = tap;
	splitAll.add(bevelPanel1);
	splitAll.add(tap);
	initFinish(splitAll);
    }


    /**
     * Enables the "Send" menu item when the single selected message was sent
     * or the current folder is a draft folder.
     */

    public void
    itemStateChanged(ItemEvent e) {
	Message msg;
                
	// Only events from the note list are handled. With zero or several messages selected, the
	// displayed message is cleared and Send depends only on the folder being a draft folder.
	if (e.getSource() == notelist) {
	    FolderItem fi = folderlist.getCurrent();
	    if (notelist.selected() == 1) {
		msg = notelist.getSelectedMessage();
		menus.setEnabled(rm.getString("main.note.send"), msg.isSent() || fi.isDraft());
	    } else {
		clearMessage();
		menus.setEnabled(rm.getString("main.note.send"), fi.isDraft());
	    }
	}
    }

    public void
    sayLine(String text) {
	showStatus(text);
    }
		
		
    private void
    setupUserToolbar(InnoBar toolbar) {
	File f = new File(jstreet.getAccountDir(), jstreet.VIRTBAR_PROFILE);
	toolbar.userCustomizeEnable(f);
	if (!f.exists())
	    toolbar.restoreDefaults();
    }

    public void
    winToolbar() {
	if(toolbar.isVisible()) {
	    toolbar.setToolBarEnabled(false);
	    toolbar.setVisible(false);
	    remove(toolPanel);
	} else {
	    toolbar.setVisible(true);
	    add("North", toolPanel);
	    toolbar.Enable();
	}
	show();
    }

    public void
    addAddressees() {
	File f;
	Message msg;
		
	// The default address book is created lazily on the main frame, so every window uses the same
	// one.
	if (mailerFrame.addrbook == null)
	    mailerFrame.addrbook = AddressBook.defaultAddressBook(profile);
	if (notelist.selected() > 0) {
	    msg = notelist.getSelectedMessage();
	    f = msg.getFile();
	    // The selected message's file must still exist; otherwise an error dialog is shown.
	    if (f.exists()) {
		new AddToAddrBook(this, mailerFrame, f);
	    } else {
		new OKDialog(this, rm.getString("select.msg.file.not.found"));
	    }
	}
    }

    public void
    bounceNote() {
	Message msg;
		
	if (notelist.selected() > 0) {
	    msg = notelist.getSelectedMessage();
	    mailerFrame.getBeethoven().compose(this, msg, 47);
	}
    }
		
    public void
    composeNote() {
	mailerFrame.getBeethoven().compose(this);
    }
		
    private void
    copyMoveToFolder(boolean copying) {
	if (notelist.selected() > 0) {
	    copyStarted();
	    SelectFolder sf = SelectFolder.getInstance(this, null, true, 
						       copying ? true : true);
	    sf.show();
	    if (sf.isOK()) {
		FolderItem fi = sf.getSelectedFolder();
		if (copying) {
		    notelist.copyMessages(fi, 0);
		} else {
		    // For a move, the selected rows are read before copying so that removeSelectedMessages
		    // gets the rows selected when the move began.
		    int[] selected = notelist.getSelectedIndices();
		    notelist.copyMessages(fi, 1);
		    removeSelectedMessages(selected, true);
		}
	    } else
		copyCompleted();
	}
    }
	
    /**
     * Copy selected messages from the Virtual Folder to a separate folder
     * selected by the user from the Select Folders dialog.
     */
		
    public void
    copyToFolder() {
	copyMoveToFolder(true);
    }

    public void 
    moveToFolder() {
	copyMoveToFolder(false);
    }

    private void
    copyMoveToAccount(boolean copying) {
	if (notelist.selected() > 0) {
	    String acct = jstreet.getInstance().accountIndex.select(this);
	    String act = "";
	    File f = null;
	    // A blank or whitespace-only choice does nothing.
	    if (acct.trim().length() > 0) {
		jstreet.getInstance().getMenus().setupAccountMenu();
		// A choice holding a path separator is used as a full path; otherwise it is taken relative
		// to the directory of the accounts, as in jstreet.changeAccount.
		if (acct.indexOf(File.separator) >= 0) {
		    act = acct;
		} else {
		    // For example, "work" becomes the accounts directory + separator + "work", and
		    // messages go to its INBOX subdirectory.
		    act = jstreet.getInstance().getAccountsDirectory()+File.separator+acct;
		}
		f = new File(act+File.separator+jstreet.INBOX);
		// The inbox directory is created when missing before the FolderItem is built on it.
		if (!f.exists())
		    f.mkdir();
		FolderItem fi = new FolderItem(mailerFrame, act, 
					       jstreet.INBOX);
		if (copying) {
		    notelist.copyMessages(fi, 0);
		} else {
		    int[] selected = notelist.getSelectedIndices();
		    notelist.copyMessages(fi, 1);
		    removeSelectedMessages(selected, true);
		}		
	    }				
	}
    }

    /**
     * Copy selected messages from the Virtual Folder to the inbox of an
     * account selected by the user.
     */

    public void
    copyToAccount() {
	copyMoveToAccount(true);
    }

    public void 
    moveToAccount() {
	copyMoveToAccount(false);
    }

    public void
    deleteNote() {
	deleteNote(true);
    }

    public void
    deleteNoteNotrash() {
	deleteNote(false);
    }

    private void
    deleteNote(boolean trash) {
	int[] selected;

	if (notelist.selected() > 0) {
	    // Proceeds only when the inherited deleteNote(this, !trash) returns true. After deleting,
	    // a single viewer closes, while a list removes the deleted rows.
	    if (deleteNote(this, !trash)) {
		selected = notelist.getSelectedIndices();
		notelist.deleteNotes(trash);
		if (singleMessageViewer)
		    close();
		else
		    removeSelectedMessages(selected, false);
	    }
	}
    }

    public void
    editNote() {
	if (notelist.selected() > 0) {
	    jstreet.getInstance().actionNote(48, 
					     notelist.getSelectedMessage());
	}
    }

    public void
    forwardNote() {
	Message msg;
		
	if (notelist.selected() > 0) {
	    msg = notelist.getSelectedMessage();
	    mailerFrame.getBeethoven().compose(this, msg, 46);
	}
    }

    public void
    printNote() {
	File f;
		
	f = textarea.getFile();
	new PrintMsg(mailerFrame, f, textarea.getHeaderState(), 
		     textarea.getDecodeState(), textarea.getAttachmentState());
    }

    public void
    replyNote() {
	if (notelist.selected() > 0) {
	    mailerFrame.getBeethoven().compose(this, notelist.getSelectedMessage(),
					       45);
	}
    }

    public void
    stickyNotes() {
	if (notelist.selected() > 0) {
	    clickSticky();
	}
    }

    public void
    vBounceNote() {
	mailerFrame.getBeethoven().compose(this, textarea.getItem(), 47);
    }
	
    private void
    vCopyMoveToFolder(boolean copying) {
	Message msg;
	
	SelectFolder sf = SelectFolder.getInstance(this, null, true, 
						   copying ? true : true);
	sf.show();
	if (sf.isOK()) {
	    msg = textarea.getItem();
	    FolderItem fi = sf.getSelectedFolder();
	    // An IOException from copying or moving is shown in a dialog. A move also removes the rows
	    // selected in the list.
	    try {
		if (copying) {
		    msg.copy(fi);
		} else {
		    int[] selected = notelist.getSelectedIndices();
		    msg.move(fi);
		    removeSelectedMessages(selected, true);
		}
	    } catch (IOException x) {
		new OKDialog(this, rm.getString("copy.file.error")+x);
	    }
	}
    }
	
    /**
     * Copy the displayed message to a separate folder
     * selected by the user from the Select Folders dialog.
     */
		
    public void
    vCopyToFolder() {
	vCopyMoveToFolder(true);
    }

    public void 
    vMoveToFolder() {
	vCopyMoveToFolder(false);
    }
	
    private void
    removeSelectedMessages(int[] selected, boolean move) {
	textarea.clear();
	notelist.removeSelectedMessages(selected, move);
	notelist.updateCounter();
	if (notelist.selected() > 0) {
	    notelist.selectMessage(getSelectedMessage());
	}
    }
	
    public void
    openVirtualFolder() {
	// Does nothing in a single viewer.
	if (!singleMessageViewer) {
	    VirtualFolderFrame vframe = new VirtualFolderFrame(this, true);
	    vframe.show();
	}
    }
	
    public void
    vForwardNote() {
	mailerFrame.getBeethoven().compose(this, textarea.getItem(), 
						       46);
    }
	
    public void
    vPrintNote() {
	File f;
		
	f = textarea.getFile();
	new PrintMsg(this, f, textarea.getHeaderState(), 
		     textarea.getDecodeState(), textarea.getAttachmentState());
    }

    public void
    vReplyNote() {
	mailerFrame.getBeethoven().compose(this, textarea.getItem(), 
	    45);
    }
	
    public void
    deselectAllMessages() {
	notelist.deSelectAll();
    }
		
    public void
    selectAllMessages() {
	notelist.selectAll();
    }

    public void
    copyStarted() {
    }
	
    public void
    webKitBrowser() {
	setViewStyle(2);
    }
       
    public void
    textBrowser() {
	setViewStyle(1);
    }

    public void
    setViewStyle(int val) {
	// Both items are unchecked first, so exactly one ends up checked. Any value other than 2
	// checks the text browser, yet the raw value goes to the text area; 5, for example, checks the
	// text browser and passes 5 on.
	menus.setState(rm.getString("main.msg.webKit"), false);
	menus.setState(rm.getString("main.msg.textBrowser"), false);
	switch (val) {
	case  2:
	    menus.setState(rm.getString("main.msg.webKit"), true);
	    break;
	case  1:
	default:
	    menus.setState(rm.getString("main.msg.textBrowser"), true);
	    break;
	}
	textarea.setViewStyle(val);
    }
	
    public void keyTyped(KeyEvent e) {}
	
    /**
     * Special key events for single viewer.
     */
		
    public void 
    keyPressed(KeyEvent e) {
	// The close key is consumed on press and closes the window on release; the key's source is
	// recorded.
	if (StandardDialog.isCloseWindowKey(e))
	    e.consume();
	keyPressed = true;
	keySource = e.getSource();
    }
		
    public void 
    keyReleased(KeyEvent e) {
	if (StandardDialog.isCloseWindowKey(e)) {
	    close();
	}
    }

    public void processWindowEvent(WindowEvent evt) {
	// Closing goes through close() so that the load stops and the settings are saved.
	if (evt.getID() == WindowEvent.WINDOW_CLOSING) {
	    close();
	} else {
	    super.processWindowEvent(evt);
	}
    }

    public void
    close() {
	// Order: stop the load, stop the text area and attachment workers, save the position, save the
	// list and splitter settings in list mode, then close the list and dispose of the frame.
	if (thread != null) 
	    thread.setStop(true);
	textarea.stopThread();
	attachbar.stop();
	attachbar.removeActionListener(this);
	SystemSettings sysProfile = SystemSettings.getInstance();
	sysProfile.storeVFolderPosition(this);
	if (!singleMessageViewer) {
	    notelist.saveSettings(false);
	    sysProfile.setVFolderSplitPosition(-splitAll.getSplitterPosition());
	}
	notelist.close();
	setVisible(false);
	dispose();
    }
	
    // Is it ready for work?
    public boolean
    ready() {
	return jstreet.getInstance().ready();
    }

    public void
    setHeaderState(HeaderRevealState state) {
	// The menu bar and the view popup are both updated so their header items stay in step with the
	// text area.
	textarea.setHeaderState(state.getHeaderState());
       	if (log.isDebugEnabled())
	    log.debug("setHeaderState called with val="+state);
	menus.setState(rm.getString("none"), state.isHeadersNone());
	menus.setState(rm.getString("brief"), state.isHeadersBrief());
	menus.setState(rm.getString("normal"), state.isHeadersNormal());
	menus.setState(rm.getString("all"), state.isHeadersAll());
	menus.setState(rm.getString("main.header.pgp"), state.isHidePgpHeaders());
	menus.setState(rm.getString("main.header.pgpkey"), state.isHidePgpKeyblock());
	menus.getViewPopup().setState(rm.getString("none"), state.isHeadersNone());
	menus.getViewPopup().setState(rm.getString("brief"), state.isHeadersBrief());
	menus.getViewPopup().setState(rm.getString("normal"), state.isHeadersNormal());
	menus.getViewPopup().setState(rm.getString("all"), state.isHeadersAll());
	menus.getViewPopup().setState(rm.getString("main.header.pgp"), state.isHidePgpHeaders());
	menus.getViewPopup().setState(rm.getString("main.header.pgpkey"), state.isHidePgpKeyblock());
    }

    public void
    setRevealState(boolean val) {
	// The reveal-headers item is kept the same in the view and message popups.
	menus.getViewPopup().setState(rm.getString("revealHeaders"), val);
	menus.getMessagePopup().setState(rm.getString("revealHeaders"), val);
    }

    public void
    setFormatState(boolean state) {
	menus.setState(rm.getString("main.note.wordwrap"), state);
	textarea.setFormatState(state);
    }

    // Load a single file for viewing in MailerFrame viewer
    public void
    loadFile(MailerFrame mailer, Message msg) {
	// Builds a one-message virtual folder and loads it into both the list and the text area.
	// Selecting all makes the list selection hold that message.
	message = msg;
	folderItem = new VirtualFolderItem(this, 
					   new File(mailer.getSystemDir()));
	vFolderIndex = folderItem.getFolderIndex();
	vFolderIndex.appendToIndexFile(msg);
	notelist.load(folderItem);
	textarea.load(msg);
	selectAllMessages();
	String subject = msg.getStrippedSubject();
	// A null or empty subject gives a title of the view.msg text plus the message's pop name.
	if (subject == null || subject.length() == 0)
	    setTitle(rm.getString("view.msg")+" - "+msg.getPopName());
	else
	    setTitle(subject);
	mailer.validateMessageWindow();
    }

    public int
    getSelected() {
	// A single viewer always reports one selected message, namely the one given to loadFile; that
	// message is null before loadFile is called.
	if (singleMessageViewer)
	    return 1;
	else
	    return notelist.selected();
    }

    public Message
    getSelectedMessage() {
	if (singleMessageViewer)
	    return message;
	else
	    return notelist.getSelectedMessage();
    }

    public boolean
    isSingleMessageViewer() {
	return singleMessageViewer;
    }
}
