package dalviro.mailer;

import java.awt.Font;
import java.awt.Frame;
import java.awt.Label;
import java.awt.TextField;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

import javax.swing.SwingUtilities;

import org.dratedor.NoteContainerCmds;
import org.dratedor.gui.Browsing;
import org.dratedor.gui.Gui;
import org.dratedor.gui.WebKitPanel;
import org.dratedor.util.MailTo;
import org.dratedor.util.ResourceManager;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;

/**
 * WebKit panel of the browser window, handling hyperlinks asynchronously.
 */
class BrowserFXPanel extends WebKitPanel implements KeyListener {
	
	//--- Constants
	public static final String EVENT_TYPE_CLICK = "click";
	public static final String EVENT_TYPE_MOUSEOVER = "mouseover";
	public static final String EVENT_TYPE_MOUSEOUT = "mouseout";
	
	/**
	 * Upper-cased key name of the Control key as the running AWT toolkit reports it, which varies
	 * with locale and platform.
	 */
	private static final String CTRL_NAME = KeyEvent.getKeyText(KeyEvent.VK_CONTROL).toUpperCase();

	//--- Variables
	private BrowserWebKit owner;
	private Label msgLine;
	private TextField urlInput;
	private Font defaultFont;
	
	/**
	 * Listens for keys on both the panel and the owning window, so the font commands work
	 * whichever of the two has focus.
	 */
	public BrowserFXPanel(final BrowserWebKit parent, final TextField url, final Label status) {
		super((Browsing) parent);
		this.owner = parent;
		this.msgLine = status;
		this.urlInput = url;
		addKeyListener(this);
		parent.addKeyListener(this);
		// The font at construction is the baseline that adjustFont divides by and that ResetFont
		// restores; the roll methods capture it lazily if it was null here.
		defaultFont = this.getFont();
	}
	
	@Override public void keyTyped (KeyEvent e) {}
	
	private void rollFontUp() {
		if (this.defaultFont == null)
			this.defaultFont = getFont();
		Gui.rollFont(this, true);
		adjustFont();
	}
	
	private void rollFontDown() {
		if (this.defaultFont == null)
			this.defaultFont = getFont();
		Gui.rollFont(this, false); 
		adjustFont();
	}
	
	private void adjustFont() {
		if (this.defaultFont != null) {
			final Font font = getFont();
			final double newSize = font.getSize();
			final double defaultSize = defaultFont.getSize();
			// The WebView scale is the ratio of the current AWT font size to the default, e.g. 14
			// / 12 gives a scale of about 1.17.
			final double newFactor = newSize / defaultSize;
			// The latch lets the caller wait until the FX thread has applied the scale; countDown
			// sits in finally so a failing setFontScale does not hold the wait open.
			final CountDownLatch latch = new CountDownLatch(1);
			Platform.runLater(new Runnable() {
				public void run() {
					try { getWebView().setFontScale(newFactor); /* From now on, all web pages will use the increased font scale. */ }
					catch (Throwable t) { t.printStackTrace(); }
					finally { latch.countDown(); }
				}
			});
			try {
				// Waits in 5 ms slices for at most about 200 rounds (roughly one second) and then
				// gives up without an error, so a busy FX thread cannot freeze the caller
				// indefinitely.
				boolean hitZero = latch.await(5, TimeUnit.MILLISECONDS);
				int ctr = 0;
				do {
					if (hitZero) break;
					hitZero = latch.await(5, TimeUnit.MILLISECONDS);
					Thread.yield();
				} while (++ctr <= 200);
			} catch (InterruptedException ie) { ie.printStackTrace(); }
		}
	}

	/** Handle the font size commands. */
	@Override public void keyPressed (KeyEvent e) {
		NoteContainerCmds cmd = NoteContainerCmds.determineCommand(e);
		if (cmd != null) {
            if (cmd == NoteContainerCmds.RollFontUp) rollFontUp();
			else if (cmd == NoteContainerCmds.RollFontDown) rollFontDown();
			else if (cmd == NoteContainerCmds.ResetFont) {
				if (this.defaultFont != null) {
					setFont(this.defaultFont);
					adjustFont();
				}
			}
			// Only recognised commands are consumed; other keys pass on to other listeners.
			e.consume();
		}
	}

	@Override public void keyReleased (KeyEvent e) {}
	
	/** Build a fully qualified URL to download an object. */
	private String filterUrl(final String inUrl) {
		String url = inUrl;
		if (url != null) {
			String loc = engine.getLocation();
			if (!url.startsWith("http")) {
				try { url = new URL(new URL(loc), url).toString(); }
				catch (MalformedURLException e) { e.printStackTrace(); }
			}
		}
		return url;
	}
	
	@Override public void loadingCancelled(String url) {
		owner.syncButtonState(true);
		// A cancel the user did not ask for means the engine refused to display the resource, so
		// it is downloaded instead.
		if (!owner.isUserCancelled()) {
			startInternetDownload(owner, url);
		}
		else {
			SwingUtilities.invokeLater(new Runnable() {
				@Override public void run() {
					msgLine.setText(ResourceManager.current().getString("web.cancelled"));
				}
			});
		}
	}

	/** Start a thread to download a file from the Internet. */
	private void startInternetDownload(final Frame owner, final String url2Download) {
		new Thread("WebKit downloader") {
			@Override public void run() { 
				InternetDownload down = new InternetDownload(jstreet.getInstance(), owner, url2Download);
			    down.show();
			    down.toFront();
			}
		}.start();
	}
	
	/** Show the failed location and the reason in the status bar. */
	@Override public void loadingFailed(final String location, final Throwable exception) {
		owner.syncButtonState(true);
		new Thread("WebKit loadingFailed") {
			@Override public void run() {
				urlInput.setText(location);
				String msg = "Failed loading '" + location + "'" + (exception == null ? "" : " due to: " + exception.getLocalizedMessage());
				msgLine.setText(msg);
			}
		}.start();
	}
	
	/** Mark the loading state in the buttons and replace the page. */
	@Override public void replace(String url) {
		owner.syncButtonState(false);
		super.replace(url);
	}
	
	/** Mark the loading state in the buttons and load the URL. */
	@Override public void setUrl(String url) {
		owner.syncButtonState(false);
		super.setUrl(url);
	}
	
	// Helper method used for debugging only
	private void dumpNode(Node node) {
		System.out.println("handleEvent Element: " + node);
		System.out.println("handleEvent name   : " + node.getNodeName());
		System.out.println("handleEvent type   : " + node.getNodeType());
		System.out.println("handleEvent value  : " + node.getNodeValue());
		System.out.println("handleEvent content: " + node.getTextContent());
	}

	@Override public void finishedLoading(final String location) {
		final Frame ourself = this.owner;
		new Thread("WebKit finishedLoading") {
			@Override public void run() {
				urlInput.setText(location);
				msgLine.setText("");
			}
		}.start();
		final EventListener listener = new EventListener() {
			@Override public void handleEvent(Event ev) {
				final String domEventType = ev.getType();

				// Anchor elements carry href directly; on a child such as an image or span the
				// parent anchor is checked instead.
				String href = ((Element) ev.getTarget()).getAttribute("href");

				// Links to anchors within the page are left alone
				if (href != null && href.startsWith("#")) return;
				if (href != null) {
					// Repair links given with a mangled scheme such as pttp://
					href = href.replace("pttp://", "http://");
					href = href.replace("pttps://", "https://");
				}
				else {
					// No direct link URL, so maybe a ward reference on the same page. If so,
					// the reference will be in the parent element!
					Node parentNode = ((Element) ev.getTarget()).getParentNode();
					if (parentNode instanceof Element)
						href = ((Element) parentNode).getAttribute("href");
				}

				if (EVENT_TYPE_CLICK.equals(domEventType)) {
					final String target = ev.getTarget().toString();
					Node parent = ((Element) ev.getTarget()).getParentNode();
					parent = parent.getFirstChild();
					// A click on an anchor whose parent's first child is an element ends here;
					// only a mailto target opens a composer and everything else is ignored.
					if (parent != null && parent.getNodeType() == Node.ELEMENT_NODE) {
						if (target.startsWith("mailto:")) {
							final String mailToLink = target;
							new Thread("WebKit mailto:") { @Override public void run() {
								jstreet jst = jstreet.getInstance();
								MailTo mailTo = new MailTo(mailToLink);					
								jst.getBeethoven().compose(jst, mailTo);
							} }.start();
						}
						return;
					}
					else if (href == null) return;
					// Copied into a final local so the worker thread can capture it.
					final String xref = href;
					
					// Do following in another thread so we do not waste time tying up
					// the main event dispatcher thread!
					new Thread("WebKit Mouseclick") { @Override public void run() {
						String target = filterUrl(xref);
						if (isDownloadExtension(target))
							startInternetDownload(ourself, target);
						else
							setUrl(target);
					} }.start();
				}
				else if (EVENT_TYPE_MOUSEOVER.equals(domEventType)) {
					final String xref = href;
					new Thread("WebKit Mouseover") { @Override public void run() { msgLine.setText(filterUrl(xref)); } }.start();
				}
				else if (EVENT_TYPE_MOUSEOUT.equals(domEventType)) {
					new Thread("WebKit Mouseout") { @Override public void run() { msgLine.setText(""); } }.start();
				}

				// Are we allowed to alter the default behavior?
				if (ev.getCancelable()) {
					// Seal the request!
	                ev.preventDefault();
	            }
			}
			
		};

		// Process all known ANCHOR tags in the document for future events
		Document doc = engine.getDocument();
		// The listener must be re-attached after every page load, because each load produces a new
		// DOM with fresh anchor nodes.
		boolean debugging = false;
		if (doc != null) {
			final NodeList anchors = doc.getElementsByTagName("a");
			if (anchors != null) {
				for (int i = 0; i < anchors.getLength(); i++) {
					debugging = false;
		
					// Setup the EventTarget interface for address clicks (Click, onMouseOver, onMouseOut)
					Node aNode = anchors.item(i);
					EventTarget tNode = (EventTarget) aNode;
	
					aNode.getChildNodes();
					aNode.getFirstChild();
					// One listener serves all three events and branches on ev.getType().
					tNode.addEventListener(EVENT_TYPE_CLICK, listener, false);
					tNode.addEventListener(EVENT_TYPE_MOUSEOVER, listener, false);
					tNode.addEventListener(EVENT_TYPE_MOUSEOUT, listener, false);
				}
			}
		}
		// The superclass runs first and the buttons are re-enabled afterwards, once the new page's
		// history state is in place.
		super.finishedLoading(location);
		owner.syncButtonState(true);
	}
}
