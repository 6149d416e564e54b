/*
 * Shows a message's HTML in a JavaFX WebView hosted by a NoteWinFXPanel. loadText stores the
 * message source, loads its HTML and hands both window and source to the panel's bridge, so page
 * script can reload remote content. Images with cid: URLs are resolved through this object as the
 * registered CIDHandler, using whatever source loadText last stored. Work on the WebView is queued
 * with Platform.runLater; getSelectedText and setFont then wait on a latch for up to about a
 * second. The context menu is built later on the FX thread, and its PGP items follow the profile's
 * PGP setting.
 */
package dalviro.mailer;

import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.input.MouseButton;
import javafx.scene.web.WebView;

import org.apache.log4j.Logger;
import org.dratedor.font.FontManager;
import org.dratedor.gui.fx.FXContextMenu;
import org.dratedor.mail.Message;
import org.dratedor.util.CIDHandler;
import org.dratedor.util.JarURLStreamHandlerFactory;
import org.dratedor.util.ResourceManager;
import org.dratedor.util.TextFindInfo;

public class NoteWinFX extends NoteWinBase
    implements
        CIDHandler
{
    private static Logger log = Logger.getLogger( NoteWinFX.class.getName() );

    private NoteWinFXPanel webKit;
    private PopFileProcedure popFile;
    private Font
        defaultFont;
    private FXContextMenu contextMenu;

    NoteWinFX(
        NoteContainer frame
    ) {
        this( frame, false );
    }

    NoteWinFX(
        NoteContainer frame,
        boolean       formatState
    ) {
        super( frame, formatState );

        initComponents();

		// Registered only after initComponents, so cid: requests go to this object and read the
		// current popFile field.
		JarURLStreamHandlerFactory.setCIDHandler( this );

        FontManager
            fm = FontManager.getInstance();
        // Baseline for setFont: the web view is scaled by the ratio of a new font's size to this
        // font's size.
        defaultFont = fm.getFont( 10 );
    }

    @Override
    public void addCustomKeyListener( KeyListener listener )
    {
        super.addCustomKeyListener( listener );

        // webKit stays null if initComponents failed, since its exception is only printed.
        if (webKit != null)
        {
            webKit.addKeyListener( listener );
        }
    }

    PopFileProcedure getPopFile()
    {
        return popFile;
    }

    @Override
    public void startThread()
    {
        super.startThread();
    }

    /**
     * Resolves "cid:" URLs against the parts of the currently loaded message.
     */
    @Override
    public URLConnection getUrlConnection(
        URL url
    ) {
        // popFile is null until the first loadText call, and each later call replaces it.
        return new CidURLConnection( url, popFile );
    }

    public String getHref()
    {
        // Returns the page's current text selection rather than a link attribute; the script runs
        // on the calling thread, and any failure is printed and "" returned.
        String
            text = "";

        try
        {
            text = (String)
                webKit
                    .getWebView().getEngine()
                        .executeScript( "window.getSelection().toString()" );
        }
        catch (Throwable ex)
        {
            ex.printStackTrace();
        }

        return text;
    }

    @Override
    public String getSelectedText(
        MouseEvent
            evt
    ) {
        CountDownLatch
            latch = new CountDownLatch( 1 );
        // Filled on the FX thread and read here after the wait, so it stays empty if the script
        // fails or has not run yet.
        StringBuffer
            buffer = new StringBuffer( 100 );

        Platform.runLater( new Runnable() {
            public void run()
            {
                try
                {
                    buffer.append(
                        (String)
                        webKit
                            .getWebView().getEngine().
                                executeScript( "window.getSelection().toString()" )
                    );
                }
                catch (Throwable ex)
                {
                    ex.printStackTrace();
                }
                finally
                {
                    latch.countDown();
                }
            }
        } );

        try
        {
            // At most 202 waits of 5 ms (the first, then 201 more before ctr passes 200), so
            // roughly one second. After that the buffer is returned as it stands, possibly empty.
            boolean
                hitZero = latch.await( 5, TimeUnit.MILLISECONDS );
            int
                ctr = 0;

            while (!hitZero)
            {
                hitZero = latch.await( 5, TimeUnit.MILLISECONDS );
                Thread.yield();

                if (++ctr > 200)
                {
                    break;
                }
            }
        }
        catch (InterruptedException ie)
        {
            ie.printStackTrace();
        }

        return buffer.toString();
    }

    @Override
    public void setFont(
        Font
            font
    ) {
        super.setFont( font );
        // defaultFont is assigned only at the end of the constructor, so any setFont call before
        // that updates the AWT font without scaling the web view.
        if (defaultFont != null)
        {
            double
                newSize = font.getSize(),
                defaultSize = defaultFont.getSize();
            // Example: a default size of 12 and a new size of 18 give a scale of 1.5; a smaller
            // font gives a factor below 1.
            final double
                newFactor = (newSize/defaultSize);
            CountDownLatch
                latch = new CountDownLatch( 1 );

            Platform.runLater( new Runnable() {
                public void run()
                {
                    try
                    {
                        webKit
                            .getWebView()
                                .setFontScale( newFactor );
                    }
                    catch (Throwable ex)
                    {
                        ex.printStackTrace();
                    }
                    finally
                    {
                        latch.countDown();
                    }
                }
            } );

            try
            {
                // Same bounded wait as getSelectedText, about one second at most; the scale change
                // may still be pending when this returns.
                boolean
                    hitZero = latch.await( 5, TimeUnit.MILLISECONDS );
                int
                    ctr = 0;

                while (!hitZero)
                {
                    hitZero = latch.await( 5, TimeUnit.MILLISECONDS );
                    Thread.yield();

                    if (++ctr > 200)
                    {
                        break;
                    }
                }
            }
            catch (InterruptedException ie)
            {
                ie.printStackTrace();
            }
        }
    }

    /* **************************************************************** */
    /*                      Text state changers                         */
    /* **************************************************************** */

    @Override
    void resetText()
    {
		clearText();
    }

    @Override
    void loadText(
        PopFileProcedure
            pop
    ) {
        // Stored first so CidURLConnection, getPopFile and the panel's load handling all see this
        // message while its HTML loads.
        popFile = pop;

        String
            rawHtml = pop.getPopHTMLText();

		if (webKit != null)
		{
			webKit.loadContent( rawHtml );

            NoteWinFXBridge
                bridge = webKit.getBridge();

            // Gives the bridge this window and the source so a later loadRemote from page script
            // can reload the same message.
            if (bridge != null)
            {
                bridge.setPopFile( this, pop );
            }
		}
    }

    @Override
    int find(
		TextFindInfo
			findInfo,
		boolean
			again
	) {
	    // No search is done in this view, so -1 is returned for every request.
	    return -1;
    }

    @Override
    void setText(
		String
        	s
    ) {
		if (webKit != null)
		{
			webKit.loadContent( s );
		}
    }

    @Override
    void clearText()
    {
		if (webKit != null)
		{
			// An empty but complete document, so the view shows a blank body instead of the
			// previous message.
			webKit.loadContent( "<html><head></head><body></body></html>" );
		}
    }

    @Override
    protected void updateSticky(
        final Message
            message
    ) {
        // Chooses the marker image from whether the message has notes; cpath: is the scheme this
        // path is loaded through.
        final String
			pfile = "cpath:/image/stick" + (message.hasNotes()
                            											? "on.gif"
                            											: "off.gif");
        // Queued on the FX thread without waiting. The script expects an element with id pbmsticky
        // in the loaded page.
        Platform.runLater( new Runnable() {
            public void run()
            {
                String
					js = "document.getElementById(\"pbmsticky\").src=\"" + pfile + "\"";

				try
				{
					webKit
						.getWebView().getEngine().executeScript( js );
				}
                catch (Throwable ex)
                {
                    ex.printStackTrace();
                }
            }
        } );
    }

    @Override
    public boolean goToNextPage()
    {
        // Paging is not done in this view, so the caller is always told there is no next page.
        return false;
    }

    private void initComponents()
    {
        try
        {
            webKit = new NoteWinFXPanel( this, parent );

			// A 1x1 grid lets the web panel fill this component.
			setLayout( new GridLayout( 1, 1 ) );
            add( webKit );
            // This object listens to the panel's keys and focus, as it does for the plain-text
            // view, so the base-class handlers still run.
            webKit.addKeyListener( this );
            webKit.addFocusListener( this );

            // The menu is created asynchronously, so contextMenu stays null until the queued task
            // has run.
            createContextMenu( webKit.getWebView() );
        }
        catch (Exception ie)
        {
            ie.printStackTrace();
        }
    }

    public void enableDisablePgpMenu()
    {
        ResourceManager
            rm = ResourceManager.current();

        // Menu entries are found by their localized label, so these resource strings must match
        // the labels in the view popup definition.
        if (jstreet.profile.isPgpEnabled())
        {
            contextMenu.setEnabled( rm.getString("pgp.decrypt"), true );
            contextMenu.setEnabled( rm.getString("add.autocrypt.key"), true );
            contextMenu.setEnabled( rm.getString("add.pgp.key"), true );
            contextMenu.setEnabled( rm.getString("pgp.get_users_public_key"), true );
            contextMenu.setEnabled( rm.getString("pgp.verify.sig"), true );
        }
        else
        {
            contextMenu.setEnabled( rm.getString("pgp.decrypt"), false );
            contextMenu.setEnabled( rm.getString("add.autocrypt.key"), false );
            contextMenu.setEnabled( rm.getString("add.pgp.key"), false );
            contextMenu.setEnabled( rm.getString("pgp.get_users_public_key"), false );
            contextMenu.setEnabled( rm.getString("pgp.verify.sig"), false );
        }
    }

    private void createContextMenu(
        final WebView
            webView
    ) {
        Platform.runLater( new Runnable() {
            public void run()
            {
                try
                {
                    if (webView != null)
                    {
                        // Turns off WebView's built-in menu so that only the application's menu
                        // appears on right-click.
                        webView.setContextMenuEnabled( false );

                        contextMenu = new FXContextMenu
                                            ( parent.getMenus().getViewPopupDefinition(), parent );

                        // Applies the current PGP setting as soon as the menu exists; the panel
                        // calls this again after each page load.
                        enableDisablePgpMenu();
                        webView.setOnMousePressed( e ->
                                {
                                    // A secondary press opens the menu at the pointer, and any
                                    // other button press closes it.
                                    if (e.getButton() == MouseButton.SECONDARY)
                                    {
                                        contextMenu.show( webView, e.getScreenX(), e.getScreenY() );
                                    }
                                    else
                                    {
                                        contextMenu.hide();
                                    }
                                } );
                    }
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        } );
    }
}
