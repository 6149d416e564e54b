/*
 * Web panel that styles each loaded page and connects it to the mail window. After a load it
 * refreshes the PGP menu and sets the body colours from the font manager. It publishes the bridge
 * as window.pbm and routes clicks and hovers on every link into the container. Link work runs on
 * new threads, and the WebView's own link handling is cancelled.
 */
package dalviro.mailer;

import java.awt.Color;

import netscape.javascript.JSObject;

import org.dratedor.font.ColorPair;
import org.dratedor.font.FontManager;
import org.dratedor.gui.WebKitPanel;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;

class NoteWinFXPanel extends WebKitPanel
{
    /**
     * Script rebuilt on every load from the current colour pair.
     */
    private String                  jsBackground;
    private NoteWinFXBridge         bridge;
    private NoteWinFX               fxBase;
    private NoteContainer           owner;

    public NoteWinFXPanel(
        NoteWinFX
            notewinBase,
        NoteContainer
            parent
    ) {
        owner = parent;
        fxBase = notewinBase;
        // One bridge per panel, shared by every page it loads; NoteWinFX reaches it through
        // getBridge.
        bridge = new NoteWinFXBridge( owner );
    }

    public NoteWinFXBridge getBridge()
    {
        return bridge;
    }

    @Override
    public void finishedLoading(
        String
            location
    ) {
        fxBase.enableDisablePgpMenu();

        FontManager
            fm = FontManager.getInstance();
        ColorPair
            cp = fm.getColors( 10 );
        Color
            bg = cp.getBackground();

        // Example: a background of 255, 255, 224 yields document.body.style.backgroundColor =
        // "rgb(255,255,224)";.
        jsBackground = "document.body.style.backgroundColor = "
                             + "\"rgb(" + bg.getRed()
                             + "," + bg.getGreen()
                             + "," + bg.getBlue() + ")\";";

        PopFileProcedure
            popFile = fxBase.getPopFile();

        // The text colour is set only for non-HTML, non-remote messages, so HTML mail keeps its
        // own text colours.
        if (popFile != null && !popFile.isHtmlInMessage() && !popFile.isRemoteContent())
        {
            Color
                fg = cp.getForeground();

            jsBackground += "\ndocument.body.style.color = "
                             + "\"rgb(" + fg.getRed()
                             + "," + fg.getGreen()
                             + "," + fg.getBlue() + ")\";";
        }

        // engine is filled from webView lazily, on the first load that finds it empty.
        if (engine == null)
        {
            engine = webView.getEngine();
        }

        if (engine != null)
        {
            engine.executeScript( jsBackground );

            JSObject
                jsObj = (JSObject)engine.executeScript( "window" );

            // JSObject.getMember gives the string "undefined" for a missing member, so the bridge
            // is set only when the page has no pbm yet.
            if ("undefined".equals( jsObj.getMember( "pbm" ) ))
            {
                jsObj.setMember( "pbm", bridge );
            }
        }

        // One listener serves all three event types and tells them apart with Event.getType.
        EventListener
            listener = new EventListener()
            {
                public void handleEvent(
                    Event
                        ev
                ) {
                    String
                        domEventType = ev.getType();
                    String
                        href = ((Element)ev.getTarget()).getAttribute( "href" );

                    if (href != null)
                    {
                        href = href.replace( "pttp://", "http://" );
                        href = href.replace( "pttps://", "https://" );
                    }

                    if ("click".equals( domEventType ))
                    {
                        if (href != null)
                        {
                            final String
                                xref = href;

                            // Clicks without an href do nothing; with one, the container opens the
                            // browser on a separate thread.
                            new Thread( "WebKit Mouseclick" )
                                {
                                    public void run()
                                    {
                                        owner.runBrowser( xref );
                                    }
                                }.start();
                        }
                    }
                    else if ("mouseover".equals( domEventType ))
                    {
                        final String
                            xref = href;

                        new Thread( "WebKit Mouseover" )
                            {
                                public void run()
                                {
                                    owner.showStatus( xref );
                                }
                            }.start();
                    }
                    else if ("mouseout".equals( domEventType ))
                    {
                        new Thread( "WebKit Mouseout" )
                            {
                                public void run()
                                {
                                    owner.showStatus( "" );
                                }
                            }.start();
                    }

                    // Cancelling stops the WebView from following the link itself, so only the
                    // container handles it.
                    if (ev.getCancelable())
                    {
                        ev.preventDefault();
                    }
                }
            };

        Document
            doc = engine.getDocument();
        NodeList
            lista = doc.getElementsByTagName("a");

        // Only anchors present in the document at this point get the listener; links added later
        // by script are not covered.
        for (int i=0; i<lista.getLength(); i++)
        {
            ((EventTarget)lista.item(i)).addEventListener( "click", listener, false );
            ((EventTarget)lista.item(i)).addEventListener( "mouseover", listener, false );
            ((EventTarget)lista.item(i)).addEventListener( "mouseout", listener, false );
        }
    }
}
