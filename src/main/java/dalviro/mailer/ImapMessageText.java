package dalviro.mailer;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Label;
import java.awt.Panel;
import java.awt.PopupMenu;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.dratedor.dialogs.OKDialog;
import org.dratedor.font.FontManager;
import org.dratedor.gui.Gui;
import org.dratedor.server.MailTransferException;
import org.dratedor.server.ServerMessage;
import org.dratedor.util.FileUtil;
import org.dratedor.util.ResourceManager;
import org.dratedor.util.Util;

/**
 * Class which handles the loading and viewing of mail messages.
 */
public class ImapMessageText extends Panel implements ActionListener, ClipboardOwner, Runnable {
    private static final ResourceManager rm = ResourceManager.current();
    private volatile int style;
    private PreviewImapMail frame;
    private ServerMessage msg;
    private Thread loadthread;
    private PopupMenu popup;
    private ImapMessageTextarea textarea;
    private ImapMessageWebKit webkit;
    private Label text;
    private AttachToolbar attachbar;
    private File popfile, msgdir, attachdir;
    /**
     * Passed unchanged to PopFileProcedure.setHeaderState for each load.
     */
    private int headerState = 2;
    private PopFileProcedure pop;
    private Font font;
    private int reloads;
    private boolean formatState = true, attachmentState = true, decodeState = true,
            stop;

    ImapMessageText(PreviewImapMail frame, File msgdir, File attachdir, final int viewStyle) {
        this.frame = frame;
        this.msgdir = msgdir;
        this.attachdir = attachdir;
        init(viewStyle);

    }

    public void setPopup(PopupMenu popup) {
        this.popup = popup;
        if (textarea != null) {
            textarea = null;
            if (style == 1)
                initTextWindow(1);
        }
    }

    public void setViewStyle(int style) {
        initTextWindow(style);
    }

    public int getViewStyle() {
        return style;
    }

    private void init(final int viewStyle) {
        attachbar = new AttachToolbar(frame, frame.getFrameParent());
        attachbar.setVisible(false);
        attachbar.addActionListener(this);

        setLayout(new BorderLayout());
        add("South", attachbar);

        initTextWindow(viewStyle);
    }

    /**
     * Child 0 is always the attachment toolbar added by init, so a second child is the current
     * view. Views are created on first use and kept, so switching back reuses them. Any style
     * other than 2 is the text view 1, as in the main viewer. Style 2 adds a view only on JDK 7 or
     * later; otherwise the panel shows no view.
     */
    public void initTextWindow(int viewStyle) {
        // remove the old view (either webkit or textarea), if found.
        if (getComponentCount() == 2)
            remove(1);
        style = (viewStyle == 2) ? 2 : 1;
        switch (style) {
            case 1:
                if (textarea == null) {
                    textarea = new ImapMessageTextarea(frame, font, formatState, popup);
                    FontManager.updateComponent(textarea);
                }
                add(textarea);
                break;
            case 2:
                if (Util.isJDK7plus()) {
                    if (webkit == null) {
                        webkit = new ImapMessageWebKit(frame);
                        FontManager.updateComponent(webkit);
                    }
                    add(webkit);
                }
                break;
        }
        if (popfile != null)
            load();
    }

    /**
     * Each setter below reloads the current message so the change shows at once.
     */
    public void setHeaderState(int val) {
        headerState = val;
        load();
    }

    public int getHeaderState() {
        return headerState;
    }

    public boolean getFormatState() {
        return formatState;
    }

    public void setFormatState(boolean val) {
        formatState = val;
        load();
    }

    public void setDecodeState(boolean val) {
        decodeState = val;
        load();
    }

    public boolean getDecodeState() {
        return decodeState;
    }

    public void setAttachmentState(boolean val) {
        attachmentState = val;
        load();
    }

    public boolean getAttachmentState() {
        return attachmentState;
    }

    /**
     * Handles events from the attachment toolbar.
     */
    public void actionPerformed(ActionEvent e) {
        String cmd = e.getActionCommand();
        if ("attach-toolbar".equals(cmd))
            attachbar.actionPerformed();
    }

    /**
     * Loads the last set message.
     */
    public void load() {
        if (msg != null)
            load(msg, text);
    }

    /**
     * Loads a message.  If an existing thread is running, stop that thread before
     * starting a new one.
     */
    public void load(ServerMessage msg, Label text) {
        // Raising stop tells a running load to skip its remaining work. The new thread then waits
        // for run's lock, and its run clears the flag again.
        stop = true;
        this.msg = msg;
        this.text = text;
        // Kick off a new thread to do the downloading and parsing
        loadthread = new Thread(this, "ImapMessageText.load");
        loadthread.start();
    }

    /**
     * Clears the text area and cleans up.
     */
    public void clear() {
        stop = true;

        // The listener is removed here and is added again by the next run.
        attachbar.stop();
        attachbar.removeActionListener(this);
        if (popfile != null) {
            popfile.delete();
            popfile = null;
        }
        switch (style) {
            case 1:
                textarea.clear();
                break;
            case 2:
                if (Util.isJDK7plus())
                    webkit.clear();
                break;
        }
    }

    /**
     * Controls the 'enabledness' of this panel and its current view.
     */
    public void setEnabled(boolean val) {
        switch (style) {
            case 1:
                textarea.setEnabled(val);
                break;
            case 2:
                if (Util.isJDK7plus())
                    webkit.setEnabled(val);
                break;
        }
        super.setEnabled(val);
    }

    /**
     * The thread run method for downloading a message and
     * displaying it in the text area.
     */
    public synchronized void run() {
        // run is synchronized, so loads never overlap. A newer load waits here and resets stop,
        // while the older load it interrupted sees stop raised and skips parsing and display.
        stop = false;
        attachbar.removeActionListener(this);
        attachbar.addActionListener(this);
        pop = null;
        // Hidden while the content changes, then shown again by the finally block even when the
        // download fails.
        setVisible(false);
        // Get the next pop file to use.
        popfile = FileUtil.generateName(msgdir);
        try {
            text.setText(rm.getString("reading.msg"));
            if (popfile != null) {
                // The stream is closed in finally so the file can be read and later deleted even
                // when the download throws.
                FileOutputStream out = new FileOutputStream(popfile);
                try {
                    frame.setTargetStream(out);
                    msg.download(3);
                } finally {
                    out.close();
                }
            }
            text.setText(rm.getString("loading.msg"));
            // Parse the downloaded message
            pop = new PopFileProcedure();
            attachbar.setMessage(pop);
            pop.setHeaderState(headerState);
            pop.setStickyNotesOff();
            // Plain text view 1 gets non-HTML output; any other style gets HTML.
            if (style == 1)
                pop.setHtml(false);
            else
                pop.setHtml(true);
            pop.setDecode(decodeState);
            pop.setAttachment(attachmentState);
            pop.setFormat(formatState);
            pop.setHtmlFont(font);
            if (!stop && popfile != null) {
                pop.readFile(popfile);
                // Store off attachments
                attachbar.setMessage(pop);
            }

            if (!stop && popfile != null) {
                switch (style) {
                    case 1:
                        textarea.clear();
                        textarea.setText(pop.getPopText());
                        break;
                    case 2:
                        if (Util.isJDK7plus())
                            webkit.loadText(pop);
                        break;
                }
            }
        } catch (IOException x) {
            OKDialog dialog = new OKDialog(this, x.toString());
        } catch (MailTransferException x) {
            OKDialog dialog = new OKDialog(this, x.toString());
        } finally {
            setVisible(true);
        }
        text.setText("");
        // With several messages selected in the list, the preview is cleared instead of showing
        // just one of them.
        if (stop || frame.notelist.getSelectedItemCount() > 1) {
            clear();
        }
        ((PreviewImapMail) Gui.getFrame(this)).enableMenu(true);
    }

    // Clipboard operation items
    public void lostOwnership(Clipboard clipboard, Transferable transferable) {
    }

    public boolean copy() {
        boolean ret_code = false;
        String str = null;
        switch (style) {
            case 1:
                str = textarea.getSelectedText();
                break;
            case 2:
                // The web view gives no selection, so copy returns false there.
                break;
        }
        if (str != null) {
            StringSelection s = new StringSelection(str);
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(s, s);
            // An empty selection is still placed on the clipboard but is reported as no copy.
            if (str.length() > 0)
                ret_code = true;
        }
        return ret_code;
    }

    public String getSelectedText() {
        String str = null;
        switch (style) {
            case 1:
                str = textarea.getSelectedText();
                break;
            case 2:
                break;
        }
        return str;
    }
}
