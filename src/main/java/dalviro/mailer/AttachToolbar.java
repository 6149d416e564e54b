package dalviro.mailer;

import java.awt.Button;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Vector;

import org.dratedor.MailerFrame;

/**
 * The attachment bar under the message view: one button per attachment of the shown message.
 * A click sends an ActionEvent with the command "attach-toolbar" to the listeners, which call
 * actionPerformed() back to open or save that attachment. The bar hides itself when the message
 * has no attachments.
 */
public class AttachToolbar extends Panel {

    public static final String COMMAND = "attach-toolbar";

    private Frame owner;
    private MailerFrame main;
    private Vector<ActionListener> listeners = new Vector<ActionListener>();
    private File selected;

    public AttachToolbar(Frame owner, MailerFrame main) {
        super(new FlowLayout(FlowLayout.LEFT, 4, 2));
        this.owner = owner;
        this.main = main;
    }

    public void addActionListener(ActionListener l) {
        listeners.addElement(l);
    }

    public void removeActionListener(ActionListener l) {
        listeners.removeElement(l);
    }

    /**
     * Shows the attachments of the read message; null (or a message without attachments) empties
     * and hides the bar.
     */
    public void setMessage(PopFileProcedure pop) {
        removeAll();
        selected = null;
        // With no message the array is empty, so no buttons are added and the bar is hidden.
        File[] files = pop == null ? new File[0] : pop.getAttachments(0);
        for (int i = 0; i < files.length; i++) {
            // Each button captures its own file, so a click selects that attachment.
            final File file = files[i];
            Button b = new Button(file.getName());
            b.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // The file is set before listeners run because they call actionPerformed()
                    // back, which reads it.
                    selected = file;
                    fireAction();
                }
            });
            add(b);
        }
        setVisible(files.length > 0);
        // Needed after removeAll() and add() so the new buttons are laid out.
        validate();
    }

    private void fireAction() {
        ActionEvent evt = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, COMMAND);
        // Iterates over a copy so a listener may add or remove listeners while being notified.
        Object[] targets = listeners.toArray();
        for (int i = 0; i < targets.length; i++)
            ((ActionListener) targets[i]).actionPerformed(evt);
    }

    /**
     * Opens or saves the attachment last clicked.
     */
    public void actionPerformed() {
        // Does nothing before any button was clicked, or after setMessage() reset the choice.
        if (selected != null)
            new HandleAttachFile(owner, main, selected);
    }

    /** Empties the bar when its message view goes away. */
    public void stop() {
        setMessage(null);
    }

    /** Empties the bar when the account is closed. */
    public void close() {
        stop();
    }
}
