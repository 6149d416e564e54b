package dalviro.mailer;

import java.awt.AWTEvent;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.io.File;

import org.dratedor.MailerFrame;
import org.dratedor.dialogs.OKDialog;
import org.dratedor.dialogs.PersistentDialog;
import org.dratedor.dialogs.YesNoDialog;
import org.dratedor.gui.BevelPanel;
import org.dratedor.gui.Gui;
import org.dratedor.gui.PBMDialog;
import org.dratedor.gui.PBMTextField;
import org.dratedor.util.AccountSettings;
import org.dratedor.util.ResourceManager;
import org.dratedor.util.SystemSettings;

/**
 * This class provides us with a GUI to allow the end user to specify a file
 * and host to download that file from. The file may be downloaded by means of
 * FTP, HTTP or HTTPS.
 */
public class InternetDownload extends PBMDialog implements KeyListener, ActionListener
{
    private static final ResourceManager rm = ResourceManager.current();
    /** Define FTP */
    static final int FTP              =   1;

    /** Define HTTP */
    static final int HTTP             =   2;

    /** Define HTTPS */
    static final int HTTPS            =   3;

    private int ftpPort;

    /** TCP port for HTTP connection */
    private int httpPort;

    /** Connection timeout used when performing FTP or HTTP operations */
    private int connectTime;

    /** Idle time allowed on an FTP or HTTP connection */
    private int idleTime;

    /** The mailer frame this dialog belongs to */
    private MailerFrame   Jstreet;
    private Frame      frameParent;
    private AccountSettings         profile;
    private Button            okButton;
    private Button            cancelButton;
    private Button            optionsButton;
    private Button            findButton;
    private boolean           ret_code;
    private Label             textLabel;
    private PBMTextField      serverField;
    private PBMTextField      hostfileField;
    private PBMTextField      localfileField;
    private PBMTextField      useridField;
    private PBMTextField      passwordField;
    private CheckboxGroup     checkGroup;
    private DownloadFile      download;
    private Checkbox          checkFtp;
    private Checkbox          checkHttp;
    private Checkbox          checkHttps;
    private Checkbox          rememberPassword;
    private String            origUrl;
    private boolean           isHttps;    //  true if trying https
    private String            downloadDir;
    private boolean           closeWhenDone;
    private boolean           keyPressed;

    public InternetDownload(MailerFrame jstreet, Frame parent)
    {
        // The dialog is created non-modal, so the caller continues while the download runs.
        super(parent, false);
        frameParent = parent;
        Jstreet = jstreet;
        setTitle(rm.getString("download.ifile"));

        //  Set defaults to initialize defaults just in case the
        //  stored settings result in no values
        ftpPort = 21;
        httpPort = 80;
        connectTime = 60;
        idleTime = 30;

        profile = AccountSettings.getCurrentInstance();
        setupDialog();
        readProfile();
    }

    /**
     * This constructor provides for an object to assign a url to the
     * object's controls directly.
     *
     * @param jstreet the mailer frame
     * @param parent the parent frame
     * @param urlToDownload the URL string to use for the configuration
     * of the <CODE>InternetDownload</CODE> objects' controls
     */
    public InternetDownload(MailerFrame jstreet, Frame parent, String urlToDownload)
    {
        this(jstreet, parent, urlToDownload, null);
    }

    /**
     * This constructor provides for an object to assign a url to the
     * object's controls directly.
     *
     * @param jstreet the mailer frame
     * @param parent the parent frame
     * @param urlToDownload the URL string to use for the configuration
     * of the <CODE>InternetDownload</CODE> objects' controls
     * @param destination the local file name to download to. If null,
     * the default download directory plus the name of the remote file
     * is used.
     */
    public InternetDownload(MailerFrame jstreet, Frame parent,
                String urlToDownload, String destination)
    {
        this(jstreet, parent);
        frameParent = parent;
        origUrl = urlToDownload;
        int i = urlToDownload.indexOf('/', 8);  //  8 = http( s)://
        if (i < 0) i = urlToDownload.length();
        serverField.setText(urlToDownload.substring(0, i));
        hostfileField.setText(urlToDownload.substring(i));

        // The HTTPS default port is set before the URL is checked for a port, so an explicit port
        // in the URL still overrides 443.
        if (urlToDownload.toLowerCase().startsWith("https")) {
            httpPort = 443;
            isHttps = true;
            checkHttp.setState(false);
            checkHttps.setState(true);
        }
        else {
            checkHttp.setState(true);
            checkHttps.setState(false);
        }

        //  See if the URL has a port number, if not use
        //  default values
        int colon = urlToDownload.indexOf(':', 7);
        if (colon > 0 && colon < i) {
            String port = urlToDownload.substring(colon + 1, i);
            // A port text that is not a number leaves the default, 80 or 443, in place.
            try {
                httpPort = Integer.parseInt(port);
            }
            catch (NumberFormatException e) {
                //  No HTTP port number passed, default port already set
            }
        }

        //  If the caller provided a destination file name, use it.  If not
        //  use the default folder or select one based on the name of the
        //  file being downloaded.
        if (destination != null) {
            localfileField.setText(destination);
        }
        else {
            // The first non-empty choice wins: the download folder, then the stored
            // "DownloadFolder" directory, then "FindFileDir".
            downloadDir = profile.getDownloadFolder();
            if (downloadDir == null || downloadDir.length() == 0) {
                downloadDir = profile.getDirectory("DownloadFolder");
                    if (downloadDir == null || downloadDir.length() == 0)
                        downloadDir = profile.getDirectory("FindFileDir");
            }
            // A separator is appended only when the folder has more than one character and does
            // not already end in one. A null or empty folder gets none.
            if (downloadDir != null && downloadDir.length() > 1 &&
                downloadDir.endsWith("/") == false && downloadDir.endsWith("\\") == false)
                downloadDir += "/";
            String localFile = hostfileField.getText();
            // The local name is the part after the last '/' or, if there is none, after the last
            // '\'. With neither, indx is -1 and the whole host file text is used.
            int indx = localFile.lastIndexOf('/');
            if (indx == -1)
                indx = localFile.lastIndexOf('\\');
            localfileField.setText((downloadDir != null ? downloadDir : "") + localFile.substring(indx + 1));
        }
    }

    public void setCloseWhenDone(boolean closeIt)
    {
        closeWhenDone = closeIt;
    }

    /**
    *   Port and timeout accessors; the setters ignore values that are not positive
    */
    public int getFtpPort()
    {
        return ftpPort;
    }

    public void setFtpPort(int val)
    {
        if (val > 0)
            ftpPort = val;
    }

    public int getHttpPort()
    {
        return httpPort;
    }

    public void setHttpPort(int val)
    {
        if (val > 0)
            httpPort = val;
    }

    public int getConnectTime()
    {
        return connectTime;
    }

    public void setConnectTime(int val)
    {
        if (val > 0)
            connectTime = val;
    }

    public int getIdleTime()
    {
        return idleTime;
    }

    public void setIdleTime(int val)
    {
        if (val > 0)
            idleTime = val;
    }

    public void setupDialog()
    {
        GridBagLayout grid = new GridBagLayout();
        // There are 20 rows and 11 columns. Row 15 and column 6 carry the only nonzero weights, so
        // they absorb any extra space when the dialog is resized.
        int rowHeights[] = {5, 20, 5, 20, 5, 20, 10,  5, 20, 5, 20, 5, 20, 5,  5, 20, 5, 5, 20, 5};
        int colWidths[] =  {5, 100,5, 5, 100,10, 150, 5, 80, 40,5};
        double rowWeights[] =    {0,0,0, 0,  0,  0,  0,  0,  0, 0, 0, 0, 0, 0, 0,  10, 0, 0,  0,  0};
        double colWeights[] =    {0,0,0, 0,  0,  0,  10, 0,  0, 0, 0};
        grid.rowHeights = rowHeights;
        grid.columnWidths = colWidths;
        grid.rowWeights = rowWeights;
        grid.columnWeights = colWeights;

        GridBagConstraints con  = new GridBagConstraints();
        // con2 is never reset and keeps its WEST anchor, so the three protocol radio buttons line
        // up on their left edges.
        GridBagConstraints con2 = new GridBagConstraints();
        con2.anchor = GridBagConstraints.WEST;

        //  Host name label and field
        Label label = new Label(rm.getString("host.name"), Label.RIGHT);
        this.add(label);
        jstreet.reset(con);
        con.gridx = 1;
        con.gridy = 1;
        grid.setConstraints(label, con);
        serverField = new PBMTextField();
        this.add(serverField);
        jstreet.reset(con);
        con.gridx = 4;
        con.gridy = 1;
        con.gridwidth = 6;
        grid.setConstraints(serverField, con);

        //  Host file label and field
        label = new Label(rm.getString("host.file"), Label.RIGHT);
        this.add(label);
        jstreet.reset(con);
        con.gridx = 1;
        con.gridy = 3;
        grid.setConstraints(label, con);
        hostfileField = new PBMTextField();
        this.add(hostfileField);
        jstreet.reset(con);
        con.gridx = 4;
        con.gridy = 3;
        con.gridwidth = 6;
        grid.setConstraints(hostfileField, con);

        //  Local file label and field
        label = new Label(rm.getString("local.file"), Label.RIGHT);
        this.add(label);
        jstreet.reset(con);
        con.gridx = 1;
        con.gridy = 5;
        grid.setConstraints(label, con);
        localfileField = new PBMTextField();
        this.add(localfileField);
        jstreet.reset(con);
        con.gridx = 4;
        con.gridy = 5;
        con.gridwidth = 5;
        grid.setConstraints(localfileField, con);
        findButton = new Button(rm.getString("find"));
        findButton.addActionListener(this);
	findButton.addKeyListener(this);
        this.add(findButton);
        jstreet.reset(con);
        con.gridx = 9;
        con.gridy = 5;
        grid.setConstraints(findButton, con);

        //  Protocol label and radio buttons
        label = new Label(rm.getString("protocol"));
        this.add(label);
        jstreet.reset(con);
        con.gridx = 1;
        con.gridy = 8;
        grid.setConstraints(label, con);

        checkGroup = new CheckboxGroup();

        checkFtp = new Checkbox(rm.getString("ftp"), checkGroup, false);
        this.add(checkFtp);
        con2.gridx = 1;
        con2.gridy = 10;
        grid.setConstraints(checkFtp, con2);

        checkHttp = new Checkbox(rm.getString("http"), checkGroup, true);
        this.add(checkHttp);
        con2.gridx = 1;
        con2.gridy = 12;
        grid.setConstraints(checkHttp, con2);

        checkHttps = new Checkbox(rm.getString("https"), checkGroup, false);
        this.add(checkHttps);
        con2.gridx = 1;
        con2.gridy = 14;
        grid.setConstraints(checkHttps, con2);

        //  FTP security label and checkboxes (has sub groups of components)
        BevelPanel  frame = new BevelPanel(false, 2);
        this.add(frame);
        jstreet.reset(con);
        con.gridx = 0;
        con.gridy = 7;
        con.gridwidth = 3;
        con.gridheight = 9;
        grid.setConstraints(frame, con);

        label = new Label(rm.getString("ftp.security"));
        this.add(label);
        jstreet.reset(con);
        con.gridx = 4;
        con.gridy = 8;
        grid.setConstraints(label, con);
        rememberPassword = new Checkbox(rm.getString("remember.pwd"));
        this.add(rememberPassword);
        jstreet.reset(con);
        con.gridx = 6;
        con.gridy = 8;
        con.gridwidth = 3;
        grid.setConstraints(rememberPassword, con);

        //  Userid label and field
        label = new Label(rm.getString("userid"), Label.RIGHT);
        this.add(label);
        jstreet.reset(con);
        con.gridx = 4;
        con.gridy = 10;
        grid.setConstraints(label, con);
        useridField = new PBMTextField();
        this.add(useridField);
        jstreet.reset(con);
        con.gridx = 6;
        con.gridy = 10;
        grid.setConstraints(useridField, con);

        //  Password label and field
        label = new Label(rm.getString("password"), Label.RIGHT);
        this.add(label);
        jstreet.reset(con);
        con.gridx = 4;
        con.gridy = 12;
        grid.setConstraints(label, con);
        passwordField = new PBMTextField();
        passwordField.setEchoChar('*');
        this.add(passwordField);
        jstreet.reset(con);
        con.gridx = 6;
        con.gridy = 12;
        grid.setConstraints(passwordField, con);

        //  A label is used to update the status of the transfer
        frame = new BevelPanel(false, 2);
        this.add(frame);
        jstreet.reset(con);
        con.gridx = 3;
        con.gridy = 7;
        con.gridwidth = 7;
        con.gridheight = 7;
        grid.setConstraints(frame, con);

        textLabel = new Label("");
        this.add(textLabel);
        jstreet.reset(con);
        con.gridx = 4;
        con.gridy = 15;
        con.gridwidth = 6;
        grid.setConstraints(textLabel, con);

        //  Buttons OK, CANCEL and OPTIONS (has subgroup of components)
        frame = new BevelPanel(false, 2);
        this.add(frame);
        jstreet.reset(con);
        con.gridx = 0;
        con.gridy = 14;
        con.gridwidth = 10;
        con.gridheight = 3;
        grid.setConstraints(frame, con);

        //  Allocate the buttons
        okButton = new Button(rm.getString("ok"));
        okButton.addActionListener(this);
	okButton.addKeyListener(this);
        this.add(okButton);
        jstreet.reset(con);
        con.gridx = 1;
        con.gridy = 18;
        grid.setConstraints(okButton, con);

        cancelButton = new Button(rm.getString("cancel"));
        cancelButton.addActionListener(this);
	cancelButton.addKeyListener(this);
        this.add(cancelButton);
        jstreet.reset(con);
        con.gridx = 4;
        con.gridy = 18;
        grid.setConstraints(cancelButton, con);

        optionsButton = new Button(rm.getString("options"));
        optionsButton.addActionListener(this);
	optionsButton.addKeyListener(this);
        this.add(optionsButton);
        jstreet.reset(con);
        con.gridx = 8;
        con.gridy = 18;
        grid.setConstraints(optionsButton, con);

        //  Finish the set up of the dialog
        setLayout(grid);
        pack();
        // A saved position is restored if one exists. Otherwise the dialog is centred on the
        // parent frame.
        if (!SystemSettings.getInstance().restoreInternetDownloadPosition(this))
        {
            Gui.centerDialog(this, frameParent);
        }
	// Window events must be enabled for processWindowEvent to see WINDOW_CLOSING.
	enableEvents(AWTEvent.WINDOW_EVENT_MASK);
    }

    //  Releasing Enter on a button fires the OK action, or the cancel action
    //  when the cancel button has the focus.
    public void keyPressed(KeyEvent e)
    {
	keyPressed = true;
    }

    public void keyReleased(KeyEvent e)
    {
	// The keyPressed flag makes a release act only when the matching press also reached one of
	// these buttons. An Enter pressed elsewhere and released here does nothing. Every key other
	// than cancel's Enter is routed to the OK action, including Enter on the Options and Find
	// buttons.
	if (keyPressed && e.getKeyCode() == KeyEvent.VK_ENTER)
	{
	    Object evt = okButton;
	    if (e.getSource() == cancelButton)
		evt = cancelButton;
	    ActionEvent ae = new ActionEvent(evt, ActionEvent.ACTION_PERFORMED, "");
	    actionPerformed(ae);
	}
	keyPressed = false;
    }

    public void keyTyped(KeyEvent e)
    {}

    /**
     * This is false both before any download and after completed() clears the download object.
     */
    public boolean isDownloadRunning()
    {
        if (download != null) return download.isRunning();
        return false;
    }

    public void doDownload()
    {
        //  Disable the dialog and allocate the download object
        enableDialog(false);
        // A new DownloadFile is created for each attempt, and this dialog is passed to it.
        download = new DownloadFile(frameParent, this);
        String host = serverField.getText().trim();
        //  DownloadFile fetches HTTP(S) files by address, so a bare host name gets the
        //  scheme of the chosen protocol.
        if (checkFtp.getState() == false && host.indexOf("://") < 0)
            host = (checkHttps.getState() ? "https://" : "http://") + host;
        download.setHost(host);
        download.setHostFile(hostfileField.getText().trim());
        download.setLocalFile(localfileField.getText().trim());
        download.setConnectTime(connectTime);
        download.setIdleTime(idleTime);
        download.setFtpPort(ftpPort);
        download.setHttpPort(httpPort);
        download.setTextLabel(textLabel);

        //  Set FTP protocol, if required
        if (checkFtp.getState() == true) {
            download.setFtp();
            download.setFtpUserid(useridField.getText().trim());
            download.setFtpPassword(passwordField.getText().trim());
        }
        else
            download.setHttp();

        //  Fire off the download thread
        download.start();
    }

    public void actionPerformed(ActionEvent e)
    {
        //  OK button either starts the download or if the download is complete
        //  that button becomes the CLOSE button for this dialog
        if (e.getSource() == okButton) {
            // The OK button's label doubles as state. Once it reads "close", pressing it closes
            // the dialog instead of starting another download.
            if (okButton.getLabel().equals(rm.getString("close")) == true)
                closeDialog();
            else if (checkFields() == true)
                doDownload();
        }
        else
        //  Pressing the cancel button before the download has finished will terminate
        //  the download
        if (e.getSource() == cancelButton) {
            // While a download runs, Cancel only asks whether to halt it and leaves the dialog
            // open. When nothing is running, it closes the dialog.
            if (download != null && download.isRunning() == true) {
                YesNoDialog msg = new YesNoDialog(frameParent, rm.getString("halt.file.download"));
                if (msg.isYes() == true)
                    download.halt();
            }
            else
                closeDialog();
        }
        else
        //  OPTIONS button shows all download configurable properties in the form
        if (e.getSource() == optionsButton) {
            InternetFileOptions options = new InternetFileOptions(Jstreet, frameParent, this);
            options.show();
        }
        else
        if (e.getSource() == findButton) {
            // The chosen path replaces the local file field only when the save dialog returns a
            // file.
            File tfile = PersistentDialog.saveDialog(downloadDir, frameParent, rm.getString("download.ifile"),
                    new File(localfileField.getText().trim()));
            if (tfile != null) {
                localfileField.setText(tfile.getAbsolutePath());
            }
        }
    }

    public void completed()
    {
        enableDialog(true);
        // Clearing the download makes isDownloadRunning false, so a later Cancel closes the dialog
        // instead of asking to halt.
        download = null;
        if (closeWhenDone)
            closeDialog();
        else
            okButton.setLabel(rm.getString("close"));
    }

    //  Closing the window saves the settings and disposes the dialog
    public void processWindowEvent(WindowEvent evt)
    {
        // Closing the window goes through closeDialog, so the position and profile are saved here
        // just as they are for the buttons.
        if (evt.getID() == WindowEvent.WINDOW_CLOSING)
            closeDialog();
        else
            super.processWindowEvent(evt);
    }

    public void closeDialog()
    {
        SystemSettings.getInstance().storeInternetDownloadPosition(this);
        saveProfile();
        dispose();
    }

    public void saveProfile()
    {
        // Only FTP or HTTP is stored, so an HTTPS choice is saved as HTTP.
        profile.setDownloadProtocol(checkFtp.getState() ? FTP : HTTP);
        profile.setDownloadUserid(useridField.getText().trim());
        String password = passwordField.getText().trim();
        // When remember-password is off, an empty password is stored, so a previously saved one is
        // overwritten.
        if (rememberPassword.getState() == false)
            password = "";
        profile.setDownloadPassword(password);
        profile.setDownloadRememberPassword(rememberPassword.getState());
        profile.setDownloadFtpPort(ftpPort);
        profile.setDownloadHttpPort(httpPort);
        profile.setDownloadConnectTime(connectTime);
        profile.setDownloadIdleTime(idleTime);
        profile.save();
    }

    public void readProfile()
    {
        // This initial value is always replaced by the stored protocol before it is used.
        int protocol = InternetDownload.FTP;
        rememberPassword.setState(profile.getDownloadRememberPassword());
        useridField.setText(profile.getDownloadUserid());
        // The password is loaded only when remember-password was stored as on.
        if (rememberPassword.getState() == true)
            passwordField.setText(profile.getDownloadPassword());

        //  Read the port and timeout settings
        ftpPort = profile.getDownloadFtpPort();
        // These stored values replace the constructor defaults directly and do not pass through
        // the positive-only setters.
        httpPort = profile.getDownloadHttpPort();
        connectTime = profile.getDownloadConnectTime();
        idleTime = profile.getDownloadIdleTime();

        //  And set protocol to what the user last used
        protocol = profile.getDownloadProtocol();
        // Any stored protocol other than FTP selects HTTP.
        if (protocol == FTP)
            checkFtp.setState(true);
        else {
            checkHttp.setState(true);
            checkHttps.setState(false);
        }
    }

    public boolean checkFields()
    {
        boolean ret_code = true;

        //  Hostfile MUST have something in it
        if (hostfileField.getText().trim().length() == 0) {
            new OKDialog(frameParent, rm.getString("enter.host.file"));
            hostfileField.requestFocus();
            ret_code = false;
        }

        //  See if the hostfile begins with one of the protocol names, if it does,
        //  make sure the correct protocol radiobutton is chosen
        else {
            // The host file text is lowercased before it is compared with the protocol names from
            // the resource bundle.
            String text = hostfileField.getText().trim().toLowerCase();
            if (text.startsWith(rm.getString("ftp"))) {
                checkFtp.setState(true);
                checkHttp.setState(false);
                checkHttps.setState(false);
            }
            else
            if (text.startsWith(rm.getString("http"))) {
                checkFtp.setState(false);
                checkHttp.setState(true);
                checkHttps.setState(false);
            }
            else
            if (text.startsWith(rm.getString("https"))) {
                checkFtp.setState(false);
                checkHttp.setState(false);
                checkHttps.setState(true);
            }
        }

        //  Local file MUST have something in it or a name must be built
        if (ret_code) {
            // An empty local file is filled with just the remote file name, with no folder
            // prepended.
            if (localfileField.getText().trim().length() == 0)
                localfileField.setText(buildLocalFileName());
            // The field is checked again because the built name is empty when the host file ends
            // in a separator.
            if (localfileField.getText().trim().length() == 0) {
                new OKDialog(frameParent, rm.getString("enter.local.file"));
                localfileField.requestFocus();
                ret_code = false;
            }
        }

        //  If FTP is chosen, a userid must be present
        if (ret_code && checkFtp.getState() == true &&
                    useridField.getText().trim().length() == 0) {
            new OKDialog(frameParent, rm.getString("enter.ftp.id"));
            useridField.requestFocus();
            ret_code = false;
        }
        return ret_code;
    }

    //  This method builds a name of a file to be downloaded taking the string
    //  of everything after the last '/' to be the name or if no '/', everything
    //  after the last '\' is the name.
    private String buildLocalFileName()
    {
        // For "/pub/x.tar" the result is "x.tar". For "dir\y.txt" the result is "y.txt". For "z"
        // the whole text is returned.
        String text = hostfileField.getText();
        int spot = text.lastIndexOf('/');
        if (spot < 0) spot = text.lastIndexOf('\\');
        if (spot >= 0) text = text.substring(spot + 1);
        return text;
    }

    //  This method enables or disables the dialog's controls
    public void enableDialog(boolean val)
    {
        // The server field and the Cancel button are left enabled, so Cancel can still halt a
        // running download.
        okButton.setEnabled(val);
        optionsButton.setEnabled(val);
        findButton.setEnabled(val);
        hostfileField.setEnabled(val);
        localfileField.setEnabled(val);
        useridField.setEnabled(val);
        passwordField.setEnabled(val);
        checkFtp.setEnabled(val);
        checkHttp.setEnabled(val);
        checkHttps.setEnabled(val);
        rememberPassword.setEnabled(val);
    }
}
