/*
 * Shows one message through one of two NoteWinBase viewers stacked in a CardLayout, a plain text
 * viewer or a JavaFX-based one, and forwards loading, reloading, searching, copying and view
 * settings to whichever viewer is active. The header, format, decode and attachment settings are
 * held here as well as in the viewer, so setViewStyle can push them onto a newly shown viewer and
 * load the current file into it. Each viewer is created on first use and reused afterwards. The
 * viewer being hidden has its loader thread stopped, and a reused one is given a new thread.
 * setViewStyle must run before most other methods, because textarea stays null until then.
 */
package dalviro.mailer;

import java.awt.CardLayout;
import java.awt.Container;
import java.awt.Font;
import java.awt.Panel;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.KeyListener;
import java.io.File;
import java.util.List;

import org.apache.log4j.Logger;
import org.dratedor.dialogs.FindDialog;
import org.dratedor.dialogs.OKDialog;
import org.dratedor.font.FontManager;
import org.dratedor.mail.Message;
import org.dratedor.util.HeaderRevealState;
import org.dratedor.util.ResourceManager;
import org.dratedor.util.SystemSettings;
import org.dratedor.util.TextFindInfo;

public class NoteWin extends Panel implements ClipboardOwner{
	/**
	 * Values for setViewStyle. Any value other than MSG_WEBKIT selects the text viewer.
	 */
	public final static int MSG_TEXTAREA=1;
	public final static int MSG_WEBKIT=2;

	private static Logger log = Logger.getLogger(NoteWin.class.getName());
	
	private NoteWinBase javaFxWindow,textWindow;
	private CardLayout ourLayout;
	private NoteContainer parent;
	/**
	 * Starts at -1 so that the first setViewStyle call is not skipped by its equality check,
	 * whichever constant it is given.
	 */
	private int msgViewStyle=-1;
	private NoteWinBase textarea;
	private Message item;
	private File popfile;
	/**
	 * These settings are copied from SystemSettings at construction, with decode and attachments
	 * on by default. They are reapplied to every viewer that setViewStyle shows.
	 */
	private int headerState;
	private boolean formatState;
	private boolean decodeState;
	private boolean attachmentState;
	/**
	 * Set true by find and findAgain, and reset to false by load, clear, reload and setText.
	 * findAgain passes it to the viewer so the viewer can tell a continued search from a fresh
	 * one.
	 */
	private boolean again;
	
	NoteWin(NoteContainer parent) {
		super(new CardLayout());
		this.ourLayout = (CardLayout)getLayout();
		this.parent = parent;
		SystemSettings sysprofile = SystemSettings.getInstance();
		this.headerState=sysprofile.getHeaderState();
		this.formatState=sysprofile.isMessageFormat();
		this.decodeState=true;
		this.attachmentState=true;
	}
	
	public void restart() {
		clear();
	}
	
	public int getViewStyle() {
		return msgViewStyle;
	}
	
	public void getFocusBack() {
		textarea.getFocusBack();
	}

	public void setViewStyle(int val) {
		if (val==msgViewStyle)
			return;
		
		setVisible(false);
		// stopThread only sets a flag, so the old viewer's loader loop ends after its current wait
		// instead of running alongside the new viewer.
		if (textarea!=null)
			textarea.stopThread();
		msgViewStyle=val;
		switch (msgViewStyle) {
		case MSG_WEBKIT:
			try {
				// A new viewer starts its own loader thread in the NoteWinBase constructor. It
				// also copies the other viewer's custom key listeners so that shortcuts survive
				// the switch.
				if (javaFxWindow == null) {					
					javaFxWindow = new NoteWinFX(this.parent, this.formatState);					
					add(javaFxWindow, "javaFxWindow");
					if (textWindow != null) {
						List<KeyListener> customListeners = textWindow.getCustomKeyListeners();
						addCustomListeners(javaFxWindow, customListeners);
					}
				} else
					javaFxWindow.startThread();
				javaFxWindow.getFocusBack();
		
				this.ourLayout.show(this, "javaFxWindow");
				this.textarea=javaFxWindow;
				break;
			} catch (Throwable ex) {
				log.error("Failed loading NoteWinFX due to " + ex.getLocalizedMessage(), ex);
				noWebKitError();
				setViewStyle(MSG_TEXTAREA);
				return;
			}
		case MSG_TEXTAREA:
		default:
			if (textWindow == null) {
				textWindow = new NoteWinText(this.parent, this.formatState);				
				add(textWindow, "textWindow");
				if (javaFxWindow != null) {
					List<KeyListener> customListeners = javaFxWindow.getCustomKeyListeners();
					addCustomListeners(textWindow, customListeners);
				}
			} else
				textWindow.startThread();
			textWindow.getFocusBack();
			
			this.ourLayout.show(this, "textWindow");
			this.textarea=textWindow;
			break;
		}
		FontManager.updateComponent(textarea);
		
		this.textarea.setHeaderState(this.headerState);
		this.textarea.setDecodeState(this.decodeState);
		this.textarea.setAttachmentState(this.attachmentState);
		this.textarea.setFormatState(this.formatState);
		// For a newly created viewer, the setters above do nothing because its own file is still
		// null, so this call does the first load. A reused viewer skips a file equal to the one it
		// already holds.
		if (this.popfile!=null) {
			textarea.load(popfile);
			again = false;
		}
		
		setVisible(true);
		invalidate();
		validate();
	}
	
	private void addCustomListeners(NoteWinBase viewer, List<KeyListener> listeners) {
		if (listeners != null)
			for (KeyListener listener : listeners) 
				viewer.addCustomKeyListener(listener);
	}
	
	/**
	 * Set the reveal headers state and reload the message.
	 * @param val true to reveal all headers
	 */
	public void setRevealState(boolean val) {
		if (log.isDebugEnabled())
			log.debug("setRevealState called in NoteWin.java");
		textarea.setRevealHeaders(val);
		reload();
	}

	public void setHeaderState(int val) {
		this.headerState=val;
		this.textarea.setHeaderState(val);
		reload();
	}

	public int getHeaderState() {
		// Reads from the active viewer rather than from the fields here, so it reports the
		// viewer's own state.
		return textarea.getHeaderState();
	}

	public HeaderRevealState getHeaderRevealState() {
		return textarea.getHeaderRevealState();
	}

	/**
	 * Get the status of the toolbar Reveal Headers button.
	 * @return status
	 */
	public boolean getRevealHeaders() {
		return textarea.getRevealHeaders();
	}

	public String getText() {
		return textarea.toString();
	}

	public NoteWinBase getTextArea() {
		return this.textarea;
	}
	
	public void setText(String s) {
		textarea.setText(s);
		again = false;
	}

	public void setFormatState(boolean val) {
		this.formatState=val;
		textarea.setFormatState(val);
		reload();
	}

	public boolean getFormatState() {
		return textarea.getFormatState();
	}
	
	public void setDecodeState(boolean val) {
		this.decodeState=val;
		textarea.setDecodeState(val);
		reload();
	}

	public boolean getDecodeState() {
		return textarea.getDecodeState();
	}

	public void setAttachmentState(boolean val) {
		this.attachmentState=val;
		textarea.setAttachmentState(val);
		reload();
	}

	public boolean getAttachmentState() {
		return textarea.getAttachmentState();
	}

	public File getFile() {
		return popfile;
	}

	public Message getItem() {
		return item;
	}

	public void clear() {
		stopLoading();
		textarea.clear();
		again = false;
	}

	public void stopLoading() {
		textarea.stopLoading();
	}

	public void stopThread() {
		textarea.stopThread();
	}

	/**
	 * Stores the file so that setViewStyle can load it into whichever viewer is shown next.
	 */
	public synchronized void load(Message item) {
		this.item=item;
		this.popfile = item.getFile();
		textarea.load(popfile);
		again = false;
	}

	private void noWebKitError() {
		new OKDialog((Container) parent, ResourceManager.current().getString("webkit.default"));
	}

	/**
	 * Does nothing until a message has been loaded, but it always resets the search continuation.
	 */
	public void reload() {
		if (this.popfile!=null)
			textarea.reload();
		again = false;
	}

	public void lostOwnership(Clipboard clipboard, Transferable contents) {
	}

	public boolean find() {
		TextFindInfo findInfo=parent.getTextFindInfo();
		FindDialog findDlg=null;
		if (findInfo!=null) {
			findDlg=new FindDialog(parent.getFrame(), findInfo.findString, findInfo.ignoreCase);
		} else {
			findDlg=new FindDialog(parent.getFrame());
		}
		// Cancelling clears the status line and leaves any stored search untouched.
		if (findDlg.isCanceled()) {
			parent.showStatus("");
			return false;
		}
		// Created only on the first search, then kept on the container so the next dialog is
		// prefilled.
		if (findInfo==null) {
			findInfo=new TextFindInfo();
			parent.setTextFindInfo(findInfo);
		}
		findInfo.findString=findDlg.getString();
		findInfo.ignoreCase=findDlg.ignoreCase();

		// 1 = found, 0 = not found, anything else = not supported
		int found=textarea.find(findInfo, false);
		// For example, a result of 0 shows the not-found message, and a result of 2 shows the
		// not-supported one.
		if (found!=1)
			parent.showStatus(ResourceManager.current().getString(found==0?"find.text.notfound":"find.not.supported"));

		again=true;
		return found==1;
	}

	public boolean findAgain() {
		TextFindInfo findInfo=parent.getTextFindInfo();
		// Uses the TextFindInfo stored by the last find, with the search string and case setting
		// as they were left there.
		int found=textarea.find(findInfo, again);
		if (found!=1)
			parent.showStatus(ResourceManager.current().getString(found==0?"find.text.notfound":"find.not.supported"));

		again=true;
		return found==1;
	}

	public boolean copy() {
		String str = getSelectedText();

		// A null selection leaves the clipboard unchanged. An empty selection is still put on the
		// clipboard, but the method returns false.
		if (str != null) {
			StringSelection s = new StringSelection(str);
			Clipboard cp = getToolkit().getSystemClipboard();
			cp.setContents(s, s);

			if (str.length() > 0)
				return true;
		}
		return false;
	}

	public String getSelectedText() {
		return textarea.getSelectedText();
	}

	public boolean goToNextPage() {
		return textarea.goToNextPage();
	}

	public void updateSticky(Message item) {
		textarea.updateSticky(item);
	}

	/**
	 * Changes the font for the Value of the notewin.
	 * @param f new Font
	 */
	public void setFont(Font f) {
		textarea.setFont(f);
		super.setFont(f);
	}
	
	/**
	 * Get the font used to draw the value.
	 */
	public Font getFont() {
		// Falls back to the panel's own font while no viewer has been chosen yet.
		if (textarea!=null)
			return textarea.getFont();
		else
			return super.getFont();
	}
}
