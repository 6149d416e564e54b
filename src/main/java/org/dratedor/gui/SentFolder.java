/*
 * Holds where sent messages are filed and builds an AWT panel for editing that choice. The state
 * is a one-character flag (do-not-file, by month, a folder, or blank) plus two FolderField texts:
 * the raw path and the text shown to the user. The setters keep the flag, both texts and the three
 * checkboxes in step. setChecks skips checkboxes that are still null, so the state can be set
 * before or without displaySentFolder. resolveSentFolder fills the choice from the persona and
 * address book, but only while sentFolderChanged, which the panel's listeners set, is false.
 */
package org.dratedor.gui;

import dalviro.mailer.AddrBook;
import dalviro.mailer.Address;
import dalviro.mailer.FolderField;
import dalviro.mailer.FolderItem;
import dalviro.mailer.Persona;
import dalviro.mailer.SelectFolder;
import dalviro.mailer.jstreet;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;

import org.apache.log4j.Logger;
import org.dratedor.MailerFrame;
import org.dratedor.dialogs.OKDialog;
import org.dratedor.font.FontManager;
import org.dratedor.mail.EMailAddress;
import org.dratedor.util.AccountSettings;
import org.dratedor.util.ResourceManager;

/**
 * Returns the sent messages folder, which can be:
 *  -  a name (string) or
 *  -  NONE or
 *  -  by month.
 * If it is a name, then it could be
 *  -  relative to jstreet system directory  (a text field) or
 *  -  an absolute pathname
 */

public class SentFolder {
    
    /**
     * Every debug call below is guarded by isDebugEnabled, so the message strings are only built
     * when debug logging is on.
     */
    private static Logger log = Logger.getLogger(SentFolder.class.getName());
    
	// Only need one Resource Manager instance.
    private final static ResourceManager rm = ResourceManager.current();
    
    // CheckboxGroup used to implement radio buttons.
    private CheckboxGroup checkGroup;
    /**
     * These stay null until displaySentFolder creates them; each of them is replaced on every
     * later call.
     */
    private Checkbox fileNone, fileMonth, fileHere;
    private Font dialog;
    /** Field showing the actual directory (raw text) to store the sent messages */
    private FolderField fileFolder;
    /** Field showing the sent messages. Annotated folder description (E.g, <none>)*/
    private FolderField annotatedFolder;
    /**
     * Flags are compared with ==, so a value only matches when it is the same String instance as
     * one of these constants. Literals compile to the same interned instance; a string built at
     * run time does not.
     */
    private String sentFolderFlag; // Types are: N, M, F or blank;
    /**
     * Lower-cased once so that isAbsolute can test the path prefix without regard to case.
     */
    private String maildata = jstreet.MAILDATA.toLowerCase();
    private final static String DONOTFILEFLAG = "N";
    private final static String CURRENTMONTHFLAG = "M";
    private final static String FOLDERFLAG = "F";
    private final static String NOFLAG = " ";
    private Button selectFolder;
    /**
     * When true, the checkboxes get no CheckboxGroup, so the user may clear all three and leave no
     * folder set.
     */
    private boolean permitNullSentFolder;
    /**
     * Set to true when resolveSentFolder fills the choice; reset to false by every user action in
     * the panel.
     */
    private boolean isInherited;
    /**
     * Set by any user action in the panel. While it is true, resolveSentFolder leaves the choice
     * alone.
     */
    private boolean sentFolderChanged;
    private Frame parent;
    private MailerFrame parentMf;
    
    // Use Case definitions
    public static final int PERSONA = 1;
    public static final int ADDRBOOK = 2;
    public static final int COMPOSE=3;
    
    /**
     * Encoded tokens used by setEncodedSentText and getEncodedSentText; any other text is treated
     * as a path.
     */
    public static final String DONOTFILE = "<none>";
    public static final String CURRENTMONTH = "<Month>";
    
    
    /**
     * The flag starts as the empty string, which is none of the four flags. Until a setter runs,
     * isNoFolderSet is false and getAbsolute returns the system directory on its own.
     */
    public SentFolder(boolean nullSent)
    {
        fileFolder = new FolderField();
        fileFolder.setText("");
        annotatedFolder = new FolderField();
        annotatedFolder.setText("");
        sentFolderFlag = "";                                                 
        sentFolderChanged = false;
        permitNullSentFolder = nullSent;
    }
    
    /** Use encoded text */
    public void setEncodedSentText( String text)
    {
    	if (log.isDebugEnabled())log.debug( " setEncodedSentText:  called with " + text ) ;
        // A null value, for example from resolveSentFolder when no persona is found, becomes ""
        // and goes on to setSentText.
        if ( text == null ) text = "";
        if ( text.equals(DONOTFILE) ) this.setDoNotFile(); 
        else if ( text.equals(CURRENTMONTH)) this.setFileByMonth();
        else this.setSentText(text);
    }
    
    /** Use raw text */

    public void setSentText( String text )
    {
    	if (log.isDebugEnabled())log.debug( " setSentText:  called with " + text ) ;
        // The text must not be null; fixupPath calls length() on it. An empty string passes
        // through unchanged.
        text = fixupPath(text);
        fileFolder.setText(text);
        annotatedFolder.setText(text);
        if ( text.equals("") ) {
        	// Empty text leaves an existing do-not-file or by-month flag and its checkbox as they
        	// are, even though both texts are blanked. In any other state the flag becomes blank
        	// and all boxes are cleared.
        	if (  sentFolderFlag != DONOTFILEFLAG && sentFolderFlag != CURRENTMONTHFLAG ) {
        		sentFolderFlag = NOFLAG;
        		setChecks(false,false,false);
        	}
        } else {
        	// Any non-empty text switches to folder mode and ticks only the third box.
        	sentFolderFlag = FOLDERFLAG;
        	setChecks(false, false, true);
        }
    }
    
    private void setChecks(boolean nf, boolean mf, boolean hf) {
    	if (this.fileNone != null) this.fileNone.setState(nf);
        if (this.fileMonth != null ) this.fileMonth.setState(mf);
        if (this.fileHere != null ) this.fileHere.setState(hf);
    }
    
    public void setDoNotFile()
    {
        fileFolder.setText("");
        // The shown text wraps the localised resource string in angle brackets. It is not the
        // DONOTFILE token, which is only the encoded form.
        annotatedFolder.setText("<" +  rm.getString("do.not.file.msgs")  + ">" );
        sentFolderFlag = DONOTFILEFLAG;
        setChecks(true, false, false);
    }
    
    public boolean isDoNotFile() { return (sentFolderFlag == DONOTFILEFLAG); }
    
    public boolean isSentFolderChanged()
    {
    	return sentFolderChanged;
    }
    
    public void setSentFolderChanged(boolean tf) {this.sentFolderChanged = tf;}
    
    public void setFileByMonth()
    {
        fileFolder.setText("");
        sentFolderFlag = CURRENTMONTHFLAG;
        annotatedFolder.setText("<"  + rm.getString("file.to.month.folder")  + ">" );
        setChecks(false, true, false);
    }
    
    public boolean isFileByMonth() { return (sentFolderFlag == CURRENTMONTHFLAG); }

    /**
     * A flag other than the three folder modes, such as blank, is stored but changes neither the
     * texts nor the checkboxes.
     */
    public void setFolderType ( String ft ) {
    	this.sentFolderFlag = ft;
    	if ( isDoNotFile() ) setDoNotFile();
    	else if ( isFileByMonth() ) setFileByMonth();
    	else if ( isFileToFolder() ) setChecks( false, false, true );
    }
    
    public boolean isFileToFolder() { return (sentFolderFlag == FOLDERFLAG); }
    
    public boolean isNoFolderSet() {return (sentFolderFlag == NOFLAG); }
    
    public String getFolderType () { return this.sentFolderFlag; }
    
    public FolderField getFolderField() { return fileFolder; }
    
    /**
     * Folder mode and no-folder both map to 0.
     */
    public int getPersonaFolderType() {
    	if (isDoNotFile()) return 1;   /* DoNotFile */
    	else if ( isFileByMonth()) return 2; /* Month */
    	else return 0;
    }
    
    public String getSentText() { return ( fileFolder.getText() ); }
    
    /**
     * Inverse of setEncodedSentText. With a blank or empty flag the result is "", even when
     * fileFolder still holds text.
     */
    public String getEncodedSentText() {
    	if ( isFileToFolder() )	return(fileFolder.getText());
    	else if ( isDoNotFile()) return DONOTFILE;
    	else if ( isFileByMonth()) return CURRENTMONTH; /* Use the month folder */
    	else return( "" );
    
    }
    
    /** Returns an absolute filename or null */
    public String getAbsolute()
    {
        // Relative text is joined to the system directory with no separator added. This works
        // because fixupPath gives such text a leading separator.
        if(isAbsolute()) return(getSentText());
        else if(isDoNotFile() || isNoFolderSet()) return(null);
        else return( jstreet.getInstance().getSystemDir() + getSentText());
    }
    
    public boolean isAbsolute()
    {
    	// Only an absolute or drive path is reported as absolute. Other text, such as a path
    	// starting with the separator plus MAILDATA, is not; getAbsolute then joins it to the
    	// system directory.
    	boolean tf = false;
        String fn = getSentText().toLowerCase();
        // On Unix, a path like separator + MAILDATA + "/acct/Sent" would count as absolute for
        // File. This prefix test keeps it relative, so getAbsolute places it under the system
        // directory.
        if ( fn.startsWith(File.separator + maildata ) ) tf = false; 
        else {
        	File f = new File(fn);
	        // Index 1 holding ':' catches a drive path such as "c:\mail" on any platform, even
	        // where File would not call it absolute.
	        if ( f.isAbsolute() || fn.indexOf(':')==1 ) {
	        	tf = true;
	        	if (log.isDebugEnabled())log.debug( " isAbsolute: true (" + fn);
	        }
        }
    	if (log.isDebugEnabled())log.debug( " isAbsolute: " + fn + " returning " + tf );
        return tf;
        
    }
    
    public FolderField getAnnotatedFolderField() {
        return ( this.annotatedFolder );
    }
    
    /**
     * Reset the Sent Folder location to EMPTY.
     */
    public void clear() {
        // Unlike the constructor, this sets the blank flag, so isNoFolderSet becomes true and
        // getAbsolute returns null.
        setChecks(false,false,false);
        sentFolderFlag = NOFLAG;
        fileFolder.setText("");
        annotatedFolder.setText("");
    }
    
    // Beginning of the GUI code
    
    private static final int[] composeSfColumnWidths   = {25, 5, 25,  5, 25, 20};
    /**
     * Each layout has a coordinate table with one {gridx, gridy, gridwidth} row per component, in
     * this order: label, fileNone, fileMonth, fileHere, fileFolder, selectFolder. Here fileFolder
     * sits at column 2, row 3 and spans 3 columns; column 4, with weight 2.0, takes any extra
     * width.
     */
    private static final double[] composeSfColumnWeights = {0.0, 0.0, 0.0, 0.0, 2.0, 0.0};
    private static final int[] composeSfRowHeights     = {10, 10, 10, 5, 10};
    private static final double[] composeSfRowWeights  = {0.0, 0.0, 0.0, 0.0, 0.0};
    private static final int[][] composeGridCoord = {{0, 0, 1}, {2, 0, 2},{2, 1, 2},{2, 2, 2},{2, 3, 3},{5, 3, 1}};
    
    private static final int[] personaSfColumnWidths   = {30, 100, 5, 60, 5};
    /**
     * Only the last column has weight, so it absorbs extra width. The checkboxes span 4 columns in
     * rows 1 to 3, and the text field spans 2 columns with the button at column 3.
     */
    private static final double[] personaSfColumnWeights = {0.0, 0.0, 0.0, 0.0, 10.0};
    private static final int[] personaSfRowHeights     = {15, 15, 15, 15, 15};
    private static final double[] personaSfRowWeights   = {0.0, 0.0, 0.0, 0.0, 0.0};
    private static final int[][] personaGridCoord = {{0,0,1},{0,1,4},{0,2,4},{0,3,4},{0,4,2},{3,4,1}};
    
    private static final int[] addrbookSfColumnWidths   = {5, 15,  5, 45, 5, 10, 5};
    /**
     * Column 3, with weight 10, holds the checkboxes and text field across 3 columns; the button
     * sits at column 5 on row 3.
     */
    private static final double[] addrbookSfColumnWeights = {0.0, 0.0, 0.0, 10.0, 0.0, 0.0, 0.0};
    private static final int[] addrbookSfRowHeights     = {10,  10,  10, 10};
    private static final double[] addrbookSfRowWeights   = {0.0, 0.0, 0.0, 0.0};
    private static final int addrbookGridCoord[][] = {{1,0,1},{3,0,3},{3,1,3},{3,2,3},{3,3,1},{5,3,1}};
    
    /**
     * Any use value other than ADDRBOOK or COMPOSE gets the persona layout. The listeners read the
     * checkbox fields, so they act on the boxes from the most recent call.
     */
    public Panel displaySentFolder( Frame parentFrame, MailerFrame mf, int use)
    {
        parent = parentFrame;
        parentMf = mf;
        
        FontManager fm =  FontManager.getInstance();
        dialog  = fm.getFont(2);
        
        Panel panel = new Panel();
        
        GridBagLayout grid = new GridBagLayout();
        grid.rowHeights     = personaSfRowHeights;
        grid.columnWidths   = personaSfColumnWidths;
        grid.rowWeights     = personaSfRowWeights;
        grid.columnWeights  = personaSfColumnWeights;
        int[][] tempGridCoord = personaGridCoord;
        if ( use == ADDRBOOK ) {
        	tempGridCoord = addrbookGridCoord;
        	grid.rowHeights = addrbookSfRowHeights;
        	grid.rowWeights = addrbookSfRowWeights;
        	grid.columnWidths = addrbookSfColumnWidths;
        	grid.columnWeights = addrbookSfColumnWeights;
        }
        if ( use == COMPOSE ){
        	 tempGridCoord = composeGridCoord;
        	 grid.rowHeights     = composeSfRowHeights;
             grid.rowWeights     = composeSfRowWeights;
             grid.columnWidths   = composeSfColumnWidths;
             grid.columnWeights  = composeSfColumnWeights;
        } 
        
        GridBagConstraints con = new GridBagConstraints();
        
        PBMLabel2 label = new PBMLabel2(rm.getString("sent.folder"), (use == PERSONA) ? Label.LEFT : Label.RIGHT );
        // The compose panel keeps the label's default font; only the persona panel colours it
        // blue.
        if ( use != COMPOSE ) label.setFont(dialog);
        if ( use == PERSONA ) label.setForeground(Color.blue);
        panel.add( label );
        jstreet.reset(con);
        con.gridx = tempGridCoord[0][0];
        con.gridy = tempGridCoord[0][1];
        con.gridwidth = tempGridCoord[0][2];
        con.fill = GridBagConstraints.HORIZONTAL;
        grid.setConstraints(label, con);
        
        // Use Checkboxes to implement radio buttons
        if (!permitNullSentFolder) {
        	checkGroup = new CheckboxGroup();
        } else {
        	checkGroup = null;
        }
        // A fresh constraints object is used so that the checkboxes do not inherit the label's
        // horizontal fill.
        con = new GridBagConstraints();
        con.anchor = GridBagConstraints.WEST;
        // Each box starts ticked only if the current flag matches it.
        fileNone = new Checkbox(rm.getString("do.not.file.msgs"), checkGroup, isDoNotFile());
        panel.add(fileNone);
        con.gridx = tempGridCoord[1][0];
        con.gridy = tempGridCoord[1][1];
        con.gridwidth = tempGridCoord[1][2];
        grid.setConstraints(fileNone, con);
        fileNone.addItemListener(new ItemListener() {
            public void itemStateChanged( ItemEvent evt)
            {
            	sentFolderChanged = true;
            	isInherited = false;
                // For example, with empty choices allowed and only this box ticked, unticking it
                // leaves all three off. The texts are then cleared and the flag goes blank. In any
                // other case the box is ticked again, because a mode must stay selected.
                if ( fileNone.getState()  ) setDoNotFile ();
                else if (permitNullSentFolder && !fileNone.getState() && !fileMonth.getState() && !fileHere.getState() ) { 
                	fileFolder.setText("");
                    annotatedFolder.setText("");
                    sentFolderFlag = NOFLAG;
                } else { /* can't set state to False: a Folder MUST be set */
                	fileNone.setState(true);
                }
            }
        });

        fileMonth    = new Checkbox(rm.getString("file.to.month.folder"), checkGroup, isFileByMonth());
        panel.add(fileMonth);
        con.gridx = tempGridCoord[2][0];
        con.gridy = tempGridCoord[2][1];
        con.gridwidth = tempGridCoord[2][2];
        grid.setConstraints(fileMonth, con);
        fileMonth.addItemListener(new ItemListener() {
            public void itemStateChanged( ItemEvent evt) {
            	sentFolderChanged = true;
            	isInherited = false;
                // Same rule as for fileNone: unticking is only accepted when it leaves all three
                // boxes off and empty choices are allowed.
                if (fileMonth.getState()  ) setFileByMonth();
                else if (permitNullSentFolder && !fileNone.getState() && !fileMonth.getState() && !fileHere.getState() ) { 
                	fileFolder.setText("");
                    annotatedFolder.setText("");
                    sentFolderFlag = NOFLAG; 
                }
                else { /* can't set state to False: a Folder MUST be set */
                    fileMonth.setState(true);
                }
            }
        });

        fileHere = new Checkbox(rm.getString("file.here"), checkGroup, isFileToFolder());
        panel.add(fileHere);
        con.gridx = tempGridCoord[3][0];
        con.gridy = tempGridCoord[3][1];
        con.gridwidth = tempGridCoord[3][2];
        grid.setConstraints(fileHere, con);
        fileHere.addItemListener( new ItemListener() {
        	public void itemStateChanged ( ItemEvent evt) {
        		sentFolderChanged = true;
            	isInherited = false;
                if ( fileHere.getState())  { 
                	// The default folder is stored relative to the system directory when it lies
                	// under it, compared case-insensitively. With system directory C:\js\ and
                	// folder C:\js\X\Sent, the text X\Sent goes to setSentText, and fixupPath then
                	// resolves it.
                	String folder = jstreet.getInstance().getDefFileFolder();
                	String sysDir = jstreet.getInstance().getSystemDir();
                	if ( folder.toLowerCase().startsWith(sysDir.toLowerCase()))
                		setSentText(folder.substring(sysDir.length()));
                	else setSentText(folder);
                }
                else if (permitNullSentFolder && !fileNone.getState() && !fileMonth.getState() && !fileHere.getState() ) { 
                    // The flag here is the folder flag, so setSentText("") turns it blank.
                    setSentText("");
                 } else {/* can't set state to False: a Folder MUST be set */
                  fileHere.setState( true );
                 }
             }
        });

        panel.add(fileFolder);
        jstreet.reset(con);
        con.gridx = tempGridCoord[4][0];
        con.gridy = tempGridCoord[4][1];
        con.gridwidth = tempGridCoord[4][2];
        con.fill = GridBagConstraints.HORIZONTAL;
        grid.setConstraints(fileFolder, con);
        
        selectFolder = new Button (rm.getString("select"));
        selectFolder.addActionListener(new ActionListener() {
            public void actionPerformed ( ActionEvent evt ) {
            	sentFolderChanged = true;
            	isInherited = false;
                // The dialog returns a folder item. The outbox is refused; any other folder is
                // stored relative to the system directory when it lies under it, as for fileHere.
                SelectFolder selectfolder = SelectFolder.getInstance( parentMf, null, false, false);
                selectfolder.show();
                if ( selectfolder.isOK() ) {
                    FolderItem folder = selectfolder.getSelectedFolder();
                    if (!folder.isOutbox() ) {
                    	String sysDir = jstreet.getInstance().getSystemDir();
                    	if ( folder.getPath().getAbsolutePath().toLowerCase().startsWith(sysDir.toLowerCase()))
                    		setSentText(folder.getPath().getAbsolutePath().substring(sysDir.length()));
                    	else
                    		setSentText(folder.getPath().getAbsolutePath());
                    	if (log.isDebugEnabled())log.debug( " selectFolder sets folder to " + getSentText() ) ;
                        sentFolderChanged = true;
                        isInherited = false;
                    	setChecks(false, false, true);   
                    } else {
                        new OKDialog( parent, rm.getString("outbox.not.permitted") );
                    }
                }
                // Runs whether the dialog was confirmed or cancelled, and gives focus back to the
                // owning window.
                parent.toFront();
                parent.requestFocus();
            }
        });

        panel.add(selectFolder);
        jstreet.reset(con);
        con.gridx = tempGridCoord[5][0];
        con.gridy = tempGridCoord[5][1];
        con.gridwidth = tempGridCoord[5][2];
        con.fill = GridBagConstraints.HORIZONTAL;
        grid.setConstraints(selectFolder, con);

        // The constraints were registered on the layout with setConstraints, so they apply once it
        // is installed here.
        panel.setLayout(grid);
        return panel;
    }

    /**
     * Sets the sent folder from the persona and the address book entry of the
     * recipient, unless the user has already changed it.
     * @param persona
     * @param addr
     * @param mf
     */

    public void resolveSentFolder(Persona persona, EMailAddress addr, MailerFrame mf) {
    	if (log.isDebugEnabled())log.debug( "resolveSentFolder:" );
    	// A choice the user made in the panel always takes priority over inherited values.
    	if ( this.isSentFolderChanged()) return;
    	// With no recipient, the choice is reset to blank and is not marked as inherited.
    	if ( addr == null || addr.getAddress().length() == 0) {
    		if (log.isDebugEnabled())log.debug( " ... SentFolder is cleared " );
    		this.isInherited = false;
    		this.clear();
    		return;
    	} 
        String folder = null;
        
        if (log.isDebugEnabled())log.debug( " ... persona is " + (persona != null ? persona.getName() : null));
        if (log.isDebugEnabled())log.debug( " ... email address is " + addr);
        this.isInherited = true;
        // Without a persona, the default persona of the current account is used; if there is still
        // none, folder stays null.
        if (persona == null) persona = Persona.getDefaultPersona(AccountSettings.getCurrentInstance());
        if (persona != null) {
            folder = persona.getFolder();
            if (log.isDebugEnabled())log.debug( " ... persona folder is '" + folder + "'.");
        }
        // mf must not be null; its addrbook field is read directly.
        if (log.isDebugEnabled())log.debug( " ... address book is " + (mf.addrbook != null ? mf.addrbook.getName() : null) + " to length = " + addr.toString().length());
        /* Is there a relevant address book */
        if (mf.addrbook != null ) {
        	Address a = AddrBook.resolveAddress(addr);
        	if (log.isDebugEnabled())log.debug( " ... resolved addr = " + a);
        	// A non-empty folder on the address book entry overrides the persona's folder. For
        	// example, a persona folder of <Month> and an entry folder of Clients yields Clients.
        	if (a != null && a.folder != null && a.folder.length() > 0) {
        		if (log.isDebugEnabled())log.debug( " ... resolved addr = " + a.email + ", " 
        				+ a.getFullnameText()+ ", " + a.getOrgText());
        		folder = a.folder;   
                if (log.isDebugEnabled())log.debug( " ... address book folder is '" + folder + "'.");
        	}
        }
    	// A null folder becomes "", which keeps any existing do-not-file or by-month flag.
    	this.setEncodedSentText(folder);
    	if (log.isDebugEnabled())log.debug( "resolveSentFolder()  Final folder is " + getEncodedSentText());
    }

    /*
     * Change slashes to the platform file separator. A windows drive path,
     * an absolute pathname or one beginning with /MailData is kept; a path
     * beginning with MailData gets a leading separator; any other path is
     * placed under /MailData/<account>.
     */
    
    public static String fixupPath( String fname ) {
    	if (log.isDebugEnabled())log.debug ( "FixupPath: starts out as " + fname);
    	// Empty input is returned unchanged. Null input would throw at length().
    	if ( fname.length() == 0 ) {
    		if (log.isDebugEnabled())log.debug ( "FixupPath:  zero length path not changed");
    		return fname;
    	}
    	// Separators are normalised to the platform's own: backslashes become '/' on Unix, and '/'
    	// becomes a backslash on Windows, so "a/b" turns into "a\b".
    	if ( File.separatorChar != '\\' ) fname = fname.replace('\\', File.separatorChar);
        else fname = fname.replace('/', File.separatorChar);
        // A drive path is kept as it is, whatever the platform's File says about it.
        if ( fname.indexOf(':') == 1 ) {  // Shortest windows pathname: a:\b
        	if (log.isDebugEnabled())log.debug ( "FixupPath:  Found windows absolute path:" + fname);
        	return fname;
        }
    	String fname_lc = fname.toLowerCase();
        File f = new File( fname );
        if ( f.isAbsolute() || 
            fname_lc.startsWith( File.separator + jstreet.MAILDATA.toLowerCase())) {
        	if (log.isDebugEnabled())log.debug ( "FixupPath:  Found absolute path or /MailData in: " + fname);
        	return fname;
        } else if ( fname_lc.indexOf(jstreet.MAILDATA.toLowerCase()) == 0) {
        	if (log.isDebugEnabled())log.debug ( "FixupPath:  Found MailData,  leading file separator added:" 
        			+ File.separator + fname);
        	return File.separator + fname;
        } else {
        	// Any other relative name, for example Sent, becomes separator + MAILDATA + separator
        	// + account + separator + Sent, using MAILDATA's own case.
        	fname = File.separator + jstreet.MAILDATA + File.separator 
            	+ jstreet.getInstance().getAccount() + File.separator + fname;
        	if (log.isDebugEnabled())log.debug ( "FixupPath: final results are " + fname);
        	return fname;
        }
    }

}
