package org.dratedor.gui;

import SolvaRex.InnoBar;

import dalviro.mailer.jstreet;

import java.awt.AWTException;
import java.awt.CheckboxMenuItem;
import java.awt.Font;
import java.awt.Image;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.dratedor.MailerFrame;
import org.dratedor.NoteContainerCmds;
import org.dratedor.dialogs.OKDialog;
import org.dratedor.macro.Macro;
import org.dratedor.macro.MacroException;
import org.dratedor.util.HeaderRevealState;
import org.dratedor.util.ResourceManager;
import org.dratedor.util.SystemSettings;
import org.dratedor.util.TextFindInfo;
import org.dratedor.util.Util;

/**
 * This class is used to define and hold all the menu objects for the Dratedor
 * application, particularly the menus defined for the MailerFrame application
 * window.
 */
public class DratedorMenus
{
	/**
	 * This is the directory macros are run from, ending in a separator. It is shared by all
	 * instances and set by the first constructor.
	 */
	private static String macroPath;
	
	private ResourceManager rm;                 // The default resource manager
	private MailerFrame parent;                 // The MailerFrame application
	private MainMenu menu;                      // The Menu Bar of the application

	private MenuItem IDM_FILE_GET;              // The "Get New Mail" menu item
	private MenuItem IDM_FILE_SEND;             // The "Send Mail" menu item
	private CheckboxMenuItem IDM_HEADER_NONE;       // The Header display "None" menu option
	private CheckboxMenuItem IDM_HEADER_BRIEF;      // The Header display "Brief" menu option
	private CheckboxMenuItem IDM_HEADER_NORMAL;     // The Header display "Normal" menu option
	private CheckboxMenuItem IDM_HEADER_ALL;        // The Header display "All" menu option
	private CheckboxMenuItem IDM_HEADER_PGP;        // The Header "withhold encrypted content option"
	private CheckboxMenuItem IDM_HEADER_PGPKEY;     // The Header "withhold key headers" option

	private Menu menuAccount;
	/**
	 * This is the number of Account menu items that come from the menu tree. Items at or above
	 * this index are account entries that setupAccountMenu rebuilds.
	 */
	private int menuAccountStaticItems;

	private Menu menuVHeaders;                      // The Header display for a virtual folder option

	private Menu menuMacros;                        // The macro menu

	private CheckboxMenuItem IDM_WIN_TOOLBAR;       // The "Toolbar active" menu item

	private ContextMenu folderPopup;               // The popup for the Folder Tree
	private ContextMenu messagePopup;              // The popup for the list of messages
	private ContextMenu viewPopup;                 // The popup for the view pane

	/**
	 * The icon is created once by setupTrayPopup and then reused. It stays null until then, and
	 * stays null if the tray is unsupported.
	 */
	private TrayIcon trayIcon;
	private SystemTray tray;

	/** The constructor sets up the DratedorMenus object by saving a
	 *  reference to the main application window
	 */
	public DratedorMenus(MailerFrame parent)
	{
		this.parent = parent;
		// The resource manager current at construction is kept and used for every label this
		// object builds later.
		this.rm = ResourceManager.current();
		
		// macroPath is static, so only the first instance sets it from the system directory. Later
		// instances reuse it even if getSystemDir() returns something else by then. It ends with a
		// separator so that runMacro can append a bare file name.
		if (macroPath==null)
			macroPath = jstreet.getInstance().getSystemDir()
				+File.separator+"macros"+File.separator;
	}

	/** This routine initializes and sets up the main menu bar for the Dratedor
	 *  application.
	 */
	public void setupMenuBar()
	{
		// As laid out here, a top-level menu is a label, its items and a closing "}". A label
		// followed by "{" opens a submenu, and "_" is a separator. An item is a label, an action
		// command and a shortcut. A leading "*" makes a checkbox item whose trailing "true" or
		// "false" is its initial state. The lookups below find items by these labels.
		String menuTree[] = {
			rm.getString("main.file"), rm.getString("newword"), "{",
			rm.getString("message")+"...", "composeNote&", NoteContainerCmds.ComposeNote.getShortcutKey(),
			rm.getString("folder")+"...", "createFolder", null,
			rm.getString("virtual.folder")+"...", "openVirtualFolder&", null,
			rm.getString("account")+"...", "accountCreate", null,
			rm.getString("browser")+"...", "runBrowser", null,
			"}",
			rm.getString("main.note.saveAs"), "saveAs", NoteContainerCmds.SaveAs.getShortcutKey(),
			"_",
			rm.getString("main.file.getMail"), "getNewMessages&", NoteContainerCmds.GetNewMessages.getShortcutKey(),
			rm.getString("main.file.previewMail"), "previewMail", null,
			rm.getString("main.file.sendMail"), "sendMail", null,
			"_",
			rm.getString("main.file.stopGettingMail"), "stopRetrieveMail", null,
			rm.getString("main.file.stopSendingMail"), "stopSendMail", null,
			rm.getString("main.file.skipcurrentMail"), "skipMessage", null,
			"_",
			rm.getString("main.note.print"), "printNote", NoteContainerCmds.Print.getShortcutKey(),
			"_",
			rm.getString("main.file.exit"), "exit", null,
			"}",
			rm.getString("edit"), rm.getString("cut"), null, null,
			rm.getString("copy"), "copy", null,
			rm.getString("paste"), null, null,
			"_",
			rm.getString("delete"), null, null,
			"_",
			rm.getString("select"), "{",
			rm.getString("select.all.messages"), "selectAllMessages", NoteContainerCmds.SelectAllMessages.getShortcutKey(),
			rm.getString("select.all"), null, null,
			rm.getString("word"), null, null,
			rm.getString("line"), null, null,
			rm.getString("paragraph"), null, null,
			rm.getString("deselect.all"), "deselectAllMessages", NoteContainerCmds.UnselectAllMessages.getShortcutKey(),
			"}",
			"_",
			rm.getString("find")+"...", "find", NoteContainerCmds.Find.getShortcutKey(),
			rm.getString("find.again"), "findAgain", NoteContainerCmds.FindAgain.getShortcutKey(),
			rm.getString("search.folders"), "openVirtualFolder&", null,
			"_",
			rm.getString("main.note.openBrowser"), "openBrowser", NoteContainerCmds.InternetBrowser.getShortcutKey(),
			"}",
			rm.getString("account"),
			rm.getString("create.new.account")+"...", "accountCreate", null,
			"_",
			rm.getString("delete.curr.acct"), "accountDelete", null,
			"_",
			"}",
			rm.getString("folder"),
			rm.getString("main.folder.createFolder"), "createFolder", null,
			rm.getString("create.a.virtual.folder"), "openVirtualFolder&", null,
			"_",
			rm.getString("main.folder.delete"), "deleteFolder", null,
			rm.getString("main.folder.reindex"), "reindexFolder", null,
			"_",
			rm.getString("main.folder.expandAll"), "expandAll", NoteContainerCmds.ExpandAll.getShortcutKey(),
			rm.getString("main.folder.collapseAll"), "collapseAll", NoteContainerCmds.CollapseAll.getShortcutKey(),
			"_",
			rm.getString("main.folder.treeFont"), "fontFolderTree", null,
			"*",
			rm.getString("main.tool.longfolderlayout"), "longFolderLayout", null, "false",
			"_",
			rm.getString("main.folder.maintainTrash"), "doMaintainTrash", null,
			"}",
			rm.getString("view"),
			rm.getString("next.msg"), "nextMessage", NoteContainerCmds.NextMessage.getShortcutKey(),
			rm.getString("prev.msg"), "prevMessage", NoteContainerCmds.PrevMessage.getShortcutKey(),
			rm.getString("next.unread.msg"), "nextUnreadMessage", NoteContainerCmds.NextUnread.getShortcutKey(),
			rm.getString("prev.unread.msg"), "prevUnreadMessage", NoteContainerCmds.PrevUnread.getShortcutKey(),
			"_",
			rm.getString("headers"), "{",
			"*", rm.getString("main.header.none"), "headersNone", null, "false",
			"*", rm.getString("main.header.brief"), "headersBrief", null, "false",
			"*", rm.getString("main.header.normal"), "headersNormal", null, "true",
			"*", rm.getString("main.header.all"), "headersAll", null, "false",
			"_",
			"*", rm.getString("main.header.pgp"), "headersPGP", null, "false",
			"*", rm.getString("main.header.pgpkey"), "headersPGPKey", null, "false",
			"}",
			"_",
			rm.getString("main.msg.font"), "fontNote", null,
			rm.getString("main.folder.font"), "fontFolder", null,
			"_",
			"*", rm.getString("decode.messages"), "decodeMessages", null, "true",
			"*", rm.getString("decode.attachments"), "decodeAttachments", null, "true",
			"*", rm.getString("main.window.toolbar"), "winToolbar", null, "true",
			"*", rm.getString("main.note.wordwrap"), "wordWrap", NoteContainerCmds.WordWrap.getShortcutKey(), "true",
			"}",
			rm.getString("macros"),
			rm.getString("macros.reload"), "reloadMacros", null,
			"_",
			"}",
			rm.getString("message"),
			rm.getString("main.note.compose"), "composeNote&", NoteContainerCmds.ComposeNote.getShortcutKey(),
			rm.getString("main.note.edit"), "editNote&", null,
			rm.getString("main.note.saveAs"), "saveAs", NoteContainerCmds.SaveAs.getShortcutKey(),
			"_",
			rm.getString("main.note.bayesian"), "{",
			rm.getString("main.note.bayesian.check"), "bayesianCheck", NoteContainerCmds.BayesianCheck.getShortcutKey(),
			rm.getString("main.note.bayesian.bad"), "bayesianBad", NoteContainerCmds.BayesianBad.getShortcutKey(),
			rm.getString("main.note.bayesian.good"), "bayesianGood", NoteContainerCmds.BayesianGood.getShortcutKey(),
			rm.getString("main.note.bayesian.unmark"), "bayesianUnmark", NoteContainerCmds.BayesianUnmark.getShortcutKey(),
			"}",
			rm.getString("pgp"), "{",
			rm.getString("pgp.decrypt"), "pgpDecrypt", null,
			rm.getString("add.autocrypt.key"), "addAutocryptKeyToPublicKeyring", null,
			rm.getString("add.pgp.key"), "addKeyblocktoPublicKeyring", null,
			rm.getString("pgp.get_users_public_key"), "getUsersPublicKeyFromKeyserver", null,
			rm.getString("pgp.verify.sig"), "verifyPGPSig", null,
			"}",
			"_",
			rm.getString("main.note.reply"), "replyNote&", NoteContainerCmds.Reply.getShortcutKey(),
			rm.getString("main.note.forward"), "forwardNote&", NoteContainerCmds.Forward.getShortcutKey(),
			rm.getString("main.note.bounce"), "bounceNote&", null,
			rm.getString("main.note.route"), "routeNote&", null,
			"_",
			rm.getString("main.note.copyToFolder"), "copyToFolder", null,
			rm.getString("main.note.move"), "moveToFolder", NoteContainerCmds.Move.getShortcutKey(),
			"_",
			rm.getString("main.note.send"), "sendNote", null,
			rm.getString("main.note.delete"), "deleteNote", NoteContainerCmds.Delete.getShortcutKey(),
			rm.getString("main.note.delete.notrash"), "deleteNoteNotrash", NoteContainerCmds.DelNoTrash.getShortcutKey(),
			"_",
			rm.getString("main.note.colorCode"), "colorCodeNote", NoteContainerCmds.ColorCode.getShortcutKey(),
			rm.getString("main.note.print"), "printNote", NoteContainerCmds.Print.getShortcutKey(),
			rm.getString("main.note.stickyNotes"), "stickyNotes", NoteContainerCmds.StickyNote.getShortcutKey(),
			rm.getString("main.note.addAddressesToBook"), "addAddressees", NoteContainerCmds.AddAddresses.getShortcutKey(),
			"_",
			rm.getString("settings"), "{",
			rm.getString("main.msg.font"), "fontNote", null,
			"*", rm.getString("decode.messages"), "decodeMessages", null, "true",
			"*", rm.getString("decode.attachments"), "decodeAttachments", null, "true",
			"*", rm.getString("main.note.wordwrap"), "wordWrap", NoteContainerCmds.WordWrap.getShortcutKey(), "true",
			"}",
			rm.getString("utilities"), "{",
			rm.getString("mark.opened"), "markOpened", null,
			rm.getString("mark.unopened"), "markUnopened", NoteContainerCmds.MarkUnopened.getShortcutKey(),
			rm.getString("main.util.copyToAccount"), "copyToAccount", null,
			rm.getString("main.util.moveToAccount"), "moveToAccount", null,
			rm.getString("main.util.storeAttachments"), "storeAttach", null,
			rm.getString("main.util.runFilters"), "runFilters&", null,
			rm.getString("mark.sent"), "markSent", null,
			rm.getString("mark.unsent"), "markUnsent", null,
			"}",
			"_",
			rm.getString("view.msg.in.window"), "viewPopFile", null,
			rm.getString("view.msg.text.window"), "viewMessage", null,
			"*", rm.getString("main.note.revealHeaders"), "revealHeaders", NoteContainerCmds.RevealHeaders.getShortcutKey(), "false",
			"}",
			rm.getString("tools"),
			rm.getString("main.tool.addressBooks"), "addressBooks&", null,
			rm.getString("fonts.dots"), "fontDialog", null,
			rm.getString("main.tool.filters"), "openMailFilters", Integer.toString(89),
			rm.getString("main.tool.personas"), "personaView", null,
			rm.getString("settings.dots"), "optionsSettings&", null,
			"_",
			rm.getString("main.tool.download"), "download", null,
			rm.getString("main.file.popper"), "popperTool", null,
			"_",
			rm.getString("browser.win.style"), "{",
			"*", rm.getString("main.msg.webKit"), "webKitBrowser", null, "false",
			"*", rm.getString("main.msg.textBrowser"), "textBrowser", null, "true",
			"}",
			rm.getString("logs"), "{",
			rm.getString("main.file.actionLog"), "actionLog", null,
			rm.getString("main.file.consoleLog"), "consoleLog", null,
			rm.getString("main.file.statusLog"), "statusMessageLog", null,
			"}",
			rm.getString("pgp"), "{",
			rm.getString("pgp.view_ids"), "viewPublicPgpIDs", null,
			rm.getString("pgp.clear.passphrase"), "clearPgpPassphrase", null,
			"}",
			"}",
			rm.getString("help"),
			rm.getString("main.help.contents"), "showHelpWindow", null,
			"_",
			rm.getString("mailing.list"), "helpMailingList", null,
			rm.getString("main.help.support"), "helpSupport", null,
			"_",
			rm.getString("main.help.updates"), "checkUpdates", null,
			"_",
			rm.getString("main.help.about"), "helpAbout", null,
			"}",
			"}"
		};

		menu = new MainMenu(menuTree, parent);

		parent.setMenuBar(menu);

		// Check to see whether a toolbar is defined for the MailerFrame application
		if (parent.toolbar != null)
		{
			// If it is, it add that toolbar to the MainMenu so that the "Toolbar active"
			// functionality is shared between the two objects
			menu.addToolbar("x-toolbar", parent.toolbar);
		}

		// Cache popularly used Menu Items so that their state can be visible when needed
		IDM_WIN_TOOLBAR = (CheckboxMenuItem) menu.getMenuItem(rm.getString("main.window.toolbar"));
		// These casts hold only for items marked "*" in the tree; removing the "*" from a header
		// entry makes them throw ClassCastException. Items are found by localized label. The word
		// wrap and decode labels each occur twice in this tree, under View and under Message, but
		// every label cached here occurs only once.
		IDM_HEADER_NONE = (CheckboxMenuItem) menu.getMenuItem(rm.getString("main.header.none"));
		IDM_HEADER_BRIEF = (CheckboxMenuItem) menu.getMenuItem(rm.getString("main.header.brief"));
		IDM_HEADER_NORMAL = (CheckboxMenuItem) menu.getMenuItem(rm.getString("main.header.normal"));
		IDM_HEADER_ALL = (CheckboxMenuItem) menu.getMenuItem(rm.getString("main.header.all"));
		IDM_HEADER_PGP = (CheckboxMenuItem) menu.getMenuItem(rm.getString("main.header.pgp"));
		IDM_HEADER_PGPKEY = (CheckboxMenuItem) menu.getMenuItem(rm.getString("main.header.pgpkey"));
		// These are plain items and are not cast. They are looked up only in setupMenuBar, so on
		// an object where only SetupVirtualMenuBar ran they stay null and isFileGetEnabled and
		// isFileSendEnabled return false.
		IDM_FILE_SEND = menu.getMenuItem(rm.getString("main.file.sendMail"));
		IDM_FILE_GET = menu.getMenuItem(rm.getString("main.file.getMail"));

		// Determine whether the webkit option should be disabled
		if (!Util.isJDK7plus())
		{
			// On JVMs older than 7 the WebKit choice is disabled, and the text browser choice
			// remains selected as set in the tree.
			menu.setEnabled(rm.getString("main.msg.webKit"), false);
		}

		menuAccount = menu.getMenu(rm.getString("account"));
		// This count is taken before setupAccountMenu appends account entries, so it covers only
		// the items from the menu tree: create, separator, delete and separator, which is 4.
		// setupAccountMenu removes everything from this index on, so a count taken after the
		// accounts were added would treat them as permanent.
		menuAccountStaticItems = menuAccount.getItemCount();

		// Disable the obvious menu items
		menu.setEnabled(rm.getString("main.file.stopGettingMail"),  false);
		// These items start disabled and are enabled elsewhere. Find Again needs an earlier
		// search.
		menu.setEnabled(rm.getString("main.file.stopSendingMail"), false);
		menu.setEnabled(rm.getString("main.file.skipcurrentMail"), false);
		menu.setEnabled(rm.getString("find.again"), false);

		// Set the Longfolder layout menu based on the System preferences
		menu.setState(rm.getString("main.tool.longfolderlayout"), jstreet.getInstance().isLongFolderList());

		// Set the word wrap menu based on the System preferences
		menu.setState(rm.getString("main.note.wordwrap"), jstreet.sysprofile.isMessageFormat());

		// Disable the send option
		menu.setEnabled(rm.getString("main.note.send"), false);

		// menuMacros must be assigned before setupMacroMenu runs, because that method adds its
		// items into it.
		menuMacros = menu.getMenu(rm.getString("macros"));
		setupMacroMenu();

		// This relies on menuAccount and menuAccountStaticItems having been set above.
		setupAccountMenu();

		// The saved profile overrides the "true" initial state from the tree, and the toolbar's
		// visibility then follows the checkbox.
		IDM_WIN_TOOLBAR.setState(jstreet.sysprofile.isToolbarActive());

		if (parent.toolbar != null)
			parent.toolbar.setVisible(IDM_WIN_TOOLBAR.getState());
	
		// This runs on every setupMenuBar call and adds or removes the tray icon to match the
		// setting.
		this.setupTrayPopup(SystemSettings.getInstance().getTrayIconEnable());
	}

	/** This routine initializes and sets up the menu bar used for a virtual
	 *  folder window.
	 */
	public void SetupVirtualMenuBar(MailerFrame mailerFrame)
	{
		// This tree has no Account, Folder or Macros menu. menuAccount, menuMacros, IDM_FILE_GET
		// and IDM_FILE_SEND are not set here, so reloadMacros and setupAccountMenu need
		// setupMenuBar to have run on this object.
		String menuTree[] = {
			rm.getString("main.file"), rm.getString("newword"), "{",
			rm.getString("message")+"...", "composeNote&", NoteContainerCmds.ComposeNote.getShortcutKey(),
			rm.getString("browser")+"...", "runBrowser", null,
			"}",
			rm.getString("main.note.saveAs"), "saveAs", NoteContainerCmds.SaveAs.getShortcutKey(),
			"_",
			rm.getString("main.note.print"), "printNote", NoteContainerCmds.Print.getShortcutKey(),
			"_",
			rm.getString("close"), "close", null,
			"}",
			rm.getString("edit"), rm.getString("cut"), null, null,
			rm.getString("copy"), "copy", null,
			rm.getString("paste"), null, null,
			"_",
			rm.getString("delete"), null, null,
			"_",
			rm.getString("select"), "{",
			rm.getString("select.all.messages"), "selectAllMessages", NoteContainerCmds.SelectAllMessages.getShortcutKey(),
			rm.getString("select.all"), null, null,
			rm.getString("word"), null, null,
			rm.getString("line"), null, null,
			rm.getString("paragraph"), null, null,
			rm.getString("deselect.all"), null, null,
			"}",
			"_",
			rm.getString("find")+"...", "find", NoteContainerCmds.Find.getShortcutKey(),
			rm.getString("find.again"), "findAgain", NoteContainerCmds.FindAgain.getShortcutKey(),
			rm.getString("search.res")+"...", "openVirtualFolder", null,
			"_",
			rm.getString("main.note.openBrowser"), "openBrowser", NoteContainerCmds.InternetBrowser.getShortcutKey(),
			"}",
			rm.getString("view"),
			rm.getString("next.msg"), "nextMessage", NoteContainerCmds.NextMessage.getShortcutKey(),
			rm.getString("prev.msg"), "prevMessage", NoteContainerCmds.PrevMessage.getShortcutKey(),
			rm.getString("next.unread.msg"), "nextUnreadMessage", NoteContainerCmds.NextUnread.getShortcutKey(),
			rm.getString("prev.unread.msg"), "prevUnreadMessage", NoteContainerCmds.PrevUnread.getShortcutKey(),
			"_",
			rm.getString("headers"), "{",
			"*", rm.getString("main.header.none"), "headersNone", null, "false",
			"*", rm.getString("main.header.brief"), "headersBrief", null, "false",
			"*", rm.getString("main.header.normal"), "headersNormal", null, "true",
			"*", rm.getString("main.header.all"), "headersAll", null, "false",
			"_",
			"*", rm.getString("main.header.pgp"), "headersPGP", null, "false",
			"*", rm.getString("main.header.pgpkey"), "headersPGPKey", null, "false",
			"}",
			"_",
			rm.getString("main.msg.font"), "fontNote", null,
			rm.getString("main.folder.font"), "fontFolder", null,
			"_",
			"*", rm.getString("decode.messages"), "decodeMessages", null, "true",
			"*", rm.getString("decode.attachments"), "decodeAttachments", null, "true",
			"*", rm.getString("main.window.toolbar"), "winToolbar", null, "true",
			"*", rm.getString("main.note.wordwrap"), "wordWrap", NoteContainerCmds.WordWrap.getShortcutKey(), "true",
			"}",
			rm.getString("message"),
			rm.getString("main.note.compose"), "composeNote&", NoteContainerCmds.ComposeNote.getShortcutKey(),
			rm.getString("main.note.edit"), "editNote&", null,
			rm.getString("main.note.saveAs"), "saveAs", NoteContainerCmds.SaveAs.getShortcutKey(),
			"_",
			rm.getString("main.note.bayesian"), "{",
			rm.getString("main.note.bayesian.check"), "bayesianCheck", NoteContainerCmds.BayesianCheck.getShortcutKey(),
			rm.getString("main.note.bayesian.bad"), "bayesianBad", NoteContainerCmds.BayesianBad.getShortcutKey(),
			rm.getString("main.note.bayesian.good"), "bayesianGood", NoteContainerCmds.BayesianGood.getShortcutKey(),
			rm.getString("main.note.bayesian.unmark"), "bayesianUnmark", NoteContainerCmds.BayesianUnmark.getShortcutKey(),
			"}",
			rm.getString("pgp"), "{",
			rm.getString("pgp.decrypt"), "pgpDecrypt", null,
			rm.getString("add.autocrypt.key"), "addAutocryptKeyToPublicKeyring", null,
			rm.getString("add.pgp.key"), "addKeyblocktoPublicKeyring", null,
			rm.getString("pgp.get_users_public_key"), "getUsersPublicKeyFromKeyserver", null,
			rm.getString("pgp.verify.sig"), "verifyPGPSig", null,
			"}",
			"_",
			rm.getString("main.note.reply"), "replyNote&", NoteContainerCmds.Reply.getShortcutKey(),
			rm.getString("main.note.forward"), "forwardNote&", NoteContainerCmds.Forward.getShortcutKey(),
			rm.getString("main.note.bounce"), "bounceNote&", null,
			rm.getString("main.note.route"), "routeNote&", null,
			"_",
			rm.getString("main.note.copyToFolder"), "copyToFolder", null,
			rm.getString("main.note.move"), "moveToFolder", NoteContainerCmds.Move.getShortcutKey(),
			"_",
			rm.getString("main.note.send"), "sendNote", null,
			rm.getString("main.note.delete"), "deleteNote", NoteContainerCmds.Delete.getShortcutKey(),
			rm.getString("main.note.delete.notrash"), "deleteNoteNotrash", NoteContainerCmds.DelNoTrash.getShortcutKey(),
			"_",
			rm.getString("main.note.colorCode"), "colorCodeNote", NoteContainerCmds.ColorCode.getShortcutKey(),
			rm.getString("main.note.print"), "printNote", NoteContainerCmds.Print.getShortcutKey(),
			rm.getString("main.note.stickyNotes"), "stickyNotes", NoteContainerCmds.StickyNote.getShortcutKey(),
			rm.getString("main.note.addAddressesToBook"), "addAddressees", NoteContainerCmds.AddAddresses.getShortcutKey(),
			"_",
			rm.getString("settings"), "{",
			rm.getString("main.msg.font"), "fontNote", null,
			"*", rm.getString("decode.messages"), "decodeMessages", null, "true",
			"*", rm.getString("decode.attachments"), "decodeAttachments", null, "true",
			"*", rm.getString("main.note.wordwrap"), "wordWrap", NoteContainerCmds.WordWrap.getShortcutKey(), "true",
			"}",
			rm.getString("utilities"), "{",
			rm.getString("mark.opened"), "markOpened", null,
			rm.getString("mark.unopened"), "markUnopened", NoteContainerCmds.MarkUnopened.getShortcutKey(),
			rm.getString("main.util.copyToAccount"), "copyToAccount", null,
			rm.getString("main.util.moveToAccount"), "moveToAccount", null,
			rm.getString("main.util.storeAttachments"), "storeAttach", null,
			rm.getString("mark.sent"), "markSent", null,
			rm.getString("mark.unsent"), "markUnsent", null,
			"}",
			"}",
			rm.getString("tools"),
			rm.getString("main.tool.addressBooks"), "addressBooks&", null,
			rm.getString("main.tool.filters"), "openMailFilters", NoteContainerCmds.MailFilters.getShortcutKey(),
			rm.getString("main.tool.personas"), "personaView", null,
			"_",
			rm.getString("main.tool.download"), "download", null,
			"_",
			rm.getString("browser.win.style"), "{",
			"*", rm.getString("main.msg.webKit"), "webKitBrowser", null, "false",
			"*", rm.getString("main.msg.textBrowser"), "textBrowser", null, "true",
			"}",
			"}",
			rm.getString("help"),
			rm.getString("main.help.contents"), "showHelpWindow", null,
			rm.getString("main.help.support"), "helpSupport", null,
			rm.getString("main.help.about"), "helpAbout", null,
			"}",
			"}"
		};

		// The bar is built for and installed on parent. mailerFrame only supplies the menu font
		// and the toolbar state to copy.
		menu = new MainMenu(menuTree, parent);

		menu.setFont(mailerFrame.getMenuFont());

		parent.setMenuBar(menu);

		// Cache popularly used Menu Items so that their state can be visible when needed
		IDM_WIN_TOOLBAR = (CheckboxMenuItem) menu.getMenuItem(rm.getString("main.window.toolbar"));
		// The toolbar checkbox takes its state from mailerFrame's menus rather than from the
		// profile, as setupMenuBar does.
		IDM_WIN_TOOLBAR.setState(mailerFrame.getMenus().isToolbarEnabled());
		IDM_HEADER_NONE = (CheckboxMenuItem) menu.getMenuItem(rm.getString("main.header.none"));
		IDM_HEADER_BRIEF = (CheckboxMenuItem) menu.getMenuItem(rm.getString("main.header.brief"));
		IDM_HEADER_NORMAL = (CheckboxMenuItem) menu.getMenuItem(rm.getString("main.header.normal"));
		IDM_HEADER_ALL = (CheckboxMenuItem) menu.getMenuItem(rm.getString("main.header.all"));
		IDM_HEADER_PGP = (CheckboxMenuItem) menu.getMenuItem(rm.getString("main.header.pgp"));
		IDM_HEADER_PGPKEY = (CheckboxMenuItem) menu.getMenuItem(rm.getString("main.header.pgpkey"));

		// Determine whether the webkit option should be disabled
		if (!Util.isJDK7plus())
		{
			menu.setEnabled(rm.getString("main.msg.webKit"),  false);
		}

		// Disable the obvious menu items
		menu.setEnabled(rm.getString("find.again"), false);

		// Determine whether the "Find" menu should be enabled
		if (jstreet.sysprofile.getMessageWindowStyle() == 0)
		{
			menu.setEnabled(rm.getString("find"), false);
		}
		else
		{
			menu.setEnabled(rm.getString("find"),  true);

			// If a previous search is held in jstreet, a new TextFindInfo is built from it for
			// this window and Find Again is enabled. If there is none, Find Again stays disabled.
			TextFindInfo tfi = jstreet.getInstance().findInfo;
			if (tfi != null)
			{
				parent.findInfo = new TextFindInfo(tfi);
				menu.setEnabled(rm.getString("find.again"), true);
			}
		}

		menu.setEnabled(rm.getString("main.note.send"), false);
	}

	/** Sets up the popup menu that appears over a message list */
	public void setupVirtualMessagePopup()
	{
		String pNoteListTree[] = {
			rm.getString("main.note.compose"), "composeNote&", NoteContainerCmds.ComposeNote.getShortcutKey(),
			rm.getString("main.note.edit"), "editNote&", null,
			"_",
			rm.getString("main.note.reply"), "replyNote&", NoteContainerCmds.Reply.getShortcutKey(),
			rm.getString("main.note.forward"), "forwardNote&", NoteContainerCmds.Forward.getShortcutKey(),
			rm.getString("main.note.bounce"), "bounceNote&", null,
			rm.getString("main.note.route"), "routeNote&", null,
			"_",
			rm.getString("main.note.copyToFolder"), "copyToFolder", null,
			rm.getString("main.note.move"), "moveToFolder", NoteContainerCmds.Move.getShortcutKey(),
			"_",
			rm.getString("main.note.bayesian"), "{",
			rm.getString("main.note.bayesian.check"), "bayesianCheck", NoteContainerCmds.BayesianCheck.getShortcutKey(),
			rm.getString("main.note.bayesian.bad"), "bayesianBad", NoteContainerCmds.BayesianBad.getShortcutKey(),
			rm.getString("main.note.bayesian.good"), "bayesianGood", NoteContainerCmds.BayesianGood.getShortcutKey(),
			rm.getString("main.note.bayesian.unmark"), "bayesianUnmark", NoteContainerCmds.BayesianUnmark.getShortcutKey(),
			"}",
			rm.getString("pgp"), "{",
			rm.getString("pgp.decrypt"), "pgpDecrypt", null,
			rm.getString("add.autocrypt.key"), "addAutocryptKeyToPublicKeyring", null,
			rm.getString("add.pgp.key"), "addKeyblocktoPublicKeyring", null,
			rm.getString("pgp.get_users_public_key"), "getUsersPublicKeyFromKeyserver", null,
			rm.getString("pgp.verify.sig"), "verifyPGPSig", null,
			"}",
			"_",
			rm.getString("main.note.send"), "sendNote", null,
			rm.getString("main.note.delete"), "deleteNote", NoteContainerCmds.Delete.getShortcutKey(),
			rm.getString("main.note.delete.notrash"), "deleteNoteNotrash", null,
			"_",
			rm.getString("main.note.colorCode"), "colorCodeNote", NoteContainerCmds.ColorCode.getShortcutKey(),
			rm.getString("main.note.print"), "printNote", NoteContainerCmds.Print.getShortcutKey(),
			rm.getString("main.note.stickyNotes"), "stickyNotes", NoteContainerCmds.StickyNote.getShortcutKey(),
			rm.getString("utilities"), "{",
			rm.getString("mark.opened"), "markOpened", null,
			rm.getString("mark.unopened"), "markUnopened", NoteContainerCmds.MarkUnopened.getShortcutKey(),
			rm.getString("main.util.copyToAccount"), "copyToAccount", null,
			rm.getString("main.util.moveToAccount"), "moveToAccount", null,
			rm.getString("main.util.storeAttachments"), "storeAttach", null,
			rm.getString("mark.sent"), "markSent", null,
			rm.getString("mark.unsent"), "markUnsent", null,
			"}",
			"_",
			"*", rm.getString("main.note.revealHeaders"), "revealHeaders", NoteContainerCmds.RevealHeaders.getShortcutKey(),
			"}"
		};

		// setupMessagePopup and setupVirtualMessagePopup both store into messagePopup. Calling
		// both adds two popups to the note list, while getMessagePopup returns only the last one.
		messagePopup = new ContextMenu(pNoteListTree, parent);
		parent.notelist.add(messagePopup);

		messagePopup.setEnabled(rm.getString("main.note.send"), false);
	}

	/** Sets up the popup that displays when in "View Mode" and the user right
	 *  clicks over the view panel
	 */
	public void setupVirtualViewPopup()
	{
		String pNoteTree[] = {
			rm.getString("main.note.saveAs"), "saveAs", NoteContainerCmds.SaveAs.getShortcutKey(),
			rm.getString("main.note.edit"), "editNote&", null,
			"_",
			rm.getString("main.note.reply"), "replyNote&", NoteContainerCmds.Reply.getShortcutKey(),
			rm.getString("main.note.forward"), "forwardNote&", NoteContainerCmds.Forward.getShortcutKey(),
			rm.getString("main.note.bounce"), "bounceNote&", null,
			rm.getString("main.note.route"), "routeNote&", null,
			"_",
			rm.getString("main.note.copyToFolder"), "vCopyToFolder", null,
			rm.getString("main.note.move"), "vMoveToFolder", NoteContainerCmds.Move.getShortcutKey(),
			"_",
			rm.getString("main.note.bayesian"), "{",
			rm.getString("main.note.bayesian.check"), "bayesianCheck", NoteContainerCmds.BayesianCheck.getShortcutKey(),
			rm.getString("main.note.bayesian.bad"), "bayesianBad", NoteContainerCmds.BayesianBad.getShortcutKey(),
			rm.getString("main.note.bayesian.good"), "bayesianGood", NoteContainerCmds.BayesianGood.getShortcutKey(),
			rm.getString("main.note.bayesian.unmark"), "bayesianUnmark", NoteContainerCmds.BayesianUnmark.getShortcutKey(),
			"}",
			rm.getString("pgp"), "{",
			rm.getString("pgp.decrypt"), "pgpDecrypt", null,
			rm.getString("add.autocrypt.key"), "addAutocryptKeyToPublicKeyring", null,
			rm.getString("add.pgp.key"), "addKeyblocktoPublicKeyring", null,
			rm.getString("pgp.get_users_public_key"), "getUsersPublicKeyFromKeyserver", null,
			rm.getString("pgp.verify.sig"), "verifyPGPSig", null,
			"}",
			"_",
			rm.getString("main.note.send"), "sendNote", null,
			rm.getString("main.note.delete"), "deleteNote", NoteContainerCmds.Delete.getShortcutKey(),
			rm.getString("main.note.delete.notrash"), "deleteNoteNotrash", null,
			"_",
			rm.getString("main.note.colorCode"), "colorCodeNote", NoteContainerCmds.ColorCode.getShortcutKey(),
			rm.getString("main.note.print"), "vPrintNote", NoteContainerCmds.Print.getShortcutKey(),
			rm.getString("main.note.stickyNotes"), "stickyNotes", NoteContainerCmds.StickyNote.getShortcutKey(),
			rm.getString("main.note.addAddressesToBook"), "addAddressees", NoteContainerCmds.AddAddresses.getShortcutKey(),
			"_",
			rm.getString("main.note.copyToClipboard"), "copy", null,
			rm.getString("main.note.openBrowser"), "openBrowser", NoteContainerCmds.InternetBrowser.getShortcutKey(),
			rm.getString("headers"), "{",
			"*", rm.getString("main.header.none"), "headersNone", null, "false",
			"*", rm.getString("main.header.brief"), "headersBrief", null, "false",
			"*", rm.getString("main.header.normal"), "headersNormal", null, "true",
			"*", rm.getString("main.header.all"), "headersAll", null, "false",
			"_",
			"*", rm.getString("main.header.pgp"), "headersPGP", null, "false",
			"*", rm.getString("main.header.pgpkey"), "headersPGPKey", null, "false",
			"}",
			rm.getString("utilities"), "{",
			rm.getString("mark.opened"), "markOpened", null,
			rm.getString("mark.unopened"), "markUnopened", NoteContainerCmds.MarkUnopened.getShortcutKey(),
			rm.getString("main.util.copyToAccount"), "copyToAccount", null,
			rm.getString("main.util.moveToAccount"), "moveToAccount", null,
			rm.getString("main.util.storeAttachments"), "storeAttach", null,
			rm.getString("mark.sent"), "markSent", null,
			rm.getString("mark.unsent"), "markUnsent", null,
			"}",
			"*", rm.getString("main.note.revealHeaders"), "revealHeaders", NoteContainerCmds.RevealHeaders.getShortcutKey(),
			"}"
		};

		viewPopup = new ContextMenu(pNoteTree, parent);
		parent.textarea.add(viewPopup);

		viewPopup.setEnabled(rm.getString("main.note.send"), false);
	}

	/** Sets up the popup menu that appears over the Folder Tree */
	public void setupFolderPopup()
	{
		String pFolderTree[] = {
			rm.getString("create.a.folder"), "createFolder", null,
			"_",
			rm.getString("delete")+"...", "deleteFolder", null,
			rm.getString("reindex"), "reindexFolder", null,
			"_",
			rm.getString("expand.all"), "expandAll", null,
			rm.getString("collapse.all"), "collapseAll", null,
			"_",
			rm.getString("main.folder.treeFont"), "fontFolderTree", null,
			"}"
		};

		// The folder popup is added to the shared folder list rather than to parent.
		folderPopup = new ContextMenu(pFolderTree, parent);
		jstreet.folderlist.add(folderPopup);
	}

	/** Sets up the popup that appears over the Message list */
	public void setupMessagePopup()
	{
		String pNoteListTree[] = {
			rm.getString("main.note.saveAs"), "saveAs", NoteContainerCmds.SaveAs.getShortcutKey(),
			rm.getString("main.note.edit"), "editNote&", null,
			"_",
			rm.getString("main.note.bayesian"), "{",
			rm.getString("main.note.bayesian.check"), "bayesianCheck", NoteContainerCmds.BayesianCheck.getShortcutKey(),
			rm.getString("main.note.bayesian.bad"), "bayesianBad", NoteContainerCmds.BayesianBad.getShortcutKey(),
			rm.getString("main.note.bayesian.good"), "bayesianGood", NoteContainerCmds.BayesianGood.getShortcutKey(),
			rm.getString("main.note.bayesian.unmark"), "bayesianUnmark", NoteContainerCmds.BayesianUnmark.getShortcutKey(),
			"}",
			rm.getString("pgp"), "{",
			rm.getString("pgp.decrypt"), "pgpDecrypt", null,
			rm.getString("add.autocrypt.key"), "addAutocryptKeyToPublicKeyring", null,
			rm.getString("add.pgp.key"), "addKeyblocktoPublicKeyring", null,
			rm.getString("pgp.get_users_public_key"), "getUsersPublicKeyFromKeyserver", null,
			rm.getString("pgp.verify.sig"), "verifyPGPSig", null,
			"}",
			"_",
			rm.getString("main.note.reply"), "replyNote&", NoteContainerCmds.Reply.getShortcutKey(),
			rm.getString("main.note.forward"), "forwardNote&", NoteContainerCmds.Forward.getShortcutKey(),
			rm.getString("main.note.bounce"), "bounceNote&", null,
			rm.getString("main.note.route"), "routeNote&", null,
			"_",
			rm.getString("main.note.copyToFolder"), "copyToFolder", null,
			rm.getString("main.note.move"), "moveToFolder", NoteContainerCmds.Move.getShortcutKey(),
			"_",
			rm.getString("main.note.send"), "sendNote", null,
			rm.getString("main.note.delete"), "deleteNote", null,
			rm.getString("main.note.delete.notrash"), "deleteNoteNotrash", null,
			"_",
			rm.getString("main.note.colorCode"), "colorCodeNote", NoteContainerCmds.ColorCode.getShortcutKey(),
			rm.getString("main.note.print"), "printNote", NoteContainerCmds.Print.getShortcutKey(),
			rm.getString("main.note.stickyNotes"), "stickyNotes", NoteContainerCmds.StickyNote.getShortcutKey(),
			rm.getString("utilities"), "{",
			rm.getString("mark.opened"), "markOpened", null,
			rm.getString("mark.unopened"), "markUnopened", NoteContainerCmds.MarkUnopened.getShortcutKey(),
			rm.getString("main.util.copyToAccount"), "copyToAccount", null,
			rm.getString("main.util.moveToAccount"), "moveToAccount", null,
			rm.getString("main.util.storeAttachments"), "storeAttach", null,
			rm.getString("main.util.runFilters"), "runFilters&", null,
			rm.getString("mark.sent"), "markSent", null,
			rm.getString("mark.unsent"), "markUnsent", null,
			"}",
			"_",
			rm.getString("view.msg.in.window"), "viewPopFile", null,
			rm.getString("view.msg.text.window"), "viewMessage", null,
			"*", rm.getString("main.note.revealHeaders"), "revealHeaders", NoteContainerCmds.RevealHeaders.getShortcutKey(),
			"}"
		};

		messagePopup = new ContextMenu(pNoteListTree, parent);
		parent.notelist.add(messagePopup);

		messagePopup.setEnabled(rm.getString("main.note.send"), false);
	}

	/** Defines the menu structure of the View Popup menu */
	private String[] viewPopupDefinition = null;
	
	private void initViewPopupDefinitions()
	{
		// Unlike the other popup trees, most commands here end in "&", and the header group is
		// wrapped in extra "|" and "`" tokens. These tokens are read by ContextMenu.
		viewPopupDefinition = new String[] {
			rm.getString("main.note.saveAs"), "saveAs&", NoteContainerCmds.SaveAs.getShortcutKey(),
			rm.getString("main.note.edit"), "editNote&", null,
			"_",
			rm.getString("main.note.bayesian"), "{",
			rm.getString("main.note.bayesian.check"), "bayesianCheck", NoteContainerCmds.BayesianCheck.getShortcutKey(),
			rm.getString("main.note.bayesian.bad"), "bayesianBad", NoteContainerCmds.BayesianBad.getShortcutKey(),
			rm.getString("main.note.bayesian.good"), "bayesianGood", NoteContainerCmds.BayesianGood.getShortcutKey(),
			rm.getString("main.note.bayesian.unmark"), "bayesianUnmark", NoteContainerCmds.BayesianUnmark.getShortcutKey(),
			"}",
			rm.getString("pgp"), "{",
			rm.getString("pgp.decrypt"), "pgpDecrypt&", null,
			rm.getString("add.autocrypt.key"), "addAutocryptKeyToPublicKeyring&", null,
			rm.getString("add.pgp.key"), "addKeyblocktoPublicKeyring&", null,
			rm.getString("pgp.get_users_public_key"), "getUsersPublicKeyFromKeyserver&", null,
			rm.getString("pgp.verify.sig"), "verifyPGPSig&", null,
			"}",
			"_",
			rm.getString("main.note.reply"), "replyNote&", NoteContainerCmds.Reply.getShortcutKey(),
			rm.getString("main.note.forward"), "forwardNote&", NoteContainerCmds.Forward.getShortcutKey(),
			rm.getString("main.note.bounce"), "bounceNote&", null,
			rm.getString("main.note.route"), "routeNote&", null,
			"_",
			rm.getString("main.note.copyToFolder"), "vCopyToFolder&", null,
			rm.getString("main.note.move"), "vMoveToFolder&", NoteContainerCmds.Move.getShortcutKey(),
			"_",
			rm.getString("main.note.send"), "sendNote&", null,
			rm.getString("main.note.delete"), "vDeleteNote&", NoteContainerCmds.Delete.getShortcutKey(),
			rm.getString("main.note.delete.notrash"), "vDeleteNoteNotrash&", null,
			"_",
			rm.getString("main.note.colorCode"), "colorCodeNote&", NoteContainerCmds.ColorCode.getShortcutKey(),
			rm.getString("main.note.print"), "vPrintNote&", NoteContainerCmds.Print.getShortcutKey(),
			rm.getString("main.note.stickyNotes"), "stickyNotes&", NoteContainerCmds.StickyNote.getShortcutKey(),
			rm.getString("main.note.addAddressesToBook"), "addAddressees&", NoteContainerCmds.AddAddresses.getShortcutKey(),
			"_",
			rm.getString("main.note.copyToClipboard"), "copy", null,
			rm.getString("main.note.openBrowser"), "openBrowser&", NoteContainerCmds.InternetBrowser.getShortcutKey(),
			rm.getString("headers"), "{",
			"*",
			"|", rm.getString("main.header.none"), "headersNone", null, "false",
			"*", rm.getString("main.header.brief"), "headersBrief", null, "false",
			"*", rm.getString("main.header.normal"), "headersNormal", null, "true",
			"*", rm.getString("main.header.all"), "headersAll", null, "false",
			"_",
			"*", rm.getString("main.header.pgp"), "headersPGP", null, "false",
			"*", rm.getString("main.header.pgpkey"), "headersPGPKey", null, "false",
			"`",
			"}",
			rm.getString("utilities"), "{",
			rm.getString("mark.opened"), "markOpened", null,
			rm.getString("mark.unopened"), "markUnopened", NoteContainerCmds.MarkUnopened.getShortcutKey(),
			rm.getString("main.util.copyToAccount"), "copyToAccount&", null,
			rm.getString("main.util.moveToAccount"), "moveToAccount&", null,
			rm.getString("main.util.storeAttachments"), "storeAttach&", null,
			rm.getString("mark.sent"), "markSent", null,
			rm.getString("mark.unsent"), "markUnsent", null,
			"}",
			"_",
			rm.getString("view.msg.in.window"), "viewPopFile&", null,
			rm.getString("view.msg.text.window"), "viewMessage&", null,
			"*", rm.getString("main.note.revealHeaders"), "revealHeaders", NoteContainerCmds.RevealHeaders.getShortcutKey(),
			"}"
		};
	}
	
	public String[] getViewPopupDefinition()
	{
		if (viewPopupDefinition==null)
			initViewPopupDefinitions();
		return viewPopupDefinition;
	}
	
	/** Sets up the popup that displays over the View Pane when in "View Mode"
	 *
	 */
	public void setupViewPopup()
	{
		// The popup uses the cached definition, so it gets the same array as every other caller of
		// getViewPopupDefinition.
		viewPopup = new ContextMenu(getViewPopupDefinition(), parent);
		parent.textarea.add(viewPopup);

		viewPopup.setEnabled(rm.getString("main.note.send"), false);

		// The PGP items are enabled or disabled once, from the profile at setup time. A later
		// change to the PGP setting shows only after the popup is rebuilt.
		if (jstreet.profile.isPgpEnabled())
		{
			viewPopup.setEnabled(rm.getString("pgp.decrypt"), true);
			viewPopup.setEnabled(rm.getString("add.autocrypt.key"), true);
			viewPopup.setEnabled(rm.getString("add.pgp.key"), true);
			viewPopup.setEnabled(rm.getString("pgp.get_users_public_key"), true);
			viewPopup.setEnabled(rm.getString("pgp.verify.sig"), true);
		}
		else
		{
			viewPopup.setEnabled(rm.getString("pgp.decrypt"), false);
			viewPopup.setEnabled(rm.getString("add.autocrypt.key"), false);
			viewPopup.setEnabled(rm.getString("add.pgp.key"), false);
			viewPopup.setEnabled(rm.getString("pgp.get_users_public_key"), false);
			viewPopup.setEnabled(rm.getString("pgp.verify.sig"), false);
		}
	}

	/** Sets up the popup that appears over the application's tray icon if the option
	 *  is enabled in the System Settings
	 */
	public void setupTrayPopup(boolean enable)
	{
		ContextMenu trayPopup;

		if (!SystemTray.isSupported())
		{
			/** Check that the JVM supports the SystemTray */
			System.out.println("SystemTray is not supported");
			// This returns before trayIcon and tray are set, so both stay null when the tray is
			// unsupported.
			return;
		}

		/** If the TrayIcon hasn't been created yet, create it now */
		if (trayIcon == null)
		{
			PopupMenu popup = new PopupMenu();
			// getComponent(0) throws ArrayIndexOutOfBoundsException if the frame holds no
			// component yet. This method must therefore run after the window's contents are added.
			Image trayImage = ImageTools.loadImage("cpath:/image/pbmdef.gif", this.parent.getComponent(0));
			trayIcon = new TrayIcon(trayImage, rm.getString("dratedor"));
			// The image is scaled to whatever size the platform tray uses.
			trayIcon.setImageAutoSize(true);
			tray = SystemTray.getSystemTray();

			String menuTree[] = {
				rm.getString("main.help.about"), "helpAbout", null,
				"_",
				rm.getString("main.note.compose"), "composeNote&", NoteContainerCmds.ComposeNote.getShortcutKey(),
				rm.getString("main.file.getMail"), "getNewMessages&", NoteContainerCmds.GetNewMessages.getShortcutKey(),
				rm.getString("main.file.sendMail"), "sendMail", null,
				rm.getString("main.tool.addressBooks"), "addressBooks&", null,
				"_",
				rm.getString("main.file.exit"), "exit", null,
				"}"
			};

			trayPopup = new ContextMenu(menuTree, parent);
			trayIcon.setPopupMenu(trayPopup);
		}
		// SystemTray.getTrayIcons returns only the icons this application has added. Any icon
		// already there, even one added by another instance, counts as registered, so enable then
		// adds nothing. The check also keeps add from being called on an icon that is already
		// present, which would throw IllegalArgumentException. Removing an icon that is not in the
		// tray does nothing.
		try
		{
			/** Check that an icon hasn't already been registered with the SystemTray */
			TrayIcon[] existingIcons = tray.getTrayIcons();

			if (enable)
			{
				/** If the icon isn't registered, add it */
				if (existingIcons == null || existingIcons.length == 0)
					tray.add(this.trayIcon);
			}
			else
			{
				/** If the icon is registered, remove it */
				if (existingIcons != null && existingIcons.length > 0)
					tray.remove(this.trayIcon);
			}
		}
		catch (AWTException e)
		{
			// An AWTException from add is only logged, so the icon stays unregistered while the
			// menus keep working.
			System.out.println("Error adding/removing system tray icon due to "+e.getLocalizedMessage());
		}
	}

	/** This routine clears the list of Macro files present in the Macro menu
	 *  and ensures that the Macro menu correctly represents the current list
	 *  of files present in the appropriate directory.
	 */
	public void reloadMacros()
	{
		// The Macro menu's first two items are the reload entry and the separator from the menu
		// tree, so only the file entries after them are removed. Removing from the end keeps the
		// lower indices valid while the loop runs. If more fixed items are added to the macros
		// tree, this bound has to grow with them.
		for (int i = menuMacros.getItemCount() - 1; i >= 2; i--)
		{
			menuMacros.remove(i);
		}

		setupMacroMenu();
	}

	/** Runs the named Macro File by locating the file, reading its
	 *  contents, and sending the contents of the file to the
	 *  interpreter.
	 *
	 * @param event The MenuItem event that resulted in the running of the Macro.
	 */
	public void runMacro(ActionEvent event)
	{
		// Events whose source is not a MenuItem are ignored without any message.
		Object menuObject = event.getSource();

		if (menuObject instanceof MenuItem)
		{
			// The label is the file name set by setupMacroMenu, and it is appended directly to
			// macroPath to form the script path.
			String name = ((MenuItem) menuObject).getLabel();

			// A new Macro is built for each run, bound to this window's note list and text area
			// and to the shared folder list.
			Macro macro = new Macro(jstreet.profile, parent, parent.notelist, parent.textarea, jstreet.folderlist);

			// FileNotFoundException extends IOException, so its handler must come first; in the
			// other order the specific handler would be unreachable and the code would not
			// compile. Each failure is reported in a dialog with the full script path and is not
			// rethrown.
			try
			{
				macro.runScript(macroPath+name);
			}
			catch (FileNotFoundException fnfe)
			{
				new OKDialog(parent, rm.getString("macro.error"), rm.getString("file.not.found")+" "+macroPath+name);
			}
			catch (IOException ioe)
			{
				new OKDialog(parent, rm.getString("macro.error"), rm.getString("macro.file.error")+" "+macroPath+name);
			}
			catch (MacroException me)
			{
				new OKDialog(parent, rm.getString("macro.error"), rm.getString("macro.run.error")+" "+macroPath+name+"\n"+me.getMessage());
			}
		}
	}

	/** Set up the Macro menu based on the files present in the directory */
	public void setupMacroMenu()
	{
		// The item list is read from the system directory at each call, while runMacro resolves
		// names against the static macroPath. File.list() returns null when the directory is
		// missing or unreadable, and then no macro items are added. The order of the names is not
		// guaranteed, and subdirectory names are listed as well.
		File file = new File(jstreet.getInstance().getSystemDir(), "macros");

		String[] name = file.list();

		if (name != null)
		{
			for (int i = 0; i < name.length; i++)
			{
				MenuItem item = new MenuItem(name[i]);
				// Every macro item carries the same "runMacro" command, and runMacro tells them
				// apart only by label. The label must therefore stay the bare file name.
				item.setActionCommand("runMacro");
				item.addActionListener(parent);
				menuMacros.add(item);
			}
		}
	}

	/** Set up the Account Menu based on all the accounts in the Profile */
	public void setupAccountMenu()
	{
		// The loop walks down from the last item to the first account entry, so a removal never
		// shifts an index that is still to be visited. The tree-defined items below
		// menuAccountStaticItems are kept.
		for (int i = menuAccount.getItemCount() - 1; i >= menuAccountStaticItems; i--)
		{
			menuAccount.remove(i);
		}

		jstreet.getInstance().accountIndex.addAccounts(menuAccount,
				jstreet.getInstance().account);
	}

	/** This function is called by the MailerFrame whenever a menu item is triggered.
	 *  It passes the Action Event on to the MainMenu to have it processed.
	 *
	 * @param e The Action Event to be passed to the MainMenu
	 */
	public void actionPerformed(ActionEvent e)
	{
		// Events go to whichever bar was built last; after SetupVirtualMenuBar that is the virtual
		// one.
		menu.actionPerformed(e);
	}

	/** Adds a Toolbar to the MainMenu.
	 *
	 * @param cmdName Name of the command that triggers the adding of a Toolbar
	 * @param toolbar The Toolbar to be added to the MainMenu
	 */
	public void addToolbar(String cmdName, InnoBar toolbar)
	{
		menu.addToolbar(cmdName, toolbar);
	}

	/** Retrieves the current ActionCommand of the MainMenu.
	 *
	 * @return The current ActionCommand of the MainMenu.
	 */
	public String getActionCommand()
	{
		return menu.actionEvent.getActionCommand();
	}

	/** Get the Menu Item for Send Mail
	 *
	 * @return The Menu Item for Send Mail
	 */
	public MenuItem getFileSendMenuItem()
	{
		return IDM_FILE_SEND;
	}

	/** Get the Folder List Popup
	 *
	 * @return The Folder List Popup
	 */
	public ContextMenu getFolderPopup()
	{
		return folderPopup;
	}

	/** Gets the Font currently assigned to the Main Menu.
	 *
	 * @return The Font currently assigned to the Main Menu.
	 */
	public Font getFont()
	{
		return menu.getFont();
	}

	/** Returns the Macro Menu
	 *
	 * @return The Macro Menu.
	 */
	public Menu getMacroMenu()
	{
		return menuMacros;
	}

	/** Returns a reference to the MainMenu object so that it can be accessed directly.
	 *
	 * @return The MainMenu
	 */
	public MainMenu getMainMenu()
	{
		return menu;
	}

	/** Get the Message List Popup
	 *
	 * @return The Message List Popup
	 */
	public ContextMenu getMessagePopup()
	{
		return messagePopup;
	}

	/** Get the View Panel Popup
	 *
	 * @return The View Panel Popup
	 */
	public ContextMenu getViewPopup()
	{
		return viewPopup;
	}

	/** Determines whether the "Get New Mail" menu item is enabled.
	 *
	 * @return <B>TRUE</B> if it is enabled, <B>FALSE</B> if it is not.
	 */
	public boolean isFileGetEnabled()
	{
		// The null check is needed because only setupMenuBar looks this item up.
		return (IDM_FILE_GET != null && IDM_FILE_GET.isEnabled());
	}

	/** Determines whether the "Send Mail" menu item is enabled.
	 *
	 * @return <B>TRUE</B> if it is enabled, <B>FALSE</B> if it is not.
	 */
	public boolean isFileSendEnabled()
	{
		return (IDM_FILE_SEND != null && IDM_FILE_SEND.isEnabled());
	}

	/** Determines whether the toolbar is active or not.
	 *
	 * @return <B>TRUE</B> if it is active, <B>FALSE</B> if it is not.
	 */
	public boolean isToolbarEnabled()
	{
		// This returns false before any menu bar is set up. SetupVirtualMenuBar reads this value
		// from the main window's menus.
		return (IDM_WIN_TOOLBAR != null && IDM_WIN_TOOLBAR.getState());
	}

	/** Sets the Font of the MainMenu to newFont.
	 *
	 * @param newFont The new Font to be assigned to the MainMenu.
	 */
	public void setAllFonts(Font newFont)
	{
		menu.setAllFonts(newFont);
	}

	/** Sets the enabled state of a menu option to a desired state.
	 *
	 * @param menuItemName The option whose state will be changed.
	 * @param state The new state of the menu option.
	 */
	public void setEnabled(String menuItemName, boolean state)
	{
		menu.setEnabled(menuItemName, state);
	}

	/** Sets the Font of the MainMenu to newFont.
	 *
	 * @param newFont The new Font to be assigned to the MainMenu.
	 */
	public void setFont(Font newFont)
	{
		menu.setFont(newFont);
	}

	/** Sets the "toggle" state of a menu option to a desired state.
	 *
	 * @param menuItemName The option whose state will be changed.
	 * @param state The new state of the menu option.
	 */
	public void setState(String menuItemName, boolean state)
	{
		menu.setState(menuItemName, state);
	}

	/** Update all of the Header Menu States with their values in a
	 *  given HeaderRevealState object.
	 *
	 * @param headerRevealState The header values that will be used to set the menu states.
	 */
	public void setHeaderState(HeaderRevealState headerRevealState)
	{
		// setupMenuBar or SetupVirtualMenuBar must have cached the header items first; otherwise
		// this throws NullPointerException. The two PGP items take the "hide" flags, so a checked
		// item means that content is withheld.
		IDM_HEADER_NONE.setState(headerRevealState.isHeadersNone());
		IDM_HEADER_BRIEF.setState(headerRevealState.isHeadersBrief());
		IDM_HEADER_NORMAL.setState(headerRevealState.isHeadersNormal());
		IDM_HEADER_ALL.setState(headerRevealState.isHeadersAll());
		IDM_HEADER_PGP.setState(headerRevealState.isHidePgpHeaders());
		IDM_HEADER_PGPKEY.setState(headerRevealState.isHidePgpKeyblock());
	}
}
