/*
 * Asks the user which messages of a server folder to open and turns that choice into an array of
 * messages. The constructor takes the message count, or asks the folder when the count is
 * negative, then builds the layout and shows the dialog. A radio group offers all messages, new
 * ones, the ten most recent, the ten oldest or a user range, and options the counts cannot satisfy
 * start disabled. OK, or Enter on any listened component except Cancel, runs processSelection.
 * That method builds zero-based indices, fetches each message and stores the array for
 * getMessages, and the dialog closes only when it succeeds. Cancel or closing the window disposes
 * the dialog without touching the stored result.
 */
package dalviro.mailer;

import java.awt.AWTEvent;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.dratedor.dialogs.OKDialog;
import org.dratedor.gui.Gui;
import org.dratedor.gui.PBMDialog;
import org.dratedor.gui.TextFieldInt;
import org.dratedor.server.MailTransferException;
import org.dratedor.server.ServerFolder;
import org.dratedor.server.ServerMessage;
import org.dratedor.util.ResourceManager;

public class ImapMailboxCheck extends PBMDialog
        implements ActionListener, KeyListener, ItemListener {
    private static Logger log = Logger.getLogger(ImapMailboxCheck.class.getName());
    final static int NEW = 1;
    final static int UNSEEN = 2;
    private static ResourceManager rm = ResourceManager.current();
    private Frame frame;
    private ServerFolder mailbox;
    /**
     * Result of the last successful OK. It stays null until then, so a cancelled or closed dialog
     * makes getMessages return null.
     */
    private ServerMessage[] sel;
    private Label text, stopLabel;
    private Checkbox checkAll, checkNew, checkUnseen, checkTop10, checkBot10, checkUser;
    private Button okButton, cancelButton;
    private TextFieldInt start, stop;
    /**
     * The total that every bound and range check uses; the folder is not asked again after
     * construction.
     */
    private int messageCount;
    /**
     * Set by any key press on a listened component, so keyReleased only acts on a release whose
     * press it also saw.
     */
    private boolean keyPressed;

    public ImapMailboxCheck(Frame frame, ServerFolder mailbox, int messages) throws MailTransferException {
        super(frame, true);
        setTitle(rm.getString("open.folder") + mailbox.getName() + "]");
        this.frame = frame;
        this.mailbox = mailbox;
        // Zero or more is taken as given; zero disables OK and the all option, so no selection can
        // run on an empty folder.
        if (messages >= 0)
            messageCount = messages;
        else
            messageCount = mailbox.getMessageCount();
        initWindow();
        // Window events are enabled so that processWindowEvent receives WINDOW_CLOSING and treats
        // it like Cancel.
        enableEvents(AWTEvent.WINDOW_EVENT_MASK);
        show();
    }

    public ServerMessage[] getMessages() {
        return sel;
    }

    /**
     * Rows 1 to 3 pair a label spanning columns 1 to 3 with its value in column 5. The option
     * panel spans the full width in row 5, the status label sits in row 6 and the buttons in row
     * 7. The narrow rows and columns of 5 pixels only add spacing.
     */
    public void initWindow()
            throws MailTransferException {
        GridBagLayout grid = new GridBagLayout();
        int[] rowHeights = {5, 15, 15, 15, 5, 120, 20, 20, 5};
        int[] columnWidths = {5, 60, 5, 60, 5, 20, 80, 5};
        double[] rowWeights = {0D, 0D, 0D, 0D, 0D, 0D, 0D, 0D, 0D, 0D, 0D, 0D, 0D, 0D, 10D};
        double[] columnWeights = {0D, 0D, 0D, 0D, 0D, 0D, 0D, 10D};
        grid.rowHeights = rowHeights;
        grid.columnWidths = columnWidths;
        grid.rowWeights = rowWeights;
        grid.columnWeights = columnWeights;
        GridBagConstraints con = new GridBagConstraints();

        Label label = new Label(rm.getString("total.msgs"), Label.RIGHT);
        add(label);
        jstreet.reset(con);
        con.gridx = 1;
        con.gridy = 1;
        con.gridwidth = 3;
        grid.setConstraints(label, con);

        label = new Label(String.valueOf(messageCount), Label.RIGHT);
        add(label);
        jstreet.reset(con);
        con.gridx = 5;
        con.gridy = 1;
        grid.setConstraints(label, con);

        label = new Label(rm.getString("new.msgs"), Label.RIGHT);
        add(label);
        jstreet.reset(con);
        con.gridx = 1;
        con.gridy = 2;
        con.gridwidth = 3;
        grid.setConstraints(label, con);

        label = new Label(String.valueOf(mailbox.getNewCount()), Label.RIGHT);
        add(label);
        jstreet.reset(con);
        con.gridx = 5;
        con.gridy = 2;
        grid.setConstraints(label, con);

        label = new Label(rm.getString("unseen.msgs"), Label.RIGHT);
        add(label);
        jstreet.reset(con);
        con.gridx = 1;
        con.gridy = 3;
        con.gridwidth = 3;
        grid.setConstraints(label, con);

        boolean unseen = (mailbox.getNewCount() > 0);
        String val = rm.getString("no");
        if (unseen)
            val = rm.getString("yes");
        label = new Label(val, Label.RIGHT);
        add(label);
        jstreet.reset(con);
        con.gridx = 5;
        con.gridy = 3;
        grid.setConstraints(label, con);

        Panel panel = setupCheckPanel();
        add(panel);
        jstreet.reset(con);
        con.gridx = 0;
        con.gridy = 5;
        con.gridwidth = 8;
        grid.setConstraints(panel, con);

        // Status label that starts empty; enableDialog never disables it.
        text = new Label("");
        add(text);
        jstreet.reset(con);
        con.gridx = 1;
        con.gridy = 6;
        con.gridwidth = 6;
        grid.setConstraints(text, con);

        okButton = new Button(rm.getString("ok"));
        okButton.addActionListener(this);
        okButton.addKeyListener(this);
        if (messageCount == 0)
            okButton.setEnabled(false);
        add(okButton);
        jstreet.reset(con);
        con.gridx = 1;
        con.gridy = 7;
        grid.setConstraints(okButton, con);

        cancelButton = new Button(rm.getString("cancel"));
        cancelButton.addActionListener(this);
        cancelButton.addKeyListener(this);
        add(cancelButton);
        jstreet.reset(con);
        con.gridx = 3;
        con.gridy = 7;
        grid.setConstraints(cancelButton, con);

        // The grid is installed after all components and constraints are in place; pack then sizes
        // the dialog before it is fixed in size and centred.
        setLayout(grid);
        pack();
        setResizable(false);
        Gui.centerDialog(this, null);
    }

    /**
     * Builds the radio group with all messages selected by default. Each option is disabled when
     * the counts cannot fill it: new needs at least one new message, the ten-message options need
     * 11 or more, and the range needs at least 2.
     */
    private Panel setupCheckPanel()
            throws MailTransferException {
        Panel panel = new Panel();
        GridBagLayout grid = new GridBagLayout();
        int[] rowHeights = {20, 20, 20, 20, 20, 20, 20};
        int[] columnWidths = {15, 60, 5, 30, 30};
        double[] rowWeights = {0D, 0D, 0D, 0D, 0D, 0D, 0D, 0D, 0D, 0D, 0D, 0D, 0D, 0D, 10D};
        double[] columnWeights = {0D, 0D, 0D, 0D, 0D, 0D, 0D, 10D};
        grid.rowHeights = rowHeights;
        grid.columnWidths = columnWidths;
        grid.rowWeights = rowWeights;
        grid.columnWeights = columnWeights;

        GridBagConstraints con = new GridBagConstraints();
        GridBagConstraints con2 = new GridBagConstraints();
        con2.anchor = GridBagConstraints.WEST;
        CheckboxGroup group = new CheckboxGroup();
        checkAll = new Checkbox(rm.getString("display.all.msgs"), group, true);
        checkAll.addKeyListener(this);
        checkAll.addItemListener(this);
        if (messageCount == 0)
            checkAll.setEnabled(false);
        panel.add(checkAll);
        con2.gridx = 1;
        con2.gridy = 0;
        con2.gridwidth = 4;
        grid.setConstraints(checkAll, con2);

        checkNew = new Checkbox(rm.getString("display.only.new.msgs"), group, false);
        checkNew.addKeyListener(this);
        checkNew.addItemListener(this);
        if (mailbox.getNewCount() == 0)
            checkNew.setEnabled(false);
        panel.add(checkNew);
        con2.gridy = 1;
        grid.setConstraints(checkNew, con2);

        checkTop10 = new Checkbox(rm.getString("display.only.10.recent"), group, false);
        checkTop10.addKeyListener(this);
        checkTop10.addItemListener(this);
        // processSelection's fixed loops of ten depend on this bound to stay inside the folder;
        // with 25 messages, the ten most recent are indices 15 to 24.
        if (messageCount < 11)
            checkTop10.setEnabled(false);
        panel.add(checkTop10);
        con2.gridy = 3;
        grid.setConstraints(checkTop10, con2);

        checkBot10 = new Checkbox(rm.getString("display.only.10.oldest"), group, false);
        checkBot10.addKeyListener(this);
        checkBot10.addItemListener(this);
        if (messageCount < 11)
            checkBot10.setEnabled(false);
        panel.add(checkBot10);
        con2.gridy = 4;
        grid.setConstraints(checkBot10, con2);

        checkUser = new Checkbox(rm.getString("display.start.at"), group, false);
        checkUser.addItemListener(this);
        checkUser.addKeyListener(this);
        if (messageCount < 2)
            checkUser.setEnabled(false);
        panel.add(checkUser);
        con2.gridy = 5;
        con2.gridwidth = 1;
        grid.setConstraints(checkUser, con2);

        // The range fields default to 1 and messageCount, so picking the range option without
        // editing selects every message. They stay disabled until itemStateChanged enables them.
        start = new TextFieldInt(1);
        start.setEnabled(false);
        start.addKeyListener(this);
        panel.add(start);
        jstreet.reset(con);
        con.gridx = 3;
        con.gridy = 5;
        grid.setConstraints(start, con);

        stopLabel = new Label(rm.getString("ending.at"), Label.RIGHT);
        stopLabel.setEnabled(false);
        panel.add(stopLabel);
        jstreet.reset(con);
        con.gridx = 1;
        con.gridy = 6;
        grid.setConstraints(stopLabel, con);

        stop = new TextFieldInt(messageCount);
        stop.setEnabled(false);
        stop.addKeyListener(this);
        panel.add(stop);
        jstreet.reset(con);
        con.gridx = 3;
        con.gridy = 6;
        grid.setConstraints(stop, con);
        panel.setLayout(grid);
        return panel;
    }

    /**
     * An event from the range option enables both fields and the ending label; an event from any
     * other option disables them again.
     */
    public void itemStateChanged(ItemEvent e) {
        boolean val = false;
        if (e.getSource() == checkUser)
            val = true;
        start.setEnabled(val);
        stop.setEnabled(val);
        stopLabel.setEnabled(val);
    }

    public void keyPressed(KeyEvent keyevent) {
        keyPressed = true;
    }

    /**
     * An Enter release acts as Cancel when Cancel has the focus and as OK everywhere else,
     * including the checkboxes and range fields. The flag is cleared after every release, whatever
     * the key.
     */
    public void keyReleased(KeyEvent e) {
        if (keyPressed && e.getKeyCode() == KeyEvent.VK_ENTER) {
            Object evt = okButton;
            if (e.getSource() == cancelButton)
                evt = cancelButton;
            ActionEvent ae = new ActionEvent(evt, ActionEvent.ACTION_PERFORMED, "");
            actionPerformed(ae);
        }
        keyPressed = false;
    }

    public void keyTyped(KeyEvent keyevent) {
    }

    /**
     * If a message fetch fails, the error is only logged and the dialog stays open, leaving any
     * previous result in place.
     */
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == okButton) {
            try {
                if (processSelection())
                    closeWindow();
            } catch (MailTransferException x) {
                log.error("actionPerformed caught " + x, x);
            }
        } else if (e.getSource() == cancelButton)
            closeWindow();
    }

    /**
     * Returns false only when the range option holds invalid input; every other case fills indices
     * in ascending order. The array of size total is always large enough, because no branch yields
     * more than total indices, and cnt counts the filled slots.
     */
    private boolean processSelection()
            throws MailTransferException {
        boolean ret_code = true;
        int total = messageCount;
        int cnt = 0;
        int[] sel = new int[total];
        if (checkAll.getState()) {
            for (int i = 0; i < total; i++)
                sel[cnt++] = i;
        } else if (checkNew.getState()) {
            // Treats the new messages as the last ones in the folder: with 25 messages and 3 new,
            // the indices are 22, 23 and 24.
            for (int i = total - mailbox.getNewCount(); i < total; i++)
                sel[cnt++] = i;
        } else if (checkTop10.getState()) {
            for (int i = total - 10; i < total; i++)
                sel[cnt++] = i;
        } else if (checkBot10.getState()) {
            for (int i = 0; i < 10; i++)
                sel[cnt++] = i;
        } else if (checkUser.getState()) {
            // The checks run in this order: start below 1, end below 1, start above total, end
            // above total. The first failure shows a message, moves focus to the offending field
            // and leaves ret_code false, so the dialog stays open.
            int istart = start.getInt();
            int iend = stop.getInt();
            ret_code = false;
            if (istart < 1) {
                OKDialog d = new OKDialog(frame, rm.getString("enter.valid.start"));
                start.requestFocus();
            } else if (iend < 1) {
                OKDialog d = new OKDialog(frame, rm.getString("enter.valid.end"));
                stop.requestFocus();
            } else if (istart > total) {
                OKDialog d = new OKDialog(frame, rm.getString("enter.start.large"));
                start.requestFocus();
            } else if (iend > total) {
                OKDialog d = new OKDialog(frame, rm.getString("enter.end.large"));
                stop.requestFocus();
            } else {
                ret_code = true;
                // Reversed bounds are swapped rather than rejected. A start of 5 and an end of 2
                // with 25 messages becomes 2 to 5, which gives zero-based indices 1 to 4, four
                // messages in all.
                if (istart > iend) {
                    int temp = istart;
                    istart = iend;
                    iend = temp;
                }
                for (int i = istart - 1; i < iend; i++)
                    sel[cnt++] = i;
            }
        }

        // Messages are fetched one by one. The field is assigned only after the loop, so a fetch
        // that throws leaves the earlier result unchanged.
        if (ret_code) {
            ServerMessage[] msgs = new ServerMessage[cnt];
            for (int i = 0; i < cnt; i++)
                msgs[i] = mailbox.getMessage(sel[i]);
            this.sel = msgs;
        }
        return ret_code;
    }

    /**
     * Walks nested containers recursively and sets each component's enabled state, but it never
     * touches Cancel or the status label, so both stay usable while the rest is disabled.
     */
    public void enableDialog(Container cont, boolean val) {
        Component ccomp = null;
        for (int i = 0; i < cont.getComponentCount(); i++) {
            ccomp = cont.getComponent(i);
            if (ccomp instanceof Container)
                enableDialog((Container) ccomp, val);
            if (ccomp != cancelButton && ccomp != text)
                ccomp.setEnabled(val);
        }
    }

    public void processWindowEvent(WindowEvent evt) {
        if (evt.getID() == WindowEvent.WINDOW_CLOSING)
            closeWindow();
        else
            super.processWindowEvent(evt);
    }

    /**
     * A NullPointerException raised by dispose is logged instead of being passed on to the event
     * caller.
     */
    public void closeWindow() {
        try {
            dispose();
        } catch (NullPointerException e) {
            log.error("closeWindow caught " + e, e);
        }
    }

    private void retrieveMessages(final int style) {
        enableDialog(this, false);
        new Thread() {
            public void run() {
                try {
                    ServerMessage msg[] = mailbox.getMessages();
                    Vector v = new Vector();
                    for (int i = 0; i < msg.length; i++) {
                        if (style == NEW && msg[i].isNew() ||
                                style == UNSEEN && msg[i].isUnseen()) {
                            v.addElement(msg[i]);
                        }
                    }
                    sel = new ServerMessage[v.size()];
                    v.copyInto(sel);
                    enableDialog(ImapMailboxCheck.this, true);
                    text.setText("");
                } catch (MailTransferException x) {
                    log.error("retrieveMessages caught " + x, x);
                }
            }
        }.start();
    }

}
