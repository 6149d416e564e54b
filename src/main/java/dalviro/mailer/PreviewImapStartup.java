package dalviro.mailer;

import java.awt.Checkbox;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;

import org.apache.log4j.Logger;
import org.dratedor.dialogs.StandardDialog;
import org.dratedor.gui.Gui;
import org.dratedor.gui.PBMTextField;
import org.dratedor.server.DriverState;
import org.dratedor.server.ServerConnection;

/**
 * The logon prompt: shows the server of a connection and lets the user type the user ID and the
 * password into the connection's settings before it connects. For the preview window it also
 * offers the driver's debug mode. proceed() tells whether the user chose to connect.
 */
public class PreviewImapStartup extends StandardDialog {
    private static Logger log = Logger.getLogger(PreviewImapStartup.class.getName());

    private ServerConnection conn;
    private PreviewImapMail preview;
    private TextField userField, passwordField;
    private Checkbox debugBox;
    private boolean proceed;

    public PreviewImapStartup(Frame parent, ServerConnection conn, PreviewImapMail preview) {
        super(true, parent);
        this.conn = conn;
        this.preview = preview;
        setupDialog(rm.getString("logon.msg.server"), true);
        Gui.centerDialog(this, parent);
    }

    protected void setupDialog(Panel upperPanel) {
        DriverState state = conn.state();
        upperPanel.setLayout(new GridBagLayout());
        GridBagConstraints c = getDefaultConstraints();
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.HORIZONTAL;

        c.gridy = 0;
        upperPanel.add(new Label(rm.getString("server.name")), c);
        upperPanel.add(new Label(state.getName()), c);

        c.gridy = 1;
        upperPanel.add(new Label(rm.getString("userid")), c);
        // A missing user or password shows as an empty field, so setInitialFocus puts the focus on
        // the user field.
        userField = new PBMTextField(state.getUser() == null ? "" : state.getUser(), 24);
        userField.addKeyListener(this);
        upperPanel.add(userField, c);

        c.gridy = 2;
        upperPanel.add(new Label(rm.getString("password")), c);
        passwordField = new PBMTextField(state.getPassword() == null ? "" : state.getPassword(), 24);
        passwordField.setEchoChar('*');
        passwordField.addKeyListener(this);
        upperPanel.add(passwordField, c);

        // The debug box exists only when a preview is given; without one debugBox stays null and
        // actionPerformed skips the debug setting.
        if (preview != null) {
            c.gridy = 3;
            c.gridx = 1;
            debugBox = new Checkbox(rm.getString("debug.mode"), preview.getDebug());
            upperPanel.add(debugBox, c);
        }
        createButtons(9);
    }

    /**
     * The user field gets the focus, or the password field when the user ID is known.
     */
    public void setInitialFocus() {
        if (userField.getText().length() > 0) {
            passwordField.requestFocus();
        } else {
            userField.requestFocus();
        }
    }

    /**
     * OK writes the typed logon into the connection's settings and sets proceed. Cancel leaves the
     * settings as they were. Any other event keeps the dialog open and leaves proceed unchanged.
     */
    public void actionPerformed(ActionEvent evt) {
        super.actionPerformed(evt);
        if (isOK()) {
            DriverState state = conn.state();
            // The user ID is trimmed, but the password is stored exactly as typed, spaces
            // included.
            state.setUser(userField.getText().trim());
            state.setPassword(passwordField.getText());
            // debugBox is non-null only when preview was given, so preview is never null here.
            if (debugBox != null) {
                preview.setDebug(debugBox.getState());
            }
            proceed = true;
            dispose();
        } else if (isCanceled()) {
            if (log.isDebugEnabled()) {
                log.debug("logon cancelled for " + conn.state().getName());
            }
            proceed = false;
            dispose();
        }
    }

    /**
     * Whether the user chose to connect.
     */
    public boolean proceed() {
        return proceed;
    }
}
