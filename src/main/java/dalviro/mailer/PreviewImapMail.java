/*
 * Shows a POP3 or IMAP4 server mailbox in a window without retrieving it: a folder tree, a message
 * list, a message text pane and a status bar. start may run a startup dialog, then builds the
 * window, and load connects and fills the tree on a background thread. Selecting a folder reloads
 * the list, and displayMessage shows one message. Retrieve, print, copy or move, delete and
 * download-to-file each run on their own thread and disable the popup menus while they work.
 * Printing and downloading receive server data through messageChanged, which writes it to the
 * shared msgStream field, so that field is set before msg.download and cleared after it.
 */
package dalviro.mailer;

import dalviro.mail.Imap4;
import dalviro.mail.Imap4Exception;
import dalviro.mail.Imap4Folder;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.CheckboxMenuItem;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.Panel;
import java.awt.PopupMenu;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.dratedor.NoteContainerCmds;
import org.dratedor.comm.Connection;
import org.dratedor.comm.IncomingMail;
import org.dratedor.dialogs.PersistentDialog;
import org.dratedor.dialogs.YesNoDialog;
import org.dratedor.gui.BevelPanel;
import org.dratedor.gui.ContextMenu;
import org.dratedor.gui.Gui;
import org.dratedor.gui.LogLabel;
import org.dratedor.gui.MainMenu;
import org.dratedor.gui.PBMFrame;
import org.dratedor.gui.PolarCheckboxMenuItem;
import org.dratedor.gui.PolarMenu;
import org.dratedor.gui.PolarMenuItem;
import org.dratedor.gui.PolarPopupMenu;
import org.dratedor.gui.ProgressIndicator;
import org.dratedor.gui.SplitterPanel;
import org.dratedor.server.InboundMailDriver;
import org.dratedor.server.MailTransferException;
import org.dratedor.server.MessageEvent;
import org.dratedor.server.MessageListener;
import org.dratedor.server.MessageWrapper;
import org.dratedor.server.ServerConnection;
import org.dratedor.server.ServerFolder;
import org.dratedor.server.ServerMessage;
import org.dratedor.util.AccountSettings;
import org.dratedor.util.FileUtil;
import org.dratedor.util.ResourceManager;
import org.dratedor.util.SystemSettings;
import org.dratedor.util.Util;

/**
 * The frame is its own listener for menu actions, checkbox items, focus and server message events,
 * and it is the Runnable that downloadMessage hands to a new thread.
 */
public class PreviewImapMail extends PBMFrame implements ItemListener,Runnable,
								MessageListener,ActionListener,FocusListener
{
	private static Logger log = Logger.getLogger(PreviewImapMail.class.getName());
	private static final ResourceManager rm = ResourceManager.current();

	final static String TEMP_FILE="@@@@$$$$.@$@";
	private AccountSettings profile;
	private boolean done;
	private int[] indexes;
	private InboundMailDriver server;
	/**
	 * loadthread holds the running folder load so that close can stop it. Before a new copy or
	 * move starts, any earlier previewcopy thread is stopped.
	 */
	private Thread loadthread,previewcopy;
	/**
	 * Before retrieveMessages, deleteSelected or printSelected starts a new thread of its kind, it
	 * stops the previous thread held in the matching field.
	 */
	public Thread previewretr,previewdel,previewprint;
	private jstreet parent;
	/**
	 * Output for bytes that messageChanged receives from the server. While it is null,
	 * messageChanged returns before it reads any transferred data.
	 */
	private OutputStream msgStream;
	private PreviewMail preview;
	private int connectTime,messages;
	private ImapTree tree;
	private ImapMessageText textarea;
	public ImapList notelist;
	private LogLabel text;
	private NotesLabel msgs;
	/**
	 * msgdir is the scratch folder for this account, and the print job writes its temporary files
	 * there. attachdir is created inside msgdir and is passed to the text pane.
	 */
	private File msgdir,attachdir;
	private Connection connection;
	public ContextMenu messagePopup;
	public PopupMenu treePopup;
	public PopupMenu textPopup;
	private boolean debug;
	private MainMenu menu;
	// main menu
	public CheckboxMenuItem IDM_MSG_WEBKIT, IDM_MSG_TEXTAREA;
	public CheckboxMenuItem IDM_VMSG_WEBKIT, IDM_VMSG_TEXTAREA;
	public CheckboxMenuItem IDM_NOTE_FORMAT, IDM_VNOTE_FORMAT;
	public CheckboxMenuItem IDM_DECODE_MESSAGES, IDM_DECODE_ATTACHMENTS;
	public CheckboxMenuItem IDM_HEADER_NONE, IDM_HEADER_BRIEF, IDM_HEADER_NORMAL, IDM_HEADER_ALL;
	public CheckboxMenuItem IDM_VHEADER_NONE, IDM_VHEADER_BRIEF, IDM_VHEADER_NORMAL, IDM_VHEADER_ALL;
	public CheckboxMenuItem IDM_VDECODE_ATTACHMENTS, IDM_VDECODE_MESSAGES;
	private MenuItem IDM_FOLDER_CREATE,IDM_FOLDER_CREATE_SUB,IDM_FOLDER_RENAME;
	private MenuItem IDM_FOLDER_RELOAD,IDM_FOLDER_DELETE,IDM_FOLDER_EXPANDALL,IDM_FOLDER_COLLAPSEALL;
	// popup menus
	private MenuItem IDM_PFOLDER_CREATE,IDM_PFOLDER_CREATE_SUB,IDM_PFOLDER_RENAME;
	private MenuItem IDM_PFOLDER_RELOAD,IDM_PFOLDER_DELETE,IDM_PFOLDER_EXPANDALL,IDM_PFOLDER_COLLAPSEALL;

	private MenuItem IDM_VFILE_PRINT,IDM_VFILE_DOWNLOAD,IDM_VFILE_RETRIEVE;
	private MenuItem IDM_VFILE_COPY,IDM_VFILE_MOVE,IDM_VFILE_CLIPBOARD,IDM_VFILE_BROWSER;
	private MenuItem IDM_VFILE_MARK;

	private SplitterPanel splitTop,splitBot;
	private ProgressIndicator indicator;
	private int incomingMessage;
	/**
	 * True only when the driver is an Imap4. Folder create, rename and delete, and copy and move
	 * of messages, are offered only in that case.
	 */
	private boolean isImap;
	
	/**
	 * Component that focusGained gives focus back to. It is set through lastFocusWindow and is
	 * null until that method is first called.
	 */
	private Component lastKnownFocusWindow;

/**
 * Constructor for PreviewImapMail.<br>
 * PreviewImapMail is used to browse the selected POP3/IMAP4 server.
 *
 * @param	parent 	the parent frame.
 *
 */
	public PreviewImapMail(jstreet parent,PreviewMail preview,InboundMailDriver server)
	{
		super(8);
		this.server=server;
		isImap=server instanceof Imap4;
		this.parent=parent;
		this.preview=preview;

		// Creates PREIMAP4, then a folder named for the account, then ATCHMNTS, one level at a
		// time. Each mkdir makes only one directory, so the parent must exist before its child is
		// made.
		msgdir=new File(parent.getSystemDir(),"PREIMAP4");
		if(!msgdir.exists())
			msgdir.mkdir();
		msgdir=new File(msgdir,jstreet.Jstreet.getAccount());
		if(!msgdir.exists())
			msgdir.mkdir();
		attachdir=new File(msgdir,"ATCHMNTS");
		if(!attachdir.exists())
			attachdir.mkdir();
		// Empties the account folder when the window opens. close makes the same call, so each
		// preview session starts and ends with msgdir reset.
		jstreet.clearDirectory(msgdir);

		setTitle(rm.getString("preview.mail"));
		// WINDOW_CLOSING events then reach processWindowEvent, which sends them to close.
		enableEvents(AWTEvent.WINDOW_EVENT_MASK);
		setFont(parent.getFont());
		// The parent keeps track of open previews. close undoes this with deregisterPreview.
		parent.registerPreview(this);
		addFocusListener(this);
	}

	public void actionPerformed(ActionEvent evt) {
		// Chooses the handler by comparing object identity with each popup item. Items built only
		// for IMAP stay null on other servers, so their branches can never match a real event
		// source.
		if(evt.getSource()==IDM_PFOLDER_RELOAD)
			reload(false);
		else if(evt.getSource()==IDM_PFOLDER_CREATE)
			createFolder();
		else if(evt.getSource()==IDM_PFOLDER_CREATE_SUB)
			createSubFolder();
		else if(evt.getSource()==IDM_PFOLDER_RENAME)
			rename();
		else if(evt.getSource()==IDM_PFOLDER_DELETE)
			delete();
		else if(evt.getSource()==IDM_PFOLDER_EXPANDALL)
			expandAll();
		else if(evt.getSource()==IDM_PFOLDER_COLLAPSEALL)
			collapseAll();
		else if(evt.getSource() == IDM_VFILE_MOVE)
			moveSelectedToFolder();
		else if(evt.getSource()==IDM_VFILE_COPY)
			copyMessages();
		else if(evt.getSource()==IDM_VFILE_PRINT)
			printSelected();
		else if(evt.getSource()==IDM_VFILE_DOWNLOAD)
			downloadMessage();
		else if(evt.getSource()==IDM_VFILE_RETRIEVE)
			retrieveMessages();
		else if(evt.getSource()==IDM_VFILE_CLIPBOARD)
			copyToClipboard();
		else if(evt.getSource()==IDM_VFILE_BROWSER)
			openBrowser();
		else if(evt.getSource()==IDM_VFILE_MARK)
			toggleSelectedMarks();
	}
	@Override
	public void focusLost(FocusEvent focusevent) {
	}
	@Override
	public void focusGained(FocusEvent e) {
		
		// When the frame gains focus, focus moves on to the component last recorded by
		// lastFocusWindow. If nothing has been recorded yet, nothing is moved.
		Component focusOwner = getLastFocusWindow();
		if (log.isDebugEnabled()) {
			log.debug(
					"last known focus owner "
							+ (focusOwner == null ? " is unknown" : " is " + focusOwner.getClass().getSimpleName()));

		}
		if (focusOwner != null) {
			focusOwner.requestFocus();
		}
	}
	public Component getLastFocusWindow() {
		return lastKnownFocusWindow;
	}

	public final ImapTree getFolderTree() {
		return(tree);
	}
	public void lastFocusWindow(Component focusWindow) {
		if (log.isDebugEnabled()) {
			// The debug message reads focusWindow's class, so focusWindow must not be null while
			// debug logging is on.
			log.debug("lastFocusWindow being assigned to " + focusWindow.getClass().getSimpleName());
		}
		lastKnownFocusWindow=focusWindow;
	}


	public void runBrowser(String url) {
		parent.runBrowser(url);
	}
	public void runBrowser(String url, boolean scrub) {
		parent.runBrowser(url, scrub);
	}
	public void setMessages(int msgs)
	{
		messages=msgs;
	}


/**
 * Returns the parent frame.
 */
	public jstreet getFrameParent()
	{
		return(parent);
	}
/**
 * Sets the debug flag
 */
	public void setDebug(boolean debug)
	{
		this.debug=debug;
		if(log.isDebugEnabled())
			log.debug("setDebug(" + debug + ")");
		// The flag is passed on to the driver so its protocol logging follows the same setting.
		server.setDebug(debug);
	}
/**
 * Returns the debug flag.
 */
	public boolean getDebug()
	{
		return(debug);
	}

	public void start()
	{
		// Only a driver that returns a ServerConnection gets the startup dialog. If the user
		// declines there, the preview closes without building a window or connecting.
		server.startPreview();
		ServerConnection conn=server.getServerConnection();
		boolean proceed=true;
		if(conn!=null)
		{
			PreviewImapStartup startup=new PreviewImapStartup(parent,conn,this);
			startup.show();
			proceed=startup.proceed();
		}
		if(proceed)
		{
			// initWindow must run before load, because load and the server label use the tree and
			// the status label that initWindow creates.
			initWindow();
			show();
			toFront();
			requestFocus();
			// From here on the driver writes its status into the status-bar label.
			server.setLabel(text);
			load();
		}
		else
			close();
	}
	/**
	 * Puts the tree beside the list in splitTop and stacks that pair above the text pane in
	 * splitBot. setupMenu runs first because the set...State calls at the end need its checkbox
	 * fields. Each popup is set up only after the component it attaches to exists.
	 */
	private void initWindow()
	{
		BevelPanel panel1=new BevelPanel(false,2);
		BevelPanel panel2=new BevelPanel(false,2);
		BevelPanel panel3=new BevelPanel(false,2);
		BevelPanel panel4=new BevelPanel(false,0);

		setupMenu();

		panel1.setLayout(new BorderLayout());
		panel2.setLayout(new BorderLayout());
		panel3.setLayout(new BorderLayout());
		panel4.setLayout(new BorderLayout());

		tree=new ImapTree(this);
		setupTreePopup();
		tree.setPopup(treePopup);
		// Selecting a folder reloads its messages over the open session. A deselect event is
		// ignored.
		tree.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent evt) {
					if(evt.getStateChange()==ItemEvent.SELECTED)
						reload(false);
				}
			} 
		);
		panel1.add("Center",tree);
		notelist=new ImapList(this);
		setupMessagePopup();
		notelist.setMessagePopup(messagePopup);
		panel2.add("Center",notelist);
		textarea=new ImapMessageText(this,msgdir,attachdir,
										parent.textarea.getViewStyle());
		// The listener must be registered before any download, or messageChanged would not receive
		// the transferred bytes.
		server.addMessageListener(this);
		setupTextPopup();
		textarea.setPopup(textPopup);
		panel3.add("Center",textarea);

		SystemSettings sys = SystemSettings.getInstance();
		splitTop=new SplitterPanel(true);
		// Both splitter positions are read from SystemSettings, and close stores them back.
		splitTop.setSplitterPosition(sys.getPreviewTopSplitterPos());
		splitTop.add(panel1);
		splitTop.add(panel2);

		splitBot=new SplitterPanel(false);
		splitBot.setSplitterPosition(sys.getPreviewBotSplitterPos());
		splitBot.add(splitTop);
		splitBot.add(panel3);

		panel4.add("Center",splitBot);

		add(panel4);

		add("South",setupStatusPanel());

		// When no saved position can be restored, the content is sized to the dimension
		// Gui.sizeToPercentage(0.6) returns, plus the frame insets on each side, and the frame is
		// centred.
		if(!sys.restorePreviewPosition(this)) {
			pack();
			Dimension dim = Gui.sizeToPercentage(0.6);
			setSize(getInsets().left+getInsets().right+dim.width,
					getInsets().top+getInsets().bottom+dim.height);
			Gui.centerDialog(this, null);
		}

		// Masking with 3 keeps the header level within 0 to 3. For example, a parent state of 6
		// becomes 6 & 3 = 2, which is normal headers.
		setHeaderState(parent.textarea.getHeaderState() & 3);
		// The preview starts with the same decode, attachment, wrap and view settings as the main
		// window's text pane.
		setDecodeState(parent.textarea.getDecodeState());
		setAttachmentState(parent.textarea.getAttachmentState());
		setFormatState(parent.textarea.getFormatState());
		setViewStyle(parent.textarea.getViewStyle());

	}
	private Panel setupStatusPanel()
	{
		Panel panel=new Panel();
		GridBagLayout grid=new GridBagLayout();
		GridBagConstraints con=new GridBagConstraints();

		// Preferred column widths are 85 and 15, and the weights share any extra width in the same
		// 85:15 ratio. For example, 100 extra pixels give 85 to the status text and 15 to the
		// message count.
		int[] columnWidths={85,15};
		grid.columnWidths=columnWidths;

		double[] columnWeights={85,15};
		grid.columnWeights=columnWeights;

		con.gridx=0;
		con.gridy=0;
		con.gridwidth=1;
		con.gridheight=1;
		con.anchor=GridBagConstraints.WEST;
		con.fill=GridBagConstraints.HORIZONTAL;

		panel.setLayout(grid);
		text=new LogLabel("",Label.LEFT);
		// The progress indicator reports into the status label and is given the server name from
		// the driver's state.
		indicator=new ProgressIndicator("preview.mail",text);
		indicator.setServer(server.state().getName());
		panel.add(new BevelPanel(false,text),con);

		con.gridx=1;
		con.anchor=GridBagConstraints.EAST;

		msgs=new NotesLabel(Label.RIGHT);
		panel.add(new BevelPanel(false,msgs),con);

		return(panel);
	}
	public void decodeMessages()
	{
		// Toggles by reading the text pane's current state rather than the clicked item.
		// set...State then checks both the menu-bar item and its popup twin.
		setDecodeState(!textarea.getDecodeState());
	}
	private void setDecodeState(boolean decodeState)
	{
		IDM_DECODE_MESSAGES.setState(decodeState);
		IDM_VDECODE_MESSAGES.setState(decodeState);
		textarea.setDecodeState(decodeState);
		// Attachment decoding can only be switched while message decoding is on, so the attachment
		// items are disabled along with it.
		IDM_DECODE_ATTACHMENTS.setEnabled(decodeState);
		IDM_VDECODE_ATTACHMENTS.setEnabled(decodeState);
	}
	public void decodeAttachments()
	{
		setAttachmentState(!textarea.getAttachmentState());
	}
	private void setAttachmentState(boolean attachmentState)
	{
		IDM_DECODE_ATTACHMENTS.setState(attachmentState);
		IDM_VDECODE_ATTACHMENTS.setState(attachmentState);
		textarea.setAttachmentState(attachmentState);
	}
	public void wordWrap()
	{
		setFormatState(!textarea.getFormatState());
	}
	private void setFormatState(boolean formatState)
	{
		IDM_NOTE_FORMAT.setState(formatState);
		IDM_VNOTE_FORMAT.setState(formatState);
		textarea.setFormatState(formatState);
	}
	public void headersNone()
	{
		setHeaderState(0);
	}
	public void headersBrief()
	{
		setHeaderState(1);
	}
	public void headersNormal()
	{
		setHeaderState(2);
	}
	public void headersAll()
	{
		setHeaderState(3);
	}
	/**
	 * Header levels run from 0 (none) to 3 (all). Any other value leaves all eight items unchecked
	 * but is still passed to the text pane.
	 */
	private void setHeaderState(int headerState)
	{
		IDM_HEADER_NONE.setState(headerState==0);
		IDM_HEADER_BRIEF.setState(headerState==1);
		IDM_HEADER_NORMAL.setState(headerState==2);
		IDM_HEADER_ALL.setState(headerState==3);
		IDM_VHEADER_NONE.setState(headerState==0);
		IDM_VHEADER_BRIEF.setState(headerState==1);
		IDM_VHEADER_NORMAL.setState(headerState==2);
		IDM_VHEADER_ALL.setState(headerState==3);
		textarea.setHeaderState(headerState);
	}
	public void browserWebKit()
	{
		setViewStyle(2);
	}
	public void browserText()
	{
		setViewStyle(1);
	}
	private void setViewStyle(int viewstyle)
	{
		IDM_MSG_WEBKIT.setState(false);
		IDM_VMSG_WEBKIT.setState(false);
		IDM_MSG_TEXTAREA.setState(false);
		IDM_VMSG_TEXTAREA.setState(false);
		// Case 2 breaks only inside the JDK check. On an older runtime it falls through to default
		// and checks the text-browser items, while the text pane still receives 2.
		switch (viewstyle) {
			case 2 :
				if (Util.isJDK7plus()) {
					IDM_MSG_WEBKIT.setState(true);
					IDM_VMSG_WEBKIT.setState(true);
					break;
				}
			default :
				IDM_MSG_TEXTAREA.setState(true);
				IDM_VMSG_TEXTAREA.setState(true);
				break;
		}
		textarea.setViewStyle(viewstyle);
		// Changing the view style can swap the pane's contents, so the layout is invalidated and
		// then validated again.
		invalidate();
		validate();
	}
	public MainMenu getMainMenu()
	{
		return menu;
	}
	private void setupMenu()
	{
		// Each action string matches a public method of this class, for example "reloadMessages"
		// or "headersBrief". A null stands where no shortcut is given, and items marked "*" carry
		// a starting state of "true" or "false".
		String[] mainMenu={
			rm.getString("file"),rm.getString("close"),"close",null,
			"}",
			rm.getString("folder"),
				rm.getString("create.a.folder"),"createFolder",null,
				rm.getString("create.a.subfolder"),"createSubFolder",null,
				rm.getString("rename"),"rename",null,
				rm.getString("reload.msgs"),"reloadMessages",
					NoteContainerCmds.GetNewMessages.getShortcutKey(),
				rm.getString("delete"),"delete",null,
			"_",
				rm.getString("expand.all"),"expandAll",NoteContainerCmds.ExpandAll.getShortcutKey(),
				rm.getString("collapse.all"),"collapseAll",
					NoteContainerCmds.CollapseAll.getShortcutKey(),
			"}",
			rm.getString("message"),
				rm.getString("print.selected.msgs"),"printSelected",
					NoteContainerCmds.Print.getShortcutKey(),
				rm.getString("retrieve.sel.msgs.file"),"downloadMessage",null,
				rm.getString("retrieve.sel.msg"),"retrieveMessages",null,
			"_",
				rm.getString("msg.display.opts"),
				"{",
					rm.getString("browser.win.style"),
					"{",
						"*", rm.getString("web.browser"), "browserWebKit", null, "false",
						"*", rm.getString("text.browser"), "browserText", null, "true",
					"}",
					"*",rm.getString("word.wrap"),"wordWrap",
						NoteContainerCmds.WordWrap.getShortcutKey(),"true",
					"*",rm.getString("decode.messages"),"decodeMessages",null,"true",
					"*",rm.getString("decode.attachments"),"decodeAttachments",null,"true",
					rm.getString("headers"),
					"{",
						"*",rm.getString("none"),"headersNone",null,"false",
						"*",rm.getString("brief"),"headersBrief",null,"true",
						"*",rm.getString("normal"),"headersNormal",null,"false",
						"*",rm.getString("all"),"headersAll",null,"false",
					"}",
				"}",
			"_",
			rm.getString("select"),"{",
				rm.getString("select.all.messages"),"selectAllMessages",
						NoteContainerCmds.SelectAllMessages.getShortcutKey(),
				rm.getString("select.marked.msgs"),"selectMarkedMsgs",null,
				rm.getString("select.all"),
					null,null,rm.getString("word"),
						null,null,rm.getString("line"),
						null,null,rm.getString("paragraph"),
					null,null,
				rm.getString("deselect.all"),"deselectAllMessages",
						NoteContainerCmds.UnselectAllMessages.getShortcutKey(),
			"}","_",
				rm.getString("move.selected.2folder"),"moveSelectedToFolder",
					NoteContainerCmds.Move.getShortcutKey(),
				rm.getString("copy.selected.2folder"),"copyMessages",null,
				rm.getString("copy.selected.2clip"),"copyToClipboard",null,
				rm.getString("open.browser.using.selected"),"openBrowser",
						NoteContainerCmds.InternetBrowser.getShortcutKey(),
				rm.getString("mark.selected.msgs"),"toggleSelectedMarks",null,
			"_",
				rm.getString("delete.sel"),"deleteSelected",
					NoteContainerCmds.DelNoTrash.getShortcutKey(),
			"}","}"
		};
		menu=new MainMenu(mainMenu,this);
		setMenuBar(menu);
		// Without IMAP, the folder-editing and copy/move items stay in the menu but are disabled.
		// They are found by their localized label.
		if(!isImap) {
			menu.getMenuItem(rm.getString("create.a.folder")).setEnabled(false);
			menu.getMenuItem(rm.getString("create.a.subfolder")).setEnabled(false);
			menu.getMenuItem(rm.getString("rename")).setEnabled(false);
			menu.getMenuItem(rm.getString("delete")).setEnabled(false);
			menu.getMenuItem(rm.getString("copy.selected.2folder")).setEnabled(false);
			menu.getMenuItem(rm.getString("move.selected.2folder")).setEnabled(false);
		}
		// These checkbox fields are found by label text, so they depend on getMenuItem resolving
		// each localized string, such as "none" or "all", to the intended item.
		IDM_DECODE_MESSAGES=(CheckboxMenuItem)menu.getMenuItem(rm.getString("decode.messages"));
		IDM_DECODE_ATTACHMENTS=(CheckboxMenuItem)menu.getMenuItem(rm.getString("decode.attachments"));
		IDM_NOTE_FORMAT=(CheckboxMenuItem)menu.getMenuItem(rm.getString("word.wrap"));
		IDM_HEADER_NONE=(CheckboxMenuItem)menu.getMenuItem(rm.getString("none"));
		IDM_HEADER_BRIEF=(CheckboxMenuItem)menu.getMenuItem(rm.getString("brief"));
		IDM_HEADER_NORMAL=(CheckboxMenuItem)menu.getMenuItem(rm.getString("normal"));
		IDM_HEADER_ALL=(CheckboxMenuItem)menu.getMenuItem(rm.getString("all"));
		IDM_MSG_TEXTAREA=(CheckboxMenuItem)menu.getMenuItem(rm.getString("text.browser"));
		IDM_MSG_WEBKIT=(CheckboxMenuItem)menu.getMenuItem(rm.getString("web.browser"));
	}

	/**
	 * Builds the message-list popup in the same flat string layout as the main menu. The list is
	 * then copied into a String array for ContextMenu.
	 */
	public void setupMessagePopup()
	{
		ArrayList popup=new ArrayList();
		popup.add(rm.getString("print.selected.msgs"));
		popup.add("printSelected");
		popup.add(NoteContainerCmds.Print.getShortcutKey());
		popup.add(rm.getString("retrieve.sel.msgs.file"));
		popup.add("downloadMessage");
		// null marks an item that has no shortcut key.
		popup.add(null);
		popup.add(rm.getString("retrieve.sel.msg"));
		popup.add("retrieveMessages");
		popup.add(null);


		// Move and copy to a folder are added only for IMAP, because POP3 has no second folder to
		// target.
		if(isImap) {
			popup.add("_");
			popup.add(rm.getString("move.selected.2folder"));
			popup.add("moveSelectedToFolder");
			popup.add(NoteContainerCmds.Move.getShortcutKey());
			popup.add(rm.getString("copy.selected.2folder"));
			popup.add("copyMessages");
			popup.add(null);
		}



		popup.add(rm.getString("mark.selected.msgs"));
		popup.add("toggleSelectedMarks");
		popup.add(null);
		popup.add("_");
		popup.add(rm.getString("delete.sel"));
		popup.add("deleteSelected");
		popup.add(NoteContainerCmds.DelNoTrash.getShortcutKey());
		popup.add("}");
		String[] msgPopup=new String[popup.size()];
		popup.toArray(msgPopup);
		messagePopup=new ContextMenu(msgPopup,this);
		// The popup is attached to the list that setMessagePopup was given in initWindow, so
		// notelist must exist before this runs.
		notelist.add(messagePopup);
	}
/**
 * Sets up the tree popup menu
 */
	public void setupTreePopup() {
		// Builds the folder-tree popup. Reload is always present, and the folder create, rename,
		// delete and expand/collapse items are added only for IMAP. Every item routes to
		// actionPerformed.
		treePopup=new PolarPopupMenu();
		Font menuFont = parent.getMenuFont();
		if(isImap) {
			IDM_PFOLDER_CREATE = new PolarMenuItem(rm.getString("create.a.folder"));
			IDM_PFOLDER_CREATE.addActionListener(this);
			IDM_PFOLDER_CREATE.setFont(menuFont);
			treePopup.add(IDM_PFOLDER_CREATE);
			IDM_PFOLDER_CREATE_SUB = new PolarMenuItem(rm.getString("create.a.subfolder"));
			IDM_PFOLDER_CREATE_SUB.addActionListener(this);
			IDM_PFOLDER_CREATE_SUB.setFont(menuFont);
			treePopup.add(IDM_PFOLDER_CREATE_SUB);
			IDM_PFOLDER_RENAME = new PolarMenuItem(rm.getString("rename"));
			IDM_PFOLDER_RENAME.addActionListener(this);
			IDM_PFOLDER_RENAME.setFont(menuFont);
			treePopup.add(IDM_PFOLDER_RENAME);
			treePopup.addSeparator();
		}
		IDM_PFOLDER_RELOAD = new PolarMenuItem(rm.getString("reload.msgs"));
		IDM_PFOLDER_RELOAD.addActionListener(this);
		IDM_PFOLDER_RELOAD.setFont(menuFont);
		treePopup.add(IDM_PFOLDER_RELOAD);

		if(isImap) {
			treePopup.addSeparator();
			IDM_PFOLDER_DELETE = new PolarMenuItem(rm.getString("delete"));
			IDM_PFOLDER_DELETE.addActionListener(this);
			IDM_PFOLDER_DELETE.setFont(menuFont);
			treePopup.add(IDM_PFOLDER_DELETE);
			treePopup.addSeparator();
			IDM_PFOLDER_EXPANDALL = new PolarMenuItem(rm.getString("expand.all"));
			IDM_PFOLDER_EXPANDALL.addActionListener(this);
			IDM_PFOLDER_EXPANDALL.setFont(menuFont);
			treePopup.add(IDM_PFOLDER_EXPANDALL);
			IDM_PFOLDER_COLLAPSEALL = new PolarMenuItem(rm.getString("collapse.all"));
			IDM_PFOLDER_COLLAPSEALL.addActionListener(this);
			IDM_PFOLDER_COLLAPSEALL.setFont(menuFont);
			treePopup.add(IDM_PFOLDER_COLLAPSEALL);
		}
		// Adds the popup to the tree, which must already be created.
		tree.add(treePopup);
	}
/**
 * Sets up the message text popup menu.
 */
	private void setupTextPopup() {
		// Plain commands use action listeners that lead to actionPerformed. The checkbox twins of
		// the main-menu options use item listeners that lead to itemStateChanged.
		textPopup=new PolarPopupMenu();
		
		Font menuFont = parent.getMenuFont();
		IDM_VFILE_PRINT = new PolarMenuItem(rm.getString("print")+"...");
		IDM_VFILE_PRINT.addActionListener(this);
		IDM_VFILE_PRINT.setFont(menuFont);
		textPopup.add(IDM_VFILE_PRINT);
		
		IDM_VFILE_DOWNLOAD = new PolarMenuItem(rm.getString("retrieve.2file"));
		IDM_VFILE_DOWNLOAD.addActionListener(this);
		IDM_VFILE_DOWNLOAD.setFont(menuFont);
		textPopup.add(IDM_VFILE_DOWNLOAD);
		
		IDM_VFILE_RETRIEVE = new PolarMenuItem(rm.getString("retrieve.message"));
		IDM_VFILE_RETRIEVE.addActionListener(this);
		IDM_VFILE_RETRIEVE.setFont(menuFont);
		textPopup.add(IDM_VFILE_RETRIEVE);
		
		IDM_VFILE_MARK = new PolarMenuItem(rm.getString("mark.selected.msgs"));
		IDM_VFILE_MARK.addActionListener(this);
		IDM_VFILE_MARK.setFont(menuFont);
		textPopup.add(IDM_VFILE_MARK);
		
		textPopup.addSeparator();
		Menu menuFormat = new PolarMenu(rm.getString("msg.display.opts"));
		menuFormat.setFont(menuFont);
		textPopup.add(menuFormat);
		
		Menu menuMsg = new PolarMenu(rm.getString("browser.win.style"));
		menuMsg.setFont(menuFont);

		IDM_VMSG_WEBKIT = new PolarCheckboxMenuItem(rm.getString("web.browser"));
		IDM_VMSG_WEBKIT.addItemListener(this);
		IDM_VMSG_WEBKIT.setFont(menuFont);
		menuMsg.add(IDM_VMSG_WEBKIT);
		
		IDM_VMSG_TEXTAREA = new PolarCheckboxMenuItem(rm.getString("text.browser"));
		IDM_VMSG_TEXTAREA.addItemListener(this);
		IDM_VMSG_TEXTAREA.setFont(menuFont);
		menuMsg.add(IDM_VMSG_TEXTAREA);
		
		menuFormat.add(menuMsg);
		
		IDM_VNOTE_FORMAT = new PolarCheckboxMenuItem(rm.getString("word.wrap"));
		IDM_VNOTE_FORMAT.addItemListener(this);
		IDM_VNOTE_FORMAT.setFont(menuFont);
		menuFormat.add(IDM_VNOTE_FORMAT);
		
		IDM_VDECODE_MESSAGES = new PolarCheckboxMenuItem(rm.getString("decode.messages"));
		IDM_VDECODE_MESSAGES.addItemListener(this);
		IDM_VDECODE_MESSAGES.setFont(menuFont);
		menuFormat.add(IDM_VDECODE_MESSAGES);
		
		IDM_VDECODE_ATTACHMENTS = new PolarCheckboxMenuItem(rm.getString("decode.attachments"));
		IDM_VDECODE_ATTACHMENTS.addItemListener(this);
		IDM_VDECODE_ATTACHMENTS.setFont(menuFont);
		menuFormat.add(IDM_VDECODE_ATTACHMENTS);
		
		Menu menuHeaders = new PolarMenu(rm.getString("headers"));
		menuHeaders.setFont(menuFont);
		
		IDM_VHEADER_NONE = new PolarCheckboxMenuItem(rm.getString("none"));
		IDM_VHEADER_NONE.addItemListener(this);
		IDM_VHEADER_NONE.setFont(menuFont);
		menuHeaders.add(IDM_VHEADER_NONE);
		
		IDM_VHEADER_BRIEF = new PolarCheckboxMenuItem(rm.getString("brief"));
		IDM_VHEADER_BRIEF.addItemListener(this);
		IDM_VHEADER_BRIEF.setFont(menuFont);
		menuHeaders.add(IDM_VHEADER_BRIEF);
		
		IDM_VHEADER_NORMAL = new PolarCheckboxMenuItem(rm.getString("normal"));
		IDM_VHEADER_NORMAL.addItemListener(this);
		IDM_VHEADER_NORMAL.setFont(menuFont);
		menuHeaders.add(IDM_VHEADER_NORMAL);
		
		IDM_VHEADER_ALL = new PolarCheckboxMenuItem(rm.getString("all"));
		IDM_VHEADER_ALL.addItemListener(this);
		IDM_VHEADER_ALL.setFont(menuFont);
		menuHeaders.add(IDM_VHEADER_ALL);
		
		menuFormat.add(menuHeaders);
		
		textPopup.addSeparator();

		if(isImap) {
			IDM_VFILE_MOVE = new PolarMenuItem(rm.getString("move2folder"));
			IDM_VFILE_MOVE.addActionListener(this);
			IDM_VFILE_MOVE.setFont(menuFont);
			textPopup.add(IDM_VFILE_MOVE);
			
			IDM_VFILE_COPY = new PolarMenuItem(rm.getString("copy2folder"));
			IDM_VFILE_COPY.addActionListener(this);
			IDM_VFILE_COPY.setFont(menuFont);
			textPopup.add(IDM_VFILE_COPY);
		}
		IDM_VFILE_CLIPBOARD = new PolarMenuItem(rm.getString("copy.selected.2clip"));
		IDM_VFILE_CLIPBOARD.addActionListener(this);
		IDM_VFILE_CLIPBOARD.setFont(menuFont);
		textPopup.add(IDM_VFILE_CLIPBOARD);
		
		this.IDM_VFILE_BROWSER = new PolarMenuItem(rm.getString("open.browser.using.selected"));
		this.IDM_VFILE_BROWSER.addActionListener(this);
		IDM_VFILE_BROWSER.setFont(menuFont);
		textPopup.add(IDM_VFILE_BROWSER);

		// Attaches the popup to the text pane, which initWindow creates before calling this
		// method.
		textarea.add(textPopup);
	}

	public void enableMenu(boolean parm)
	{
		// Enables or disables only the three popups, not the menu bar. A NullPointerException, for
		// example from a call made before initWindow has built the popups, is caught and ignored.
		try {
			enablePopup(treePopup,parm);
			enablePopup(messagePopup,parm);
			enablePopup(textPopup,parm);
		}
		catch(NullPointerException e) {	}
	}
	private void enableMenu(Menu menu,boolean parm)
	{
		for(int i=0;i < menu.getItemCount();i++)
			menu.getItem(i).setEnabled(parm);
		menu.setEnabled(parm);
	}
	private void enablePopup(PopupMenu popup,boolean parm)
	{
		// Only top-level items are switched. Disabling a submenu item disables its entries through
		// the Menu itself.
		for(int i=0;i < popup.getItemCount();i++)
			popup.getItem(i).setEnabled(parm);
	}

	public void createFolder()
	{
		tree.createFolder(this,server);
	}

	public void createSubFolder()
	{
		tree.createSubFolder(this,server);
	}

	public void reloadMessages()
	{
		reload(true);
	}
	/**
	 * With relogon false, the current folder is reloaded over the open session. With relogon true,
	 * the list is closed, the driver logs off and connect runs before the load. The connect
	 * happens on the calling thread.
	 */
	private void reload(boolean relogon)
	{
		enableMenu(false);
		textarea.clear();
		if(relogon) {
			notelist.close();
			server.logoff();
			connect();
		}
		try {
			// An IOException here is only logged, and the text pane stays cleared.
			notelist.load(tree.getCurrent(),text,msgs);
		}
		catch (IOException x) {
			log.error("reload caught " + x,x);
		}
	}


	public void rename()
	{
		// The status text is cleared after renaming, whatever the result.
		tree.renameFolder(this);
		text.setText("");
	}
	public void delete()
	{
		// Does nothing without a current folder. After the user confirms and the deletion
		// succeeds, the list selection, the mailbox and the text pane are cleared so that nothing
		// from the removed folder stays on screen.
		ServerFolder folder=tree.getCurrent();
		if(folder!=null) {
			YesNoDialog msgbox=new YesNoDialog(this,rm.getString("delete.selected.folder"));
			if(msgbox.isYes()) {
				if(tree.deleteFolder(this,folder)) {
					notelist.select(-1);
					notelist.setMailbox(null);
					textarea.clear();
				}
			}
		}
		text.setText("");
	}

	public void expandAll()
	{
		tree.expandCollapse(true);
	}
	public void collapseAll()
	{
		tree.expandCollapse(false);
	}
	public void copyToClipboard()
	{
		textarea.copy();
	}
	public void openBrowser()
	{
		int[] ind;
		ind=notelist.getSelectedIndexes();
		// Works only when exactly one message is selected. The selected text in the message pane,
		// trimmed, is used as the address, and a null selection is ignored.
		if(ind != null && ind.length == 1) {
			String url;

			url=textarea.getSelectedText();
			if(url != null)
				runBrowser(url.trim(), false);
		}
	}
	public void moveSelectedToFolder()
	{
		copyMessages(true);
	}
	/**
	 * A menu-bar item and its popup twin lead to the same toggle method, which keeps both items in
	 * step through set...State.
	 */
	public void itemStateChanged(ItemEvent e) {
		if((e.getSource()==IDM_MSG_WEBKIT ) || (e.getSource()==IDM_VMSG_WEBKIT))
			browserWebKit();
		else if((e.getSource()==IDM_MSG_TEXTAREA) || (e.getSource()==IDM_VMSG_TEXTAREA))
			browserText();
		else if((e.getSource()==IDM_DECODE_MESSAGES) || (e.getSource()==IDM_VDECODE_MESSAGES))
			decodeMessages();
		else if((e.getSource()==IDM_DECODE_ATTACHMENTS) || (e.getSource()==IDM_VDECODE_ATTACHMENTS))
			decodeAttachments();
		else if((e.getSource()==IDM_NOTE_FORMAT) || (e.getSource()==IDM_VNOTE_FORMAT))
			wordWrap();
		else if((e.getSource()==IDM_HEADER_NONE) || (e.getSource()==IDM_VHEADER_NONE))
			headersNone();
		else if((e.getSource()==IDM_HEADER_BRIEF) || (e.getSource()==IDM_VHEADER_BRIEF))
			headersBrief();
		else if((e.getSource()==IDM_HEADER_NORMAL) || (e.getSource()==IDM_VHEADER_NORMAL))
			headersNormal();
		else if((e.getSource()==IDM_HEADER_ALL) || (e.getSource()==IDM_VHEADER_ALL))
			headersAll();
	}

	public void processWindowEvent(WindowEvent evt)
	{
		// Closing goes through close so the server session and layout are handled. Every other
		// window event gets the default handling.
		if(evt.getID()==WindowEvent.WINDOW_CLOSING)
			close();
		else super.processWindowEvent(evt);
	}

	/**
	 * Order matters: the driver's preview mode ends and the listener is removed before logoff. The
	 * layout is saved, the owners are told, and background work is stopped before the window is
	 * disposed and the scratch folder emptied.
	 */
	public void close()
	{
		if(server!=null) {
			server.endPreview();
			server.removeMessageListener(this);
			server.logoff();
			// Clearing server makes a second close skip the server teardown.
			server=null;
		}
		// Layout is saved only if the window was shown, so a preview refused at the startup dialog
		// saves nothing.
		if(isVisible()) {
			SystemSettings sysProf = SystemSettings.getInstance();
			sysProf.storePreviewPosition(this);
			sysProf.setPreviewTopSplitterPos(splitTop.getSplitterPosition());
			sysProf.setPreviewBotSplitterPos(splitBot.getSplitterPosition());
			sysProf.save();
		}
		parent.deregisterPreview(this);
		if(preview!=null)
			preview.previewDone(this);
		done=true;
		enableMenu(false);
		// Stops a folder load that is still running so it cannot touch the disposed window.
		if(loadthread!=null) {
			loadthread.stop();
			loadthread=null;
		}
		if(notelist!=null)
			notelist.close();
		setVisible(false);
		dispose();
		jstreet.clearDirectory(msgdir);
		parent.resetLastOnline();
	}
	public void peekMessage()
	{
	}

	private String fixSubject(String text)
	{
		// Turns square brackets into parentheses. For example, "[list] news" becomes "(list)
		// news".
		text=text.replace('[', '(').replace(']', ')');
		return(text);
	}

	public void load()
	{
		load(true);
	}
	/**
	 * With connect false, the existing session is reused and only the folder tree is loaded again.
	 */
	public void load(final boolean connect)
	{
		loadthread=new Thread("PreviewImap load") {
			@Override
			public void run() {
				enableMenu(false);
				// When connect is true and connect() fails, the preview closes instead of loading
				// folders.
				if(!connect || connect()) {
					text.setText(rm.getString("loading.folders"));
					loadMailBoxes();
					text.setText(rm.getString("folder.loaded2"));
					enableMenu(true);
				}
				else {
					// loadthread is cleared before close so that close does not stop the very
					// thread that is running it.
					loadthread=null;
					close();
				}
				loadthread=null;
			}
		};
		loadthread.start();	
	}

	public boolean connect()
	{
		try {
			indicator.startLogon();
			// Only an Imap4 driver is given the progress indicator during logon.
			if(server instanceof Imap4)
				((Imap4)server).setProgressIndicator(indicator);
			server.logon();
			indicator.logonDone(server.isActive());
			// Success means the driver reports itself active after logon. A MailTransferException
			// is shown on the indicator and returns false.
			return(server.isActive());
		}
		catch(MailTransferException x) {
			log.error("connect caught "+x,x);
			indicator.setMailTransferError(x);
			return(false);
		}

	}

	public void loadMailBoxes()
	{
		tree.load(server,text);
	}
/**
 * Clears the notes text display.
 *
 */
	public void clearMessage()
	{
		textarea.clear();
	}
/**
 * display message in the notes text display.
 *
 * @param msg - the message to display
 *
 */
	public void displayMessage(ServerMessage msg)
	{
		// Popups stay disabled while the text pane loads the message.
		enableMenu(false);
		textarea.load(msg,text);
	}
	
	public void retrieveMessages()
	{
		if(previewretr!=null)
			previewretr.stop();
		// The selection is captured on the calling thread before the worker starts. With no
		// selection, no thread is created.
		final ServerMessage[] sel=getSelectedRecords();
		if(sel!=null) {
			previewretr=new Thread("PreviewImap retrieve") {
				@Override
				public void run() {
					retrieveTheMessages(sel);
				}
			};
			previewretr.start();
		}
	}
/**
 * Retrieves the supplied notes.
 *
 * @param	msg the notes to read.
 *
 */
	public void retrieveTheMessages(ServerMessage[] msg)
	{
		enableMenu(false);
		// The indicator is told the message count so it can report progress across the batch.
		indicator.setMessageCount(msg.length);
		incomingMessage = 0;
		msgStream=null;
		IncomingMail incomingMail = new IncomingMail(jstreet.getInstance());
		try {
			incomingMail.getMessageList(server, msg, false, 2);
			// The parent's message list is sorted after the retrieved messages are added.
			parent.sortMessages();
			text.setText(incomingMail.downloadSuccessful() ?
							rm.getString("msg.retrieve.done") : rm.getString("error.down.msg"));
		}
		catch (IOException x) {
			log.error("retrieveTheMessages error "+x,x);
		}
		catch (MailTransferException xx) {
			log.error("retrieveTheMessages error "+xx,xx);
		}
		// Popups are re-enabled even when retrieval failed with a logged exception.
		enableMenu(true);
	}
/**
 * Returns the selected records from the notes list.
 *
 * @return One or more notes, or null when none is selected.
 *
 */
	private ServerMessage[] getSelectedRecords()
	{
		int[] selected;
		// Returns null for a null or empty selection. Otherwise it returns one message for each
		// selected index, in the same order.
		if((selected=notelist.getSelectedIndexes())!=null && selected.length>0) {
			incomingMessage=0;
			ServerMessage[] res=new ServerMessage[selected.length];
			for(int i=0;i < selected.length;i++)
				res[i]=notelist.getMessage(selected[i]);
			return(res);
		}
		return(null);
	}
	public void copyMessages()
	{
		copyMessages(false);
	}
	public void copyMessages(boolean move)
	{
		if(previewcopy!=null)
			previewcopy.stop();
		final int[] sel=notelist.getSelectedIndexes();
		if(sel!=null && sel.length>0) {
			// The target folder is chosen in a dialog on the calling thread. If it returns null,
			// no worker starts.
			final Imap4Folder folder=new ImapSelectFolder(this,tree).getFolder();
			if(folder!=null) {
				final boolean moving=move;
				previewcopy=new Thread("PreviewImap copy messages") {
					@Override
					public void run() {
						try {
							copyTheMessages(folder,sel,moving);
						}
						catch(Imap4Exception x) {
							log.error("copyMessages error " + x,x);
						}
					}
				};
				previewcopy.start();
			}
		}
	}
	private void copyTheMessages(ServerFolder mailbox,int[] sel,boolean move) throws Imap4Exception
	{
		boolean ret_code=false;
		String verb=rm.getString("copying");
		String verb1=rm.getString("copied");
		if(move) {
			verb=rm.getString("moving");
			verb1=rm.getString("moved");
		}
		enableMenu(false);
		text.setText(verb+" ["+sel.length+rm.getString("msgs.bracketed"));
		// Copies first. For a move, the originals are deleted only after the whole copy has
		// succeeded.
		ret_code=notelist.copyMessages(sel,mailbox);
		if(ret_code && move) {
			// Deletes from the last selected index backward, so removing a row does not shift the
			// indexes still to be processed. For example, with {2,5}, row 5 goes first and row 2
			// is still at 2. The loop stops at the first failure.
			for(int i=sel.length-1;ret_code && i >= 0;i--) {
				int msgNr=sel[i];
				ServerMessage msg=notelist.getMessage(msgNr);
				text.setText(rm.getString("deleting.msg")+msg.getMessageId()+"]");

				try {
					msg.delete();
					// If the row being removed is the only selection, the message shown for it is
					// cleared.
					if(notelist.isIndexSelected(msgNr) && notelist.getSelectedItemCount()==1)
						textarea.clear();
					notelist.removeItem(msgNr);
					notelist.updateMessages(msgs);
				}
				catch(MailTransferException mx) {
					log.error("copyTheMessages error "+mx,mx);
					ret_code=false;
				}
				catch(IOException x) {
					log.error("copyTheMessages error "+x,x);
					ret_code=false;
				}
			}
			// The current message is cleared only when every deletion succeeded.
			if(ret_code)
				notelist.clearCurrentMsg();
		}
		// The status names the number of messages and whether they were copied or moved, or it
		// reports the failed operation.
		if(ret_code)
			text.setText("["+sel.length+rm.getString("msgs.bracketed.were")+verb1+" "+
								rm.getString("successfully")+".");
		else if(move)
			text.setText(rm.getString("msg.move.failed"));
		else
			text.setText(rm.getString("msg.copy.failed"));
		enableMenu(true);
	}
/**
 * Downloads the selected message to a file.
 */
	public void downloadMessage()
	{
		// Needs a selected row. The work is done in run on a new thread.
		if(notelist.getSelectedIndex()!=-1) {
			Thread downthread=new Thread(this,"Download Preview messages");
			downthread.start();
		}
	}

	public void run()
	{
		File tempfile=null;
		String errMsg=null;
		// Saves only the single selected message. If there is no message, or the save dialog
		// returns null, nothing happens.
		ServerMessage msg=notelist.getSelectedMessage();
		if(msg != null) {
			incomingMessage=0;
			tempfile=PersistentDialog.saveDialog("SaveMsgDir",this,rm.getString("save.to.file"),null);
			if(tempfile != null) {
				try {
					msgStream=new FileOutputStream(tempfile);

					try {
						// msgStream must be set before download, because the data arrives through
						// messageChanged and is written to that field.
						msg.download(2);
					} finally {
						// The field is cleared before the stream is closed, so a later transfer
						// event finds null and skips writing to the closed file.
						OutputStream out=msgStream;
						msgStream=null;
						out.close();
					}
				} catch (IOException e) {
					log.error(e.toString(), e);
				} catch (MailTransferException e) {
					// A transfer error is shown in the status bar with the message id. An
					// IOException is only logged.
					errMsg=rm.getString("error.down.msg")+msg.getMessageId()+"].";
					log.error("run " + errMsg, e);
					text.setText(errMsg);
				}
			}
		}
	}
/**
 * Toggle the selected marks.
 *
 */
	public void toggleSelectedMarks()
	{
		ServerMessage[] msg=getSelectedRecords();
		// msg and indx come from the same selection, so indx[i] is the list row of msg[i].
		int[] indx=notelist.getSelectedIndexes();
		if(msg!=null) {
			for(int i=0;i < msg.length;i++) {
				msg[i].setMarked(!msg[i].isMarked());
				notelist.setMarked(indx[i],msg[i].isMarked());
			}
		}
	}
/**
 * Selects all marked messages
 *
 */
	public void selectMarkedMsgs()
	{
		int count=notelist.getRowCount();
		// Clears the selection first, so afterwards only rows whose message is marked are
		// selected.
		notelist.deselectAll();
		for(int i=0;i < count;i++) {
			ServerMessage msg=notelist.getMessage(i);
			if(msg.isMarked())
				notelist.select(i);
		}
	}
/**
 * Prints the selected notes.
 */
	public void printSelected()
	{
		if(previewprint!=null)
			previewprint.stop();
		final ServerMessage[] msg=getSelectedRecords();
		if(msg!=null) {
			previewprint=new Thread("PreviewImap print") {
				@Override
				public void run() {
					printTheMessages(msg);
				}
			};
			previewprint.start();
		}
	}
/**
 * Prints the supplied notes.
 *
 * @param	sel The notes to print.
 *
 */
	public void printTheMessages(ServerMessage[] sel)
	{
		File tempfile=null;
		File[] pfile=new File[sel.length];
		enableMenu(false);
		boolean stop=false;
		// Each message is downloaded to a new file in msgdir. The loop stops at the first
		// IOException or transfer error.
		for(int i=0;i < pfile.length && !stop;i++) {
			ServerMessage msg=sel[i];
			text.setText(rm.getString("reading.msg.n")+msg.getMessageId()+"]");
			tempfile=FileUtil.generateName(msgdir);
			try {
				msgStream=new FileOutputStream(tempfile);

				try {
					msg.download(2);
				} finally {
					OutputStream out=msgStream;
					msgStream=null;
					out.close();
				}
				// pfile[i] is set only after the download and the close both succeed.
				pfile[i]=tempfile;
			} catch (IOException e) {
				log.error(e.toString(), e);
				stop=true;
			} catch (MailTransferException e) {
				log.error("printTheMessages error "+e,e);
				stop=true;
			}
		}
		// PrintMsg runs only when every selected message downloaded, and it uses the pane's
		// current header, decode and attachment settings.
		if(!stop)
			new PrintMsg(parent,pfile,textarea.getHeaderState(),
								  textarea.getDecodeState(),
								  textarea.getAttachmentState(),true);
		if(stop)
			text.setText(rm.getString("message")+" "+rm.getString("error.down.msg"));
		else
			text.setText(rm.getString("print.process.done"));
		enableMenu(true);
	}
/**
 * Deletes the selected notes on the server.<br>
 */
	public void deleteSelected()
	{
		final ServerMessage[] msg=getSelectedRecords();
		if(msg!=null) {
			// Confirmation is asked only when something is selected. With no selection, the worker
			// still starts, and deleteNotes does nothing for null.
			YesNoDialog msgbox=new YesNoDialog(this,rm.getString("delete.sel")+"?");
			if(!msgbox.isYes())
				return;
		}
		if(previewdel!=null)
			previewdel.stop();
		previewdel=new Thread("PreviewImap delete notes") {
			@Override
			public void run() {
				try {
					deleteNotes(msg);
				}
				catch(IOException x) {
					log.error("deleteSelected error "+x,x);
				}
				catch(MailTransferException xx) {
					log.error("deleteSelected error "+xx,xx);
				}
			}
		};
		previewdel.start();
	}
/**
 * Deletes the supplied notes.
 *
 * @param	msg the message(s) to delete.
 *
 */
	public void deleteNotes(ServerMessage[] msg) throws IOException,MailTransferException
	{
		// A null or empty array does nothing, and the menus are not touched.
		if(msg!=null && msg.length > 0) {
			enableMenu(false);
			for(int i=0;i < msg.length;i++) {
				text.setText(rm.getString("deleting.msg")+msg[i].getMessageId()+"]");
				try {
					msg[i].delete();
				}
				catch(Imap4Exception e) {
					log.error(e.toString(), e);
				}
			}
			// If the server state name contains "POP3", the list reloads after logging off and on
			// again. Otherwise it reloads over the open session.
			reload((server.state().getName().indexOf("POP3")!=-1));
		}
	}

	public void setTargetStream(OutputStream out)
	{
		this.msgStream=out;
	}
/**
 * Writes transferred message data to the current target stream
 * and reports the progress.
 *
 */
	public void messageChanged(MessageEvent evt) throws MailTransferException
	{
		if(log.isDebugEnabled())
			log.debug("messageChanged()");
		MessageWrapper wrap=evt.getMessage();
		if(wrap!=null) {
			// Every event's message gets the progress indicator, even when no target stream is
			// set.
			wrap.setProgressIndicator(indicator);
			if(log.isDebugEnabled())
				log.debug("Set progress indicator.");
		}
		if(msgStream==null)
			return;
		// Only command 1, the transfer, is handled. Other commands do nothing.
		switch(evt.getCommand()) {
			case 1:
				if(log.isDebugEnabled())
					log.debug("Transfer");
				if(wrap!=null) {
					int msg=wrap.getMessageNr();
					// A message number of 0 is not reported as the current message.
					if(msg!=0)
						indicator.setCurrentMessage(msg);
					indicator.setMessageSize(wrap.getLength());
					try {
						InputStream in=wrap.getInputStream();
						byte[] buf=new byte[4096];
						int done=0;
						int r;
						// Copies in 4096-byte chunks until read returns 0 or less, reporting the
						// running total. When each read fills the buffer, 10000 bytes arrive as
						// 4096, 4096 and 1808, and the totals reported are 4096, 8192 and 10000.
						while((r=in.read(buf))>0) {
							msgStream.write(buf,0,r);
							done+=r;
							indicator.setBytesDone(done);
						}
						indicator.setMessageDone();
					}
					catch(IOException x) {
						log.error("messageChanged() failed",x);
						// On a read or write error, the message is marked failed and status 2 is
						// set on the server of the folder that sent the event.
						indicator.setMessageFailed();
						((ServerFolder)evt.getSource()).getServer().setStatus(2);
					}
				}
				break;
		}
	}
/**
 * Deselects all messages from the notes.
 *
 */
	public void deselectAllMessages()
	{
		notelist.deSelectAll();
	}
/**
 * Selects all messages from the notes.
 *
 */
	public void selectAllMessages()
	{
		notelist.selectAll();
	}
}
