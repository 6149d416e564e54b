package org.dratedor.gui;

import dalviro.mailer.jstreet;

import java.awt.Frame;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.concurrent.Worker;
import javafx.embed.swing.JFXPanel;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.geometry.Rectangle2D;
import javafx.print.PrinterJob;
import javafx.scene.Scene;
import javafx.scene.web.PromptData;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebErrorEvent;
import javafx.scene.web.WebEvent;
import javafx.scene.web.WebHistory;
import javafx.scene.web.WebView;
import javafx.util.Callback;

import org.apache.log4j.Logger;
import org.dratedor.dialogs.OKDialog;
import org.dratedor.util.FileUtil;
import org.dratedor.util.Util;

/**
 * Swing panel hosting a JavaFX WebView.
 *
 */
@SuppressWarnings("deprecation")
public class WebKitPanel extends JFXPanel implements Browsing {

    private static Logger log = Logger.getLogger(WebKitPanel.class.getName());
    private static String[] downloadExtensions = new String[]{".bat", ".bin", ".cmd", ".csv", ".dll", ".dat", ".doc",
            ".docx", ".dot", ".dotx", ".exe", ".gtar", ".gz", ".jar", ".lzh", ".msi", ".raw", ".rtf", ".sh", ".tar",
            ".tgz", ".war", ".xls", ".xlsx", ".zip"};
    private static boolean loadedExtensions = false;
    protected volatile WebView webView;
    protected volatile WebEngine engine;
    protected Frame ourFrame;
    protected Browsing browser;
    protected CookieManager cookieManager;

    /**
     * @param reference String related to the web page loaded
     * @return true if this reference points to a downloadable extension
     */
    public static boolean isDownloadExtension( String reference )
    {
        if( reference != null ) {
            String lc = reference.toLowerCase();
            for( String ext : downloadExtensions ) {
                if( lc.endsWith( ext ) ) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The frame gets this panel added and the JVM-wide default cookie handler is replaced, so
     * building a second panel swaps in a new, empty cookie manager.
     */
    public WebKitPanel( Frame frame ) {
        ourFrame = frame;
        initScene();
        frame.add( this );

        // Install a cookie manager as the default cookie handler
        cookieManager = new CookieManager();
        CookieHandler.setDefault( cookieManager );

        loadFileExtensions();
    }

    public WebKitPanel( Browsing frame ) {
        // The cast means the Browsing argument must also be a Frame, or a ClassCastException is
        // thrown.
        this( (Frame)frame );
        browser = frame;
    }

    /**
     * Without a frame, alerts are not shown and confirms answer true.
     */
    public WebKitPanel() {
        initScene();
        loadFileExtensions();
    }

    public WebView getWebView() {
        return webView;
    }

    /**
     * Returns 0 when there is no engine or history, the same value as being at the first entry.
     */
    public int getHistoryIndex() {
        if( engine != null ) {
            WebHistory history = engine.getHistory();
            if( history != null ) {
                return history.getCurrentIndex();
            }
        }
        return 0;
    }

    public int getHistorySize() {
        if( engine != null ) {
            WebHistory history = engine.getHistory();
            if( history != null ) {
                ObservableList<WebHistory.Entry> entries = history.getEntries();
                if( entries != null ) {
                    return entries.size();
                }
            }
        }
        return 0;
    }

    // This one is for use when called via the constructors
    private void initScene() {
        // from JavaDocs for JFXPanel:
        // The JavaFX Application Thread is started automatically when the first JFXPanel is created and the 
        // Application.init method has finished. The JavaFX Application Thread is a daemon thread; it does not prevent the JVM from exiting.
        // The JavaFX runtime is shutdown automatically when the last JFXPanel instance is deinitialized.
        // Important Note:
        // JFXPanel initialization involves some delay, so its preferred size isn't immediately available.
        // It will not be populated until the JavaFX Application Thread is started and the FX portion
        // of the JFXPanel component is initialized (which occurs *after* the Application.init method has returned).
        // If the preferred size is needed immediately, it can be initialized explicitly (using setPreferredSize for example).
        try {
            createScene();
        }
        catch( IllegalStateException ise ) {
            log.error( "WebKitPanel() JavaFX failure: " + ise.getLocalizedMessage(), ise );
            throw(ise);
        }
        catch( Exception e ) {
            log.error( "WebKitPanel() failed due to: " + e.getLocalizedMessage(), e );
        }
        catch( Throwable t ) {
            log.error( "Something really bad happened: " + t.getLocalizedMessage(), t );
        }
    }

    public void cancel() {
        // engine is null if createScene never completed, and this line then throws before any
        // check.
        final Worker<Void> worker = engine.getLoadWorker();
        if( worker != null ) {
            // Cancel the current load on the FX thread and wait briefly for it
            final CountDownLatch latch = new CountDownLatch( 1 );
            Platform.runLater( new Runnable() {
                @Override
                public void run() { try { worker.cancel(); } catch( Exception ex ) { ex.printStackTrace(); } finally { latch.countDown(); } }
            } );
            // Waits at most about a second; if the FX thread is busy the cancel may still be
            // pending when this returns.
            waitForLatch( latch, 1 );
        }
    }

    public void goBack() { runJS( "history.back()" ); }

    public void goForward() { runJS( "history.forward()" ); }

    /**
     * The reload runs in the page's script, so it is ignored if the page blocks scripts or the
     * engine is not yet set.
     */
    public void reload() { runJS( "location.reload( true )" ); }

    public void print() {
        final PrinterJob printerJob = PrinterJob.createPrinterJob();
        if( printerJob != null ) {
            final CountDownLatch latch = new CountDownLatch( 1 );
            Platform.runLater( new Runnable() {
                @Override
                public void run() {
                    try {
                        engine.print( printerJob );
                    }
                    catch( Exception ex ) {
                        ex.printStackTrace();
                    }
                    finally {
                        // The latch is released before endJob, so the caller may resume while the
                        // job is still being ended.
                        latch.countDown();
                        printerJob.endJob();
                    }
                }
            } );
            // Returns after about one second even if printing has not finished.
            waitForLatch( latch, 1 );
        }
    }

    public void replace(String url) {
        if( url == null ) {
            return;
        }
        // Pass the URL as an escaped JavaScript string literal
        String escaped = url.replace( "\\", "\\\\" ).replace( "'", "\\'" ).replace( "\n", "\\n" ).replace( "\r", "\\r" );
        runJS( "location.replace( '" + escaped + "' )" );
    }

    /**
     * Called after the URL has been fully loaded. The loaded URL might differ if the user entered a
     * bad URL.
     * 
     * @param location: final URL that got loaded
     */
    public void finishedLoading( String location ) {
        if( browser != null ) {
            browser.setWindowTitle(  location );
        }
    }

    /**
     * Called when loading a web page was cancelled by the user.
     * @param url the requested URL when cancelled
     */
    public void loadingCancelled( String url ) {
    }

    /**
     * Called when accessing the requested URL failed.
     * @param location the requested URL
     * @param exception the cause of the failure, or null if unknown
     */
    public void loadingFailed( String location, Throwable exception ) {
        if( exception != null ) {
            System.err.println( "WebEngine loading '" + location + "' failed due to: " + exception.getLocalizedMessage() );
        }
        else {
            System.err.println( "WebEngine loading '" + location + "' failed for an unknown reason" );
        }
    }

    /**
     * Called when the JavaScript alert API is used.
     * @param alertMessage the message to show
     */
    public void alertJS( String alertMessage ) {
        if( ourFrame != null ) {
            new OKDialog( ourFrame, "JavaScript Alert!", alertMessage );
        }
    }

    /**
     * Called when the JavaScript confirm API is used.
     * @param confirmMessage the question to confirm
     * @return the user's answer, or true if there is no frame to ask in
     */
    public Boolean confirmJS( String confirmMessage ) {
        // The dialog's answer is returned to the page's confirm call; with no frame the page
        // always gets true.
        if( ourFrame != null ) {
            OKDialog isOK = new OKDialog( ourFrame, confirmMessage, true );
            return isOK.isOK();
        }
        return Boolean.TRUE;
    }

    /**
     * Called when the JavaScript prompt API is used. No prompt is shown; the default value is returned.
     * 
     * @param promptMessage the question to ask
     * @param defaultValue the default value received from the JavaScript
     * @return the default value
     */
    public String promptJS( String promptMessage, String defaultValue ) {
        // The page's prompt call gets its own default value back, which may be null.
        return defaultValue;
    }

    /**
     * Called when a Java Script resize event occurs.
     * 
     * @param rectangle the new window bounds
     */
    public void resizedJS( Rectangle2D rectangle ) {
    }

    /**
     * @param javaScript the JavaScript to run on the FX thread.
     * 
     */
    private void runJS( final String javaScript ) {
        Platform.runLater( new Runnable() {
            @Override
            public void run() { engine.executeScript( javaScript ); }
        } );
    }

    /**
     * Called when JavaScript sets a status message.
     * @param statusMessage the status message set on the status line by the JavaScript
     */
    public void statusJS( String statusMessage ) {
    }

    /**
     * Blocks the calling thread up to about one second while the load is queued on the FX thread;
     * engine.load only starts the load, so completion arrives later through the state listener.
     */
    @Override
    public void setUrl( final String url ) {
        final CountDownLatch latch = new CountDownLatch( 1 );
        setWindowTitle( url );
        Platform.runLater( new Runnable() {
            @Override
            public void run() {
                try {

                    // If given a valid URL request, just load it... otherwise prefix http://, using a default host if null
                    if( url != null && ( url.indexOf( "://" ) > 0 || url.indexOf( "cpath:/" ) >= 0 ) ) {
                        engine.load( url );
                    }
                    else {
                        engine.load( "http://" + ( url == null ? "www.homepage.example" : url ) );
                    }
                }
                catch( Exception ex ) {
                    ex.printStackTrace();
                }
                finally {
                    latch.countDown();
                }
            }
        } );
        waitForLatch( latch, 1 );
    }

    @Override
    public void setUrlText( final String newText ) { }

    /**
     * Does nothing here.
     */
    @Override
    public void setWindowTitle( String pageTitle ) { }

    public String getWindowTitle() {
        if( engine != null )
            return engine.getTitle();
        else
            return null;
    }

    @Override
    public String getDocumentString() { return null; }

    @Override
    public void loadContent( final String htmlString ) {
        // Covers a view that exists without a cached engine, taking the engine from the view.
        if( engine == null && webView != null ) {
            engine = webView.getEngine();
        }
        if( engine != null ) {
            final CountDownLatch latch = new CountDownLatch( 1 );
            Platform.runLater( new Runnable() {
                @Override
                public void run() {
                    engine.loadContent( htmlString );
                    latch.countDown();
                }
            } );
            // Waits at most about a second for the content to be handed to the engine.
            waitForLatch( latch, 1 );
        }
    }

    private void createScene() {
        final String tName = Thread.currentThread().getName();
        // Running here on the AWT event thread is reported but not refused; the wait below then
        // blocks that thread for several seconds.
        if( tName != null && tName.indexOf( "AWT-Event" ) != -1 ) {
            System.out.println( "createScene called on AWT thread!!! " + tName );
        }
        final CountDownLatch latch = new CountDownLatch( 1 );
        final WebKitPanel ourself = this;
        Platform.runLater( new Runnable() {
            @Override
            public void run() {
                try {
                    webView = new WebView();
                    engine = webView.getEngine();
                    engine.setOnError( new EventHandler() {
                        @Override
                        public void handle( Event event ) {
                            System.err.println( "ErrorEvent: " + event.toString() );
                        }
                        // This overload does not override anything, so the engine only ever calls
                        // handle(Event) above.
                        public void handle( WebErrorEvent event ) {
                            System.err.println( "WebErrorEvent: " + event.toString() );
                        }
                    } );

                    engine.setUserDataDirectory( jstreet.getInstance().sysDir );

                    webView.setContextMenuEnabled( true );

                    // Add padding for scroll bars
                    final String cssData = "data:text/css;charset=utf-8,body { padding: 2px 20px 2px 2px; }";
                    // The right padding of 20px leaves room for a vertical scroll bar over the
                    // page body.
                    engine.setUserStyleSheetLocation( cssData );

                    // Register a Listener for changes to the state of the LoadWorker property
                    engine.getLoadWorker().stateProperty().addListener( new ChangeListener<Worker.State>() {
                        @Override
                        public void changed( ObservableValue ov, Worker.State oldState, Worker.State newState ) {
                            // Each callback reports the engine's current location, which may
                            // differ from the URL that was requested.
                            if( newState == Worker.State.SUCCEEDED ) {
                                ourself.finishedLoading( engine.getLocation() );
                            } else if( newState == Worker.State.CANCELLED ) {
                                ourself.loadingCancelled( engine.getLocation() );
                            } else if( newState == Worker.State.FAILED ) {
                                ourself.loadingFailed( engine.getLocation(), engine.getLoadWorker().getException() );
                            }
                        }
                    } );
                    engine.setOnAlert( new EventHandler<WebEvent<String>>() {
                        @Override
                        public void handle( WebEvent<String> ev ) {
                            String alertMessage = ev.getData();
                            ourself.alertJS( alertMessage );
                        }
                    } );
                    engine.setConfirmHandler( new Callback<String, Boolean>() {
                        @Override
                        public Boolean call( String confirmMessage ) {
                            return ourself.confirmJS( confirmMessage );
                        }
                    } );
                    engine.setPromptHandler( new Callback<PromptData, String>() {
                        @Override
                        public String call( PromptData promptData ) {
                            return ourself.promptJS( promptData.getMessage(), promptData.getDefaultValue() );
                        }
                    } );

                    engine.setOnStatusChanged( new EventHandler<WebEvent<String>>() {
                        @Override
                        public void handle( WebEvent<String> ev ) {
                            String statusMessage = ev.getData();
                            ourself.statusJS( statusMessage );
                        }
                    } );

                    engine.setOnResized( new EventHandler<WebEvent<Rectangle2D>>() {
                        @Override
                        public void handle( WebEvent<Rectangle2D> ev ) {
                            Rectangle2D r = ev.getData();
                            ourself.resizedJS( r );
                        }
                    } );

                    setScene( new Scene( webView ) );
                }
                catch( Throwable t ) {
                    t.printStackTrace();
                }
                finally {
                    latch.countDown();
                }
            }
        } );

        // The FX thread may not be running yet when the first panel is built, so this polls up to
        // three rounds of a 3-unit sleep plus a one-second latch wait, stopping as soon as the FX
        // task has assigned webView; if it never does, the constructor returns with webView and
        // engine still null.
        for( int seconds = 0; seconds < 3; seconds++ ) {
            Util.Sleep( 3 );
            waitForLatch( latch, 1 );
            if( webView != null ) break;
        }
    }

    /**
     * Polls the latch in 5 ms steps, about 200 per second, so seconds = 1 gives roughly 201 waits,
     * about one second, before giving up; returns true only if the count reached zero, and an
     * interrupt ends the wait early and returns the last result.
     */
    private boolean waitForLatch( CountDownLatch latch, int seconds ) {

        // about 200 checks/second
        final int totalLoops = seconds * 200;

        boolean hitZero = false;
        try {
            // The first await covers the case where the FX task already finished, so the loop
            // below returns at once.
            hitZero = latch.await( 5, TimeUnit.MILLISECONDS );
            int ctr = 0;
            do {
                if( hitZero ) return hitZero;
                hitZero = latch.await( 5, TimeUnit.MILLISECONDS );
                Thread.yield();
            } while( ++ctr <= totalLoops );
        } catch( InterruptedException ie ) {
            ie.printStackTrace();
        }
        return hitZero;
    }

    /**
     * Runs once per JVM because loadedExtensions is static; only the first panel built reads the
     * file, and later panels reuse the result.
     */
    private void loadFileExtensions() {
        if( loadedExtensions ) {
            return;
        }
        String[] extensions = null;
        String[] newExts = null;
        try {
            extensions = FileUtil.readLineFile( "cpath:/download.properties" );
            int totalNew = 0;
            if( extensions != null ) {
                newExts = new String[extensions.length];
                for( int nbr = 0; nbr < extensions.length; nbr++ ) {
                    // Blank lines and lines starting with "#" are skipped; other lines are kept as
                    // written, so matching in isDownloadExtension needs them in lower case with
                    // their leading dot.
                    if( extensions[nbr].length() != 0 && !extensions[nbr].startsWith( "#" ) ) {
                        newExts[totalNew] = extensions[nbr];
                        totalNew++;
                    }
                }

                // The list is only replaced when the file was read, so a read failure keeps the
                // built-in list, while a readable file with no entries leaves an empty list.
                downloadExtensions = new String[totalNew];
                for( int nbr = 0; nbr < totalNew; nbr++ ) {
                    downloadExtensions[nbr] = newExts[nbr];
                }
            }
        }
        catch( Throwable e ) {
            // Keep the built-in extension list
        }
        // Set even after a failure, so a missing file is not retried.
        loadedExtensions = true;
    }

}
