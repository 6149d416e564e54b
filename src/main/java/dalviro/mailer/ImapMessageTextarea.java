/*
 * Shows a message's plain text read-only, with a popup menu and opening of double-clicked URLs,
 * and reports focus and Tab navigation to the PreviewImapMail parent. The loaded flag, set by
 * setText and cleared by clear, decides whether the popup may appear, so the menu only shows while
 * text is present.
 */
package dalviro.mailer;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Font;
import java.awt.IllegalComponentStateException;
import java.awt.PopupMenu;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import org.apache.log4j.Logger;
import org.dratedor.gui.PBMTextArea;
import org.dratedor.util.SystemSettings;

/**
 * Implements the read-only text area for a message's plain text.
 */
public class ImapMessageTextarea extends PBMTextArea implements FocusListener {
    private static Logger log = Logger.getLogger(ImapMessageTextarea.class.getName());
    private PopupMenu popup;
    private PreviewImapMail parent;
    private boolean loaded;
    private boolean formatState;
    private boolean keyPressed;

    ImapMessageTextarea(PreviewImapMail parent, Font font, boolean formatState, PopupMenu popup) {
        super("", 1, 1, 1);
        this.parent = parent;
        this.popup = popup;
        setFont(font);
        this.formatState = formatState;
        initWindow();
        addFocusListener(this);
    }

    public void focusGained(FocusEvent e) {
        Object source = e.getSource();
        if (source instanceof Component)
            parent.lastFocusWindow((Component) source);
    }

    public void focusLost(FocusEvent e) {
    }

    private void initWindow() {
        setReadOnly(true);
        // Mouse events are enabled so that processMouseEvent sees popup triggers and double
        // clicks.
        enableEvents(AWTEvent.MOUSE_EVENT_MASK);
    }

    public void keyPressed(KeyEvent e) {
        keyPressed = true;
        super.keyPressed(e);
    }

    /**
     * Tab is consumed whatever its modifiers. With no modifiers it moves focus to the folder tree,
     * and with Shift to the message list. Any other modifier set without Shift moves nothing.
     */
    public void keyReleased(KeyEvent e) {
        if (keyPressed) {
            if (log.isDebugEnabled())
                log.debug("keyReleased(" + e + ")");
            keyPressed = false;
            parent.getMainMenu();

            if (e.getKeyCode() == KeyEvent.VK_TAB) {
                e.consume();
                if (e.getModifiers() == 0) {
                    if (log.isDebugEnabled())
                        log.debug("Changing focus to folder tree");
                    parent.getFolderTree().getTree().requestFocus();
                } else if ((e.getModifiers() & InputEvent.SHIFT_MASK) != 0) {
                    if (log.isDebugEnabled())
                        log.debug("Changing focus to folder list");
                    parent.notelist.requestFocus();
                }
            }
        }
    }

    /**
     * Shows the popup menu on the popup trigger and opens a
     * double-clicked URL in the browser.
     */
    public void processMouseEvent(MouseEvent e) {
        // When no text is loaded or no menu is set, a popup trigger falls through to the later
        // branches.
        if (e.isPopupTrigger() && loaded && popup != null) {
            // Bring up the menu
            popup.show(this, e.getX(), e.getY());
            e.consume();
        } else if (e.getID() == MouseEvent.MOUSE_CLICKED && e.getClickCount() == 2) {
            String text = getSelectedText();
            if (NoteWinText.isUrl(text))
                parent.runBrowser(text);
        } else
            super.processMouseEvent(e);
    }

    public void setFormatState(boolean formatState) {
        this.formatState = formatState;
    }

    public void clear() {
        super.setText("");
        loaded = false;
    }

    /**
     * Hidden while the text is replaced, then the caret returns to the top. An
     * IllegalComponentStateException from that is ignored, and focus is taken only when the
     * switch-focus setting is on.
     */
    public void setText(String text) {
        setVisible(false);
        super.setText(text);
        try {
            setCaretPosition(0);
        } catch (IllegalComponentStateException e) {
        }
        setVisible(true);
        loaded = true;
        if (SystemSettings.getInstance().isSwitchFocus())
            requestFocus();
    }
}
