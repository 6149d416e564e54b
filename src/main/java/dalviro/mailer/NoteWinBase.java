package dalviro.mailer;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

import org.apache.log4j.Logger;
import org.dratedor.MailerFrame;
import org.dratedor.NoteContainerCmds;
import org.dratedor.gui.Gui;
import org.dratedor.gui.MainMenu;
import org.dratedor.mail.Message;
import org.dratedor.util.AccountSettings;
import org.dratedor.util.HeaderRevealState;
import org.dratedor.util.ResourceManager;
import org.dratedor.util.SystemSettings;
import org.dratedor.util.TextFindInfo;

/**
 * Note Viewer for JStreet.
 */
public abstract class NoteWinBase extends JPanel implements KeyListener, MouseListener, Runnable, FocusListener{
	
	private static Logger log = Logger.getLogger(NoteWinBase.class.getName());
	private static final ResourceManager rm = ResourceManager.current();
		
	protected NoteContainer parent;
	private File popfile, lastPopfile;
	protected int bottomCnt;
	private HeaderRevealState headerRevealState;
	private boolean revealHeaderState;
	private boolean keyPressed;
	private boolean formatState;
	private boolean attachmentState;
	private boolean decodeState;
	private String text;
	/**
	 * Set by UI-side calls and read by the loader thread; it both asks for a new load and cuts
	 * short the one in progress.
	 */
	private transient boolean stop;
	private boolean grabFocus;
	private boolean inFocus;
	private transient boolean endThread;
	private SystemSettings profile;
	private AccountSettings accountSettings;
	private List<KeyListener> ourListeners; 
	
	/**
	 * Constructs a message viewer and starts its loader thread.
	 */
	NoteWinBase(NoteContainer parent,boolean format) {
		
		this.parent = parent;
		profile = SystemSettings.getInstance();
		accountSettings = AccountSettings.getCurrentInstance();
		
		headerRevealState=new HeaderRevealState(2);
		decodeState=true;
		grabFocus=true;
		attachmentState=true;
		formatState=format;
		
		startThread();
	}
	
	protected void addCustomKeyListener(KeyListener listener) {		
		if (ourListeners == null)
			ourListeners = new ArrayList<KeyListener>();
		ourListeners.add(listener);		
	}
	
	public List<KeyListener> getCustomKeyListeners() {
		return ourListeners;
	}
	
	/**
	 * Alternates between taking focus and passing it on, so tabbing into the viewer does not trap
	 * focus.
	 */
	public void focusGained(FocusEvent e) {		
		if (inFocus) {
			inFocus=false;
			transferFocus();
		} else {
			getFocusBack();
			inFocus=true;
		}
		Object source = e.getSource();
		if (source instanceof Component)
			parent.lastFocusWindow((Component)source);
	}

	public void focusLost(FocusEvent e) {
	}
	
	public abstract String getSelectedText(MouseEvent e);

	public String getSelectedText() {
		return getSelectedText(null);
	}
	
	@SuppressWarnings("unused")
	public void updateTitle(String s) {
	}
	
	/**
	 * A new thread is started each time; stopThread only sets a flag that the old thread checks
	 * within one 2000 ms wait.
	 */
	public void startThread() {
		endThread=false;
		Thread t=new Thread(this, "NoteWin");
		t.setDaemon(true);
		t.setPriority(3);
		t.start();
	}

	public void stopLoading() {
		stop=true;
	}

	public void stopThread() {
		endThread=true;
	}

	/**
	 * A file equal to the current one is ignored, so the setters below that call load(popfile) do
	 * not start a new read.
	 */
	public synchronized void load(File file) {
		if (file.equals(popfile)) return;
		stop=true;
		popfile = file;
		grabFocus=true;
		if (log.isDebugEnabled()) log.debug("Starting load thread...");
		notify();
	}
	
	@SuppressWarnings("unused")
	public void sayLine(String s) {
	}

	/**
	 * Unlike load, keeps the focus where it is once the reread is done.
	 */
	public synchronized void reload() {
		stop=true;
		grabFocus=false;
		if (log.isDebugEnabled()) log.debug("Starting reload thread...");
		notify();
	}
	
	abstract void resetText();
	
	abstract void loadText(PopFileProcedure pop);
	
	boolean getHtmlState() {
		return true;
	}
	
	abstract int find(TextFindInfo findInfo, boolean again);

	/**
	 * Holds the monitor except while waiting, so load and reload block until a pass ends. The
	 * timed wait is a backstop if notify is missed. stop is checked between steps, so a newer
	 * request throws away stale output.
	 */
	public synchronized void run() {
		while (!endThread) {
			try {
				wait(2000);
			} catch (InterruptedException x) {
				continue;
			}
			if (!stop)
				continue;

			stop=false;
			try {

				// Zero or several selected messages means nothing is shown, and the pane is
				// cleared.
				if (parent.getSelected() > 1 || parent.getSelected() == 0) {
					clear();
				} else {

					PopFileProcedure pop = null;
					Message item=null;

					resetText();
					
					/*
					 * Start with the PopFileProcedure which does most of the work.
					 */
					if (!stop) {
						sayLine(rm.getString("setup.pop.proc"));

						pop = new PopFileProcedure();
						// Reveal-all resets when a different file object is shown; 3 is the header
						// state used for reveal-all.
						if (lastPopfile!=null && lastPopfile!=popfile) {
							revealHeaderState = false;
							parent.setRevealState(revealHeaderState);
						}
						lastPopfile=popfile;
						if (revealHeaderState) {
							pop.setHeaderState(3);
						} else {
							pop.setHeaderState(headerRevealState.getHeaderState());
						}
						pop.setHtml(getHtmlState());
						pop.setDecode(decodeState);
						pop.setAttachment(attachmentState);
						pop.setFormat(formatState);
						pop.setHtmlFont(getFont());
					}

					/*
					 * Next, set the Sticky Mode flag.
					 */
					if (!stop) {
						if (parent.getSelected() == 1) {
							sayLine(rm.getString("getting.selected.msg"));
							item=parent.getSelectedMessage();
							sayLine(rm.getString("check.sticky.note"));
							/*
							 * Check for a sticky notes, before deciding on sticky colors.
							 */
							if (item!=null && !(item.getNotes().length()<=0)) {
								pop.setStickyNotes(true);
							} else {
								pop.setStickyNotes(false);
							}
						}
					}

					/*
					 * Do the actual read and process the file here.
					 */
					if (!stop && popfile!=null) {
						if (popfile.exists()) {
							pop.setMessage(parent.getSelectedMessage());
							sayLine(rm.getString("reading.file"));
							pop.readFile(popfile);
							if (!stop){
								sayLine(rm.getString("loading.text.win"));
								loadText(pop);
								parent.getAttachBar().setMessage(pop);
							}
						} else {
							sayLine(rm.getString("select.msg.file.not.found"));
							if (log.isDebugEnabled()) log.debug(rm.getString("select.msg.file.not.found"));
						}
					}

					parent.validateMessageWindow();

					// A newer request came in during this pass, so its half-built output is
					// cleared.
					if (stop)
						clear();
					
					pop = null;
					sayLine(rm.getString("done"));

					if (profile.isSwitchFocus() && grabFocus && parent.getFrame().isFocused()) {
						if (log.isDebugEnabled()) log.debug("switch focus enabled and now switching focus");
						getFocusBack();
					}
					// Reset so the next load grabs focus again unless reload asks it not to.
					grabFocus=true;
					/*
					 * In single message viewer mode, if there are more than 
					 * one messages selected, clear the viewer.
					 */
					if (parent.getSelected() > 1) {
						clear();
					}
					
					if (item!=null) {
						if (item.isPgpVerified()) {
							parent.showStatus(rm.getString("pgp.verified")+item.getPgpSignedBy());
						} else if (item.isPgpFailed()) {
							parent.showStatus(rm.getString("pgp.failed.verification"));
						} else
							parent.showStatus("");
					} else
						parent.showStatus("");
					
				} 
			} catch (Throwable t) {
				// Caught so that one bad message cannot end the loader thread.
				log.error("run caught "+t, t);
			}
		}
	}

	public File getFile() {
		return popfile;
	}
	
	/**
	 * popfile is cleared at once, but the text is cleared later on the event thread because run
	 * calls this from the loader thread; a file loaded in between keeps its text.
	 */
	public void clear() {
		parent.getAttachBar().setMessage(null);
		popfile = null;
		EventQueue.invokeLater(new Runnable()
		{
			public void run()
			{
				if (popfile != null) return;
				setVisible(false);
				clearText();
				setVisible(true);
			}
		});
	}

	abstract void setText(String s);
	
	abstract void clearText();
	
	protected abstract void updateSticky(Message item);
	
	/**
	 * Use some simple logic to decide if a string is an internet ip or url.
	 * @param text text to check
	 * @return true - the string is a url or ip
	 *         false - the string is not a url
	 */
	public static boolean isUrl(String text) {
		// A dot, slash or at sign past the first character counts as a URL; "a.b" passes, ".com"
		// does not.
		boolean ret_code = false;
		/*
		 * As we don't know what sorts of zany line breaks
		 * may end up in our line of text, clean it up a bit.
		 */
		String url = jstreet.scrubUrl(text).toLowerCase();
		if ((url.indexOf(".") > 0) || (url.indexOf("/") > 0) || (url.indexOf("@") > 0))
			ret_code = true;
		return ret_code;
	}

	/**
	 * Set the reveal headers state and reload the current file.
	 * @param val true to reveal all headers
	 */
	public void setRevealHeaders(boolean val) {
		revealHeaderState = val;
		if (popfile != null) {
			load(popfile);
		}
	}

	/**
	 * Get the status of the toolbar Reveal Headers button.
	 * @return status
	 */
	public boolean getRevealHeaders() {
		return revealHeaderState;
	}

	/**
	 * The setters below rely on load skipping an unchanged file, so they set the state without
	 * rereading.
	 */
	public void setHeaderState(int val) {
		headerRevealState.setHeaderRevealState(val);
		if (popfile!=null)
			load(popfile);
	}

	public HeaderRevealState getHeaderRevealState() {
		return headerRevealState;
	}

	public int getHeaderState() {
		return headerRevealState.getHeaderState();
	}
	
	public void setFormatState(boolean val) {
		this.formatState=val;
		if (popfile!=null)
			load(popfile);
	}

	public boolean getFormatState() {
		return formatState;
	}

	public void setDecodeState(boolean val) {
		this.decodeState=val;
		if (popfile!=null)
			load(popfile);
	}

	public boolean getDecodeState() {
		return decodeState;
	}

	public void setAttachmentState(boolean val) {
		this.attachmentState=val;
		if (popfile!=null)
			load(popfile);
	}

	public boolean getAttachmentState() {
		return attachmentState;
	}

	/**
	 * Called when a key has been pressed and is released.
	 * @param e the key
	 */
	public void keyReleased(KeyEvent e) {
		// Acts only on releases that follow a keyPressed here, so a release whose press went to
		// another component is ignored.
		if (keyPressed) {
			
			if (log.isDebugEnabled()) log.debug("keyReleased("+e+")");
			keyPressed=false;
			
			MainMenu menu = parent.getMainMenu();
			/*
			 * Tab moves the focus to the folder tree or the message list
			 */
			if (e.getKeyCode() == KeyEvent.VK_TAB) {
				e.consume();
				// Plain Tab goes to the list or the folder tree; Shift+Tab always goes to the note
				// list.
				if (e.getModifiers() == 0) {
					if (parent instanceof VirtualFolderList) {
						VirtualFolderList vlf = (VirtualFolderList) parent;
						if (!vlf.isSingleMessageViewer())
							parent.getNoteList().requestFocus();
						else
							vlf.getFocusBack();
					} else
						MailerFrame.folderlist.requestTreeFocus();
				} else if ((e.getModifiers() & KeyEvent.SHIFT_MASK) != 0) {
					parent.getNoteList().requestFocus();
				}
			} else {
				
				NoteContainerCmds cmd = NoteContainerCmds.determineCommand(e);
				if (cmd != null)
				{
					if (log.isDebugEnabled()) log.debug("Execute note command "+cmd); 
					final NoteContainerCmds keyCommand = cmd;
					// Commands run off the event thread so slow mail actions do not freeze the UI;
					// NextPage goes on to the next unread message when already on the last page.
					new Thread("Process key command") {
						public void run() {
							if (keyCommand == NoteContainerCmds.NextPage) {
								if (log.isDebugEnabled()) log.debug("NextPage");
								if ( !goToNextPage())
								{
									if (log.isDebugEnabled()) log.debug("NextUnread");
									NoteContainerCmds.NextUnread.executeNoteCommand(parent);
								}	
							}
							else
								keyCommand.executeNoteCommand(parent);
						}
					}.start();
					e.consume();
				}
				else
				{
					boolean menuHandled = menu.processKeyEvent(e);	
					if (log.isDebugEnabled()) log.debug("(SW) Shortcut key was" + (menuHandled ? "" : " not") + " handled by the menu.");
				}

				if (e.getKeyCode() == KeyEvent.VK_SPACE)
					e.consume();
			}
		}
	}

	public void getFocusBack() {
		requestFocus();
	}
	
	/**
	 * Called when a key has been pressed.
	 * @param e the key
	 */
	public void keyPressed(KeyEvent e) {
		// Consumes command keys and space on press as well, so the viewer's own scroll or click
		// handling does not also run.
		keyPressed=true;
		
		NoteContainerCmds cmd = null;
		cmd = NoteContainerCmds.determineCommand(e);
		if (cmd != null)
		{
			e.consume(); 
		}
		
		if (e.getKeyCode() == KeyEvent.VK_SPACE)
		{
			e.consume();
		}
		
		if (popfile!=null && e.getKeyCode() == KeyEvent.VK_F10 && (e.isShiftDown() || Gui.isPlatformSelectionEvent(e))){
			parent.showViewPopup(this,(getX()+getWidth())/2,getY()+10);
			e.consume();
		}
	}
	
	/**
	 * Called when a key has been pressed and released.
	 * @param e the key
	 */
	public void keyTyped(KeyEvent e) {
	}
	
	/**
	 * Mouse has been pressed and released. Do some housekeeping.
	 * @param e the mouse event
	 */
	public void mouseClicked(MouseEvent e) {
		// Some platforms give the popup trigger on click, so that check is repeated here.
		mousePressed(e);

		if (e.getClickCount() == 2) {
			/*
			 * See if the user has double-clicked in a URL. If they have,
			 * open up a browser and go there
			 */
			String text = getSelectedText(e);
			if (text != null && isUrl(text)) {
				parent.runBrowser(text);
			}
		} else if ((e.getModifiers() & InputEvent.BUTTON1_MASK) == InputEvent.BUTTON1_MASK) {
			/*
			 * close a sticky note if the close button is clicked.
			 */
			if ((e.getX() > (this.getSize().width - 60)) && (e.getY() < 30)) {
				parent.clickSticky();
				e.consume();
			}
		}
	}

	/**
	 * Mouse has entered the viewer. Don't care.
	 * @param e the mouse event
	 */
	public void mouseEntered(MouseEvent e) {
	}
	
	/**
	 * Mouse has left the viewer. Don't care.
	 * @param e the mouse event
	 */
	public void mouseExited(MouseEvent e) {
	}

	/**
	 * Mouse has been pressed. Shows the view popup on a popup trigger.
	 * @param e the mouse event
	 */
	public void mousePressed(MouseEvent e) {
		if (popfile!=null && e.isPopupTrigger()) {
			parent.showViewPopup(this,e.getX(),e.getY());
			e.consume();
		}
	}

	/**
	 * Mouse has been released. Call mousePressed.
	 * @param e the mouse event
	 */
	public void mouseReleased(MouseEvent e) {
		mousePressed(e);
	}
	
	public abstract boolean goToNextPage();
}
