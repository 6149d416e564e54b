package dalviro.mailer;

import java.awt.Color;

import org.apache.log4j.Logger;
import org.dratedor.font.ColorPair;
import org.dratedor.font.FontManager;
import org.dratedor.gui.WebKitPanel;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;

/**
 * The WebKit view of a message in the preview window (PreviewImapMail), as NoteWinFX and
 * NoteWinFXPanel are for the main window: it shows the HTML form of the parsed message in the
 * message colours, and a click on a link opens it through the preview's browser.
 */
public class ImapMessageWebKit extends WebKitPanel {
    private static Logger log = Logger.getLogger(ImapMessageWebKit.class.getName());

    private static final String EMPTY = "<html><head></head><body></body></html>";

    private PreviewImapMail frame;
    private PopFileProcedure popFile;

    public ImapMessageWebKit(PreviewImapMail frame) {
        super();
        this.frame = frame;
    }

    /**
     * Shows an empty page.
     */
    public void clear() {
        popFile = null;
        loadContent(EMPTY);
    }

    /**
     * Shows a parsed message.
     */
    public void loadText(PopFileProcedure pop) {
        popFile = pop;
        loadContent(pop.getPopHTMLText());
    }

    /**
     * Applies the message colours and hooks the links once a page has loaded.
     */
    @Override
    public void finishedLoading(String location) {
        // The engine may not be set yet when the first page finishes loading, so it is taken from
        // the view here.
        if (engine == null) {
            engine = webView.getEngine();
        }
        ColorPair cp = FontManager.getInstance().getColors(10);
        Color bg = cp.getBackground();
        String js = "document.body.style.backgroundColor = \"rgb(" + bg.getRed() + "," + bg.getGreen()
                    + "," + bg.getBlue() + ")\";";
        // A message of its own HTML keeps its own text colour.
        if (popFile != null && !popFile.isHtmlInMessage()) {
            Color fg = cp.getForeground();
            js += "\ndocument.body.style.color = \"rgb(" + fg.getRed() + "," + fg.getGreen() + ","
                  + fg.getBlue() + ")\";";
        }
        // Scripting fails when the page has no body. That is only logged, and the links below are
        // still hooked.
        try {
            engine.executeScript(js);
        } catch (RuntimeException x) {
            log.debug("finishedLoading: no body to colour", x);
        }

        // One listener serves every link. It reads href from the current target, the anchor it was
        // added to, so a click on an image inside a link still finds the address.
        EventListener listener = new EventListener() {
            public void handleEvent(Event ev) {
                final String href = ((Element)ev.getCurrentTarget()).getAttribute("href");
                if (href != null && href.length() > 0) {
                    // The browser is started on a thread of its own so that the click handler
                    // returns at once.
                    new Thread("Preview WebKit link") {
                        public void run() {
                            // Turns the pttp and pttps addresses written by PopFileProcedure,
                            // which keep remote content from loading, back into real ones.
                            frame.runBrowser(href.replace("pttp://", "http://").replace("pttps://", "https://"));
                        }
                    }.start();
                }
                // Called for every click, even one without an address, so the view never navigates
                // away from the message.
                ev.preventDefault();
            }
        };
        Document doc = engine.getDocument();
        if (doc != null) {
            NodeList links = doc.getElementsByTagName("a");
            for (int i = 0; i < links.getLength(); i++) {
                ((EventTarget)links.item(i)).addEventListener("click", listener, false);
            }
        }
    }
}
