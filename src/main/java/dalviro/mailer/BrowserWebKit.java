/*
 * Builds an AWT browser window around a WebKit panel: a top row holding an image toolbar and an
 * address field, the web panel, and a status label below it. Toolbar clicks, the File menu and
 * Enter in the address field all turn into navigation calls on the panel. syncButtonState is the
 * single place that enables or disables the toolbar and menu: callers pass false when a load
 * starts and true when it ends or is stopped. userStopped lets the panel tell a user's Stop apart
 * from other cancellations. The constructor runs initWindow before setWindowTitle because the
 * title is read from the panel that initWindow creates.
 */
package dalviro.mailer;

import SolvaRex.InnoBar;

import java.awt.AWTEvent;
import java.awt.Button;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;
import org.dratedor.dialogs.PersistentDialog;
import org.dratedor.font.ColorPair;
import org.dratedor.font.FontManager;
import org.dratedor.gui.Gui;
import org.dratedor.gui.PBMTextField;
import org.dratedor.gui.PolarMenu;
import org.dratedor.gui.PolarMenuItem;
import org.dratedor.util.ResourceManager;
import org.dratedor.util.Util;

/**
 * JavaFX / WebKit version of the Browser.
 */
public class BrowserWebKit extends Browser implements KeyListener, ActionListener {
	
	private static Logger log = Logger.getLogger(BrowserWebKit.class.getName());
	
	//--- Constants
	private final int TB_BACK = 0;
	private final int TB_FORWARD = 1;
	private final int TB_OPEN = 2;
	private final int TB_PRINT = 3;
	private final int TB_RELOAD = 4;
	private final int TB_STOP = 5;

	//--- Variables
	private BrowserFXPanel webKit;
	private int WINCY;
	private MenuBar menu;
	private Menu menuFile;
	private MenuItem IDM_FILE_OPEN;
	private MenuItem IDM_FILE_PRINT;
	private TextField urlField;
	private Label statusLine;
	private Button nextButton;
	private Button backButton;
	private Button reloadButton;
	private Button stopButton;
	/**
	 * Set by Stop and cleared by setUrl, setUrlText and loadContent; isUserCancelled exposes it to
	 * the web panel's loadingCancelled.
	 */
	private boolean userStopped;
	private InnoBar toolbar;
	/**
	 * Set on any key press and cleared on every release, so a release counts as Enter only if this
	 * listener also saw a press before it.
	 */
	private boolean keyPressed;
	
	public BrowserWebKit() throws Exception {
		super(8);
		this.initWindow();
		setWindowTitle("");
		// With no restored frame settings, the window gets 60% of the screen size plus the insets,
		// so the content area itself is that size, and is then centred.
		if (!restoreFrameSettings()) {
			Dimension dim = Gui.sizeToPercentage(0.6);
			WINCY = dim.height;
			setSize(getInsets().left + getInsets().right + dim.width, getInsets().top + getInsets().bottom + WINCY);
			Gui.centerDialog(this, null);
		}
		// Needed so processWindowEvent receives WINDOW_CLOSING.
		enableEvents(AWTEvent.WINDOW_EVENT_MASK);
	}

	/**
	 * Clearing userStopped first means a later cancellation is not mistaken for the user's Stop;
	 * the buttons are disabled before the load begins.
	 */
	@Override public void setUrl(String Url) { 
		userStopped = false;
		syncButtonState(false);
		webKit.setUrl(Url); 
	}

	@Override public void setUrlText(String url) { userStopped = false; urlField.setText(url); setWindowTitle(url); }

	@Override public void loadContent(String htmlString) { userStopped = false; syncButtonState(false); webKit.loadContent(htmlString); }

	/**
	 * The page title from the panel takes priority over the URL; a null URL gives empty brackets.
	 * The address field is updated later on the Swing event thread.
	 */
	@Override public void setWindowTitle(final String url) {
		String title = webKit.getWindowTitle();
		if (title == null) {
			if (url == null)
		        setTitle(ResourceManager.current().getString("mailer.title") + " []");
			else
		        setTitle(ResourceManager.current().getString("mailer.title") + " [" + url + "]");
		}
		else
	        setTitle(ResourceManager.current().getString("mailer.title") + " [" + title + "]");
		SwingUtilities.invokeLater(new Runnable() {
			@Override public void run() {
				urlField.setText(url);
			}
		});
	}
	
	private void initWindow() throws Exception {
		setupMenu();
		
        GridBagLayout grid = new GridBagLayout();
		// Two rows: a fixed 25-pixel control row with weight 0, and the rest, which takes all the
		// extra height.
		int[] rowHeights = { 25, WINCY - 25 }; // top panel and rest
		int[] columnWidths = { WINCY };
		double[] rowWeights = { 0, 10 };
		double[] columnWeights = { 10 };
	    grid.rowHeights = rowHeights;
	    grid.columnWidths = columnWidths;
	    grid.rowWeights = rowWeights;
	    grid.columnWeights = columnWeights;
	    this.setLayout(grid);
	    
	    GridBagConstraints con;
        con = new GridBagConstraints();

	    // Set the row and column this goes into but ability to take up extra space if needed.
		jstreet.reset(con);
		con.gridx = 0;
		con.gridy = 0;

	    Panel controlPanel = setupTopPanel();
	    add(controlPanel);
	    grid.setConstraints(controlPanel, con);
	    
	    // Create status line.
	    statusLine = new Label("");
	    add(statusLine);
		con = new GridBagConstraints();

	    // Set the row and column this goes into but ability to take up extra space if needed.
		jstreet.reset(con);
		con.gridx = 0;
		// Row 2 puts the status label below the web panel, which gets row 1.
		con.gridy = 2; // below the web panel in row 1
	    grid.setConstraints(statusLine, con);

	    try {
	    	webKit = new BrowserFXPanel(this, urlField, statusLine);
			// The same constraints object is reset and reused; GridBagLayout.setConstraints keeps
			// its own copy, so earlier components are not affected.
			jstreet.reset(con);
			con.gridx = 0;
			con.gridy = 1;
		    grid.setConstraints(webKit, con);
		}
	    catch (IllegalStateException ise) {
	    	log.error("BrowserWebKit.initWindow JavaFX failure: " + ise.getLocalizedMessage(), ise);
	    	throw ise; // rethrow for Browser to handle it.
	    }
	    catch (Exception e) {
        	log.error("BrowserWebKit.initWindow failed due to: " + e.getLocalizedMessage(), e);
	    }
	}
	
	Panel setupTopPanel() {
		FontManager fm = FontManager.getInstance();
		ColorPair cp = fm.getColors(10);

		Color bg = cp.getBackground();
		
		GridBagLayout grid = new GridBagLayout();
		// Columns are margin, toolbar, gap, address field, margin; only the address field has
		// weight, so it alone takes up extra width.
		int[] rowHeights = { 5, 20, 5 };
		int[] columnWidths = { 5, 60, 5, 60, 5 };
		double[] rowWeights = { 0, 0, 0 };
		double[] columnWeights = { 0, 0, 0, 10, 0 };
	    grid.rowHeights = rowHeights;
	    grid.columnWidths = columnWidths;
	    grid.rowWeights = rowWeights;
	    grid.columnWeights = columnWeights;

		Panel topPanel = new Panel();
	    topPanel.setLayout(grid);
	    topPanel.setBackground(bg);

	    //
	    // Button pane for history navigation
	    //
	    toolbar = new InnoBar();
		GridBagConstraints con = new GridBagConstraints();
		jstreet.reset(con);
		con.gridx = 1;
		con.gridy = 1;
		grid.setConstraints(toolbar, con);

        // main toolbar button coordinates
        int[] buttonXs = {
        	31,
        	61,
        	91,
        	121,
        	151,
        	181
        	};

        // main toolbar button labels
        String[] toolbarLabels = {
    		"Backward",
    		"Forward",
    		"Open a File",
    		"Print",
    		"Reload",
    		"Stop" };

        if (toolbar.getImage() == null)
    	    toolbar.setImageFileName("cpath:/image/helpbar.gif");

        // This shared command tells actionPerformed to ask the bar which button was clicked.
        toolbar.setActionCommand("x-toolbar");
        toolbar.defineButton(buttonXs, 1, 30, 30);

        toolbar.setButtonPrimaryImage(buttonXs, 31);
        toolbar.setButtonMouseOverImage(buttonXs, 61);
        toolbar.setButtonDisabledImage(buttonXs, 91);
        // These tags are the strings actionPerformed compares against, so renaming one means
        // changing the matching branch there.
        toolbar.setButtonTag(toolbarLabels);
        toolbar.setLayout(null);
        toolbar.setSize(toolbar.getPreferredSize());
        toolbar.setVisible(true);
        toolbar.addActionListener(this);
        toolbar.setBubbleHelpEnabled(false);
        topPanel.add(toolbar);

        // Address bar; pressing Enter loads the typed URL.
		urlField = new PBMTextField();
		urlField.addKeyListener(this);
        jstreet.reset(con);
        con.gridx = 3;
        con.gridy = 1;
		grid.setConstraints(urlField, con);
        topPanel.add(urlField);

        return topPanel;
	}

	private void setupMenu() {
		menu = new MenuBar();
		menuFile = new PolarMenu(ResourceManager.current().getString("file"));
		
		IDM_FILE_OPEN = new PolarMenuItem(ResourceManager.current().getString("open"));
		IDM_FILE_OPEN.addActionListener(this);
		menuFile.add(IDM_FILE_OPEN);
		
		IDM_FILE_PRINT = new PolarMenuItem(ResourceManager.current().getString("print"));
		IDM_FILE_PRINT.addActionListener(this);
		menuFile.add(IDM_FILE_PRINT);
		
		menu.add(menuFile);
		
        setMenuBar(menu);
    }

	public final boolean isUserCancelled() { return userStopped; }
	
	@Override public void actionPerformed(ActionEvent e) {
	    String cmd = e.getActionCommand();
	    
	    // Inno Bar constructs command differently
	    if (cmd.equals("x-toolbar"))
	    	cmd = toolbar.getButtonClickedTag();
	    
	    if (cmd == null) cmd = "";
	    // The menu items are matched by source, because their command is their localized label and
	    // not a toolbar tag.
	    if ("Open a File".equals(cmd) || e.getSource() == IDM_FILE_OPEN) {
	    	File file = PersistentDialog.loadDialog("OpenHtml", this, "Load an HTML file from the local system");
			if (file != null) setUrl("file:///" + file.toString());
	    }
	    else if ("Print".equals(cmd) || e.getSource() == IDM_FILE_PRINT)
	    	webKit.print();
	    else if ("Stop".equals(cmd)) {
	    	// userStopped must be set before cancel, so loadingCancelled shows the cancelled
	    	// message instead of starting a download.
	    	userStopped = true;
			syncButtonState(true);
		    webKit.cancel();
	    }
	    else if ("Reload".equals(cmd)) {
			syncButtonState(false);
	    	webKit.reload();
	    }
	    else if ("Backward".equals(cmd)) {
	    	syncButtonState(false);
	    	webKit.goBack();
	    }
	    else if ("Forward".equals(cmd)) {
	    	syncButtonState(false);
	    	webKit.goForward();
	    }
	}

	// Override to get advanced capability out of this instance for closing.
	@Override public void processWindowEvent(WindowEvent evt) {
		// Closing saves settings and hides the window instead of passing the event to the
		// superclass.
		if (evt.getID() == WindowEvent.WINDOW_CLOSING)
			Close();
		else
			super.processWindowEvent(evt);
	}

	/**
	 * Attempt to save the window size and shut this baby down.
	 */
	public void Close() {
		saveFrameSettings();
		setVisible(false);
	}
	
	@Override public void keyPressed(KeyEvent keyEvent) { keyPressed = true; }
	
	@Override public void keyReleased(KeyEvent e) {
		// Enter key in the urlField?
	    if (keyPressed && e.getSource() == urlField) {
	    	// Enter in the address field loads its trimmed text.
	    	if (e.getKeyCode() == KeyEvent.VK_ENTER)
	    		setUrl(urlField.getText().trim());
	    }
		keyPressed = false;
	}
	
	@Override public void keyTyped(KeyEvent keyEvent) {}

	/**
	 * This always returns an empty string.
	 */
	@Override public String getDocumentString() { return ""; }

	/**
	 * The history position is read on the calling thread, which then sleeps 200 ms, and the
	 * changes are applied on the Swing thread. While a load runs (done is false), every button
	 * except Stop is disabled, and so are both menu items. When done, everything is enabled except
	 * Stop, plus the history ends: index 0 disables Back, and for example count 3 with index 2
	 * gives 2 <= 2, which disables Forward.
	 */
	public void syncButtonState(final boolean done) {
		final int index = webKit.getHistoryIndex();
		final int count = webKit.getHistorySize();
		// tb and toolbar refer to the same bar.
		final InnoBar tb = toolbar;
		// Let up for awhile to be sure button changes reflect the loading state
		Util.Sleep(200);
		SwingUtilities.invokeLater(new Runnable() {
			@Override public void run() {
				toolbar.setDisabled(TB_BACK, !done);
				toolbar.setDisabled(TB_FORWARD, !done);
				toolbar.setDisabled(TB_RELOAD, !done);
				toolbar.setDisabled(TB_PRINT, !done);
				toolbar.setDisabled(TB_OPEN, !done);
				IDM_FILE_OPEN.setEnabled(done);
				IDM_FILE_PRINT.setEnabled(done);
				if (done) {
					toolbar.setDisabled(TB_STOP, true);
					if (index == 0) toolbar.setDisabled(TB_BACK, true);
					if (count - 1 <= index) toolbar.setDisabled(TB_FORWARD, true);
				}
				else {
					toolbar.setDisabled(TB_STOP, false);
				}
				tb.setBubbleHelpEnabled(false);
				tb.Enable();
			}
		});
	}
	
	/**
	 * Shows the window and then updates its fonts.
	 */
	public void showWindow() {
		// The window is shown first, then FontManager updates its components.
		super.show();
		FontManager.updateComponent(this);
	}
}
