package BrataZo;

import SolvaRex.InnoBar;

import dalviro.mailer.jstreet;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

import javax.swing.JPanel;

import org.apache.log4j.Logger;
import org.dratedor.dialogs.OKDialog;
import org.dratedor.dialogs.PersistentDialog;
import org.dratedor.font.FontManager;
import org.dratedor.gui.BevelPanel;
import org.dratedor.gui.Gui;
import org.dratedor.gui.PBMFrame;
import org.dratedor.gui.PolarMenu;
import org.dratedor.gui.PolarMenuItem;
import org.dratedor.gui.SplitterPanel;
import org.dratedor.util.Profile;
import org.dratedor.util.ResourceManager;
import org.dratedor.util.SystemSettings;

/**
 *  BrataZo online help frame.
 */
@SuppressWarnings("serial")
public class BrataZo_2 extends PBMFrame implements TextListener, KeyListener, ActionListener {
    private static  Logger log = Logger.getLogger(BrataZo_2.class);
    
    private static final String SETTINGS   = "HelpSettings";
    private static final String EDITORKEY  = "Editor";
    private static final String TOCKEY     = "TOCFileName";
    private static final String IDXKEY     = "IDXFileName";
    private static final String CONTENTPOS = "ContentsWidth";
    private static final String CONTENTPERC = "ContentsPerc";
    
    
    private static final String EDITOR = " ";
    
    private static final String CONTENT_FILE = "Contents.htm";
    
    private static final String INDEX_FILE = "Index.htm";
    
    private static final String HELP_DIR = "doc";
    private static final String HELPPROFILE = "BrataZo.ini";
    private              String loadPath = "cpath:/" + HELP_DIR + "/";
    private              String loadPathUrl = "cpath://" + HELP_DIR + "/";

    private HelpWin browser;
    
    private MenuBar menu;
    private Menu menuFile = null;
    private MenuItem IDM_HOME = null;
    private MenuItem IDM_BACKWARD = null;
    private MenuItem IDM_FORWARD = null;
    private MenuItem IDM_OPEN = null;
    private MenuItem IDM_PRINT = null;
    
    private MenuItem IDM_RELOAD = null;
    private MenuItem IDM_STOP = null;
    private MenuItem IDM_TOGGLE = null;

    private InnoBar toolbar;
    
    private SplitterPanel splitpanel;

    private BevelPanel bevelPanel1;
    private BevelPanel bevelPanel2;


    private JPanel rightPanel;
    private HelpContents contents;
    private File rootDir; // Root directory
    private Frame parent;
    private Profile helpProfile;
    private boolean contentsOn = true;
    private boolean closed;
    private String helpProfileName;
    private String tocFileName; // File name
    private String idxFileName; // File name
    private File toolbarProfile;
    private int WINCY;
    private boolean keyPressed;

    /**
     * Inno Help on the style requested for the toolbar profile.
     * <pre>
     * if null default Inno Help icons used
     * if not null Inno User Customize Tool tip used
     * </pre>
     * @param toolbarProfile File containing saved icons locations
     */
    private BrataZo_2(File toolbarProfile) {
        // The private constructor only fills defaults and creates the toolbar; panels are built
        // later by load(), so fields like browser and contents stay null until then.
        super(ResourceManager.current().getString("help.title"), 5);
        // Defaults apply until a profile or an explicit override replaces them, so the file names
        // are never null before load().
        tocFileName = CONTENT_FILE;
        idxFileName = INDEX_FILE;
        initToolBar();
        // Stored after the toolbar is created but before init() runs, because init() reads it to
        // decide on user customization.
        this.toolbarProfile = toolbarProfile;
    }

    /**
     * Construct a help panel and load its contents and index.
     * @param parent the parent frame
     * @param helpDir the home of repository for search and index data and files
     * @param profileName the BrataZo.ini file name
     * @param toolbarProfile null for using Inno tool tips, else for InnoToolBar customizable tool tips.
     */
    public
    BrataZo_2(Frame parent, String helpDir, String profileName, File toolbarProfile) {        
        this(toolbarProfile);
        this.parent = parent;
        // Order matters: the help directory and profile must be set before load(), which reads
        // rootDir, tocFileName and idxFileName.
        setHelpDir(helpDir);
        setHelpProfile(profileName);
        load();
        
        // Falls back to 40% of the screen, centred, only when no saved help position could be
        // restored. The frame insets are added so the 40% applies to the client area.
        if (!restoreFrameSettings()) {
            Dimension dim = Gui.sizeToPercentage(0.4);
            WINCY = dim.height;
            setSize(getInsets().left + getInsets().right + dim.width,
                    getInsets().top + getInsets().bottom + WINCY);
            Gui.centerDialog(this, null);
        }
        // Needed so processWindowEvent() receives WINDOW_CLOSING and can run close() instead of
        // the default handling.
        enableEvents(AWTEvent.WINDOW_EVENT_MASK);
    }

    /**
     * Tells you if the help frame has been closed.
     * This is only intended to be used after user
     * closes the frame to allow you to do processing.
     * @return true if closed, else false
     */
    public boolean isClosed() {
    	return closed;
    }
    /**
     * Initialize the toolbar
     */
    private void initToolBar() {
        toolbar = new InnoBar();
    }
    /**
     * Set help parent
     * @param parent The help parent frame.
     */
    public void setHelpParent(Frame parent) {
        this.parent = parent;
    }
    /**
     * Get the help parent
     * @return The help parent frame.
     */
    public Frame getHelpParent() {
        return parent;
    }
    /**
     * Set help directory
     * @param dir HTML content directory
     */
    public void setHelpDir(String dir) {
        this.rootDir = new File(dir);
    }
    /**
     * Get help directory
     * @return HTML content directory
     */
    public String getHelpDir() {
        // Throws if setHelpDir() has not been called, since rootDir starts null.
        return rootDir.getAbsolutePath();
    }
    /**
     * Set help profile
     * @param profileName Profile file name
     */
    public void setHelpProfile(String profileName) {
        this.helpProfileName = profileName;
        try {
            helpProfile = new Profile(new File(helpProfileName));
            
            // A blank or whitespace-only entry counts as missing and falls back to the default
            // file name, the same as an absent key.
            tocFileName = helpProfile.readString(SETTINGS, TOCKEY, CONTENT_FILE).trim();
            if (tocFileName.length() == 0) {
                tocFileName = CONTENT_FILE;
            }
            
            idxFileName = helpProfile.readString(SETTINGS, IDXKEY, INDEX_FILE
                    ).trim();
            if (idxFileName.length() == 0) {
                idxFileName = INDEX_FILE;
            }
        }
        catch (IOException e) {
            new OKDialog(this, ResourceManager.current().getString("input.not.open") + profileName + "]");
        }
    }
    /**
     * Get help profile
     * @return Profile file name
     */
    public String getHelpProfile() {
        return this.helpProfileName;
    }

    /**
     * Override Table of Contents and Index
     * file names which are found in <code>BrataZo.ini</code>
     * properties file
     * @param contentsName name of table of contents file
     * @param indexName name of page index file
     */
    public void setContentsAndIndexFiles(String contentsName, String indexName) {
    	// Unlike setTOCFile() and setIndexFile(), this override maps blank names back to the
    	// defaults. A null argument throws.
    	tocFileName = contentsName.trim();
    	if (tocFileName.length() == 0) {
    		tocFileName = CONTENT_FILE;
    	}
    	idxFileName = indexName.trim();
    	if (idxFileName.length() == 0) {
    		idxFileName = INDEX_FILE;
    	}
    }

    /**
     * Get contents file name
     * @return file name
     */
    public String getContentsFileName() {
        return tocFileName;
    }

    /**
     * Get index file name
     * @return file name
     */
    public String getIndexFileName() {
        return idxFileName;
    }
    /**
     * Set TOC file
     * @param tocName file name
     */
    public void setTOCFile(String tocName) {
        // No blank check here: an empty name is kept as is and later yields a path ending in the
        // help directory.
        tocFileName = tocName.trim();
    }
    /**
     * Get TOC file
     * @return file name
     */
    public String getTOCFile() {
        return tocFileName;
    }
    /**
     * Set Index file
     * @param indexName file name
     */
    public void setIndexFile(String indexName) {
        idxFileName = indexName.trim();
    }
    /**
     * Get Index file
     * @return file name
     */
    public String getIndexFile() {
        return idxFileName;
    }

    /**
     * Get the tool bar
     * @return toolbar
     */
    public InnoBar getToolbar() {
        return toolbar;
    }
    /**
     * Load a URL
     * @param url
     */
    public void loadUrl(String url) {
    	// The lowercased copy is used only for the scheme tests; the original case is kept in u
    	// for the load.
    	String chk = url.toLowerCase();
    	String u = url;
    	if (chk.startsWith("http:") || 
    		chk.startsWith("https:") || 
    		chk.startsWith("ftp:") || 
    		chk.startsWith("file:") ||
    		chk.startsWith("cpath:") ||
    		chk.charAt(1) == ':') {
            if (this.loadPath.startsWith("file") && chk.startsWith("cpath:")) {
                u = this.loadPath + url.replace("cpath:/" + HELP_DIR + "/", "").replace("cpath://" + HELP_DIR + "/", "");
            }
            // Addresses starting with "http", which includes https, open in the external browser
            // rather than in the help pane.
            if (chk.startsWith("http")) {
                dalviro.mailer.jstreet.getInstance().runBrowser(u);
            } else {
                browser.setUrl(u);
            }
    	} else {
    		// assume its a subpath from the html HELP_DIR dir
            u = this.loadPathUrl + url;
            browser.setUrl(u);
    	}
    }
    
    /**
     * Get focus for the dialog.
     */
    public void grabFocus() {
    	// Assumes load() has run, because rightPanel and contents are created in init().
    	rightPanel.revalidate();
    	toFront();
    	requestFocus();
    	contents.requestTreeFocus();
    }


    /**
     * Load HTML file.
     * @param src URL of the HTML file; any anchor is ignored.
     */
    private String loadHtmlFile ( String src ) {
        StringBuilder sb = new StringBuilder ( 200000 );
        String srcFile = src;
        BufferedReader in;
        try {
            // Only a '#' after the first character is cut off, so "page.htm#sec" reads "page.htm".
            int idx = srcFile.indexOf("#");
            if (idx > 0) {
                srcFile = srcFile.substring(0, idx);
            }
            URL url = new URL ( srcFile );
            in = new BufferedReader ( new InputStreamReader (
                      url.openStream()
                    ) );
            String text;
            // readLine() drops line terminators, so the lines are joined with no separator between
            // them.
            while ( (text=in.readLine()) != null )
                sb.append(text);
            in.close();
            return sb.toString();
        } catch ( Throwable t ) {
            String err = ResourceManager.current().getString("file.not.found") + srcFile;
            String msg = "<HTML><BODY><B>"+err+"</b></BODY></HTML>";
            return msg;
        }
    }

    /**
     * Build the toolbar, menu and panels
     */
    private void init() {

        // Creates the native peer first so the insets and preferred sizes used below are valid.
        this.addNotify();

        // Each button is 30 pixels wide at a 30-pixel stride starting at x=1. The rows at y=1, 31,
        // 61 and 91 of the strip image give the button, primary, mouse-over and disabled images.
        int [] buttonX = {1, 31, 61, 91, 121, 151, 181, 211};
        // These tags are also the commands matched in actionPerformed(), so a change here must
        // match there.
        String [] toolbarLabels = {
                "Home",
                "Backward",
                "Forward",
                "Open a File",
                "Print",
                "Reload",
                "Stop",
                "Toggle Contents",
        };

        
        // A toolbar image set before init() is kept; the built-in strip is used only when none was
        // set.
        if (toolbar.getImage() == null) {
            // use Inno Tool tips
            toolbar.setImageFileName("cpath:/image/helpbar.gif");
        }
        toolbar.setActionCommand("x-toolbar");
        toolbar.defineButton(buttonX, 1, 30, 30);
        toolbar.setButtonPrimaryImage(buttonX, 31);
        toolbar.setButtonMouseOverImage(buttonX, 61);
        toolbar.setButtonDisabledImage(buttonX, 91);
        toolbar.setButtonTag(toolbarLabels);
        toolbar.setLayout(null);
        toolbar.setSize(toolbar.getPreferredSize());
        toolbar.setVisible(true);
        toolbar.addActionListener(this);        
        
        BevelPanel bp = new BevelPanel(true, 1);
        bp.setLayout(new GridLayout(1, 1));
        bp.add(toolbar);
        add("North", bp);
        toolbar.Enable();
        // With a profile, the toolbar is user-customizable; if the profile file does not exist
        // yet, the default layout is applied.
        if (toolbarProfile != null) {
            toolbar.userCustomizeEnable(toolbarProfile);
            if (!toolbarProfile.exists()) {
                toolbar.restoreDefaults();
            }
        }
        
        setupMenuBar();

        try {
            browser = new HelpWin(this);
            rightPanel = new JPanel();
            rightPanel.setLayout(new BorderLayout());
            rightPanel.add("Center", browser);

            contents = new HelpContents(this);

            splitpanel = new SplitterPanel(true);
            bevelPanel1 = new BevelPanel(false, 2, contents);
            bevelPanel2 = new BevelPanel(false, 2, rightPanel);
            // Reads the split position through the profile, taking the old width key and the newer
            // percentage key with a default of 50.
            splitpanel.setSplitterPosition(
                    getSliderPanelPos(CONTENTPOS, CONTENTPERC, 50)
                    );
            
            splitpanel.add(bevelPanel1);
            splitpanel.add(bevelPanel2);
            add("Center", splitpanel);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Create the menu bar
     */
    private void setupMenuBar() {
        this.menu = new MenuBar();

        ResourceManager rm = ResourceManager.current();
        Font menuFont = FontManager.getInstance().getFont(9);

        menuFile = new PolarMenu(rm.getString("file"));
        menuFile.setFont(menuFont);
        IDM_HOME = new PolarMenuItem(rm.getString("home"));
        IDM_HOME.setFont(menuFont);
        IDM_HOME.addActionListener(this);
        menuFile.add(IDM_HOME);
        IDM_BACKWARD = new PolarMenuItem(rm.getString("backward"));
        IDM_BACKWARD.setFont(menuFont);
        IDM_BACKWARD.addActionListener(this);
        menuFile.add(IDM_BACKWARD);
        IDM_FORWARD = new PolarMenuItem(rm.getString("forward"));
        IDM_FORWARD.setFont(menuFont);
        IDM_FORWARD.addActionListener(this);
        menuFile.add(IDM_FORWARD);
        menuFile.addSeparator();
        IDM_OPEN = new PolarMenuItem(rm.getString("open"));
        IDM_OPEN.setFont(menuFont);
        IDM_OPEN.addActionListener(this);
        menuFile.add(IDM_OPEN);
        menuFile.addSeparator();
        IDM_PRINT = new PolarMenuItem(rm.getString("print"));
        IDM_PRINT.setFont(menuFont);
        IDM_PRINT.addActionListener(this);
        menuFile.add(IDM_PRINT);
        menuFile.addSeparator();
        IDM_RELOAD = new PolarMenuItem (rm.getString("reload"));
        IDM_RELOAD.setFont(menuFont);
        IDM_RELOAD.addActionListener(this);
        menuFile.add(IDM_RELOAD);
        IDM_STOP = new PolarMenuItem(rm.getString("stop"));
        IDM_STOP.setFont(menuFont);
        IDM_STOP.addActionListener(this);
        menuFile.add(IDM_STOP);
        menuFile.addSeparator();
        IDM_TOGGLE = new PolarMenuItem(rm.getString("toggle.contents"));
        IDM_TOGGLE.setFont(menuFont);
        IDM_TOGGLE.addActionListener(this);
        menuFile.add(IDM_TOGGLE);

        menu.add(menuFile);
        setMenuBar(menu);
    }
    /**
     * Load the file
     */
    public void load() {
        // With no application directory, help files are read from a "doc" directory beside the
        // code location, as a file URL, when there is one; otherwise from the class path, where
        // the pages ship.
        if (dalviro.mailer.jstreet.getApplicationDirectory() == null ||
            dalviro.mailer.jstreet.getApplicationDirectory().length() == 0) {
            String docPath = dalviro.mailer.jstreet.class.getProtectionDomain().getCodeSource().getLocation().toString();
            docPath += "../" + HELP_DIR + "/";
            if (new File(java.net.URI.create(docPath).getPath()).isDirectory()) {
                loadPath = docPath.replace("file:", "file://");
                loadPathUrl = loadPath;
            }
        }
        init();
        // The contents and index load only when a help directory was given, but the paths are
        // built from loadPath, not from rootDir.
        if (rootDir != null) {
            log.debug("toc=" + tocFileName + " idx=" + idxFileName);
            contents.loadContentsFile(loadPath + tocFileName);
            contents.loadIndexFile(loadPath + idxFileName);
        }
    }
    /**
     * Standard Java Action Listener
     */
    public void actionPerformed(ActionEvent e) {
        String cmd = e.getActionCommand();
        
        // Toolbar clicks all share one command, so the clicked button's tag replaces it before
        // dispatch.
        if (cmd.equals("x-toolbar")) {
            cmd = toolbar.getButtonClickedTag();
        }
        
        // A null tag becomes empty, so only a matching menu source can select an action.
        if (cmd == null) {
            cmd = "";
        }
        
        if (cmd.equals("Home") || e.getSource() == IDM_HOME) {
            contents.setHomePage();
        } else
        if (cmd.equals("Backward") || e.getSource() == IDM_BACKWARD) {
            browser.goBack();
        } else
        if (cmd.equals("Forward") || e.getSource() == IDM_FORWARD) {
            browser.goForward();
        } else
        if (cmd.equals("Open a File") || e.getSource() == IDM_OPEN) {
            // A cancelled dialog returns null and nothing loads.
            File file = PersistentDialog.loadDialog("OpenHtml", this, ResourceManager.current().getString("open.html.file"));
            if (file != null) {
                browser.setUrl("file:///"+file.toString());
            }
        } else
        if (cmd.equals("Print") || e.getSource() == IDM_PRINT) {
            browser.print();
        } else
        if (cmd.equals("Reload") || e.getSource() == IDM_RELOAD) {
            browser.reload();
        } else
        if (cmd.equals("Stop") || e.getSource() == IDM_STOP) {
            browser.cancel();
        } else
        if (cmd.equals("Toggle Contents") || e.getSource() == IDM_TOGGLE) {
            // Toggles, then rebuilds the layout; show() forces the frame to lay out again.
            contentsOn = contentsOn ? false : true;
            enableContents();
            this.show();
        }
        
    }

    public void textValueChanged(TextEvent e)
    {
        ;
    }
    private void enableContents() {
        System.err.println("enableContents");
        // rightPanel is moved between the splitter's right bevel and the frame centre; it must be
        // removed from one parent before it is added to the other.
        if (contentsOn) {
            bevelPanel1.setVisible(false);
            bevelPanel2.setVisible(false);
            this.remove(rightPanel);
            bevelPanel2.add(rightPanel, "Center");
            this.add("Center", splitpanel);
            bevelPanel1.setVisible(true);
            bevelPanel2.setVisible(true);
            splitpanel.setVisible(true);
        } else {
            splitpanel.setVisible(false);
            rightPanel.setVisible(false);
            bevelPanel2.remove(rightPanel);
            this.remove(splitpanel);
            this.add("Center", rightPanel);
            rightPanel.setVisible(true);
        }
    }
    public void processWindowEvent(WindowEvent evt) {
		// Closing is handled here and not passed on, so the frame is disposed only through
		// close().
		if (evt.getID() == WindowEvent.WINDOW_CLOSING) {
		    close();
		} else {
		    super.processWindowEvent(evt);
		}
    }
    
    private void close()
    {
		// Set first so that callers polling isClosed() see it even if a later step throws.
		closed = true;
		// The settings are saved while the frame is still showing, so its size and location are
		// still valid.
		saveFrameSettings();
		this.setVisible(false);
		if (menu != null)
			this.remove(menu);
		contents.close();
		this.dispose();
    }
    
    private void storeSplits()
    {
		if (helpProfile != null)
		{
		    Dimension size = new Dimension(this.getSize());
			// Only the percentage key is written; the old width key is read but never updated.
			helpProfile.writeInt(SETTINGS, CONTENTPERC,
				splitpanel.getSplitterPosition()
			);
			java.awt.Point where = getLocation();
		    helpProfile.save();
		}
    }

    private int getSliderPanelPos(String oldkey, String newkey, int def)
    {
    	if (helpProfile == null) {
    		return def;
    	}
    	return helpProfile.readSplitterPos(SETTINGS, oldkey, newkey, def);
    }

    protected void saveFrameSettings() {

        storeSplits();
        SystemSettings profile = SystemSettings.getInstance();
        profile.storeHelpPosition(this);
        profile.save();

    }

    protected boolean restoreFrameSettings() {

        boolean restored = SystemSettings.getInstance().restoreHelpPosition(this);
        return restored;

    }

    public void keyPressed(KeyEvent e) {
        keyPressed = true;
    }
    public void keyReleased(KeyEvent e) {
        // Requires a press seen by this listener first, so a release alone does not act. Ctrl+Tab
        // moves focus into the contents pane.
        if (keyPressed) {
            if (e.getKeyCode() == KeyEvent.VK_TAB) {
                if ((e.getModifiers() & InputEvent.CTRL_MASK) != 0) {
                    contents.requestTabFocus();
                }
            }
            keyPressed = false;
        }
    }
    public void keyTyped(KeyEvent e) { }
}
