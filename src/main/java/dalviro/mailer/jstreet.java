package dalviro.mailer;

import SolvaRex.InnoBar;
import SolvaRex.ToolTip;

import dalviro.popper.Popper;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.CheckboxMenuItem;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Panel;
import java.awt.Taskbar;
import java.awt.TextComponent;
import java.awt.Toolkit;
import java.awt.desktop.AboutEvent;
import java.awt.desktop.AboutHandler;
import java.awt.desktop.PreferencesEvent;
import java.awt.desktop.PreferencesHandler;
import java.awt.desktop.QuitEvent;
import java.awt.desktop.QuitHandler;
import java.awt.desktop.QuitResponse;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;
import org.dratedor.Daemon;
import org.dratedor.InstallValidation;
import org.dratedor.MailerFrame;
import org.dratedor.NoteContainerCmds;
import org.dratedor.comm.ClientServer;
import org.dratedor.comm.IncomingMail;
import org.dratedor.dialogs.CancelSendReceive;
import org.dratedor.dialogs.NewAccount;
import org.dratedor.dialogs.OKDialog;
import org.dratedor.dialogs.YesNoDialog;
import org.dratedor.font.FontManager;
import org.dratedor.gui.AddressChoice;
import org.dratedor.gui.BevelPanel;
import org.dratedor.gui.Gui;
import org.dratedor.gui.ICompose;
import org.dratedor.gui.ImageTools;
import org.dratedor.gui.LastOnline;
import org.dratedor.gui.LogLabel;
import org.dratedor.gui.NoteListFactory;
import org.dratedor.gui.NullFilter;
import org.dratedor.gui.DratedorMenus;
import org.dratedor.gui.SentFolder;
import org.dratedor.gui.SplashThread;
import org.dratedor.gui.SplitterPanel;
import org.dratedor.gui.StatusDisplay;
import org.dratedor.gui.Tree;
import org.dratedor.log.Logging;
import org.dratedor.mail.BayesianFilter;
import org.dratedor.mail.Message;
import org.dratedor.pgp.Pgp;
import org.dratedor.server.Convert121b;
import org.dratedor.server.DriverState;
import org.dratedor.server.MailTransferException;
import org.dratedor.server.PPOInDriver;
import org.dratedor.server.ServerDriver;
import org.dratedor.server.ServerFolder;
import org.dratedor.server.ServerMessage;
import org.dratedor.settings.OptionsDialog;
import org.dratedor.util.AccountSettings;
import org.dratedor.util.Check4Updates;
import org.dratedor.util.ColorFilter;
import org.dratedor.util.CommandLineArgs;
import org.dratedor.util.FileUtil;
import org.dratedor.util.HeaderRevealState;
import org.dratedor.util.MailTo;
import org.dratedor.util.Numbers;
import org.dratedor.util.PBMTimeZone;
import org.dratedor.util.Profile;
import org.dratedor.util.SystemSettings;
import org.dratedor.util.Util;
import org.dratedor.util.Version;

/**
 * Main frame of the client; it also listens for focus on itself so that focus coming back to the
 * frame is passed on to the component that last held it.
 */
public class jstreet extends MailerFrame implements FocusListener {

	/**
	 * Debug output throughout is wrapped in isDebugEnabled checks, so message strings are only
	 * built when debug logging is on.
	 */
	private static Logger log = Logger.getLogger(jstreet.class.getName());

    /**
     * Construction order matters: the static instance is published first, the application
     * directory is worked out, then command-line overrides are applied, and only then are the
     * status-bar labels and their listeners built. Enabling window events at the end is what
     * routes the close request to processWindowEvent.
     */
    jstreet(CommandLineArgs args) {
        super();
        // Published before the rest of construction, so the static getInstance already returns
        // this object while the constructor is still running.
        client = this;

        startupCmdArgs = args;
        setupApplicationDirectory();

        // Check command line arguments for overrides
        checkArgs(args);

        // Set the messages read to none
        unreadMessageCount = 0;

        Message.init();

        logLabel = new LogLabel("", 0);

        // Enable Internal Focus Listener
        this.addFocusListener(this);

        // Set the listener on the log label in the status bar.
        logLabel.addMouseListener(new MouseAdapter() {
            // Press state kept for the matching release: a press reporting more than one click
            // marks a double-click, and whether that press was the popup trigger is remembered
            // because AWT reports the popup trigger on press on some platforms and on release on
            // others.
            private boolean doubleClicked;
            private boolean isPopup;
            public void mousePressed(MouseEvent e) {
                if (e.getSource() == logLabel && e.getClickCount() > 1) {
                    isPopup = false;
                    if (e.isPopupTrigger()) {
                        isPopup = true;
                    }
                    doubleClicked = true;
                } else {
                    doubleClicked = false;
                }
            }

            public void mouseReleased(MouseEvent e) {
                // A release counts as the end of a double-click if either the release itself
                // reports more than one click or the preceding press did; a popup-trigger
                // double-click opens the console log, any other double-click opens the
                // status-message log.
                if (e.getSource() == logLabel && (e.getClickCount() > 1 || doubleClicked)) {
                    if (e.isPopupTrigger() || isPopup) {
                        consoleLog();
                    } else {
                        statusMessageLog();
                    }
                }
            }
        });
        setStatusField(logLabel);
        notes = new NotesLabel(1);

        // Set the listener on the Note label in the status bar.
        notes.addMouseListener(new MouseAdapter() {
            private boolean doubleClicked;
            public void mousePressed(MouseEvent e) {
                if (e.getSource() == jstreet.this.notes && e.getClickCount() > 1) {
                    doubleClicked = true;
                } else {
                    doubleClicked = false;
                }
            }

            public void mouseReleased(MouseEvent e) {
                if (e.getSource() == jstreet.this.notes && (e.getClickCount() > 1 || doubleClicked)) {
                    actionLog();
                }
            }
        });
        title = rm.getString("mailer.title");
        setApplicationTitle(title);
        // Window events must be enabled for processWindowEvent to see WINDOW_CLOSING, and that
        // override is what turns closing the frame into a call to Close.
        enableEvents(AWTEvent.WINDOW_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK);
    }

    /**
     * Besides setting the frame title, on macOS the dock badge is kept in step with
     * unreadMessageCount: with a count of 7 the badge shows "7", and any count of zero or less
     * sets an empty badge, which clears it.
     */
    public void setApplicationTitle(String title) {
        setTitle(title);
        if (Util.isOSx()) {
            // New feature on OSx in AWT
            Taskbar tb = Taskbar.getTaskbar();
            if (unreadMessageCount > 0) {
                tb.setIconBadge("" + unreadMessageCount);
            } else {
                tb.setIconBadge("");
            }
        }
    }


    /**
     * Resolves the unread icon in steps: the profile's configured name (or a built-in classpath
     * name when there is no profile yet) is first tried as a file path as given, then relative to
     * SystemDirectory. Only a file that exists on disk is loaded; otherwise the unread icon is
     * made by passing the default icon through a ColorFilter. changeAccount calls this on every
     * switch, so each account can have its own unread icon.
     */
    private void loadApplicationIcons() {
        // Create the default icon
        defaultIcon = ImageTools.loadImage("cpath:/image/pbmdef.gif", this);

        String unreadName = "cpath:/image/pbmunr.gif";

        if (profile != null) {
            unreadName = profile.getUnreadIcon();
        }

        File unreadFile = new File(unreadName);

        if (!unreadFile.exists()) {
            unreadFile = new File(SystemDirectory, unreadName);
        }

        if (log.isDebugEnabled()) {
            log.debug("Daemon.setUnreadIcon( " + unreadFile.toString() + "):");
        }

        if (unreadFile.exists()) {
            // A file found on disk is loaded through a file URL built from its absolute path, the
            // same loader that takes the classpath form used for the default icon.
            unreadIcon = ImageTools.loadImage("file:///" + unreadFile.getAbsolutePath(), this);
            if (log.isDebugEnabled()) {
                log.debug("use the unread icon.");
            }
        } else {
            // Create the unread icon - Red filter.
            unreadIcon = ImageTools.createFilteredImage(defaultIcon, new ColorFilter(35, 0, 0), this);
            if (log.isDebugEnabled()) {
                log.debug("use the red filter.");
            }
        }
    }

    /**
     * Index of the icon last applied; it starts at -1, matching neither DEFAULT_ICON nor
     * UNREAD_ICON, so the first call to setIconImage always applies an image.
     */
    private int currentImage = -1;

    /**
     * Index 1 (UNREAD_ICON) selects the unread icon and any other value the default icon; the
     * image is only rebuilt and set when the index differs from the last one applied, so repeated
     * calls with 1 after the first do nothing.
     */
    public void setIconImage(int imageIndex) {
        if (imageIndex != currentImage) {
            setIconImage(ImageTools.createFilteredImage((imageIndex == 1 ? unreadIcon : defaultIcon), new NullFilter(), this));
            currentImage = imageIndex;
        }
    }


    public void focusLost(FocusEvent focusevent) {
    }

    /**
     * Last note-list selection event seen with exactly one message selected; itemStateChanged
     * compares the next event with it by string form to decide whether the detached message window
     * must be raised again, and clears it when the selection is not a single message.
     */
    private static ItemEvent lastItemEvent;

    /**
     * When the frame itself receives focus, the component reported by getLastFocusWindow is asked
     * to take it; nothing happens when that is null. Focus loss above is ignored.
     */
    public void focusGained(FocusEvent e) {
        Component focusOwner = getLastFocusWindow();

        if (log.isDebugEnabled()) {
            log.debug("last known focus owner " + (focusOwner == null ? " is unknown" : (" is " + focusOwner.getClass().getSimpleName())));
        }

        if (focusOwner != null) {
            focusOwner.requestFocus();
        }
    }


    public Image getDefaultIcon() {
        return defaultIcon;
    }

    /**
     * Delegates to the menus object, which builds or removes the tray popup according to the flag.
     */
    public void setSystemTrayIcon(boolean enabled) {
        menus.setupTrayPopup(enabled);
    }

    /**
     * Builds the folder path by walking from the current folder up through its parents, prepending
     * "/" and the title each step, then turns the leading slash into "[" and appends "]". For
     * Inbox under a root titled Acct this gives "/Acct/Inbox" and then "[Acct/Inbox]", so with 3
     * unread and the count placed in front the title becomes "[3] " + title + " - [Acct/Inbox]".
     */
    public void updateFolderTitle() {
        FolderItem itm = notelist.getCurrentFolder();
        StringBuffer buf = new StringBuffer();

        while (itm != null) {
            buf.insert(0, itm.getTitle());
            buf.insert(0, '/');
            itm = (FolderItem) itm.getParentNode();
        }
            buf.setCharAt(0, '[');
            String path = buf.append(']').toString();
            // A negative unread count leaves the count out of the title; zero or more is shown
            // either before the application title or before the folder path, as the system setting
            // chooses.
            if (unreadMessageCount < 0) {
                setApplicationTitle(title + " - " + path);
            } else {
                if (sysprofile.isUnreadPositionInFront()) {
                    setApplicationTitle("[" + unreadMessageCount + "] " + title + " - " + path);
                }
                else {
                    setApplicationTitle(title + " - [" + unreadMessageCount + "] " + path);
                }
            }
    }

    /**
     * The list is created lazily on the first virtual folder; accountClear closes any visible ones
     * and drops the whole list, so virtual folders never outlive an account switch.
     */
    public void addVFolder(VirtualFolderList folder) {
        if (vFolders == null) {
            vFolders = new Vector();
        }
        vFolders.addElement(folder);
    }


    public String getAccount() {
        return (account);
    }

    /**
     * When isFat is set a short fixed name replaces ACCOUNTINDEXFILE; getFolderSettingsName,
     * getProfileName and getRemoteIndexName follow the same switch for their files.
     */
    public String getAccountIndexName() {
        if (isFat) {
            return "Account.ind";
        }
        return (ACCOUNTINDEXFILE);
    }

    public String getAccountsDirectory() {
        return accountDirectory;
    }

    public void setAccountsDirectory( String dir ) {
        accountDirectory = dir;
    }

    /**
     * Static access to CurrentDirectory, the directory of the account that changeAccount last
     * activated; most per-account file paths in this class are resolved against it.
     */
    public static String getAccountDir() {
        return CurrentDirectory;
    }


    public File getCollectDir() {
        return collectDir;
    }

    /**
     * Full path of the current account's sent folder, built with the platform separator.
     */
    public String getDefFileFolder() {
        return (CurrentDirectory + File.separator + SENTBOX);
    }

    /**
     * Created on demand in the current account's directory; the result of mkdir is not checked, so
     * the returned directory may still not exist if creation failed.
     */
    public static File getDraftDir() {
        File dir = new File(CurrentDirectory, DRAFTS);
        if (!dir.exists()) {
            dir.mkdir();
        }
        return (dir);
    }

    public String getFolderSettingsName() {
        if (isFat) {
            return "Folder.Set";
        }
        return (FOLDERPROFILE);
    }

    public File getInboxDir() {
        return (InbasketFile);
    }

    public boolean isFAT() {
        return isFat;
    }

    /**
     * LAUNCH_FILE may be replaced with -launch; a relative name is resolved inside the current
     * account directory, so the default becomes <account directory>/LAUNCH.DAT, while an absolute
     * override is used as given.
     */
    public File getLaunchFile() {
        File launchFile = new File(LAUNCH_FILE);

        if (!launchFile.isAbsolute()) {
            launchFile = new File(getAccountDir(), LAUNCH_FILE);
        }

        if (log.isDebugEnabled()) {
            log.debug("The launch file is " + launchFile.getAbsolutePath());
        }

        return (launchFile);
    }

    /**
     * Recomputed on every call so the path follows the account that is current at the time.
     */
    public File getPrintQueueDir() {
    	PrintQueueDir = new File(CurrentDirectory, PRINTQUEUE);
    	return( PrintQueueDir );
    }

    public String getProfileName() {
        if (isFat) {
            return "Account.Set";
        }
        return PROFILENAME;
    }

    public String getRemoteIndexName() {
        if (isFat) {
            return "RemoteF.ind";
        }
        return (REMOTEINDEXFILE);
    }

    @Override
    public AttachToolbar getAttachBar() {
        return (attachbar);
    }

    /**
     * True only when no account switch is in progress, the folder list has finished loading and no
     * IMAP preview window is registered; getNewMessages uses it to hold back retrieval until the
     * client is settled.
     */
    public boolean ready() {
        return(!accountSwitch && folderlist.isLoaded() && activePreviews == 0);
    }

    /**
     * Progress lines from startup and account switching go only to the debug log; nothing is shown
     * on screen.
     */
    public final void sayLine(String textLine) {
        if (log.isDebugEnabled()) {
            log.debug(textLine);
        }
    }

    public void setUnreadCount(int count) {
        unreadMessageCount = count;
    }

    /**
     * Counts open IMAP preview windows; every register must be paired with deregisterPreview,
     * because ready() and accountClear both refuse to proceed while the count is above zero.
     */
    public void registerPreview(PreviewImapMail preview) {
        if (log.isDebugEnabled()) {
            log.debug("registerPreview()");
        }
        activePreviews++;
    }

    public void deregisterPreview(PreviewImapMail preview) {
        if (log.isDebugEnabled()) {
            log.debug("deregisterPreview()");
        }
        activePreviews--;
    }

    /**
     * Only runs when an account name is set: changeAccount(true) creates the account's note list
     * and folder list, which setupWindow then places into the layout, so the call order cannot be
     * swapped. In batch modes (mailto or get-mail-and-exit) no window is built.
     */
    public void init() {
        if (account.length() > 0) {
            changeAccount(true);
            if ((mailto == null) && !getMailAndExit) {
                setupWindow();
                sayLine(rm.getString("check.auto.refresh"));
            }
        }
    }

    /**
     * Builds the frame used when the message viewer is detached. Its saved position is restored if
     * available, otherwise it is sized to 40% of the screen and centred. Closing it saves the
     * position and only hides it, so the same frame is shown again by itemStateChanged on the next
     * single selection; changeAccount and Close are what dispose it.
     */
    private void createMessageWindow() {
        msgWindow = new java.awt.Frame("Message Window");
        msgWindow.setResizable(true);
        msgWindow.setVisible(false);
        if (!sysprofile.restoreMessageWindowPosition(msgWindow)) {
            Dimension newSize = Gui.sizeToPercentage(0.40);
            msgWindow.setSize((int) newSize.getWidth(), (int) newSize.getHeight());
            Gui.centerDialog(msgWindow, null);
        }
        msgWindow.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                sysprofile.storeMessageWindowPosition(msgWindow);
                msgWindow.setVisible(false);
            }
        });
    }

    /**
     * Assembles the main window: splitter panes with folder tree, note list and viewer, a status
     * bar, the menus, the attachment toolbar, the main toolbar with its LEDs, and the listeners.
     * The note and folder lists must already exist (changeAccount(true) makes them), and menus
     * must exist before setupViewer, which changes menu states.
     */
    private void setupWindow() {
        bevpanel2 = new BevelPanel(true, 1);
        bevpanel2.setLayout(new BorderLayout());

        if (profile != null && profile.isDetachedMessageWindow()) {
            createMessageWindow();
        } else {
            msgWindow = null;
        }

        textAreaPanel = new java.awt.Panel();
        textAreaPanel.setLayout(new BorderLayout());

        // The folder list component itself serves as the folder pane that layoutMailerPanels
        // places into the splitters.
        bevelPanel1 = folderlist;
        notelistPanel = new BevelPanel(false, 1, (Component) notelist);

        sayLine(rm.getString("add.obj.splitters"));
        // Must come after textAreaPanel and notelistPanel are created, because the layout adds
        // both into the splitters.
        layoutMailerPanels(sysprofile.getLongFolderList());

        Panel panel = new java.awt.Panel();

        sayLine(rm.getString("setup.statusline"));
        // Status bar grid of three cells in one row: log label, last-online time and notes label.
        // Widths and weights of 85, 5 and 10 give the log label 85% of any extra width, e.g. 200
        // extra pixels split as 170, 10 and 20.
        GridBagLayout grid = new GridBagLayout();
        GridBagConstraints con = new GridBagConstraints();
        int columnWidths[] = {85, 5, 10};
        grid.columnWidths = columnWidths;

        double columnWeights[] = {85, 5, 10};
        grid.columnWeights = columnWeights;

        con.gridwidth = 1;
        con.gridheight = 1;
        con.anchor = GridBagConstraints.WEST;
        con.fill = GridBagConstraints.HORIZONTAL;
        panel.setLayout(grid);

        panel.add(new BevelPanel(false, 2, getStatusField()), con);

        lastOnline = new LastOnline("555 55:55", 1);
        con.gridx = 1;
        con.anchor = GridBagConstraints.CENTER;
        panel.add(new BevelPanel(false, 2, lastOnline), con);

        con.gridx = 2;
        con.anchor = GridBagConstraints.EAST;
        panel.add(new BevelPanel(false, 2, notes), con);

        this.add(panel, BorderLayout.SOUTH);

        sayLine(rm.getString("add.splitters"));
        this.add(bevpanel2, BorderLayout.CENTER);

        NoteContainerCmds.loadKeyStrokes();

        // Setup the Menubar and store a reference in main.
        menus = new DratedorMenus(this);
        // Menus must be built before setupPgpToolsMenu and setupViewer, which both enable, disable
        // or check menu items by their labels.
        menus.setupMenuBar();
        setupPgpToolsMenu();
        setupViewer();

        sayLine(rm.getString("create.attach.toolbar"));
        // Hidden until a message with attachments is shown; it is placed at the bottom of the
        // viewer panel further down.
        attachbar = new AttachToolbar(this, this);
        attachbar.setVisible(false);

        sayLine(rm.getString("setup.popups"));
        menus.setupFolderPopup();
        menus.setupMessagePopup();

        sayLine(rm.getString("setup.toolbar"));
        toolbar = new InnoBar();
        toolbar.setImageFileName("cpath:/image/toolbar1.gif");
        toolbar.setActionCommand("x-toolbar");

        // Seventeen button offsets into the toolbar strip image, one per tooltip label below and
        // in the same order; adding or removing a button means changing both arrays together.
        int buttonPositions[] = {1, 31, 61, 100, 130, 160, 190, 230, 260, 290, 330, 360, 390, 420, 460, 490, 520};
        toolbar.defineButton(buttonPositions, 1, 30, 30);
        toolbar.setButtonPrimaryImage(buttonPositions, 31);
        toolbar.setButtonMouseOverImage(buttonPositions, 61);
        toolbar.setButtonDisabledImage(buttonPositions, 91);

        // Tooltips
        String[] toolbarLabels = {
                rm.getString("main.file.sendMail")
                , rm.getString("main.file.getMail")
                , rm.getString("main.file.previewMail")
                , rm.getString("main.note.compose")
                , rm.getString("main.note.reply")
                , rm.getString("fwd")
                , rm.getString("main.tool.addressBooks")
                , rm.getString("main.note.print")
                , rm.getString("main.note.move")
                , rm.getString("main.note.delete")
                , rm.getString("next.msg")
                , rm.getString("prev.msg")
                , rm.getString("next.unread.msg")
                , rm.getString("prev.unread.msg")
                , rm.getString("create.a.virtual.folder")
                , rm.getString("settings.dots")
                , rm.getString("contents") + "..."};

        // Tooltip strings are attached to the buttons by position, so this array's order must
        // follow buttonPositions.
        toolbar.setButtonTag(toolbarLabels);

        menus.addToolbar("x-toolbar", toolbar);


        // Applies the user's customisations stored in the current account's toolbar profile;
        // changeAccount calls it again so each account keeps its own toolbar layout.
        setupUserToolbar(toolbar);

        sayLine(rm.getString("add.toolbar"));

        toolPanel = new BevelPanel(true, 1);
        toolPanel.setLayout(new BorderLayout());
        toolPanel.add("Center", toolbar);

        // Four LEDs next to the toolbar; their names are the ones setLedColour maps the RX, TX, OM
        // and UN constants to, so the two must stay in step.
        plinkenLights = new StatusDisplay();

        plinkenLights.addLed("RX", 3);
        plinkenLights.addLed("TX", 3);
        plinkenLights.addLed("OM", 3);
        plinkenLights.addLed("UN", 3);
        toolPanel.add("East", plinkenLights);

        textAreaPanel.add(attachbar, BorderLayout.SOUTH);

        sayLine(rm.getString("enable.toolbar"));
        // The toolbar panel is only added when the menus report the toolbar as enabled; winToolbar
        // and the toolbar checkbox add or remove it later.
        if (menus.isToolbarEnabled()) {
            add("North", toolPanel);
            toolbar.Enable();
        }

        sayLine(rm.getString("add.action.listeners"));
        // This frame handles events from the toolbar, the attachment bar, the folder tree and the
        // note list; itemStateChanged tells them apart by event source.
        toolbar.addActionListener(this);
        attachbar.addActionListener(this);

        folderlist.addItemListener(this);
        notelist.addItemListener(this);
        // Clears any sending flag and wakes threads waiting on sendingOutboundSem, so the new
        // window starts in the not-sending state.
        updateSendStatus();
        sayLine(rm.getString("init.complete"));
    } // setupWindow()

    /**
     * Maps the RX, TX, OM and UN ids to the LED names created in setupWindow; before setupWindow
     * has run (for example in batch modes) plinkenLights is null and the call does nothing.
     */
    public void setLedColour(int id, int colour) {
        if (plinkenLights != null) {
            String n = "";
            switch (id) {
                case RX:
                    n = "RX";
                    break;
                case TX:
                    n = "TX";
                    break;

                case OM:
                    n = "OM";
                    break;
                case UN:
                    n = "UN";
                    break;
                default:
                    break;
            }

            plinkenLights.setLedColour(n, colour);
        }
    }

    /**
     * Replaces any existing viewer with a new NoteWin in the centre of the text panel, then
     * applies the stored view style, word-wrap and header settings; both setters get false so the
     * stored settings are not written back from themselves.
     */
    protected void setupViewer() {
        sayLine(rm.getString("create.msg.window"));

        if (textarea != null) {
            textAreaPanel.remove(textarea);
        }

        textarea = new NoteWin(this);
        FontManager.updateComponent(textarea);
        textAreaPanel.add(textarea, BorderLayout.CENTER);

        menus.setupViewPopup();
        setViewStyle(sysprofile.getMessageWindowStyle(), false);
        textarea.setFormatState(sysprofile.isMessageFormat());
        textarea.setHeaderState(sysprofile.getHeaderState());
        setHeaderState(textarea.getHeaderRevealState(), false);
    }


    // Current time in minutes, counted from the program's base time
    public static int getTime() {
        // Milliseconds since the epoch, shifted by a fixed offset, divided by 60000 and truncated
        // to int minutes; two times 120000 ms apart differ by 2. programStartTime and the
        // last-mail time are stored in these units.
        return( (int)((new Date().getTime() - -640192512L ) / 60000L ) );
    }

    public void load() {
        folderlist.load();
    }

    /**
     * Called when the note list finishes loading. The first call after an account change
     * (notelistInit reset by changeAccount) starts a thread that waits for the folder list and
     * then imports any spooled Popper mail. Every call also releases the latch set by
     * nextUnreadMessage and refreshes the window title.
     */
    public void notelistLoadCompleted() {
        if (!notelistInit) {
            if (log.isDebugEnabled()) {
                log.debug("notelistLoadCompleted starting the spinlock...");
            }
            notelistInit = true;

            new Thread("NoteListInitWaiter") {
                public void run() {
                    // Wait around until the folder list is complete...
                    while (notelistInit && !folderlist.isLoaded()) {
                        if (Util.Sleep(250L)) {
                            notelistInit = false;
                        }
                    }

                    if (notelistInit) {
                        // If there is new mail - index it...
                        if (Popper.mailExists(Jstreet, account)) {
                            log.info("Thread NoteListInitWaiter calling getPopperMail");
                            getPopperMail(Popper.getDir(Jstreet, account));
                        }
                    }
                }
            }.start();
        }

        if (log.isDebugEnabled()) {
            log.debug("notelistLoadCompleted counting down on latch...");
        }
        // Release whoever waits for the note list to finish loading.
        if (noteListLatch != null) {
            noteListLatch.countDown();
        }

        if (log.isDebugEnabled()) {
            log.debug("notelistLoadCompleted finishing up.");
        }
        updateFolderTitle();
    }


    /**
     * Keeps at most one Popper window: an existing one is brought to the front, otherwise one is
     * created and the choice is saved, which makes start open Popper instead of AutoRefresh on the
     * next launch.
     */
    public void popperTool() {
        if (popper != null) {
            popper.requestFocus();
            popper.toFront();
        } else {
            popper = new Popper(this);
            popper.showWindow();
            sysprofile.setPopper(true);
        }
    }

    /**
     * Reuses the transaction-log window unless it has been closed, and reloads the current
     * account's log file with loadFileReversed on every call so the view is current.
     */
    public void actionLog() {
        if ((actionlog == null) || (actionlog.getClosed())) {
            actionlog = new ViewWindow(this, rm.getString("msg.transaction.log"));
            actionlog.setDelete(false);
        }
        actionlog.loadFileReversed(new File(getAccountDir(), ACTION_LOG_FILE));
        actionlog.requestFocus();
        actionlog.toFront();
    }

    /**
     * Same reuse rule as actionLog; the content is the debug lines held by the Logging instance,
     * and this window allows saving.
     */
    public void consoleLog() {
        if ((consolelog == null) || (consolelog.getClosed())) {
            consolelog = new ViewWindow(this, rm.getString("java.console.log"));
            consolelog.setDelete(false);
            consolelog.setSave(true);
        }

        consolelog.loadLines(logging.getDebugLines());
        consolelog.requestFocus();
        consolelog.toFront();
    }

    /**
     * Same reuse rule; shows the status-bar messages collected by the Logging instance.
     */
    public void statusMessageLog() {
        if ((statuslog == null) || (statuslog.getClosed())) {
            statuslog = new ViewWindow(this, rm.getString("status_message.log"));
            statuslog.setDelete(false);
            statuslog.setSave(true);
        }

        statuslog.loadLines(logging.getStatusLines());
        statuslog.requestFocus();
        statuslog.toFront();
    }


    /**
     * accountClear must succeed first; it refuses while mail is being received or sent or a
     * preview is open, and then nothing is created. Only a confirmed dialog adds the new account
     * to the index and switches to it.
     */
    public void accountCreate() {
        if ((accountClear()) == true) {
            NewAccount newAccount = new NewAccount(this, accountIndex, accountDirectory);
            newAccount.show();
            newAccount.toFront();
            if (newAccount.isOK()) {
                account = newAccount.getAccount();
                accountIndex.add(account);
                changeAccount(false);
            }
        }
    } // accountCreate()


    /**
     * Needs two confirmations. Drafts are removed while CurrentDirectory still points at the
     * deleted account, since getDraftDir resolves against it. If no account is left to select the
     * program closes; otherwise the chosen account is activated and an open Popper window rebuilds
     * its panel.
     */
    public void accountDelete() {
        YesNoDialog msgbox = new YesNoDialog(this, rm.getString("delete.current.acct"));
        if (msgbox.isYes()) {
            msgbox = new YesNoDialog(this, rm.getString("all.folders.msgs.deleted"));
            if (msgbox.isYes()) {
                accountIndex.delete(account);
                AccountIndex.deleteFiles(getDraftDir());
                account = accountIndex.select(this);
                // Search for next Account
                if ((account == null) || (account.length() == 0)) {
                    Close();
                } else {
                    changeAccount(false);

                    if (popper != null) {
                        popper.setupPanel();
                    }

                }
            }
        }
    }


    /*
      * Handle a user selection of an account
      */
    public void accountSelect() {
        // The chosen account arrives as the menu's action command, handled by doAccountSelect.
        doAccountSelect(menus.getActionCommand());
    }

    /**
     * Action commands have the form "ACCT" followed by an index, so "ACCT2" selects entry 2 of the
     * account index. accountClear is not called here; the checkbox path in itemStateChanged calls
     * it before coming here.
     */
    private void doAccountSelect(String actionCommand) {
        account = accountIndex.get(Numbers.intValue(actionCommand.substring("ACCT".length())));
        changeAccount(false);
    }

    /**
     * The spam corpus loads on its own thread, so the bayesian field is only replaced once loading
     * finishes; changeAccount starts this on every switch.
     */
    public void bayesianLoader() {
        // Method runs on it's own thread
        new Thread("Bayesian corpus loader thread") {
            public void run() {
                // Load bayesian spam database
                bayesian = BayesianFilter.load(jstreet.this);
            }
        }.start();
    }

    public void bayesianStore() {
        bayesian.store(this);
    }

    /**
     * Creates the new folder under the node selected in the tree.
     */
    public void createFolder() {
        folderlist.createSubFolder(folderlist.getSelectedNode());
    }

    /**
     * Loading of the note list is stopped before anything is removed. The root folder cannot be
     * deleted here (accounts are deleted from the account menu), special folders get their own
     * warning, and for a remote folder a second question chooses between deleteFolder and
     * uncatalogFolder. After a confirmed removal the note list and viewer are cleared.
     */
    public void deleteFolder() {
        FolderItem folder = folderlist.getCurrent();

        if (folder != null) {
            notelist.stopLoading();

            if (folder == folderlist.getRootNode()) {
                new OKDialog(this, rm.getString("use.menu.acct.delete"));
                return;
            }

            YesNoDialog msgbox;
            if (folder.isSpecial()) {
                msgbox = new YesNoDialog(this, rm.getString("sys.folder.delete"));
            } else {
                msgbox = new YesNoDialog(this, rm.getString("delete.selected.folder"));
            }

            if (msgbox.isYes()) {
                if (!folder.isRemote()) {
                    folderlist.deleteFolder(folder);
                } else {
                    msgbox = new YesNoDialog(this, rm.getString("delete.remote.folder"));
                    if (msgbox.isYes()) {
                        folderlist.deleteFolder(folder);
                    } else {
                        try {
                            folderlist.uncatalogFolder(folder);
                        } catch (IOException x) {
                            log.error("deleteFolder error " + x, x);
                        }
                    }
                }

                notelist.clear();
                textarea.clear();
            }
        }
    }

    /**
     * Stops loading, rebuilds the folder's index and reloads the list; nothing happens when no
     * folder is current.
     */
    public void reindexFolder() {
        FolderItem folder = folderlist.getCurrent();

        if (folder != null) {
            notelist.stopLoading();
            folderlist.reindex(folder);
            notelist.reload();
        }
    }


    public void expandAll() {
        folderlist.expandCollapse(true);
    }

    public void collapseAll() {
        folderlist.expandCollapse(false);
    }


    /**
     * The name is resolved against the current account directory. Mode 1 in copyMessages moves and
     * 0 copies, as copyMoveToFolder shows. copyStarted disables folder operations first;
     * copyCompleted is what enables them again.
     */
    public void moveToFolder(String name) {
        if (log.isDebugEnabled()) {
            log.debug("move to " + name);
        }

        FolderItem folder = folderlist.findLeaf(new File(getAccountDir(), name));
        if (folder != null && notelist.selected() > 0) {
            copyStarted();
            notelist.copyMessages(folder, 1);
        } else if (log.isDebugEnabled()) {
            log.debug("name=" + name + " folder=" + folder);
        }
    }


    /**
     * Resolves the name as in moveToFolder; when the folder is found the viewer is cleared and the
     * tree selection changes, which loads the folder through itemStateChanged.
     */
    public boolean gotoFolder(String name) {
        if (log.isDebugEnabled()) {
            log.debug("goto " + name);
        }

        boolean found = false;
        File folderDirectory = new File(getAccountDir(), name);
        FolderItem folder = folderlist.findLeaf(folderDirectory);

        if (folder != null) {
            textarea.clear();
            folderlist.selectNode(folder, null);
            found = true;
        }

        return found;
    }

    /**
     * Asks the user for a target folder; on confirmation copies (mode 0) or moves (mode 1) the
     * selected notes, clearing the viewer for a move. If the dialog is cancelled copyCompleted
     * re-enables the folder operations that copyStarted disabled.
     */
    private void copyMoveToFolder(boolean doCopy) {
        if (notelist.selected() > 0) {
            copyStarted();
            SelectFolder selectfolder = SelectFolder.getInstance(this,
                    notelist.getCurrentFolder(), true, (doCopy ? true : true));
            selectfolder.show();
            selectfolder.toFront();
            if (selectfolder.isOK()) {
                FolderItem folder = selectfolder.getSelectedFolder();
                if (doCopy) {
                    notelist.copyMessages(folder, 0);
                } else {
                    textarea.clear();
                    notelist.copyMessages(folder, 1);
                }
            } else {
                copyCompleted();
            }
        }
    }

    public void copyToFolder() {
        copyMoveToFolder(true);
    }

    public void moveToFolder() {
        copyMoveToFolder(false);
    }

    /**
     * Hands the message to the composer with an action code; the callers below use 45 for reply,
     * 46 for forward, 47 for bounce and 48 for edit.
     */
    public void actionNote(int action, Message note) {
        getBeethoven().compose(this, note, action);
    }

    public void actionNote(int action, Message note, FolderItem fitem) {
        getBeethoven().compose(this, fitem, note, action);
    }

    /**
     * Needs a selected message whose file still exists. If no address book is open the user is
     * asked to pick one; if none is picked nothing is added.
     */
    public void addAddressees() {
        Message item = null;

        item = notelist.getSelectedMessage();
        if (item != null) {
            File file = item.getFile();
            if (file.exists()) {
                if (addrbook == null) {
                    SelectAddressBook sel = new SelectAddressBook(this, this);
                    if (sel.getName() != null) {
                        addrbook = AddressBook.getInstance(sel.getName());
                    }
                }
                if (addrbook != null) {
                    new AddToAddrBook(this, this, file);
                }
            } else {
                new OKDialog(this, rm.getString("specified.msgfile.notexist"));
            }
        }
    }


    /**
     * Bounce uses action code 47 and passes the current folder with the selected message.
     */
    public void bounceNote() {
        if (notelist.selected() > 0) {
            actionNote(47, notelist.getSelectedMessage(), notelist.getCurrentFolder());
        }
    }

    /**
     * Any Throwable from the composer is logged rather than passed on to the caller.
     */
    public void composeNote() {
        try {
            getBeethoven().compose(this);
        } catch (Throwable t) {
            log.error("composeNote failed!", t);
        }
    }

    /**
     * A target account name containing the platform separator is taken as a full path; otherwise
     * it lives under accountDirectory, so "Work" becomes <accountDirectory>/Work. The target's
     * inbox directory is created if missing and the notes are copied (0) or moved (1) into it; a
     * blank choice does nothing.
     */
    private void copyMoveToAccount(boolean doCopy) {
        if (notelist.selected() > 0) {
            String acc = accountIndex.select(this);
            String dir = "";
            if (acc != null && acc.trim().length() > 0) {
                File inbox = null;

                if (acc.indexOf(File.separator) >= 0) {
                    dir = acc;
                } else {
                    dir = accountDirectory + File.separator + acc;
                }
                inbox = new File(dir + File.separator + INBOX);
                if (!inbox.exists()) {
                    inbox.mkdir();
                }
                FolderItem folder = new FolderItem(this,
                        dir,
                        INBOX, (FolderList) null);
                if (doCopy) {
                    notelist.copyMessages(folder, 0);
                } else {
                    textarea.clear();
                    notelist.copyMessages(folder, 1);
                }
            }
        }
    }

    public void copyToAccount() {
        copyMoveToAccount(true);
    }

    public void moveToAccount() {
        copyMoveToAccount(false);
    }

    /**
     * The single-argument deleteNote(this) decides whether to go ahead; true sends the selected
     * notes to the trash via deleteNotes(true).
     */
    public void deleteNote() {
        if (notelist.selected() > 0) {
            if (deleteNote(this)) {
                notelist.deleteNotes(true);
            }
        }
    }

    /**
     * Deletes without going through the trash (deleteNotes(false)), asking first.
     */
    public void deleteNoteNotrash() {
        deleteNoteNoTrashPrompt(Boolean.TRUE);
    }

    /**
     * The prompt flag is passed to deleteNote(this, prompt) to choose whether a question is asked
     * before the permanent delete.
     */
    public void deleteNoteNoTrashPrompt(Boolean prompt) {
        if (notelist.selected() > 0) {
            if (deleteNote(this,prompt.booleanValue())) {
                notelist.deleteNotes(false);
            }
        }
    }

    public void editNote() {
        if (notelist.selected() > 0) {
            actionNote(48, notelist.getSelectedMessage(), notelist.getCurrentFolder());
        }
    }

    public void forwardNote() {
        if (notelist.selected() > 0) {
            actionNote(46, notelist.getSelectedMessage(), notelist.getCurrentFolder());
        }
    }

    /**
     * Printing follows what the viewer currently shows: its header, decode and attachment states
     * are passed along with the selected items.
     */
    public void printNote() {
        if (notelist.selected() > 0) {
            new PrintMsg(this, notelist.getSelectedItems(), textarea.getHeaderState(),
                    textarea.getDecodeState(),
                    textarea.getAttachmentState(),
                    false);
        }
    }

    public void replyNote() {
        if (notelist.selected() > 0) {
            actionNote(45, notelist.getSelectedMessage(), notelist.getCurrentFolder());
        }
    }

    public void stickyNotes() {
        if (notelist.selected() > 0) {
            clickSticky();
        }
    }


    /**
     * Opens the selected message's file as it is stored, in a plain view window without the delete
     * option.
     */
    public void viewPopFile() {
        if (notelist.selected() > 0) {
            ViewWindow m = new ViewWindow(Jstreet, Jstreet, rm.getString("view.msg"));
            m.setDelete(false);
            m.loadFile(notelist.getSelectedMessage().getFile());
        }
    }

    /**
     * In text view (style 1) the viewer's text is shown in a plain window; in any other style the
     * message opens in a separate viewer.
     */
    public void viewMessage() {
        if (notelist.selected() > 0) {
            if (textarea.getViewStyle() == 1) {
                ViewWindow m = new ViewWindow(Jstreet, Jstreet, rm.getString("view.msg"));
                m.setDelete(false);
                m.loadLines(new String[]{textarea.getText()});
            } else {
                separateMessageViewer();
            }
        }
    }

    /**
     * When a composer was opened from a mailto argument it is asked to close first; if it is not
     * done afterwards (the user cancelled), the program stays open.
     */
    public void exit() {
        if (mailToComposer != null) {
            mailToComposer.closeWindow();
            // If the user hit cancel on the compose, don't close the app
            if (!mailToComposer.isDone()) {
                return;
            }
        }
        Close();
    }


    /**
     * The v-prefixed actions work on the message shown in the viewer (textarea.getItem) instead of
     * the list selection, except the copy and move pair below.
     */
    public void vBounceNote() {
        actionNote(47, textarea.getItem());
    }

    /**
     * Copies or moves the list's selected message straight through Message.copy and move; a move
     * also updates the note counter and clears the viewer. An IOException is reported in a dialog.
     */
    private void vCopyMoveToFolder(boolean doCopy) {
        SelectFolder selectfolder = SelectFolder.getInstance(this,
                notelist.getCurrentFolder(), true, (doCopy ? true : true));

        selectfolder.show();
        selectfolder.toFront();

        if (selectfolder.isOK()) {
            FolderItem folder = selectfolder.getSelectedFolder();
            Message item = notelist.getSelectedMessage();

            try {
                if (doCopy) {
                    item.copy(folder);
                } else {
                    item.move(folder);
                    notelist.updateCounter();
                    textarea.clear();
                }
            } catch (IOException x) {
                new OKDialog(this, rm.getString("copy.file.error") + x);
            }
        }
    }

    public void vCopyToFolder() {
        vCopyMoveToFolder(true);
    }

    public void vMoveToFolder() {
        vCopyMoveToFolder(false);
    }

    public void vDeleteNote() {
        if (deleteNote(this)) {
            notelist.deleteNotes(true);
        }
    }

    public void vDeleteNoteNotrash() {
        if (deleteNote(this, true)) {
            notelist.deleteNotes(false);
        }
    }

    public void vEditNote() {
        actionNote(48, textarea.getItem(), notelist.getCurrentFolder());
    }

    public void vForwardNote() {
        actionNote(46, textarea.getItem());
    }

    public void vPrintNote() {
        File file = textarea.getFile();
        new PrintMsg(this, file, textarea.getHeaderState(), textarea.getDecodeState(), textarea.getAttachmentState());
    }

    public void vReplyNote() {
        actionNote(45, textarea.getItem());
    }

    /**
     * Filters run over the current note list, and the list is sorted afterwards even if filtering
     * failed with an IOException.
     */
    public void runFilters() {
        try {
            new FilterExecute(this).runFilter(notelist);
        } catch (IOException x) {
            log.error("runFilters error " + x, x);
        }
        sortMessages();
    }

    public void deselectAllMessages() {
        notelist.deSelectAll();
    }

    public void selectAllMessages() {
        notelist.selectAll();
    }

    /**
     * Folder operations stay disabled from the start of a copy or move until copyCompleted.
     */
    public void copyStarted() {
        enableCopy(false);
    }

    public void copyCompleted() {
        enableCopy(true);
    }

    /**
     * Toggles the folder tree and the create, delete, expand-all and collapse-all entries in both
     * the main menu and the folder popup, matched by their labels.
     */
    private void enableCopy(boolean enableState) {
        folderlist.setEnabled(enableState);
        menus.setEnabled(rm.getString("main.folder.createFolder"), enableState);
        menus.setEnabled(rm.getString("main.folder.delete"), enableState);
        menus.setEnabled(rm.getString("main.folder.expandAll"), enableState);
        menus.setEnabled(rm.getString("main.folder.collapseAll"), enableState);

        menus.getFolderPopup().setEnabled(rm.getString("create.a.folder"), enableState);
        menus.getFolderPopup().setEnabled(rm.getString("delete"), enableState);
        menus.getFolderPopup().setEnabled(rm.getString("expand.all"), enableState);
        menus.getFolderPopup().setEnabled(rm.getString("collapse.all"), enableState);
    }

    /**
     * Searches for the next unread message, starting after the selected one in the current folder,
     * or in the inbox when no folder is shown. The outbox is always entered whatever its unread
     * count. A folder not yet shown is selected (loading it) before its index is searched. Without
     * the unread-across-folders setting the search stops with a beep after the first folder;
     * otherwise it moves folder by folder, wrapping to the inbox at the end, and beeps after a
     * full circle with no hit.
     */
    public void nextUnreadMessage() {
        FolderItem item = notelist.getCurrentFolder();
        FolderItem current;
        boolean notelistPopulated = true;
        int nextInIndex = -1;

        if (item == null) {
            item = folderlist.getInbasketFolder();
            notelistPopulated = false;
        } else {
            nextInIndex = item.getFolderIndex().getItemIndex(notelist.getSelectedMessage());
        }

        current = item;
        int delayCount = -1;

        // A search started in the outbox, drafts or trash moves the stop marker one folder forward
        // once it has advanced twice. With folders A (trash, start), B, C, D: advancing to B
        // leaves the count at 1, advancing to C drops it to 0 and the marker becomes B, so the
        // loop goes on through D and A and ends on reaching B.
        if (item.isOutbox() || item.isDraft() || item.isTrash()) {
            delayCount = 2;
        }

        do {
            if (item.isOutbox() || item.countTotalUnread() > 0) {
                if (!notelistPopulated) {
                    textarea.clear();
                    // New latch for this selection; notelistLoadCompleted counts it down when the
                    // newly selected folder finishes loading.
                    noteListLatch = new CountDownLatch(1);

                    if (log.isDebugEnabled()) {
                        log.debug("nextUnreadMessage issuing selectNode...");
                    }

                    folderlist.selectNode(item, null);
                }

                nextInIndex = item.getFolderIndex().getNextUnreadMessage(nextInIndex, notelist);

                if (nextInIndex >= 0) {
                    if (log.isDebugEnabled()) {
                        log.debug("nextUnreadMessage issuing selectMessage...");
                    }

                    notelist.selectMessage(item.getFolderIndex().getIndexItem(nextInIndex));
                    return;
                }
            }

            // Decide to keep going
            if (!profile.isUnreadAcross()) {
                Toolkit.getDefaultToolkit().beep();
                return;
            }

            notelistPopulated = false;
            nextInIndex = -1;
            item = item.getNextOne();

            if (item == null) {
                item = folderlist.getInbasketFolder();
            } else {
                if (delayCount > -1 && --delayCount < 1) {
                    current = current.getNextOne();
                    if (current == null) {
                        current = folderlist.getInbasketFolder();
                    }
                    delayCount = -1;
                }
            }
        } while (item != current);
        Toolkit.getDefaultToolkit().beep();
    }

    /**
     * Cycles between the two view styles: 1 becomes 2, and 2 becomes 3, which wraps back to 1. The
     * new style is saved.
     */
    public void rollBrowser() {
        int style = textarea.getViewStyle();
        style++;
        if (style > 2) {
            style = 1;
        }

        setViewStyle(style, true);
    }

    public void setHeaderState(HeaderRevealState val) {
        setHeaderState(val, true);
    }

    /**
     * Keeps the header checkbox items (none, brief, normal, all and the two PGP hide options) in
     * the main menu and in the viewer popup in step with the given state; the system setting is
     * only written when saveSetting is true.
     */
    private void setHeaderState(HeaderRevealState val, boolean saveSetting) {
        if (log.isDebugEnabled()) {
            log.debug("setHeaderState called with val=" + val + ", saveSetting=" + saveSetting);
        }

        if (saveSetting) {
            SystemSettings.getInstance().setHeaderState(val.getHeaderState());
        }

        // Update main window
        menus.setState(rm.getString("none"), val.isHeadersNone());
        menus.setState(rm.getString("brief"), val.isHeadersBrief());
        menus.setState(rm.getString("normal"), val.isHeadersNormal());
        menus.setState(rm.getString("all"), val.isHeadersAll());

        menus.setState(rm.getString("main.header.pgp"), val.isHidePgpHeaders());
        menus.setState(rm.getString("main.header.pgpkey"), val.isHidePgpKeyblock());

        // Update popup
        menus.getViewPopup().setState(rm.getString("none"), val.isHeadersNone());
        menus.getViewPopup().setState(rm.getString("brief"), val.isHeadersBrief());
        menus.getViewPopup().setState(rm.getString("normal"), val.isHeadersNormal());
        menus.getViewPopup().setState(rm.getString("all"), val.isHeadersAll());


        menus.getViewPopup().setState(rm.getString("main.header.pgp"), val.isHidePgpHeaders());
        menus.getViewPopup().setState(rm.getString("main.header.pgpkey"), val.isHidePgpKeyblock());
    }

    /**
     * The reveal-headers item exists in the viewer popup, the message popup and the main menu; all
     * three get the same state.
     */
    public void setRevealState(boolean val) {
        menus.getViewPopup().setState(rm.getString("revealHeaders"), val);
        menus.getMessagePopup().setState(rm.getString("revealHeaders"), val);
        menus.setState(rm.getString("main.note.revealHeaders"), val);
    }

    public void textBrowser() {
        setViewStyle(1, true);
    }

    public void webKitBrowser() {
        setViewStyle(2, true);
    }

    /**
     * Style 2 is the web view: find and find-again are disabled and the web item is checked. Any
     * other value checks the text-browser item; find is enabled, and find-again only when a
     * previous search (findInfo) exists. A viewer reporting -1 has never had a style, so the first
     * call skips redisplaying the message.
     */
    public void setViewStyle(int val, boolean save) {
        boolean firstTime = (textarea.getViewStyle() == -1);

        menus.setState(rm.getString("main.msg.webKit"), false);
        menus.setState(rm.getString("main.msg.textBrowser"), false);
        menus.setEnabled(rm.getString("find"), true);
        if (findInfo != null) {
            menus.setEnabled(rm.getString("find.again"), true);
        }

        switch (val) {
            case 2:
                menus.setEnabled(rm.getString("find"), false);
                menus.setEnabled(rm.getString("find.again"), false);
                menus.setState(rm.getString("main.msg.webKit"), true);
                break;
            default:
                menus.setState(rm.getString("main.msg.textBrowser"), true);
                break;
        }

        if (save) {
            sysprofile.setMessageWindowStyle(val);
        }

        textarea.setViewStyle(val);

        // We don't need to reset the display if this is the first time that setViewStyle is called.
        if (!firstTime) {
            displayMessage();
        }
    }

    /**
     * Flips between the long and short folder layouts and redisplays the current message;
     * folderListSetting may force one layout regardless.
     */
    public void longFolderLayout() {
        layoutMailerPanels(!longFolderList);
        show();
        displayMessage();
    }

    /**
     * The -shortfolderlist and -longfolderlist overrides win over the requested value, and the
     * result is saved. Short layout: splitTop holds folders and notes, splitBot holds splitTop and
     * the viewer. Long layout: splitBot holds folders and splitTop, splitTop holds notes and the
     * viewer. With a detached viewer the viewer goes into msgWindow and a placeholder panel takes
     * its place; clicking the placeholder brings msgWindow to the front.
     */
    private void layoutMailerPanels(boolean b) {
        Panel dummyPanel = null;

        switch (folderListSetting) {
            case FL_USE_SHORT:
                longFolderList = false;
                break;
            case FL_USE_LONG:
                longFolderList = true;
                break;
            default:
                longFolderList = b;
        }
        sysprofile.setLongFolderList(longFolderList);

        // The previous outer splitter is removed first, so a re-layout replaces the panes instead
        // of adding a second set.
        if (splitBot != null) {
            bevpanel2.remove(splitBot);
        }

        splitTop = new SplitterPanel(!longFolderList);
        splitBot = new SplitterPanel(longFolderList);

        if (!longFolderList) {
            splitTop.add(bevelPanel1);
            splitTop.add(notelistPanel);

            splitBot.add(splitTop);

            if (profile != null && profile.isDetachedMessageWindow()) {
                if (msgWindow == null) {
                    createMessageWindow();
                }

                msgWindow.add(textAreaPanel);

                dummyPanel = new java.awt.Panel();
                splitBot.add(dummyPanel);
            } else {
                splitBot.add(textAreaPanel);
            }
            splitTop.setSplitterPosition(sysprofile.getFolderListSliderPos());
            splitBot.setSplitterPosition(sysprofile.getNoteListSliderPos());

        } else {
            splitTop.add(notelistPanel);
            if (profile != null && profile.isDetachedMessageWindow()) {
                if (msgWindow == null) {
                    createMessageWindow();
                }

                msgWindow.add(textAreaPanel);
                dummyPanel = new java.awt.Panel();
                splitTop.add(dummyPanel);
            } else {
                splitTop.add(textAreaPanel);
            }
            splitBot.add(bevelPanel1);
            splitBot.add(splitTop);
            splitBot.setSplitterPosition(sysprofile.getFolderListSliderPos());
            splitTop.setSplitterPosition(sysprofile.getNoteListSliderPos());
        }

        if (dummyPanel != null) {
            dummyPanel.addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent e) {
                    msgWindow.requestFocus();
                    msgWindow.toFront();
                }
            });
        }

        bevpanel2.add("Center", splitBot);
    }


    /**
     * Which splitter holds the folder-list position depends on the layout, mirroring
     * layoutMailerPanels: in the long layout the outer splitter separates folders, in the short
     * one the inner splitter does. Both positions are stored and the system settings saved.
     */
    public void storeSplits() {
        int fsplit, nsplit;

        if (longFolderList) {
            fsplit = splitBot.getSplitterPosition();
            nsplit = splitTop.getSplitterPosition();
        } else {
            nsplit = splitBot.getSplitterPosition();
            fsplit = splitTop.getSplitterPosition();
        }

        sysprofile.setFolderListSliderPercentage(fsplit);
        sysprofile.setNoteListSliderPercentage(nsplit);
        sysprofile.save();
    }


    /**
     * Stores word-wrap in the menu, the system settings and the viewer; in text view (style 1) the
     * viewer's style is set again, while the web view is left untouched.
     */
    public void setFormatState(boolean state) {
        menus.setState(rm.getString("main.note.wordwrap"), state);
        sysprofile.setMessageFormat(state);
        textarea.setFormatState(state);
        int style = textarea.getViewStyle();
        if (textarea.getViewStyle() == 1) {
            textarea.setViewStyle(style);
        }
    }

    /**
     * Prepares to leave the current account. The transaction log and virtual folders are closed
     * even if the switch is then refused. Refusal reasons are checked in order: retrieval running,
     * sending running (both judged from disabled menu items and skipped in mailto mode), then an
     * open preview. On success outside mailto mode, auto refresh stops, the attachment bar closes,
     * list settings, profile and spam corpus are saved, and trash maintenance runs if configured;
     * otherwise only the profile is saved.
     */
    private boolean accountClear() {
        sayLine(rm.getString("close.cur.acct"));
        boolean ret_code = true;
        if (actionlog != null) {
            actionlog.Close();
            actionlog = null;
        }

        if (vFolders != null) {
            for (int i = 0; i < vFolders.size(); i++) {
                VirtualFolderList folder = (VirtualFolderList) vFolders.elementAt(i);
                if (folder.isVisible()) {
                    folder.close();
                }
                folder = null;
            }
            vFolders = null;
        }
        if (mailto == null && !menus.isFileGetEnabled()) {
            new OKDialog(this, rm.getString("mail.retrieval.in.process"));
            ret_code = false;
        } else if (mailto == null && !menus.isFileSendEnabled()) {
            new OKDialog(this, rm.getString("mail.send.in.process"));
            ret_code = false;
        } else if (activePreviews > 0) {
            new OKDialog(this, rm.getString("preview.mail.open"));
            ret_code = false;
        }
        if ((mailto == null) && ret_code) {
            if (autorefresh != null) {
                autorefresh.disable();
            }
            attachbar.close();

            notelist.saveSettings(true);
            profile.save();
            bayesianStore();
            try {
                if (profile.isCleanLog() || profile.isCleanTrashStyle()) {
                    doMaintainTrash();
                }
            } catch (java.lang.NoClassDefFoundError x) {
                log.info("Exception trying to exit: " + x);
                // Missing classes during trash maintenance end the process at once with exit code
                // 98.
                System.exit(98);
            }
        } else {
            profile.save();
        }
        return ret_code;
    } // accountClear()

    /**
     * Activates the account named in the account field. accountSwitch stays true until the end so
     * ready() reports false meanwhile. For a later switch (first false) the old account's viewer,
     * sending, server driver, preview, detached window, address-book dialog, PGP passphrase and
     * composer are shut down first; the first call instead creates the note list and folder list
     * that setupWindow needs.
     */
    public void changeAccount(boolean first) {
        accountSwitch = true;
        if (!first) {
            msgClear();
            attachbar.setMessage(null);

            OutgoingMessages.switchAccount();
            driver.shutdown();

            if (preview != null) {
                preview.dispose();
                preview = null;
            }

            if (msgWindow != null) {
                sysprofile.storeMessageWindowPosition(msgWindow);
                msgWindow.dispose();
                msgWindow = null;
            }

            if (addrBookDialog != null) {
                addrBookDialog.close();
                addrBookDialog = null;
            }

            if (profile != null && profile.isPgpEnabled()) {
                try {
                    Pgp.clearPassphrase();
                } catch (java.lang.NoClassDefFoundError x) {
                    showWarning(rm.getString("missing.cryptix"));
                }
            }

            getBeethoven().shutdown();

            msgClear();
        }
        // A name containing the platform separator is used as the account directory itself;
        // otherwise it is taken under accountDirectory, so "Home" with an accounts directory of
        // /data/accounts gives /data/accounts/Home.
        if (account.indexOf(File.separator) >= 0) {
            CurrentDirectory = account;
        } else {
            CurrentDirectory = accountDirectory + File.separator + account;
        }
        profile = AccountSettings.getInstance(CurrentDirectory);

        // Backward Compatibilty converters
        Convert121b.convertIncoming(profile);
        Convert121b.convertOutgoing(profile);

        driver = new ServerDriver(getStatusField());
        InbasketFile = new File(CurrentDirectory + File.separator + INBOX);
        // Cleared so the next notelistLoadCompleted starts a new waiter that imports spooled
        // Popper mail for this account.
        notelistInit = false;

        if (profile != null) {
            driver.load(profile);
        }

        bayesianLoader();

        loadApplicationIcons();

        if (first) {
            restoreFonts();
            notelist = NoteListFactory.create(this);
            folderlist = new FolderList(this, CurrentDirectory);

            if ((mailto != null)) {
            }
        } else {
            // For a switch the existing lists are reused: the note list restarts, the folder list
            // points at the new directory and reloads, and layout, toolbar, PGP menu, send state
            // and server settings are set up again for the new account.
            notelist.restart();
            menus.setupAccountMenu();
            folderlist.changeDirectory(CurrentDirectory);
            folderlist.load();
            layoutMailerPanels(sysprofile.getLongFolderList());
            setupUserToolbar(toolbar);

            setupPgpToolsMenu();
            updateSendStatus();
            initSettings();
            persona = Persona.getDefaultPersona(profile);
            incomingMail = null;
        }

        getBeethoven().changeAccount();

        sayLine(rm.getString("setup.addrbook"));
        if (profile != null) {
            addrbook = AddressBook.defaultAddressBook(profile);
        }
        sayLine(rm.getString("setup.filterlist"));
        filterList = new FilterList(this);
        HandleAttachFile.reset();
        if (!first) {
            restoreFonts();
            textarea.restart();
        }

        if (daemon != null) {
            daemon.updateLastOnline();
        }

        // Spooled Popper mail is imported right away; getPopperMail only starts the import when
        // the folder list reports loaded, and the waiter from notelistLoadCompleted covers a
        // folder list that is still loading.
        if (Popper.mailExists(Jstreet, account)) {
            log.info("something near line 2273 calling getPopperMail");
            getPopperMail(Popper.getDir(Jstreet, account));
        }

        // Auto refresh is only updated when Popper is not in use, since the two are alternatives
        // for automatic retrieval.
        if (popper == null) {
            if (autorefresh != null) {
                autorefresh.updateState();
                lastOnline.fontColorChanged();
            }
        }
        accountSwitch = false;
        if (!first) {
            show();
        }
        show();
    } // changeAccount()

    /**
     * The two PGP tool items are enabled exactly when the account has PGP enabled.
     */
    private void setupPgpToolsMenu() {
        if (profile.isPgpEnabled()) {
            menus.setEnabled(rm.getString("pgp.view_ids"), true);
            menus.setEnabled(rm.getString("pgp.clear.passphrase"), true);
        } else {
            menus.setEnabled(rm.getString("pgp.view_ids"), false);
            menus.setEnabled(rm.getString("pgp.clear.passphrase"), false);
        }
    }


    /**
     * The toolbar profile file is per account, so each call reads the customisations of the
     * account current at that moment.
     */
    private void setupUserToolbar(InnoBar toolbar) {
        File file = new File(CurrentDirectory, TOOLBAR_PROFILE);
        toolbar.userCustomizeEnable(file);
    }

    /**
     * Hiding removes the toolbar panel from the frame; showing adds it back to the north edge and
     * enables it, then the frame is laid out again. The toolbar checkbox in itemStateChanged does
     * the same.
     */
    public void winToolbar() {
        if (toolbar.isVisible()) {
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

    /**
     * The viewer is built on a new thread; the note list reference is taken at call time, so the
     * thread uses the list that was current when the request was made.
     */
    private void separateMessageViewer() {
        try {
            final jstreet ourself = this;
            final NoteList nList = notelist;

            new Thread("Open separate viewer") {
                public void run() {
                    VirtualFolderList m = new VirtualFolderList(ourself);
                    m.loadFile(ourself, nList.getSelectedMessage());
                    m.show();
                    m.requestFocus();
                    m.toFront();
                }
            }.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Dispatches by source: the note list (selection changes plus codes 534 to 536), the folder
     * tree, or otherwise a checkbox menu item.
     */
    public void itemStateChanged(ItemEvent e) {
        if (e.getSource() == notelist) {
            switch (e.getStateChange()) {
                case ItemEvent.SELECTED:
                case ItemEvent.DESELECTED:
                    if (log.isDebugEnabled()) {
                        log.debug("itemStateChanged(): " + e);
                    }
                    FolderItem folder = folderlist.getCurrent();

                    // With exactly one note selected, a detached viewer is shown or raised unless
                    // the event repeats the previous one; send is enabled for a sent message or in
                    // the drafts folder. With any other selection count only drafts enable send.
                    if (notelist.selected() == 1) {
                        if (msgWindow != null && (lastItemEvent == null || !lastItemEvent.toString().equals(e.toString()))) {
                            if (!msgWindow.isVisible()) {
                                clearMessage();
                                msgWindow.setVisible(true);
                            }
                            msgWindow.requestFocus();
                            msgWindow.toFront();
                            if (log.isDebugEnabled()) {
                                log.debug("itemStateChanged(): msgWindow to front");
                            }
                        }
                        lastItemEvent = e;
                        Message item = notelist.getSelectedMessage();
                        if (item != null) {
                            if (log.isDebugEnabled()) {
                                log.debug("Message has " + (item.isSent() ? "" : "not ") + "been sent.");
                            }
                            menus.setEnabled(rm.getString("main.note.send"), (item.isSent() || folder.isDraft()));
                        }
                    } else {
                        lastItemEvent = null;
                        menus.setEnabled(rm.getString("main.note.send"), (folder.isDraft() ? true : false));
                    }
                    break;
                // Code 534 opens the separate viewer; 535 and 536 both save the note list's
                // settings.
                case 534:
                    separateMessageViewer();
                    break;
                case 535:
                case 536:
                    notelist.saveSettings(true);
                    break;
                default:
                    break;
            } //switch
        } else if (e.getSource() instanceof Tree) {
            // In mailto and get-mail-and-exit modes folder selections are ignored.
            if ((mailto != null) || getMailAndExit) {
                return;
            }

            // A selected folder is loaded into the note list and the menus follow its type:
            // editing a composed message is enabled in drafts and outbox, reply and bounce are
            // disabled in drafts, and resend is enabled only in the outbox, in both the main menu
            // and the viewer popup.
            if (e.getStateChange() == ItemEvent.SELECTED) {
                FolderItem folder = (FolderItem) e.getItem();
                if (folder != null) {
                    clearMessage();
                    notelist.load(folder);
                }
                boolean isOutbox = folder.isOutbox();
                boolean isDraft = folder.isDraft();
                menus.setEnabled(rm.getString("alter.composed.msg"), (isDraft || isOutbox ? true : false));
                menus.setEnabled(rm.getString("main.note.reply"), (isDraft ? false : true));
                menus.setEnabled(rm.getString("main.note.bounce"), (isDraft ? false : true));
                menus.setEnabled(rm.getString("resend.message"), (isOutbox ? true : false));

                menus.getViewPopup().setEnabled(rm.getString("alter.composed.msg"), (isDraft || isOutbox ? true : false));
                menus.getViewPopup().setEnabled(rm.getString("main.note.reply"), (isDraft ? false : true));
                menus.getViewPopup().setEnabled(rm.getString("main.note.bounce"), (isDraft ? false : true));
                menus.getViewPopup().setEnabled(rm.getString("resend.message"), (isOutbox ? true : false));

            }
        } else {
            if (log.isDebugEnabled()) {
                log.debug("itemStateChanged():" + e);
            }
            // Checkbox items are matched by label text; account items are recognised by an action
            // command beginning with "ACCT", and if accountClear refuses the item is unchecked
            // again and the account stays.
            CheckboxMenuItem item = (CheckboxMenuItem) e.getSource();
            if (item.getLabel().compareTo(rm.getString("toolbar")) == 0) {
                if (toolbar.isVisible()) {
                    toolbar.setToolBarEnabled(false);
                    toolbar.setVisible(false);
                    remove(toolPanel);
                } else {
                    toolbar.setVisible(true);
                    add("North", toolPanel);
                    toolbar.Enable();
                }
                show();
            } else if (item.getLabel().equals(rm.getString("word.wrap"))) {
                setFormatState(!textarea.getFormatState());
            } else if (item.getLabel().equals(rm.getString("decode.messages"))) {
                setDecodeState(!textarea.getDecodeState());
            } else if (item.getLabel().equals(rm.getString("decode.attachments"))) {
                setAttachmentState(!textarea.getAttachmentState());
            } else if (item.getActionCommand().startsWith("ACCT")) {
                if ((accountClear()) == false) {
                    ((CheckboxMenuItem) e.getSource()).setState(false);
                } else {
                    doAccountSelect(item.getActionCommand());
                }
            }
        } // else
    } // itemStateChanged()

    /**
     * A close request goes to Close, which may keep the window open; the superclass never sees
     * WINDOW_CLOSING, while every other window event is passed on.
     */
    public void processWindowEvent(WindowEvent evt) {
        if (evt.getID() == WindowEvent.WINDOW_CLOSING) {
            Close();
        } else {
            super.processWindowEvent(evt);
        }
    } // processWindowEvent()


    /**
     * With messages in the outbox the user may cancel the exit, exit without sending, or send
     * first; sending blocks this thread until updateSendStatus clears sendingOutbound. The program
     * then shuts down only if there is no account or accountClear succeeds; otherwise the window
     * stays.
     */
    public void Close() {
        if (thereAreUnsentMessages()) {
            YesNoDialog msgbox = new YesNoDialog(this, rm.getString("pending.msgs1") + OUTBOX +
                    rm.getString("pending.msgs2"), true);
            if (msgbox.isCanceled()) {
                return; // resume normal processing
            }
            if (msgbox.isYes()) {
                sendOutboxMessages(null);
                // Waiting in a loop holds the thread until the flag is really cleared; an
                // interrupt ends the wait and exit continues.
                synchronized (sendingOutboundSem) {
                    try {
                        while (sendingOutbound) {
                            sendingOutboundSem.wait();
                        }
                    } catch (InterruptedException x) {
                    }
                }
            }
        }
        if (account == null || account.length() == 0 || accountClear()) { // Ok to quit
            if (msgWindow != null) {
                sysprofile.storeMessageWindowPosition(msgWindow);
                msgWindow.dispose();
            }
            try {
                log.info("attempting shutdownJstreet");
                shutdownJstreet();
            } catch (java.lang.NoClassDefFoundError x) {
                log.info("Exception trying to exit: " + x);
                // Missing classes during shutdown end the process directly with exit code 99.
                System.exit(99);
            }
        }
    } // Close()


    /**
     * Applies the current profile's fonts and colours, then refreshes the toolbar's hidden colour
     * and the last-online label when they exist; before setupWindow both are null and skipped.
     */
    public void restoreFonts() {
        FontManager.getInstance().changeAccount(profile);
        if (toolbar != null) {
            toolbar.setColorHidden(toolbar.getBackground());
        }
        if (lastOnline != null) {
            lastOnline.fontColorChanged();
        }
    }

    /**
     * With Popper in use its auto-retrieve is toggled and the last-online label shows the new
     * state. Without Popper, the first call creates and starts AutoRefresh; later calls toggle it.
     */
    public void toggleAutoRetrieve() {
        if (popper != null) {
            popper.toggleAutoRetrieve();
            if (popper.isPopperActive()) {
                lastOnline.autoRetrieveActive();
            } else {
                lastOnline.autoRetrieveInactive();
            }
        } else if (autorefresh == null) {
            autorefresh = new AutoRefresh(this);
            autorefresh.updateState();
            lastOnline.fontColorChanged();
            autorefresh.start();
        } else {
            autorefresh.toggleAutoRetrieve();
            lastOnline.fontColorChanged();
        }
    }


    /**
     * Runs the profile's before-retrieve exit program; the menu items only exist outside
     * get-mail-and-exit mode.
     */
    public void startReceiving() {
        // In get-mail-and-exit mode there are no menus.
        if (!getMailAndExit) {
            menus.setEnabled(rm.getString("main.file.getMail"), false);
            menus.setEnabled(rm.getString("main.file.stopGettingMail"), true);
            menus.setEnabled(rm.getString("main.file.skipcurrentMail"), true);
        }

        runExitProgram(profile.getBeforeRetrieveExit());

    }


    /**
     * Restores the menus, refreshes last-online displays and Popper, then reports the result. A
     * failed download is marked as -1, which skips sound, sorting and the status line and turns
     * the RX LED to colour 1 instead of 3. With 5 downloaded and 2 filtered the status reads
     * retrieved 5, added to inbox 3, filtered 2. The after-retrieve exit program runs in every
     * case.
     */
    public void doneReceiving() {
        if (!getMailAndExit) {
            menus.setEnabled(rm.getString("main.file.stopGettingMail"), false);
            menus.setEnabled(rm.getString("main.file.skipcurrentMail"), false);
            menus.setEnabled(rm.getString("main.file.getMail"), true);
        }

        if (daemon != null) {
            daemon.showLastOnline();
        }

        if (popper != null) {
            popper.updateMessages();
        }

        int downloaded = incomingMail.getDownloaded();
        int filtered = incomingMail.getFiltered();

        log.info("downloaded: " + downloaded + ", filtered: " + filtered);

        if (!incomingMail.downloadSuccessful()) { // this process is complete, so xcheck the state flag instead
            downloaded = -1;
        }

        // A sound is played only when at least one message arrived: the profile's tune file if one
        // is set and not blank, otherwise a system beep if enabled.
        if (downloaded > 0) {
            if (profile.isPlayTune()) {
                String tuneFilename = profile.getTuneFile().trim();
                if (tuneFilename.length() > 0) {
                    JstreetAudioClip clip = new JstreetAudioClip(new File(tuneFilename));
                    clip.play();
                    clip = null;
                }
            } else if (profile.isSystemSound()) {
                Toolkit.getDefaultToolkit().beep();
            }
            sortMessages();
        }

        log.info("Processing downloads. Downloaded: " + downloaded);

        if (downloaded == -1) {
            // complete failure
        } else {
            showStatus(rm.getString("msgs.retrieved.bracket") + downloaded + rm.getString("added.to.inbox.bracket") + (downloaded - filtered) + rm.getString("filtered.bracket") + filtered + "].");
            resetLastOnline();
        }


        runExitProgram(profile.getAfterRetrieveExit());

        if (!getMailAndExit) {
            new PrintMsgQueue(this);

            if (downloaded != -1) {
                setLedColour(RX, 3);
            } else {
                showStatus(rm.getString("error.down.msg"));
                setLedColour(RX, 1);
            }
        }
    } // doneReceiving()

    /**
     * Stores the current time in the minute units of getTime as the account's last mail time.
     */
    public void resetLastOnline() {
        profile.setLastMailTime(getTime());
    }

    /**
     * True when the outbox holds at least one message; false when there is no outbox folder.
     */
    public boolean thereAreUnsentMessages() {
        FolderItem outbasket = folderlist.getOutbasketFolder();
        if (outbasket != null) {
            return (outbasket.countMessages()>0);
        } else {
            return false;
        }
    }

    /**
     * The flag is set before sending begins and stays set until updateSendStatus clears it; Close
     * and batchMailto wait on it through sendingOutboundSem.
     */
    public synchronized void sendOutboxMessages(Message item) {
        sendingOutbound = true;
        OutgoingMessages.send(item);
    }

    public ServerDriver getServerDriver() {
        return (driver);
    }


    /**
     * Imports mail that Popper left in a spool directory, on a background thread. It only starts
     * when the folder list is loaded and no send is running (or there are no menus, as in mailto
     * mode). The thread reloads the profile, points a PPOInDriver at the directory with the POP
     * extension, reads every message and hands them to IncomingMail; the inbox and the driver are
     * closed in finally blocks and the status line is cleared.
     */
    public void getPopperMail( final File inboxdir ) {

    	log.info("getPopperMail called");

        if (folderlist.isLoaded() && (menus == null || menus.isFileSendEnabled())) {
            log.info("getPopperMail starting 'Get popper mail'");
            new Thread("Get popper mail") {
                public void run() {
                    if (popper != null) {
                        popper.isItSafe(jstreet.this);
                    }

                    // One import at a time: the note list's first load and the account change can
                    // both start one, and the second must find the spool already emptied.
                    synchronized (Popper.class) {
                        try {
                            profile.readProfile();

                            showStatus(rm.getString("ppo.retrieving.data"));
                            PPOInDriver ppoin = new PPOInDriver();
                            DriverState state = ppoin.state();
                            state.setDirectoryPath( inboxdir.getAbsolutePath() );
                            state.setExtensions("POP");
                            ppoin.logon();
                            try {
                                ServerFolder inbox = ppoin.getInbox();
                                try {
                                    ServerMessage[] msg = inbox.getMessages();
                                    if (incomingMail == null) {
                                        incomingMail = new IncomingMail(jstreet.this);
                                    }
                                    incomingMail.getMessageList(ppoin, msg, true, 1);
                                } finally {

                                    inbox.close();
                                }
                            } finally {
                                ppoin.logoff();
                                showStatus("");
                            }
                        } catch (IOException x) {
                            log.error("Dratedor.getPopperMail()", x);
                        } catch (MailTransferException x) {
                            log.error("Dratedor.getPopperMail()", x);
                        }
                    }
                }
            }.start();
        }
    } // getPopperMail()


    /**
     * Any exception from sorting is logged and otherwise ignored.
     */
    public void sortMessages() {
        try {
            notelist.sort();
        } catch (Exception x) {
            log.error("sortMessages error " + x, x);
        }
    }


    /**
     * Keeps a single preview dialog: an existing one is raised; otherwise a new one starts
     * downloading. start may lead to previewDone, which clears the field, so it is checked again
     * before showing.
     */
    public void previewMail() {
        if (log.isDebugEnabled()) {
            log.debug("previewMail():");
        }

        if (preview != null) {
            if (log.isDebugEnabled()) {
                log.debug("activate the existing preview dialog");
            }

            preview.requestFocus();
            preview.toFront();
        } else {
            if (log.isDebugEnabled()) {
                log.debug("create a new preview mail object");
            }

            preview = new PreviewMail(this);
            preview.start(); // now begins processing / downloading new mail.
            if (preview != null) { /* if the user does something wrong, this is null */
                preview.show();
                preview.requestFocus();
                preview.toFront();
            }
        }

        if (log.isDebugEnabled()) {
            log.debug("exiting");
        }
    }


    /**
     * Called when a preview finishes, so the next previewMail creates a fresh dialog.
     */
    public void previewDone() {
        if (log.isDebugEnabled()) {
            log.debug("previewDone()");
        }
        preview = null;
    }

    public PreviewMail getPreview() {
        return preview;
    }


    public void getNewMessages() {
        getNewMessages(0, false);
    }


    /**
     * Retrieval only starts when the get-mail menu item is enabled and ready() holds. A manual
     * request that cannot start beeps; automatic callers are skipped silently. getNewMessages() is
     * the manual form with counter 0.
     */
    public void getNewMessages(long counter, boolean automatic) {
        if (menus.isFileGetEnabled() && ready()) {
            retrieveInboundMail(counter);
        } else if (!automatic) {
            Toolkit.getDefaultToolkit().beep();
        }
    }

    public final void resetReceiveTimers() {
        if (popper != null) {
            popper.restartTimer();
        }

        if (autorefresh != null) {
            autorefresh.restartTimer();
        }

        resetLastOnline();
        if (daemon != null) {
            daemon.showLastOnline();
        }
    }


    /**
     * Refreshes the PGP passphrase when the profile has a PGP id, turns the RX LED to colour 4,
     * creates IncomingMail on first use and starts retrieval; if configured, the outbox is sent as
     * well. Receive timers are then reset so the next automatic check counts from now.
     */
    private void retrieveInboundMail(long counter) {
        if (profile.getPgpID().length() > 0) {
            try {
                Pgp.getPassphrase(); // (re)fresh pgp passphrase, if necessary
            } catch (java.lang.NoClassDefFoundError x) {
                showWarning(rm.getString("missing.cryptix"));
            }
        }

        setLedColour(RX, 4);

        if (incomingMail == null) {
            incomingMail = new IncomingMail(this);
        }

        incomingMail.getMail( counter );

        if (profile.isSendWhenReceiving()) {
            sendMessage(null);
        }

        resetReceiveTimers();
    }


    /*
      * Compose a message from the mailto argument and send it
      */
    public void batchMailto() {
        load();

        MailTo mailTo = new MailTo(mailto);
        mailToComposer = getBeethoven().compose(this, mailTo);
        Object composeSem = mailToComposer.getDoneSemaphore();
        synchronized (composeSem) {
            try {
                composeSem.wait();
            } catch (InterruptedException x) {
            }
        }


        FolderItem outbasket = folderlist.getOutbasketFolder();
        int msgs = 0;

        if (outbasket != null && mailtoItem != null) {
            msgs = outbasket.countMessages();
            if (msgs > 0) {
                sendOutboxMessages(mailtoItem);
                synchronized (sendingOutboundSem) {
                    try {
                        while (sendingOutbound) {
                            sendingOutboundSem.wait();
                        }
                    } catch (InterruptedException x) {
                    }
                }
            }
        }
    } // batchMailto()


    public boolean isMailto() {
        return (mailto != null);
    }

    /**
     * Records the message produced by the mailto composer; batchMailto only sends when this is
     * set.
     */
    public void setMailtoItem(Message item) {
        mailtoItem = item;
    }

    /*
      * Retrieve mail for the current account
      */
    public void batchRetrieveMail() {
        load();
        if (log.isDebugEnabled()) {
            log.debug("Getting mail for account '" + account + "'...");
        }
        try {
            retrieveInboundMail(0L);
            // After this returns in get-mail mode, startDratedor exits straight away, without
            // the shutdown that saves the settings (the UIDLs of the messages kept on the server).
            Profile.doSave();
            Util.Sleep(1000);
        }
        catch (Exception e) {
            log.error("-getMail processing caused: " + e, e);
        }
    } // batchRetrieveMail()


    /**
     * Asks IncomingMail to skip the message currently being received; it is only enabled while
     * receiving, after IncomingMail exists.
     */
    public void skipMessage() {
        incomingMail.skipCurrentMessage();
    }


    public void doMaintainTrash() {
        new MaintainTrash(this);
    }


    /**
     * Activity is judged from the menus: a disabled get item means receiving, a disabled send item
     * means sending. When both run the user picks what to cancel; otherwise the active one is
     * stopped, and when neither runs the retrieval stop is still issued.
     */
    public void stopMail() {
        boolean receiving = !menus.isFileGetEnabled();
        boolean sending = !menus.isFileSendEnabled();

        if (sending && receiving) {
            CancelSendReceive process = new CancelSendReceive(this);

            if (process.cancelBoth()) {
                stopSendMail();
                stopRetrieveMail();
            } else if (process.cancelReceive()) {
                stopRetrieveMail();
            } else if (process.cancelSend()) {
                stopSendMail();
            }
        } else if (sending) {
            stopSendMail();
        } else {
            stopRetrieveMail();
        }
    }


    /**
     * Restores the receive menu items first, then tells IncomingMail to stop if it exists.
     */
    public void stopRetrieveMail() {
        menus.setEnabled(rm.getString("main.file.stopGettingMail"), false);
        menus.setEnabled(rm.getString("main.file.skipcurrentMail"), false);
        menus.setEnabled(rm.getString("main.file.getMail"), true);

        if (incomingMail != null) {
            incomingMail.stopReceiving();
        }
    }

    public void sendMail() {
        sendOutboxMessages(null);
    }

    /**
     * Clearing the send state first wakes any thread waiting for sending to end; then the server
     * driver's current transaction is interrupted.
     */
    public void stopSendMail() {
        menus.setEnabled(rm.getString("main.file.stopSendingMail"), false);
        updateSendStatus();
        showStatus(rm.getString("send.msg.process.halted"));

        driver.interruptTransaction( true );
    }


    /**
     * Clears sendingOutbound and wakes every thread waiting on sendingOutboundSem; the send menu
     * items are restored only when a send was marked as running and menus exist. The return value
     * is always true.
     */
    public boolean updateSendStatus() {
        synchronized (sendingOutboundSem) {
            // There are no menus in -mailto mode.
            if (sendingOutbound && menus != null) {
                menus.setEnabled(rm.getString("main.file.stopSendingMail"), false);
                menus.setEnabled(rm.getString("main.file.sendMail"), true);
            }

            sendingOutbound = false;
            sendingOutboundSem.notifyAll();
        }
        return true;
    }


    /**
     * If the server driver has no incoming or no outgoing servers, the options dialog opens so the
     * account can be configured.
     */
    public void initSettings() {
        Vector inbound = driver.getServers(false);
        Vector outbound = driver.getServers(true);

        if ((inbound == null) || (outbound == null) || (inbound.size() == 0) || (outbound.size() == 0)) {
            optionsSettings();
        }
    }


    /**
     * Missing PGP library classes produce a warning instead of an error.
     */
    public void viewPublicPgpIDs() {
        try {
            Pgp pgp = new Pgp(profile, this);
            pgp.viewPublicPgpIDs(this);
        } catch (java.lang.NoClassDefFoundError x) {
            showWarning(rm.getString("missing.cryptix"));
        }
    }

    public void optionsSettings() {
        OptionsDialog options = OptionsDialog.getInstance(this, rm.getString("dratedor.options"));
        options.show();
        options.requestFocus();
        options.toFront();
    }


    public void checkAutoRefresh() {
        if (autorefresh != null) {
            autorefresh.load();
        }
    }


    public void sendNote() {
        if (notelist.selected() > 0) {
            Message item = notelist.getSelectedMessage();

            if (item != null) {
                FolderItem folder = folderlist.getCurrent();
                if (folder.isOutbox()) {
                    sendOutboxMessages(item);
                } else {
                    YesNoDialog laterOrNow = new YesNoDialog(this, rm.getString("resend.message"), true);
                    Message newItem = item;
                    if (laterOrNow.isYes() || laterOrNow.isNo()) {
                        try {
                            newItem = item.copy(folderlist.getOutbasketFolder());
                            if (laterOrNow.isYes()) {
                                sendOutboxMessages(newItem);
                            }
                        } catch (IOException x) {
                            new OKDialog(this, rm.getString("copy.file.error") + x);
                        }
                    }
                }
            }
        }
    }

    public void sendMessage(Message item) {
        sendOutboxMessages(item);
    }


    /**
     * Copies a support template out of the jar into a newly generated file name in the current
     * inbox directory.
     */
    public void copyTechTemplate() {
        File outfile = FileUtil.generateName(InbasketFile);
        InstallValidation.copyJarFile(TECH_TEMPLATE, outfile);
    }

    /**
     * A -syssettings argument replaces the default settings file, which otherwise is jstreet.ini
     * in SystemDirectory.
     */
    public static String getSystemSettingsFile() {
    	if(sysSettingsFile==null)
    		return( SystemDirectory + File.separator + SYSPROFILE );

    	return( sysSettingsFile );
    }


    /**
     * Applies the command line overrides.
     *
     * @param	args	Argument hash table sent to application at startup
     */
    public void checkArgs(CommandLineArgs args) {

    	// A -d value with no backslash, slash or colon is a bare name taken under the working
    	// directory, so "-d mydata" becomes <user.dir>/mydata; any other value is used as given.
    	if(args.defined("d")) {
        	String sysDir = args.get("d");

    		// A bare directory name is taken relative to the working directory
    		if (sysDir != null &&
                        sysDir.indexOf('\\') < 0 &&
    				sysDir.indexOf('/') < 0 &&
						sysDir.indexOf(':') < 0)
    			UserDataDirectory = (System.getProperty("user.dir") + File.separator + sysDir);
    		else
    			UserDataDirectory = sysDir;
    	}

    	// Each of -hideicons, -showicons and -reinstall ends the process at once with exit code 1.
    	if(args.defined("hideicons")) {
    		System.exit(1);
    	}

    	if(args.defined("showicons")) {
    		System.exit(1);
    	}

    	if(args.defined("reinstall")) {
    		System.exit(1);
    	}

    	if(args.defined("launch"))
    		LAUNCH_FILE = args.get("launch");

    	if(args.defined("shortfolderlist"))
    		folderListSetting = FL_USE_SHORT;

    	// Checked after -shortfolderlist, so giving both options selects the long layout.
    	if(args.defined("longfolderlist"))
    		folderListSetting = FL_USE_LONG;

        if(args.defined("nobubblehelp"))
            ToolTip.setGlobalEnable(false);


    	// These are assigned whether or not the option was given; a missing -a, -mailto or
    	// -syssettings leaves the field as args.get returns it.
    	account = args.get("a");
    	mailto = args.get("mailto");
    	sysSettingsFile = args.get("syssettings");
    	getMailAndExit = args.defined("getmail");

    	runSeparateInstance = args.defined("separate");
        stripHTML = !args.defined("nostriphtml");
    }   // checkArgs()


    public static void countThread() {
        if (log.isDebugEnabled()) {
            log.debug("Active Threads: " + Thread.activeCount());
        }
    } // countThread()


    /**
     * True for an existing directory, or for a name that mkdir can create, in which case the new
     * directory is deleted again. An existing regular file, or a path whose parent is missing,
     * gives false.
     */
    public static boolean validFile(String fileName) {
        boolean ret_code = false;
        File dir;

        dir = new File(fileName);
        if (dir.isDirectory()) {
            ret_code = true;
        } else if (dir.mkdir()) {	// The directory can be created, so the name is valid
            dir.delete();
            ret_code = true;
        }

        return (ret_code);
    } // validFile()


    public AutoRefresh getAutoRefresh() {
        return autorefresh;
    }

    public Popper getPopper() {
        return popper;
    }

    /**
     * Installing or removing Popper reloads the auto-refresh state, since the two are alternatives
     * for automatic retrieval.
     */
    public void setPopper(Popper popper) {
        this.popper = popper;
        checkAutoRefresh();
    }

    public void openAddressBook() {
        openAddressBook(null, null, null);
    }

    public void openAddressBook(TextComponent toField) {
        openAddressBook(toField, null, null);
    }

    public void openAddressBook(AddressChoice choice) {
        openAddressBook(null, choice, null);
    }

    public void openAddressBook(AddressChoice choice, SentFolder sentFolder) {
        openAddressBook(null, choice, sentFolder);
    }


    /**
     * The dialog object is kept between calls and rebuilt when absent or cancelled. Target field,
     * sent folder and address choice are only wired in when the dialog has an address book. A
     * dialog already cancelled is dropped without being shown; otherwise it is shown and its
     * address book becomes the main one.
     */
    private void openAddressBook(TextComponent toField, AddressChoice choice, SentFolder sentFolder) {
        // The dialog is kept between calls; once cancelled (or its last book deleted) a new one is
        // built.
        if (addrBookDialog == null || addrBookDialog.isCanceled()) {
            addrBookDialog = new AddrBook(this, addrbook);
        }

        if (addrBookDialog.getAddressBook() != null) {
            if (toField != null) {
                addrBookDialog.setRemoteEntry(toField);
            }
            if (sentFolder != null) {
                addrBookDialog.setRemoteFolder(sentFolder);
            }
            if (choice != null) {
                addrBookDialog.setAddressChoice(choice);
            }
        }

        if (!addrBookDialog.isCanceled()) {
            addrBookDialog.show();
            addrBookDialog.requestFocus();
            addrBookDialog.toFront();
            addrbook = addrBookDialog.getAddressBook();			//Synchronizes the main address book with the dialog
        } else {
            addrBookDialog = null;
        }
    }


    public void updatePersonaList() {
        if (log.isDebugEnabled()) {
            log.debug("updatePersonalList()");
        }

        // Only an open address-book dialog has a persona list to refresh.
        if (addrBookDialog != null) {
            addrBookDialog.loadPersonas();
        }
    }

    public boolean addrBookDialogIsOpen() {
        return (addrBookDialog != null);
    }


    /**
     * Stored for the System.exit call at the end of startDratedor; without a call the code stays
     * 0.
     */
    public final void setExitCode(int exitCode) {
    	dratedorExitCode = exitCode;
    }


    /**
     * Held in a static field; setImplicitExit(false) keeps the JavaFX runtime alive after its last
     * window closes.
     */
    private static JFXPanel dummyFXPanel = null;
    private static jstreet client;

    /**
     * Startup in order: version and platform logging, JavaFX start on the Swing thread, time-zone
     * setup, a check for another running instance, account init and macOS hooks, then a shutdown
     * hook. Batch modes return after their work; otherwise the window is sized and shown, Popper
     * or AutoRefresh is started, servers are checked, folders loaded, the daemon and update
     * checker started, and finally the user may be asked to update.
     */
    public void start() {
        log.warn("Starting " + Version.getFullVersion());
        log.warn("Running under " + System.getProperty("java.vendor", "unknown") + " Java " + System.getProperty("java.version", "unknown version") + " (" + Util.getJdkVersion() + ").");
        log.warn("Java VM name " + System.getProperty("java.vm.name", "unknown") + ", OS '" + System.getProperty("os.name", "unknown OS") + "' version '" + System.getProperty("os.version", "unknown OS") + "'.");

        // Creating a JFXPanel starts the JavaFX runtime.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                dummyFXPanel = new JFXPanel();
                if (Util.getFxVersion() != null) {
                    log.warn("Using Java FX version " + Util.getFxVersion());
                }
                Platform.setImplicitExit(false);
            }
        });

        // Initialize time zone data
        PBMTimeZone.getInstance().setupTimeZone(sysprofile);

    	if (!runSeparateInstance) {
        	// Unless -separate is given, a running instance may take over the command line. In
        	// that case mailto is set to "exit" and start returns, and startDratedor sees a
        	// mailto, so it exits without waiting.
        	udpServer = new ClientServer(this, mailto);

        	if(udpServer.isExit()) {
        		// IPC is true, command line data transferred, just shutdown
        		mailto = "exit";
        		return;
        	}
    	}

		init();
        if (Util.isOSx()) {
            // Sets up the "special" OSx menubar listeners
            client.setupOSX();
        }

		// Ends logging cleanly on shutdown
		Runtime.getRuntime().addShutdownHook(new Thread("PBM.shutdownHook") {
            final Logging ourLogger = logging;
            public void run() {
              ourLogger.endLogging();
              Util.Sleep(250);
            }
        });

		// profile is only set when init found an account to activate; without one the process
		// exits with code 1.
		if (profile != null) {
            if (splash != null) {
				splash.stop();
            }
			splash = null;

			if (mailto != null) {
				batchMailto();
				return;
			} else if (getMailAndExit) {
                batchRetrieveMail();
				return;
			}

			// resize the main window...
			sayLine(rm.getString("resizing"));
			// A saved main-window position is restored if there is one; otherwise the window takes
			// 75% of the screen, or all of it at minimum resolution, and is centred.
			if (!sysprofile.restoreMainPosition(this)) {
                Dimension newSize = Gui.sizeToPercentage(0.75);
                if (Gui.isMinimumResolution()) {
                    newSize = Gui.sizeToPercentage(1.0);
                }
                setSize((int) newSize.getWidth(), (int) newSize.getHeight());
				Gui.centerDialog(this, null);
			}

			sayLine(rm.getString("make.visible"));
			show();
			// The saved Popper flag (set by popperTool, cleared at shutdown without Popper)
			// chooses between a Popper window and AutoRefresh for automatic retrieval.
			if (sysprofile.isPopper()) {
				popper = new Popper(this);
				popper.showWindow();
			} else {
				autorefresh = new AutoRefresh(this);
				autorefresh.updateState();
				autorefresh.start();
			}
			lastOnline.fontColorChanged();

			initSettings();

			sayLine(rm.getString("loading.window"));
			load();

			sayLine(rm.getString("moving.to.front"));
            requestFocus();
            toFront();
            folderlist.requestTreeFocus();

			daemon = new Daemon( this );
			daemon.start();
            daemon.updateLastOnline();

            check4Updates = new Check4Updates();
            check4Updates.start();
		}
		else {
			if (log.isDebugEnabled()) {
				log.debug("profile is null");
			}
    		System.exit(1);
		}

		sayLine(rm.getString("start.completed"));

        // With the startup cycle a thread waits 1.5 s, then asks about an available update only if
        // the latest version matches the stored next version and the ignore flag is not set. For
        // any other cycle except NEVER, the stored latest and next versions are compared, and the
        // user is asked only when they differ, the running build is not that next version, and the
        // ignore flag is not set.
        if (sysprofile.getCheckInterval() == SystemSettings.UpdateCycles.ON_STARTUP) {
            (new Thread(new Runnable() {
                public void run() {
                    // Allow the main window to settle down...
                    Util.Sleep(1500);

                    if (check4Updates != null) {
                        Check4Updates.UpdateStatus isLatest = check4Updates.isVersionCurrent();

                        if (isLatest == Check4Updates.UpdateStatus.UPDATE_AVAILABLE &&
                                check4Updates.getLatestVersion().equals(sysprofile.getNextUpdateVersion()) &&
                                !sysprofile.getIgnoreVersion()) {
                            askUserToUpdate(sysprofile.getLatestVersion(), check4Updates.getLatestVersion());
                        }
                    }
                }
            }, "Check4UpdatesOnStartup")).start();
        } else if (sysprofile.getCheckInterval() != SystemSettings.UpdateCycles.NEVER) {
            // Only ask if it is newer than the one we asked before
            String cVers = sysprofile.getLatestVersion();
            String uVers = sysprofile.getNextUpdateVersion();

            if (!cVers.equals(uVers)) {
                // Latest version is the prebuilt version and the user asked us to ignore that
                //  version.
                String version = Version.getBuildNumber() + Version.getSub();

                if (!version.equals(uVers) && !sysprofile.getIgnoreVersion()) {
                    askUserToUpdate(cVers, uVers);
                }
            }
        }
    } // start()


	/**
	 * Perform any type of shutdown needed.
	 *
	 */
	public void shutdown() {
		// Called by startDratedor once the shutdown thread has released myBlocker.
		if(udpServer!=null)
			udpServer.shutdown();

		folderlist.save(true);

       	if(daemon!=null)
       		daemon.shutdown();

        // Clean out any files we might have been holding open
        clearDirectory( getAttachDir() );
	}

    /**
     * Runs the closing steps on a new thread: stops AutoRefresh, closes Popper or records that
     * none was used, stops the update checker and composer, runs the print queue, closes the note
     * list and hides the window. Outside mailto mode window position, toolbar visibility, default
     * account and splits are saved. A configured exit program then runs with process id, account
     * and system directory appended, names with spaces in quotes, e.g. backup.sh 1234 "My Mail"
     * /opt/sys.
     */
    private void shutdownJstreet() {
        (new Thread("shutdownJstreet") {
            public void run() {
                // Start our own thread to safely close autoRefresh
                if (autorefresh != null) {
                    autorefresh.disable();
                    autorefresh = null;
                }

                if (popper != null) {
                    popper.Close();
                } else {
                    sysprofile.setPopper(false);
                }

                if (check4Updates != null) {
                    check4Updates.shutdown();
                }


                getBeethoven().shutdown();

                try {
                    new PrintMsgQueue(jstreet.this);
                } catch (NullPointerException x) {
                    log.error("Dratedor.Close(1)", x);
                }

                notelist.close();
                notelistInit = false;

                // Hide the main Jframe
                setVisible(false);

                if (mailto == null) {
                    // Write the account, system profiles
                    try {
                        sysprofile.storeMainPosition(jstreet.this);
                        sysprofile.setToolbarActive(toolbar.isVisible());
                        sysprofile.setDefaultAccount(account);
                    } catch (NullPointerException x) {
                        log.error("Dratedor.Close(2)", x);
                    } finally {
                        storeSplits();
                    }
                }

                String exitPgm = sysprofile.getExitProgram();

                if (exitPgm != null && exitPgm.length() != 0) {
                    // Finish building the exit program
                    String PID = Util.getProcessId();
                    String acc = account;
                    String syd = SystemDirectory;

                    if (acc.indexOf(' ') >= 0) // Embed between quotes
                        acc = "\"" + acc + "\"";

                    if (syd.indexOf(' ') >= 0) // Enbed name between quotes
                        syd = "\"" + syd + "\"";

                    exitPgm = exitPgm + " " + PID + " " + acc + " " + syd;

                    log.info(rm.getString("launched") + exitPgm);
                    runExitProgram(exitPgm);
                }

                // Shutdown requested - notify startDratedor() - the thread which has it waiting on myBlocker
                synchronized (myBlocker) {
                    // This wake-up is what lets startDratedor go on to shutdown() and System.exit.
                    myBlocker.notify();
                }

                // Dispose of GUI using AWT event call-back
                dispose();
            }
        }).start();
    }

    // application entry point
    public static void startDratedor(CommandLineArgs cmdArgs) {
    	programStartTime = getTime();
        boolean showLogo = true;
        boolean redirect = true;

        // default the show/no show of the large folder list.
    	folderListSetting = FL_USE_SETTING;

        showLogo = !cmdArgs.defined("nologo");

        redirect = !cmdArgs.defined("noredirect");

        if (showLogo) {
            splash = new SplashThread("cpath:/image/logo.jpg");
        }

        // preload the char set catalog
        CharacterSets.getInstance();

        try {
        	client = new jstreet(cmdArgs);

            new InstallValidation(client);

            // log debug messages to a file
            logging = new Logging(redirect);

            while (true) {
                try {
                    client.start();
                } catch (Throwable e) {
                    log.error("startDratedor error " + e, e);
                    CharArrayWriter wr = new CharArrayWriter();
                    e.printStackTrace(new PrintWriter(wr));
                    YesNoDialog msgbox = new
                            YesNoDialog(client, "Unexpected error '" + wr.toString() + "'\nExit now?");
                    // Any answer other than Yes runs start again.
                    if (!msgbox.isYes()) {
                        // Runs start again on the same instance from its first step.
                        continue;
                    }
                    synchronized (myBlocker) {
                        myBlocker.notify();
                    }
                    break;
                }

                if(client.mailto==null && !client.getMailAndExit) {
                    synchronized (myBlocker) {
                        try {
                            // You can only call wait on an object you have already called
                            //  synchronized on....
                            myBlocker.wait();
                        } catch (InterruptedException x) {
                        }
                    }

                    client.shutdown();
                }

                // terminate the application...
                break;
            }

        } catch (Throwable t) {
            log.error("startDratedor failed!", t);
        }

        if( client!=null )
        	System.exit( client.dratedorExitCode );
        else
        	System.exit( 1 );
    } // startDratedor()

    public boolean isLongFolderList() {
        return longFolderList;
    }

    public static boolean isStripHTML() {
        return stripHTML;
    }

    public static jstreet getInstance() {
        return client;
    }


    /**
     * Finds where the code was loaded from. For a jar, its parent directory counts as installed
     * when it ends in "java" or "app" (ignoring case); otherwise auto-update is allowed only if
     * PBM_UPDATE_ENABLE equals "OK" and a lib directory exists there. Only then is
     * applicationDirectory set, so /opt/x/java/app.jar gives /opt/x/java. Any exception is printed
     * and the directory stays unset.
     */
    private void setupApplicationDirectory() {
        try {
            Path codePath = Paths.get(jstreet.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            String runPath = codePath.toString();

            // OSX doesn't run a jar, it runs an executable... (not going to code for this edge case)
            String last4 = runPath.substring(runPath.length() - 4);
            if (".jar".equalsIgnoreCase(last4)) {
                boolean updateOk = true;
                int sep = runPath.lastIndexOf(File.separator);

                runPath = runPath.substring(0, sep);
                String pbdir = runPath;

                // Locate this application
                last4 = runPath.substring(runPath.length() - 4);
                String last3 = runPath.substring(runPath.length() - 3);
                if ("java".equalsIgnoreCase(last4) || "app".equalsIgnoreCase(last3)) {
                    // The running application is in the installed location
                    applicationInstalled = true;
                } else {
                    pbdir = runPath + File.separator + "lib";
                    if (System.getenv("PBM_UPDATE_ENABLE") == null) {
                        updateOk = false;
                    } else if (!System.getenv("PBM_UPDATE_ENABLE").equals("OK")) {
                        updateOk = false;
                    } else if (!Files.isDirectory(Paths.get(pbdir))) {
                        updateOk = false;
                    }
                }

                if (updateOk) {
                    applicationDirectory = runPath;

                    System.out.println("Runtime applicationDirectory: " + applicationDirectory);
                } else {
                    System.out.println("Not running from standard distribution directory structure, auto-upgrade disabled.");
                    System.out.println("  Directory: " + pbdir + ", is directory: " + Files.isDirectory(Paths.get(pbdir)));
                    System.out.println("  PBM_UPDATE_ENABLE: " + System.getenv("PBM_UPDATE_ENABLE"));
                }
            } else {
                System.out.println("Not running from a jar file, auto-upgrade disabled.");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Routes the macOS application menu to the same actions as the window menus: About to
     * helpAbout, Preferences to the options dialog, Quit to exit. The platform quit is always
     * cancelled, so closing follows exit and Close, which may ask the user and may keep running.
     */
    private void setupOSX() {
        // Hooks for the application menu on OSx
        Desktop dt = Desktop.getDesktop();

        AboutHandler aHandler = new AboutHandler() {
        	public void handleAbout(AboutEvent ae) {
        		helpAbout();
        	}
        };

        dt.setAboutHandler(aHandler);

        PreferencesHandler pHandler = new PreferencesHandler() {
        	public void handlePreferences(PreferencesEvent pe) {
        		optionsSettings();
        	}
        };

        dt.setPreferencesHandler(pHandler);

        QuitHandler qHandler = new QuitHandler() {
        	public void handleQuitRequestWith(QuitEvent e, QuitResponse response) {
                exit();
                response.cancelQuit();
        	}
        };

        dt.setQuitHandler(qHandler);
    }


    public static boolean longFileNames = true;

    /**
     * Replaced by the -launch option; getLaunchFile resolves relative names inside the current
     * account directory.
     */
    public static String LAUNCH_FILE = "LAUNCH.DAT";

    public static String TEMPLATES = "Templates";

    public static String FILTERCLASSES = "FilterClasses";

    public static String HELPBAR_PROFILE = "helpbar.profile";

    public static String TOOLBAR_PROFILE = "toolbar.profile";

    /**
     * Profile for Virtual Folder toolbar.
     */
    public static String VIRTBAR_PROFILE = "virtbar.profile";

    /**
     * Profile for Composebar toolbar.
     */
    public static String COMPBAR_PROFILE = "compbar.profile";

    /**
     * Profile for Composebar toolbar when in PGP mode.
     */
    public static String COMPEXIT_PROFILE = "compbarp.profile";

    /**
     * Account settings file name; getProfileName returns a short name instead when isFat is set.
     */
    public static String PROFILENAME = "Account.Settings";

    /**
     * Personal credentials and settings for PGP
     */
    public static String PROFILEPGP = "Account.pgp";

    public static String ADDRBOOKEXT = "AddressBook.html";

    public static String REMOTEINDEXFILE = "Remote.Folder.Index";

    public static String ACTION_LOG_FILE = "Transaction.Log";

    public static String ACCOUNTINDEXFILE = "Account.Index";

    public static String FOLDERPROFILE = "Folder.Options";

    public static String DRAFTEXT = "Draft";

    public static String TEMPLATEEXT = "Template";

    /**
     * The catalog of available International Sets to commonly use
     */
    public static String CHARSETFILE = "Character.Sets";

    public static String KEYFILE = "Custom.Keystrokes";

    public static String LAST15_FILE = "Last15.List";

    /**
     * Folder directory names, resolved inside the current account directory, such as the inbox
     * created by changeAccount and copyMoveToAccount.
     */
    public static String INBOX = "inbox";

    public static String OUTBOX = "outbox";

    public static String IMAGEDIR = "image";

    public static String DRAFTS = "drafts";

    public static String TRASHBOX = "trash";

    public static String SENTBOX = "sent";

    public static String MAILER = "Mailer";

    public static String MAILDATA = "MailData";

    public static String INDEXFILE = "PopFiles.Inx";

    public static String PRINTQUEUE = "Print Queue";

    public static String TECH_TEMPLATE = "Support.Template";

    public static String AUTOSAVEFILE = "AutoSave.Fil";

    public static String TEMP_DIR = "$$temp$$.$$temp$$";

    public static String BACKUP_DIR = "Backups";

    public static String BACKUP_FILE = "PBM_backup.zip";

    /**
     * Lock for the hand-off from shutdownJstreet to the waiting startDratedor.
     */
    private static Object myBlocker = new Object();

    public static final String CURRENT_VERSION = "CurrentVersion";

    public static final String FIRST_RUN_DATE = "FirstRunDate";

    public static final String COLLECT = "COLLECT";

    public static final String ATTACHMENTS = "ATCHMNTS";

    /**
     * Name of the debug log file
     */
    public static final String DEBUG_FILE = "dratedor.log";

    public static final String PLATFORM_SETTINGS = "PLATFORM.INI";

    /**
     * Custom font and colour settings.
     */
    public static final String FONT_COLOR_SETTINGS = "PBMColorsFonts.properties";

    public static final String UIDL_FILE = "UIDL.IDS";

    public static final String COMPANY = "mailclient.example";

    public static final String WEBKIT_CSS = "pbmwebkit.css";

    public static final String WEBPAGE = "http://www.mailclient.example";

    public static final String WEBPAGE_SECURE = "https://www.mailclient.example";

    public static final String EMAILSUPPORT = "support@mailclient.example";

    public static final String SUPPORT_ZIP_FILE = "pbmsupport.zip";

    public static final String EMAILLISTMGR = "list-request@mailclient.example";

    public static final String COPYRIGHT = "Copyright \u00A9 1999-2019 mailclient.example";

    /**
     * Name or full path of the current account; a value containing the platform separator is used
     * directly as its directory by changeAccount.
     */
    public String account;

    /**
     * Directory that holds the account directories; relative account names are resolved under it.
     */
    private String accountDirectory;

    /**
     * Directory of the active account, set only by changeAccount and read through getAccountDir.
     */
    private static String CurrentDirectory;

    public AccountIndex accountIndex;

    private ViewWindow actionlog;
    private ViewWindow consolelog;
    private ViewWindow statuslog;

    private File InbasketFile;

    public File sysDir;

    public File collectDir;

    private File PrintQueueDir;

    /**
     * True while changeAccount runs; ready() reports false meanwhile.
     */
    private boolean accountSwitch;
    /**
     * Whether the waiter for the first note-list load has been started for the current account;
     * changeAccount clears it, and clearing it during shutdown also stops a running waiter.
     */
    private boolean notelistInit;
    /**
     * Selects the short file names in the name getters; it is read here but not assigned in this
     * class.
     */
    private boolean isFat;
    private boolean hasMsgFont = true;

    public LastOnline lastOnline;

    private SplitterPanel splitTop;
    private SplitterPanel splitBot;
    private BevelPanel notelistPanel;
    private BevelPanel toolPanel;

    private IncomingMail incomingMail;
    private AutoRefresh autorefresh;
    private Vector vFolders;
    private String title;


    /**
     * Singleton instance of system default settings.
     */
    public static SystemSettings sysprofile;

    private TimeZone timeZone;
    /**
     * Set by sendOutboxMessages and cleared by updateSendStatus; waits and the clearing go through
     * sendingOutboundSem.
     */
    private boolean sendingOutbound;
    private Object sendingOutboundSem = new Object();
    /**
     * Set by -getmail: retrieve mail, then exit without building the window.
     */
    private boolean getMailAndExit;
    /**
     * Set by -mailto; it is also replaced with "exit" when another running instance takes over the
     * command line, which makes startDratedor exit without waiting.
     */
    private String mailto;
    private Message mailtoItem;
    private ICompose mailToComposer;
    private int unreadMessageCount;
    /**
     * Counted down by notelistLoadCompleted; nextUnreadMessage creates a new one for each folder
     * it selects.
     */
    private CountDownLatch noteListLatch;

    // The system Profile name can be loaded as an application argument
    private static String sysSettingsFile;
    public static String SYSPROFILE = "jstreet.ini";
    private boolean longFolderList;
    private StatusDisplay plinkenLights;
    private Daemon daemon;

    private ServerDriver driver; // handle queries/message sending/receiving

    // Led State Info
    public static final int RX = 1;
    public static final int TX = 2;
    public static final int OM = 3;
    public static final int UN = 4;

    private Frame msgWindow;

    /**
     * Indexes accepted by setIconImage: 1 selects the unread icon, any other value the default.
     */
    public final static int DEFAULT_ICON = 0;
    public final static int UNREAD_ICON = 1;

    private Image defaultIcon;
    private Image unreadIcon;

    private PreviewMail preview;
    private Popper popper;
    private static SplashThread splash;

    /**
     * Open IMAP preview windows, kept by registerPreview and deregisterPreview.
     */
    private int activePreviews;

    private AddrBook addrBookDialog;

    private static boolean stripHTML = true;


    // Folder list setting
    private static final int FL_USE_SETTING = 0;
    private static final int FL_USE_SHORT = 1;
    private static final int FL_USE_LONG = 2;
    private static int folderListSetting = FL_USE_SETTING;

    /**
     * Set by -separate; skips the check for an already running instance.
     */
    private static boolean runSeparateInstance = false;

    private ClientServer udpServer;

    public static int programStartTime;

    private static Logging logging;
    private LogLabel logLabel;

    /**
     * Exit code passed to System.exit at the end of startDratedor; setExitCode changes it.
     */
    private int dratedorExitCode;

    /**
     * The command line given to the constructor, kept for later use anywhere in the program.
     */
    public static CommandLineArgs startupCmdArgs;

}
