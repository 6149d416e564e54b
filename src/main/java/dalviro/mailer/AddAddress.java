/*
 * Collects a nickname, e-mail address, full name, organization and short-list flag for a new
 * address book entry, prefilled from an EMailAddress. The constructor builds the grid layout and
 * then shows the dialog; the OK and Cancel buttons and Enter all go through actionPerformed. OK
 * runs addToBook, which validates the fields in order and hands them to AddressBook.addAddress,
 * and the dialog closes only if that succeeds. Cancel and closing the window dispose it without
 * saving.
 */
package dalviro.mailer;

import java.awt.AWTEvent;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;

import org.dratedor.dialogs.OKDialog;
import org.dratedor.gui.Gui;
import org.dratedor.gui.PBMDialog;
import org.dratedor.gui.PBMTextField;
import org.dratedor.mail.EMailAddress;
import org.dratedor.util.ResourceManager;

public class AddAddress extends PBMDialog implements KeyListener, ActionListener
{
    /**
     * Shared by all instances and used for the title, labels and error messages.
     */
    private static final ResourceManager rm = ResourceManager.current();
    /**
     * Set by keyPressed and cleared on every release, so Enter acts only when its press also
     * reached one of this dialog's components.
     */
    private boolean keyPressed;
    public boolean ret_code;

    private AddressBook addrbook;
    private Frame frame;
    private Button okButton;
    private Button cancelButton;
    private Checkbox shortCheck;

    private TextField nickField;
    private TextField addrField;
    private TextField nameField;
    private TextField orgField;

    /**
     * Constructor.
     */
    AddAddress(Frame frame, AddressBook addrbook, EMailAddress addr)
    {
        super(frame, true);

        setTitle(rm.getString("book.nickname"));

        nickField = new PBMTextField(addr.getNickname());
        addrField = new PBMTextField(addr.getAddress());
        nameField = new PBMTextField(addr.getName());
        // The organization always starts empty; the EMailAddress supplies only nickname, address
        // and name.
        orgField = new PBMTextField();

        this.frame    = frame;
        this.addrbook = addrbook;
        setupDialog(rm);
        // show() runs after setupDialog, so the dialog is laid out and centred before it appears.
        show();
    }

    private void setupDialog(ResourceManager rm)
    {
        /* Initialize the GridBagLayout */
        GridBagLayout grid = new GridBagLayout();

        /* The number of pixels in each row and column */
        int[] rowHeights = new int[]    {5, 20, 5, 20, 5, 20, 5, 20, 5, 20, 15, 20, 5};
        // Labels span columns 1 to 3, 60+5+60 = 125 pixels, and fields sit in column 5, 150 pixels
        // wide, which takes any extra width through its weight of 10.0.
        int[] columnWidths = new int[]  {5, 60,       5, 60,       5, 150,             5};
        // Rows alternate 5-pixel gaps with 20-pixel lines at 1, 3, 5, 7, 9 and 11, with 15 pixels
        // before the buttons; the last row's weight takes any extra height.
        double[] rowWeights = new double[] {0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0,  0.0, 10.0};
        double[] columnWeights = new double[] {0.0, 0.0, 0.0, 0.0, 0.0, 10.0,             0.0};

        /* Assign the GridBagLayout attributes */
        grid.rowHeights = rowHeights;
        grid.columnWidths = columnWidths;
        grid.rowWeights = rowWeights;
        grid.columnWeights = columnWeights;

        // One constraints object is reused for every component; GridBagLayout.setConstraints
        // stores a copy, so later changes do not affect components already placed.
        GridBagConstraints con = new GridBagConstraints();

        // Nickname label/field
        Label label = new Label(rm.getString("nickname"), Label.RIGHT);
        add(label);
        jstreet.reset(con);
        con.gridx = 1;
        con.gridy = 1;
        con.gridwidth = 3;
        grid.setConstraints(label, con);

        nickField.addKeyListener(this);
        add(nickField);
        jstreet.reset(con);
        con.gridx = 5;
        con.gridy = 1;
        grid.setConstraints(nickField, con);

        // Address field
        label = new Label(rm.getString("email.address"), Label.RIGHT);
        add(label);
        jstreet.reset(con);
        con.gridx = 1;
        con.gridy = 3;
        con.gridwidth = 3;
        grid.setConstraints(label, con);

        addrField.addKeyListener(this);
        add(addrField);
        jstreet.reset(con);
        con.gridx = 5;
        con.gridy = 3;
        grid.setConstraints(addrField, con);


        // Name field
        label = new Label(rm.getString("full.name"), Label.RIGHT);
        add(label);
        jstreet.reset(con);
        con.gridx = 1;
        con.gridy = 5;
        con.gridwidth = 3;
        grid.setConstraints(label, con);

        nameField.addKeyListener(this);
        add(nameField);
        jstreet.reset(con);
        con.gridx = 5;
        con.gridy = 5;
        grid.setConstraints(nameField, con);

        // Organization field
        label = new Label(rm.getString("organization"), Label.RIGHT);
        add(label);
        jstreet.reset(con);
        con.gridx = 1;
        con.gridy = 7;
        con.gridwidth = 3;
        grid.setConstraints(label, con);

        orgField.addKeyListener(this);
        add(orgField);
        jstreet.reset(con);
        con.gridx = 5;
        con.gridy = 7;
        grid.setConstraints(orgField, con);

        // Short list checkbox
        shortCheck = new Checkbox(rm.getString("short.list"));
        add(shortCheck);
        jstreet.reset(con);
        con.gridx = 5;
        con.gridy = 9;
        grid.setConstraints(shortCheck, con);

        // OK/Cancel buttons
        okButton = new Button(rm.getString("ok"));
        okButton.addActionListener(this);
        okButton.addKeyListener(this);
        add(okButton);
        jstreet.reset(con);
        con.gridx = 1;
        con.gridy = 11;
        grid.setConstraints(okButton, con);

        cancelButton = new Button(rm.getString("cancel"));
        cancelButton.addActionListener(this);
        cancelButton.addKeyListener(this);
        add(cancelButton);
        jstreet.reset(con);
        con.gridx = 3;
        con.gridy = 11;
        grid.setConstraints(cancelButton, con);

        // Attach the GridBagLayout to the dialog
        setLayout(grid);
        pack();

        Gui.centerDialog(this, frame);

        /* Enable window events */
        enableEvents(AWTEvent.WINDOW_EVENT_MASK);
    }

    /**
     * Invoked when a key has been pressed.
     */
    public void keyPressed(KeyEvent e)
    {
        keyPressed = true;
    }

    /**
     * Invoked when a key has been released.
     */
    public void keyReleased(KeyEvent e)
    {
        // Enter on Cancel cancels; Enter on any field or on OK acts as OK.
        if (keyPressed && e.getKeyCode() == KeyEvent.VK_ENTER)
        {
            Object evt = okButton;
            if (e.getSource() == cancelButton)
                evt = cancelButton;

            // Event handlers will need an event with an evt.getSource() method...
            ActionEvent ae = new ActionEvent(evt, ActionEvent.ACTION_PERFORMED, "");
            // actionPerformed only reads the source, so the command string is left empty.
            actionPerformed(ae);
        }
        keyPressed = false;
    }

    /**
     * Invoked when a key has been typed.
     */
    public void keyTyped(KeyEvent e)
    {
    }

    /**
     * Invoked when an action occurs.
     */
    public void actionPerformed(ActionEvent e)
    {
        // A failed addToBook leaves the dialog open with focus on the offending field.
        if (e.getSource() == okButton)
        {
            // Validate the fields and add the address
            if (addToBook())
            {
                dispose();
            }
        }
        else if (e.getSource() == cancelButton)
        {
            dispose();
        }
    }

    /**
     * Handle window close events.
     */
    public void processWindowEvent(WindowEvent evt)
    {
        // Closing the window discards the entry as Cancel does.
        if (evt.getID() == WindowEvent.WINDOW_CLOSING)
        {
            dispose();
        }
        else
        {
            super.processWindowEvent(evt);
        }
    }

    /**
     * Try to add an e-mail address to the address book.
     * @return true/false for success/failure of the address add
     */
    private boolean addToBook()
    {
        // Each check runs only while ret_code is still true, so only the first problem is reported
        // and focused.
        boolean ret_code = true;

        // No nickname specified
        if (ret_code && nickField.getText().trim().length() == 0)
        {
            new OKDialog(frame, rm.getString("enter.nickname.value"));
            nickField.requestFocus();
            ret_code = false;
        }

        // Check if the nickname is unique
        if (ret_code && addrbook.checkNickname(nickField.getText().trim()))
        {
            // Reached when checkNickname returns true, which means the trimmed nickname is already
            // in the book.
            new OKDialog(frame, rm.getString("nickname.not.unique"));
            ret_code = false;
            nickField.requestFocus();
        }

        // Check for an address
        if (ret_code && addrField.getText().trim().length() == 0)
        {
            new OKDialog(frame, rm.getString("enter.email.address"));
            addrField.requestFocus();
            ret_code = false;
        }

        // Check for a name or organization
        if (ret_code && nameField.getText().trim().length() == 0 && orgField.getText().trim().length() == 0)
        {
            // Either a name or an organization is enough; both empty is refused.
            new OKDialog(frame, rm.getString("enter.fullname.org"));
            nameField.requestFocus();
            ret_code = false;
        }

        // Add the address
        if (ret_code)
        {
            // All values are passed trimmed, and the book's own result decides whether the dialog
            // closes.
            ret_code = addrbook.addAddress(nickField.getText().trim(), addrField.getText().trim(), nameField.getText().trim(), orgField.getText().trim(), shortCheck.getState());
        }

        return ret_code;
    }
}
