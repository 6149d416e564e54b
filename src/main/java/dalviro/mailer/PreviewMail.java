package dalviro.mailer;

import java.awt.BorderLayout;
import java.awt.Label;
import java.awt.List;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.dratedor.dialogs.OKDialog;
import org.dratedor.dialogs.StandardDialog;
import org.dratedor.gui.Gui;
import org.dratedor.server.AbstractMailDriver;
import org.dratedor.server.InboundMailDriver;

/**
 * The window of File > Preview mail: lists the account's inbound servers and opens a
 * PreviewImapMail window for the one chosen. The preview gets a driver instance of its own, made
 * from the chosen server's settings, so its session never mixes with the main window's retrieval.
 * While the preview is open this window stays hidden; when the preview closes, the preview is
 * over and the main window is told so.
 */
public class PreviewMail extends StandardDialog {
    private static Logger log = Logger.getLogger(PreviewMail.class.getName());

    private jstreet parent;
    private List serverList;
    private Vector servers;
    private PreviewImapMail current;

    public PreviewMail(jstreet parent) {
        super(true, parent);
        this.parent = parent;
        setupDialog(rm.getString("preview.mail"), false);
    }

    protected void setupDialog(Panel upperPanel) {
        upperPanel.setLayout(new BorderLayout(4, 4));
        upperPanel.add(new Label(rm.getString("preview.select.server")), BorderLayout.NORTH);
        serverList = new List(6, false);
        serverList.addActionListener(this);
        upperPanel.add(serverList, BorderLayout.CENTER);
        createButtons(9);
    }

    /**
     * Fills the list with the inbound servers. With none, the preview ends at once.
     */
    public void start() {
        // The list is cleared first so that a second start() does not append to the last fill.
        servers = parent.getServerDriver().getServers(false);
        serverList.removeAll();
        for (int i = 0; i < servers.size(); i++) {
            serverList.add(((InboundMailDriver)servers.elementAt(i)).state().getName());
        }
        // With no servers the message is shown and this window is closed, which also tells the
        // main window the preview is over.
        if (servers.isEmpty()) {
            new OKDialog(parent, rm.getString("preview.no.servers"));
            close();
            return;
        }
        // The first server is preselected, so OK works without picking one.
        serverList.select(0);
        pack();
        Gui.centerDialog(this, parent);
    }

    public void actionPerformed(ActionEvent evt) {
        super.actionPerformed(evt);
        // A double-click or Enter in the list acts like OK.
        if (evt.getSource() == serverList || isOK()) {
            int index = serverList.getSelectedIndex();
            // The index is -1 when nothing is selected; then nothing opens.
            if (index >= 0) {
                openPreview((AbstractMailDriver)servers.elementAt(index));
            }
        } else if (isCanceled()) {
            close();
        }
    }

    /**
     * Opens the preview window on a new driver instance for this server.
     */
    private void openPreview(AbstractMailDriver server) {
        if (log.isDebugEnabled()) {
            log.debug("openPreview " + server.state().getName());
        }
        // The driver is made from the server's state, so the main window's driver object is never
        // used by the preview.
        InboundMailDriver driver = (InboundMailDriver)parent.getServerDriver().instantiateDriver(server.state());
        // This window is only hidden, not disposed, so previewDone can still close it.
        setVisible(false);
        current = new PreviewImapMail(parent, this, driver);
        current.start();
    }

    /**
     * Called by a preview window when it closes.
     */
    public void previewDone(PreviewImapMail preview) {
        // Only the preview opened last ends this window; a call from an older one is ignored.
        if (preview == current) {
            current = null;
            close();
        }
    }

    /**
     * Brings the open preview window, or else this one, to the front.
     */
    public void toFront() {
        if (current != null) {
            current.toFront();
        } else {
            super.toFront();
        }
    }

    private void close() {
        dispose();
        // The main window is told only while this is still its preview.
        if (parent.getPreview() == this) {
            parent.previewDone();
        }
    }
}
