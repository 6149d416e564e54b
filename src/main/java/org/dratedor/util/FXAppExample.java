/*
 * Shows a JavaFX window built from an FXML view, or a bare WebView if that view fails to load,
 * while polling an update page in the background. A daemon thread started at the end of start()
 * wakes every two seconds and, once the check interval has passed since the last successful check,
 * has the FX thread load the page in the WebEngine and open a small dialog. A load-state listener
 * reads the version text from the loaded document and stamps lastSuccessfulCheck. stop() ends the
 * polling loop.
 */
package org.dratedor.util;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Group;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.text.Text;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebErrorEvent;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.apache.log4j.Hierarchy;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.spi.DefaultRepositorySelector;
import org.apache.log4j.spi.RootLogger;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public final class FXAppExample
    extends Application
    implements Runnable, Initializable
{
    /**
     * Update page address, taken from the dratedor.fxupdate.url system property when set,
     * otherwise a built-in default.
     */
    public final String PBM_UPDATE_URL =
        System.getProperty("dratedor.fxupdate.url", "http://updates.example/pbmbuildnumber2.txt");
    private final long SLEEP_TIME = 2000L;
    /**
     * A checkInterval of -1 turns update checks off in run().
     */
    private final long NEVER = -1;
    /**
     * Intervals in milliseconds: 1000*60*5 = 300,000 (five minutes), times 12 is an hour, times 24
     * a day, and a month is counted as 30 days.
     */
    private final long EVERY_5 = 1000 * 60 * 5;
    private final long EVERY_HOUR = EVERY_5 * 12;
    private final long EVERY_DAY = EVERY_HOUR * 24;
    private final long EVERY_WEEK = EVERY_DAY * 7;
    private final long EVERY_MONTH = EVERY_DAY * 30;

    /**
     * This is used to output the text to indicate the version of PBM currently
     * running on the user's system.
     */
    @FXML
    private Text currentVersionText;

    /**
     * Causes the checking thread to keep running.
     */
    private volatile boolean keepRunning;

    /**
     * This contains the version that we see when looking at the web page.
     */
    private String latestVersionString;

    /**
     * Current version running on the system.
     */
    private String currentVersion = Version.getBuildNumber() + Version.getSub();

    /**
     * Zero until the first successful load, so the first check runs on the first pass through
     * run(); volatile because the FX thread writes it and the check thread reads it.
     */
    private volatile long lastSuccessfulCheck;

    private Thread checkThread;

    @FXML
    private Text actiontarget;

    private WebEngine engine;

    private long checkInterval = EVERY_5;

    /**
     * Kept so showDialog() can tell whether its earlier dialog is still open.
     */
    private Stage updateDialog;

    @FXML
    protected void handleSubmitButtonActionJava( ActionEvent event )
    {
        actiontarget.setText( "The button was pressed" );

    }

    @FXML
    @Override
    public void initialize( URL url, ResourceBundle rb )
    {
        System.out.println( "initialize called with " + url );
        // currentVersionText is usable here because FXMLLoader fills the @FXML fields before
        // calling initialize.
        currentVersionText.setText( currentVersion );
    }

    public FXAppExample()
    {
        // Set before start() launches the check thread, so its loop runs from the first test.
        keepRunning = true;
    }

    @Override
    public void stop()
    {
        shutdown();
    }

    public final void shutdown()
    {
        keepRunning = false;
        if( checkThread != null )
        {
            checkThread.interrupt();
        }
    }

    @Override
    public void run()
    {
        while( keepRunning )
        {
            // Sleeping before the tests means the first check comes about two seconds after start,
            // and a shutdown during the sleep is caught by the keepRunning test below.
            Util.Sleep( SLEEP_TIME );
            if( checkInterval == NEVER )
            {
                System.out.println( "Check for updates disabled..." );
                continue;
            }
            else if( System.currentTimeMillis() > lastSuccessfulCheck + checkInterval &&
                     keepRunning )
            {
                System.out.println( "Checking web site..." );
                // WebEngine must be used on the FX thread, so the load is posted there.
                Platform.runLater( new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Until a load succeeds lastSuccessfulCheck stays old, so a task is posted
                        // every two seconds; this guard skips those that arrive while the previous
                        // load is still running.
                        if( engine.getLoadWorker().isRunning() )
                        {
                            return;
                        }
                        engine.load( PBM_UPDATE_URL );
                        // The dialog opens right after the load starts, not after it succeeds.
                        showDialog();
                    }
                } );
            }
        }
    }

    private void showDialog()
    {
        // Only one update dialog is shown at a time.
        if( updateDialog != null && updateDialog.isShowing() )
        {
            return;
        }
        Stage dialog = new Stage();
        dialog.initStyle( StageStyle.UTILITY );
        Scene scene = new Scene( new Group(
                new javafx.scene.text.Text( 25, 25, "Hello World!" ) ) );
        dialog.setScene( scene );
        updateDialog = dialog;
        dialog.show();
    }

    @Override
    public void start( final Stage stage )
    {
        WebView webView = new WebView();
        engine = webView.getEngine();
        engine.setOnError( new EventHandler()
        {
            @Override
            public void handle( Event event )
            {
                System.err.println( "ErrorEvent: " + event.toString() );
            }

            public void handle( WebErrorEvent event )
            {
                System.err.println( "WebErrorEvent: " + event.toString() );
            }
        } );
        engine.getLoadWorker().stateProperty().
            addListener( new ChangeListener<Worker.State>()
            {
                @Override
                public void changed(
                    ObservableValue ov,
                    Worker.State oldState,
                    Worker.State newState )
                {
                    // Only a finished load with a document counts as a successful check; FAILED
                    // and CANCELLED leave lastSuccessfulCheck alone, so the next tick tries again.
                    if( newState == Worker.State.SUCCEEDED )
                    {
                        System.out.println( "State.SUCCEEDED" );
                        Document doc = engine.getDocument();
                        if( doc != null )
                        {
                            latestVersionString = parseLatestVersion( doc );
                            System.out.println(
                                "Latest version on web is '" +
                                latestVersionString + "'" );
                            System.out.println(
                                "Current version running is '" +
                                currentVersion + "'" );
                            lastSuccessfulCheck = System.currentTimeMillis();
                        }
                    }
                    else if( newState == Worker.State.CANCELLED )
                    {
                        System.out.println(
                            "State.CANCELLED " + engine.getLocation() );

                    }
                    else if( newState == Worker.State.FAILED )
                    {
                        /*
                         * JavaFX has detected that a request to the server
                         * has failed in some manner.
                         */
                        System.out.println( "State.FAILED" );

                    }
                    else if( newState == Worker.State.SCHEDULED )
                    {
                        System.out.println( "State.SCHEDULED" );

                    }
                    else if( newState == Worker.State.READY )
                    {
                        System.out.println( "State.READY" );

                    }
                    else if( newState == Worker.State.RUNNING )
                    {
                        System.out.println( "State.RUNNING" );

                    }
                }
            } );
        try
        {
            URL xmlFile = FXAppExample.class.getResource(
                "/org/dratedor/resources/VersionUpgrade.fxml" );
            FXMLLoader loader = new FXMLLoader( xmlFile );
            // The controller is set before load() so the @FXML fields are injected into this
            // instance and initialize() is called on it.
            loader.setController( this );
            loader.load();
            Parent root = loader.getRoot();
            Scene scene = new Scene( root, 400, 275 );
            stage.setTitle( "FXML Welcome" );
            stage.setScene( scene );
            stage.show();
        }
        catch( Exception ex )
        {
            ex.printStackTrace();
            // If the FXML cannot be loaded, the WebView itself becomes the window content.
            stage.setScene( new Scene( webView, 800, 800 ) );
            stage.show();

        }

        // The update check runs on its own thread (run()), which loads the page on the FX thread.
        checkThread = new Thread( this, "FXAppExample check" );
        // A daemon thread does not keep the JVM alive after the application exits.
        checkThread.setDaemon( true );
        checkThread.start();
    }

    /**
     * Extracts the latest version text from the BODY element of the given
     * document.
     *
     * @param doc Document loaded from the update page.
     * @return the latest version or null if the document is null or has
     * no BODY element.
     */
    public String parseLatestVersion( Document doc )
    {

        if( doc == null )
        {
            return null;
        }

        // The version text is in the "BODY" element, found among the
        // following siblings of the document's elements.
        boolean gotHit = false;
        // Walks all elements in document order and, for each, its following siblings; for a page
        // whose html element holds head then body, head's sibling chain reaches body.
        NodeList list = doc.getElementsByTagName( "*" );
        String latestVersion = null;
        for( int i = 0; i < list.getLength() && !gotHit; i++ )
        {
            org.w3c.dom.Node aNode = list.item( i );
            aNode = aNode.getNextSibling();
            while( aNode != null )
            {
                if( "BODY".equalsIgnoreCase( aNode.getNodeName() ) )
                {
                    latestVersion = aNode.getTextContent();
                    if( latestVersion != null )
                    {
                        // Only line feeds are removed, so a body text of 1234 followed by a line
                        // feed yields 1234.
                        latestVersion = latestVersion.replaceAll( "\n", "" );
                    }
                    // The first BODY found wins, and the outer loop stops with it.
                    gotHit = true;
                    break;
                }
                aNode = aNode.getNextSibling();
            }
        }
        return latestVersion;
    }

    public static void main( String[] args )
    {
        // Log4j initialization with a DEBUG root logger for standalone use.
        Hierarchy logHierarchy =
            new Hierarchy( new RootLogger( Level.DEBUG ) );
        // Installs a fresh Log4j hierarchy with a DEBUG root logger before launch() hands control
        // to the JavaFX runtime, which creates an instance and calls start().
        LogManager.setRepositorySelector( new DefaultRepositorySelector(
            logHierarchy ), null );

        launch( args );
    }

}
